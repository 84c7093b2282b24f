package com.selnelor.hiloader.struct;

import com.selnelor.hiloader.views.HiLoaderView;

import java.nio.ByteOrder;

public class UsbHeader extends AbstractStruct {

	public final Unsigned32 u32MagicNum = new Unsigned32(); // image version:
															// ssu,file lite...
	public final Unsigned32 u32HeaderCrc = new Unsigned32(); // crc32 of header
																// struct(item:
																// u32HeaderLen
																// -
																// 4)
	public final Unsigned32 u32HeaderLen = new Unsigned32(); // struct StUsbHead
																// len(bytes)
	private long u64FileLen;// length of the remained file(bytes)
	/**
	 * astManuInfo always reserves USB_MANU_MAX_NUM slots, so this count must not exceed that.
	 */
	public final Unsigned16 u16ManuNum = new Unsigned16(); // num of the
															// "StUsbIndex"
															// members
	public final UsbManuInfo[] astManuInfo = array(new UsbManuInfo[Constants.USB_MANU_MAX_NUM]); // manu
																		// info
																		// array

	@Override
	public ByteOrder byteOrder() {
		// Multi-byte fields are laid out least significant byte first.
		return ByteOrder.LITTLE_ENDIAN;
	}

	public long getU64FileLen() {
		return u64FileLen;
	}

	public void setU64FileLen(long u64FileLen) {
		long tempFileLen = u64FileLen;
		// The length is rounded up to a multiple of 16 except on the Hi3751V811 series. For
		// example, 1000 becomes 1008, while 1024 stays 1024.
		if (!HiLoaderView.isHi3751V811Series() && (tempFileLen % 16) != 0) {
			tempFileLen += (16 - (tempFileLen % 16));
		}
		this.u64FileLen = tempFileLen;
	}
}
