/*
 * Extends UpgradeInfo with a download group id.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.UpgradeInfo;

public class SsuUpgradeInfo extends UpgradeInfo {

	private int downloadGroupId;

	/**
	 * This does not override the private base loadDefault, so construction leaves downloadGroupId
	 * at 0. Calling it sets 2 and resets only the fields listed.
	 */
	public void loadDefault() {
		downloadGroupId = 2;
		downloadPid = 7000;
		manufacturerId = 3;
		hardwareVersion = 0x01;
		softwareVersion = 0x01010101;
		startSn = 0x00000000;
		endSn = 0xFFFFFFFF;
	}

	public int getDownloadGroupId() {
		return downloadGroupId;
	}

	public void setDownloadGroupId(int downloadGroupId) {
		this.downloadGroupId = downloadGroupId;
	}

}
