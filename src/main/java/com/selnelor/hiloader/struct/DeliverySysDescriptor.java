/*
 * Delivery system record: 4 + 2 + 2 + 4 + 2 + 1 + 1 bytes, each naturally aligned, for 16 in all.
 * Unlike CodeDownloadDescriptor, tag and length come last here.
 */
package com.selnelor.hiloader.struct;

public class DeliverySysDescriptor extends AbstractStruct {
	public final Unsigned32 fre = new Unsigned32();
	public final Unsigned16 fecOuter = new Unsigned16();
	public final Unsigned16 modulate = new Unsigned16();
	public final Unsigned32 symrate = new Unsigned32();
	public final Unsigned16 fecInner = new Unsigned16();
	public final Unsigned8 desTag = new Unsigned8();
	public final Unsigned8 desLen = new Unsigned8();
}
