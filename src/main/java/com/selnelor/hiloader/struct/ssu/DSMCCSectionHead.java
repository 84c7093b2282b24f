/*
 * Describes the DSM-CC section header as bit fields, with each Unsigned32 given its width in bits.
 * The widths 8+1+1+2+12+16+2+5+1+8+8 add up to 64 bits, or 8 bytes. Declaration order fixes the
 * bit positions, so reordering members changes the layout.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class DSMCCSectionHead extends AbstractStruct {

	public final Unsigned32 table_id = new Unsigned32(8);
	public final Unsigned32 section_syntax_indicator = new Unsigned32(1);
	public final Unsigned32 private_indicator = new Unsigned32(1);
	public final Unsigned32 reserved = new Unsigned32(2);
	public final Unsigned32 section_length = new Unsigned32(12);
	public final Unsigned32 table_id_extension = new Unsigned32(16);
	public final Unsigned32 reserved_2 = new Unsigned32(2);
	public final Unsigned32 version_number = new Unsigned32(5);
	public final Unsigned32 current_next_indicator = new Unsigned32(1);
	public final Unsigned32 section_number = new Unsigned32(8);
	public final Unsigned32 last_section_number = new Unsigned32(8);

}
