/*
 * Describes one module entry: a 16-bit id, a 32-bit size, 8-bit version and info length bytes,
 * then an embedded ModuleInfoExtension.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class ModuleDescription extends AbstractStruct {
	

	public final Unsigned16 moduleId = new Unsigned16();
	public final Unsigned32 moduleSize = new Unsigned32();
	public final Unsigned8 moduleVersion = new Unsigned8();
	public final Unsigned8 moduleInfoLength = new Unsigned8();
	public ModuleInfoExtension moduleInfo = inner(new ModuleInfoExtension());
	
	/**
	 * Packed layout places the 32-bit moduleSize directly after the 16-bit moduleId at byte 2,
	 * with no alignment padding.
	 */
	@Override
	public boolean isPacked() {
		return true;
	}

}
