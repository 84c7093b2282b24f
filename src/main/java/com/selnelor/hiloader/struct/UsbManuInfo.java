/*
 * Describes one manufacturer entry as a little-endian struct: seven 32-bit identity, version,
 * serial range and type words, a 16-bit image map count, then the image map array.
 */
package com.selnelor.hiloader.struct;

import java.nio.ByteOrder;

public class UsbManuInfo extends AbstractStruct {
	public final Unsigned32 u32ManuId = new Unsigned32();
	public final Unsigned32 u32HardVersion = new Unsigned32();
	public final Unsigned32 u32SoftVersion = new Unsigned32();
	public final Unsigned32 u32SnStart = new Unsigned32();
	public final Unsigned32 u32SnEnd = new Unsigned32();
	public final Unsigned32 u32DownloadType = new Unsigned32();
	public final Unsigned32 u32Reserved = new Unsigned32();
	public final Unsigned16 u16ImgMapNum = new Unsigned16();
	/**
	 * Exactly 64 UsbImgMap slots are laid out, whatever value u16ImgMapNum holds.
	 */
	public final UsbImgMap[] astImgMap = array(new UsbImgMap[64]);

	@Override
	public ByteOrder byteOrder() {
		return ByteOrder.LITTLE_ENDIAN;
	}
}
