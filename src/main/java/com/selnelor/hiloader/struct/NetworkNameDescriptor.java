/*
 * Holds a descriptor tag, its length and the raw name bytes in pString.
 */
package com.selnelor.hiloader.struct;

public class NetworkNameDescriptor extends AbstractStruct {
	public final Unsigned32 descriptorTag = new Unsigned32(8);
	public final Unsigned32 descriptorLen = new Unsigned32(8);
	public byte[] pString;
}
