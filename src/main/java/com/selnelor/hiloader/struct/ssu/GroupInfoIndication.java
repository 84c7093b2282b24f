/*
 * Holds a 16-bit group count and a fixed array of SsuConstants.GROUP_DESCRIPTION_NUMBER group
 * descriptions, sized independently of the count.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class GroupInfoIndication extends AbstractStruct{

	public final Unsigned16 numberOfGroup = new Unsigned16();
	public GroupDescription[] groupDescription = array(new GroupDescription[SsuConstants.GROUP_DESCRIPTION_NUMBER]);
	
}
