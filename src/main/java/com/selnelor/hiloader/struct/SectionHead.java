/*
 * Lists the header fields of a table section, from table id to last section number, each an
 * Unsigned32 built with its own constructor argument.
 */
package com.selnelor.hiloader.struct;

public class SectionHead extends AbstractStruct {
	public final Unsigned32 tableId = new Unsigned32(8);
	public final Unsigned32 sectionSyntaxIndicator = new Unsigned32(1);
	public final Unsigned32 sectionLength = new Unsigned32(12);
	public final Unsigned32 tableIdExtension = new Unsigned32(16);
	public final Unsigned32 versionNumber = new Unsigned32(5);
	public final Unsigned32 sectionNumber = new Unsigned32(8);
	public final Unsigned32 lastSectionNumber = new Unsigned32(8);
}
