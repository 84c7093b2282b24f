/*
 * Builds SSU transport streams from seeded random part files with
 * SsuTsPackageBuilder.createPackage, then reads the output back through TsSections to check the
 * carousel. The checks cover DSI and DII control sections, and DDB blocks that reassemble each
 * file byte for byte. Optional NIT and BAT sections with a cable delivery descriptor, null packets
 * and a PSI/SI text file are covered, as is a read failure when a part file is deleted while the
 * build runs. build() writes the part files and loads default SsuUpgradeInfo. It wraps
 * createPackage in createTempPartFile and deleteTempPartFile, so the temp part file is removed
 * even when the build throws.
 */
package com.selnelor.hiloader.util.ssu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.HiLoaderException;
import com.selnelor.hiloader.util.TsSections;

class SsuTsPackageBuilderTest {

	/**
	 * The PID the carousel is expected on with loadDefault settings; 7000 is 0x1b58.
	 */
	private static final int DOWNLOAD_PID = 7000;

	@TempDir
	Path dir;

	@Test
	void packsTwoFilesIntoDsiDiiAndDdbSections() throws Exception {
		// With 4066-byte blocks, 5000 bytes split into 4066 + 934, so the DII lists two modules
		// over three DDBs.
		byte[][] files = { bytes(5000, 1), bytes(100, 2) }; // two blocks of 4066 and one
		Path out = dir.resolve("packer.ts");
		TsSections ts = build(files, new SsuPackageOptions(), out);

		assertEquals(0, ts.data.length % 188);
		// Default options add no tables and no null packets, so the download PID is the only PID
		// in the file.
		assertEquals(Arrays.asList(DOWNLOAD_PID), new ArrayList<Integer>(ts.packets.keySet()));
		assertModules(ts, files);
	}

	@Test
	void cableLinkageAndEmptyPacketsAddNitBatFillerAndPsiSiText() throws Exception {
		SsuPackageOptions options = new SsuPackageOptions(); // as the page fills it for Cable
		options.setInsertLinkedDescriptorBtn(true);
		options.setInsertEmptyPacket(true);
		options.setTransferModeCombo(0);
		options.setUpgradeTypeCombo(1);
		options.setSymbolRate(6875);
		options.setValidSymbolRate(1000);
		options.setCableModulation(3);
		options.setCableFrequency(618.5);
		byte[][] files = { bytes(5000, 3) };
		Path out = dir.resolve("packer.ts");
		TsSections ts = build(files, options, out);

		assertModules(ts, files);
		// Null packets appear on PID 0x1FFF only when insertEmptyPacket is set.
		assertTrue(ts.packets.getOrDefault(0x1FFF, 0) > 0);
		// Each pair is a PID and the table_id carried on it: NIT 0x40 on 0x10, BAT 0x4A on 0x11.
		int[][] tables = { { 0x10, 0x40 }, { 0x11, 0x4A } };
		for (int[] t : tables) {
			byte[] section = ts.on(t[0]).get(0);
			assertEquals(t[1], section[0] & 0xFF);
			assertTrue(TsSections.crcOk(section));
			int d = indexOf(section, new byte[] { 0x44, 0x0B }); // cable_delivery_system_descriptor
			// d + 2 skips the descriptor tag and length to the frequency, which is BCD in MHz with
			// four decimals: 618.5 gives 0618.5000, or 06 18 50 00.
			assertArrayEquals(new byte[] { 0x06, 0x18, 0x50, 0x00 }, Arrays.copyOfRange(section, d + 2, d + 6));
		}
		// The builder writes this summary next to the output file, named after the output with
		// "PSI-SI.txt".
		String text = new String(Files.readAllBytes(dir.resolve("packerPSI-SI.txt")), StandardCharsets.UTF_8);
		assertTrue(text.contains("NIT:") && text.contains("BAT:"));
	}

	@Test
	void emptyPacketsWithValidSymbolRate0StillPack() throws Exception {
		SsuPackageOptions options = new SsuPackageOptions(); // the NIT/BAT interval falls back to 100 sections
		options.setInsertEmptyPacket(true);
		options.setSymbolRate(6875);
		byte[][] files = { bytes(5000, 5) };
		assertModules(build(files, options, dir.resolve("packer.ts")), files);
	}

	@Test
	void partFileGoneWhileItsCrcOrBlocksAreReadFailsTheBuild() throws Exception {
		// The task names are those the builder reports to the monitor. Deleting the part file as a
		// task begins makes its next read fail, first while CRCs are computed and then while
		// blocks are packed.
		for (String task : new String[] { "Compute all of part file crc", "Package Part file.." }) {
			Path part = dir.resolve("part0.img");
			IProgressMonitor monitor = new NullProgressMonitor() {
				@Override
				public void setTaskName(String name) {
					if (name.equals(task)) {
						part.toFile().delete();
					}
				}
			};
			HiLoaderException e = assertThrows(HiLoaderException.class,
					() -> build(new byte[][] { bytes(5000, 4) }, new SsuPackageOptions(), dir.resolve("packer.ts"), monitor));
			// The task name is the failure message, so a failure shows which stage did not report
			// the read error.
			assertEquals(Messages.TsPackageBuilder_ReadError, e.getMessage(), task);
		}
	}

	private TsSections build(byte[][] files, SsuPackageOptions options, Path out) throws Exception {
		return build(files, options, out, new NullProgressMonitor());
	}

	private TsSections build(byte[][] files, SsuPackageOptions options, Path out, IProgressMonitor monitor) throws Exception {
		List<UpgradeFileInfo> rows = new ArrayList<UpgradeFileInfo>();
		for (int i = 0; i < files.length; i++) {
			Path f = dir.resolve("part" + i + ".img");
			Files.write(f, files[i]);
			// Each part gets its own 1 MiB address range, nand and no file system, with the file's
			// real size as its file length.
			rows.add(new UpgradeFileInfo(true, "part" + i, 0, 0, f.toString(), i * 0x100000L, (i + 1) * 0x100000L,
					FlashType.nand, FileSystem.none, 0, files[i].length, 0x100000L));
		}
		SsuUpgradeInfo info = new SsuUpgradeInfo();
		info.loadDefault();
		// The temp part file must exist before createPackage runs.
		FileHelper.createTempPartFile();
		try {
			IStatus status = new SsuTsPackageBuilder().createPackage(rows, info, options, out.toString(), monitor);
			assertTrue(status.isOK());
		} finally {
			FileHelper.deleteTempPartFile();
		}
		return new TsSections(out);
	}

	/** DSI and DII present, every section's CRC checks, and each DII module's DDB blocks rebuild its file */
	private static void assertModules(TsSections ts, byte[][] files) {
		Map<Integer, ByteArrayOutputStream> modules = new LinkedHashMap<Integer, ByteArrayOutputStream>();
		int dsi = 0;
		for (byte[] s : ts.on(DOWNLOAD_PID)) {
			assertTrue(TsSections.crcOk(s));
			int table = s[0] & 0xFF;
			// messageId follows the 8-byte section header, protocolDiscriminator and dsmccType:
			// 0x1006 marks DSI, 0x1002 DII and 0x1003 DDB.
			int messageId = u16(s, 10);
			if (table == 0x3B && messageId == 0x1006) {
				dsi++;
			} else if (table == 0x3B && messageId == 0x1002) {
				// DII: numberOfModules after downloadId, blockSize and the 12 fixed bytes, then the modules
				assertEquals(files.length, u16(s, 38));
				// Each DII module entry has moduleId (2), moduleSize (4), moduleVersion (1) and
				// moduleInfoLength (1), followed by that many info bytes, so p moves on by 8 plus
				// the length byte at p + 7.
				for (int i = 0, p = 40; i < files.length; i++, p += 8 + (s[p + 7] & 0xFF)) {
					assertEquals(files[i].length, u16(s, p + 2) << 16 | u16(s, p + 4));
					// putIfAbsent keeps bytes already collected when the DII is sent again, and
					// the LinkedHashMap keeps module order as the DII lists it.
					modules.putIfAbsent(u16(s, p), new ByteArrayOutputStream());
				}
			} else {
				assertEquals(0x3C, table);
				assertEquals(0x1003, messageId);
				// Byte 17 is the message header's adaptation length; the DDB header (moduleId,
				// version, reserved, blockNumber) starts 3 bytes later, after messageLength.
				int adaptation = s[17] & 0xFF;
				int p = 20 + adaptation;
				ByteArrayOutputStream module = modules.get(u16(s, p));
				// Every block before the last carries 4066 bytes, so the bytes collected so far
				// divided by 4066 must equal this block's number.
				assertEquals(module.size() / 4066, u16(s, p + 4)); // blocks in order
				// The block data runs from after blockNumber up to the 4-byte CRC.
				module.write(s, p + 6, s.length - 4 - (p + 6));
			}
		}
		assertTrue(dsi > 0);
		assertEquals(files.length, modules.size());
		int i = 0;
		for (ByteArrayOutputStream module : modules.values()) {
			// Modules are compared to files in DII order, which must match the order of the rows.
			assertArrayEquals(files[i++], module.toByteArray());
		}
	}

	private static int u16(byte[] b, int p) {
		// Big-endian 16-bit read.
		return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
	}

	private static int indexOf(byte[] b, byte[] what) {
		for (int i = 0; i + what.length <= b.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(b, i, i + what.length), what)) {
				return i;
			}
		}
		// Throwing here fails the test when a descriptor is missing, instead of giving an index of
		// -1.
		throw new AssertionError("not found");
	}

	private static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		// A fixed seed gives the same bytes on every run.
		new Random(seed).nextBytes(b);
		return b;
	}
}
