/*
 * Lays out a DSM-CC message header: two one-byte fields, a 16-bit message id, a 32-bit transaction
 * id, a reserved byte, an adaptation length byte and a 16-bit message length, 12 bytes in all.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class DSMCCMessageHeader extends AbstractStruct {

	public final Unsigned8 protocolDiscriminator = new Unsigned8();
	public final Unsigned8 dsmccType = new Unsigned8();
	public final Unsigned16 messageId = new Unsigned16();
	public final Unsigned32 transactionId = new Unsigned32();
	public final Unsigned8 reserved = new Unsigned8();
	public final Unsigned8 adapationLength = new Unsigned8();
	public final Unsigned16 messageLength = new Unsigned16();

}
