/*
 * Builds TS packages from files of random bytes with HisiTsPackageBuilder and reads the output
 * back through TsSections to check its layout. The build helper checks what every package must
 * have: whole 188-byte packets on one PID, a continuity counter that counts packets, and a valid
 * CRC on each section. The tests then take the sections apart by table id. The chip flags live on
 * the shared GlobleControler.intance, so tests set the ones they need and resetChip puts both back
 * to false after each test.
 */
package com.selnelor.hiloader.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;

class HisiTsPackageBuilderTest {

	/**
	 * Every packet must carry this PID, and every data section this table id.
	 */
	private static final int PID = 0x1B58;
	private static final int TABLE_ID = 0xDD;

	@TempDir
	Path dir;

	@AfterEach
	void resetChip() {
		GlobleControler.intance.setIs32Bit(false);
		GlobleControler.intance.setHi3798CV200(false);
	}

	private UpgradeFileInfo row(String name, int size, long start) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes the bytes repeatable. The row's end lies 1 MiB past its
		// start.
		new Random(size).nextBytes(b);
		Path f = dir.resolve(name + ".img");
		Files.write(f, b);
		return new UpgradeFileInfo(true, name, 0, 0, f.toString(), start, start + 0x100000, FlashType.nand,
				FileSystem.none, 0, 0, 0x100000);
	}

	/** As the TS button's Runner job: temp part folder around createPackage. */
	private TsSections build(List<UpgradeFileInfo> rows) throws Exception {
		UpgradeInfo info = new UpgradeInfo();
		info.setDataPackage(5);
		Path out = dir.resolve("packer.ts");
		// Created before the build and deleted in finally, so a failed assertion still cleans up.
		FileHelper.createTempPartFile();
		try {
			IStatus status = new HisiTsPackageBuilder().createPackage(rows, info, out.toString(),
					new NullProgressMonitor());
			assertTrue(status.isOK());
		} finally {
			FileHelper.deleteTempPartFile();
		}
		TsSections ts = new TsSections(out);
		assertEquals(0, ts.data.length % 188);
		assertEquals(List.of(PID), new ArrayList<Integer>(ts.packets.keySet()));
		for (int p = 0; p < ts.data.length; p += 188) {
			// The counter is the low nibble of byte 3 and wraps every 16 packets, so packet 17
			// must hold 1.
			assertEquals(p / 188 & 0x0F, ts.data[p + 3] & 0x0F); // continuity counter
		}
		for (byte[] s : ts.on(PID)) {
			assertTrue(TsSections.crcOk(s));
		}
		return ts;
	}

	/**
	 * Big-endian 16-bit value: bytes 0x01 0x02 give 258.
	 */
	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	@Test
	void packsEachFileIntoDatagramsBehindControlSections() throws Exception {
		GlobleControler.intance.setIs32Bit(false);
		GlobleControler.intance.setHi3798CV200(false);
		List<UpgradeFileInfo> rows = List.of(row("a", 2976, 0x100000), row("b", 5000, 0x200000),
				row("c", 9000, 0x300000));
		TsSections ts = build(rows);

		List<Map<Integer, byte[]>> parts = List.of(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
		int controls = 0, partControls = 0;
		for (byte[] s : ts.on(PID)) {
			int tableId = s[0] & 0xFF;
			if (tableId == 0xFE) {
				controls++;
				// partition info (64-bit: 8-byte total size): count, then 14 bytes per partition
				assertEquals(0xEB, s[68] & 0xFF);
				// The total of the three file sizes, 16976, as a big-endian long.
				assertEquals(2976 + 5000 + 9000, ByteBuffer.wrap(s).getLong(70));
				assertEquals(3, s[78]);
				for (int p = 0; p < 3; p++) {
					byte[] file = Files.readAllBytes(Path.of(rows.get(p).getFileName()));
					// Entry p starts at 82 + 14p, so the third starts at 110. The start is at +2,
					// the length at +6 and the file's CRC at +10.
					ByteBuffer d = ByteBuffer.wrap(s, 82 + 14 * p, 14);
					assertEquals(rows.get(p).getStartAddress(), d.getInt(d.position() + 2));
					assertEquals(file.length, d.getInt(d.position() + 6));
					assertEquals(Crc32.compute(file, file.length), d.getInt(d.position() + 10));
				}
			} else if (u16(s, 3) == 0) {
				partControls++;
			} else {
				assertEquals(TABLE_ID, tableId);
				int len = u16(s, 15);
				// The payload and the four bytes after it check to zero, the residue property of
				// Crc32.
				assertEquals(0, Crc32.compute(s, 17, len + 4)); // payload CRC
				// Sort key: the field at 3 counts groups of eight from 1, and the low seven bits
				// of byte 14 count within the group. So 2 and 3 give (2 - 1) * 8 + 3 - 1 = 10.
				int order = (u16(s, 3) - 1) * 8 + (s[14] & 0x7F) - 1;
				// Byte 6 is the 1-based partition index. The TreeMap keeps the payloads in order
				// for the joining below.
				parts.get((s[6] & 0xFF) - 1).put(order, Arrays.copyOfRange(s, 17, 17 + len));
			}
		}
		// 3, 6 and 10 sections: control before every 5th, twice, with every partition's control
		assertEquals(2 * (1 + 2 + 2), controls);
		// Three partition controls per control section, one for each row.
		assertEquals(3 * controls, partControls);
		for (int p = 0; p < 3; p++) {
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] b : parts.get(p).values()) {
				joined.write(b);
			}
			assertArrayEquals(Files.readAllBytes(Path.of(rows.get(p).getFileName())), joined.toByteArray());
		}
	}

	@Test
	void aPartFileThatCannotBeReadFailsThePackage() throws Exception {
		// the kernel answers reads of /proc/self/mem at 0 with an I/O error
		List<UpgradeFileInfo> rows = List.of(row("a", 2976, 0x100000), new UpgradeFileInfo(true, "mem", 0, 0,
				"/proc/self/mem", 0x200000, 0x300000, FlashType.nand, FileSystem.none, 0, 0, 0x100000));
		UpgradeInfo info = new UpgradeInfo();
		info.setDataPackage(5);
		// A read failure must surface as a HiLoaderException carrying the read error message, not
		// as a returned status.
		HiLoaderException e = assertThrows(HiLoaderException.class, () -> new HisiTsPackageBuilder()
				.createPackage(rows, info, dir.resolve("packer.ts").toString(), new NullProgressMonitor()));
		assertEquals(Messages.TsPackageBuilder_ReadError, e.getMessage());
	}

	@Test
	void hi3798cv200PartitionControlCarriesNameVersionAndVerifyTag() throws Exception {
		GlobleControler.intance.setHi3798CV200(true);
		// A start past 32 bits, so the 64-bit address field is exercised.
		UpgradeFileInfo kernel = row("kernel", 1500, 0x123400000L);
		kernel.setPartitionVersion(0x0102);
		kernel.setPartitionVerifyTag(0x5A);
		UpgradeFileInfo rootfs = row("rootfs", 700, 0x200000);
		rootfs.setPartitionVersion(7);
		rootfs.setPartitionVerifyTag(0x33);
		List<UpgradeFileInfo> rows = List.of(kernel, rootfs);
		TsSections ts = build(rows);

		int seen = 0;
		for (byte[] s : ts.on(PID)) {
			if ((s[0] & 0xFF) == 0xFE) {
				// 32-bit total size, then 18 bytes per partition with a 64-bit address
				assertEquals(2, s[74]);
				assertEquals(16, s[78 + 1]);
				// The first partition's start is read back whole as a long.
				assertEquals(0x123400000L, ByteBuffer.wrap(s).getLong(78 + 2));
				continue;
			}
			if ((s[0] & 0xFF) != TABLE_ID || u16(s, 3) != 0) {
				continue;
			}
			// Byte 6 maps the section back to its 1-based row.
			UpgradeFileInfo r = rows.get((s[6] & 0xFF) - 1);
			String name = r.getPartitionName();
			assertEquals(0xEC, s[8] & 0xFF);
			assertEquals(r.getPartitionVersion(), ByteBuffer.wrap(s).getInt(30));
			assertEquals(name.length(), u16(s, 42));
			assertEquals(name, new String(s, 44, name.length(), StandardCharsets.US_ASCII));
			// The verify tag sits eight bytes before the section's end.
			assertEquals(r.getPartitionVerifyTag(), ByteBuffer.wrap(s).getInt(s.length - 8));
			seen++;
		}
		// Guards against the loop matching nothing; each of the two rows needs a partition
		// control.
		assertTrue(seen >= 2);
	}
}
