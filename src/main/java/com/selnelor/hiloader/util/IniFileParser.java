/*
 * Reads an upgrade-packing INI file, or a list of PartitionItem objects, into header values and a
 * list of UpgradeFileInfo partition entries, and rejects bad input with
 * InvalidDataFormatException. The INI constructor checks each packer_attr value against a numeric
 * range. It then walks bin_name1..bin_nameN in packer_file, resolves each file against the INI's
 * directory and builds one entry per partition. Header values stay as text until getUpgradeInfo
 * converts them to numbers. Both constructors copy the ts and usb file names, with quotes removed,
 * into GlobleControler.intance when those names are present.
 */
package com.selnelor.hiloader.util;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.WorkbenchEncoding;
import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

public final class IniFileParser {
    /**
     * Download_PID
     */
    private String downloadPid;

    /**
     * Download_TableId
     */
    private String downloadTableId;

    /**
     * STB_manufacturerID
     */
    private String manufacturerId;

    /**
     * software_version
     */
    private String softwareVersion;

    /**
     * hardware_version
     */
    private String hardwareVersion;

    /**
     * start_sn
     */
    private String startSn;

    /**
     * end_sn
     */
    private String endSn;

    /**
     * Taken from ts_file_name with any ';' comment cut off but quotes kept, or "packer.ts" when
     * the key is missing or blank.
     */
    private String burnFileName;

    /**
     * Raw ts_file_name and usb_file_name values with quotes included, or null when missing or
     * blank; quotes are stripped only when the values are copied into GlobleControler.
     */
    private String ts_File;
    private String usb_File;

    /**
     * Partition entries in file order, leaving out any entry that FileUtil.checkAddressConflict
     * flagged against earlier entries.
     */
    private ArrayList<UpgradeFileInfo> upgradFiles;

    /**
     * Constructor an instance using specified ini file.
     */
    public IniFileParser(String iniFilename) throws InvalidFileFormatException,
            IOException, InvalidDataFormatException {
        // This changes ini4j's global Config, so it affects every Ini parsed afterwards in the
        // JVM, not only this one.
        Config.getGlobal().setComment(true);
        // The file is decoded with the Eclipse workbench default encoding, and the reader is
        // closed in the finally block whether or not parsing succeeds.
        InputStreamReader r = new InputStreamReader(new FileInputStream(
                new File(iniFilename)), WorkbenchEncoding
                .getWorkbenchDefaultEncoding());
        Ini ini;
        try {
            ini = new Ini(r);
        } finally {
            r.close();
        }

        // get .ts file path
        ts_File = getValue(ini, "packer_tsfilename", "ts_file_name");
        usb_File = getValue(ini, "packer_tsfilename", "usb_file_name");

        // bin_file_num is required, and the check on bin_name<N> right after it makes sure the
        // highest-numbered entry exists; bin_file_num=3 with no bin_name3 fails with the same
        // file-number message.
        long bin_file_num = checkIntValue(ini, "packer_file", "bin_file_num",
                Messages.IniFileParser_FileNumberError);
        checkValue(ini, "packer_file", "bin_name" + bin_file_num,
                Messages.IniFileParser_FileNumberError);

        // Each header value must be present and non-blank, then must parse as hex (with 0x) or
        // decimal into its range; "0x1F" is 31, which is below 0x20, so that Download_PID is
        // rejected.
        downloadPid = checkValue(ini, "packer_attr", "Download_PID", NLS.bind(
                Messages.IniFileParser_EmptyValue, "Download_PID"));
        checkStringRange(downloadPid, 0x20, 0x1FFE, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "Download_PID",
                "0x20~0x1FFE"));

        downloadTableId = checkValue(ini, "packer_attr", "Download_TableId",
                NLS.bind(Messages.IniFileParser_EmptyValue, "Download_TableId"));
        checkStringRange(downloadTableId, 0x40, 0xFF, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "Download_TableId",
                "0x40~0xFF"));

        manufacturerId = checkValue(ini, "packer_attr", "STB_manufacturerID",
                NLS.bind(Messages.IniFileParser_EmptyValue, "STB_manufacturerID"));
        checkStringRange(manufacturerId, 0x0, 0xFFFF, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "STB_manufacturerID",
                "0x0~0xFFFF"));

        softwareVersion = checkValue(ini, "packer_attr", "software_version",
                NLS.bind(Messages.IniFileParser_EmptyValue, "software_version"));
        checkStringRange(softwareVersion, 0x0, 0xFFFFFFFFL, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "software_version",
                "0x0~0xFFFFFFFF"));

        hardwareVersion = checkValue(ini, "packer_attr", "hardware_version",
                NLS.bind(Messages.IniFileParser_EmptyValue, "hardware_version"));
        checkStringRange(hardwareVersion, 0x0, 0xFFFFFFFFL, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "hardware_version",
                "0x0~0xFFFFFFFF"));

        startSn = checkValue(ini, "packer_attr", "start_sn", NLS.bind(
                Messages.IniFileParser_EmptyValue, "start_sn"));
        checkStringRange(startSn, 0x0, 0xFFFFFFFFL, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "start_sn",
                "0x0~0xFFFFFFFF"));

        endSn = checkValue(ini, "packer_attr", "end_sn", NLS.bind(
                Messages.IniFileParser_EmptyValue, "end_sn"));
        checkStringRange(endSn, 0x0, 0xFFFFFFFFL, NLS.bind(
                Messages.IniFileParser_ValueScopeError, "end_sn",
                "0x0~0xFFFFFFFF"));

        // Reads ts_file_name again through checkValue with a null message, so a missing value
        // returns null instead of throwing.
        burnFileName = checkValue(ini, "packer_tsfilename", "ts_file_name", null);
        if(burnFileName == null)
            burnFileName = "packer.ts";
        
        // The part count is checked against Constants.TS_PART_MAX_NUM before any entry is built.
        if (Constants.TS_PART_MAX_NUM < bin_file_num)
            throw new InvalidDataFormatException(String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM));
        upgradFiles = new ArrayList<UpgradeFileInfo>();
        for (int i = 0; i < bin_file_num; i++) {
            FlashType flashType = FlashType.nand;
            long flashIndex = 0;

            String key = "flash_sel" + (i + 1);
            boolean sel = false;
            // A missing flash_selN key counts as selected (1), and any value other than 1
            // deselects the partition. The packer_file section is known to exist here, because
            // bin_file_num was already required from it.
            long s = checkIntValue(ini, "packer_file", key, true);
            if(s == 1)
                sel = true;
            else
                sel = false;
            
            key = "flash_PartitionName" + (i + 1);
            // Partition name, version and tag are optional: the name may be null and a missing
            // version key becomes 0.
            String PartitionName = checkValue(ini,"packer_file",key);
            
            key = "flash_PartitionVersion" + (i + 1);
            int partitionversion = (int)checkIntValue(ini,"packer_file",key,false);
            
            key = "flash_PartitionVersionTag" + (i + 1);
            int partitionversiontag = (int)checkIntValue(ini,"packer_file",key,false);
            
            key = "bin_name" + (i + 1);
            String partFilename = checkValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));
            // Quotes are removed before the path is resolved, so a quoted and an unquoted boot.bin
            // resolve to the same file.
            partFilename = StringUtil.removeQuotes(partFilename);
            partFilename = getFileName(iniFilename, partFilename);
            // If the file cannot be read, the loop stops and keeps only the entries gathered so
            // far; this check itself raises no exception here.
            if (!FileUtil.canReadFile(partFilename, NLS.bind(
                    Messages.IniFileParser_OpenFileError, key, partFilename)))
                break;

            key = "flash_addr" + (i + 1);
            long startAddr = checkIntValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));
            key = "flash_type" + (i + 1);
            long type = checkIntValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));
            // flash_typeN must be 0..3 before it is mapped through FlashType.valueOf.
            checkRange(type, 0, 3, NLS.bind(Messages.IniFileParser_ErrorValue,
                    key));
            flashType = FlashType.valueOf((int) type);
            FileSystem fileSystem = FileSystem.none;
            key = "flash_system" + (i + 1);
            String system = checkValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));
            fileSystem = FileSystem.valueOf(system);
            key = "flashindex" + (i + 1);
            flashIndex = checkIntValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));
            // Only the low 16 bits are range-checked, so flashindex 0x10002 passes as 2. For a
            // yaffs partition bit 16 is then set, which turns 2 into 0x10002.
            checkRange(flashIndex & 0xFFFF, 0, 3, NLS.bind(Messages.IniFileParser_ErrorValue,
                    key));

            if (fileSystem.equals(FileSystem.yaffs))
                flashIndex |= 0x10000;
            long length = 0;
            key = "file_length" + (i + 1);
            // file_lengthN, not the size on disk, sets the end address: flash_addr 0x100000 with
            // file_length 0x80000 gives an end of 0x180000. The real file size is passed
            // separately as fileLength, cast to int.
            length = checkIntValue(ini, "packer_file", key, NLS.bind(
                    Messages.IniFileParser_EmptyValue, key));

            int fileLength = (int) (new File(partFilename)).length();
            UpgradeFileInfo f = new UpgradeFileInfo(sel, PartitionName, partitionversion, partitionversiontag, partFilename,
            		startAddr, startAddr + length, flashType, fileSystem, flashIndex, fileLength, length);
            // An entry that FileUtil.checkAddressConflict reports as conflicting with the entries
            // kept so far is dropped without an exception, and the loop continues.
            if (!FileUtil.checkAddressConflict(f, upgradFiles)) {
                upgradFiles.add(f);
            }

            // These assignments run inside the loop, so GlobleControler is only updated when at
            // least one partition is processed.
            if (ts_File != null) {
                GlobleControler.intance.HISI_TS = StringUtil.removeQuotes(ts_File);
            }
            if (usb_File != null) {
                GlobleControler.intance.HISI_USB = StringUtil.removeQuotes(usb_File);
            }
        }
    }

	/**
	 * Builds the entries straight from PartitionItem objects without any INI file, so the header
	 * fields stay null and getUpgradeInfo leaves those values unset.
	 */
	public IniFileParser(List<PartitionItem> load) throws InvalidFileFormatException, IOException, InvalidDataFormatException {
        Config.getGlobal().setComment(true);

        long bin_file_num = load.size();

        if(burnFileName == null)
            burnFileName = "packer.ts";
        
        if (Constants.TS_PART_MAX_NUM < bin_file_num)
            throw new InvalidDataFormatException(String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM));
        upgradFiles = new ArrayList<UpgradeFileInfo>();
        for (int i = 0; i < load.size(); i++) {
        	PartitionItem item = load.get(i);
            FlashType flashType = FlashType.nand;
            long flashIndex = 0;
            String partFilename = "";
            
            File file = item.getFile();
            
            // An item with no file gets an empty path, and new File("").length() then gives a
            // fileLength of 0.
            if(file != null)
            	partFilename = item.getFile().getAbsolutePath();
            
            long startAddr = item.getStart();
            flashType = item.getFlashType();
            FileSystem fileSystem = item.getFileSystem();
            
            // flashIndex starts at 0 here, so it ends as 0x10000 for yaffs and 0 otherwise.
            if (FileSystem.yaffs.equals(fileSystem))
                flashIndex |= 0x10000;
            long length = item.getLength();

            int fileLength = (int) (new File(partFilename)).length();
            UpgradeFileInfo f = new UpgradeFileInfo(item.isChecked(), item.getName(), item.getPartitionVersione(), item.getPartitionVersionTag(), partFilename,
            		startAddr, startAddr + length, flashType, fileSystem, flashIndex, fileLength, length);
            f.setSel(item.isChecked());
            f.setPartitionName(item.getName());
            if (!FileUtil.checkAddressConflict(f, upgradFiles)) {
                upgradFiles.add(f);
            }
            
            if (ts_File != null) {
                GlobleControler.intance.HISI_TS = StringUtil.removeQuotes(ts_File);
            }
            if (usb_File != null) {
                GlobleControler.intance.HISI_USB = StringUtil.removeQuotes(usb_File);
            }
        }
    }

	/**
	 * Resolves a partition file name relative to the INI file's directory, with backslashes in
	 * that directory turned into '/'. With "C:\cfg\a.ini", "boot.bin" becomes "C:/cfg/boot.bin"
	 * and "./img/k.bin" becomes "C:/cfg/img/k.bin". A name with any other separator, such as
	 * "D:\x\k.bin", is returned unchanged.
	 */
	public static String getFileName(String iniFilename, String partFilename) {
        int iniFilenameLast = iniFilename.lastIndexOf("\\");
        if (iniFilenameLast == -1) {
            iniFilenameLast = iniFilename.lastIndexOf("/");
        }
        if (iniFilenameLast != -1) {
            iniFilename = iniFilename.substring(0, iniFilenameLast);
        }
        iniFilename = iniFilename.replace("\\", "/");

        int lastIndexOf = partFilename.lastIndexOf("\\");
        if (lastIndexOf == -1) {
            lastIndexOf = partFilename.lastIndexOf("/");
        }

        String newPath = null;
        // A blank name has no separator but fails the length test, so it falls through to the else
        // branch and is returned as given.
        if (lastIndexOf == -1 && partFilename.trim().length() != 0) {
            newPath = iniFilename + "/" + partFilename;
        } else {
            if (partFilename.startsWith("./")) {
                partFilename = iniFilename
                        + "/"
                        + partFilename.substring("./"
                                .length());
                newPath = partFilename;
            } else {
                newPath = partFilename;
            }
        }

        return newPath;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show up in this parser.
     */
    public ArrayList<UpgradeFileInfo> getUpgradFiles() {
        return upgradFiles;
    }

    /**
     * Return an instance of UpgradeInfo.
     */
    public UpgradeInfo getUpgradeInfo() {
        // Each non-null string goes through StringUtil.convertString and is cast to int, so values
        // above 0x7FFFFFFF wrap: a software_version of 0xFFFFFFFF becomes -1.
        UpgradeInfo info = new UpgradeInfo();

        if (downloadPid != null)
            info.setDownloadPid((int) StringUtil.convertString(downloadPid));
        if (downloadTableId != null)
            info.setDownloadTableId((int) StringUtil
                    .convertString(downloadTableId));
        if (manufacturerId != null)
            info.setManufacturerId((int) StringUtil
                    .convertString(manufacturerId));
        if (hardwareVersion != null)
            info.setHardwareVersion((int) StringUtil
                    .convertString(hardwareVersion));
        if (softwareVersion != null)
            info.setSoftwareVersion((int) StringUtil
                    .convertString(softwareVersion));
        if (startSn != null)
            info.setStartSn((int) StringUtil.convertString(startSn));
        if (endSn != null)
            info.setEndSn((int) StringUtil.convertString(endSn));

        return info;
    }

    private void checkRange(long value, long min, long max, String errorMsg)
            throws InvalidDataFormatException {
        if (value < min || value > max)
            throw new InvalidDataFormatException(errorMsg);
    }

    /**
     * Parses with StringUtil.convertString, so a blank string counts as 0 and non-numeric text
     * raises an unchecked NumberFormatException rather than InvalidDataFormatException.
     */
    private void checkStringRange(String input, long min, long max,
            String errorMsg) throws InvalidDataFormatException {
        long value = StringUtil.convertString(input);
        if (value < min || value > max)
            throw new InvalidDataFormatException(errorMsg);
    }

    /**
     * Required numeric lookup: a missing or blank value throws with errorMsg, and the text left
     * after comment removal is parsed as hex (0x) or decimal.
     */
    private long checkIntValue(Ini ini, String sec, String key, String errorMsg)
            throws InvalidDataFormatException {
        String value = checkValue(ini, sec, key, errorMsg);

        return StringUtil.convertString(value);
    }

    /**
     * Optional numeric lookup: a missing section gives 0, and a missing key gives 1 when isSel is
     * true and 0 otherwise. The raw value is parsed without ';' comment removal.
     */
    private long checkIntValue(Ini ini, String sec, String key, boolean isSel)
    		throws InvalidDataFormatException {
    	Profile.Section section = ini.get(sec);
    	if (section == null)
    	    return 0;
    	String value = section.fetch(key);

    	if (value == null){
    		if(isSel)
    			return 1;
    		else
    			return 0;
    	}

    	return StringUtil.convertString(value);
    }
    
    /**
     * Unlike the four-argument form, this overload never throws for a missing value and keeps any
     * ';' comment in the text.
     */
    private String checkValue(Ini ini, String sec, String key)
            throws InvalidDataFormatException {
        Profile.Section section = ini.get(sec);
        if (section == null)
            return null;
        
        String value = section.fetch(key);
        if (value == null || value.trim().length() == 0)
            return null;
        return value;
    }

    /**
     * A missing or blank value throws when errorMsg is non-null and returns null otherwise; a
     * present value has its ';' comment cut off and is trimmed.
     */
    private String checkValue(Ini ini, String sec, String key, String errorMsg)
            throws InvalidDataFormatException {
        Profile.Section section = ini.get(sec);
        String value = section == null ? null : section.fetch(key);
        if (value == null || value.trim().length() == 0) {
            if (errorMsg != null)
                throw new InvalidDataFormatException(errorMsg);
            else
                return null;
        }
        return removeComment(value);
    }

    /**
     * Same lookup as the three-argument checkValue: it returns null for a missing section, missing
     * key or blank value, and otherwise returns the text untrimmed, with quotes and comments
     * intact.
     */
    private String getValue(Ini ini, String sec, String key) {
        Profile.Section section = ini.get(sec);
        if (section == null)
            return null;
        String value = section.fetch(key);
        if (value == null || value.trim().length() == 0)
            return null;
        return value;
    }

    /**
     * Cuts at the first ';' anywhere in the value, so "0x1FFE ; pid" gives "0x1FFE"; a ';' inside
     * a quoted file name cuts the name as well.
     */
    private String removeComment(String str) {
        int pos = str.indexOf(';');
        if (pos > -1)
            str = str.substring(0, pos);

        return str.trim();
    }

    /**
     * Getter of <code>downloadPid</code>.
     */
    public String getDownloadPid() {
        return downloadPid;
    }

    /**
     * Getter of <code>downloadTableId</code>.
     */
    public String getDownloadTableId() {
        return downloadTableId;
    }

    /**
     * Getter of <code>manufacturerId</code>.
     */
    public String getManufacturerId() {
        return manufacturerId;
    }

    /**
     * Getter of <code>softwareVersion</code>.
     */
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Getter of <code>hardwareVersion</code>.
     */
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Getter of <code>startSn</code>.
     */
    public String getStartSn() {
        return startSn;
    }

    /**
     * Getter of <code>endSn</code>.
     */
    public String getEndSn() {
        return endSn;
    }

}
