/*
 * Builds a transport-stream upgrade file: createPackage validates and expands the part files, then
 * writes 188-byte TS packets carrying loader sections to the output file. fillFileDataStruct
 * measures each file, computes a CRC chained across all files and picks a fresh random magic
 * number; these land in static fields that the section builders read, so it must run before any
 * control section is built. For each partition, every dataPackage data sections are preceded by
 * the download-control section and each partition-control section, each written twice, and each
 * data section carries one file slice with an inner CRC over the slice and an outer CRC over the
 * section. fillTsPackage splits each section into 184-byte payloads behind 4-byte headers, pads
 * the last packet with 0xff and advances the continuity counter held in count. The static 32-bit
 * and Hi3798CV200 flags change address widths and descriptor sizes throughout.
 */
package com.selnelor.hiloader.util;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.Builder;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.CableMode;
import com.selnelor.hiloader.struct.CodeDownloadDescriptor;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.DbFrontEnd;
import com.selnelor.hiloader.struct.DeliverySysDescriptor;
import com.selnelor.hiloader.struct.DownloadMode;
import com.selnelor.hiloader.struct.HeadTsPacket;
import com.selnelor.hiloader.struct.LoaderDatagramData;
import com.selnelor.hiloader.struct.LoaderDownloadControl;
import com.selnelor.hiloader.struct.LoaderDownloadInfo;
import com.selnelor.hiloader.struct.LoaderDownloadPartitionControl;
import com.selnelor.hiloader.struct.LoaderDownloadPartitionControlInfoFlash;
import com.selnelor.hiloader.struct.LoaderDownloadPartitionModeFlash;
import com.selnelor.hiloader.struct.NetworkNameDescriptor;
import com.selnelor.hiloader.struct.NitSection;
import com.selnelor.hiloader.struct.PartFile;
import com.selnelor.hiloader.struct.SectionHead;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.WorkbenchEncoding;

/**
 * All build parameters live in static fields, so every instance shares them and a build reads
 * whatever the last setter or createPackage call stored; only count and tempByte belong to an
 * instance.
 */
public class HisiTsPackageBuilder implements Builder {
    public static final String UPGRADE_FILE_NAME = "packer.ts";

    /**
     * When true, fillDownloadControlDownInfo appends an 11-byte reserved block (tag, length 8,
     * chained data CRC, magic number) to the partition info; the length sums there and in
     * fillDownloadControlSecContext always count those 11 bytes, so they assume the flag stays
     * true.
     */
    private static boolean TOTAL_DATA_CRC_ENBALE = true;

    private static final int SIZE_OF_U16 = 2;
    public static final int HI_MAGICNUM_SIZE = 4;

    /**
     * The switch in fillDownloadControlDownInfo handles only MODE_FLASH, and that branch is the
     * one that fills downloadPartInfo.
     */
    private static DownloadMode enDownloadMode = DownloadMode.MODE_FLASH;

    /**
     * Running sum of part file sizes, added to while the partition descriptors are built and reset
     * to 0 at the end of fillDownloadControlDownInfo so each control section starts from zero.
     */
    private static long g_u32DataTotleLen = 0;
    /**
     * Chained CRC over all part files: fillFileDataStruct seeds it with 0xFFFFFFFF and carries the
     * running value from file to file, and the final value goes into the reserved block of the
     * control section.
     */
    private static int g_u32DataCrc = 0;
    /**
     * Replaced by getRandomU32 at the start of each build; only its low 32 bits are written, into
     * every data section and the control section's reserved block, so all sections of one file
     * share one value.
     */
    private static long g_u32DataMagicNum = 0xaabbccdd;
    /**
     * Length of extra reserved data in each data section; it starts at 0, and
     * SEC_RESERVED_DATA_LEN adds the 2-byte length field itself.
     */
    private static int g_u16SecResvDataLen = 0;

    /**
     * Written as the webBrowserVer field of the download info, because keyControl 0x1f sets that
     * field's bit.
     */
    private static long g_appVersion = Constants.G_AppVersion;
    private static long g_softwareVersion = Constants.G_SoftwareVersion;

    public static long getG_softwareVersion() {
        return g_softwareVersion;
    }

    public static void setG_softwareVersion(long g_softwareVersion) {
        HisiTsPackageBuilder.g_softwareVersion = g_softwareVersion;
    }

    private static long g_FactoryIdFlag = Constants.G_FactoryIdFlag;

    public static long getG_FactoryIdFlag() {
        return g_FactoryIdFlag;
    }

    public static void setG_FactoryIdFlag(long g_FactoryIdFlag) {
        HisiTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
    }

    private static long g_HardwareVersion = Constants.G_HardwareVersion;

    public static long getG_HardwareVersion() {
        return g_HardwareVersion;
    }

    public static void setG_HardwareVersion(long g_HardwareVersion) {
        HisiTsPackageBuilder.g_HardwareVersion = g_HardwareVersion;
    }

    private static long g_start_sn = Constants.G_StartSn;

    public static long getG_start_sn() {
        return g_start_sn;
    }

    public static void setG_start_sn(long g_start_sn) {
        HisiTsPackageBuilder.g_start_sn = g_start_sn;
    }

    private static long g_end_sn = Constants.G_EndSn;

    public static long getG_end_sn() {
        return g_end_sn;
    }

    public static void setG_end_sn(long g_end_sn) {
        HisiTsPackageBuilder.g_end_sn = g_end_sn;
    }

    /**
     * Written unchanged as downloadDate in every control section; createPackage does not update
     * it.
     */
    private static long g_download_date = Constants.G_DownloadDate;
    /**
     * Replaced on each build by createPackage; the section builders read the table id and PID from
     * it, so it must be set before any fill method runs.
     */
    private static DbFrontEnd g_struFrontend;
    /**
     * Per-file section counts, sizes, addresses and CRCs from fillFileDataStruct; every partition
     * index used in this class is a position in this list.
     */
    private static List<PartFile> partFiles;
    /**
     * Held as a short, and the partition-info block stores it in a single byte.
     */
    private static short partitionNum;

    /**
     * Selects 4-byte rather than 8-byte addresses and sizes in the partition info and partition
     * control sections; copied from GlobleControler at the start of createPackage.
     */
    private static boolean is32Bit;
    /**
     * Selects the Hi3798CV200 layouts: 18-byte partition descriptors with 8-byte addresses, and a
     * partition name, version and verify tag in partition control sections; in the partition-info
     * block it is tested before is32Bit.
     */
    private static boolean hi3798CV200;


    public static DbFrontEnd getG_struFrontend() {
        return g_struFrontend;
    }

    public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
        HisiTsPackageBuilder.g_struFrontend = g_struFrontend;
    }


    public static List<PartFile> getPartFiles() {
        return partFiles;
    }

    public static void setPartFiles(List<PartFile> partFiles) {
        HisiTsPackageBuilder.partFiles = partFiles;
    }

    public static short getPartitionNum() {
        return partitionNum;
    }

    /**
     * The int is narrowed to short, so counts above 32767 wrap.
     */
    public static void setPartitionNum(int partitionNum) {
        HisiTsPackageBuilder.partitionNum = (short) partitionNum;
    }

    public static void setIs32Bit(boolean is32Bit) {
        HisiTsPackageBuilder.is32Bit = is32Bit;
    }

    public static boolean isIs32Bit() {
        return is32Bit;
    }

    public static void setHi3798CV200(boolean hi3798cv200) {
        hi3798CV200 = hi3798cv200;
    }

    public static boolean isHi3798CV200() {
        return hi3798CV200;
    }

    /**
     * Builds a 32-bit value from the low 16 bits of one random int and the high 16 bits of
     * another, both from a generator seeded with the current time; the int result is sign-extended
     * into the long, and every use of g_u32DataMagicNum casts it back to int.
     */
    private static long getRandomU32() {
        Random r = new Random(System.currentTimeMillis());
        int r1 = r.nextInt();
        int r2 = r.nextInt();
        return (r1 & 0xFFFF) | ((r2 << 16) & 0xFFFF0000);
    }

    /**
     * Size of the reserved-data part of a data section header: the 2-byte length field plus
     * g_u16SecResvDataLen bytes, so 2 while that field is 0.
     */
    private static int SEC_RESERVED_DATA_LEN() {
        return SIZE_OF_U16 + g_u16SecResvDataLen;
    }


    /**
     * Writes value big-endian at offset and returns the next free offset; 0x12345678 becomes 12 34
     * 56 78.
     */
    private static int putFourByte(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) ((value & 0xFF000000) >>> 24);
        buffer[offset + 1] = (byte) ((value & 0x00FF0000) >>> 16);
        buffer[offset + 2] = (byte) ((value & 0x0000FF00) >>> 8);
        buffer[offset + 3] = (byte) (value & 0x000000FF);
        return offset + 4;
    }

    /**
     * Continuity counter for the next TS packet, 0 to 15; each fillTsPackage call takes it and
     * returns the advanced value, which must be stored back so counters stay consecutive across
     * all sections. It is not reset between builds on the same instance.
     */
    private int count = 0;
    /**
     * Shared scratch buffer for one file slice in loadingDiagramData; it must hold at least
     * DL_DATA_LEN bytes, since each read asks for up to that many.
     */
    static byte[] tempSectionData = new byte[992];
    /**
     * Staging area for one packetized data section before it is written; 6144 bytes holds 32 whole
     * 188-byte packets, so a data section can span at most 32 × 184 = 5888 bytes.
     */
    private byte[] tempByte = new byte[6144];

    /**
     * Writes the TS upgrade file and returns OK_STATUS, or CANCEL_STATUS when validation fails,
     * the output cannot be opened or the monitor is cancelled. Progress totals 100 per part file
     * plus 40: 5 + 5 + 10 before the loop, 20 plus an 80-unit sub-monitor per partition, and 20 in
     * the finally block. Any early return or exception leaves created false, so the finally block
     * deletes the partial file.
     */
    @Override
    public IStatus createPackage(List<UpgradeFileInfo> files, UpgradeInfo info, String strFilePathName,
                                 IProgressMonitor monitor) throws IOException, HiLoaderException {
        monitor.setTaskName("Validate upgrade file list..");
        // Validation runs on the list as passed in, and the platform flags are copied before its
        // result is checked, so they are updated even when validation fails.
        boolean success = FileHelper.validateUpdateFilesList(files, Constants.FILE_PART_SIZE_480);
        setIs32Bit(GlobleControler.intance.isIs32Bit());
        setHi3798CV200(GlobleControler.intance.isHi3798CV200());
        if (!success) {
            return Status.CANCEL_STATUS;
        }

        monitor.setTaskName("Analysis of the part file");
        // The list is replaced by the burn list, and the partition limit and progress total use
        // its size, so a list can pass validation and still exceed TS_PART_MAX_NUM here.
        files = FileHelper.getRealBurnFileList(files, Constants.FILE_PART_SIZE_480);
        if (Constants.TS_PART_MAX_NUM < files.size()) {
            throw new HiLoaderException(String.format(Messages.HiLoaderComposite_MaxPartFile,
                    Constants.TS_PART_MAX_NUM));
        }
        monitor.beginTask("Packaged part files", 100 * files.size() + 20 + 20);

        // 升级信息初始化
        this.setG_softwareVersion(info.getSoftwareVersion());
        // These values from UpgradeInfo are read later by fillDownloadControlDownInfo; the setters
        // are static, so they overwrite whatever an earlier build stored.
        this.setG_FactoryIdFlag(info.getManufacturerId());
        this.setG_HardwareVersion(info.getHardwareVersion());
        this.setG_start_sn(info.getStartSn());
        this.setG_end_sn(info.getEndSn());

        // A fresh front end gets fixed frequency, symbol rate and modulation; only the PID and
        // table id come from info, and those two are the fields the section builders in this class
        // read.
        this.setG_struFrontend(new DbFrontEnd());
        this.getG_struFrontend().u32Frequency.set(674000);
        this.getG_struFrontend().u32SymbolRate.set(6875000);
        this.getG_struFrontend().enModulation.set(CableMode.valueOf(2));
        this.getG_struFrontend().u16TsPID.set(info.getDownloadPid());
        this.getG_struFrontend().u8TableID.set((short) info.getDownloadTableId());

        monitor.worked(5);

        // 分段数据初始化
        final byte TS_PAK_INVALID = (byte) 0xff;
        // tsBuffer is filled with 0xff below and serves only as stuffing for the unused tail of a
        // section's last packet.
        byte[] tsBuffer = new byte[184];
        int lenDatagram, lenDownloadCtrl, lenPartInfo = 0, offset = 0;
        LoaderDownloadControl loaderControl = new LoaderDownloadControl();
        LoaderDownloadPartitionControl partitionControl = new LoaderDownloadPartitionControl();


        // tsHead head
        HeadTsPacket tsHead = new HeadTsPacket();
        // tsHead is reused for every packet: fillTsPackage overwrites payloadUnitStartIndicator
        // and continuityCounter per packet, and the PID is set once per partition.
        tsHead.synByte.set(Constants.SYS_BYTE);
        tsHead.transportErrorIndicator.set(0);
        tsHead.payloadUnitStartIndicator.set(1);
        tsHead.transportPriority.set(0);
        tsHead.transportScramblingControl.set(0);
        // Adaptation field control 1 means payload only with no adaptation field, which is why
        // every packet carries exactly 184 payload bytes after its 4-byte header.
        tsHead.adaptationFieldControl.set(1);

        Arrays.fill(tsBuffer, TS_PAK_INVALID);


        // newOutputStream deletes any existing file first and returns null when the path is not
        // writable.
        RandomFileOutputStream out = newOutputStream(strFilePathName);
        if (null == out) {
            return Status.CANCEL_STATUS;
        }
        monitor.worked(5);

        // 开始创建ts文件
        int dataPackage = info.getDataPackage();
        // Set only after every partition is written; the finally block deletes the file while it
        // is false.
        boolean created = false;
        try {
            monitor.setTaskName("Compute all of part file crc");
            // Must run before any control section is built: it picks the magic number and computes
            // the chained CRC and per-file sizes those sections embed.
            setPartFiles(fillFileDataStruct(files));
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            monitor.worked(10);
            this.setPartitionNum(getPartFiles().size());
            monitor.setTaskName("Package Part file..");
            // process every partition
            for (int partitionIndex = 0; partitionIndex < HisiTsPackageBuilder.getPartitionNum(); partitionIndex++) {
                PartFile partFile = getPartFiles().get(partitionIndex);
                // values holds, in order, sectionNum, lastSectionLength and datagramNum, the
                // layout loadingDiagramData expects.
                final long[] values = new long[]{partFile.getSectionNum(), partFile.getLastDiagramDataLength(),
                        partFile.datagramNum.get()};

                // All partitions use the same PID from the front end.
                tsHead.pid.set(HisiTsPackageBuilder.getG_struFrontend().u16TsPID.get());
                monitor.worked(20);

                // 所有section有多少个，也就指相当于有多少个文件数据（升级数据）
                int sectionNum = (int) values[0];
                SubProgressMonitor subProgressMonitor = null;
                try {
                    // Each partition gets 80 units of the parent monitor, spread over its
                    // sections.
                    subProgressMonitor = new SubProgressMonitor(monitor, 80, 4);
                    subProgressMonitor.beginTask("", sectionNum);
                    subProgressMonitor.setTaskName("Package all information to ts file...");

                    for (int i = 0; i < sectionNum; i++) {

                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }

                        // A control block goes before sections 0, dataPackage, 2·dataPackage and
                        // so on of each partition; dataPackage must be positive, as 0 throws
                        // ArithmeticException here. With dataPackage 10 and 25 sections, blocks
                        // precede sections 0, 10 and 20, and with 2 partitions each block holds 2
                        // + 2 × 2 = 6 sections.
                        if (i % dataPackage == 0) {

                            if (monitor.isCanceled()) {
                                return Status.CANCEL_STATUS;
                            }

                            // 每dataPackage个段之前加上控制命令
                            fillDownloadControlSecContext(loaderControl);
                            // The control section is rebuilt from static state for every block.
                            byte[] buffer = loaderControl.secBufAddr;
                            offset = 0;
                            lenDownloadCtrl = (int) loaderControl.secLen.get();
                            // 升级控制段加入两次
                            for (int k = 0; k < 2; k++) {
                                // count must take the returned value so the next packet's
                                // continuity counter follows on.
                                count = fillTsPackage(out, tsHead, buffer, offset, lenDownloadCtrl, count, tsBuffer);
                                if (monitor.isCanceled()) {
                                    return Status.CANCEL_STATUS;
                                }
                            }
                            // 添加分区控制包
                            for (int k = 0; k < HisiTsPackageBuilder.getPartitionNum(); k++) {
                                if (monitor.isCanceled()) {
                                    return Status.CANCEL_STATUS;
                                }
                                // Every partition's control section goes into each block, not only
                                // the one whose data is being sent, and each is written twice.
                                fillDownloadPartitionSecContext(partitionControl, k);
                                buffer = partitionControl.secBufAddr;
                                offset = 0;
                                lenPartInfo = (int) partitionControl.secLen.get();
                                for (int j = 0; j < 2; j++) {
                                    count = fillTsPackage(out, tsHead, buffer, offset, lenPartInfo, count, tsBuffer);
                                    if (monitor.isCanceled()) {
                                        return Status.CANCEL_STATUS;
                                    }
                                }
                            }
                        }

                        // loading diagram information
                        LoaderDatagramData loaderDatagram = new LoaderDatagramData();
                        // Builds the complete data section for section i of this partition,
                        // reading the matching slice of its file.
                        loadingDiagramData(loaderDatagram, partFile, partitionIndex, i, values);
                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }

                        // Only fragment 0 is used; loadingDiagramData allocates exactly one with
                        // newLoaderDatagram(1).
                        byte[] buffer = loaderDatagram.struLoaderDatagramFrag[0].secBufAddr;
                        offset = 0;
                        lenDatagram = (int) loaderDatagram.struLoaderDatagramFrag[0].secLen.get();

                        // Clearing is not needed for correctness of the written range: every byte
                        // the packetizer reports is overwritten by a header, payload or 0xff
                        // stuffing.
                        Arrays.fill(tempByte, (byte) 0);
                        // The byte-array packetizer fills tempByte and returns the new counter and
                        // the number of bytes filled, so one write sends the whole section.
                        int[] temp = fillTsPackage(tempByte, tsHead, buffer, offset, lenDatagram, count, tsBuffer);
                        count = temp[0];
                        int len = temp[1];

                        try {
                            // A failed write closes the stream before throwing; the finally block
                            // then closes it again and, since created is false, deletes the file.
                            out.write(tempByte, 0, len);
                        } catch (Exception e) {
                            closeStream(out);
                            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
                        }
                        fflush(out);
                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }
                        subProgressMonitor.worked(1);
                    }
                } finally {
                    if (subProgressMonitor != null) {
                        subProgressMonitor.done();
                    }
                }
            }
            created = true;
        } finally {
            // Runs on every exit path, including the CANCEL_STATUS returns inside the loops, which
            // leave created false and so remove the file. An exception thrown here replaces any
            // exception already leaving the try block.
            monitor.worked(20);
            try {
                out.close();
                if (monitor.isCanceled() || !created) {
                    FileUtil.deleteFile(strFilePathName);
                }
            } catch (Exception e) {
                throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
            }

        }
        return Status.OK_STATUS;
    }

    /**
     * Fills partDatagram with one data section for section sectionIndex of a partition. Eight
     * sections form one datagram: the table id extension is the 1-based datagram number
     * sectionIndex / 8 + 1, the frame byte holds the 1-based position sectionIndex % 8 + 1, and
     * the section number is partitionIndex + 1. The file is opened for each call and closed in the
     * finally block.
     */
    private static void loadingDiagramData(LoaderDatagramData partDatagram, PartFile partFile,
                                           int partitionIndex, int sectionIndex, long[] values)
            throws HiLoaderException {
        SectionHead stSecHead;
        int u32SectionHeadLen = Constants.SECHEAD_SIZE;
        // Datagram header bytes after the section head: magic 4, frame byte 1 and slice length 2
        // make the 7, plus SEC_RESERVED_DATA_LEN, so 9 while the reserved data is empty.
        int u32DataTopSize = 7 + SEC_RESERVED_DATA_LEN();
        long dataLength = 0;
        int u32CRClen = Constants.CRC_SIZE;

        long sectionNum = values[0];
        long lastSectionLength = values[1];
        long dataGramNum = values[2];

        RandomAccessFile file = null;
        try {
            try {
                file = new RandomAccessFile(new File(partFile.fileName), "r");
                // One fragment is allocated, and u32DatagramFragNum records the partition's total
                // section count, not the datagram's.
                partDatagram.newLoaderDatagram(1);
                partDatagram.u32DatagramFragNum.set(sectionNum);
                short u8TableId = g_struFrontend.u8TableID.get();
                short u8LastSectionNum = 0;
                // Every datagram but the last holds 8 sections; the last holds the remainder, with
                // an exact multiple of 8 counting as 8. For 20 sections, datagrams 1 and 2 get 8
                // and datagram 3 (sections 16 to 19) gets 20 % 8 = 4.
                if (sectionIndex / 8 + 1 < dataGramNum) {
                    u8LastSectionNum = 8;
                } else {
                    u8LastSectionNum = (short) (sectionNum % 8 == 0 ? 8 : sectionNum % 8);
                }
                // 设置section head
                fillDownloadDatagramSecHead(partDatagram.struLoaderDatagramFrag[0].stSecHead, u8TableId,
                        sectionIndex / 8 + 1, (short) partitionIndex, u8LastSectionNum);

                // 一个section数据长度
                // 当section为最后一个时,取出的一个段数据长度可能只是剩余数据的一部分,所以不能取992
                if (sectionNum - 1 == sectionIndex) {
                    dataLength = lastSectionLength;
                } else {
                    dataLength = Constants.DL_DATA_LEN;
                }

                // Two CRC slots are reserved: one after the slice covering only the slice, and one
                // at the end covering the section from byte 1.
                int u32TotleLen = (int) (u32SectionHeadLen + u32DataTopSize + dataLength
                        + 2 * u32CRClen);

                //段内容数组初始化
                partDatagram.struLoaderDatagramFrag[0].secBufAddr = new byte[u32TotleLen];
                memset(partDatagram.struLoaderDatagramFrag[0].secBufAddr, 0, u32TotleLen);
                partDatagram.struLoaderDatagramFrag[0].secLen.set(u32TotleLen);

                //设置分段头
                partDatagram.struLoaderDatagramFrag[0].stSecHead.sectionLength.set(u32TotleLen - 4);
                // The sectionLength just set excludes the first 4 bytes (leading zero byte, table
                // id and the two bytes holding the length), so it counts from the table id
                // extension to the end of the outer CRC.
                stSecHead = partDatagram.struLoaderDatagramFrag[0].stSecHead;
                // fillSecHead must come after sectionLength is set, because it copies the length
                // into bytes 2 and 3.
                fillSecHead(stSecHead, partDatagram.struLoaderDatagramFrag[0].secBufAddr);

                //设置分段内容
                fillDownloadDatagramData(partDatagram.struLoaderDatagramFrag[0].secBufAddr, u32SectionHeadLen, file,
                        sectionIndex * Constants.DL_DATA_LEN, (short) (sectionIndex % 8 + 1), (int) dataLength, tempSectionData);
                // The outer CRC starts at byte 1, skipping the leading zero byte, and stops before
                // the last 4 bytes where it is stored; the inner CRC from fillDownloadDatagramData
                // lies inside this range.
                int crc = Crc32.compute(partDatagram.struLoaderDatagramFrag[0].secBufAddr, 1, u32TotleLen - 1 - u32CRClen);
                alterU32ToU8(partDatagram.struLoaderDatagramFrag[0].secBufAddr, (u32TotleLen - u32CRClen), crc);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
            }
        } finally {
            try {
                if (null != file) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns a new stream, or null when FileUtil.canWriteFile rejects the path; any existing file
     * is deleted before the check, so it is gone even when null is returned.
     */
    private static RandomFileOutputStream newOutputStream(String strFilePathName)
            throws FileNotFoundException, HiLoaderException {
        FileUtil.deleteFile(strFilePathName);
        // 检测文件写权
        if (!FileUtil.canWriteFile(strFilePathName, Messages.TsPackageBuilder_CreateError)) {
            return null;
        }

        RandomFileOutputStream stream = null;
        try {
            stream = new RandomFileOutputStream(strFilePathName);
        } catch (Exception e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        }
        return stream;
    }

    public static void writeByte(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Same 4-byte header encoding as fillTsHead, but copied into out at destPos instead of written
     * to a stream.
     */
    private static void construct_TsHead(byte[] out, HeadTsPacket pstrHeadTsPak, int destPos) throws HiLoaderException {
        byte[] headBuf = new byte[4];
        headBuf[0] = (byte) pstrHeadTsPak.synByte.get();
        // Byte 1 packs the error, start and priority flags into bits 7 to 5 above the top 5 bits
        // of the 13-bit PID; byte 3 packs scrambling control into bits 7–6, adaptation control
        // into bits 5–4 and the continuity counter into bits 3–0. PID 0x1F40 with the start flag
        // set gives bytes 1 and 2 of 0x5F and 0x40.
        headBuf[1] =
                (byte) ((pstrHeadTsPak.transportErrorIndicator.get() << 7) |
                        (pstrHeadTsPak.payloadUnitStartIndicator.get() << 6) |
                        (pstrHeadTsPak.transportPriority.get() << 5) |
                        ((pstrHeadTsPak.pid.get() >>> 8) & 0x1f));
        headBuf[2] =
                (byte) (pstrHeadTsPak.pid.get() & 0xff);
        headBuf[3] =
                (byte) ((pstrHeadTsPak.transportScramblingControl.get() << 6) |
                        (pstrHeadTsPak.adaptationFieldControl.get() << 4) |
                        pstrHeadTsPak.continuityCounter.get());

        writeByte(headBuf, 0, out, destPos, headBuf.length);
    }

    /**
     * Splits one section into 188-byte packets in dest and returns the advanced counter and the
     * number of bytes written. Section bytes are read from pTmp starting at index 0, and the first
     * header is written at dest index 0, so destOffset must be 0 for the packets to line up. A
     * 400-byte section becomes three packets carrying 184, 184 and 32 bytes plus 152 stuffing
     * bytes, 564 bytes in all.
     */
    private static int[] fillTsPackage(byte[] dest, HeadTsPacket strHeadTsPak, byte[] pTmp,
                                       int destOffset, int sectionLen, int count, byte[] tsBuf)
            throws HiLoaderException, IOException {

        int oldLen = 0;
        // The header gets the current value; count then advances and wraps from 16 back to 0, so
        // headers cycle 0 to 15.
        strHeadTsPak.continuityCounter.set((count++) & 0x0f);
        if (count > 15) {
            count = 0;
        }

        // Only a section's first packet has payloadUnitStartIndicator set; the loop clears it for
        // continuation packets.
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        construct_TsHead(dest, strHeadTsPak, 0);
        destOffset += 4;
        // A section of exactly 184 bytes takes the else branch with no stuffing; 368 bytes leave
        // the loop with 184 remaining, giving two full packets and no stuffing.
        if (sectionLen > 184) {
            while (sectionLen > 184) {
                writeByte(pTmp, oldLen, dest, destOffset,
                        184);

                sectionLen -= 184;
                oldLen += 184;
                strHeadTsPak.continuityCounter.set((count++) & 0x0f);
                if (count > 15) {
                    count = 0;
                }
                strHeadTsPak.payloadUnitStartIndicator.set(0);
                destOffset += 184;
                construct_TsHead(dest, strHeadTsPak, destOffset);
                destOffset += 4;
            }

            writeByte(pTmp, oldLen, dest, destOffset, sectionLen);
            destOffset += sectionLen;

            // The last packet is padded from tsBuf, which must hold 184 bytes so that any
            // shortfall can be copied.
            writeByte(tsBuf, 0, dest, destOffset, (184 - sectionLen));
            destOffset += (184 - sectionLen);
        } else {
            writeByte(pTmp, oldLen, dest, destOffset, sectionLen);
            destOffset += sectionLen;
            writeByte(tsBuf, 0, dest, destOffset, (184 - sectionLen));
            destOffset += (184 - sectionLen);
        }
        return new int[]{count, destOffset};
    }

    /**
     * Stream version of the packetizer with the same split, header and stuffing rules, but headers
     * and payload chunks go straight to out, payload is read from pTmp starting at pTempOffset,
     * and only the counter is returned. Any failure, including one from fillTsHead, closes the
     * stream and becomes HiLoaderException.
     */
    private static int fillTsPackage(RandomFileOutputStream out, HeadTsPacket strHeadTsPak, byte[] pTmp, int pTempOffset,
                                     int sectionLen, int count, byte[] tsBuf)
            throws HiLoaderException, IOException {
        strHeadTsPak.continuityCounter.set((count++) & 0x0f);
        if (count > 15) {
            count = 0;
        }

        strHeadTsPak.payloadUnitStartIndicator.set(1);
        try {
            // fillTsHead flushes after every header, so the stream is flushed once per packet as
            // well as at the end.
            fillTsHead(out, strHeadTsPak);
            if (sectionLen > 184) {
                while (sectionLen > 184) {
                    out.write(pTmp, pTempOffset, 184);

                    sectionLen -= 184;
                    strHeadTsPak.continuityCounter.set((count++) & 0x0f);
                    if (count > 15) {
                        count = 0;
                    }
                    strHeadTsPak.payloadUnitStartIndicator.set(0);
                    fillTsHead(out, strHeadTsPak);
                    pTempOffset += 184;
                }

                out.write(pTmp, pTempOffset, sectionLen);
                out.write(tsBuf, 0, (184 - sectionLen));

            } else {
                out.write(pTmp, pTempOffset, sectionLen);
                out.write(tsBuf, 0, (184 - sectionLen));
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeStream(out);
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        }

        fflush(out);
        return count;
    }

    /**
     * Wraps flush failures in HiLoaderException so callers see one error type.
     */
    private static void fflush(RandomFileOutputStream fp) throws HiLoaderException {


        try {
            fp.flush();
        } catch (IOException e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        }


    }

    /**
     * Close errors are dropped so the caller's own HiLoaderException is the one that propagates.
     */
    private static void closeStream(RandomFileOutputStream fp) {
        try {
            fp.close();
        } catch (IOException e) {
            // ignore
        }
    }


    /**
     * Fills pDownloadInfo for the control section from the static version, serial and front-end
     * fields, and builds downloadPartInfo, the raw partition-info block the control section copies
     * as is. The block is: tag, length, total data size (4 bytes, or 8 on 64-bit non-CV200),
     * partition count, reserved byte, descriptor length, one descriptor per partition, description
     * length and text, the optional 11-byte reserved block, and a CRC.
     */
    private static void fillDownloadControlDownInfo(LoaderDownloadInfo pDownloadInfo) {
        int u32CrcVal = 0;
        short reserverd_tag = 1;
        int reserverd_data_length = 8;
        int u32LoaderDownloadInfoLen = Constants.LOADER_DOWNLOAD_INFO_SIZE;

        // LoaderDownloadInfo
        pDownloadInfo.downloadInfoTag.set(Constants.DL_DOWNLOAD_INFO_TAG);
        //下载TableId
        pDownloadInfo.downloadTableId.set(g_struFrontend.u8TableID.get());
        //STB更新选择标志
        pDownloadInfo.keyControl.set((short) 0x001f);
        //生产厂商ID
        pDownloadInfo.stbManufacturerId.set(g_FactoryIdFlag);
        //硬件版本号
        pDownloadInfo.hardwareVer.set(g_HardwareVersion);
        //软件版本号
        pDownloadInfo.softwareVer.set(g_softwareVersion);
        //起始序列号
        pDownloadInfo.serialNumberStart.set(g_start_sn);
        //结束序列号
        pDownloadInfo.serialNumberEnd.set(g_end_sn);
        //下载日期
        pDownloadInfo.downloadDate.set(g_download_date);

        // keyControl is fixed at 0x1f, so all five optional version fields are set and the info
        // length grows by 5 × 4 = 20 bytes.
        if (1 == (pDownloadInfo.keyControl.get() & 0x01)) {
            //默认webBrowserVer
            pDownloadInfo.webBrowserVer.set(g_appVersion);
            //有一个U32字段
            u32LoaderDownloadInfoLen += 4;
        }
        if (2 == (pDownloadInfo.keyControl.get() & 0x02)) {
            //默认kernelVer
            pDownloadInfo.kernelVer.set(1);
            //有一个U32字段
            u32LoaderDownloadInfoLen += 4;
        }
        if (4 == (pDownloadInfo.keyControl.get() & 0x04)) {
            //默认caVer
            pDownloadInfo.caVer.set(1);
            //有一个U32字段
            u32LoaderDownloadInfoLen += 4;
        }
        if (8 == (pDownloadInfo.keyControl.get() & 0x08)) {
            //默认bootLoaderVer
            pDownloadInfo.bootLoaderVer.set(1);
            //有一个U32字段
            u32LoaderDownloadInfoLen += 4;
        }

        if (16 == (pDownloadInfo.keyControl.get() & 0x10)) {
            //默认loaderVer
            pDownloadInfo.loaderVer.set(1);
            //有一个U32字段
            u32LoaderDownloadInfoLen += 4;
        }

        // 产品的硬件名称
        byte[] au8ProductHardName = new byte[Constants.PRODUCT_MODE_STR_LEN];
        Arrays.fill(au8ProductHardName, (byte) 0);
        // The String memcpy copies at most the string's length and leaves the rest zero; strlen
        // stops at the first zero, so hardwareStringLen is 11 for "stbmodel001" when the array is
        // longer than 11, or the array length otherwise.
        memcpy(au8ProductHardName, 0, "stbmodel001", Constants.PRODUCT_MODE_STR_LEN);
        pDownloadInfo.hardwareStringLen.set(strlen(au8ProductHardName));
        pDownloadInfo.hardwareStringDescriptor = au8ProductHardName;


        //可以分区一次下载多个文件
        switch (enDownloadMode) {
            case MODE_FLASH:
                //LoaderDownloadPartitionModeFlash
                LoaderDownloadPartitionModeFlash struDLPartitionModeFlash
                        = new LoaderDownloadPartitionModeFlash();

                //分区信息标签
                struDLPartitionModeFlash.downloadPartInfoTag.set((short) Constants.DL_PART_INFO_TAG);

                //分区个数
                struDLPartitionModeFlash.partitionCount.set(getPartitionNum());
                struDLPartitionModeFlash.reserved.set((short) 0xff);

                //分区描述总长度：每个分区18或14字节
                int part_descritption_length = 0;
                // Descriptor size per partition: mode 1 + data length 1 + address (8 on CV200,
                // else 4) + size 4 + CRC 4, giving 18 or 14 bytes; 3 partitions give 54 or 42.
                if (isHi3798CV200()) {
                    part_descritption_length = getPartitionNum() * 18;
                } else {
                    part_descritption_length = getPartitionNum() * 14;
                }
                struDLPartitionModeFlash.partDescritptionLength.set(part_descritption_length);


                // Descriptor i is filled from the i-th entry of partFiles, and the serializing
                // loop below reads the descriptors back by the same index.
                for (int i = 0; i < getPartitionNum(); i++) {
                    //分段方式  MODE_FLASH
                    struDLPartitionModeFlash.partDescritption[i].downloadMode.set((short) DownloadMode.MODE_FLASH.ordinal());
                    //分段内容长度
                    if (isHi3798CV200()) {
                        struDLPartitionModeFlash.partDescritption[i].downloadModeDataLen.set((short) Constants.LOADER_DOWNLOAD_MODE_FLASH_SIZE_hi3798CV200);
                    } else {
                        struDLPartitionModeFlash.partDescritption[i].downloadModeDataLen.set((short) Constants.LOADER_DOWNLOAD_MODE_FLASH_SIZE);
                    }
                    PartFile partFile = getPartFiles().get(i);
                    //下载地址
                    struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.
                            setDownloadAddr(partFile.getBurnAddr());
                    //下载内容长度
                    struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.downloadSize.
                            set(partFile.fileSize.get());
                    //下载内容CRC值   每一个分区的文件CRC
                    struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.downloadCrc32.
                            set(partFile.crcValue.get());

                    // Sum of all file sizes, written as the total data size; reset at the end of
                    // the method.
                    g_u32DataTotleLen += partFile.fileSize.get();
                }
                //所有下载数据长度
                struDLPartitionModeFlash.setDownloadDataTotalSize(g_u32DataTotleLen);
                //产品描述信息
                byte[] au8UpgrdDesInfo = new byte[Constants.UPGRD_DESINFO_STRLEN_MAX];
                memset(au8UpgrdDesInfo, 0, Constants.UPGRD_DESINFO_STRLEN_MAX);
                // The description is copied up to UPGRD_DESINFO_STRLEN_MAX characters and its
                // length found by strlen, as for the hardware name.
                memcpy(au8UpgrdDesInfo, 0, Constants.UPGRD_DESINFO_STR, Constants.UPGRD_DESINFO_STRLEN_MAX);
                struDLPartitionModeFlash.downloadDescriptionLength.set(strlen(au8UpgrdDesInfo));
                struDLPartitionModeFlash.downloadDescriptionString = au8UpgrdDesInfo;


                //保留字段共11字节：1字节tag + 2字节长度 + 4字节CRC + 4字节magic
                if (isHi3798CV200()) {
                    // downloadPartInfoLen counts every byte after the tag and length bytes up to,
                    // but not including, the trailing CRC. On 32-bit with 2 partitions and a
                    // D-byte description it is 8 + 28 + 1 + D + 11 = 48 + D; the 64-bit branch
                    // starts from 12 for its 8-byte total size.
                    struDLPartitionModeFlash.downloadPartInfoLen.set((short) (8 //数据总长4 + 分区个数1 + 保留1 + 描述长度2
                            + part_descritption_length
                            + 1
                            + struDLPartitionModeFlash.downloadDescriptionLength.get()
                            + 11));
                } else if (isIs32Bit()) {
                    struDLPartitionModeFlash.downloadPartInfoLen.set((short) (8 //数据总长4 + 分区个数1 + 保留1 + 描述长度2
                            + part_descritption_length
                            + 1
                            + struDLPartitionModeFlash.downloadDescriptionLength.get()
                            + 11));
                } else {
                    struDLPartitionModeFlash.downloadPartInfoLen.set((short) (12 //数据总长8 + 分区个数1 + 保留1 + 描述长度2
                            + part_descritption_length
                            + 1
                            + struDLPartitionModeFlash.downloadDescriptionLength.get()
                            + 11));
                }

                byte[] au8UpgrdPartInfo = null;

                if (isHi3798CV200()) {
                    au8UpgrdPartInfo = new byte[Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32_hi3798CV200];
                    memset(au8UpgrdPartInfo, 0, Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32_hi3798CV200);
                } else if (isIs32Bit()) {
                    au8UpgrdPartInfo = new byte[Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32];
                    memset(au8UpgrdPartInfo, 0, Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32);
                } else {
                    au8UpgrdPartInfo = new byte[Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_64];
                    memset(au8UpgrdPartInfo, 0, Constants.LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_64);
                }
                byte[] pu8Temp = au8UpgrdPartInfo;
                int offset = 0;
                pu8Temp[offset++] = (byte) struDLPartitionModeFlash.downloadPartInfoTag.get();
                pu8Temp[offset++] = (byte) struDLPartitionModeFlash.downloadPartInfoLen.get();

                if (isHi3798CV200()) {
                    //for 32bit
                    int length = (int) struDLPartitionModeFlash.getDownloadDataTotalSize();
                    // The total size takes 4 bytes on CV200 and 32-bit, putting the partition
                    // count at index 6; on 64-bit it takes 8 bytes and the count lands at index
                    // 10, positions fillDownloadControlSecContext reads back.
                    offset = alterU32ToU8(pu8Temp, offset, length);
                } else if (isIs32Bit()) {
                    //for 32bit
                    int length = (int) struDLPartitionModeFlash.getDownloadDataTotalSize();
                    offset = alterU32ToU8(pu8Temp, offset, length);
                } else {
                    //for 64bit
                    long length = struDLPartitionModeFlash.getDownloadDataTotalSize();
                    offset = alterU64ToU8(pu8Temp, offset, length);
                }

                pu8Temp[offset++] = (byte) struDLPartitionModeFlash.partitionCount.get();
                pu8Temp[offset++] = (byte) struDLPartitionModeFlash.reserved.get();
                offset = alterU16ToU8(pu8Temp, offset, (short) struDLPartitionModeFlash.partDescritptionLength.get());

                for (int i = 0; i < getPartitionNum(); i++) {
                    pu8Temp[offset++] = (byte) struDLPartitionModeFlash.partDescritption[i].downloadMode.get();
                    pu8Temp[offset++] = (byte) struDLPartitionModeFlash.partDescritption[i].downloadModeDataLen.get();

                    // Only CV200 writes 8-byte addresses here; 32-bit and 64-bit non-CV200 both
                    // write 4, matching the 14-byte descriptor size counted above.
                    if (isHi3798CV200()) {
                        offset = alterU64ToU8(pu8Temp, offset, // for  64bit
                                struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.getDownloadAddr());
                    } else {
                        int downloadAddr = (int) struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.getDownloadAddr();
                        offset = alterU32ToU8(pu8Temp, offset,// for 32bit
                                downloadAddr);
                    }

                    offset = alterU32ToU8(pu8Temp, offset,
                            (int) struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.downloadSize.get());
                    offset = alterU32ToU8(pu8Temp, offset,
                            (int) struDLPartitionModeFlash.partDescritption[i].downloadModeFlash.downloadCrc32.get());
                }

                pu8Temp[offset++] = (byte) struDLPartitionModeFlash.downloadDescriptionLength.get();
                memcpy(pu8Temp, offset,
                        struDLPartitionModeFlash.downloadDescriptionString,
                        struDLPartitionModeFlash.downloadDescriptionLength.get());
                offset += struDLPartitionModeFlash.downloadDescriptionLength.get();

                // Reserved block: tag 1, a 2-byte length of 8, then the chained CRC of all files
                // and the magic number, 11 bytes in all.
                if (TOTAL_DATA_CRC_ENBALE) {
                    // 增加保留字段
                    pu8Temp[offset++] = (byte) reserverd_tag;
                    offset = alterU16ToU8(pu8Temp, offset, (short) (reserverd_data_length));

                    offset = alterU32ToU8(pu8Temp, offset, g_u32DataCrc);
                    offset = alterU32ToU8(pu8Temp, offset, (int) g_u32DataMagicNum);
                }

                //CRC从第2个字节开始计算
                u32CrcVal = Crc32.compute(au8UpgrdPartInfo, 2, struDLPartitionModeFlash.downloadPartInfoLen.get());
                //Crc校验
                offset = alterU32ToU8(pu8Temp, offset, u32CrcVal);

                // The CRC appended above covers downloadPartInfoLen bytes from index 2, everything
                // after the tag and length bytes. downloadInfoLen is LOADER_DOWNLOAD_INFO_SIZE
                // plus the 20 optional-field bytes, less 2, plus the hardware name length;
                // fillDownloadControlSecContext adds the 2 back.
                pDownloadInfo.downloadPartInfo = au8UpgrdPartInfo;
                pDownloadInfo.downloadInfoLen.set(u32LoaderDownloadInfoLen - 2 + pDownloadInfo.hardwareStringLen.get());
                break;

            default:
                break;
        }
        // Reset so the next call sums file sizes from zero instead of adding to this total.
        g_u32DataTotleLen = 0;
    }

    /**
     * Copies len bytes from the start of the source array; len must fit in both arrays or
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    private static void memcpy(byte[] pu8Temp, int offset, byte[] downloadDescriptionString,
                               short len) {
        System.arraycopy(downloadDescriptionString, 0, pu8Temp, offset, len);
    }

    /**
     * Fills the whole buffer, not just len bytes; the assert, checked only when assertions are
     * enabled, expects len to equal the buffer length.
     */
    private static void memset(byte[] buf, int value, int len) {
        assert buf.length == len;
        Arrays.fill(buf, (byte) value);
    }

    /**
     * C-style length: the index of the first zero byte, or the full array length when there is
     * none.
     */
    private static short strlen(byte[] au8ProductHardName) {
        for (int i = 0; i < au8ProductHardName.length; i++) {
            if (au8ProductHardName[i] == 0) {
                return (short) i;
            }
        }
        return (short) au8ProductHardName.length;
    }

    /**
     * Writes the 4-byte TS header to out and flushes; an IOException becomes HiLoaderException
     * with the fill-error message.
     */
    private static void fillTsHead(OutputStream out, HeadTsPacket pstrHeadTsPak)
            throws HiLoaderException {
        byte[] headBuf = new byte[4];
        headBuf[0] = (byte) pstrHeadTsPak.synByte.get();
        headBuf[1] =
                (byte) ((pstrHeadTsPak.transportErrorIndicator.get() << 7) |
                        (pstrHeadTsPak.payloadUnitStartIndicator.get() << 6) |
                        (pstrHeadTsPak.transportPriority.get() << 5) |
                        ((pstrHeadTsPak.pid.get() >>> 8) & 0x1f));
        headBuf[2] =
                (byte) (pstrHeadTsPak.pid.get() & 0xff);
        headBuf[3] =
                (byte) ((pstrHeadTsPak.transportScramblingControl.get() << 6) |
                        (pstrHeadTsPak.adaptationFieldControl.get() << 4) |
                        pstrHeadTsPak.continuityCounter.get());
        try {
            out.write(headBuf);
            out.flush();
        } catch (IOException e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_FillError);
        }
    }

    /**
     * Writes the section head into the first bytes of secBuf: a zero byte, the table id, the
     * syntax bit with fixed bits 0x70 and the top 4 bits of the 12-bit length, the length's low
     * byte, the 2-byte table id extension, then single bytes for version, section number and last
     * section number. Body data in the fill methods starts at SECHEAD_SIZE, after these bytes.
     */
    private static void fillSecHead(SectionHead pSecHead, byte[] secBuf) {
        //预留
        secBuf[0] = 0;
        //表Id号
        secBuf[1] = (byte) pSecHead.tableId.get();
        // Only bits 8 to 11 of sectionLength are kept here, so lengths above 4095 lose their high
        // bits; a length of 1008 (0x3F0) with syntax bit 1 gives bytes 0xF3 and 0xF0.
        secBuf[2] = (byte) ((pSecHead.sectionSyntaxIndicator.get() << 7) |
                (0x70L) |
                ((pSecHead.sectionLength.get() & 0xf00L) >> 8));
        secBuf[3] = (byte) (pSecHead.sectionLength.get() & 0x00ffL);
        //表扩展标识号
        secBuf[4] = (byte) ((pSecHead.tableIdExtension.get() & 0xff00L) >> 8);
        secBuf[5] = (byte) (pSecHead.tableIdExtension.get() & 0x00ffL);
        //表版本号
        secBuf[6] = (byte) pSecHead.versionNumber.get();
        //分段号;表分段总数
        secBuf[7] = (byte) pSecHead.sectionNumber.get();
        secBuf[8] = (byte) pSecHead.lastSectionNumber.get();
    }

    /**
     * Big-endian 8-byte write; returns offset + 8.
     */
    private static int alterU64ToU8(byte[] pu8Data, int offset, long u64Data) {
        pu8Data[offset] = (byte) ((u64Data >> 56) & 0x00ff);
        pu8Data[offset + 1] = (byte) ((u64Data >> 48) & 0x00ff);
        pu8Data[offset + 2] = (byte) ((u64Data >> 40) & 0x00ff);
        pu8Data[offset + 3] = (byte) ((u64Data >> 32) & 0x00ff);
        pu8Data[offset + 4] = (byte) ((u64Data >> 24) & 0x00ff);
        pu8Data[offset + 5] = (byte) ((u64Data >> 16) & 0x00ff);
        pu8Data[offset + 6] = (byte) ((u64Data >> 8) & 0x00ff);
        pu8Data[offset + 7] = (byte) (u64Data & 0x00ff);
        offset += 8;
        return offset;
    }

    /**
     * Writes a 4-byte field holding only the low byte of u32Data, as 00 00 00 xx; 0x1234 becomes
     * 00 00 00 34.
     */
    private static int alterU32LowToU8(byte[] pu8Data, int offset, int u32Data) {
        //4字节以下 char  插入空的补0
        pu8Data[offset] = 0x00;
        pu8Data[offset + 1] = 0x00;
        pu8Data[offset + 2] = 0x00;
        pu8Data[offset + 3] = (byte) (u32Data & 0xff);
        return offset + 4;
    }

    /**
     * Big-endian 4-byte write; returns offset + 4.
     */
    private static int alterU32ToU8(byte[] pu8Data, int offset, int u32Data) {
        //4字节 int
        pu8Data[offset] = (byte) ((u32Data & 0xFF000000) >>> 24);
        pu8Data[offset + 1] = (byte) ((u32Data & 0x00FF0000) >>> 16);
        pu8Data[offset + 2] = (byte) ((u32Data & 0x0000FF00) >>> 8);
        pu8Data[offset + 3] = (byte) (u32Data & 0x000000FF);
        return offset + 4;
    }

    /**
     * Big-endian 2-byte write; 0x03F0 becomes 03 F0, and the return is offset + 2.
     */
    private static int alterU16ToU8(byte[] pu8Data, int offset, short u32Data) {
        //2字节 short
        pu8Data[offset] = (byte) ((u32Data & 0xFF00) >>> 8);
        pu8Data[offset + 1] = (byte) (u32Data & 0x000000FF);
        return offset + 2;
    }

    /**
     * Writes a data section body at offset: magic number, reserved-data length, frame byte, slice
     * length, the file slice read from srcOffset, and a CRC over the slice alone. pu8DesData must
     * have room for the 9 header bytes (while reserved data is empty), the slice and the CRC; the
     * outer section CRC is left to the caller.
     */
    private static void fillDownloadDatagramData(byte[] pu8DesData, int offset,
                                                 RandomAccessFile fileContent, long srcOffset,
                                                 short u8DatagramCurSecNum, int u32DataLen, byte[] temp)
            throws HiLoaderException {
        int destOffset = offset;

        // magic number
        destOffset = alterU32ToU8(pu8DesData, destOffset, (int) g_u32DataMagicNum);
        // Next comes the frame byte: high bit set plus the 1-based position within the datagram,
        // so section index 10 gives 0x83.
        destOffset = alterU16ToU8(pu8DesData, destOffset, (short) (g_u16SecResvDataLen));
        //本帧序号
        pu8DesData[destOffset++] = (byte) (0x80 | u8DatagramCurSecNum);
        //本帧内容长度
        destOffset = alterU16ToU8(pu8DesData, destOffset, (short) u32DataLen);

        //分段内容
        try {
            // Seeks to the slice start and reads into temp, which must hold u32DataLen bytes; the
            // count actually read decides how far destOffset moves.
            fileContent.seek(srcOffset);
            int read = fileContent.read(temp, 0, u32DataLen);
            System.arraycopy(temp, 0, pu8DesData, destOffset, read);
            destOffset += read;
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
        }

        //CRC只计算分段内容
        int u32Crc = Crc32.compute(pu8DesData, offset + 3 + 4 + SEC_RESERVED_DATA_LEN(), u32DataLen);
        // The CRC covers u32DataLen bytes starting after the header (offset + 3 + 4 +
        // SEC_RESERVED_DATA_LEN()) and is stored right after the copied slice, ahead of the outer
        // CRC slot.
        alterU32ToU8(pu8DesData, destOffset, u32Crc);
    }

    /**
     * Array-backed twin of the method above with the same header, copy and CRC, but the slice
     * comes from fileContent at srcOffset, so it declares no checked exceptions.
     */
    public static void fillDownloadDatagramData(byte[] pu8DesData, int offset,
                                                byte[] fileContent, int srcOffset,
                                                short u8DatagramCurSecNum, int u32DataLen) {
        int destOffset = offset;

        // magic number
        destOffset = alterU32ToU8(pu8DesData, destOffset, (int) g_u32DataMagicNum);
        destOffset = alterU16ToU8(pu8DesData, destOffset, (short) (g_u16SecResvDataLen));
        //本帧序号
        pu8DesData[destOffset++] = (byte) (0x80 | u8DatagramCurSecNum);
        //本帧内容长度
        destOffset = alterU16ToU8(pu8DesData, destOffset, (short) u32DataLen);

        System.arraycopy(fileContent, srcOffset, pu8DesData, destOffset, u32DataLen);
        destOffset += u32DataLen;

        //CRC只计算分段内容
        int u32Crc = Crc32.compute(pu8DesData, offset + 3 + 4 + SEC_RESERVED_DATA_LEN(), u32DataLen);
        alterU32ToU8(pu8DesData, destOffset, u32Crc);
    }

    /**
     * Head for a data section: tableIdExtension carries the datagram number, sectionNumber is
     * u8SectionNum + 1 and lastSectionNumber is how many sections the datagram holds;
     * loadingDiagramData passes the partition index as u8SectionNum.
     */
    private static void fillDownloadDatagramSecHead(SectionHead pSectionHead, short u8TableId, int u16TableExId,
                                                    short u8SectionNum, short last_section_number) {
        pSectionHead.tableId.set(u8TableId);
        pSectionHead.sectionSyntaxIndicator.set(1);
        pSectionHead.tableIdExtension.set((u16TableExId));
        pSectionHead.versionNumber.set(0);
        pSectionHead.sectionNumber.set(u8SectionNum + 1);
        pSectionHead.lastSectionNumber.set(last_section_number);
    }

    /**
     * Head for a partition control section: sectionNumber is the 1-based partition index, with
     * extension 0 and lastSectionNumber fixed at 1.
     */
    private static void fillDownloadPartitionSecHead(SectionHead sectionHead, short tableId, short partitionIndex) {
        sectionHead.tableId.set(tableId);
        sectionHead.sectionSyntaxIndicator.set(1);
        sectionHead.tableIdExtension.set(0);
        sectionHead.versionNumber.set(0);
        sectionHead.sectionNumber.set(partitionIndex + 1);
        sectionHead.lastSectionNumber.set(1);
    }

    /**
     * Head for the control section: fixed table id DL_CONTROL_HEAD_TABLE_ID, section number 0 and
     * lastSectionNumber 1 whatever the partition count.
     */
    private static void fillDownloadControlSecHead(SectionHead pSectionHead) {
        pSectionHead.tableId.set(Constants.DL_CONTROL_HEAD_TABLE_ID);
        pSectionHead.sectionSyntaxIndicator.set(1);
        pSectionHead.tableIdExtension.set(0);
        pSectionHead.versionNumber.set(0);
        pSectionHead.sectionNumber.set(0);
        pSectionHead.lastSectionNumber.set(1);
    }

    /**
     * Fixed cable delivery values for the NIT; only frequency and descriptor length come from
     * Constants.
     */
    private static void fillCableDeliveryDescriptor(DeliverySysDescriptor pDeliDeptor) {
        pDeliDeptor.desTag.set((short) Constants.CABLE_DELIVERY_DESCRIPTOR);
        //频率
        pDeliDeptor.fre.set(Constants.TS_PACKET_FREQ);
        //调制方式
        pDeliDeptor.modulate.set(2);
        //符号率
        pDeliDeptor.symrate.set(6875000);
        //内层FEC
        pDeliDeptor.fecInner.set(15);
        //外层FEC
        pDeliDeptor.fecOuter.set(2);
        //描述符长度
        pDeliDeptor.desLen.set((short) Constants.CABLE_DES_LEN);
    }

    /**
     * Fills the code-download descriptor with fixed product values from Constants; only its two
     * lengths are derived.
     */
    private static void fillCodeDownloadDescriptor(CodeDownloadDescriptor pDLDesptor) {
        pDLDesptor.descriptorTag.set(Constants.CODE_DOWNLOAD_DESCRIPTOR);
        //下载PID
        pDLDesptor.downloadPid.set(Constants.DL_DATATS_PID);
        //下载类型
        pDLDesptor.downloadType.set(0);
        //STB更新选择标志
        pDLDesptor.keyControl.set((short) 0x003f);
        //硬件版本号
        pDLDesptor.hardwareVer.set(Constants.PROCTURE_HARDWAREVER);
        //软件版本
        pDLDesptor.softwareVer.set(Constants.PROCTURE_SOFTWAREVER);
        //厂商Id号
        pDLDesptor.stbManufacturerId.set(Constants.PROCTURE_MANUFACTURE_ID);
        //web版本号
        pDLDesptor.webbrowserVer.set(Constants.PROCTURE_WEBVER);
        //内核版本
        pDLDesptor.kernelVer.set(Constants.PROCTURE_KERNELVER);
        //CA版本
        pDLDesptor.caVer.set(Constants.PROCTURE_CAVER);
        //Bootlodder版本号
        pDLDesptor.bootLoaderVer.set(Constants.PROCTURE_BOOTLOADERVER);
        //Loader版本
        pDLDesptor.loaderVer.set(Constants.PROCTURE_LOADERVER);
        pDLDesptor.updateDate.set(Constants.PROCTURE_UPDATEDATE);
        pDLDesptor.logoVer.set(Constants.PROCTURE_LOGOVER);
        pDLDesptor.serialNumberStart.set(Constants.PROCTURE_SERIALNUMBERSTART);
        pDLDesptor.serialNumberEnd.set(Constants.PROCTURE_SERIALNUMBEREND);
        pDLDesptor.string.set("stbmodel001");
        pDLDesptor.stringLen.set(pDLDesptor.string.get().length());
        // privateDataLen counts the name length byte, eleven 4-byte fields (the eleven putFourByte
        // writes in fillNitSecContext) and one more byte; for "stbmodel001" it is 11 + 1 + 44 + 1
        // = 57.
        pDLDesptor.privateDataLen.set(pDLDesptor.stringLen.get() + 1L + 4L * 11 + 1L);
        // descriptorLen adds 1 + 2 + 13 + 2 = 18 bytes, so 57 gives 75.
        pDLDesptor.descriptorLen.set(pDLDesptor.privateDataLen.get() + 1L + 2L + 13L + 2L);
    }


    /**
     * Fills the partition control info for partition uPartNum from the matching PartFile.
     * partHeadDataLen counts bytes after the tag and length bytes as
     * fillDownloadPartitionSecContext writes them: 53 is type, reserved, 2-byte datagram count,
     * five 4-byte fields, 8-byte start address, 2-byte name length, the fixed 1- and 2-byte
     * fields, flash type, flash index and 8-byte end address; 4-byte addresses give 45, and CV200
     * adds the 4-byte verify tag and the name.
     */
    private static void fillDownloadPartitionControlInfoFlash(LoaderDownloadPartitionControlInfoFlash pstruDownloadPartitionControlInfoFlash,
                                                              int uPartNum, List<PartFile> headers) {
        int part_control_info_len = 0;

        PartFile partFile = headers.get(uPartNum);
        // LoaderDownloadPartitionControlInfoFlash

        //分区描述数据标签
        pstruDownloadPartitionControlInfoFlash.partHeadTag.set((short) Constants.DL_PART_HEAD_TAG);


        if (isHi3798CV200()) {
            pstruDownloadPartitionControlInfoFlash.partNewVer.set(partFile.partitionVersion.get());
            String name = partFile.getPartitionName();
            // A missing or empty name writes a zero name length and no name bytes, so the length
            // is 53 + 4 = 57.
            if (name == null || name.isEmpty()) {
                pstruDownloadPartitionControlInfoFlash.downloadstringLength.set(0);
                pstruDownloadPartitionControlInfoFlash.setDownloadstring_char(null);

                part_control_info_len = 4;
                pstruDownloadPartitionControlInfoFlash.partHeadDataLen.set((short) (53 + part_control_info_len)
                );  //分区描述信息长度(不含本身两字节)
            } else {

                pstruDownloadPartitionControlInfoFlash.downloadstringLength.set(name.length());
                pstruDownloadPartitionControlInfoFlash.setDownloadstring_char(partFile.getPartitionName());


                part_control_info_len = 4 + name.length();

                //分区描述数据长度
                pstruDownloadPartitionControlInfoFlash.partHeadDataLen.set((short) (53 + part_control_info_len)
                );  //分区描述信息长度(不含本身两字节)
            } //end else

            // 分区校验标识
            pstruDownloadPartitionControlInfoFlash.partitionVerifyTag.set(partFile.partitionVerifyTag.get());
        } else {
            // Non-CV200 partitions always declare version 1 and carry no name or verify tag.
            pstruDownloadPartitionControlInfoFlash.partNewVer.set(1);//默认为1

            if (isIs32Bit()) {//32位处理器
                pstruDownloadPartitionControlInfoFlash.partHeadDataLen.set(45);  //分区描述信息长度(不含本身两字节)
            } else {
                //分区描写数据长度
                pstruDownloadPartitionControlInfoFlash.partHeadDataLen.set(53);  //分区描述信息长度(不含本身两字节)
            }

        }

        //分区下载方式，目前都仍然使用flash方式
        pstruDownloadPartitionControlInfoFlash.downloadType.set((short) DownloadMode.MODE_FLASH.ordinal());
        pstruDownloadPartitionControlInfoFlash.reserved.set((short) 0xff);
        //本分区下载数据可以分几个数据报
        pstruDownloadPartitionControlInfoFlash.partDatagramNumber.set((int) partFile.datagramNum.get());
        //本分区下载数据含有多少内容（真正的数据）
        pstruDownloadPartitionControlInfoFlash.partTotalSize.set(partFile.fileSize.get());
        //内容存储的空间大小
        pstruDownloadPartitionControlInfoFlash.partOriSize.set(400);
        //之前存在的版本号开始
        pstruDownloadPartitionControlInfoFlash.partOldVerStart.set(0);
        //之前存在的版本号结束
        pstruDownloadPartitionControlInfoFlash.partOldVerEnd.set(0);
        // Start and end addresses are kept at full width here; fillDownloadPartitionSecContext
        // narrows them to 4 bytes on 32-bit platforms.
        pstruDownloadPartitionControlInfoFlash.setStartAddr(partFile.getBurnAddr());
        //flash类型
        pstruDownloadPartitionControlInfoFlash.uFlashType.set(partFile.uFlashType.get().ordinal());
        //flash索引
        pstruDownloadPartitionControlInfoFlash.lFlashIndex.set(partFile.lFlashIndex.get());
        //flash分区结束地址
        pstruDownloadPartitionControlInfoFlash.setuPartitionEndAddr(partFile.getuPartitionEndAddr());

    }

    // 填充NIT section context
    private static void fillNitSecContext(NitSection pNitSec) {
        // Builds a NIT section holding a network-name descriptor and the code-download descriptor
        // with its cable delivery settings, then the section head and CRC. If the workbench
        // encoding is unsupported it returns early, leaving pNitSec without a buffer.
        DeliverySysDescriptor deliveryDescriptor = new DeliverySysDescriptor();
        NetworkNameDescriptor networkNameDescriptor = new NetworkNameDescriptor();
        CodeDownloadDescriptor codeDownloadDescriptor = new CodeDownloadDescriptor();

        int u32CrcVal = 0;
        //网络名称描述符标签
        networkNameDescriptor.descriptorTag.set(Constants.NETWORK_NAME_DESCRIPTOR);
        try {
            networkNameDescriptor.pString =
                    "Demo Network".getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        // descriptorLen is the encoded byte length of the name, not its char count.
        networkNameDescriptor.descriptorLen.set((networkNameDescriptor.pString).length);
        //填充
        fillCableDeliveryDescriptor(deliveryDescriptor);
        fillCodeDownloadDescriptor(codeDownloadDescriptor);

        //section 头
        pNitSec.stSecHead.tableId.set(Constants.NIT_AID);
        pNitSec.stSecHead.sectionSyntaxIndicator.set(1);
        pNitSec.stSecHead.tableIdExtension.set(1);
        pNitSec.stSecHead.versionNumber.set(g_softwareVersion);
        pNitSec.stSecHead.sectionNumber.set(0);
        pNitSec.stSecHead.lastSectionNumber.set(0);

        codeDownloadDescriptor.setDeliverySysDescriptor(deliveryDescriptor);
        // networkDescriptorLen counts both descriptors including their 2-byte tag and length
        // prefixes.
        pNitSec.networkDescriptorLen.set((int) (2 + networkNameDescriptor.descriptorLen.get()
                + 2 + codeDownloadDescriptor.descriptorLen.get()));
        pNitSec.transportStreamsLen.set(0);
        // len becomes sectionLength, and totalLen = len + 4 follows the rule of the other
        // sections: sectionLength is the buffer length minus the leading zero byte, table id and 2
        // length bytes.
        int len = 2 + pNitSec.networkDescriptorLen.get() + 2
                + pNitSec.transportStreamsLen.get() + 4 + 5;
        pNitSec.stSecHead.sectionLength.set(len);

        int totalLen = len + 3 + 1;   //分段实际使用数据长度

        //分段有效内容数组初始化
        pNitSec.secBufAddr = new byte[totalLen];
        Arrays.fill(pNitSec.secBufAddr, (byte) 0);

        byte[] pTmp = pNitSec.secBufAddr;
        int offset = Constants.SECHEAD_SIZE;
        // The network descriptor length is 12 bits, its top nibble in the low 4 bits of a byte
        // whose upper bits are 0xF; a length of 0x123 gives 0xF1 0x23.
        pTmp[offset++] = (byte) ((0xf0
                + ((pNitSec.networkDescriptorLen.get() & 0xf00) >>> 8)));
        pTmp[offset++] = (byte) (pNitSec.networkDescriptorLen.get() & 0xff);
        pTmp[offset++] = (byte) networkNameDescriptor.descriptorTag.get();
        pTmp[offset++] = (byte) networkNameDescriptor.descriptorLen.get();

        System.arraycopy(networkNameDescriptor.pString, 0,
                pTmp, offset, (int) networkNameDescriptor.descriptorLen.get());
        offset += networkNameDescriptor.descriptorLen.get();
        pTmp[offset++] = (byte) codeDownloadDescriptor.descriptorTag.get();
        pTmp[offset++] = (byte) codeDownloadDescriptor.descriptorLen.get();
        pTmp[offset++] = (byte) ((codeDownloadDescriptor.stbManufacturerId.get() & 0xff00) >>> 8);
        pTmp[offset++] = (byte) (codeDownloadDescriptor.stbManufacturerId.get() & 0xff);
        pTmp[offset++] = (byte) deliveryDescriptor.desTag.get();
        pTmp[offset++] = (byte) deliveryDescriptor.desLen.get();

        offset = putFourByte((int) deliveryDescriptor.fre.get(), pTmp, offset);

        pTmp[offset++] = (byte) (0xff);
        pTmp[offset++] = (byte) (0xf0 | (deliveryDescriptor.fecOuter.get() & 0x0f));
        pTmp[offset++] = (byte) deliveryDescriptor.modulate.get();

        pTmp[offset++] = (byte)
                (((deliveryDescriptor.symrate.get() & 0xff00000) >>> 20));

        pTmp[offset++] = (byte) ((deliveryDescriptor.symrate.get() & 0x0ff0) >>> 4);
        pTmp[offset++] = (byte)
                ((deliveryDescriptor.symrate.get() & 0x000f) << 4
                        | (deliveryDescriptor.fecInner.get() & 0x0f));
        // The 13-bit download PID is split into its top 8 bits, then its low 5 bits shifted above
        // the 3-bit download type; PID 0x1FFF with type 0 gives 0xFF 0xF8.
        pTmp[offset++] = (byte) ((codeDownloadDescriptor.downloadPid.get() & 0x1fe0) >>> 5);
        pTmp[offset++] = (byte) ((codeDownloadDescriptor.downloadPid.get() & 0x1f) << 3 |
                (codeDownloadDescriptor.downloadType.get() & 0x07));
        pTmp[offset++] = (byte) codeDownloadDescriptor.privateDataLen.get();
        pTmp[offset++] = (byte) (codeDownloadDescriptor.keyControl.get());
        //硬件版本
        offset = putFourByte((int) codeDownloadDescriptor.hardwareVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.softwareVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.webbrowserVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.kernelVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.caVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.bootLoaderVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.loaderVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.logoVer.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.serialNumberStart.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.serialNumberEnd.get(), pTmp, offset);
        offset = putFourByte((int) codeDownloadDescriptor.updateDate.get(), pTmp, offset);

        pTmp[offset++] = (byte) codeDownloadDescriptor.stringLen.get();
        memcpy(pTmp, offset, codeDownloadDescriptor.string.get(), codeDownloadDescriptor.stringLen.get());
        offset += codeDownloadDescriptor.stringLen.get();

        // The head is written last over the zeroed first bytes and must precede the CRC, which
        // covers bytes 1 to totalLen - 5.
        fillSecHead(pNitSec.stSecHead, pTmp);
        u32CrcVal = Crc32.compute(pTmp, 1, totalLen - 4 - 1);
        alterU32ToU8(pTmp, totalLen - 4, u32CrcVal);

        pNitSec.secLen.set(totalLen);
    }

    /**
     * Builds the section for partition partIndex: head with section number partIndex + 1, the
     * partition control info from fillDownloadPartitionControlInfoFlash serialized big-endian, and
     * a CRC over everything after the leading zero byte. The buffer is sized from partHeadDataLen,
     * so the bytes written after the head must total partHeadDataLen + 2.
     */
    private static void fillDownloadPartitionSecContext(LoaderDownloadPartitionControl partitionControl,
                                                        int partIndex) {
        //升级数据表的表ID
        int tableId = (g_struFrontend.u8TableID.get());
        LoaderDownloadPartitionControlInfoFlash struDownloadPartitionControlInfoFlash = new LoaderDownloadPartitionControlInfoFlash();

        int sectionHeadLength = Constants.SECHEAD_SIZE;
        int partitionControlInfoFlashLength = 0;
        int u32CRClen = Constants.CRC_SIZE;
        int totalLength = 0;

        //设置section head
        fillDownloadPartitionSecHead(partitionControl.stSecHead, (short) tableId, (short) partIndex);
        //填充分区控制信息
        fillDownloadPartitionControlInfoFlash(struDownloadPartitionControlInfoFlash, partIndex, getPartFiles());

        // The 2 adds the tag and length bytes that partHeadDataLen leaves out.
        partitionControlInfoFlashLength = struDownloadPartitionControlInfoFlash.partHeadDataLen.get() + 2;

        totalLength = sectionHeadLength +    // section head len
                partitionControlInfoFlashLength + u32CRClen;
        partitionControl.secBufAddr = new byte[totalLength];
        Arrays.fill(partitionControl.secBufAddr, (byte) 0);

        //总长度
        partitionControl.secLen.set(totalLength);
        partitionControl.stSecHead.sectionLength.set(totalLength - 4);

        fillSecHead(partitionControl.stSecHead, partitionControl.secBufAddr);

        //设置section内容
        byte[] pu8Temp = partitionControl.secBufAddr;
        int offset = Constants.SECHEAD_SIZE; //跳过section头
        pu8Temp[offset++] = (byte) struDownloadPartitionControlInfoFlash.partHeadTag.get();
        pu8Temp[offset++] = (byte) struDownloadPartitionControlInfoFlash.partHeadDataLen.get();
        pu8Temp[offset++] = (byte) struDownloadPartitionControlInfoFlash.downloadType.get();
        pu8Temp[offset++] = (byte) struDownloadPartitionControlInfoFlash.reserved.get();


        // The datagram count takes 2 bytes, then total size, stored size, old version start and
        // end, and new version take 4 bytes each.
        offset = alterU16ToU8(pu8Temp, offset, (short) (struDownloadPartitionControlInfoFlash.partDatagramNumber.get()));

        int temp = (int) (struDownloadPartitionControlInfoFlash.partTotalSize.get());
        offset = alterU32ToU8(pu8Temp, offset, temp);
        temp = (int) (struDownloadPartitionControlInfoFlash.partOriSize.get());
        offset = alterU32ToU8(pu8Temp, offset, temp);
        temp = (int) (struDownloadPartitionControlInfoFlash.partOldVerStart.get());
        offset = alterU32ToU8(pu8Temp, offset, temp);
        temp = (int) (struDownloadPartitionControlInfoFlash.partOldVerEnd.get());
        offset = alterU32ToU8(pu8Temp, offset, temp);
        temp = (int) (struDownloadPartitionControlInfoFlash.partNewVer.get());
        offset = alterU32ToU8(pu8Temp, offset, temp);
        //如果是32bit平台则按32 bit 否则按64 bit
        if (isIs32Bit()) {
            //for 32bit
            offset = alterU32ToU8(pu8Temp, offset, (int) (struDownloadPartitionControlInfoFlash.getStartAddr()));
        } else {
            offset = alterU64ToU8(pu8Temp, offset, struDownloadPartitionControlInfoFlash.getStartAddr());
        }

        // Only CV200 writes the partition name after its 2-byte length; other platforms write a
        // zero length.
        if (isHi3798CV200()) {
            int length = struDownloadPartitionControlInfoFlash.downloadstringLength.get();
            if (length == 0) {
                offset = alterU16ToU8(pu8Temp, offset, (short) 0);
            } else {
                // 字长和实际长度一样
                offset = alterU16ToU8(pu8Temp, offset, (short) (length));
                String name = struDownloadPartitionControlInfoFlash.getDownloadstring_char();
                short len = (short) name.length();

                try {
                    // The name is encoded with the charset named by the FILEENCODING system
                    // property; if that charset is unsupported the bytes stay zero but offset
                    // still advances by len.
                    memcpy(pu8Temp, offset, name.getBytes(System.getProperty(Constants.FILEENCODING)), len);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                offset += len;
            }

        } else {
            offset = alterU16ToU8(pu8Temp, offset, (short) 0);
        }

        pu8Temp[offset++] = (byte) 1;
        offset = alterU16ToU8(pu8Temp, offset, (short) 16);

        temp = (int) struDownloadPartitionControlInfoFlash.uFlashType.get();
        offset = alterU32ToU8(pu8Temp, offset, temp); //flash类型

        temp = (int) (struDownloadPartitionControlInfoFlash.lFlashIndex.get());  //flash Index
        offset = alterU32ToU8(pu8Temp, offset, temp);

        // The end address width follows is32Bit like the start address, 4 or 8 bytes.
        if (isIs32Bit()) {
            //for 32 bit
            offset = alterU32ToU8(pu8Temp, offset, (int) (struDownloadPartitionControlInfoFlash.getuPartitionEndAddr()));
        } else {
            offset = alterU64ToU8(pu8Temp, offset, (struDownloadPartitionControlInfoFlash.getuPartitionEndAddr()));
        } //分区结束地址

        if (isHi3798CV200()) {
            // CV200 appends the verify tag as a 4-byte field with only its low byte set.
            offset = alterU32LowToU8(pu8Temp, offset, (int) (struDownloadPartitionControlInfoFlash.partitionVerifyTag.get()));
        }
        // CRC over bytes 1 to the end of the body, stored in the last 4 bytes.
        int u32CrcVal = Crc32.compute(partitionControl.secBufAddr, 1, totalLength - u32CRClen - 1);
        //Crc校验
        alterU32ToU8(partitionControl.secBufAddr, (totalLength - u32CRClen), u32CrcVal);
    }

    // 填充DownloadControlSec section
    private static void fillDownloadControlSecContext(LoaderDownloadControl pstruDownloadControl) {
        // Builds the control section: fixed head, the download info fields big-endian, the
        // hardware name, and the partition-info block from fillDownloadControlDownInfo copied as
        // is, then a CRC. The block's byte length is not kept anywhere, so it is rebuilt here from
        // the block's own partition count and description length bytes.
        int u32TotleLen = 0;
        LoaderDownloadInfo struDownloadInfo = new LoaderDownloadInfo();
        int u32SecHeadLen = Constants.SECHEAD_SIZE;
        int u32CrcLen = Constants.CRC_SIZE;
        int u32ParLen = 0, u32CrcVal = 0;

        //设置含section head
        fillDownloadControlSecHead(pstruDownloadControl.stSecHead);
        //DownloadInfo
        fillDownloadControlDownInfo(struDownloadInfo);

        if (isHi3798CV200()) {
            // The partition count byte sits at index 6, after tag, length and the 4-byte total; 10
            // covers tag 1, length 1, total 4, count 1, reserved 1 and descriptor length 2, so
            // u32ParLen now points at the description length byte. With 3 partitions on 32-bit
            // that is 14 × 3 + 10 = 52.
            u32ParLen = 18 * struDownloadInfo.downloadPartInfo[6];
            u32ParLen += 10;
        } else if (isIs32Bit()) {
            u32ParLen = 14 * struDownloadInfo.downloadPartInfo[6];
            u32ParLen += 10;
        } else {
            // On 64-bit the total is 8 bytes, moving the count to index 10 and the fixed part to
            // 14 bytes.
            u32ParLen = 14 * struDownloadInfo.downloadPartInfo[10];
            //64 bit多了个download_addr_ddr的4个字节
            u32ParLen += 14;
        }

        // 描述字符串长度 + 1字节长度 + 11字节保留字段 + 4字节CRC
        u32ParLen += (struDownloadInfo.downloadPartInfo[u32ParLen] + 1
                + 11 + 4);


        // After adding the description, its length byte, the 11-byte reserved block and the 4-byte
        // block CRC, u32ParLen is the full block length: 52 above with a 20-byte description gives
        // 52 + 20 + 16 = 88. The total adds the head, downloadInfoLen with its 2 tag and length
        // bytes, the block and the section CRC.
        u32TotleLen = (int) (u32SecHeadLen + struDownloadInfo.downloadInfoLen.get() + u32ParLen + 2L + u32CrcLen);

        pstruDownloadControl.secBufAddr = new byte[u32TotleLen];
        Arrays.fill(pstruDownloadControl.secBufAddr, (byte) 0);

        //总长度
        pstruDownloadControl.secLen.set(u32TotleLen);
        pstruDownloadControl.stSecHead.sectionLength.set(u32TotleLen - 4);
        fillSecHead(pstruDownloadControl.stSecHead, pstruDownloadControl.secBufAddr);

        //Informaton
        byte[] pu8Temp = pstruDownloadControl.secBufAddr;
        int offset = u32SecHeadLen;


        // This write order fixes the layout: tag, length, manufacturer, hardware and software
        // versions, table id, key control, serial range, date, the five optional versions, then
        // the hardware name.
        pu8Temp[offset++] = (byte) struDownloadInfo.downloadInfoTag.get();
        pu8Temp[offset++] = (byte) struDownloadInfo.downloadInfoLen.get();

        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.stbManufacturerId.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.hardwareVer.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.softwareVer.get());
        pu8Temp[offset++] = (byte) struDownloadInfo.downloadTableId.get();
        pu8Temp[offset++] = (byte) struDownloadInfo.keyControl.get();
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.serialNumberStart.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.serialNumberEnd.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.downloadDate.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.webBrowserVer.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.kernelVer.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.caVer.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.bootLoaderVer.get());
        offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.loaderVer.get());
        pu8Temp[offset++] = (byte) struDownloadInfo.hardwareStringLen.get();

        System.arraycopy(struDownloadInfo.hardwareStringDescriptor, 0, pu8Temp, offset, struDownloadInfo.hardwareStringLen.get());
        offset += struDownloadInfo.hardwareStringLen.get();

        // Copies exactly u32ParLen bytes of the block, which ends with its own CRC; the section
        // CRC follows in the last 4 bytes.
        System.arraycopy(struDownloadInfo.downloadPartInfo, 0, pu8Temp, offset, u32ParLen);

        u32CrcVal = Crc32.compute(pstruDownloadControl.secBufAddr, 1, u32TotleLen - u32CrcLen - 1);
        //Crc校验
        alterU32ToU8(pstruDownloadControl.secBufAddr, (u32TotleLen - u32CrcLen), u32CrcVal);
        //分段实际使用数据长度
        pstruDownloadControl.secLen.set(u32TotleLen);
    }

    /**
     * Copies the string's chars as single bytes, keeping only each char's low 8 bits, and never
     * more than the string's length even when len is larger.
     */
    private static void memcpy(byte[] pTmp, int offset, String string,
                               long len) {
        if (len > string.length()) len = string.length();
        for (int i = 0; i < len; i++) {
            pTmp[offset++] = (byte) string.charAt(i);
        }
    }

    /**
     * Creates one PartFile per input, in order, and starts a build's shared state: a fresh magic
     * number and the chained CRC seeded with 0xFFFFFFFF. Sections are DL_DATA_LEN bytes and 8
     * sections make a datagram, both rounded up: 17 full sections plus 100 bytes give sectionNum
     * 18, lastSectionLength 100 and datagramNum 3. An empty file gives 0 sections and 0 datagrams,
     * so createPackage writes no data sections for it.
     */
    private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) throws HiLoaderException {
        // 每次构造ts都随机一个不同的32位的magic number
        g_u32DataMagicNum = HisiTsPackageBuilder.getRandomU32();
        g_u32DataCrc = 0xFFFFFFFF;
        List<PartFile> headers = new ArrayList<PartFile>(files.size());
        for (int i = 0; i < files.size(); i++) {
            PartFile partFile = new PartFile();
            headers.add(partFile);
            partFile.init(files.get(i));

            //文件长度 以字节为单位
            long fileLength = new File(partFile.fileName).length();
            // An exact multiple of DL_DATA_LEN leaves lastSectionLength at a full section.
            long lastSectionLength = Constants.DL_DATA_LEN;
            long sectionNum = fileLength / Constants.DL_DATA_LEN;

            if ((0 != fileLength % Constants.DL_DATA_LEN)) {
                lastSectionLength = fileLength % Constants.DL_DATA_LEN;
                sectionNum += 1;
            }

            //数据报个数
            long datagramNum;
            if ((sectionNum % 8) == 0) {
                datagramNum = sectionNum / 8;
            } else {
                datagramNum = sectionNum / 8 + 1;
            }

            partFile.setLastDiagramDataLength(lastSectionLength);
            partFile.datagramNum.set(datagramNum);
            partFile.setSectionNum(sectionNum);

            try {
                // Crc32.compute returns the file's own CRC first and the running CRC second; the
                // running value seeds the next file, so the final chained CRC depends on file
                // order.
                int[] crc = Crc32.compute(partFile.fileName, g_u32DataCrc);
                partFile.crcValue.set(crc[0]);
                g_u32DataCrc = crc[1];
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
            }
        }
        return headers;
    }

    @Override
    public IStatus createPackage(List<UpgradeFileInfo> fileInfoList, SsuUpgradeInfo info,
                                 SsuPackageOptions packageOtions, String tsFileName, IProgressMonitor monitor)
            throws IOException, HiLoaderException {

        return null;
    }
}
