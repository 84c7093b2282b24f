package com.selnelor.hiloader.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.util.IniFileParser;
import com.selnelor.hiloader.util.ssu.SsuIniFileParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionItemTest {

	@TempDir
	Path dir;

	private static List<String> rows(List<UpgradeFileInfo> files) {
		List<String> rows = new ArrayList<String>();
		for (UpgradeFileInfo f : files) {
			rows.add(f.isSel() + " " + f.getPartitionName() + " " + f.getPartitionVersion() + "/"
					+ f.getPartitionVerifyTag() + " " + f.getFileName() + " 0x" + Long.toHexString(f.getStartAddress())
					+ "-0x" + Long.toHexString(f.getEndAddress()) + " " + f.getFlashType() + " "
					+ f.getFileSystem().name() + " 0x" + Integer.toHexString(f.getFlashIndex()) + " "
					+ f.getFileLength() + " " + f.getLength());
		}
		return rows;
	}

	@Test
	void savedTableLoadsBackAsTheSameRows() throws Exception {
		Path kernel = Files.write(dir.resolve("kernel.img"), new byte[40]);
		Path rootfs = Files.write(dir.resolve("rootfs.yaffs"), new byte[70]);
		List<UpgradeFileInfo> table = List.of(
				new UpgradeFileInfo(true, "kernel", 3, 1, kernel.toString(), 0x140000000L, 0x140800000L,
						FlashType.emmc, FileSystem.ext3, 0, 40, 0x800000),
				new UpgradeFileInfo(false, "rootfs", 0, 0, rootfs.toString(), 0x1400000, 0x1400000 - 1,
						FlashType.nand, FileSystem.yaffs, 0x10000, 70, -1));

		// as saveXml turns the rows into items
		List<PartitionItem> items = new ArrayList<PartitionItem>();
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
		assertTrue(Files.readString(xml.toPath()).contains("Length=\"-\""));

		// as loadXml reads them back on the HISI and SSU pages
		List<PartitionItem> load = PartitionItem.load(xml, true);
		assertEquals(rows(table), rows(new IniFileParser(load).getUpgradFiles()));
		assertEquals(rows(table), rows(new SsuIniFileParser(load).getUpgradFiles()));
	}

	@Test
	void malformedXmlGivesDocumentException() throws Exception {
		File xml = Files.writeString(dir.resolve("bad.xml"), "<Partition_Info><Part Sel=\"1\"></Partition_Info>").toFile();
		assertThrows(DocumentException.class, () -> PartitionItem.load(xml, true));
	}
}
