/*
 * A section head embedded by inner(), then a 32-bit length. secBufAddr is a plain Java array, not
 * a struct member, so it has no place in the binary layout.
 */
package com.selnelor.hiloader.struct;

public class DownloadControlSection extends AbstractStruct {
	public final SectionHead stSecHead = inner(new SectionHead());// section head
	public byte[] secBufAddr;
	public final Unsigned32 secLen = new Unsigned32();
}
