/*
 * Front-end tuning record in little-endian order: frequency, symbol rate, modulation, PID, table
 * id, a reserved word and group id. u16TsPID and u16Reserved are 32-bit members. Enum32 stores the
 * CableMode ordinal, which for all five modes equals getValue().
 */
package com.selnelor.hiloader.struct;

public class DbFrontEnd extends AbstractStruct {
	public final Unsigned32 u32Frequency = new Unsigned32();
	public final Unsigned32 u32SymbolRate = new Unsigned32();
	public final Enum32<CableMode> enModulation = new Enum32<CableMode>(CableMode.values());
	public final Unsigned32 u16TsPID = new Unsigned32();
	public final Unsigned8 u8TableID = new Unsigned8();
	public final Unsigned32 u16Reserved = new Unsigned32();
	public final Unsigned16 u16GroupID = new Unsigned16();
}
