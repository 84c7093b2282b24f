/*
 * Carries one partition's description. Name and flash start and end addresses are plain Java
 * fields with accessors and occupy no bytes in the struct layout. Version, verify tag, flash type,
 * flash index and CRC are 32-bit struct members.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

/**
 * this class is for PrivateDate_byteS such as Parity,Embedded File
 * ,and sometimes contain CRC(ATSC) (i infer it not contain CRC) when analysed
 * 
 * 
 */
public class ModuleInfoExtension extends AbstractStruct {

	private String partitionName;
	
	public final Unsigned32 partitionVersion = new Unsigned32();

	public final Unsigned32 partitionVerifyTag = new Unsigned32();

	/**
	 * Both flash addresses are held as long, so values beyond 32 bits fit, unlike the 32-bit
	 * struct members.
	 */
	private long flashStartAddr;

	private long flashEndAddr;

	public final Unsigned32 flashType = new Unsigned32();

	public final Unsigned32 flashIndex = new Unsigned32();

	public final Unsigned32 partitionCRC = new Unsigned32();

	public long getFlashStartAddr() {
		return flashStartAddr;
	}

	public void setFlashStartAddr(long flashStartAddr) {
		this.flashStartAddr = flashStartAddr;
	}

	public long getFlashEndAddr() {
		return flashEndAddr;
	}

	public void setFlashEndAddr(long flashEndAddr) {
		this.flashEndAddr = flashEndAddr;
	}

	public String getPartitionName() {
		return partitionName;
	}

	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}

}
