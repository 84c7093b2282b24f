/*
 * Checks that IniFileParser and SsuIniFileParser turn INI text into download attributes and
 * partition rows, that they refuse a bad or empty value with an InvalidDataFormatException naming
 * its key, and that a table saved to XML through PartitionItem loads back as the same rows. Each
 * test writes its INI text into the JUnit temp folder, where binFiles has already created the two
 * bin files the rows refer to. Rows are compared as the strings built by row(). The TS file names
 * read from the INI are checked on the shared GlobleControler.intance, so they reflect the last
 * parser built.
 */
package com.selnelor.hiloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.ssu.SsuIniFileParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileParserTest {

	/** 0x140000000: an eMMC partition above 4G. */
	private static final long HIGH_ADDR = 0x140000000L;

	/**
	 * The Download_PID line carries a trailing "; ..." comment, and the tests expect "0x1b58"
	 * back, so the parser must strip inline comments from values.
	 */
	private static final String ATTR = "[packer_attr]\n"
			+ "Download_PID=0x1b58 ; PID of the download stream\n"
			+ "Download_TableId=0xdd\n"
			+ "STB_manufacturerID=3\n"
			+ "hardware_version=0x00000001\n"
			+ "software_version=0x01010101\n"
			+ "start_sn=0\n"
			+ "end_sn=0xffffffff\n";

	// two rows as saveIni writes them: a yaffs row (flashindex with 0x10000) and an eMMC row to the end
	private static final String FILES = "[packer_file]\n"
			+ "; partition table\n"
			+ "bin_file_num=2\n"
			+ "flash_sel1=1\n"
			+ "flash_PartitionName1=rootfs\n"
			+ "flash_PartitionVersion1=2\n"
			+ "flash_PartitionVersionTag1=1\n"
			+ "bin_name1=\"rootfs.yaffs\"\n"
			+ "flash_addr1=0x00400000\n"
			+ "flash_type1=1\n"
			+ "flash_system1=yaffs\n"
			+ "flashindex1=65536\n"
			+ "file_length1=8388608\n"
			+ "flash_sel2=0\n"
			+ "flash_PartitionName2=userdata\n"
			+ "bin_name2=\"./userdata.ext4\"\n"
			+ "flash_addr2=" + StringUtil.toHexString(HIGH_ADDR, 8) + "\n"
			+ "flash_type2=2\n"
			+ "flash_system2=ext3/4\n"
			+ "flashindex2=0\n"
			+ "file_length2=-1\n";

	/**
	 * The TS and USB names are quoted here, but the assertions expect them without quotes.
	 */
	private static final String HISI_INI = "[packer_tsfilename]\n"
			+ "ts_file_name=\"hisi.ts\"\n"
			+ "usb_file_name=\"usb_update.bin\"\n"
			+ ATTR + FILES;

	@TempDir
	Path dir;

	@BeforeEach
	void binFiles() throws Exception {
		// The row's file length is taken from these real sizes (100 and 30 bytes), while
		// file_length in the INI becomes getLength, as the expected rows show.
		Files.write(dir.resolve("rootfs.yaffs"), new byte[100]);
		Files.write(dir.resolve("userdata.ext4"), new byte[30]);
	}

	/**
	 * Every call overwrites the same table.ini, so a test can load several texts one after
	 * another.
	 */
	private String write(String text) throws Exception {
		Path ini = dir.resolve("table.ini");
		Files.writeString(ini, text);
		return ini.toString();
	}

	/** A row as the partition table shows it. */
	static String row(UpgradeFileInfo f) {
		// Joins selection, name, version/tag, path, start-end range, flash type, file system,
		// flash index in hex, then file length and partition length, so a whole row is compared in
		// one string.
		return f.isSel() + " " + f.getPartitionName() + " " + f.getPartitionVersion() + "/" + f.getPartitionVerifyTag()
				+ " " + f.getFileName() + " 0x" + Long.toHexString(f.getStartAddress()) + "-0x"
				+ Long.toHexString(f.getEndAddress()) + " " + f.getFlashType() + " " + f.getFileSystem().name()
				+ " 0x" + Integer.toHexString(f.getFlashIndex()) + " " + f.getFileLength() + " " + f.getLength();
	}

	static List<String> rows(List<UpgradeFileInfo> files) {
		return files.stream().map(IniFileParserTest::row).collect(Collectors.toList());
	}

	@Test
	void hisiIniLoadsIntoUpgradeInfoAndRows() throws Exception {
		IniFileParser parser = new IniFileParser(write(HISI_INI));

		assertEquals("0x1b58", parser.getDownloadPid());
		assertEquals("0xdd", parser.getDownloadTableId());
		assertEquals("0x01010101", parser.getSoftwareVersion());
		assertEquals("0xffffffff", parser.getEndSn());
		UpgradeInfo info = parser.getUpgradeInfo();
		assertEquals(List.of(0x1b58, 0xdd, 3, 1, 0x01010101, 0, 0xffffffff),
				List.of(info.getDownloadPid(), info.getDownloadTableId(), info.getManufacturerId(),
						info.getHardwareVersion(), info.getSoftwareVersion(), info.getStartSn(), info.getEndSn()));
		assertEquals("hisi.ts", GlobleControler.intance.HISI_TS);
		assertEquals("usb_update.bin", GlobleControler.intance.HISI_USB);

		String folder = dir.toString();
		// Traces both rows: rootfs starts at 0x400000 with length 0x800000, giving end 0xc00000,
		// and flash_type 1 reads as nand. userdata starts above 4G and has length -1, so its end
		// is start - 1 = 0x13fffffff. Its "./" name resolves into the INI's folder, flash_type 2
		// reads as emmc, and its missing version keys give 0/0.
		assertEquals(List.of(
				"true rootfs 2/1 " + folder + "/rootfs.yaffs 0x400000-0xc00000 nand yaffs 0x10000 100 8388608",
				"false userdata 0/0 " + folder + "/userdata.ext4 0x140000000-0x13fffffff emmc ext3/4 0x0 30 -1"),
				rows(parser.getUpgradFiles()));

		// without a [packer_tsfilename] section the table loads, the TS file taking its default name
		assertEquals(rows(parser.getUpgradFiles()), rows(new IniFileParser(write(ATTR + FILES)).getUpgradFiles()));
	}

	@Test
	void valuesOutOfRangeOrEmptyAreRefusedNamingTheKey() throws Exception {
		// the page accepts 0xFFFFFFFF for every version and serial number
		String max = HISI_INI.replace("software_version=0x01010101", "software_version=0xFFFFFFFF");
		// 0xFFFFFFFF as an int literal is -1, so an unsigned 32-bit value is expected to be stored
		// in the int bit for bit.
		assertEquals(0xFFFFFFFF, new IniFileParser(write(max)).getUpgradeInfo().getSoftwareVersion());

		// Each case gives the original line, its replacement, and the key the error message must
		// contain: a value above 32 bits, a table id the parser refuses, an empty PID, a flash
		// type it does not accept, and an empty file length.
		String[][] cases = {
				{ "software_version=0x01010101", "software_version=0x100000000", "software_version" },
				{ "Download_TableId=0xdd", "Download_TableId=0x3f", "Download_TableId" },
				{ "Download_PID=0x1b58", "Download_PID=", "Download_PID" },
				{ "flash_type2=2", "flash_type2=4", "flash_type2" },
				{ "file_length1=8388608", "file_length1=", "file_length1" }, };
		for (String[] c : cases) {
			// The INI is written before the lambda runs, so that only the constructor is inside
			// assertThrows.
			String ini = write(HISI_INI.replace(c[0], c[1]));
			InvalidDataFormatException e = assertThrows(InvalidDataFormatException.class, () -> new IniFileParser(ini));
			assertTrue(e.getMessage().contains(c[2]), e.getMessage());
		}

		// The SSU parser accepts a group id of 0x02 but refuses 0x1.
		String ssu = write(SSU_INI.replace("Download_GroupId=0x02", "Download_GroupId=0x1"));
		InvalidDataFormatException e = assertThrows(InvalidDataFormatException.class, () -> new SsuIniFileParser(ssu));
		assertTrue(e.getMessage().contains("Download_GroupId"), e.getMessage());
	}

	/**
	 * Same attributes and rows as HISI_INI, with Download_GroupId put first in [packer_attr] and
	 * no usb_file_name.
	 */
	private static final String SSU_INI = "[packer_tsfilename]\n"
			+ "ts_file_name=\"ssu.ts\"\n"
			+ ATTR.replace("[packer_attr]\n", "[packer_attr]\nDownload_GroupId=0x02\n") + FILES;

	@Test
	void ssuIniLoadsWithGroupId() throws Exception {
		SsuIniFileParser parser = new SsuIniFileParser(write(SSU_INI));

		assertEquals("0x02", parser.getDownloadGroupId());
		SsuUpgradeInfo info = parser.getUpgradeInfo();
		assertEquals(List.of(2, 0x1b58, 3, 1, 0x01010101), List.of(info.getDownloadGroupId(), info.getDownloadPid(),
				info.getManufacturerId(), info.getHardwareVersion(), info.getSoftwareVersion()));
		assertEquals("ssu.ts", GlobleControler.intance.SSU_TS);
		// The same [packer_file] section gives identical rows from both parsers.
		assertEquals(rows(new IniFileParser(write(HISI_INI)).getUpgradFiles()), rows(parser.getUpgradFiles()));

		// without a [packer_tsfilename] section the TS file gets its default name
		String noName = write(SSU_INI.replace("[packer_tsfilename]\nts_file_name=\"ssu.ts\"\n", ""));
		assertEquals("packer.ts", new SsuIniFileParser(noName).getBurnFileName());
	}

	@Test
	void savedTableLoadsBackAsTheSameRows() throws Exception {
		// This overwrites the 100-byte rootfs.yaffs from binFiles, so the loaded row must show 70.
		Path kernel = Files.write(dir.resolve("kernel.img"), new byte[40]);
		Path rootfs = Files.write(dir.resolve("rootfs.yaffs"), new byte[70]);
		// The kernel row is an eMMC partition above 4G whose end is start + length. The rootfs row
		// has length -1, with its end one below its start, as the parser builds it for a partition
		// that runs to the end.
		List<UpgradeFileInfo> table = List.of(
				new UpgradeFileInfo(true, "kernel", 3, 1, kernel.toString(), 0x140000000L, 0x140800000L,
						FlashType.emmc, FileSystem.ext3, 0, 40, 0x800000),
				new UpgradeFileInfo(false, "rootfs", 0, 0, rootfs.toString(), 0x1400000, 0x1400000 - 1,
						FlashType.nand, FileSystem.yaffs, 0x10000, 70, -1));

		// as saveXml turns the rows into items
		List<PartitionItem> items = new ArrayList<PartitionItem>();
		// No file length is set on the item, so the 40 and 70 in the compared rows must come from
		// the files themselves.
		for (UpgradeFileInfo f : table) {
			PartitionItem item = new PartitionItem();
			item.setChecked(f.isSel());
			item.setFile(new File(f.getFileName()));
			item.setFileSystem(f.getFileSystem());
			item.setFlashType(f.getFlashType());
			item.setLength(f.getLength());
			item.setName(f.getPartitionName());
			item.setStart(f.getStartAddress());
			item.setPartitionVersione(f.getPartitionVersion());
			item.setPartitionVersionTag(f.getPartitionVerifyTag());
			items.add(item);
		}
		File xml = dir.resolve("table.xml").toFile();
		PartitionItem.save(xml, items);
		// A length of -1 is written to the XML as "-".
		assertTrue(Files.readString(xml.toPath()).contains("Length=\"-\""));

		// as loadXml reads them back on the HISI and SSU pages
		List<PartitionItem> load = PartitionItem.load(xml, true);
		// Both parser classes also take a loaded item list, and each must rebuild the original
		// rows.
		assertEquals(rows(table), rows(new IniFileParser(load).getUpgradFiles()));
		assertEquals(rows(table), rows(new SsuIniFileParser(load).getUpgradFiles()));
	}

	@Test
	void malformedXmlGivesDocumentException() throws Exception {
		// The Part element is never closed, so the XML is not well formed.
		File xml = Files.writeString(dir.resolve("bad.xml"), "<Partition_Info><Part Sel=\"1\"></Partition_Info>").toFile();
		assertThrows(DocumentException.class, () -> PartitionItem.load(xml, true));
	}
}
