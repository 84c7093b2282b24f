/*
 * Maps a record of 2+1+1+2 bytes: a 16-bit module id, an 8-bit version, an 8-bit reserved byte and
 * a 16-bit block number.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class DDBDescription extends AbstractStruct {

	public final Unsigned16 moduleId = new Unsigned16();
	public final Unsigned8 moduleVersion = new Unsigned8();
	public final Unsigned8 reserved = new Unsigned8();
	public final Unsigned16 blockNumber = new Unsigned16();

}
