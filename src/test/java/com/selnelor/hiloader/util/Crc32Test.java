/*
 * Checks Crc32 against the standard CRC-32/MPEG-2 check value, then checks that a section ending
 * in its own CRC checks to zero.
 */
package com.selnelor.hiloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Crc32Test {

	@Test
	void mpeg2CheckValueAndZeroResidueOverSection() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0x0376E6E7, Crc32.compute(check, check.length));

		byte[] section = { 0x00, 0x3B, (byte) 0xB0, 0x0D, 0x12, 0x34, (byte) 0xC1, 0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0 };
		// Covers bytes 1 to 12. The last four bytes then receive the CRC.
		int crc = Crc32.compute(section, 1, section.length - 1 - 4);
		Crc32.updateCrcField(section, section.length - 4, crc);
		assertEquals(0, Crc32.compute(section, 1, section.length - 1));
	}
}
