/*
 * Lays out two 16-bit words, a length and a count, followed by a fixed array of
 * SsuConstants.DESCRIPTOR_COUNT sub-descriptors that does not depend on descriptorCount.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class CompatibilityDescriptor extends AbstractStruct{
	
	public final Unsigned16 compatibilityDescriptorLength = new Unsigned16();
	public final Unsigned16 descriptorCount = new Unsigned16();
	public SubCompatibilityDescriptor[] descriptor = array(new SubCompatibilityDescriptor[SsuConstants.DESCRIPTOR_COUNT]);


}
