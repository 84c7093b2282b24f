/*
 * Binary layout of a code download descriptor. It holds tag, length and manufacturer id, then an
 * embedded delivery system descriptor. Next come download PID and type, a key control byte and a
 * run of version words. It ends with a serial number range, an update date and a short text field.
 * Layout follows field initialization order, which is source order, so the nested descriptor sits
 * between stbManufacturerId and downloadPid even though accessor methods are declared among the
 * fields.
 */
package com.selnelor.hiloader.struct;

public class CodeDownloadDescriptor extends AbstractStruct {
	/**
	 * Bit widths 8 + 8 + 16 add up to 32, the size of one Unsigned32 word.
	 */
	public final Unsigned32 descriptorTag = new Unsigned32(8);
	public final Unsigned32 descriptorLen = new Unsigned32(8);
	public final Unsigned32 stbManufacturerId = new Unsigned32(16);
	/**
	 * inner() places the whole nested record at this point in the layout, between the manufacturer
	 * id and the download PID.
	 */
	private DeliverySysDescriptor deliverySysDescriptor = inner(new DeliverySysDescriptor());

	public DeliverySysDescriptor getDeliverySysDescriptor() {
		return deliverySysDescriptor;
	}

	public void setDeliverySysDescriptor(final DeliverySysDescriptor d) {
		this.deliverySysDescriptor = inner(d);
	}

	/**
	 * 13 + 3 bits make 16; with the 8-bit privateDataLen that follows, 24 bits are used.
	 */
	public final Unsigned32 downloadPid = new Unsigned32(13);
	public final Unsigned32 downloadType = new Unsigned32(3);
	public final Unsigned32 privateDataLen = new Unsigned32(8);
	public final Unsigned8 keyControl = new Unsigned8();
	public final Unsigned32 hardwareVer = new Unsigned32();
	public final Unsigned32 softwareVer = new Unsigned32();
	public final Unsigned32 webbrowserVer = new Unsigned32();
	public final Unsigned32 kernelVer = new Unsigned32();
	public final Unsigned32 caVer = new Unsigned32();
	public final Unsigned32 bootLoaderVer = new Unsigned32();
	public final Unsigned32 loaderVer = new Unsigned32();
	public final Unsigned32 logoVer = new Unsigned32();
	public final Unsigned32 serialNumberStart = new Unsigned32();
	public final Unsigned32 serialNumberEnd = new Unsigned32();
	public final Unsigned32 updateDate = new Unsigned32();
	public final Unsigned32 stringLen = new Unsigned32(8);
	/**
	 * Reserves 10 bytes for UTF-8 text; stringLen is a separate 8-bit field, and nothing shown
	 * here sets it from this string.
	 */
	public final UTF8String string = new UTF8String(10);
}
