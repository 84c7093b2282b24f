/*
 * Wraps a Builder call in an Eclipse Job that is scheduled at once and returned to the caller. A
 * job listener announces the start through GlobleControler and calls FileHelper.createTempPartFile
 * before the run; when the job ends it shows a success or failure dialog on the UI thread, then
 * announces the stop and calls FileHelper.deleteTempPartFile. The two overloads differ only in
 * which Builder method they call and in whether a returned status message becomes the failure
 * detail.
 */
package com.selnelor.hiloader.controler;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.HisiUsbPackageBuilder;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Runs packaging jobs and reports their result.
 */
public class Runner {

	public Job createRunnerJob(String name,
			final List<UpgradeFileInfo> upgradeFileInfos,
			final UpgradeInfo upgradeInfo, final String defaultSaveTSPath,
			final Builder builder) {
		// One-element array so the job, which can capture only final locals, can hand an error
		// text to the done listener.
		final String[] error = new String[1];
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					return builder.createPackage(upgradeFileInfos, upgradeInfo,
							defaultSaveTSPath, monitor);
				} catch (Throwable t) {
					error[0] = t.getMessage();
					// Any throwable becomes a non-OK cancel status, so done shows the failure
					// prefix with this exception text appended.
					return Status.CANCEL_STATUS;
				} finally {
					monitor.done();
				}
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void aboutToRun(IJobChangeEvent event) {
				GlobleControler.intance.dispatchRunnerStart();
				FileHelper.createTempPartFile();
			}

			@Override
			public void done(IJobChangeEvent event) {
				String message = "";
				// A non-OK status returned by the builder also lands in the else branch, but in
				// this overload error[0] then stays null, so only the failure prefix is shown.
				if (event.getResult().isOK()) {
					if (builder instanceof HisiUsbPackageBuilder) {
						message = Messages.HiLoaderComposite_61;
					} else {
						message = Messages.HiLoaderComposite_55;
					}
				} else {
					if (builder instanceof HisiUsbPackageBuilder) {
						message = Messages.HiLoaderComposite_FailedToPackageUsb
								+ (error[0] == null ? "" : error[0]);
					} else {
						message = Messages.HiLoaderComposite_FailedToPackageTs
								+ (error[0] == null ? "" : error[0]);
					}
				}
				final String finalMessage = message;
				// syncExec blocks this listener until the dialog is closed, so the stop
				// notification and the temp file deletion happen only after the user dismisses it.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(Display.getDefault()
								.getActiveShell(), Messages.HiLoaderComposite_9,
								finalMessage);
					}
				});
				GlobleControler.intance.dispatchRunnerStop();
				FileHelper.deleteTempPartFile();
			}
		});
		// Marks it as a user-initiated job, which lets the platform show a progress dialog for it.
		job.setUser(true);
		// schedule returns immediately; the returned Job can be used to join or cancel the run.
		job.schedule();
		return job;
	}
	//ssu support
	public Job createRunnerJob(String name,
			final List<UpgradeFileInfo> upgradeFileInfos,
			final SsuUpgradeInfo upgradeInfo,
			final SsuPackageOptions packageOtions,
			final String defaultSaveTSPath, final Builder builder) {
		final String[] error = new String[1];
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status;
				try {
					status = builder.createPackage(upgradeFileInfos, upgradeInfo,packageOtions ,
							defaultSaveTSPath, monitor);
				} catch (Throwable t) {
					error[0] = t.getMessage();
					return Status.CANCEL_STATUS;
				} finally {
					monitor.done();
				}
				// the status message is shown when packaging fails without an exception
				error[0] = status.getMessage();
				return status;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void aboutToRun(IJobChangeEvent event) {
				GlobleControler.intance.dispatchRunnerStart();
				FileHelper.createTempPartFile();
			}

			@Override
			public void done(IJobChangeEvent event) {
				String message = "";
				if (event.getResult().isOK()) {
					if (builder instanceof HisiUsbPackageBuilder) {
						message = Messages.HiLoaderComposite_61;
					} else {
						message = Messages.HiLoaderComposite_55;
					}
				} else {
					if (builder instanceof HisiUsbPackageBuilder) {
						message = Messages.HiLoaderComposite_FailedToPackageUsb
								+ (error[0] == null ? "" : error[0]);
					} else {
						message = Messages.HiLoaderComposite_FailedToPackageTs
								+ (error[0] == null ? "" : error[0]);
					}
				}
				final String finalMessage = message;
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(Display.getDefault()
								.getActiveShell(), Messages.HiLoaderComposite_9,
								finalMessage);
					}
				});
				GlobleControler.intance.dispatchRunnerStop();
				FileHelper.deleteTempPartFile();
			}
		});
		job.setUser(true);
		job.schedule();
		return job;
	}

}
