/*
 * Holds the parameters of one upgrade run as mutable fields, each with a getter and setter. The
 * constructor fills every field except dataPackage with defaults, some read from Constants, and
 * callers then overwrite them through the setters. Fields are protected, so subclasses assign them
 * directly rather than through the setters.
 */
package com.selnelor.hiloader.struct;

public class UpgradeInfo {
	
	/**
	 * New instances start as SIMPLE, because loadDefault assigns it; nothing in this class reacts
	 * to the chosen mode.
	 */
	public enum UpgradeMode {
		SIMPLE, ENHANCE;
	}

	protected int downloadPid;
	protected int downloadTableId;
	protected int manufacturerId;
	protected int hardwareVersion;
	protected int softwareVersion;
	protected int startSn;//只对单版本升级做处理,此时默认这两项为0和-1
	protected int endSn;
	/**
	 * loadDefault does not assign this field, so it stays 0 until setDataPackage is called.
	 */
	protected int dataPackage;
	protected int hardwareMode;
	protected int softwareMode;
	protected int originalNetworkId;
	protected UpgradeMode upgradeMode;
	
	/**
	 * loadDefault is private, so a subclass method with the same name does not replace it, and
	 * construction always runs this version.
	 */
	public UpgradeInfo() {
		loadDefault();
	}
	
	private void loadDefault() {
		downloadPid = 7000;
		downloadTableId = Constants.DL_INFO_TABLE_ID;
		manufacturerId = 3;
		hardwareVersion = 0x01;
		softwareVersion = 0x01010101;
		upgradeMode = UpgradeMode.SIMPLE;
		hardwareMode = Constants.G_HardwareMode;
		softwareMode = Constants.G_SoftwareMode;
		originalNetworkId = Constants.G_OriginalNetworkId;
		startSn = 0x00000000;
		// As an int this literal is -1. Paired with startSn 0, it covers every serial number only
		// when both are read as unsigned 32-bit values.
		endSn = 0xFFFFFFFF; 
	}
	
	public int getDataPackage() {
		return dataPackage;
	}

	public void setDataPackage(int dataPackage) {
		this.dataPackage = dataPackage;
	}	

	public int getDownloadPid() {
		return downloadPid;
	}

	public void setDownloadPid(int downloadPid) {
		this.downloadPid = downloadPid;
	}

	public int getDownloadTableId() {
		return downloadTableId;
	}

	public void setDownloadTableId(int downloadTableId) {
		this.downloadTableId = downloadTableId;
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
	}

	public int getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public int getStartSn() {
		return startSn;
	}

	public void setStartSn(int startSn) {
		this.startSn = startSn;
	}

	public int getEndSn() {
		return endSn;
	}

	public void setEndSn(int endSn) {
		this.endSn = endSn;
	}

	public int getHardwareMode() {
		return hardwareMode;
	}

	public void setHardwareMode(int hardwareMode) {
		this.hardwareMode = hardwareMode;
	}

	public int getSoftwareMode() {
		return softwareMode;
	}

	public void setSoftwareMode(int softwareMode) {
		this.softwareMode = softwareMode;
	}

	public int getOriginalNetworkId() {
		return originalNetworkId;
	}

	public void setOriginalNetworkId(int originalNetworkId) {
		this.originalNetworkId = originalNetworkId;
	}

	public UpgradeMode getUpgradeMode() {
		return upgradeMode;
	}

	public void setUpgradeMode(UpgradeMode upgradeMode) {
		this.upgradeMode = upgradeMode;
	}

}
