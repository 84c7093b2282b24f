package com.selnelor.hiloader.struct;

/**
 * One partition image entry, held in the astImgMap array of UsbManuInfo.
 */
public class UsbImgMap extends AbstractStruct {

	public final Unsigned32 u32PartitionVersion = new Unsigned32();
	public final Unsigned32 u32PartitionVerifyTag = new Unsigned32();
	private String u8PartitionName;
	public final Unsigned32 u32FileLength = new Unsigned32(); // lengh of
																// partition
																// image file
	public final Unsigned32 u32Offset = new Unsigned32(); // offset of the
															// image in the
															// usb file(bytes)
	private long u64FlashAddr; // flash start address of this partition
	private long u64Partition_endaddr; // flash end address of this partition
	/**
	 * The stored value follows the declaration order of FlashType constants, so reordering
	 * FlashType changes what is written.
	 */
	public final Enum32<FlashType> uFlashType = new Enum32<FlashType>(
			FlashType.values()); // flash type of this partition
	/**
	 * This field is 64 bits wide, whereas ModuleInfoExtension.flashIndex is 32 bits.
	 */
	public final Unsigned64 lFlashIndex = new Unsigned64();// flash index of
															// this partition
	public String strFileName;

	public long getU64FlashAddr() {
		return u64FlashAddr;
	}

	public void setU64FlashAddr(long u64FlashAddr) {
		this.u64FlashAddr = u64FlashAddr;
	}

	public long getU64Partition_endaddr() {
		return u64Partition_endaddr;
	}

	public void setU64Partition_endaddr(long u64Partition_endaddr) {
		this.u64Partition_endaddr = u64Partition_endaddr;
	}

	public String getU8PartitionName() {
		return u8PartitionName;
	}

	public void setU8PartitionName(String u8PartitionName) {
		this.u8PartitionName = u8PartitionName;
	}
}
