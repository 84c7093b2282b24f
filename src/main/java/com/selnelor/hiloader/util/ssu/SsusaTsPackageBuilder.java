/*
 * Builds a system software update transport stream in two passes. First, the upgrade image is
 * turned into a DSM-CC carousel. If the image is over a size limit it is split into pieces first.
 * Each piece becomes a module, and its DSI, DII and DDB sections are packed into 188-byte packets
 * in a ".temp" file. Second, an existing stream is scanned for its PAT, SDT, NIT and PMT, then
 * copied to the final path in 22-packet chunks. During the copy the NIT and one service's PMT are
 * rebuilt with update descriptors, and carousel chunks are interleaved at a fixed stride.
 * Versions, serials, group id and part data reach the section builders through static fields that
 * createPackage sets first.
 */
package com.selnelor.hiloader.util.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.Builder;
import com.selnelor.hiloader.struct.CableMode;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.DbFrontEnd;
import com.selnelor.hiloader.struct.HeadTsPacket;
import com.selnelor.hiloader.struct.PartFile;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.CompatibilityDescriptor;
import com.selnelor.hiloader.struct.ssu.DDBSections;
import com.selnelor.hiloader.struct.ssu.DSMCCMessageHeader;
import com.selnelor.hiloader.struct.ssu.DSMCCSectionHead;
import com.selnelor.hiloader.struct.ssu.DSMCC_SectionInfo;
import com.selnelor.hiloader.struct.ssu.GroupInfoIndication;
import com.selnelor.hiloader.struct.ssu.ModuleDescription;
import com.selnelor.hiloader.struct.ssu.SsuConstants;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SubCompatibilityDescriptor;
import com.selnelor.hiloader.util.Crc32;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.HiLoaderException;
import com.selnelor.hiloader.util.RandomFileOutputStream;
import com.selnelor.hiloader.util.StringUtil;
import com.selnelor.hiloader.views.HiLoaderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

@SuppressWarnings({ "unused", "restriction" })
public class SsusaTsPackageBuilder implements Builder {
    
    public static final String UPGRADE_FILE_NAME = "packer.ts";

    // Static accessors for the shared packaging state. Because the fields are static, their values
    // outlive a single build and are seen by every builder instance.
    public static long getG_u32DataTotalLen() {
        return g_u32DataTotalLen;
    }

    public static void setG_u32DataTotalLen(long g_u32DataTotalLen) {
        SsusaTsPackageBuilder.g_u32DataTotalLen = g_u32DataTotalLen;
    }

    // Sum of the lengths of all part files. fillFileDataStruct rebuilds it, and
    // construct_GroupInfoIndication writes it as each group's size in the DSI.
    private static long g_u32DataTotalLen = 0;
    // Default models of 1. Only the V1.4.1 path copies the models from the upgrade info, and only
    // that path writes them into the DSI compatibility entries.
    private static long g_HardwareModel = 1;//0x0001
    private static long g_softwareModel = 1;//0x0001
    // Outside V1.4.1 mode, the upper 16 bits of this version serve as the hardware model in the
    // DSI and the lower 16 bits as the version.
    private static long g_HardwareVersion = 1;
    // Running CRC chained through every part file. fillFileDataStruct seeds it with 0xffffffff and
    // feeds each file's result into the next file's computation.
    private static int g_u32DataCrc = 0;
    // Download group id narrowed to 16 bits. It is the DII transaction id and the group id in
    // every DSI group description.
    private static short g_u32GroupId = 0;
    
    public static short getG_u32GroupId() {
        return g_u32GroupId;
    }

    public static void setG_u32GroupId(short g_u32GroupId) {
        SsusaTsPackageBuilder.g_u32GroupId = g_u32GroupId;
    }

    public static int getG_u32DataCrc() {
        return g_u32DataCrc;
    }

    public static void setG_u32DataCrc(int g_u32DataCrc) {
        SsusaTsPackageBuilder.g_u32DataCrc = g_u32DataCrc;
    }


    // Software version. Outside V1.4.1 mode it is split the same way as the hardware version: the
    // upper half is the model and the lower half the version.
    private static long g_softwareVersion = 0x01010101;    

    public static long getG_softwareVersion() {
        return g_softwareVersion;
    }

    public static void setG_softwareVersion(long g_softwareVersion) {
        SsusaTsPackageBuilder.g_softwareVersion = g_softwareVersion;
    }
    
    // Manufacturer id. Its low 24 bits become the specifier data of each of the four DSI
    // compatibility entries.
    private static long g_FactoryIdFlag = 3;
    
    public static long getG_FactoryIdFlag() {
        return g_FactoryIdFlag;
    }

    public static void setG_FactoryIdFlag(long g_FactoryIdFlag) {
        SsusaTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
    }


    public static long getG_HardwareModel() {
        return g_HardwareModel;
    }

    public static void setG_HardwareModel(long g_HardwareModel) {
        SsusaTsPackageBuilder.g_HardwareModel = g_HardwareModel;
    }

    public static long getG_softwareModel() {
        return g_softwareModel;
    }

    public static void setG_softwareModel(long g_softwareModel) {
        SsusaTsPackageBuilder.g_softwareModel = g_softwareModel;
    }

    public static long getG_HardwareVersion() {
        return g_HardwareVersion;
    }

    public static void setG_HardwareVersion(long g_HardwareVersion) {
        SsusaTsPackageBuilder.g_HardwareVersion = g_HardwareVersion;
    }

    
    // Start of the serial range. The DSI writes it as two 16-bit halves in its third compatibility
    // entry.
    private static long g_start_sn = 0;//0x00000000
    
    public static long getG_start_sn() {
        return g_start_sn;
    }

    public static void setG_start_sn(int g_start_sn) {
        SsusaTsPackageBuilder.g_start_sn = g_start_sn;
    }
    
    // The int literal 0xffffffff equals -1, so this field starts at -1 rather than 4294967295.
    // When split into 16-bit halves for the DSI, both halves come out as 0xFFFF.
    private static long g_end_sn = 0xffffffff;

    public static long getG_end_sn() {
        return g_end_sn;
    }

    public static void setG_end_sn(long g_end_sn) {
        SsusaTsPackageBuilder.g_end_sn = g_end_sn;
    }
    
    
    // Continuity counter for the carousel PID. The DSI, DII and DDB packets all share it, so their
    // counters run on in one sequence.
    private int count = 0;
    // Separate continuity counters for the rebuilt NIT, the rebuilt PMT and the UNT, since each is
    // sent on its own PID.
    private int countNit=0;
    private int countPmt=0;
    private int countUnt=0;
    // Front-end settings created fresh by each createPackage call. Its TS PID becomes the carousel
    // PID, and its group id becomes g_u32GroupId.
    private static DbFrontEnd g_struFrontend;
    // Per-module descriptors from fillFileDataStruct. construct_DIISection reads this list for
    // every module, so it must be set before the first DII is built.
    private static List<PartFile> g_struPartFile;
    // Module count, narrowed to a short by setG_ulPartNum. It bounds the DII module loop and the
    // DII message length.
    private static short g_ulPartNum;


    public static DbFrontEnd getG_struFrontend() {
        return g_struFrontend;
    }

    public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
        SsusaTsPackageBuilder.g_struFrontend = g_struFrontend;
    }

    public static List<PartFile> getG_struPartFile() {
        return g_struPartFile;
    }

    public static void setG_struPartFile(List<PartFile> g_struPartFile) {
        SsusaTsPackageBuilder.g_struPartFile = g_struPartFile;
    }

    public static short getG_ulPartNum() {
        return g_ulPartNum;
    }

    public static void setG_ulPartNum(int g_ulPartNum) {
        SsusaTsPackageBuilder.g_ulPartNum = (short) g_ulPartNum;
    }
    
    private static final int SIZE_OF_U16 = 2;
    public static final int HI_MAGICNUM_SIZE = 4;

    // Staging area for one packetized section. The array forms of fillTsPackage build header and
    // payload packets here, and the caller then writes the used prefix to the file in one call.
    private byte[] tempByte = new byte[6144];
    
    // SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) = 2 * 92 = 184 bytes, the payload room of a packet after
    // its 4-byte header. createPackage fills it with 0xFF, and it supplies the stuffing after the
    // last bytes of each section.
    byte[] tsBuf = new byte[SIZE_OF_U16 * (188/SIZE_OF_U16 - 2)];
    /*SDT pid and table id*/
    public static final int SDTPID = 0x0011;
    public static final int SDTTABLEID = 0x42;
    public static final int PATPID = 0;
    public static final int PATTABLEID = 0;
    // PAT offsets within a whole packet. Byte 7 is the low byte of section_length. Entries start
    // at byte 13, so the first entry's PID bytes are 15 and 16. PATNOPROGRAMSLEN is the 9 bytes
    // section_length counts besides the entries, and PATSINGLEPROGRAMLEN is the 4 bytes per entry.
    public static final int PATSECTIONLENINDEX = 7;
    public static final int STARTINDEXPATPROGRAMID = 8+7;
    public static final int ENDINDEXPAATPROGRAMID = 16;
    public static final int STARTPATPROGRAMIDOFFSET = 8;
    public static final int PATNOPROGRAMSLEN = 9;
    public static final int PATSINGLEPROGRAMLEN = 4;
    public static final int NITPID = 0x0010;
    public static final int NITTABLEID = 0x40;
    // table_id sits at byte 5, after the 4-byte packet header and a one-byte pointer_field.
    public static final int TABELINDEX = 5;
    public static final int STARTINDICATORINDEX = 1;
    public static final int STARTINDICATOR = 4;
    public static final int SECTIONSYNTAXINDICATORINDEX = TABELINDEX + 1;
    public static final int CURRENTNEXTINDICATORINDEX = SECTIONSYNTAXINDICATORINDEX + 4;
    public static final int PMTTABLEID = 2;
    public static final int PMTPIDMIN = 32;
    // PIDs above 8190 skip all table checks and are copied as they are. This covers the
    // null-packet PID 0x1FFF.
    public static final int PMTPIDMAX = 8190;
    public static final int CURRENTNEXTINDICATOR = -1;
    public static final int SECTIONSYNTAXINDICATOR = -5;
    // Mask for the five PID bits carried in the low part of header byte 1.
    private static final int PIDHIGH = 0x1F;
	
    // The first packet found of each table in the source stream. createETSITSProtocol reads its
    // ids from fixed offsets in these 188-byte copies.
    private byte[] validSDT = new byte[getTempByteLength()];
    private byte[] validNIT = new byte[getTempByteLength()];
    private byte[] validPMT = new byte[getTempByteLength()];
    // Reassembly buffers for a PMT or NIT section that spans several packets. The start packet is
    // copied whole, header included, and later packets append only their 184-byte payload.
    byte[] pTmpPMT = new byte[4096];
    byte[] pTmpNIT = new byte[4096];
    // PMT PIDs taken from the PAT. isPMT matches only against this list, so no PMT can be
    // recognized until the PAT has been parsed.
    List<Integer> listPAT = new ArrayList<Integer>();
    // Ids recovered from the SDT, NIT and PMT and written into the new NIT descriptor. service_id
    // also decides which PMT gets new entries.
    private long transport_stream_id = 0;
    private long original_network_id = 0;
    private long service_id = 0;
    // Each flag is set on the first match of its table, and nothing here clears them. A builder
    // that scans a second stream therefore keeps the tables saved from its first one.
    private boolean isExistPAT = false;
    private boolean isExistSDT = false;
    private boolean isExistNIT = false;
    private boolean isExistPMT = false;
	

    // True while a NIT longer than one packet is being gathered in pTmpNIT. nitLength counts the
    // bytes gathered so far, including the start packet's header.
    private boolean isFirstNIT = false;
    private int nitLength = 0;
    
    // Same bookkeeping as the NIT fields, for the chosen service's PMT held in pTmpPMT.
    private int pmtLength = 0;
    private boolean isFirstPMT = false;
    
    // Number of carousel passes still to be inserted. It is set from the package options, and
    // insertUpgradeFile lowers it each time it wraps back to chunk 0.
    private int numberUpgradeFile = 1;
    
    // Packs a 4-byte header at destPos. Byte 0 is the sync byte. Byte 1 holds the error, start and
    // priority flags in its top three bits, with the top five PID bits below them. Byte 2 is the
    // low PID byte, and byte 3 holds scrambling, adaptation-field control and the 4-bit continuity
    // counter. For PID 0x0010 with the start flag set, bytes 1 and 2 come out as 0x40 and 0x10.
    private static void construct_TsHead( byte[] out ,HeadTsPacket pstrHeadTsPak,int destPos) throws HiLoaderException{
         byte headBuf[] = new byte[4];

         headBuf[0] = (byte) (pstrHeadTsPak.synByte.get());
         headBuf[1] = (byte) ((0      |
                                       pstrHeadTsPak.transportErrorIndicator.get()<<7|
                                       pstrHeadTsPak.payloadUnitStartIndicator.get()<<6|
                                       pstrHeadTsPak.transportPriority.get()<<5 |
                                       ((pstrHeadTsPak.pid.get()>>>8)&PIDHIGH))&0xFF);
                                       
         headBuf[2] = (byte)(pstrHeadTsPak.pid.get()&0XFF);
         headBuf[3] = (byte) ((0 |
                                      pstrHeadTsPak.transportScramblingControl.get()<<6|
                                      pstrHeadTsPak.adaptationFieldControl.get()<<4|
                                      (pstrHeadTsPak.continuityCounter.get()))&0XFF);
         writeByte(headBuf ,0 ,out ,destPos ,headBuf.length);
         
    }
    
    // Header templates reused for every packet. The first is for the carousel PID, the second gets
    // its PID per call for NIT or PMT packets, and the third is fixed to the UNT PID.
    HeadTsPacket strHeadTsPak = new HeadTsPacket();
    HeadTsPacket nitHeadTsPak = new HeadTsPacket();
    HeadTsPacket untHeadTsPak = new HeadTsPacket();
    DSMCC_SectionInfo stNITSection = new DSMCC_SectionInfo();

    public IStatus createPackageOptions(List<UpgradeFileInfo> list, UpgradeInfo upInfo,
                    SsuPackageOptions packageOtions, String strFilePathName, IProgressMonitor monitor)
                                    throws IOException, HiLoaderException {
        return null;
    }

    @Override
    public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
                    UpgradeInfo info, String tsFileName, IProgressMonitor monitor)
                                    throws IOException, HiLoaderException {
        return null;
    }

    // Expects exactly two files: the source stream first and the upgrade image second; any other
    // count returns CANCEL_STATUS. It builds the carousel into PathName + ".temp", then hands off
    // to insertDate, which writes PathName and removes the temp file. Cancel checks along the way
    // delete the partial outputs and return CANCEL_STATUS.
    @Override
    @SuppressWarnings({ "deprecation", "resource", "hiding" })
    public IStatus createPackage(List<UpgradeFileInfo> oldlist,
                    SsuUpgradeInfo upInfo, SsuPackageOptions packageOtions,
                    String PathName, IProgressMonitor monitor)
                    throws IOException, HiLoaderException {
        String strFilePathName = PathName + ".temp";
        monitor.setTaskName("Analysis of the part file");
        
        if(oldlist.size() != 2){
            return 	Status.CANCEL_STATUS;
        }
        
        monitor.setTaskName("Validate upgrade file list..");
        if(monitor.isCanceled()){
            FileUtil.deleteFile(strFilePathName);
        }
        
        FileHelper.addFileLenth(oldlist);
        UpgradeFileInfo info = oldlist.get(1);
        int updateLength = info.getFileLength();
        List<UpgradeFileInfo> list = new ArrayList<UpgradeFileInfo>();
        
        // An image above the single-partition limit is cut into ceiling(length / limit) pieces.
        // With a limit of 100 and an image of 250 bytes, that gives 3 pieces of 100, 100 and 50
        // bytes. Splitting requires length > limit, so it always produces at least two pieces.
        if (updateLength > SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES) {
            int tempUpdataFileNumber = updateLength % SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES == 0 ? updateLength
                            / SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES
                            : (updateLength / SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES) + 1;
            String updateFileName = info.getFileName();
            RandomAccessFile updateFileRandomAccessFile = null;
            RandomFileOutputStream tempUpdateFile = null;
            long pos = 0;
            // pos carries over from piece to piece, so piece i resumes where piece i-1 stopped,
            // even though the source file is reopened for each piece.
            for (int i = 0; i < tempUpdataFileNumber; i++) {
                try {
                    int totalLength = SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES;
                    if (i == (tempUpdataFileNumber - 1)) {
                        totalLength = (updateLength - SsuConstants.MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES
                                        * (tempUpdataFileNumber - 1));
                    }
                    updateFileRandomAccessFile = new RandomAccessFile(new File(
                                    updateFileName), "r");
                    // Each piece is written next to the image under its name plus the piece index,
                    // such as image.bin0 and image.bin1. The cleanup after packaging deletes them
                    // again.
                    String updateTempFileName = updateFileName + i;
                    tempUpdateFile = newOutputStream(updateTempFileName);
                    UpgradeFileInfo tempInfo = new UpgradeFileInfo();
                    tempInfo.setFileName(updateTempFileName);
                    tempInfo.setFileLength(totalLength);
                    list.add(tempInfo);
                    
                    // A piece is copied in TEMP_BLOCK_SIZE blocks, plus one shorter block for any
                    // remainder. The seek before each read puts the file at pos, and pos advances
                    // by the size of the block just counted.
                    long byteNumber = totalLength / SsuConstants.TEMP_BLOCK_SIZE;
                    long lastByteLength = totalLength- (byteNumber * SsuConstants.TEMP_BLOCK_SIZE);
                    if (lastByteLength != 0) {
                        byteNumber = byteNumber + 1;
                    }
                    byte[] tempData = new byte[40660];
                    for (int j = 0; j < byteNumber; j++) {
                        updateFileRandomAccessFile.seek(pos);
                        if (j == (byteNumber - 1) && lastByteLength > 0) {
                            // The final partial block gets a buffer of exactly the remaining size,
                            // so the read takes only the bytes left in this piece.
                            tempData = new byte[(int) lastByteLength];
                            pos += lastByteLength;
                        } else {
                            pos += SsuConstants.TEMP_BLOCK_SIZE;
                        }
                        int readLength = updateFileRandomAccessFile.read(
                                        tempData, 0, tempData.length);
                        tempUpdateFile.write(tempData, 0, readLength);
                        tempUpdateFile.flush();
                    }
                    if(monitor.isCanceled()){
                        FileUtil.deleteFile(strFilePathName);
                        return Status.CANCEL_STATUS;
                    }
                } finally {
                    // Runs for every piece, even on failure, and closes both streams. If the run
                    // was cancelled, it also deletes the temp and final outputs.
                    try {
                        if (updateFileRandomAccessFile != null) {
                            updateFileRandomAccessFile.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (tempUpdateFile != null) {
                            tempUpdateFile.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(monitor.isCanceled()){
                        FileUtil.deleteFile(strFilePathName);
                        FileUtil.deleteFile(PathName);
                    }
                }
                
            }
        }else{
            // An image within the limit is used as it stands, as the only module.
            list.add(oldlist.get(1));
        }
        
        int number = list.size();
        // Work units: 100 per module (20 when the module starts plus 80 for its sub-monitor), 5 +
        // 5 + 10 before the loop, and 20 in the finally. One module therefore totals 140.
        monitor.beginTask("Analysis of the part file", 100*number+20+20);
        
        // Only V1.4.1 mode copies the models. In other modes, construct_GroupInfoIndication
        // derives them from the upper halves of the versions.
        if(HiLoaderView.isETSITS102006V141() ){
            setG_softwareModel(upInfo.getSoftwareMode());
            setG_HardwareModel(upInfo.getHardwareMode());
        }
        setG_softwareVersion(upInfo.getSoftwareVersion());
        setG_FactoryIdFlag(upInfo.getManufacturerId());
        setG_HardwareVersion(upInfo.getHardwareVersion());
        setG_start_sn(upInfo.getStartSn());
        setG_end_sn(upInfo.getEndSn());
        
        
        // Frequency, symbol rate and modulation are fixed values. The download PID becomes the
        // carousel PID, and the download group id becomes the group id, narrowed to 16 bits.
        setG_struFrontend(new DbFrontEnd());
        getG_struFrontend().u32Frequency.set(SsuConstants.FREQUENCY);
        getG_struFrontend().u32SymbolRate.set(SsuConstants.SYMBOLRATE);
        getG_struFrontend().enModulation.set(CableMode.valueOf(2));
        getG_struFrontend().u16TsPID.set(upInfo.getDownloadPid());
        getG_struFrontend().u16GroupID.set(upInfo.getDownloadGroupId());
        setG_u32GroupId((short)getG_struFrontend().u16GroupID.get());
        
        if(monitor.isCanceled()){
            FileUtil.deleteFile(strFilePathName);
            return Status.CANCEL_STATUS;
        }

        monitor.worked(5);
        
        int lenDatagram = 0;
        int lenPartInfo= 0;
        int lenDownloadCtrl= 0;
        int pTempOffset = 0;
        
        DSMCC_SectionInfo stDSISection = new DSMCC_SectionInfo();
	    DSMCC_SectionInfo stDIISection = new DSMCC_SectionInfo();
        
        int dataGramIndex = 0;
        
        // Every packet carries payload only (adaptation_field_control 1), with no scrambling and
        // no error flag. fillTsPackage sets the start flag per packet.
        strHeadTsPak.synByte.set(Constants.SYS_BYTE);
        strHeadTsPak.transportErrorIndicator.set(0);
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        strHeadTsPak.transportPriority.set(0);
        strHeadTsPak.transportScramblingControl.set(0);
        strHeadTsPak.adaptationFieldControl.set(1);
        
        nitHeadTsPak.synByte.set(Constants.SYS_BYTE);
        nitHeadTsPak.transportErrorIndicator.set(0);
        nitHeadTsPak.payloadUnitStartIndicator.set(1);
        nitHeadTsPak.transportPriority.set(0);
        nitHeadTsPak.transportScramblingControl.set(0);
        nitHeadTsPak.adaptationFieldControl.set(1);
        nitHeadTsPak.pid.set(NITPID);
        
        untHeadTsPak.synByte.set(Constants.SYS_BYTE);
        untHeadTsPak.transportErrorIndicator.set(0);
        untHeadTsPak.payloadUnitStartIndicator.set(1);
        untHeadTsPak.transportPriority.set(0);
        untHeadTsPak.transportScramblingControl.set(0);
        untHeadTsPak.adaptationFieldControl.set(1);
        untHeadTsPak.pid.set(Constants.UNT_PID);
        
        /**将空的内容填充**/
        Arrays.fill(tsBuf, (byte)0xff);
        // newOutputStream removes any old temp file first, and returns null when the path cannot
        // be written.
        RandomFileOutputStream tempFp = newOutputStream(strFilePathName);
        if(tempFp==null){
            return Status.CANCEL_STATUS;
        }
                
        try{
        monitor.worked(5);
    	monitor.setTaskName("Compute all of part file crc");
        
        /*计算CRC*/
    	setG_struPartFile(fillFileDataStruct(list));
        // The module descriptors stored just above, and their count stored here, must be in place
        // before the loop, because construct_DIISection reads both statics.
        setG_ulPartNum(getG_struPartFile().size());
        
        monitor.setTaskName("Package Part file..");
        if(monitor.isCanceled()){
            FileUtil.deleteFile(strFilePathName);
            return Status.CANCEL_STATUS;
        }
        monitor.worked(10);
        
        
        
        /***将文件进行填充,每个文件做一次*/
        for (int partIndex = 0; partIndex < getG_ulPartNum(); partIndex++) {
            if(monitor.isCanceled()){
                FileUtil.deleteFile(strFilePathName);
                return Status.CANCEL_STATUS;
            }
            PartFile partFile = getG_struPartFile().get(partIndex);
            // values holds the block count, the last block's length and the datagram count.
            // fillFileDataStruct sets the first and third to the same number.
            long[] values = new long[] { partFile.getSectionNum(),partFile.getLastDiagramDataLength(), partFile.datagramNum.get() };
            // Every carousel packet of every module is sent on the download PID held by the front
            // end.
            strHeadTsPak.pid.set(getG_struFrontend().u16TsPID.get());
            monitor.worked(20);
            long u16DataGramNum =  values[0];
            
            SubProgressMonitor subProgressMonitor = null;
            try{
                subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
                subProgressMonitor.beginTask("", (int)(u16DataGramNum));
                subProgressMonitor.setTaskName("Package all information to ts file...");
                /**进行填充每一个section*/
                for (dataGramIndex= 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
                    if(monitor.isCanceled()){
                        FileUtil.deleteFile(strFilePathName);
                        return Status.CANCEL_STATUS;
                    }
                    
                    // Before DDB blocks 0, 100, 200 and so on, fresh DSI and DII sections are each
                    // written twice, so a module of 250 blocks carries three such groups. They
                    // advance the same continuity counter as the DDB packets that follow.
                    if (dataGramIndex % 100 ==0) {
                        /*fill DSI section*/
                        construct_DSISection(stDSISection);
                        // pTempOffset stays 0 for both control sections, so the stream form of
                        // fillTsPackage reads each one from its first byte.
                        byte[] pTmp = stDSISection.pSectionBuff;
                        pTempOffset = 0;
                        lenDownloadCtrl = (stDSISection.buffLength.get());
                        for (int i = 0; i < 2; i++) {
                            if (monitor.isCanceled()) {
                                FileUtil.deleteFile(strFilePathName);
                                return Status.CANCEL_STATUS;
                            }
                            count = fillTsPackage(tempFp, strHeadTsPak, pTmp,pTempOffset, lenDownloadCtrl, count, tsBuf);
                        }
                        construct_DIISection(stDIISection,upInfo);
                        pTmp = stDIISection.pSectionBuff;
                        lenPartInfo = (stDIISection.buffLength.get());
                        /*填充到文件，每次填充两个*/
                        for (int i = 0; i < 2; i++) {
                            if (monitor.isCanceled()) {
                                FileUtil.deleteFile(strFilePathName);
                                return Status.CANCEL_STATUS;
                            }
                            count = fillTsPackage(tempFp, strHeadTsPak, pTmp,pTempOffset, lenPartInfo, count, tsBuf);
                        }
                    }
                    // Each block becomes one DDB section, built from the module file at block
                    // index * BLOCK_SIZE and packetized into tempByte.
                    DDBSections stDDBSections = new DDBSections();
                    loadingDDBSectionData(stDDBSections,partFile,partIndex,dataGramIndex,values);
           
                    byte[] pTmp = stDDBSections.pDDBSection[0].pSectionBuff;
                    pTempOffset = 0;
                    lenDatagram = (stDDBSections.pDDBSection[0].buffLength.get());
                    
                    /*fill data to bin file*/
                    int[] temp = fillTsPackage(tempByte, strHeadTsPak,pTmp, pTempOffset, lenDatagram, count, tsBuf);
                    // The array form returns the advanced continuity counter and the number of
                    // bytes staged, which is a whole number of 188-byte packets.
                    count = temp[0];
                    int len = temp[1];
                    
                    try {
                        tempFp.write(tempByte,0,len);  
                    } catch (IOException e) {
                        closeStream(tempFp);
                        throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
                    }
                    fflush(tempFp);
                    if(monitor.isCanceled()){
                        FileUtil.deleteFile(strFilePathName);
                        return Status.CANCEL_STATUS;
                    }
                    subProgressMonitor.worked(1);
                }
            }finally{
                if(subProgressMonitor!=null){
                    subProgressMonitor.done();
                }
            }
        }
        }finally{
            // Runs on normal exit, cancel and error alike. It adds the last 20 work units and
            // closes the temp stream, and on cancel it removes both outputs.
            monitor.worked(20);
            try {
                tempFp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(monitor.isCanceled()){
                FileUtil.deleteFile(strFilePathName);
                FileUtil.deleteFile(PathName);
            }
        }
        // Removes the split pieces only. A one-entry list holds the caller's own image file, which
        // must be kept.
        if(list.size()>1){
            for (int i = 0; i < list.size(); i++) {
                UpgradeFileInfo tempFileInfo = list.get(i);
                File file = new File(tempFileInfo.getFileName());
                if (file.exists()) {
                    FileUtil.deleteFile(file);
                }
            }
        } 

        // Second pass: merges the source stream with the carousel just written.
        return insertDate(strFilePathName, PathName, oldlist, monitor, upInfo, packageOtions);
    }
    // Shared chunk buffer of 4136 bytes (22 packets), used by the table scan, the merge and
    // carousel insertion. Being static, it is the same array for every builder instance.
    static byte[] ssuaTempSectionData = new byte[getTempByteBufferLength()];
    // Opens the final file and scans the source stream for its tables. If the SDT, NIT or PMT is
    // missing it returns a TsError status; otherwise it derives the ids for the new descriptors
    // and merges. Whether the temp file deletion succeeds does not change the OK result. On
    // cancel, both files are deleted.
    private IStatus insertDate(String tempPathName,String strFilePathName,List<UpgradeFileInfo> oldlist,IProgressMonitor monitor,SsuUpgradeInfo info,SsuPackageOptions packageOtions){
        
        monitor.beginTask("Packaged part files", 100*oldlist.size()+20+20);
        // Chunk counts here are in 4136-byte units. The second entry is pointed at the temp
        // carousel file in place of the image.
        List<PartFile> partFiles = getSections(oldlist,tempPathName);
        RandomFileOutputStream fp = null;
        try {
            fp = newOutputStream(strFilePathName);
            if(fp==null){
                return Status.CANCEL_STATUS; 
            }
            monitor.worked(30);
            
            // Scan pass: fills validSDT, validNIT, validPMT and the PMT PID list, and writes
            // nothing.
            insertData(partFiles);
            if(monitor.isCanceled()){
                return Status.CANCEL_STATUS;
            }
            
            /**判断是否存在table id**/
            boolean isExist = isExistSDT&&isExistNIT&&isExistPMT;
            // The PAT is required too, though only indirectly. Without it the PMT PID list stays
            // empty, so isExistPMT can never become true.
            if(!isExist){
                
                return new Status(IStatus.CANCEL,"unknownId",1,Messages.TsError,null);
            }
            
            createETSITSProtocol();
            
            // Copy pass, with NIT and PMT rewriting and carousel interleaving. false means an I/O
            // failure or a cancel.
            boolean result = insertData(partFiles,info,fp,monitor,packageOtions);
            if(!result){
                return Status.CANCEL_STATUS; 
            }
            File file = new File(tempPathName);
            if (file.exists() && file.delete()) {
     
                return Status.OK_STATUS; 
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return Status.CANCEL_STATUS; 
        } catch (HiLoaderException e) {
            e.printStackTrace();
            return Status.CANCEL_STATUS; 
        }finally{
            try {
                if(fp!=null){
                    fp.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(monitor.isCanceled()){
                FileUtil.deleteFile(strFilePathName);
                FileUtil.deleteFile(tempPathName);
            }
        }
        return Status.OK_STATUS; 
    }

    // Reads the source file in 4136-byte chunks from offset 0, without the sync alignment the copy
    // pass uses, and hands each chunk to findValidTables. A read error is printed, and the scan
    // continues with the next chunk.
    public void insertData(List<PartFile> partFiles){
        PartFile partFile = partFiles.get(0);
        for(int i =0;i<partFile.getSectionNum();i++){
            long u32DataLen= 0;
            if((partFile.getSectionNum()-1)==i){
                u32DataLen = partFile.getLastDiagramDataLength();
            }else{
                u32DataLen =  getTempByteBufferLength();
            }
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(new File(partFile.fileName),"r");
                long dataGramIndex = i;
                long srcOffset = dataGramIndex * getTempByteBufferLength();
                file.seek(srcOffset);
                int readLength = file.read(ssuaTempSectionData, 0, (int)u32DataLen);
                findValidTables(readLength,ssuaTempSectionData);
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                try {
                    if(file!=null){
                        file.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Reads ids from fixed offsets in the saved single packets. transport_stream_id comes from SDT
    // bytes 8-9. original_network_id comes from the NIT transport-stream entry carrying that id.
    // service_id comes from PMT bytes 8-9. All offsets count the 4-byte header and the
    // pointer_field, so table_id is at byte 5.
    private void createETSITSProtocol(){
        byte transportStreamIdByte[] = new byte[2];
        transportStreamIdByte[0] = validSDT[8];
        transportStreamIdByte[1] = validSDT[9];
        this.transport_stream_id = convertString(transportStreamIdByte);
        
        // Byte 14 is the low byte of network_descriptors_length, and the network descriptors start
        // at byte 15.
        int nitNetworkLength = validNIT[14]&0xff;
        // Index of the low byte of transport_stream_loop_length, which follows the network
        // descriptors. With no network descriptors it is 16. The first entry's transport_stream_id
        // is then at 17-18, its original_network_id at 19-20, and the low byte of its descriptors
        // length at 22.
        int nextLength = 15+ nitNetworkLength+2-1;
        int nitTransport_stream_loop_length = validNIT[nextLength]&0xff;
        
        byte cutTransport_stream_id[] = new byte[2];
        cutTransport_stream_id[0] = validNIT[nextLength+1];
        cutTransport_stream_id[1] = validNIT[nextLength+2];
        boolean isExest = false;
        long temp_transport_stream_id = convertString(cutTransport_stream_id);
        byte orignal_network_id[] = new byte[2];
        if(transport_stream_id==temp_transport_stream_id){
            orignal_network_id[0] = validNIT[nextLength+3];
            orignal_network_id[1] = validNIT[nextLength+4];
            this.original_network_id = convertString(orignal_network_id);
            isExest = true;
        }
        int transport_descriptors_length = validNIT[nextLength+6]&0xff;
        // When the first entry does not match, entries are walked one by one, each 6 bytes plus
        // its descriptors, while the loop length still exceeds what has been consumed. For
        // example, a loop length of 30 with a first entry of 6 descriptor bytes leaves 30 - 12 =
        // 18, so the entry 12 bytes further on is examined next. If none matches,
        // original_network_id keeps its earlier value.
        if(!isExest){
            int size = 6;
            while(nitTransport_stream_loop_length-(transport_descriptors_length+size)>0){
                int temp = (validNIT[nextLength+6]&0xff) + 6;
                nextLength = temp + nextLength;
                cutTransport_stream_id[0] = validNIT[nextLength+1];
                cutTransport_stream_id[1] = validNIT[nextLength+2];
                temp_transport_stream_id = convertString(cutTransport_stream_id);
                if(transport_stream_id==temp_transport_stream_id){
                    orignal_network_id[0] = validNIT[nextLength+3];
                    orignal_network_id[1] = validNIT[nextLength+4];
                    this.original_network_id = convertString(orignal_network_id);
                    isExest = true;
                }
                transport_descriptors_length += validNIT[nextLength+6]&0xff;
                size += 6;
            }
        }
        // In a PMT these two bytes are program_number, which is taken as the service id.
        byte tempServiceId[] = new byte[2];
        tempServiceId[0] = validPMT[8];
        tempServiceId[1] = validPMT[9];
        this.service_id = convertString(tempServiceId);
    }

    // Copies the source stream to fp in 4136-byte chunks, starting at the first aligned packet,
    // passing each chunk through processingSection. After every packNumber-th chunk it writes one
    // carousel chunk. Returns false on any exception or on cancel.
    private boolean insertData(List<PartFile> partFiles,SsuUpgradeInfo info,RandomFileOutputStream fp,IProgressMonitor monitor,SsuPackageOptions packageOtions){
        
        this.numberUpgradeFile= packageOtions.getNumberUpgradeFile();
        long u32DataLen = 0;
        PartFile tsPartFile = partFiles.get(0);
        PartFile updatePartFile = partFiles.get(1);
        long tsSectionNum = tsPartFile.getSectionNum();
        long sumUpgradeSectionNumber  = updatePartFile.getSectionNum()*numberUpgradeFile;
        // packNumber spreads all carousel passes over the stream. For example, 1000 source chunks,
        // a 40-chunk carousel and 5 passes give 1000 / 200 = 5, so chunks 0, 5, 10 and so on are
        // each followed by a carousel chunk. A source shorter than the carousel total gives 0,
        // which is raised to 1 so that every chunk is followed.
        int packNumber = (int) (tsSectionNum/sumUpgradeSectionNumber);
        if(packNumber==0){
            packNumber=1;
        }
        RandomAccessFile file = null;
        /**有效的偏移量**/
        int validOffsetIndext = 0;
        try{
            file = new RandomAccessFile(new File(tsPartFile.fileName),"r");
            // Byte offset of the first packet start, as found by validOffset. Every chunk read
            // below is shifted by it, so the 188-byte split lines up with packet boundaries.
            validOffsetIndext = validOffset(file,getTempByteBufferLength());
            file.close();
        } catch (IOException e) {
            return false;
        }
        int index =0;//插入的升级包的索引
        for(int i =0;i<tsPartFile.getSectionNum();i++){
            if((tsPartFile.getSectionNum()-1)==i){
                u32DataLen = tsPartFile.getLastDiagramDataLength();
            }else{
                u32DataLen =  getTempByteBufferLength();
            }
            try {
                file = new RandomAccessFile(new File(tsPartFile.fileName),"r");
                long dataGramIndex = i;
                long srcOffset = dataGramIndex * getTempByteBufferLength() + validOffsetIndext;
                file.seek(srcOffset);
                int readLength = file.read(ssuaTempSectionData, 0, (int) u32DataLen);
                processingSection(fp, readLength,0, ssuaTempSectionData,info);
                // i % packNumber == 0 also holds for chunk 0, so the carousel starts right after
                // the first source chunk. Once numberUpgradeFile reaches 0, no further chunks are
                // inserted.
                if(i%packNumber==0&&numberUpgradeFile>0){
                    index = insertUpgradeFile(updatePartFile,fp,index);
                }
            } catch (Exception e) {
                return false;
            }finally{
                if(file!=null){
                    try {
                        file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(monitor.isCanceled()){
                return false;
            }
            monitor.worked(80);
        }
        return true;
    }

    // Writes carousel chunk index to fp and returns the next index, opening and closing the
    // carousel file on each call. When index reaches the chunk count, it wraps to 0 and one pass
    // is used up, yet the wrapping call still writes chunk 0. With 3 chunks and 2 passes,
    // successive calls write chunks 0,1,2,0,1,2,0; after that numberUpgradeFile is 0 and the
    // caller stops.
    private int insertUpgradeFile(PartFile tsPartFile,RandomFileOutputStream fp,int index) throws IOException{
        if(index ==tsPartFile.getSectionNum()){
            index = 0;
            this.numberUpgradeFile=this.numberUpgradeFile-1;
        }
            RandomAccessFile file = null;
            try {
                long u32DataLen = 0;
                if(index < tsPartFile.getSectionNum()){
                    if((tsPartFile.getSectionNum()-1)==index){
                        u32DataLen = tsPartFile.getLastDiagramDataLength();
                    }else{
                        u32DataLen =  getTempByteBufferLength();
                    }
                    file = new RandomAccessFile(new File(tsPartFile.fileName),"r");
                    long dataGramIndex = index;
                    long srcOffset = dataGramIndex * getTempByteBufferLength();
                    file.seek(srcOffset);
                    int readLength = file.read(ssuaTempSectionData, 0, (int) u32DataLen);
                    fp.write(ssuaTempSectionData, 0, readLength);
                    index++;
                }
            }finally{
                try {
                    if(file!=null){
                        file.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return index;
    }
    
    // Lists the PMT PIDs from a PAT held in a single packet. The entry count is (section_length
    // low byte - 9) / 4, because section_length also covers 5 header bytes and a 4-byte CRC; a
    // value of 17 gives 2 entries. Each entry holds program_number in two bytes, then the PID in
    // the low 13 bits of the next two.
    private void getProgramNumID(byte[] src){
        int sectionLen = src[PATSECTIONLENINDEX]&0xFF;
        int programNum = (sectionLen-PATNOPROGRAMSLEN)/PATSINGLEPROGRAMLEN;
        int index = 0;
        int highValue = 0;
        listPAT = new ArrayList<Integer>(); 
        /**解析program num id pmtPID*/
        for(int i =0;i<programNum;i++){
            // The hex round trip yields the same value as the masked byte, the top five PID bits,
            // which the shift then moves into place. Entry bytes 0xE1 0x00 give 0x100, which is
            // PID 256.
            String hex = Integer.toHexString(src[STARTINDEXPATPROGRAMID+index]&0x1F);
            highValue = Integer.parseInt(hex, 16)<<8;
            /**program 0 carries the network PID (NIT), not a PMT*/
            if((src[STARTINDEXPATPROGRAMID-2+index]|src[STARTINDEXPATPROGRAMID-1+index])!=0){
                listPAT.add(highValue+(src[ENDINDEXPAATPROGRAMID+index]&0xFF));
            }
            index+=PATSINGLEPROGRAMLEN;
        }
    }

    // Checks each whole 188-byte packet of the chunk and keeps the first PAT, SDT, NIT and PMT
    // found. convertString returns -1 for a packet that does not begin with the sync byte, and the
    // range check then skips it. table_id is read at byte 5, which assumes a pointer_field of 0. A
    // PMT can only match once the PAT branch has filled listPAT.
    private void findValidTables(int u32DataLen , byte[] ssuaTempSectionData){
        /**获取一个ts流数组*/
        byte[] tsStreamByte = new byte[getTempByteLength()];
        /*从新数组中剥离出ts流*/
        int number = u32DataLen / getTempByteLength();
        int lastSectionLength = getTempByteLength();
        if (u32DataLen%getTempByteLength()!=0) {
            lastSectionLength = u32DataLen % getTempByteLength();
        }
        for(int i =0;i<number;i++){
            System.arraycopy(ssuaTempSectionData, i*getTempByteLength(), tsStreamByte, 0, lastSectionLength);
            long pid = convertString(tsStreamByte);
            /**获取到pid后进行判断是否为PAT SDT PMT NIT*/
            if(pid>=0&&pid<=PMTPIDMAX){
                if(!isExistPAT&&isPAT(pid,tsStreamByte[5])){
                    getProgramNumID(tsStreamByte);
                    isExistPAT = true;
                }else if(!isExistSDT&&isSDT(pid,tsStreamByte[5])){
                    System.arraycopy(tsStreamByte, 0, validSDT, 0, lastSectionLength);
                    isExistSDT = true;
                }else if(!isExistNIT&&isNIT(pid,tsStreamByte[5])){
                    System.arraycopy(tsStreamByte, 0, validNIT, 0, lastSectionLength);
                    isExistNIT = true;
                }else if(!isExistPMT&&isPMT(pid)){
                    System.arraycopy(tsStreamByte, 0, validPMT, 0, lastSectionLength);
                    isExistPMT = true;
                }
            }
        }
    }
    
    
    // Copies each whole packet of a chunk to fp, except NIT packets and the chosen service's PMT,
    // which are replaced by rebuilt sections. A section is complete once section_length + 8 bytes
    // have been gathered: the header, the pointer, table_id and the two length bytes, plus the
    // counted bytes. For example, section_length 300 needs 308 bytes, which the second packet
    // supplies (188 + 184 = 372).
    private void processingSection(RandomFileOutputStream fp, int u32DataLen ,int index,byte[] ssuaTempSectionData,SsuUpgradeInfo info)throws IOException{
        /**获取一个ts流数组*/
        byte[] tsStreamByte = new byte[getTempByteLength()];
        /*从新数组中剥离出ts流*/
        int number = u32DataLen / getTempByteLength();
        int lastSectionLength = getTempByteLength();
        if (u32DataLen%getTempByteLength()!=0) {
            lastSectionLength = u32DataLen % getTempByteLength();
        }
        for(int i =0;i<number;i++){
            System.arraycopy(ssuaTempSectionData, i*getTempByteLength(), tsStreamByte, 0, lastSectionLength);
            long pid = convertString(tsStreamByte);
            if(pid>=0&&pid<=PMTPIDMAX){
                /**判断如果是PMT合并处理*/
                if(isPMT(pid)&&(tsStreamByte[1]&0x40)!=0){
                    // Start of a PMT section, flagged by the payload_unit_start bit 0x40 in byte
                    // 1. The section is held in pTmpPMT, padded with 0xFF.
                    Arrays.fill(pTmpPMT,(byte)0XFF);
                    System.arraycopy(tsStreamByte, 0, pTmpPMT, 0, tsStreamByte.length);
                    int length = getTempByteLength();
                    pmtLength = length;
                    int sctionNumber =  ((tsStreamByte[6]&0X0F)<<8) + (tsStreamByte[7]&0XFF); 
                    // A section_length up to 180 fits in this one packet (180 + 8 = 188) and is
                    // rebuilt at once. createNewPmt copies other programs' packets unchanged. A
                    // multi-packet PMT of another program falls through to the plain copy below,
                    // together with its continuation packets.
                    if(sctionNumber+8-pmtLength>0){
                        /**this service's PMT is held back until it is whole, other PMTs pass as they are*/
                        isFirstPMT = (((tsStreamByte[8]&0xFF)<<8)|(tsStreamByte[9]&0xFF))==service_id;
                        if(isFirstPMT){
                            continue;
                        }
                    }else{
                        createNewPmt(fp,info, tsStreamByte, lastSectionLength);
                        continue;
                    }
                }else if(isFirstPMT&&pid==convertString(pTmpPMT)){
                    System.arraycopy(tsStreamByte, 4, pTmpPMT, pmtLength, tsStreamByte.length - 4);
                    int length = getTempByteLength() - 4;
                    pmtLength += length;
                    int sectionLength =  ((pTmpPMT[6]&0X0F)<<8) + (pTmpPMT[7]&0XFF);
                    if(sectionLength+8-pmtLength<=0){
                        isFirstPMT = false;
                        createNewPmt(fp,info, pTmpPMT, lastSectionLength);
                    }
                    continue;
                }
                
                // Every NIT packet is dropped from the copy, so the NIT reaches the output only as
                // rebuilt by createNit.
                if(isNIT(pid,tsStreamByte[5])){
                    // byte 1 >> 4 equals 4 when the start flag is set and the error and priority
                    // flags are clear; NIT PID 0x0010 leaves the PID bits in that nibble zero.
                    int s=tsStreamByte[1]>>4;
                    if(s==4){
                        Arrays.fill(pTmpNIT,(byte)0XFF);
                        System.arraycopy(tsStreamByte, 0, pTmpNIT, nitLength, tsStreamByte.length);
                        int length = getTempByteLength();
                        nitLength += length;
                        int sctionNumber =  ((tsStreamByte[6]&0X0F)<<8) + (tsStreamByte[7]&0XFF); 
                        if(sctionNumber+8-nitLength>0){
                            this.isFirstNIT = true;
                        }else{
                            createNit(fp,info);
                        }
                    }else if(isFirstNIT){
                        // Continuation packets are used only while a start packet has opened a
                        // collection. Any others are dropped along with the rest of the NIT.
                        System.arraycopy(tsStreamByte, 4, pTmpNIT, nitLength, tsStreamByte.length - 4);
                        int length = getTempByteLength() - 4;
                        nitLength += length;
                        int sectionLength =  ((pTmpNIT[6]&0X0F)<<8) + (pTmpNIT[7]&0XFF);
                        if(sectionLength+8-nitLength<=0){
                            createNit(fp,info);
                        }
                    }
                    continue;
                }
            }
            fp.write(tsStreamByte, 0, lastSectionLength);
            fp.flush();
        }
    }

    // For the service's PMT, appends 44 bytes of elementary-stream entries where the old CRC
    // stood, raises section_length by 44, computes a new CRC and sends the section on the PMT's
    // own PID with countPmt. For example, section_length 23 places the new bytes at 27 and becomes
    // 67. The CRC then covers bytes 5-70 and is stored at 71-74. A packet of any other program is
    // written unchanged.
    private void createNewPmt(RandomFileOutputStream fp,SsuUpgradeInfo info,byte[] tsStreamByte,int lastSectionLength)throws IOException{
        this.pmtLength = 0;
        byte temp_service_id[] = new byte[2];
        temp_service_id[0] = tsStreamByte[8];
        temp_service_id[1] = tsStreamByte[9];
        long temp_service_id_valid = convertString(temp_service_id);
        if(temp_service_id_valid==service_id){
            /**修改pmt的值*/
            byte[] pTmp = new byte[pTmpPMT.length];
            int temp_length = (((tsStreamByte[6]&0X0F)<<8) + (tsStreamByte[7]&0XFF));
            int temp_Insert_Index = temp_length + 4;
            System.arraycopy(tsStreamByte, 0, pTmp, 0, temp_Insert_Index);
            byte[] newPMT = createAndroidComponentsStream(info);
            if(HiLoaderView.isETSITS102006V141()){
                newPMT = createComponentsStreamV141(info);
            }
            temp_length +=newPMT.length;
            // Keeps the upper four flag bits of byte 6 and stores the new 12-bit length across
            // bytes 6 and 7.
            pTmp[6] = (byte) ((tsStreamByte[6]&0XF0)|((temp_length>>8)&0X0F));//取后四位
            pTmp[7] = (byte) (temp_length&0xFF);
            /**拷贝上新的内容*/
            System.arraycopy(newPMT, 0, pTmp, temp_Insert_Index, newPMT.length);
            /**计算CRC值*/
            int crc = Crc32.compute(pTmp,5, temp_length-1);
            alterU32ToU8(pTmp,temp_length+8-HI_MAGICNUM_SIZE,crc);
            
            int pTempOffset = 0;
            Arrays.fill(tempByte,(byte) 0xff);
            int sectionLength =  ((pTmp[6]&0X0F)<<8) + (pTmp[7]&0XFF);
            // Packetizing starts at pTmp byte 4, the pointer_field, so the bytes sent are the
            // pointer, table_id, the two length bytes and section_length more: section_length + 4.
            int lenDatagram = sectionLength + 4;
            try {
                // nitHeadTsPak is reused with the PMT's PID passed in. That PID stays in the
                // template until createNit passes NITPID again.
                int[] temp = fillTsPackage(tempByte, nitHeadTsPak, pTmp,pTempOffset, lenDatagram, countPmt, tsBuf,convertString(tsStreamByte));
                countPmt = temp[0];
                int len = temp[1];
                try {
                    fp.write(tempByte,0,len);
                } catch (IOException e) {
                    closeStream(fp);
                    throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
                }
                fflush(fp);
            } catch (HiLoaderException e) {
                throw new IOException(e.getMessage());
            }
            
            // In V1.4.1 mode with the enhanced upgrade mode, a one-packet UNT follows each
            // rewritten PMT.
            if(HiLoaderView.isETSITS102006V141()&&UpgradeInfo.UpgradeMode.ENHANCE==info.getUpgradeMode()){
                /*需要添加UNT表*/
                byte[] pUntTmp = createUnt(info);
                fp.write(pUntTmp, 0, getTempByteLength());
                fp.flush();
            }
        }else{/**service id 不同，不需要更改，直接写文件**/
            fp.write(tsStreamByte, 0, lastSectionLength);
            fp.flush();
            return;
        }
    }
    
    // Inserts the new descriptor at the end of the network descriptors of the collected NIT and
    // moves the transport-stream loop behind it. It then fixes both lengths, recomputes the CRC
    // and sends the section on PID 0x0010 with countNit. For example, section_length 40 with no
    // network descriptors and a 42-byte insert: byte 14 becomes 42, the 29 tail bytes move from 15
    // to 57, section_length becomes 82, and the CRC lands at bytes 86-89.
    private void createNit(RandomFileOutputStream fp,SsuUpgradeInfo info)throws IOException{
        // Reset first, so the next NIT start packet begins a fresh collection at offset 0.
        this.nitLength = 0;
        this.isFirstNIT = false;
        
        byte[] newNit = createAndroidNewNit(info, this.transport_stream_id, this.original_network_id, this.service_id);
        if(HiLoaderView.isETSITS102006V141()){
            newNit = createAndroidNewNitV141(info, this.transport_stream_id, this.original_network_id, this.service_id);
        }

        /**更改原数组*/
        int originalSectionLength =  ((pTmpNIT[6]&0X0F)<<8) + (pTmpNIT[7]&0XFF);
        // The new length is the old 12-bit length plus the inserted descriptor.
        int sectionLength = (originalSectionLength&0XFFF)+newNit.length;
        pTmpNIT[6] = (byte) ((pTmpNIT[6]&0xF0)|((sectionLength>>8)&0x0F));
        pTmpNIT[7] = (byte) (sectionLength&0xFF);
        
        int originalNetworkDescriptorsPositionLength = pTmpNIT[14]&0XFF;
        // Only the low byte of network_descriptors_length, at byte 14, is rewritten.
        pTmpNIT[14] = (byte) (originalNetworkDescriptorsPositionLength+newNit.length);//设置为 分发网络信息的区域的长度
        
        int insertAdd = 15+originalNetworkDescriptorsPositionLength;
        // Bytes after the network descriptors up to the CRC: section_length minus the 7 fixed
        // bytes counted before the descriptors (network_id, version, section numbers, descriptors
        // length), minus the descriptors themselves and the 4-byte CRC.
        int originalDataLength = originalSectionLength-originalNetworkDescriptorsPositionLength-7-4;
        // The tail is copied out first, because inserting the new descriptor overwrites its old
        // position.
        byte[] originalData = new byte[originalDataLength];
        System.arraycopy(pTmpNIT, insertAdd, originalData, 0, originalDataLength);
        System.arraycopy(newNit, 0, pTmpNIT, insertAdd, newNit.length);
        System.arraycopy(originalData, 0,pTmpNIT,insertAdd+newNit.length,originalData.length);
        
        int crc = Crc32.compute(pTmpNIT,5, sectionLength-1);
        int lenDatagram = sectionLength + 4;
        alterU32ToU8(pTmpNIT,lenDatagram,crc);
        
        int pTempOffset = 0;
        try {
            Arrays.fill(tempByte,(byte) 0xff);
            int[] temp = fillTsPackage(tempByte, nitHeadTsPak, pTmpNIT,pTempOffset, lenDatagram, countNit, tsBuf,NITPID);
            countNit = temp[0];
            int len = temp[1];
            try {
                fp.write(tempByte,0,len);
            } catch (IOException e) {
                closeStream(fp);
                throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
            }
            fflush(fp);
        } catch (HiLoaderException e) {
            throw new IOException(e.getMessage());
        }
        
    }
    
    
    // Builds a single 188-byte UNT packet on the UNT PID. It holds the header, pointer 0,
    // table_id, fixed bytes 0x01 0xFF 0xC1 0 0, and the manufacturer id as a 3-byte OUI followed
    // by a zero byte. Then come a common descriptor, a compatibility descriptor with hardware and
    // software entries, a zero descriptor loop length and the CRC. All unused bytes stay 0xFF.
    private byte[] createUnt(SsuUpgradeInfo info){
        byte[] unt = new byte[188];
        Arrays.fill(unt,(byte)0XFF);
        /**填充TS流头部信息*/
        try {
            
            int linkageOffset = 4;
            int DESCRIPTOR_LOOP_LENGTH = 0;
            // createTsPackage advances countUnt, so successive UNT packets get successive
            // continuity counters.
            createTsPackage(unt,untHeadTsPak,countUnt);
            /*pointer_field*/
            unt[linkageOffset++] = 0x00;
            /*填充 table_id*/
            unt[linkageOffset++] = Constants.UNT_TABLE_ID;
            /*section_syntax_indicator and section_length, the length is set below*/
            unt[linkageOffset++] = (byte) 0XF0;
            unt[linkageOffset++] = 0x00;
            
            unt[linkageOffset++] = 0x01;
            unt[linkageOffset++] = (byte) 0xff;
            
            unt[linkageOffset ++] = (byte)0xC1;
            unt[linkageOffset ++] =0;
            unt[linkageOffset ++] =0;
            //OUI 用户约定标识
            linkageOffset = alterU24ToU8(unt, linkageOffset,info.getManufacturerId());
            //Rentention_Field
            unt[linkageOffset++] = 0x00;
            
            linkageOffset = createCommonDescriptor(unt,linkageOffset);
            linkageOffset = createCompatibilityDescriptor(info,unt, linkageOffset);
            //End of unt_linkage_info_structure
            
            //DESCRIPTOR_LOOP_LENGTH 实际为0,表示单模块
            linkageOffset = alterU16ToU8(unt, linkageOffset, (short)DESCRIPTOR_LOOP_LENGTH);
            // section_length is derived from the final offset: the bytes written after byte 7,
            // plus 4 for the CRC, plus SIZE_OF_U16 - 1. The writes end at offset 59, which gives
            // 56. The CRC then covers bytes 5-59 and is stored at 60-63.
            unt[7] = (byte) (((linkageOffset-8)+4+SIZE_OF_U16-1));
            int len = unt[7] - 1;
            int crc = Crc32.compute(unt,5,len);
            alterU32ToU8(unt,unt[7]+8-HI_MAGICNUM_SIZE,crc);
            
        }catch (HiLoaderException e) {
            e.printStackTrace();
        }
        return unt;
    }
    
    // Writes 8 bytes: tag 0xF0, length 6, two fixed flag bytes, then the 16-bit values 10 and 90.
    private int createCommonDescriptor(byte[] unt,int linkageOffset){
        //common APP descriptor
        //descriptor_tag
        unt[linkageOffset++] = (byte) 0XF0;
        //descriptor length
        unt[linkageOffset++] = 0x6;
        //priority_low:3,priority_high:3,application_profile:2
        unt[linkageOffset++] = 0x03;
        //application_profile:6,share_with_android:2
        unt[linkageOffset++] = 0x04;
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)10);
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)90);
        
        return linkageOffset;
    }
    
    // Writes 32 bytes: a length of 28 and a count of 2, then a hardware entry (type 1) and a
    // software entry (type 2) of 13 bytes each. Each entry holds the type, length 11, specifier
    // type 1, the 3-byte manufacturer id, a 16-bit model, a 16-bit version, a count byte of 2 and
    // a zero 16-bit length. The length works out as 28 = 2 + 2 * 13.
    private int createCompatibilityDescriptor(SsuUpgradeInfo info,byte[] unt,int linkageOffset){
        /*compatibility_descriptor_len*/
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)28);
        /*compatibility_descriptor_count*/
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)2);
        
        /*sub-descriptor*/
        /***hardware descriptor**/
        unt[linkageOffset++] =(byte)1;
        unt[linkageOffset++] =(byte)11 ;
        unt[linkageOffset++] = (byte)1;//specifier_type 1字节
        linkageOffset = alterU24ToU8(unt, linkageOffset, info.getManufacturerId());
        /*Model  2字节，取15~0,按型号存放*/
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)(info.getHardwareMode()&0XFFFF));
        /*Version   2字节 取15～0，版本号存放*/
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)(info.getHardwareVersion()&0XFFFF));
        /*subdescriptorcount  1字节，取“2”*/
        unt[linkageOffset++] = 2;
        //subdescriptor_length，固定取“0”表示子描述符长度为“0”
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)0);
        /*软件描述符*/
        unt[linkageOffset++] = 2;
        unt[linkageOffset++] = 11;
        unt[linkageOffset++] = 1;
        /**
         * 
            specifier_type 1字节，取“0x01”
            specifier_data 3字节，必须取可识别企业号（如在DVB中，取OUI）
            model 2字节，取15～0，按型号存放
            version 2字节，取15～0，版本号存放低位的2字节
        */
        linkageOffset = alterU24ToU8(unt, linkageOffset, info.getManufacturerId());
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)(info.getSoftwareMode()&0XFFFF));
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)(info.getSoftwareVersion()&0XFFFF));
        unt[linkageOffset++] = 2;
        //subdescriptor_length，固定取“0”表示子描述符长度为“0”
        linkageOffset = alterU16ToU8(unt, linkageOffset, (short)0);
        return linkageOffset;
    }
    
    // Returns 44 bytes laid out as two PMT elementary-stream entries. The first, stream type 0x0D,
    // has ES info length 31 (bytes 0xF0 0x1F), holding a 0x66 descriptor of 29 bytes: 0x000A, then
    // 26 bytes of OUI data. The second, bytes 36-43, is stream type 0x0B on the download PID, with
    // ES info length 3 holding a 0x52 descriptor of one byte.
    private byte[] createComponentsStreamV141(UpgradeInfo info){
        byte[] pTmp = new byte[44];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = 0x0D;
        if(info.getUpgradeMode()==UpgradeInfo.UpgradeMode.SIMPLE){
            // Simple mode points the first entry at the download PID; other modes point it at the
            // UNT PID. hData 14 puts 0xE0 in the high byte, and the 0x1ffe mask keeps the PID's
            // high byte at most 0x1F, so the addition in alterU16ToU8 never reaches those top
            // bits.
            linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)(info.getDownloadPid()&0X1ffe),14);
        }else{
            linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)Constants.UNT_PID,14);
        }
        
        //Component descriptor
        //descriptor_tag
        pTmp[linkageOffset++] = (byte) 0xF0;
        //descriptor_length
        pTmp[linkageOffset++] = (byte)0x1F;
        
        pTmp[linkageOffset++] = (byte) 0x66;
        
        pTmp[linkageOffset++] = (byte) 0x1D;
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)0X0A);

        ComponentsOuiStream(info, pTmp, linkageOffset);
        
        return pTmp;
    }

    // Fills bytes 9-43 of the V1.4.1 array. First comes the OUI data length 26, the manufacturer
    // OUI, the upgrade mode's ordinal + 1 and a zero retention byte. Then selector length 20,
    // followed by hardware version, hardware model, start serial and end serial as 16-bit values
    // and 12 zero bytes. Last is the second stream entry.
    private void ComponentsOuiStream(UpgradeInfo info,byte[] pTmp , int linkageOffset) {
        pTmp[linkageOffset++] = (byte) 0x1A;
        /*OUI*/
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId());
        pTmp[linkageOffset++] = (byte) (info.getUpgradeMode().ordinal()+1);
        //Rentention_Field
        pTmp[linkageOffset++] = (byte) 0x00;
        //OUI data_type
        pTmp[linkageOffset++] = (byte) 0X14;
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getHardwareVersion()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getHardwareMode()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getStartSn()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getEndSn()&0XFFFF));
        
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);

        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
        /*unused*/
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
            
        //association_tag_descriptor
        
        //descriptor_tag
        pTmp[linkageOffset++] = (byte) 0X0B;
        //association_tag
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)info.getDownloadPid());
        //descriptor_tag
        pTmp[linkageOffset++] = (byte) 0XF0;
        //descriptor_length
        pTmp[linkageOffset++] = (byte) 0X03;
        //OUI_data_type
        pTmp[linkageOffset++] =(byte) 0X52;
        //Rentention_Field
        pTmp[linkageOffset++] = (byte) 0X01;
        //user_protocol_identifier
        pTmp[linkageOffset++] = (byte) 0X5A;
    }
           
    // Non-V1.4.1 PMT addition, also 44 bytes but a single entry: stream type 0x0B on the download
    // PID with ES info length 39, holding a 0x66 descriptor of 37 bytes. The descriptor contains
    // 0x000A, OUI data length 34, the manufacturer OUI, two zero bytes and selector length 28.
    // Then come hardware version, software version, start serial and end serial as 32-bit values,
    // followed by 12 zero bytes.
    private byte[] createAndroidComponentsStream(UpgradeInfo info){
        byte[] pTmp = new byte[44];
        int linkageOffset = 0;

        pTmp[linkageOffset++] = 0X0B;
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)info.getDownloadPid());
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)(0X27));
        //Component descriptor
        //descriptor_tag
        pTmp[linkageOffset++] = (byte) 0x66;
        //descriptor_length
        pTmp[linkageOffset++] = (byte)0X25;
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)0X0A);

        pTmp[linkageOffset++] = (byte) 0X22;
        /*OUI*/
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId());
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)0);
        pTmp[linkageOffset++] = (byte) 0X1C;
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getHardwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getSoftwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getStartSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getEndSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
        linkageOffset = alterU64ToU8(pTmp, linkageOffset,0);

        return pTmp;
    }

    // Builds the 42-byte descriptor inserted into the NIT. It holds the tag, length 40, and the
    // transport_stream_id, original_network_id and service_id found earlier. A byte 0x09 follows,
    // then 32 bytes of OUI data. These are the manufacturer OUI, selector length 28, hardware
    // version, software version, start serial and end serial as 32-bit values, and 12 zero bytes.
    private byte[] createAndroidNewNit(UpgradeInfo info, long transport_stream_id, long original_network_id, long service_id){
        byte[] pTmp = new byte[42];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = Constants.LINKAGE_DESCRIPTOR;
        pTmp[linkageOffset++] = 0X28;
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)transport_stream_id);
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)original_network_id);
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)service_id);
        //claim_id_descriptor（声明id描述符）描述符 用于分发安卓平台的 nit（网络信息表）。
        //字段 descriptor_tag 占 8 比特，记录为“0x09”。
        pTmp[linkageOffset++] = 0X09;
        //{descriptor_length}
        pTmp[linkageOffset++] = 0X20;
        /*OUI*/
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId());
        //information_length（硬件版本号 + 软件版本号 + 起始序列号 + 终止序列号 + 保留 + 保留）占 1 字节。
        pTmp[linkageOffset++] = (byte) 0X1C;
        /**
         * hardware Version
         * software Version
         * Start Serial NO
         * End Serial NO
         * Reserved
         */
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getHardwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getSoftwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getStartSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getEndSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
        linkageOffset = alterU64ToU8(pTmp, linkageOffset,0);

        return pTmp;
    }
    // Same layout as the non-V1.4.1 descriptor, but in 34 bytes: length 32, OUI data length 24 and
    // selector length 20. The four values are cut to their low 16 bits and followed by 12 zero
    // bytes.
    private byte[] createAndroidNewNitV141(UpgradeInfo info, long transport_stream_id, long original_network_id, long service_id){
        byte[] pTmp = new byte[34];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = Constants.LINKAGE_DESCRIPTOR;
        pTmp[linkageOffset++] = 0X20;
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)transport_stream_id);
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)original_network_id);
        linkageOffset = alterU16ToU8(pTmp,linkageOffset,(short)service_id);
        //claim_id_descriptor（声明id描述符）描述符 用于分发安卓平台的 nit（网络信息表）。
        //字段 descriptor_tag 占 8 比特，记录为“0x09”。
        pTmp[linkageOffset++] = 0X09;
        //{descriptor_length}
        pTmp[linkageOffset++] = 0X18;
        /*OUI*/
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId());
        /**
         * information_length（硬件版本号 + 软件版本号 + 起始序列号 + 终止序列号 + 保留 + 保留）占 1 字节，记录“0x14”。后接 20 字节长目标硬件信息。
         */
        pTmp[linkageOffset++] = (byte) 0X14;
        /**
         * hardware Version   2BYTE
         * software Version   2BYTE
         * Start Serial NO    2BYTE
         * End Serial NO      2BYTE
         * Reserved
         */
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getHardwareVersion()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getSoftwareVersion()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getStartSn()&0XFFFF));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)(info.getEndSn()&0XFFFF));
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
        linkageOffset = alterU64ToU8(pTmp, linkageOffset,0);

        return pTmp;
    }
    // Big-endian store of all 8 bytes; returns the offset just past them.
    private static int alterU64ToU8(byte[] pu8Data,int offset,long u64Data){
        pu8Data[offset] = (byte) ((u64Data>>56)&0XFF);
        pu8Data[offset+1] = (byte) ((u64Data>>48)&0XFF);
        pu8Data[offset+2] = (byte) ((u64Data>>40)&0XFF);
        pu8Data[offset+3] = (byte) ((u64Data>>32)&0XFF);
        pu8Data[offset+4] = (byte) ((u64Data>>24)&0XFF);
        pu8Data[offset+5] = (byte) ((u64Data>>16)&0XFF);
        pu8Data[offset+6] = (byte) ((u64Data>>8)&0XFF);
        pu8Data[offset+7] = (byte) ((u64Data>>0)&0XFF);
        offset = offset+8; 
        return offset;
    }
    // Reads 4136 bytes and returns the position of the first byte that is the sync byte and has
    // another sync byte exactly one packet (188 bytes) later. Two matches a packet apart mark a
    // boundary that a lone sync-valued byte inside payload would not. Returns -1 if the loop ends
    // without such a pair.
    private static int validOffset(RandomAccessFile file,int byteLength)throws IOException{
        int index = 0;
        int readLength = byteLength;
        while(readLength==getTempByteBufferLength()){
            byte[] tempArray = new byte[getTempByteBufferLength()];
            readLength = file.read(tempArray, index*getTempByteBufferLength(), getTempByteBufferLength());
            for (int i = 0; i < tempArray.length; i++) {
                if (tempArray[i] == Constants.SYS_BYTE && tempArray[i+getTempByteLength()] == Constants.SYS_BYTE) {
                    return i + (index * ssuaTempSectionData.length);
                }
            }
            index++;
        }
        return -1;
    }
    // Stores the low 24 bits big-endian. Higher bits are dropped, so a manufacturer id must fit in
    // 3 bytes.
    private static int alterU24ToU8(byte[] pu8Data,int offset,int u32Data){
        pu8Data[offset] = (byte) ((u32Data&0XFF0000) >>> 16);
        pu8Data[offset+1] = (byte) ((u32Data&0XFF00) >>> 8);
        pu8Data[offset+2] = (byte) (u32Data&0XFF);
       
        return (offset + 3);
    }

    // For a packet-sized array, returns the 13-bit PID from bytes 1-2, or -1 when byte 0 is not
    // the sync byte. For a 2-byte array, returns both bytes as one big-endian value. The value is
    // formatted as "0x" plus four hex digits and passed to StringUtil.convertString; packet bytes
    // 0x40 0x11 give "0x0011". Any other length returns -1.
    private long convertString(byte[] src){
        StringBuffer hex = new StringBuffer("0x");
        if(src.length>10){
            if(src[0]!=Constants.SYS_BYTE){
                return -1;
            }
            byte[] newB = new byte[2];
            newB[0] = (byte) (src[1] & 0x1F);// 取pid的前半部分 
            newB[1] = src[2];
            for (int i = 0; i < newB.length; i++) {
                hex.append(String.format("%02x", newB[i] & 0xFF));
            }
            return StringUtil.convertString(hex.toString());
        }
        if(src.length==2){
            byte[] newB = new byte[2];
            newB[0] = src[0];
            newB[1] = src[1];
            for (int i = 0; i < newB.length; i++) {
                hex.append(String.format("%02x", newB[i] & 0xFF));
            }
            return StringUtil.convertString(hex.toString());
        }
        return -1;
    }
    
    // A PAT is a packet on PID 0 whose byte 5 holds table_id 0.
    private boolean isPAT(long pid,byte tableId){
        if(pid==PATPID&&tableId==PATTABLEID){
            return true;
        }
        return false;
    }
    
    // An SDT is a packet on PID 0x0011 whose byte 5 holds table_id 0x42.
    private boolean isSDT(long pid,byte tableId){
        if(pid==SDTPID&&tableId==SDTTABLEID){
            return true;
        }
        return false;
    }

    // True only for PIDs that the PAT listed.
    private boolean isPMT(long pid){
        for (Integer programID : listPAT) {
            if(pid==programID){
                return true;
            }
        }
        return false;
    }

    // Matches on PID 0x0010 alone. tableId is not consulted, so every packet on that PID counts.
    private boolean isNIT(long pid ,byte tableId){
        if(pid==NITPID){
            return true;
        }
        return false;
    }
    
    // One block is read into this buffer before being copied into its DDB section.
    static byte[] tempSectionData = new byte[4066];//use static to quicken
	
    // Builds the DDB section for block dataGramIndex of one module. The layout is a 9-byte head
    // (pointer 0 plus the 8-byte section header) and the DSM-CC message header. Then come module
    // id, module version, a reserved byte, the 16-bit block number, the block bytes and a CRC. A
    // new section buffer is allocated for each block.
    private static void loadingDDBSectionData(DDBSections stDDBSections,
          PartFile partFile, int partIndex, int dataGramIndex, long[] values) throws HiLoaderException {
	
	long  u32DataLen= 0;
    int u16MsgLen= 0;
    int u32TotleLen = 0;
	short u8LastSectionNum= 0;
        long sectionNum = values[0];
        long lastSectionLength = values[1];
        int u16ModuleId = partFile.moduleId.get();
        short u8ModuleVersion = partFile.moduleVersion.get();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(partFile.fileName),"r");
    	stDDBSections.newDSMCC_SectionInfo(1);//每一个结构体在堆里面申请空间
        stDDBSections.u16SectionNum.set((int) sectionNum);
        // last_section_number holds the block count itself when there are at most 256 blocks, and
        // 0 above that. section_number is the block index modulo 256, so block 300 is section 44.
        if (sectionNum > 256) {
            u8LastSectionNum = 0;
        }else{
            u8LastSectionNum = (short) sectionNum;
        }
    	DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
        construct_DDBSecHead(stDSMCCHeader, SsuConstants.DDB_TABLE_ID,// fill ddb section head 
    			u16ModuleId,			        // table_id_extension
    			(short)(dataGramIndex % 256),   // section_num
    			u8LastSectionNum);			    // last_section_number
        if ((sectionNum - 1) == dataGramIndex) {
            u32DataLen = lastSectionLength;
        } else {
            u32DataLen= SsuConstants.BLOCK_SIZE;
        }
        // messageLength counts the 6 bytes of module id, version, reserved and block number, plus
        // the data. A 1000-byte last block gives 1006.
        u16MsgLen = (int) (6 + u32DataLen);
        DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
                    // The total is 9 head bytes + message header + message + 4 CRC bytes.
                    // section_length leaves out the pointer, table_id and the two length bytes,
                    // hence the minus 4 on the next lines.
                    u32TotleLen =  8 + 1 + stDsmccMsgHeader.size() + u16MsgLen + 4;/*4表示crc*/
        stDDBSections.pDDBSection[0].pSectionBuff = new byte[u32TotleLen];
        memset(stDDBSections.pDDBSection[0].pSectionBuff, 0, u32TotleLen);
    		stDDBSections.pDDBSection[0].buffLength.set(u32TotleLen);
            stDSMCCHeader.section_length.set(u32TotleLen-1-3);
    		
		// stDSMCCHeader fill section data
        byte[] ptmp = stDDBSections.pDDBSection[0].pSectionBuff;
        construct_SecHead(stDSMCCHeader,ptmp);
        int offset = 0;
        offset += 9;
        
        construct_DSMCCMessageHeader(ptmp, SsuConstants.DDB_MESSAGE_ID, u16ModuleId, u16MsgLen, offset);
        offset += stDsmccMsgHeader.size();
        
        offset = alterU16ToU8(ptmp,offset, (short)u16ModuleId);
        ptmp[offset++] = (byte) u8ModuleVersion;
	        // The reserved byte is skipped and keeps the 0 written by memset.
	        offset++;/*reserve*/
	        offset =  alterU16ToU8(ptmp,offset, (short)dataGramIndex);
	
	        // Blocks are read at index * BLOCK_SIZE, matching the block split made in
	        // fillFileDataStruct.
	        long srcOffset =  dataGramIndex * SsuConstants.BLOCK_SIZE ;
	        file.seek(srcOffset);
	        int read = file.read(tempSectionData, 0, (int)u32DataLen);
	        System.arraycopy(tempSectionData,0,ptmp,offset,read);
		        
	        offset += read;						 	//块数据
	        // The CRC runs from table_id at byte 1 over every byte before the CRC itself.
	        int crc = Crc32.compute(stDDBSections.pDDBSection[0].pSectionBuff, 1,  u32TotleLen - 1 - 4);
	        
	        alterU32ToU8(ptmp,offset, crc);
	        offset += 4;
        } catch (IOException e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
        }finally{
            try {
                if(file!=null){
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
    // Builds one DII section describing every part as a module. Its message is 20 fixed bytes
    // (4-byte download id, 16-bit block size, 12 bytes left at zero, 16-bit module count), then
    // one description per module and a zero 16-bit private length. The download id is the group id
    // in V1.4.1 mode and 0 otherwise, and the transaction id is g_u32GroupId.
    private static void construct_DIISection(DSMCC_SectionInfo pDIISection,SsuUpgradeInfo upInfo){
    
	    DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
	    int messageLen = 0;
	    int downloadId = 0;
	    if(HiLoaderView.isETSITS102006V141()){
	        downloadId = upInfo.getDownloadGroupId();
	    }
		int totalLen	= 0;
		short f = 0;
	    ModuleDescription moduleDescription = new ModuleDescription();
	    // 8 + 12 + 2 is 4 download-id bytes, 2 block-size bytes, 12 skipped bytes, 2 module-count
	    // bytes and 2 private-length bytes. Each module adds moduleDescription.size() bytes.
	    messageLen = 8+ 12 + g_ulPartNum * (moduleDescription.size() + 8 - 8)+ 2;
            totalLen = 9 + stDsmccMsgHeader.size() + messageLen + 4;/*4表示crc*/
	    pDIISection.pSectionBuff = new byte[totalLen];
        pDIISection.buffLength.set(totalLen);
	    construct_DSIHead(stDSMCCHeader, SsuConstants.DII_TABLE_ID, 0);
            stDSMCCHeader.section_length.set(totalLen-1-3);
	    byte[] pTmp = pDIISection.pSectionBuff;
	    construct_SecHead(stDSMCCHeader, pTmp);
	    int offset = 0;
            offset += 9;
	    construct_DSMCCMessageHeader(pTmp, SsuConstants.DII_MESSAGE_ID, g_u32GroupId, messageLen, offset);
	    //dsmcc_downLoad_message         
	    offset += stDsmccMsgHeader.size();
	    offset = alterU32ToU8(pTmp,offset,  downloadId);
	    offset = alterU16ToU8(pTmp,offset,  (short)SsuConstants.BLOCK_SIZE);
	    offset += 12;
	    int numberOfModules = g_ulPartNum;
	    offset = alterU16ToU8(pTmp,offset, (short)numberOfModules);
	    
	    //modules_info
	    for (f = 0;  f < g_ulPartNum; f++) {
	    	ModuleDescription stModule = new ModuleDescription();
			stModule.moduleId.set(g_struPartFile.get(f).moduleId.get());
			stModule.moduleSize.set(g_struPartFile.get(f).fileSize.get());
			stModule.moduleVersion.set(g_struPartFile.get(f).moduleVersion.get());
			stModule.moduleInfoLength.set((short)(stModule.moduleInfo.size() + 8 - 8));

			stModule.moduleInfo.setFlashStartAddr(g_struPartFile.get(f).getBurnAddr());
			stModule.moduleInfo.setFlashEndAddr(g_struPartFile.get(f).getuPartitionEndAddr());
			
	    	stModule.moduleInfo.flashType.set(g_struPartFile.get(f).uFlashType.get().ordinal());
	    	stModule.moduleInfo.flashIndex.set(g_struPartFile.get(f).lFlashIndex.get());
	    	stModule.moduleInfo.partitionCRC.set(g_struPartFile.get(f).crcValue.get());
	    	// construct_ModuleDescription writes 28 bytes, while the offset moves by
	    	// stModule.size(). The two must agree for the next module and the CRC to land in
	    	// place.
	    	construct_ModuleDescription(stModule, pTmp, offset);
	    	offset += stModule.size()+8-8;
	    }
	    
	    offset = alterU16ToU8(pTmp,offset,  (short)0);
	    
	    int crc = Crc32.compute(pDIISection.pSectionBuff, 1,  totalLen - 1 - 4);
        
        alterU32ToU8(pTmp,offset, crc);
        offset += 4;
    
    }
    
    // Writes module id (16-bit), module size (32-bit), then a version byte and an info-length
    // byte. After them come the flash start address, flash end address, flash type, flash index
    // and partition CRC as 32-bit big-endian values, 28 bytes in all from offset.
    private static void construct_ModuleDescription(ModuleDescription pstModule,byte[] pTmp,int offset) {
        int descOffset = offset;
    	descOffset = alterU16ToU8(pTmp, descOffset, (short)pstModule.moduleId.get());	//module_id
        descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleSize.get());	//module_size
        pTmp[descOffset++] = (byte) pstModule.moduleVersion.get();					//module_version
        pTmp[descOffset++] = (byte) pstModule.moduleInfoLength.get();				//module_info_length
        
        descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.getFlashStartAddr());// flash start address
        descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.getFlashEndAddr());// flash end address
        descOffset = alterU32ToU8(pTmp, descOffset, (int) pstModule.moduleInfo.flashType.get());// flash type
        descOffset = alterU32ToU8(pTmp, descOffset, (int) pstModule.moduleInfo.flashIndex.get());// flash index
        descOffset = alterU32ToU8(pTmp, descOffset, (int) pstModule.moduleInfo.partitionCRC.get());// partition crc

    }
    
    // Deletes any existing file at the path first, so a shorter new output never keeps stale
    // bytes. Returns null when FileUtil.canWriteFile rejects the path, and wraps an open failure
    // in HiLoaderException.
    private static RandomFileOutputStream newOutputStream(String strFilePathName) throws FileNotFoundException, HiLoaderException{
        RandomFileOutputStream fp = null;
        FileUtil.deleteFile(strFilePathName);
        if (!FileUtil.canWriteFile(strFilePathName, Messages.TsPackageBuilder_CreateError)) {
            return null;
        }
        try {
            fp = new RandomFileOutputStream(strFilePathName);
        } catch (IOException e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        }
        return fp;
    }
    
    public static void writeByte( byte[] src,int srcPos, byte[] dest , int destPos , int length){
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    // Writes a start-flagged UNT header into the first 4 bytes of fp with the given counter. The
    // counter is then incremented, wrapping from 15 to 0, and kept in countUnt for the next UNT.
    private byte[] createTsPackage(byte[] fp ,HeadTsPacket strHeadTsPak, int count) throws HiLoaderException{
        strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        if (count > 15) {
            count = 0;
        }
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        construct_TsHead(fp, strHeadTsPak,0);
        countUnt = count;
        return fp;
    }
    
    // Packetizes len bytes of pTmp starting at pTmp[4], skipping the packet header that a rebuilt
    // section still carries, into fp from pTempOffset. Only the first packet gets the start flag.
    // Each packet carries up to 184 bytes, and the last one is padded from tsBuf. For example, 400
    // bytes become 184 + 184 + 32, plus 152 stuffing bytes: three packets, 564 bytes. Returns the
    // next counter and the bytes written.
    private static int[] fillTsPackage( byte[] fp ,HeadTsPacket strHeadTsPak,
            byte[] pTmp,int pTempOffset,int lenDownloadCtrl, int count,byte[] tsBuf,long pid)throws HiLoaderException , IOException{

        long tempCount = count;
        int oldLen = 0;
        strHeadTsPak.pid.set(pid);
        strHeadTsPak.continuityCounter.set((int) (tempCount++) & 0x0F);
        // The counter runs 0 to 15: after 15 it starts again at 0.
        if (tempCount > 15) {
            tempCount = 0;
        }
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        construct_TsHead(fp, strHeadTsPak,0);
        pTempOffset += 4;
        oldLen += 4;
        if (lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))) {
            while (lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))) {
                writeByte(pTmp, oldLen, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2)));
                lenDownloadCtrl -= SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                oldLen += SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                strHeadTsPak.continuityCounter.set((int) ((tempCount++ )) & 0x0F);
                if (tempCount > 15) {
                    tempCount = 0;
                }
                strHeadTsPak.payloadUnitStartIndicator.set(0);
                pTempOffset += SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                construct_TsHead(fp, strHeadTsPak,pTempOffset);
                pTempOffset += 4;
            }
            writeByte(pTmp, oldLen, fp , pTempOffset,lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl));
            pTempOffset += (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl);
        } else {
            writeByte(pTmp, oldLen, fp , pTempOffset,lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl));
            pTempOffset += (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl);
        }
        
        int[] temp = new int[2];
        temp[0]= (int) tempCount;
        temp[1] = pTempOffset;
        
        return temp;
    }

    // Same packetizing for DDB sections, but it copies pTmp from its first byte and keeps the PID
    // already in the template. On the null PID 0x1FFF, the start flag stays set on every packet.
    private static int[] fillTsPackage( byte[] fp ,HeadTsPacket strHeadTsPak,
            byte[] pTmp,int pTempOffset,int lenDownloadCtrl, int count,byte[] tsBuf)throws HiLoaderException , IOException{

        int oldLen = 0;
        strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        if (count > 15) {
            count = 0;
        }
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        construct_TsHead(fp, strHeadTsPak,0);
        pTempOffset += 4;
        if (lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))) {
            while (lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))) {
                writeByte(pTmp, oldLen, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2)));
                lenDownloadCtrl -= SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                oldLen += SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                strHeadTsPak.continuityCounter.set(count++ & 0x0F);
                if (count > 15) {
                    count = 0;
                }
                
                if (!(strHeadTsPak.pid.get() == 0x1FFF)){
                    strHeadTsPak.payloadUnitStartIndicator.set(0);  
                }
                pTempOffset += SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
                construct_TsHead(fp, strHeadTsPak,pTempOffset);
                pTempOffset += 4;
            }
            writeByte(pTmp, oldLen, fp , pTempOffset,lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl));
            pTempOffset += (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl);
        } else {
            writeByte(pTmp, oldLen, fp , pTempOffset,lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp , pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl));
            pTempOffset += (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl);
        }
        
        int[] temp = new int[2];
        temp[0]= count;
        temp[1] = pTempOffset;
        
        return temp;
    }
    
    // Writes packets straight to the stream, reading the section from pTmp[pTempOffset]; used for
    // the DSI and DII. Returns the next continuity counter. If a write fails, the stream is closed
    // and HiLoaderException is raised.
    private static int fillTsPackage( RandomFileOutputStream fp ,HeadTsPacket strHeadTsPak,
                    byte[] pTmp,int pTempOffset,int lenDownloadCtrl, int count,byte[] tsBuf)throws HiLoaderException , IOException{

        strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        if (count > 15) {
            count = 0;
        }
        strHeadTsPak.payloadUnitStartIndicator.set(1);
        
        try {
        		construct_TsHead(fp, strHeadTsPak);
        		if(lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))){
        			while(lenDownloadCtrl > (SIZE_OF_U16 * (188/SIZE_OF_U16 - 2))){
        				fp.write(pTmp, pTempOffset,(SIZE_OF_U16 * (188/SIZE_OF_U16 - 2)));
        				lenDownloadCtrl -= SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);

        				strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        				if(count > 15){
        					count = 0;
        				}
        				strHeadTsPak.payloadUnitStartIndicator.set(0);
        				construct_TsHead(fp,strHeadTsPak);

        				pTempOffset += SIZE_OF_U16 * (188/SIZE_OF_U16 - 2);
        			}

        			fp.write(pTmp, pTempOffset, lenDownloadCtrl);										   //当不正好填满时,把剩余数据写入文件
        			/*fill stuffing bit to buf*/
                                        fp.write(tsBuf, 0, ((SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl)));  
        		}else{
                                        fp.write(pTmp, pTempOffset, lenDownloadCtrl);    
                                        fp.write(tsBuf, 0, ((SIZE_OF_U16 * (188/SIZE_OF_U16 - 2) - lenDownloadCtrl)));  
        		}
        		
        	} catch (IOException e) {
        		closeStream(fp);
               throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        	}
		fflush(fp);/*flush the new buf to file*/
		
		return count;
	}

    // Turns a flush failure into HiLoaderException, with the I/O message appended.
    private static void fflush(RandomFileOutputStream fp)throws HiLoaderException{
		try {
			fp.flush();
		} catch (IOException e) {
			throw new HiLoaderException(Messages.TsPackageBuilder_CreateError+e.getMessage());
		}
	}
    
    private static void closeStream(RandomFileOutputStream fp){
        try {
            fp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    // Writes the 12-byte DSM-CC message header at offset: protocol discriminator 0x11, type 3, a
    // 16-bit message id, a 32-bit transaction id, reserved 0, adaptation length 0 and a 16-bit
    // messageLength. messageLength counts only the bytes after this header.
    private static void construct_DSMCCMessageHeader(byte[] pBuff,int msgId, int transactionId,
            int msgLen,int offset)
    {
        int descOffset = offset;
        DSMCCMessageHeader stMsgHeader = new DSMCCMessageHeader();
        stMsgHeader.protocolDiscriminator.set((short) 17);
        stMsgHeader.dsmccType.set((short) 3);
        stMsgHeader.messageId.set(msgId);
        stMsgHeader.transactionId.set(transactionId);
        stMsgHeader.reserved.set((short) 0);
        stMsgHeader.adapationLength.set((short) 0);
        stMsgHeader.messageLength.set(msgLen);
        pBuff[descOffset++] = (byte) stMsgHeader.protocolDiscriminator.get();
        pBuff[descOffset++] = (byte) stMsgHeader.dsmccType.get();
        descOffset = alterU16ToU8(pBuff, descOffset, (short)stMsgHeader.messageId.get());
        descOffset = alterU32ToU8(pBuff, descOffset, (int)stMsgHeader.transactionId.get());
        pBuff[descOffset++] = (byte) stMsgHeader.reserved.get();
        pBuff[descOffset++] = (byte) stMsgHeader.adapationLength.get();
        descOffset = alterU16ToU8(pBuff, descOffset, (short)stMsgHeader.messageLength.get());
    }
    
    private static void memcpy(byte[] pu8Temp ,int offset,byte[] downloadDescriptionString,short len){
        System.arraycopy(downloadDescriptionString, 0, pu8Temp, offset, len);
    }
    
	// The assert records that callers pass the full buffer length. The fill covers the whole array
	// either way.
	private static void memset(byte[] buf, int value, int len) {
		assert (buf.length == len); // len must be buf.length
		Arrays.fill(buf, (byte) value);
	}
	
	// Same 4-byte header as the array form, but written to the stream and flushed right away.
	private static void construct_TsHead(OutputStream out ,HeadTsPacket pstrHeadTsPak) throws HiLoaderException{
	     byte headBuf[] = new byte[4];

         headBuf[0] = (byte) (pstrHeadTsPak.synByte.get());
         headBuf[1] = (byte) ((0      |
                                       pstrHeadTsPak.transportErrorIndicator.get()<<7|
                                       pstrHeadTsPak.payloadUnitStartIndicator.get()<<6|
                                       pstrHeadTsPak.transportPriority.get()<<5 |
                                       ((pstrHeadTsPak.pid.get()>>>8)&PIDHIGH))&0xFF);

         headBuf[2] = (byte)(pstrHeadTsPak.pid.get()&0XFF);
         headBuf[3] = (byte) ((0 |
                                      pstrHeadTsPak.transportScramblingControl.get()<<6|
                                      pstrHeadTsPak.adaptationFieldControl.get()<<4|
                                      (pstrHeadTsPak.continuityCounter.get()))&0XFF);
		try {
			out.write(headBuf);
			out.flush();
		} catch (IOException e) {
			throw new HiLoaderException(Messages.TsPackageBuilder_FillError);
		}
	}
	
	// Fills the 9-byte head shared by the DSI, DII and DDB buffers. It holds pointer_field 0,
	// table_id, the syntax bit with 0x70 and the top 4 length bits, the low length byte, the
	// 16-bit table_id_extension, the version and current_next byte, and the section and
	// last-section numbers. Version 0 with current_next 1 gives byte 6 = 0x01.
	private static void construct_SecHead(DSMCCSectionHead pSecHead,byte[] secBuf)
	{
		secBuf[0] = 0;
		secBuf[1] = (byte) pSecHead.table_id.get();
		secBuf[2] = (byte) ((0 |
			pSecHead.section_syntax_indicator.get()<<7|
			0x70|
			((pSecHead.section_length.get() & 0xf00) >> 8)));
		secBuf[3] = (byte) (pSecHead.section_length.get() & 0xff);
		
		secBuf[4] = (byte) ((pSecHead.table_id_extension.get() & 0xff00) >> 8);
		secBuf[5] = (byte) (pSecHead.table_id_extension.get() & 0xff);
		
		secBuf[6] = (byte) ((0 |
			(pSecHead.version_number.get() & 0x1f )<<2 |
			(pSecHead.current_next_indicator.get()) ));
		
		secBuf[7] = (byte) pSecHead.section_number.get();
		secBuf[8] = (byte) pSecHead.last_section_number.get();
	}
	

	// Big-endian store of 32 bits; returns offset + 4.
	private static int alterU32ToU8(byte[] pu8Data,int offset,int u32Data){
		pu8Data[offset] = (byte) ((u32Data&0XFF000000) >>> 24);
		pu8Data[offset+1] = (byte) ((u32Data&0XFF0000) >>> 16);
		pu8Data[offset+2] = (byte) ((u32Data&0XFF00) >>> 8);
		pu8Data[offset+3] = (byte) (u32Data&0XFF);
		
		return (offset+4);
	}
	
    // Adds hData << 4 into the high byte, so hData 14 gives 0xE0 and PID 0x0100 is stored as 0xE1
    // 0x00. Because it uses +, the value's high byte must leave those top bits clear.
    private static int alterU16ToU8(byte[] pu8Data ,int offset , short u32Data,int hData){
        pu8Data[offset] = (byte) (((u32Data&0xFF00)>>>8) + (hData<<12>>>8));
        pu8Data[offset+1] = (byte) (u32Data&0xFF);
       
        return (offset + 2);
    }
	
    // Big-endian store of 16 bits; returns offset + 2.
    private static int alterU16ToU8(byte[] pu8Data,int offset,short u32Data){
        pu8Data[offset] = (byte) ((u32Data&0XFF00) >>> 8);
        pu8Data[offset+1] = (byte) (u32Data&0XFF);
        
        
        return (offset + 2);
    }
	
	// DDB head: syntax 1, current_next 1, version 0, and the module id as table_id_extension.
	private static void construct_DDBSecHead(DSMCCSectionHead stDSMCCHeader, short ddbTableId, 
													int u16TableExId, short u8SectionNum, short last_section_number){
		stDSMCCHeader.table_id.set(ddbTableId);
		stDSMCCHeader.section_syntax_indicator.set(1);
	    stDSMCCHeader.table_id_extension.set(u16TableExId);
	    stDSMCCHeader.current_next_indicator.set(1);
	    stDSMCCHeader.version_number.set(0);
		stDSMCCHeader.section_number.set(u8SectionNum);
		stDSMCCHeader.last_section_number.set(last_section_number);
	}
											 
	// Builds the DSI in a 1024-byte buffer. After the 9-byte head and the message header come a
	// 20-byte server id of 0xFF, a zero compatibility-descriptor length, a 16-bit private length
	// and the group info indication. The group info is written first, because its length fixes the
	// private length, messageLength and section_length. The section head goes in last, followed by
	// the CRC.
	private static void construct_DSISection(DSMCC_SectionInfo pDSISection){
	    
		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
		int u32CrcVal = 0;
		int crcDataLen = 0;
	    byte[] serviceId = new byte[20];///默认填写0XFF
	    int privateLength = 0;
	    int outCompatibility = 0;
		
		pDSISection.pSectionBuff = new byte[1024];
		pDSISection.buffLength.set(0);

		/**section_length相关*/
		pDSISection.buffLength.set(pDSISection.buffLength.get() + 
									8 + 1);
		pDSISection.buffLength.set(pDSISection.buffLength.get() + stDsmccMsgHeader.size());
		/*填充service_id*/
		memset(serviceId, 0XFF, serviceId.length); 
		memcpy(pDSISection.pSectionBuff, pDSISection.buffLength.get(), serviceId, (short)serviceId.length);
		pDSISection.buffLength.set(pDSISection.buffLength.get() + serviceId.length);
		
		byte[] pTmp = pDSISection.pSectionBuff;
		int offset = pDSISection.buffLength.get();
		/* convert U16 to U8*/
          offset = alterU16ToU8(pTmp,offset,(short)outCompatibility);
	    pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
	    
	    // Skips the 2-byte private length field, which is filled in once the group info length is
	    // known.
	    offset = pDSISection.buffLength.get() + 2;

		privateLength = construct_GroupInfoIndication(pTmp, offset, privateLength);
	    offset = pDSISection.buffLength.get();
	    offset = alterU16ToU8(pTmp,offset,(short)privateLength);
	    pDSISection.buffLength.set(pDSISection.buffLength.get() + privateLength + 2);
	    /*
	     * messageLength: private data + serviceId + the two length fields
	     */
	    int messageLen = (  privateLength + serviceId.length + 2 + 2 );
	    offset = 9;
	    construct_DSMCCMessageHeader(pTmp, SsuConstants.DSI_MESSAGE_ID,0, messageLen, offset);
	    //reset the section length
		stDSMCCHeader.section_length.set(5 + stDsmccMsgHeader.size() + messageLen + 4);
        // section_length, set just above, counts the 5 bytes after the length field (extension,
        // version and section numbers), the message header, the message and the 4-byte CRC.
        construct_DSIHead(stDSMCCHeader, SsuConstants.DSI_TABLE_ID,0);
		/*
		 * fill the section head
		 * 把前9个字节给填入
		 */
        construct_SecHead(stDSMCCHeader,pDSISection.pSectionBuff);
        //padding the CRC,为crc填上正确的值

        crcDataLen = (int) (stDSMCCHeader.section_length.get() + 3 - 4);
        u32CrcVal = Crc32.compute(pDSISection.pSectionBuff, 1,crcDataLen);
		alterU32ToU8(pDSISection.pSectionBuff,1+crcDataLen, u32CrcVal);//1是section_length前的一个字节
		pDSISection.buffLength.set(pDSISection.buffLength.get() +  4);

	}
	
	// Head used for both the DSI and the DII: table_id_extension as given (0 at both call sites),
	// section number 0 and last_section_number 1.
	private static void construct_DSIHead(DSMCCSectionHead pSectionHead, int tableID, int tableIdExt)
	{
		pSectionHead.table_id.set(tableID);
		pSectionHead.section_syntax_indicator.set(1);
		pSectionHead.table_id_extension.set(tableIdExt);
		pSectionHead.version_number.set(0);
	    pSectionHead.current_next_indicator.set(1);
	    pSectionHead.version_number.set(0);
	    pSectionHead.section_number.set(0);
	    pSectionHead.last_section_number.set(1);
	}
    
    // Used only for its size(). The bytes counted per compatibility entry are that size minus 4.
    static SubCompatibilityDescriptor subCompatibilityDescriptor = new SubCompatibilityDescriptor();
    
    // Writes GROUP_DESCRIPTION_NUMBER group descriptions at offset and returns the number of bytes
    // written; the incoming pLen is not used. Each group holds its 32-bit id and size (the group
    // id and the total part length). Then comes a compatibility descriptor with hardware,
    // software, start-serial and end-serial entries, and finally zero group-info and private
    // lengths.
    private static int construct_GroupInfoIndication(byte[] pBuff ,int offset,int pLen){
        short f = 0;
        int descOffset = offset;
        GroupInfoIndication stGII = new GroupInfoIndication();
        int descpLen = pLen;
        descpLen = 0;
        
        stGII.numberOfGroup.set(SsuConstants.GROUP_DESCRIPTION_NUMBER);
        descOffset = alterU16ToU8(pBuff,descOffset,(short)stGII.numberOfGroup.get());
        descpLen += 2;
        
        for (f = 0; f < stGII.numberOfGroup.get(); f++) {

            stGII.groupDescription[f].groupId.set(g_u32GroupId);
            stGII.groupDescription[f].setGroupSize(g_u32DataTotalLen);
            descOffset = alterU32ToU8(pBuff,descOffset, (int)stGII.groupDescription[f].groupId.get());
            descOffset = alterU32ToU8(pBuff,descOffset, (int) stGII.groupDescription[f].getGroupSize());
            descpLen += (4 + 4);
            
            CompatibilityDescriptor pstCompDes = stGII.groupDescription[f].groupCompatibility;
            pstCompDes.descriptorCount.set(SsuConstants.DESCRIPTOR_COUNT);
            // The length field counts DESCRIPTOR_COUNT entries of
            // subCompatibilityDescriptor.size() - 4 bytes each, plus the 2-byte count. Each entry
            // below writes 11 bytes: type, length 9, specifier type, 3-byte specifier data, 16-bit
            // model, 16-bit version and a zero sub-descriptor count.
            pstCompDes.compatibilityDescriptorLength.set(
                                                    (subCompatibilityDescriptor.size()-4)
                                                    *pstCompDes.descriptorCount.get()+2);
            
            //将长度放进去
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.compatibilityDescriptorLength.get()); 
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptorCount.get()); 
            descpLen += 4;
            
            //sub compatibilityDescriptor#1
            pstCompDes.descriptor[0].descriptorType.set((short) SsuConstants.HARDWARE_TYPE);
            pstCompDes.descriptor[0].descriptorLength.set((short) 9);
            pstCompDes.descriptor[0].specifierType.set(1L);
            pstCompDes.descriptor[0].specifierData.set(g_FactoryIdFlag&0XFFFFFF);//0XFFFFFF
            // V1.4.1 mode sends the separate model. Otherwise the version's upper half becomes the
            // model and its lower half the version, so version 0x01020304 gives model 0x0102 and
            // version 0x0304.
            if(HiLoaderView.isETSITS102006V141()){
                pstCompDes.descriptor[0].model.set((int)(g_HardwareModel&0XFFFF));
                pstCompDes.descriptor[0].version.set((int)(g_HardwareVersion&0XFFFF));
            }else{
                pstCompDes.descriptor[0].model.set((int) ((g_HardwareVersion&0XFFFF0000)>>>16));
                pstCompDes.descriptor[0].version.set((int)(g_HardwareVersion&0XFFFF));
            }
            pstCompDes.descriptor[0].subDescriptorCount.set((short)0);//the sub -subdesctiptor number
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[0].descriptorType.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[0].descriptorLength.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[0].specifierType.get();
            
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[0].specifierData.get() & 0x00FF0000L) >>> 16);
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[0].specifierData.get() & 0x0000FF00L) >>> 8);
            pBuff[descOffset++] = (byte) (pstCompDes.descriptor[0].specifierData.get() & 0x000000FFL);
            
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[0].model.get());
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[0].version.get()) ;
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[0].subDescriptorCount.get();
            descpLen += subCompatibilityDescriptor.size()-4;
            
            //sub compatibilityDescriptor#2    
            pstCompDes.descriptor[1].descriptorType.set((short) SsuConstants.SOFTWARE_TYPE);
            pstCompDes.descriptor[1].descriptorLength.set((short) 9);
            pstCompDes.descriptor[1].specifierType.set(1L);
            pstCompDes.descriptor[1].specifierData.set(g_FactoryIdFlag&0XFFFFFF);//0XFFFFFF

            if(HiLoaderView.isETSITS102006V141()){
                pstCompDes.descriptor[1].model.set((int)(g_softwareModel&0XFFFF));
                pstCompDes.descriptor[1].version.set((int)(g_softwareVersion&0XFFFF));
            }else{
                pstCompDes.descriptor[1].model.set((int) ((g_softwareVersion&0XFFFF0000)>>>16));
                pstCompDes.descriptor[1].version.set((int)(g_softwareVersion&0XFFFF));
            }
            
            pstCompDes.descriptor[1].subDescriptorCount.set((short)0);//the sub -subdesctiptor number
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[1].descriptorType.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[1].descriptorLength.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[1].specifierType.get();
            
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[1].specifierData.get() & 0x00FF0000L) >>> 16);
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[1].specifierData.get() & 0x0000FF00L) >>> 8);
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[1].specifierData.get() & 0x000000FFL));
            
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[1].model.get());
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[1].version.get());
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[1].subDescriptorCount.get();
            
            descpLen += subCompatibilityDescriptor.size()-4;

            //sub compatibilityDescriptor#3
            pstCompDes.descriptor[2].descriptorType.set((short) SsuConstants.StartSn_Type);
            pstCompDes.descriptor[2].descriptorLength.set((short) 9);
            pstCompDes.descriptor[2].specifierType.set(1L);
            pstCompDes.descriptor[2].specifierData.set(g_FactoryIdFlag&0XFFFFFF);//0XFFFFFF
            // The serial numbers are split the same way, into upper and lower 16 bits. The default
            // end serial gives 0xFFFF for both halves.
            pstCompDes.descriptor[2].model.set((int) ((g_start_sn&0XFFFF0000)>>>16));
            pstCompDes.descriptor[2].version.set((int)(g_start_sn&0XFFFF));
            
            pstCompDes.descriptor[2].subDescriptorCount.set((short)0);//the sub -subdesctiptor number
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[2].descriptorType.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[2].descriptorLength.get();
            pBuff[descOffset++] =(byte) pstCompDes.descriptor[2].specifierType.get();
            
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[2].specifierData.get() & 0x00FF0000L) >>> 16);
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[2].specifierData.get() & 0x0000FF00L) >>> 8);
            pBuff[descOffset++] = (byte) (pstCompDes.descriptor[2].specifierData.get() & 0x000000FFL);
            
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[2].model.get()); 
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[2].version.get());
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[2].subDescriptorCount.get();
            
            descpLen += subCompatibilityDescriptor.size()-4;
            
            //sub compatibilityDescriptor#4
            pstCompDes.descriptor[3].descriptorType.set((short) SsuConstants.EndSn_Type);
            pstCompDes.descriptor[3].descriptorLength.set((short) 9);
            pstCompDes.descriptor[3].specifierType.set(1L);
            pstCompDes.descriptor[3].specifierData.set(g_FactoryIdFlag&0XFFFFFF);//0XFFFFFF
            
            pstCompDes.descriptor[3].model.set((int) (((g_end_sn&0XFFFF0000))>>>16));
            pstCompDes.descriptor[3].version.set((int)(g_end_sn&0XFFFF));
            
            pstCompDes.descriptor[3].subDescriptorCount.set((short)0);//the sub -subdesctiptor number
            
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[3].descriptorType.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[3].descriptorLength.get();
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[3].specifierType.get();
            
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[3].specifierData.get() & 0x00FF0000L) >>> 16);
            pBuff[descOffset++] = (byte) ((pstCompDes.descriptor[3].specifierData.get() & 0x0000FF00L) >>> 8);
            pBuff[descOffset++] = (byte) (pstCompDes.descriptor[3].specifierData.get() & 0x000000FFL);
            
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[3].model.get());
            descOffset = alterU16ToU8(pBuff,descOffset,(short)pstCompDes.descriptor[3].version.get());
            pBuff[descOffset++] = (byte) pstCompDes.descriptor[3].subDescriptorCount.get();
            
            descpLen += subCompatibilityDescriptor.size()-4;
            
            stGII.groupDescription[f].goupInfoLength.set(0);
            descOffset = alterU16ToU8(pBuff,descOffset,(short)stGII.groupDescription[f].goupInfoLength.get()); 
            descpLen += 2;
            
            stGII.groupDescription[f].privateLength.set(0);
            descOffset = alterU16ToU8(pBuff,descOffset,(short)stGII.groupDescription[f].privateLength.get());
            descpLen += 2;
            
        }
        return descpLen;
    }
    
    
    // Writes the string's chars as single bytes, dropping each char's high byte. It writes len
    // chars, or the whole string if that is shorter.
    public static void memcpy(byte[] pTmp, int offset, String string, long len) {
        if(len>string.length()){
            len = string.length();
        }
        for (int i = 0; i < len;i++) {
            pTmp[offset++] = (byte) string.charAt(i);
        }
    }
    
    // For each file, computes how many 4136-byte chunks it spans and the length of the last one.
    // For example, a 10000-byte file gives 3 chunks, with 1728 bytes in the last. The second entry
    // is swapped for the temp carousel file.
    private List<PartFile> getSections(List<UpgradeFileInfo> files,String tempPathName){
        List<PartFile> parts = new ArrayList<PartFile>();
        long u32DatagramNum = 0 ;
        for (int i = 0; i < files.size(); i++) {
            PartFile partFile =  new PartFile();
            String fileName = files.get(i).getFileName();
            if(i == 1 ){
                fileName = tempPathName;
            }
            long fileLength = new File(fileName).length();
            u32DatagramNum = 0;
            long lastSectionLength = getTempByteBufferLength() ;
            u32DatagramNum = fileLength / getTempByteBufferLength();
            
            if (0 != (fileLength % getTempByteBufferLength())) {
                lastSectionLength = fileLength % getTempByteBufferLength();
                u32DatagramNum++;
            }
            partFile.setLastDiagramDataLength(lastSectionLength);
            partFile.setSectionNum(u32DatagramNum);
            partFile.fileName = fileName;
            parts.add(partFile);
        }
        return parts;
    }

    // 22 packets of 188 bytes, or 4136 bytes: the chunk unit for the scan, the merge and carousel
    // insertion.
    private static int getTempByteBufferLength(){
        return 188*22;
    }
    private static int getTempByteLength(){
        return 188;
    }

    // For each file, builds a PartFile from the entry, the group id and the file's index, and adds
    // the file's length to the total. It splits the file into BLOCK_SIZE blocks, with a shorter
    // last block, and computes its CRC. The CRC call takes the running value and returns the
    // file's own CRC in [0] and the updated running value in [1]. The chained result therefore
    // depends on the list order.
    private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) throws HiLoaderException{
        
        long u32DatagramNum = 0 ;
        setG_u32DataTotalLen(0);
        setG_u32DataCrc(0xffffffff);
        List<PartFile> headers = new ArrayList<PartFile>(files.size());
        
        for (int i = 0; i < files.size(); i++) {
            PartFile partFile =  new PartFile();
            headers.add(partFile);
            partFile.init(files.get(i),getG_u32GroupId(), i);
            
            long fileLength = new File(partFile.fileName).length();
            setG_u32DataTotalLen(getG_u32DataTotalLen() + fileLength) ;
            /**计算出section的长度和最后一个section的长度*/
            long lastSectionLength = SsuConstants.BLOCK_SIZE ;
            u32DatagramNum = fileLength / SsuConstants.BLOCK_SIZE;
            if (0 != (fileLength % SsuConstants.BLOCK_SIZE)) {
                lastSectionLength = fileLength % SsuConstants.BLOCK_SIZE;
                u32DatagramNum++;
            }
            partFile.datagramNum.set(u32DatagramNum);
            partFile.setLastDiagramDataLength(lastSectionLength);
            partFile.setSectionNum(u32DatagramNum);
            
            try {
                int []crc = Crc32.compute(partFile.fileName, getG_u32DataCrc());
                partFile.crcValue.set(crc[0]);
                setG_u32DataCrc(crc[1]);
            } catch (IOException e) {
                throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
            }
            
        }
        
        return headers;
    }
    
}
