package com.selnelor.hiloader.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CRC-32/MPEG-2: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, not
 * reflected, no final xor. A section followed by its CRC, written big-endian,
 * gives a CRC of 0 over the whole section, as MPEG-2 receivers check.
 */
public class Crc32 {

	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int c = i << 24;
			for (int j = 0; j < 8; j++) {
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
			}
			TABLE[i] = c;
		}
	}

	private static int update(int crc, byte[] buf, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
		}
		return crc;
	}

	public static int compute(byte[] buf, int offset, int length) {
		return update(0xFFFFFFFF, buf, offset, length);
	}

	public static int compute(byte[] buf, int length) {
		return compute(buf, 0, length);
	}

	/**
	 * Writes the crc big-endian at the offset.
	 */
	public static void updateCrcField(byte[] buf, int offset, int crc) {
		buf[offset] = (byte) (crc >>> 24);
		buf[offset + 1] = (byte) (crc >>> 16);
		buf[offset + 2] = (byte) (crc >>> 8);
		buf[offset + 3] = (byte) crc;
	}

	public static int compute(String fileName) throws IOException {
		return compute(fileName, 0xFFFFFFFF)[0];
	}

	/**
	 * @return the file's own crc, and the running crc continued over the file.
	 */
	public static int[] compute(String fileName, int runningCrc) throws IOException {
		int crc = 0xFFFFFFFF;
		byte[] buf = new byte[64 * 1024];
		InputStream in = new FileInputStream(fileName);
		try {
			int read;
			while ((read = in.read(buf)) > 0) {
				crc = update(crc, buf, 0, read);
				runningCrc = update(runningCrc, buf, 0, read);
			}
		} finally {
			in.close();
		}
		return new int[] { crc, runningCrc };
	}
}
