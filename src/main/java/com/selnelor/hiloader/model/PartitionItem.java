package com.selnelor.hiloader.model;

import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.util.IniFileParser;
import com.selnelor.hiloader.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * A row of the partition table as read from and written to the partition table xml
 * file of the HiSilicon burning tools:
 *
 * <pre>
 * &lt;Partition_Info&gt;
 *     &lt;Part Sel="1" PartitionName="kernel" FlashType="emmc" FileSystem="none" Start="4M" Length="8M"
 *         SelectFile="/images/kernel.img" PartitionVersion="0" PartitionVersionTag="0"/&gt;
 * &lt;/Partition_Info&gt;
 * </pre>
 */
public class PartitionItem {
    private boolean checked;

    private String name;

    private FlashType flashType;

    private FileSystem fileSystem;

    private long start;

    /**
     * -1 means to the end of the flash.
     */
    private long length;

    private File file;

    private int partitionVersion;

    private int partitionVersionTag;

    public PartitionItem() {
    }

    /**
     * Read the partitions of a partition table xml file.
     *
     * @param xmlFile
     *      The xml file.
     * @param relative
     *      Whether a SelectFile without folder or starting with "./" is in the
     *      folder of the xml file.
     * @return the partitions.
     * @throws DocumentException throws when the file can not be read or parsed.
     */
    public static List<PartitionItem> load(File xmlFile, boolean relative) throws DocumentException {
        Document document = SAXReader.createDefault().read(xmlFile);
        List<PartitionItem> items = new ArrayList<PartitionItem>();
        for (Element part : document.getRootElement().elements("Part")) {
            PartitionItem item = new PartitionItem();
            item.setChecked("1".equals(part.attributeValue("Sel")));
            item.setName(part.attributeValue("PartitionName"));
            item.setFlashType(FlashType.valueOf(part.attributeValue("FlashType")));
            item.setFileSystem(FileSystem.valueOf(part.attributeValue("FileSystem")));
            item.setStart(StringUtil.convertToNumber(part.attributeValue("Start")));
            // "-" (to the end) gives -1
            item.setLength(StringUtil.convertToNumber(part.attributeValue("Length")));
            item.setPartitionVersione((int) StringUtil.convertString(part.attributeValue("PartitionVersion", "0")));
            item.setPartitionVersionTag((int) StringUtil.convertString(part.attributeValue("PartitionVersionTag", "0")));

            String fileName = part.attributeValue("SelectFile", "");
            if (relative) {
                fileName = IniFileParser.getFileName(xmlFile.getAbsolutePath(), fileName);
            }
            if (!fileName.isEmpty()) {
                item.setFile(new File(fileName));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Write the partitions to a partition table xml file.
     *
     * @param xmlFile
     *      The xml file.
     * @param items
     *      The partitions.
     * @throws IOException throws when writing the file failed.
     */
    public static void save(File xmlFile, List<PartitionItem> items) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("Partition_Info");
        for (PartitionItem item : items) {
            Element part = root.addElement("Part");
            part.addAttribute("Sel", item.isChecked() ? "1" : "0");
            part.addAttribute("PartitionName", item.getName());
            part.addAttribute("FlashType", item.getFlashType().name());
            part.addAttribute("FileSystem", item.getFileSystem().name());
            part.addAttribute("Start", StringUtil.convertUnit(item.getStart()));
            part.addAttribute("Length", item.getLength() == -1 ? "-" : StringUtil.convertUnit(item.getLength()));
            part.addAttribute("SelectFile", item.getFile() == null ? "" : item.getFile().getPath());
            part.addAttribute("PartitionVersion", String.valueOf(item.getPartitionVersione()));
            part.addAttribute("PartitionVersionTag", String.valueOf(item.getPartitionVersionTag()));
        }

        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        try (FileOutputStream out = new FileOutputStream(xmlFile)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getPartitionVersione() {
        return partitionVersion;
    }

    public void setPartitionVersione(int partitionVersion) {
        this.partitionVersion = partitionVersion;
    }

    public int getPartitionVersionTag() {
        return partitionVersionTag;
    }

    public void setPartitionVersionTag(int partitionVersionTag) {
        this.partitionVersionTag = partitionVersionTag;
    }
}
