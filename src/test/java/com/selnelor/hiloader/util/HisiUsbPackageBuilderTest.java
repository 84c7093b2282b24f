/*
 * Builds USB upgrade files with HisiUsbPackageBuilder and checks them byte by byte. pack sets the
 * chip flags, runs the builder around the temp part file and removes the temp files afterwards.
 * header then checks the LOAD magic, the lengths, the image count and the CRC, while assertImage
 * and assertImageData check one 32-byte image entry and the data it points at. The tests cover
 * plain images with padding, a sparse image split into one-chunk pieces, and images over 2 GiB.
 */
package com.selnelor.hiloader.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HisiUsbPackageBuilderTest {

	/**
	 * Entry i of the image map starts at 52 + 32i, and the first image's data follows right after
	 * the map.
	 */
	private static final int IMG = 22 + 30; // 64-bit header and one manufacturer before the image maps
	private static final int BLK = 4096;

	@TempDir
	Path dir;

	@Test
	void packsThreeImagesBehindACheckedLoadHeader() throws Exception {
		File a = file("a.bin", 5000), b = file("b.bin", 37), c = file("c.bin", 1024);
		// The third row starts past 32 bits, so starts and ends are read as longs.
		List<UpgradeFileInfo> rows = List.of(row(a, 0x100000, 0x200000, FlashType.nand, FileSystem.yaffs, 0x10000),
				row(b, 0, 0x80000, FlashType.spi, FileSystem.none, 1),
				row(c, 0x120000000L, 0x40000000L, FlashType.emmc, FileSystem.ext3, 0));

		File out = pack(rows);
		ByteBuffer h = header(out, 3);
		// The whole file length is stored as a big-endian long at 12.
		assertEquals(out.length(), h.getLong(12));
		assertEquals(6240, out.length()); // 148 header + 3 x 8 + 6061 data, padded to 16
		assertEquals(3, h.getInt(22)); // manufacturer id of the default UpgradeInfo
		assertEquals(0x01010101, h.getInt(30));
		assertEquals(-1, h.getInt(38)); // sn end

		// The first data starts at 52 + 3 × 32 = 148.
		long offset = IMG + 3 * 32;
		for (int i = 0; i < 3; i++) {
			UpgradeFileInfo r = rows.get(i);
			File f = new File(r.getFileName());
			assertImage(h, i, f.length(), offset, r.getStartAddress(), r.getEndAddress(), r.getFlashType(), r.getFlashIndex());
			assertImageData(out, offset, f);
			// Each image takes an 8-byte prefix plus its bytes: 148, 5156, 5201, then 6233 after
			// the last.
			offset += 8 + f.length();
		}
		// The last 7 bytes, 6233 to 6239, are 0xFF padding up to a multiple of 16.
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1 }, read(out, offset, (int) (out.length() - offset)));
	}

	@Test
	void splitsALargeSparseImageIntoPiecesAndKeepsTheFollowingFile() throws Exception {
		// RAW 1 block, DONT_CARE 480 MiB, RAW 122879 blocks left as a hole: the file is 64 bytes over 480 MiB
		File img = dir.resolve("system.img").toFile();
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			// Sparse header, little-endian: 4096-byte blocks, 245760 output blocks, three chunks.
			f.write(le(28).putInt(0xED26FF3A).putShort((short) 1).putShort((short) 0).putShort((short) 28)
					.putShort((short) 12).putInt(BLK).putInt(245760).putInt(3).putInt(0).array());
			f.write(chunk(0xCAC1, 1, 12 + BLK));
			f.write(new byte[BLK]);
			f.write(chunk(0xCAC3, 122880, 12));
			f.write(chunk(0xCAC1, 122879, 12 + 122879 * BLK));
			f.setLength(28 + 3 * 12 + 245759L * BLK);
		}
		// A 1 GiB partition at 128 MiB; the small file goes right after it.
		long s = 0x8000000L, end = s + 0x40000000L;
		File small = file("small.bin", 5000);
		File out = pack(List.of(row(img, s, 0x40000000L, FlashType.emmc, FileSystem.ext3, 0),
				row(small, end, 0x100000, FlashType.emmc, FileSystem.none, 0)));

		// Three pieces for the sparse image plus one entry for the small file.
		ByteBuffer h = header(out, 4);
		// Each piece length is 40 bytes of headers (28 sparse plus 12 chunk) plus its raw data.
		// The last piece ends at the partition end, not after its blocks.
		long[][] pieces = { // length, start, end, blocks, chunk type
				{ 40 + BLK, s, s + BLK, 1, 0xCAC1 },
				{ 40, s + BLK, s + 122881L * BLK, 122880, 0xCAC3 },
				{ 40 + 122879L * BLK, s + 122881L * BLK, end, 122879, 0xCAC1 } };
		long offset = IMG + 4 * 32;
		for (int i = 0; i < 3; i++) {
			long[] p = pieces[i];
			assertImage(h, i, p[0], offset, p[1], p[2], FlashType.emmc, 0);
			// A piece is a 4-byte big-endian length, four more bytes, then a little-endian sparse
			// header followed by one chunk header.
			ByteBuffer piece = ByteBuffer.wrap(read(out, offset, 8 + 40));
			assertEquals(p[0], piece.getInt(0) & 0xFFFFFFFFL);
			piece.order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(0xED26FF3A, piece.getInt(8));
			assertEquals(BLK, piece.getInt(8 + 12));
			assertEquals(p[3], piece.getInt(8 + 16)); // total blocks
			assertEquals(1, piece.getInt(8 + 20)); // total chunks
			assertEquals(p[4], piece.getShort(8 + 28) & 0xFFFF);
			assertEquals(p[3], piece.getInt(8 + 32));
			offset += 8 + p[0];
		}
		assertImage(h, 3, 5000, offset, end, end + 0x100000, FlashType.emmc, 0);
		assertImageData(out, offset, small);
	}

	@Test
	void imagesOver2GiBAreMeasuredWhole() throws Exception {
		File plain = dir.resolve("plain.img").toFile(); // 4 GiB + 100 bytes, a hole
		try (RandomAccessFile f = new RandomAccessFile(plain, "rw")) {
			f.setLength((4L << 30) + 100);
		}
		// RAW 1 GiB twice (holes) and DONT_CARE 4 GiB: 2 GiB + 64 bytes, 6 GiB once written
		File sparse = dir.resolve("sparse.img").toFile();
		try (RandomAccessFile f = new RandomAccessFile(sparse, "rw")) {
			f.write(le(28).putInt(0xED26FF3A).putShort((short) 1).putShort((short) 0).putShort((short) 28)
					.putShort((short) 12).putInt(BLK).putInt(6 << 18).putInt(3).putInt(0).array());
			for (int i = 0; i < 2; i++) {
				f.write(chunk(0xCAC1, 1 << 18, 12 + (1 << 30)));
				// Seeking past the end leaves the 1 GiB of raw data as a hole.
				f.seek(f.length() + (1 << 30));
			}
			f.write(chunk(0xCAC3, 1 << 20, 12));
		}
		// behind each a second row whose file is too long: the refusal must name row 1
		UpgradeFileInfo tooLong = row(file("small.bin", 5000), 0, 256, FlashType.emmc, FileSystem.none, 0);
		// The expected messages: the plain image's, and the sparse image's with its written size,
		// 6 × 1024 = 6144M.
		String[] errors = { String.format(Messages.HiLoaderComposite_InvalidFileLength, 1),
				NLS.bind(Messages.HiLoaderComposite_InvalidFileLength2, new Object[] { "6144M", 1 }) };
		List<UpgradeFileInfo> big = List.of(row(plain, 0x100000, 0x100000, FlashType.emmc, FileSystem.none, 0),
				row(sparse, 0x100000, 3L << 30, FlashType.emmc, FileSystem.ext3, 0));
		for (int i = 0; i < 2; i++) {
			List<UpgradeFileInfo> rows = List.of(big.get(i), tooLong);
			// Each list pairs one big image with tooLong and must fail with exactly the expected
			// message.
			IOException e = assertThrows(IOException.class, () -> new HisiUsbPackageBuilder().createPackage(rows,
					new UpgradeInfo(), dir.resolve("usb_update.bin").toString(), new NullProgressMonitor()));
			assertEquals(errors[i], e.getMessage());
		}
	}

	private File pack(List<UpgradeFileInfo> rows) throws Exception {
		// The chip flags are shared, so each build sets them first.
		GlobleControler.intance.setIs32Bit(false);
		GlobleControler.intance.setHi3798CV200(false);
		File out = dir.resolve("usb_update.bin").toFile();
		FileHelper.createTempPartFile();
		try {
			assertTrue(new HisiUsbPackageBuilder().createPackage(rows, new UpgradeInfo(), out.getPath(),
					new NullProgressMonitor()).isOK());
		} finally {
			FileHelper.deleteTempPartFile();
			// Also removes the file at FileHelper.SMALL_FILE_PATH, so no test sees one left by
			// another.
			new File(FileHelper.SMALL_FILE_PATH).delete();
		}
		return out;
	}

	/** Reads the header, checks magic, length and CRC, and returns it (big-endian). */
	private static ByteBuffer header(File out, int images) throws Exception {
		// The header length is 52 bytes plus 32 per image, so 148 for three.
		int len = IMG + 32 * images;
		byte[] h = read(out, 0, len);
		assertArrayEquals("LOAD".getBytes(), new byte[] { h[0], h[1], h[2], h[3] });
		ByteBuffer buf = ByteBuffer.wrap(h);
		assertEquals(len, buf.getInt(8));
		assertEquals(1, buf.getShort(20));
		assertEquals(images, buf.getShort(50));
		int crc = buf.getInt(4);
		// The CRC is taken with its own field zeroed. buf wraps h, so this write changes h before
		// the compute.
		buf.putInt(4, 0);
		assertEquals(crc, Crc32.compute(h, len));
		return buf;
	}

	private static void assertImage(ByteBuffer h, int i, long length, long offset, long start, long end, FlashType type,
			int index) {
		// Entry layout: unsigned 32-bit length and offset, 64-bit start and end, then the flash
		// type ordinal and the flash index.
		int p = IMG + 32 * i;
		assertEquals(length, h.getInt(p) & 0xFFFFFFFFL, "length " + i);
		assertEquals(offset, h.getInt(p + 4) & 0xFFFFFFFFL, "offset " + i);
		assertEquals(start, h.getLong(p + 8), "start " + i);
		assertEquals(end, h.getLong(p + 16), "end " + i);
		assertEquals(type.ordinal(), h.getInt(p + 24), "flash type " + i);
		assertEquals(index, h.getInt(p + 28), "flash index " + i);
	}

	private static void assertImageData(File out, long offset, File image) throws Exception {
		// Data prefix: the file length and the file's Crc32, then the file bytes.
		ByteBuffer b = ByteBuffer.wrap(read(out, offset, 8 + (int) image.length()));
		assertEquals(image.length(), b.getInt());
		assertEquals(Crc32.compute(image.getPath()), b.getInt());
		assertArrayEquals(Files.readAllBytes(image.toPath()), read(out, offset + 8, (int) image.length()));
	}

	private File file(String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return Files.write(dir.resolve(name), data).toFile();
	}

	/**
	 * The end address is start plus length; every row is named p.
	 */
	private static UpgradeFileInfo row(File f, long start, long length, FlashType type, FileSystem fs, int index) {
		return new UpgradeFileInfo(true, "p", 0, 0, f.getAbsolutePath(), start, start + length, type, fs, index, 0,
				length);
	}

	/**
	 * A 12-byte little-endian chunk header: type, a zero short, block count, then the total size
	 * including these 12 bytes.
	 */
	private static byte[] chunk(int type, int blocks, int totalSize) {
		return le(12).putShort((short) type).putShort((short) 0).putInt(blocks).putInt(totalSize).array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] read(File f, long offset, int length) throws Exception {
		byte[] b = new byte[length];
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(offset);
			r.readFully(b);
		}
		return b;
	}
}
