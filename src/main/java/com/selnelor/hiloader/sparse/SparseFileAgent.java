package com.selnelor.hiloader.sparse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper for Android sparse images.
 */
public class SparseFileAgent {
    /**
     * Return true when the file starts with the sparse image magic 0xED26FF3A.
     */
    public static boolean isAndroidSparseFile(File file) throws IOException {
        byte[] data = new byte[4];
        try (FileInputStream input = new FileInputStream(file)) {
            if (input.read(data) < 4) {
                return false;
            }
        }
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() == 0xED26FF3A;
    }
}
