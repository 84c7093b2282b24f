/*
 * Bit layout of the 4-byte transport stream packet header: 8+1+1+1+13+2+2+4 = 32 bits, from sync
 * byte to continuity counter, so pid tops out at 8191 and the counter at 15.
 */
package com.selnelor.hiloader.struct;

public class HeadTsPacket extends AbstractStruct {
	public final Unsigned32 synByte = new Unsigned32(8);
	public final Unsigned32 transportErrorIndicator = new Unsigned32(1);
	public final Unsigned32 payloadUnitStartIndicator = new Unsigned32(1);
	public final Unsigned32 transportPriority = new Unsigned32(1);
	public final Unsigned32 pid = new Unsigned32(13);
	public final Unsigned32 transportScramblingControl = new Unsigned32(2);
	public final Unsigned32 adaptationFieldControl = new Unsigned32(2);
	public final Unsigned32 continuityCounter = new Unsigned32(4);
}
