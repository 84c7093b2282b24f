/*
 * Describes a packed binary record through javolution's Struct, whose fields are laid out in
 * declaration order with no alignment padding because isPacked returns true.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

import javolution.io.Struct;

public class SubCompatibilityDescriptor extends AbstractStruct{
	public final Struct.Unsigned8 descriptorType = new Struct.Unsigned8();
	public final Struct.Unsigned8 descriptorLength = new Struct.Unsigned8(); 
	/**
	 * Unsigned32(8) and the following Unsigned32(24) are bit fields that share one 32-bit word: 8
	 * bits, then 24 bits.
	 */
	public final Struct.Unsigned32 specifierType = new Struct.Unsigned32(8);
	public final Struct.Unsigned32 specifierData = new Struct.Unsigned32(24);
	public final Struct.Unsigned16 model = new Struct.Unsigned16();
	public final Struct.Unsigned16 version = new Struct.Unsigned16();
	public final Struct.Unsigned8 subDescriptorCount =  new Struct.Unsigned8();
	public final Struct.Unsigned32 subDescriptor =  new Struct.Unsigned32();
	@Override
	public boolean isPacked() {
		return true;
	}
}
