/*
 * Holds one partition table row: selection, name, version and verify tag, image file, start and
 * end address, flash type, file system, flash index and two lengths. It is a mutable bean. copy
 * gives a new object with the same values, and PartFile.init reads a row to fill a stream record.
 */
package com.selnelor.hiloader.struct;

/**
 * One row of the partition table: a partition image and where it is burnt.
 */
public class UpgradeFileInfo {

	private boolean sel;
	private String partitionName;
	private int partitionVersion;
	private int partitionVerifyTag;
	private String fileName;
	private long startAddress;
	private long endAddress;
	private FlashType flashType;
	private FileSystem fileSystem;
	private int flashIndex; // chip index 0-3, plus 0x10000 for yaffs
	/**
	 * Limited to the int range, at most 2147483647 bytes; PartFile.init does not read this field
	 * and measures the file on disk instead.
	 */
	private int fileLength; // real size of the file
	private long length; // partition length, -1 means to the end of the flash
	private BurnType burnType = BurnType.HI_BURN_TYPE_RAW;

	public UpgradeFileInfo() {
	}

	/**
	 * Takes flashIndex as a long but stores it as an int, so only the low 32 bits remain:
	 * 0x100000001L becomes 1. burnType is not a parameter and keeps its initial HI_BURN_TYPE_RAW.
	 */
	public UpgradeFileInfo(boolean sel, String partitionName, int partitionVersion, int partitionVerifyTag,
			String fileName, long startAddress, long endAddress, FlashType flashType, FileSystem fileSystem,
			long flashIndex, int fileLength, long length) {
		this.sel = sel;
		this.partitionName = partitionName;
		this.partitionVersion = partitionVersion;
		this.partitionVerifyTag = partitionVerifyTag;
		this.fileName = fileName;
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.flashType = flashType;
		this.fileSystem = fileSystem;
		this.flashIndex = (int) flashIndex;
		this.fileLength = fileLength;
		this.length = length;
	}

	/**
	 * flashIndex passes from int to long and back, so its value is unchanged. burnType is assigned
	 * by hand afterwards because the constructor does not take it.
	 */
	public UpgradeFileInfo copy() {
		UpgradeFileInfo info = new UpgradeFileInfo(sel, partitionName, partitionVersion, partitionVerifyTag,
				fileName, startAddress, endAddress, flashType, fileSystem, flashIndex, fileLength, length);
		info.burnType = burnType;
		return info;
	}

	/**
	 * Makes the file name usable as a path: no name becomes an empty one.
	 */
	public void validateFileName() {
		// Only null is replaced; an empty or blank name is left as it is.
		if (fileName == null) {
			fileName = "";
		}
	}

	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}

	public String getPartitionName() {
		return partitionName;
	}

	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}

	public int getPartitionVersion() {
		return partitionVersion;
	}

	public void setPartitionVersion(int partitionVersion) {
		this.partitionVersion = partitionVersion;
	}

	public int getPartitionVerifyTag() {
		return partitionVerifyTag;
	}

	public void setPartitionVerifyTag(int partitionVerifyTag) {
		this.partitionVerifyTag = partitionVerifyTag;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(long startAddress) {
		this.startAddress = startAddress;
	}

	public long getEndAddress() {
		return endAddress;
	}

	public void setEndAddress(long endAddress) {
		this.endAddress = endAddress;
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public int getFlashIndex() {
		return flashIndex;
	}

	public void setFlashIndex(int flashIndex) {
		this.flashIndex = flashIndex;
	}

	public int getFileLength() {
		return fileLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * There is no setter, and copy() is the only other code that assigns burnType, so a new row
	 * always starts as HI_BURN_TYPE_RAW.
	 */
	public BurnType getBurnType() {
		return burnType;
	}
}
