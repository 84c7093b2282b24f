package com.selnelor.hiloader.sparse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 28 bytes file header of an Android sparse image (little-endian).
 */
public class SparseHeader {
    /**
     * 0xED26FF3A
     */
    public int magic;

    public short major_version;

    public short minor_version;

    /**
     * 28 bytes
     */
    public short file_hdr_sz;

    /**
     * 12 bytes
     */
    public short chunk_hdr_sz;

    /**
     * block size in bytes
     */
    public int blk_sz;

    /**
     * total blocks in the non-sparse output image
     */
    public int total_blks;

    /**
     * total chunks in the sparse input image
     */
    public int total_chunks;

    public int image_checksum;

    public SparseHeader() {
    }

    /**
     * Read the header from the first 28 bytes of {@code data}.
     */
    public void fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        magic = buffer.getInt();
        major_version = buffer.getShort();
        minor_version = buffer.getShort();
        file_hdr_sz = buffer.getShort();
        chunk_hdr_sz = buffer.getShort();
        blk_sz = buffer.getInt();
        total_blks = buffer.getInt();
        total_chunks = buffer.getInt();
        image_checksum = buffer.getInt();
    }

    /**
     * Return the 28 bytes of the header.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(magic);
        buffer.putShort(major_version);
        buffer.putShort(minor_version);
        buffer.putShort(file_hdr_sz);
        buffer.putShort(chunk_hdr_sz);
        buffer.putInt(blk_sz);
        buffer.putInt(total_blks);
        buffer.putInt(total_chunks);
        buffer.putInt(image_checksum);
        return buffer.array();
    }

    /**
     * Return 28 zero bytes, the place of a header which is written later.
     */
    public static byte[] getEmpty() {
        return new byte[28];
    }
}
