/*
 * Five consecutive unsigned 32-bit fields make a 20-byte little-endian header: total file length,
 * file number, software version, hardware version and manufacturer id, in that order.
 */
package com.selnelor.hiloader.struct;

public class BinaryFileHeader extends AbstractStruct {
    public final Unsigned32 totalBinaryFileLength = new Unsigned32();
    public final Unsigned32 fileNumber = new Unsigned32();
    public final Unsigned32 softwareVersion = new Unsigned32();
    public final Unsigned32 u32HardwareVersion = new Unsigned32();
    public final Unsigned32 u32ManufacturerId = new Unsigned32();
}
