/*
 * Builds the record that is sent in a stream for one partition, taking its values from an
 * UpgradeFileInfo row. The first init copies the file name, the on-disk size, the flash range and
 * type, the index, the name, the version and the verify tag. The second init also packs a module
 * id from a group and an index. sectionNum and lastDiagramDataLength start at zero and are set by
 * callers.
 */
package com.selnelor.hiloader.struct;

import java.io.File;

/**
 * One partition as it is sent in a stream.
 */
public class PartFile extends AbstractStruct {

	public String fileName;
	public final Unsigned32 fileSize = new Unsigned32();
	public final Unsigned32 crcValue = new Unsigned32();
	public final Unsigned32 datagramNum = new Unsigned32();
	public final Unsigned32 partitionVersion = new Unsigned32();
	public final Unsigned32 partitionVerifyTag = new Unsigned32();
	public final Unsigned32 lFlashIndex = new Unsigned32();
	public final Unsigned16 moduleId = new Unsigned16();
	public final Unsigned8 moduleVersion = new Unsigned8();
	public final Enum32<FlashType> uFlashType = new Enum32<FlashType>(FlashType.values());
	private String partitionName;
	private long burnAddr; // flash start address of this partition
	private long uPartitionEndAddr; // flash end address of this partition
	private long sectionNum;
	private long lastDiagramDataLength;

	public void init(UpgradeFileInfo info) {
		fileName = info.getFileName();
		// Measures the file on disk at this point; File.length gives 0 for a missing file, and a
		// null name makes new File throw NullPointerException, which validateFileName avoids by
		// turning null into "".
		fileSize.set(new File(fileName).length());
		burnAddr = info.getStartAddress();
		uPartitionEndAddr = info.getEndAddress();
		// A row with no flash type is sent as nand.
		uFlashType.set(info.getFlashType() == null ? FlashType.nand : info.getFlashType());
		// Masking with 0xFFFFFFFFL widens without sign extension, so an int of -1 becomes
		// 4294967295 instead of a negative long.
		lFlashIndex.set(info.getFlashIndex() & 0xFFFFFFFFL);
		partitionName = info.getPartitionName();
		partitionVersion.set(info.getPartitionVersion() & 0xFFFFFFFFL);
		partitionVerifyTag.set(info.getPartitionVerifyTag() & 0xFFFFFFFFL);
	}

	/**
	 * SSU: the module id is unique per module within the download group.
	 */
	public void init(UpgradeFileInfo info, int groupId, int index) {
		init(info);
		// The group goes in the high byte and the index in the low byte: group 2 and index 5 give
		// (2 << 8) + 5 = 517 = 0x0205. The 16-bit mask drops group bits above 8, and an index of
		// 256 or more carries into the group byte.
		moduleId.set(((groupId << 8) + index) & 0xFFFF);
	}

	public String getPartitionName() {
		return partitionName;
	}

	public long getBurnAddr() {
		return burnAddr;
	}

	public long getuPartitionEndAddr() {
		return uPartitionEndAddr;
	}

	public long getSectionNum() {
		return sectionNum;
	}

	public void setSectionNum(long sectionNum) {
		this.sectionNum = sectionNum;
	}

	public long getLastDiagramDataLength() {
		return lastDiagramDataLength;
	}

	public void setLastDiagramDataLength(long lastDiagramDataLength) {
		this.lastDiagramDataLength = lastDiagramDataLength;
	}
}
