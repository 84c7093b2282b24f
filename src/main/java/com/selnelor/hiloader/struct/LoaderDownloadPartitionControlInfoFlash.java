/*
 * Holds the control record for one partition in a flash download: header tag and length, download
 * type, datagram count, total and original sizes, an old version range and a new version, the
 * flash location, the partition name and a verify tag. Most fields are Unsigned wrappers; the
 * start address, the name and the end address are plain Java values reached only through getters
 * and setters.
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadPartitionControlInfoFlash extends AbstractStruct {
	public final Unsigned8 partHeadTag = new Unsigned8();
	public final Unsigned16 partHeadDataLen = new Unsigned16(); // without tag and length
	public final Unsigned8 downloadType = new Unsigned8();
	public final Unsigned8 reserved = new Unsigned8();
	public final Unsigned16 partDatagramNumber = new Unsigned16();
	public final Unsigned32 partTotalSize = new Unsigned32();
	public final Unsigned32 partOriSize = new Unsigned32();
	public final Unsigned32 partOldVerStart = new Unsigned32();
	public final Unsigned32 partOldVerEnd = new Unsigned32();
	public final Unsigned32 partNewVer = new Unsigned32();
	/**
	 * A plain long, so the field itself can hold addresses past 32 bits.
	 */
	private long startAddr; // flash start address of this partition
	/**
	 * Set on its own; nothing here derives it from downloadstring_char, so changing the name
	 * leaves this length as it was.
	 */
	public final Unsigned16 downloadstringLength = new Unsigned16();
	private String downloadstring_char; // partition name
	public final Unsigned32 uFlashType = new Unsigned32(); // FlashType ordinal
	public final Unsigned32 lFlashIndex = new Unsigned32();
	private long uPartitionEndAddr; // flash end address of this partition
	public final Unsigned32 partitionVerifyTag = new Unsigned32();

	public long getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(long startAddr) {
		this.startAddr = startAddr;
	}

	public String getDownloadstring_char() {
		return downloadstring_char;
	}

	public void setDownloadstring_char(String downloadstring_char) {
		this.downloadstring_char = downloadstring_char;
	}

	public long getuPartitionEndAddr() {
		return uPartitionEndAddr;
	}

	public void setuPartitionEndAddr(long uPartitionEndAddr) {
		this.uPartitionEndAddr = uPartitionEndAddr;
	}
}
