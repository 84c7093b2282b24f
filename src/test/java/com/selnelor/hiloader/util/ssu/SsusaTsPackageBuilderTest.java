/*
 * Merges a DSM-CC carousel built from an upgrade file into an existing TS with
 * SsusaTsPackageBuilder. Each test builds the source stream by hand from PAT, PMT, SDT and NIT
 * sections and video packets, packs it, and reads the result back through TsSections. The tests
 * expect each PMT to gain a stream of type 0x0B on the download PID and each NIT to gain a linkage
 * descriptor at the front of its network loop. Video packets must be kept, and the carousel blocks
 * must rebuild the upgrade file. Failures are checked too, when the video, the temporary merge
 * file or the upgrade file disappears during the build.
 */
package com.selnelor.hiloader.util.ssu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.Crc32;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.HiLoaderException;
import com.selnelor.hiloader.util.TsSections;

class SsusaTsPackageBuilderTest {

	/**
	 * The video PID 0x101 also serves as the PMT's PCR PID, and the download PID is what the
	 * default upgrade info yields.
	 */
	static final int PMT_PID = 0x100, VIDEO_PID = 0x101, DOWNLOAD_PID = 7000;

	@TempDir
	Path dir;

	/** a section from its table_id on, with its CRC-32/MPEG-2 appended */
	static byte[] section(int... b) {
		// Callers pass section_length already counting these 4 CRC bytes.
		byte[] s = new byte[b.length + 4];
		for (int i = 0; i < b.length; i++) {
			s[i] = (byte) b[i];
		}
		// The CRC is computed over every byte before it and stored in the last four.
		Crc32.updateCrcField(s, b.length, Crc32.compute(s, 0, b.length));
		return s;
	}

	/** the packets carrying one section on pid, the first with a pointer field, 0xFF stuffed */
	static void packets(ByteArrayOutputStream out, int pid, byte[] section) {
		// Byte 0 stays 0 as the pointer field, so the section starts straight after it.
		byte[] payload = new byte[section.length + 1];
		System.arraycopy(section, 0, payload, 1, section.length);
		// Each packet carries 184 payload bytes after its 4-byte header. cc is the continuity
		// counter, which is fine unmasked while a section needs fewer than 16 packets.
		for (int off = 0, cc = 0; off < payload.length; off += 184, cc++) {
			byte[] p = new byte[188];
			// The unused tail of the last packet stays 0xFF, which a reader takes as stuffing.
			Arrays.fill(p, (byte) 0xFF);
			p[0] = 0x47;
			// payload_unit_start is set only on the first packet, above the top 5 bits of the PID.
			p[1] = (byte) ((off == 0 ? 0x40 : 0) | pid >> 8);
			p[2] = (byte) pid;
			// 0x10 means payload only, no adaptation field.
			p[3] = (byte) (0x10 | cc);
			System.arraycopy(payload, off, p, 4, Math.min(184, payload.length - off));
			out.write(p, 0, 188);
		}
	}

	static void video(ByteArrayOutputStream out, int n) {
		for (int i = 0; i < n; i++) {
			byte[] p = new byte[188];
			Arrays.fill(p, (byte) 0x11);
			p[0] = 0x47;
			p[1] = VIDEO_PID >> 8;
			p[2] = (byte) VIDEO_PID;
			// The continuity counter wraps at 16 packets.
			p[3] = (byte) (0x10 | i & 0xF);
			out.write(p, 0, 188);
		}
	}

	/** NIT of network 9: ts 1 of network 2 first, then ts 3 and 4 each with a 200-byte descriptor (three packets) */
	static byte[] nit() {
		// The first entry is 6 bytes (ids and an empty descriptor length). Each of the other two
		// is 6 bytes plus a 0x80 descriptor of 2 + 200, so 208 bytes, giving a 422-byte loop.
		int loop = 6 + 2 * 208;
		int[] s = new int[12 + loop];
		// section_length is s.length + 1: the bytes after the length field (434 - 3) plus the
		// 4-byte CRC, 435 here. With the pointer field, the 438-byte section needs three 184-byte
		// payloads.
		int[] head = { 0x40, 0xF0 | (s.length + 1) >> 8, (s.length + 1) & 0xFF, 0, 9, 0xC1, 0, 0, 0xF0, 0, 0xF0 | loop >> 8, loop & 0xFF, 0, 1, 0, 2, 0xF0, 0 };
		System.arraycopy(head, 0, s, 0, head.length);
		for (int e = 0, at = 18; e < 2; e++, at += 208) {
			System.arraycopy(new int[] { 0, 3 + e, 0, 2, 0xF0, 202, 0x80, 200 }, 0, s, at, 8);
			for (int i = at + 8; i < at + 208; i++) {
				// Descriptor bytes follow their position, so a shifted or cut copy would not
				// match.
				s[i] = i & 0xFF;
			}
		}
		return section(s);
	}

	/** PAT, PMT (program 1, PID 0x100), SDT (ts 1, network 2) and NIT */
	static void tables(ByteArrayOutputStream out) {
		// PAT with program 1 mapped to PMT_PID; section_length 13 covers the 9 bytes after the
		// length field plus the CRC.
		packets(out, 0, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | PMT_PID >> 8, PMT_PID & 0xFF));
		// PMT with PCR and a single 0x1B stream, both on VIDEO_PID, and no descriptors.
		packets(out, PMT_PID, section(0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x1B, 0xE1, 0x01, 0xF0, 0));
		// SDT for transport stream 1 of original network 2, service 1, which the expected linkage
		// descriptor repeats.
		packets(out, 0x11, section(0x42, 0xF0, 17, 0, 1, 0xC1, 0, 0, 0, 2, 0xFF, 0, 1, 0xFC, 0x80, 0));
		packets(out, 0x10, nit());
	}

	IStatus pack(Path video, Path upgrade, Path out) throws Exception {
		return pack(video, upgrade, out, new NullProgressMonitor());
	}

	IStatus pack(Path video, Path upgrade, Path out, IProgressMonitor monitor) throws Exception {
		List<UpgradeFileInfo> rows = new ArrayList<UpgradeFileInfo>();
		// The video source must come first and the upgrade file second, and only their file names
		// are set.
		for (Path p : new Path[] { video, upgrade }) {
			UpgradeFileInfo row = new UpgradeFileInfo();
			row.setFileName(p.toString());
			rows.add(row);
		}
		SsuUpgradeInfo info = new SsuUpgradeInfo();
		info.loadDefault();
		SsuPackageOptions options = new SsuPackageOptions();
		options.setNumberUpgradeFile(2);
		FileHelper.createTempPartFile();
		try {
			return new SsusaTsPackageBuilder().createPackage(rows, info, options, out.toString(), monitor);
		} finally {
			FileHelper.deleteTempPartFile();
			new File(FileHelper.SMALL_FILE_PATH).delete(); // the Runner's cleanup empties the folder but keeps it
		}
	}

	@Test
	void insertsTheCarouselTwiceAndAnnouncesItInPmtAndNit() throws Exception {
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		// Four repeats give four PMTs and four NITs, each of which must be rewritten.
		for (int i = 0; i < 4; i++) {
			tables(ts);
			video(ts, 16);
		}
		Path video = Files.write(dir.resolve("video.ts"), ts.toByteArray());
		byte[] upgrade = new byte[5000];
		for (int i = 0; i < upgrade.length; i++) {
			// A pattern that does not repeat in step with the block size, so swapped or repeated
			// blocks would show.
			upgrade[i] = (byte) (i * 7 + i / 251);
		}
		Path out = dir.resolve("oad_ssu.ts");

		IStatus status = pack(video, Files.write(dir.resolve("upgrade.bin"), upgrade), out);

		assertTrue(status.isOK(), status.getMessage());
		// The merge writes to the output name plus ".temp" and must remove it after success.
		assertFalse(Files.exists(dir.resolve("oad_ssu.ts.temp")));
		TsSections sections = new TsSections(out);
		assertEquals(0, sections.data.length % 188);
		assertEquals(4 * 16, sections.packets.get(VIDEO_PID));
		List<byte[]> pmts = sections.on(PMT_PID);
		assertEquals(4, pmts.size());
		for (byte[] pmt : pmts) {
			assertEquals(0xB0, pmt[1] & 0xF0);
			assertTrue(TsSections.crcOk(pmt));
			// The original PMT is 17 bytes before its CRC, so the added entry starts at index 17
			// with stream type 0x0B, followed by its PID.
			assertEquals(0x0B, pmt[17]); // the new stream follows the video stream
			assertEquals(DOWNLOAD_PID, (pmt[18] & 0x1F) << 8 | pmt[19] & 0xFF);
		}
		List<byte[]> nits = sections.on(0x10);
		assertEquals(4, nits.size());
		for (byte[] nit : nits) {
			assertEquals(0xF0, nit[1] & 0xF0);
			assertTrue(TsSections.crcOk(nit));
			// Bytes 8-9 are network_descriptors_length, so the loop starts at 10.
			assertEquals(0x4A, nit[10]); // linkage descriptor first in the network loop
			// Transport stream 1, original network 2, service 1 and linkage type 0x09.
			assertArrayEquals(new byte[] { 0, 1, 0, 2, 0, 1, 0x09 }, Arrays.copyOfRange(nit, 12, 19));
			byte[] original = nit();
			// Everything in the original NIT from its network loop on, CRC aside, reappears 42
			// bytes later, so the inserted descriptor is the only change.
			assertArrayEquals(Arrays.copyOfRange(original, 10, original.length - 4), Arrays.copyOfRange(nit, 10 + 42, nit.length - 4));
		}
		List<byte[]> carousel = sections.on(DOWNLOAD_PID);
		TreeMap<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
		int controls = 0;
		for (byte[] s : carousel) {
			assertTrue(TsSections.crcOk(s));
			if (s[0] == 0x3B) {
				controls++;
			} else {
				assertEquals(0x3C, s[0]);
				// These offsets assume an adaptation length of 0, which puts the DDB blockNumber
				// at 24-25. The TreeMap keys on it, so a block sent by both carousels keeps one
				// copy.
				blocks.put((s[24] & 0xFF) << 8 | s[25] & 0xFF, Arrays.copyOfRange(s, 26, s.length - 4));
			}
		}
		assertEquals(2 * 4, controls); // DSI and DII twice in each of the two carousels
		// 5000 bytes give two DDBs of 4066 and 934, so each of the two carousels adds 2 blocks to
		// the 8 control sections.
		assertEquals(2 * 4 + 2 * 2, carousel.size());
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		for (byte[] b : blocks.values()) {
			rebuilt.write(b);
		}
		assertArrayEquals(upgrade, rebuilt.toByteArray());
	}

	@Test
	void videoBeforeThePatIsPacked() throws Exception {
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		video(ts, 3);
		tables(ts);
		video(ts, 13);
		Path out = dir.resolve("oad_ssu.ts");

		IStatus status = pack(Files.write(dir.resolve("video.ts"), ts.toByteArray()),
				Files.write(dir.resolve("upgrade.bin"), new byte[100]), out);

		assertTrue(status.isOK(), status.getMessage());
		// Video packets ahead of the first PAT must not stop the single PMT from being found and
		// rewritten.
		assertEquals(1, new TsSections(out).on(PMT_PID).size());
	}

	@Test
	void pmtOverTwoPacketsWithVideoBetweenIsRewrittenWholeAndTheNitsFourthStreamGivesTheNetwork() throws Exception {
		int[] p = new int[12 + 5 * 40]; // program 1: video and 39 audio streams, 216 bytes with the CRC
		System.arraycopy(new int[] { 0x02, 0xB0, 9 + 5 * 40 + 4, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0 }, 0, p, 0, 12);
		for (int i = 0; i < 40; i++) {
			System.arraycopy(new int[] { i == 0 ? 0x1B : 0x03, 0xE1, 0x01 + i, 0xF0, 0 }, 0, p, 12 + 5 * i, 5);
		}
		byte[] pmt = section(p);
		int[] n = new int[12 + 36]; // ts 3, 4 and 5 of network 7 with a 4-byte descriptor each, then ts 1 of network 2
		System.arraycopy(new int[] { 0x40, 0xF0, 13 + 36, 0, 9, 0xC1, 0, 0, 0xF0, 0, 0xF0, 36 }, 0, n, 0, 12);
		for (int e = 0; e < 3; e++) {
			System.arraycopy(new int[] { 0, 3 + e, 0, 7, 0xF0, 4, 0x80, 2, 0, 0 }, 0, n, 12 + 10 * e, 10);
		}
		System.arraycopy(new int[] { 0, 1, 0, 2, 0xF0, 0 }, 0, n, 42, 6);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) {
			// the PAT lists the network PID too, as program 0
			packets(ts, 0, section(0x00, 0xB0, 17, 0, 1, 0xC1, 0, 0, 0, 0, 0xE0, 0x10, 0, 1, 0xE0 | PMT_PID >> 8, PMT_PID & 0xFF));
			ByteArrayOutputStream twoPackets = new ByteArrayOutputStream();
			packets(twoPackets, PMT_PID, pmt);
			// The PMT's two packets are split by a video packet, so the builder has to join the
			// section across it.
			ts.write(twoPackets.toByteArray(), 0, 188);
			video(ts, 1);
			ts.write(twoPackets.toByteArray(), 188, 188);
			packets(ts, 0x11, section(0x42, 0xF0, 17, 0, 1, 0xC1, 0, 0, 0, 2, 0xFF, 0, 1, 0xFC, 0x80, 0));
			packets(ts, 0x10, section(n));
			video(ts, 15);
		}
		Path out = dir.resolve("oad_ssu.ts");

		IStatus status = pack(Files.write(dir.resolve("video.ts"), ts.toByteArray()),
				Files.write(dir.resolve("upgrade.bin"), new byte[100]), out);

		assertTrue(status.isOK(), status.getMessage());
		TsSections sections = new TsSections(out);
		assertEquals(2 * 16, sections.packets.get(VIDEO_PID));
		assertEquals(2, sections.on(PMT_PID).size());
		for (byte[] s : sections.on(PMT_PID)) {
			assertTrue(TsSections.crcOk(s));
			// section_length grows by 44 over the original 213.
			assertEquals(9 + 5 * 40 + 4 + 44, (s[1] & 0x0F) << 8 | s[2] & 0xFF);
			// The original body up to its old CRC is kept unchanged.
			assertArrayEquals(Arrays.copyOfRange(pmt, 3, pmt.length - 4), Arrays.copyOfRange(s, 3, pmt.length - 4));
			// The added entry starts where the old CRC stood.
			assertEquals(0x0B, s[pmt.length - 4]);
		}
		assertEquals(2, sections.on(0x10).size());
		for (byte[] s : sections.on(0x10)) {
			// The linkage still names transport stream 1 of network 2, the fourth NIT entry and
			// the SDT's ids, not network 7 of the first three.
			assertArrayEquals(new byte[] { 0, 1, 0, 2, 0, 1, 0x09 }, Arrays.copyOfRange(s, 12, 19));
		}
	}

	@Test
	void videoOrCarouselGoneWhileMergingFailsTheBuild() throws Exception {
		Path out = dir.resolve("oad_ssu.ts");
		// The first case removes the video source; the second removes the temporary file the
		// carousel is merged through.
		for (Path gone : new Path[] { dir.resolve("video.ts"), dir.resolve("oad_ssu.ts.temp") }) {
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			tables(ts);
			video(ts, 16);
			IProgressMonitor monitor = new NullProgressMonitor() {
				boolean merging;

				@Override
				public void beginTask(String name, int totalWork) {
					// Only the merge stage, as named in beginTask, sets this flag.
					merging = name.equals("Packaged part files");
				}

				@Override
				public boolean isCanceled() {
					if (merging) {
						// isCanceled is polled during the merge, so the file vanishes while the
						// merge is reading it.
						gone.toFile().delete();
					}
					return false;
				}
			};
			IStatus status = pack(Files.write(dir.resolve("video.ts"), ts.toByteArray()),
					Files.write(dir.resolve("upgrade.bin"), new byte[100]), out, monitor);
			// This failure comes back as a non-OK status, where the upgrade-file case below throws
			// HiLoaderException.
			assertFalse(status.isOK(), gone.toString());
		}
	}

	@Test
	void upgradeFileGoneWhileItsCrcOrBlocksAreReadFailsTheBuild() throws Exception {
		// As with the part file in SsuTsPackageBuilderTest, the upgrade file is deleted when the
		// CRC stage or the block packing stage begins.
		for (String task : new String[] { "Compute all of part file crc", "Package Part file.." }) {
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			tables(ts);
			video(ts, 16);
			Path upgrade = Files.write(dir.resolve("upgrade.bin"), new byte[100]);
			IProgressMonitor monitor = new NullProgressMonitor() {
				@Override
				public void setTaskName(String name) {
					if (name.equals(task)) {
						upgrade.toFile().delete();
					}
				}
			};
			Path video = Files.write(dir.resolve("video.ts"), ts.toByteArray());
			HiLoaderException e = assertThrows(HiLoaderException.class,
					() -> pack(video, upgrade, dir.resolve("oad_ssu.ts"), monitor));
			// The task name is the failure message, so a failure shows which stage missed the read
			// error.
			assertEquals(Messages.TsPackageBuilder_ReadError, e.getMessage(), task);
		}
	}
}
