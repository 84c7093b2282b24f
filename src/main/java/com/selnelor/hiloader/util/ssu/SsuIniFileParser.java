/*
 * Builds a list of partition upgrade entries, plus SSU download attributes, either from partition
 * items already in memory or from a packer INI file. The INI constructor reads the packer_attr
 * section and checks each attribute against a fixed range. It then walks bin_file_num numbered key
 * groups in packer_file, resolving each image path against the INI's folder and rejecting bad
 * types or indexes with InvalidDataFormatException. Both constructors build UpgradeFileInfo
 * objects in input order and keep only those that pass the address-conflict check against entries
 * already kept. Getters expose the results, and getUpgradeInfo turns the kept attribute strings
 * into numbers.
 */
package com.selnelor.hiloader.util.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.InvalidDataFormatException;
import com.selnelor.hiloader.util.StringUtil;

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

public final class SsuIniFileParser
{

    /**
     * Attribute values are kept as the INI text with any ';' comment removed, and are only turned
     * into numbers by the range checks and getUpgradeInfo; the list constructor leaves them all
     * null.
     */
    private String downloadGroupId;
    private String downloadPid;
    private String manufacturerId;
    private String softwareVersion;
    private String hardwareVersion;
    private String startSn;
    private String endSn;
    /**
     * Set to the ts_file_name value when present, otherwise to packer.ts.
     */
    private String burnFileName;
    /**
     * Raw ts_file_name value, with quotes and comments still in it; only the INI constructor sets
     * it.
     */
    private String ts_File;

    /**
     * Kept partitions in input order; each constructor builds a new list.
     */
    private ArrayList<UpgradeFileInfo> upgradFiles;

    /**
     * Builds upgrade entries straight from partition items, with no INI; the SSU attribute fields
     * stay null, so getUpgradeInfo leaves them unset.
     */
    public SsuIniFileParser(List<PartitionItem> load) throws InvalidFileFormatException,
            IOException,
            InvalidDataFormatException
    {

        // Sets comment handling in ini4j's shared global Config; nothing is parsed here, but any
        // Ini parsed later in the process sees the setting.
        Config.getGlobal().setComment(true);
        long bin_file_num = load.size();

        // No INI is read on this path, so the burn file name becomes packer.ts.
        if (burnFileName == null)
        {
            burnFileName = "packer.ts";
        }

        // Rejects the whole list before any entry is built when it has more items than
        // Constants.TS_PART_MAX_NUM.
        if (Constants.TS_PART_MAX_NUM < bin_file_num)
        {
            throw new InvalidDataFormatException(String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM));
        }

        upgradFiles = new ArrayList<UpgradeFileInfo>();

        for (int i = 0; i < load.size(); i++)
        {
            PartitionItem hiBurnItem = load.get(i);

            FlashType flashType = FlashType.nand;
            long flashIndex = 0;
            String partFilename = "";
            File file = hiBurnItem.getFile();
            // An item without a file keeps an empty path, and File.length of that path gives 0, so
            // its fileLength is 0.
            if (file != null)
            {
                partFilename = hiBurnItem.getFile().getAbsolutePath();
            }
            long startAddr = hiBurnItem.getStart();
            flashType = hiBurnItem.getFlashType();
            FileSystem fileSystem = hiBurnItem.getFileSystem();
            // yaffs partitions are flagged in the flash index
            if (FileSystem.yaffs.equals(fileSystem))
            {
                // Bit 16 marks yaffs while the low 16 bits hold the index; the index is 0 here, so
                // a yaffs item gets 0x10000.
                flashIndex |= 0x10000;
            }
            long length = hiBurnItem.getLength();

            int fileLength = (int) new File(partFilename).length();
            // The end address is start plus partition length, e.g. start 0x100000 and length
            // 0x200000 give 0x300000; the file size is narrowed to int.
            UpgradeFileInfo f = new UpgradeFileInfo(hiBurnItem.isChecked(), hiBurnItem.getName(), hiBurnItem.getPartitionVersione(), hiBurnItem.getPartitionVersionTag(), partFilename, startAddr, startAddr + length, flashType, fileSystem, flashIndex, fileLength, length);

            f.setSel(hiBurnItem.isChecked());
            f.setPartitionName(hiBurnItem.getName());
            // An entry is added only when checkAddressConflict returns false against the entries
            // already kept, so a conflicting item is dropped and no exception is thrown.
            if (!FileUtil.checkAddressConflict(f, upgradFiles))
            {
                upgradFiles.add(f);
            }

            if (this.ts_File != null)
            {
                GlobleControler.intance.HISI_TS = StringUtil.removeQuotes(ts_File);
            }

        }

    }

    /**
     * Parses a packer INI file; its path is also the base for relative image names.
     */
    public SsuIniFileParser(String filename) throws InvalidFileFormatException,
            IOException,
            InvalidDataFormatException
    {

        Config.getGlobal().setComment(true);

        Ini ini;
        // The reader uses the Eclipse workbench's default encoding and is closed once ini4j has
        // loaded the whole file.
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(new File(filename)), WorkbenchEncoding.getWorkbenchDefaultEncoding()))
        {
            ini = new Ini(input);
        }
        // Read raw, without comment stripping, for the SSU_TS setting below; burnFileName reads
        // the same key again further down with ';' comments removed.
        ts_File = getValue(ini, "packer_tsfilename", "ts_file_name");

        // bin_file_num is mandatory; a missing or blank value throws with the file-number message.
        long bin_file_num = checkIntValue(ini, "packer_file", "bin_file_num", Messages.IniFileParser_FileNumberError);

        // Requires the last numbered name to exist: with bin_file_num 3 the key bin_name3 must be
        // present and non-blank, or the same file-number error is thrown.
        checkValue(ini, "packer_file", "bin_name" + bin_file_num, Messages.IniFileParser_FileNumberError);

        this.downloadGroupId = this.checkValue(ini, "packer_attr", "Download_GroupId", NLS.bind(Messages.IniFileParser_EmptyValue, "Download_GroupId"));
        // The bounds are the decimal forms of the hex ranges in the message: 2 to 65535 is 0x2 to
        // 0xFFFF.
        this.checkStringRange(this.downloadGroupId, 2L, 65535L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "Download_GroupId", "0x2~0xFFFF" }));

        this.downloadPid = this.checkValue(ini, "packer_attr", "Download_PID", NLS.bind(Messages.IniFileParser_EmptyValue, "Download_PID"));
        // 32 to 8190 is 0x20 to 0x1FFE.
        this.checkStringRange(this.downloadPid, 32L, 8190L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "Download_PID", "0x20~0x1FFE" }));

        this.manufacturerId = this.checkValue(ini, "packer_attr", "STB_manufacturerID", NLS.bind(Messages.IniFileParser_EmptyValue, "STB_manufacturerID"));
        this.checkStringRange(this.manufacturerId, 0L, 65535L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "STB_manufacturerID", "0x0~0xFFFF" }));

        this.softwareVersion = this.checkValue(ini, "packer_attr", "software_version", NLS.bind(Messages.IniFileParser_EmptyValue, "software_version"));
        // 4294967295 is 0xFFFFFFFF, the largest unsigned 32-bit value; the same bound applies to
        // the hardware version and both serial numbers.
        this.checkStringRange(this.softwareVersion, 0L, 4294967295L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "software_version", "0x0~0xFFFFFFFF" }));

        this.hardwareVersion = this.checkValue(ini, "packer_attr", "hardware_version", NLS.bind(Messages.IniFileParser_EmptyValue, "hardware_version"));
        this.checkStringRange(this.hardwareVersion, 0L, 4294967295L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "hardware_version", "0x0~0xFFFFFFFF" }));

        this.startSn = this.checkValue(ini, "packer_attr", "start_sn", NLS.bind(Messages.IniFileParser_EmptyValue, "start_sn"));
        this.checkStringRange(this.startSn, 0L, 4294967295L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "start_sn", "0x0~0xFFFFFFFF" }));

        this.endSn = this.checkValue(ini, "packer_attr", "end_sn", NLS.bind(Messages.IniFileParser_EmptyValue, "end_sn"));
        this.checkStringRange(this.endSn, 0L, 4294967295L, NLS.bind(Messages.IniFileParser_ValueScopeError, new Object[]
                { "end_sn", "0x0~0xFFFFFFFF" }));

        // Optional: a null errorMsg makes a missing key return null instead of throwing.
        this.burnFileName = this.checkValue(ini, "packer_tsfilename", "ts_file_name", null);
        if (this.burnFileName == null)
        {
            this.burnFileName = "packer.ts";
        }

        // Checked after every attribute, so an attribute error is reported before a too-many-files
        // error.
        if (Constants.TS_PART_MAX_NUM < bin_file_num)
        {
            throw new InvalidDataFormatException(String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM));
        }

        this.upgradFiles = new ArrayList<UpgradeFileInfo>();

        for (int i = 0; i < bin_file_num; i++)
        {
            FlashType flashType = FlashType.nand;
            long flashIndex = 0;

            String key = "flash_sel" + (i + 1);

            boolean select = false;

            // A missing flash_selN defaults to 1, so the partition is selected; any value other
            // than 1 deselects it.
            long sel = (int) this.checkIntValue(ini, "packer_file", key, true);
            if (sel == 1)
            {
                select = true;
            }
            else
            {
                select = false;
            }

            key = "flash_PartitionName" + (i + 1);

            // Optional and not comment-stripped; a missing or blank name yields null.
            String PartitionName = this.checkValue(ini, "packer_file", key);

            key = "flash_PartitionVersion" + (i + 1);
            // A missing version or tag defaults to 0.
            int partitionversion = (int) this.checkIntValue(ini, "packer_file", key, false);

            key = "flash_PartitionVersionTag" + (i + 1);
            int partitionversiontag = (int) this.checkIntValue(ini, "packer_file", key, false);

            key = "bin_name" + (i + 1);

            String partFilename = this.checkValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));

            partFilename = StringUtil.removeQuotes(partFilename);
            partFilename = StringUtil.removeQuotes(partFilename);
            // Places the name under the INI file's folder when it is bare or starts with ./; see
            // getFileName.
            partFilename = this.getFileName(filename, partFilename);

            // An unreadable image stops the loop: this partition and all later ones are skipped,
            // while entries already kept stay.
            if (!FileUtil.canReadFile(partFilename, NLS.bind(Messages.IniFileParser_OpenFileError, new Object[]
                    { key, partFilename })))
            {
                break;
            }

            key = "flash_addr" + (i + 1);
            long startAddr = this.checkIntValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));

            key = "flash_type" + (i + 1);
            long type = this.checkIntValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));
            // flash_typeN must be 0 to 3 before it is mapped to a FlashType.
            this.checkRange(type, 0L, 3L, NLS.bind(Messages.IniFileParser_ErrorValue, key));
            flashType = FlashType.valueOf((int) type);

            FileSystem fileSystem = FileSystem.none;
            key = "flash_system" + (i + 1);
            String system = this.checkValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));
            fileSystem = FileSystem.valueOf(system);

            key = "flashindex" + (i + 1);
            flashIndex = this.checkIntValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));
            // Only the low 16 bits are range-checked, so a value with bit 16 already set, such as
            // 0x10002, passes as index 2.
            this.checkRange(flashIndex & 0xFFFF, 0L, 3L, NLS.bind(Messages.IniFileParser_ErrorValue, key));

            // yaffs partitions are flagged in the flash index
            if (fileSystem.equals(FileSystem.yaffs))
            {
                // For a yaffs partition, flashindex 1 becomes 0x10001.
                flashIndex |= 0x10000;
            }

            long length = 0;
            key = "file_length" + (i + 1);
            length = this.checkIntValue(ini, "packer_file", key, NLS.bind(Messages.IniFileParser_EmptyValue, key));

            // Size on disk narrowed to int, stored next to the declared file_lengthN, which sets
            // the end address.
            int fileLength = (int) new File(partFilename).length();
            UpgradeFileInfo f = new UpgradeFileInfo(select, PartitionName, partitionversion, partitionversiontag, partFilename, startAddr, startAddr + length, flashType, fileSystem, flashIndex, fileLength, length);

            // Same rule as the list constructor: a conflicting entry is dropped without error.
            if (!FileUtil.checkAddressConflict(f, this.upgradFiles))
            {
                upgradFiles.add(f);
            }

            // Strips quotes from the raw ts_file_name and stores it in the shared controller; the
            // value is the same on every pass.
            if (this.ts_File != null)
            {
                GlobleControler.intance.SSU_TS = StringUtil.removeQuotes(ts_File);
            }
        }

    }

    /**
     * Turns an image name from the INI into a path: a bare name or one starting with ./ is put
     * under the INI file's folder, and anything else is returned as written. E.g. with
     * C:\work\pack.ini, app.bin gives C:/work/app.bin, ./img/app.bin gives C:/work/img/app.bin,
     * and D:\img\app.bin stays unchanged.
     */
    private String getFileName(String iniFilename, String partFilename)
    {

        // A backslash is looked for first; a forward slash is used only when there is none.
        int iniFilenameLast = iniFilename.lastIndexOf("\\");
        if (iniFilenameLast == -1)
        {
            iniFilenameLast = iniFilename.lastIndexOf("/");
        }
        if (iniFilenameLast != -1)
        {
            iniFilename = iniFilename.substring(0, iniFilenameLast);
        }
        // The folder is normalised to forward slashes so it joins cleanly with the '/' added
        // below.
        iniFilename = iniFilename.replace("\\", "/");

        int lastIndexOf = partFilename.lastIndexOf("\\");
        if (lastIndexOf == -1)
        {
            lastIndexOf = partFilename.lastIndexOf("/");
        }
        String newPath = null;
        // A blank name falls to the else branch and is returned as is, not joined to the folder.
        if (lastIndexOf == -1 && partFilename.trim().length() != 0)
        {
            newPath = iniFilename + "/" + partFilename;
        }
        else
        {
            // Only the forward-slash ./ prefix is expanded; a backslash form such as .\app.bin is
            // returned as written.
            if (partFilename.startsWith("./"))
            {
                partFilename = iniFilename + "/" + partFilename.substring("./".length());
                newPath = partFilename;
            }
            else
            {
                newPath = partFilename;
            }
        }
        return newPath;
    }

    /**
     * @return burnFileName
     */
    public String getBurnFileName()
    {
        return burnFileName;
    }

    /**
     * @return upgradFiles
     */
    public ArrayList<UpgradeFileInfo> getUpgradFiles()
    {
        return upgradFiles;
    }

    /**
     * Builds a new SsuUpgradeInfo from the stored strings and skips any still null. Each string
     * goes through StringUtil.convertString and is cast to int, which keeps the low 32 bits, so a
     * version of 0xFFFFFFFF becomes -1.
     */
    public SsuUpgradeInfo getUpgradeInfo()
    {
        SsuUpgradeInfo info = new SsuUpgradeInfo();
        if (this.downloadGroupId != null)
        {
            info.setDownloadGroupId((int) StringUtil.convertString(this.downloadGroupId));
        }

        if (this.downloadPid != null)
        {
            info.setDownloadPid((int) StringUtil.convertString(this.downloadPid));
        }

        if (this.manufacturerId != null)
        {
            info.setManufacturerId((int) StringUtil.convertString(this.manufacturerId));
        }

        if (this.hardwareVersion != null)
        {
            info.setHardwareVersion((int) StringUtil.convertString(this.hardwareVersion));
        }

        if (this.softwareVersion != null)
        {
            info.setSoftwareVersion((int) StringUtil.convertString(this.softwareVersion));
        }

        return info;
    }

    /**
     * Inclusive at both ends; used for the flash type and index.
     */
    private void checkRange(long value, long min, long max, String errorMsg) throws InvalidDataFormatException
    {
        if ((value < min) || (value > max))
        {
            throw new InvalidDataFormatException(errorMsg);
        }
    }

    /**
     * Converts with StringUtil.convertString and checks inclusively, so with bounds 32 and 8190 a
     * value that converts to 8190 passes and one that converts to 8191 throws.
     */
    private void checkStringRange(String input, long min, long max, String errorMsg) throws InvalidDataFormatException
    {
        long value = StringUtil.convertString(input);
        if ((value < min) || (value > max))
        {
            throw new InvalidDataFormatException(errorMsg);
        }
    }

    /**
     * Lenient lookup: a missing section, missing key or blank value gives null, and a found value
     * is returned with no comment stripping or trimming.
     */
    private String checkValue(Ini ini, String sec, String key) throws InvalidDataFormatException
    {
        Profile.Section section = ini.get(sec);
        if (section == null)
        {
            return null;
        }

        String str = section.fetch(key);

        if ((str == null) || (str.trim().length() == 0))
        {
            return null;
        }
        return str;
    }

    /**
     * A missing section gives 0 even for a selection key; a missing key gives 1 when isSel is true
     * and 0 otherwise. A value that is present, even a blank one, goes to convertString.
     */
    private long checkIntValue(Ini ini, String sec, String key, boolean isSel) throws InvalidDataFormatException
    {
        Profile.Section section = ini.get(sec);
        if (section == null)
        {
            return 0;
        }

        String str = section.fetch(key);

        if (str == null)
        {
            if (isSel == true)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        return StringUtil.convertString(str);
    }

    /**
     * Callers here pass a message, so a missing key throws in checkValue and never reaches
     * convertString.
     */
    private long checkIntValue(Ini ini, String sec, String key, String errorMsg) throws InvalidDataFormatException
    {
        String value = this.checkValue(ini, sec, key, errorMsg);
        return StringUtil.convertString(value);
    }

    /**
     * Throws with errorMsg when the section or key is missing or the value is blank; with a null
     * errorMsg it returns null instead. A found value loses any ';' comment and surrounding
     * spaces, e.g. '0x1FFE ; pid' gives '0x1FFE'.
     */
    private String checkValue(Ini ini, String sec, String key, String errorMsg) throws InvalidDataFormatException
    {
        Profile.Section section = ini.get(sec);

        String str = section == null ? null : section.fetch(key);

        if ((str == null) || (str.trim().length() == 0))
        {
            if (errorMsg != null)
            {
                throw new InvalidDataFormatException(errorMsg);
            }
            return null;
        }

        return removeComment(str);
    }

    /**
     * Same lookup as the three-argument checkValue but declares no exception; used only for the
     * raw ts_file_name.
     */
    private String getValue(Ini ini, String sec, String key)
    {
        Profile.Section section = ini.get(sec);
        if (section == null)
        {
            return null;
        }

        String str = section.fetch(key);

        if ((str == null) || (str.trim().length() == 0))
        {
            return null;
        }
        return str;
    }

    /**
     * Cuts at the first ';', so a value can never contain one.
     */
    private String removeComment(String str)
    {
        int pos = str.indexOf(';');
        if (pos > -1)
        {
            str = str.substring(0, pos);
        }
        return str.trim();
    }

    /**
     * @return downloadGroupId
     */
    public String getDownloadGroupId()
    {
        return downloadGroupId;
    }

    /**
     * @return downloadPid
     */
    public String getDownloadPid()
    {
        return downloadPid;
    }

    /**
     * @return manufacturerId
     */
    public String getManufacturerId()
    {
        return manufacturerId;
    }

    /**
     * @return softwareVersion
     */
    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    /**
     * @return hardwareVersion
     */
    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public String getStartSn()
    {
        return startSn;
    }

    public String getEndSn()
    {
        return endSn;
    }

}
