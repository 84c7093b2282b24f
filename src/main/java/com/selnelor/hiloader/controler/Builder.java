/*
 * Declares the two packaging entry points that Runner calls from a background job, one taking
 * plain upgrade info and one taking SSU info with extra package options; both receive a default
 * output path and a progress monitor and report their outcome as an IStatus.
 */
package com.selnelor.hiloader.controler;

import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.HiLoaderException;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface Builder {

	IStatus createPackage(List<UpgradeFileInfo> upgradeFileInfos,
			UpgradeInfo upgradeInfo, String defaultSaveTSPath,
			IProgressMonitor monitor) throws IOException, HiLoaderException;

	/**
	 * SSU variant; Runner shows the message of a non-OK status returned here as the failure
	 * detail.
	 */
	IStatus createPackage(List<UpgradeFileInfo> upgradeFileInfos,
			SsuUpgradeInfo upgradeInfo,
			SsuPackageOptions ssuPackageOptions, String defaultSaveTSPath,
			IProgressMonitor monitor) throws IOException, HiLoaderException;

}
