package com.selnelor.hiloader.sparse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 12 bytes chunk header of an Android sparse image (little-endian).
 */
public class SparseChunkHeader {
    /**
     * 0xCAC1 raw, 0xCAC2 fill, 0xCAC3 don't care, 0xCAC4 crc32
     */
    private short chunk_type;

    /**
     * chunk size in blocks of the output image
     */
    private int chunk_sz;

    /**
     * Read the header from the first 12 bytes of {@code data}.
     */
    public void fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        chunk_type = buffer.getShort(0);
        chunk_sz = buffer.getInt(4);
    }

    public short getChunk_type() {
        return chunk_type;
    }

    public int getChunk_sz() {
        return chunk_sz;
    }
}
