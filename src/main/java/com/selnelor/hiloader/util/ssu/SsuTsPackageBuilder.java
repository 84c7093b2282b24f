/*
 * Turns a list of partition images into an MPEG transport-stream file for DSMCC-based software
 * update. Each image is cut into fixed-size blocks, each block becomes a DDB section, and DSI and
 * DII control sections describing the group and its modules are repeated between them.
 * createPackage fills static configuration (versions, serial range, frontend, part list, platform
 * flags) that the section builders read back, so fillFileDataStruct and the setters must run
 * before construct_DSISection and construct_DIISection. A fillTsPackage overload splits every
 * section into 188-byte packets with 0xFF stuffing. With options set, createPackageOptions also
 * inserts NIT and BAT linkage sections, pads with null packets and writes a text summary.
 */
package com.selnelor.hiloader.util.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.Builder;
import com.selnelor.hiloader.controler.GlobleControler;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.WorkbenchEncoding;

/**
 * SSU协议的TS打包
 * 
 */
public class SsuTsPackageBuilder implements Builder {
    public static final String UPGRADE_FILE_NAME = "packer.ts";
    private static final int SIZE_OF_U16 = 2;
    
    public static final int HI_MAGICNUM_SIZE = 4;
    /**
     * Sum of the byte lengths of all part files. fillFileDataStruct resets and accumulates it, and
     * construct_GroupInfoIndication writes it as the group size, so it is only meaningful after
     * fillFileDataStruct has run.
     */
    private static long g_u32DataTotalLen = 0;
    /**
     * Running CRC chained across the part files: fillFileDataStruct seeds it with 0xFFFFFFFF and
     * feeds each file's second CRC result into the next file's computation.
     */
    private static int g_u32DataCrc = 0;
    /**
     * Group id taken from the download group id and cut to 16 bits. It is written as the group id
     * in the DSI group info and as the DII transaction id, and is passed to each PartFile.init.
     */
    private static int g_u32GroupId;
    public static int getG_u32GroupId() {
		return g_u32GroupId;
	}

	public static void setG_u32GroupId(int g_u32GroupId) {
		SsuTsPackageBuilder.g_u32GroupId = g_u32GroupId;
	}

	/**
	 * Software version written into the second compatibility descriptor as two halves: the upper
	 * 16 bits become the model and the lower 16 bits the version, so 0x01010101 yields model
	 * 0x0101 and version 0x0101. Each build overwrites it from the upgrade info.
	 */
	private static long g_softwareVersion = 0x01010101;
	public static long getG_softwareVersion() {
		return g_softwareVersion;
	}

	public static void setG_softwareVersion(long g_softwareVersion) {
		SsuTsPackageBuilder.g_softwareVersion = g_softwareVersion;
	}

	/**
	 * Manufacturer id. Only its low 24 bits are used, as the specifier data of all four
	 * compatibility descriptors.
	 */
	private static long g_FactoryIdFlag = 3;
	public static long getG_FactoryIdFlag() {
		return g_FactoryIdFlag;
	}

	public static void setG_FactoryIdFlag(long g_FactoryIdFlag) {
		SsuTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
	}

	/**
	 * Hardware version, split like the software version into a 16-bit model and a 16-bit version
	 * in the first compatibility descriptor; for example, 0x00020003 gives model 2 and version 3.
	 */
	private static long g_HardwareVersion = 1;
	public static long getG_HardwareVersion() {
		return g_HardwareVersion;
	}

	public static void setG_HardwareVersion(long g_HardwareVersion) {
		SsuTsPackageBuilder.g_HardwareVersion = g_HardwareVersion;
	}

	/**
	 * First serial number of the target range, written in the third compatibility descriptor with
	 * its upper and lower 16 bits as model and version.
	 */
	private static long g_start_sn = 0x00000000;
	public static long getG_start_sn() {
		return g_start_sn;
	}

	public static void setG_start_sn(long g_start_sn) {
		SsuTsPackageBuilder.g_start_sn = g_start_sn;
	}

	/**
	 * Last serial number of the range, written in the fourth compatibility descriptor the same
	 * way. Each build overwrites it from the upgrade info.
	 */
	private static long g_end_sn = 0xFFFFFFFF;
	public static long getG_end_sn() {
		return g_end_sn;
	}

	public static void setG_end_sn(long g_end_sn) {
		SsuTsPackageBuilder.g_end_sn = g_end_sn;
	}

	private static long g_download_date = 0x20090101;

    /**
     * Continuity counter (0 to 15) for packets on the download PID. The DSI, DII and DDB packets
     * share it, and it is passed through every fillTsPackage call. It is never reset here, so a
     * second build on the same instance continues from the last value.
     */
    private int count = 0;
    /**
     * Separate continuity counters for the NIT and BAT packets, because those are written on their
     * own PIDs.
     */
    private int countNIT = 0;
    private int countBAT = 0;

    /**
     * Frontend settings, created anew in each build. Its u16TsPID is the download PID that the
     * packet writers restore after writing on another PID.
     */
    private static DbFrontEnd g_struFrontend; 
    public static DbFrontEnd getG_struFrontend() {
        return g_struFrontend;
    }

    public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
        SsuTsPackageBuilder.g_struFrontend = g_struFrontend;
    }

    /**
     * Per-part block layout built by fillFileDataStruct. The part loop and construct_DIISection
     * both read it in list order.
     */
    private static List<PartFile> g_struPartFile;
    public static List<PartFile> getG_struPartFile() {
        return g_struPartFile;
    }

    public static void setG_struPartFile(List<PartFile> g_struPartFile) {
        SsuTsPackageBuilder.g_struPartFile = g_struPartFile;
    }

    /**
     * Number of parts, kept as a short. The setter truncates its int argument, and both the part
     * loop and the DII module loop run to this count.
     */
    private static short g_ulPartNum;
    
    public static short getG_ulPartNum() {
        return g_ulPartNum;
    }

    public static void setG_ulPartNum(int g_ulPartNum) {
        SsuTsPackageBuilder.g_ulPartNum = (short)g_ulPartNum;
    }
    
    /** 用做DMSCC打包时的缓冲区 */
    private byte[] tempByte = new byte[6144];
    
    /**
     * When set, flash addresses and the group size are written as 32-bit values and the DII module
     * entries shrink accordingly. It is copied from GlobleControler at the start of createPackage.
     */
    private static boolean is32Bit = false;
    
    public static boolean isIs32Bit() {
		return is32Bit;
	}

	public static void setIs32Bit(boolean is32Bit) {
		SsuTsPackageBuilder.is32Bit = is32Bit;
	}

	/**
	 * When set, each DII module entry also carries the partition version, verify tag and name, and
	 * the group size is written in 32 bits. For the DII it is checked before is32Bit when stepping
	 * the offset, but after it for the length fields.
	 */
	private static boolean hi3798CV200 = false;
    
	public static boolean isHi3798CV200() {
		return hi3798CV200;
	}

	public static void setHi3798CV200(boolean hi3798cv200) {
		hi3798CV200 = hi3798cv200;
	}

	/**
	 * Variant of the plain build, used when null padding or the linkage descriptor is enabled. It
	 * writes the same DSI, DII and DDB packets, adds NIT and BAT sections at every
	 * sectionNumber-th block and null packets after each block, and finally writes the PSI-SI text
	 * file. symbolRate, validSymbolRate and sectionNumber must already be set; createPackage does
	 * this before calling it.
	 */
	public IStatus createPackageOptions(List<UpgradeFileInfo> list, SsuUpgradeInfo info,
	        SsuPackageOptions packageOtions, String strFilePathName,IProgressMonitor monitor) throws IOException, HiLoaderException {
		// Stays true until the first block index that is a multiple of sectionNumber, which is
		// block 0 of the first non-empty part. The NIT and BAT are built only on that pass, and
		// their buffers are reused for every later insertion.
		boolean oneBATNAT = true;
        monitor.setTaskName("Validate upgrade file list..");
        // A failed validation ends the build with CANCEL_STATUS before the output file is touched.
        boolean success = FileHelper.validateUpdateFilesList(list, SsuConstants.FILE_PART_SIZE_240);
        if (!success) {
            return Status.CANCEL_STATUS;
        }
        
        monitor.setTaskName("Analysis of the part file");
        // The list actually packed comes from FileHelper. More than TS_PART_MAX_NUM entries raises
        // an exception instead of returning a status.
        List<UpgradeFileInfo> realInfoList = FileHelper.getRealBurnFileList(list, SsuConstants.FILE_PART_SIZE_240);
        if (Constants.TS_PART_MAX_NUM < realInfoList.size()) {
            throw new HiLoaderException(String.format(Messages.HiLoaderComposite_MaxPartFile, Constants.TS_PART_MAX_NUM));
        }
        
        // Progress budget: 100 units per part (20 at the start of its loop plus 80 for its
        // sub-monitor), 20 for the setup steps (5, 5 and 10) and 20 in the final block. Three
        // parts give 340 units.
        monitor.beginTask("Packaged part files", 100 * realInfoList.size() + 20 + 20);
        
    	// Set Config information
    	setG_softwareVersion(info.getSoftwareVersion());
    	setG_FactoryIdFlag(info.getManufacturerId());
    	setG_HardwareVersion(info.getHardwareVersion());
    	setG_start_sn(info.getStartSn());
    	setG_end_sn(info.getEndSn());
        
        setG_struFrontend(new DbFrontEnd());
        getG_struFrontend().u32Frequency.set(SsuConstants.FREQUENCY);//674MHZ
        getG_struFrontend().u32SymbolRate.set(SsuConstants.SYMBOLRATE);
        getG_struFrontend().enModulation.set(CableMode.valueOf(2));
        // The download PID from the upgrade info becomes the PID of every DSI, DII and DDB packet.
        getG_struFrontend().u16TsPID.set(info.getDownloadPid());
        getG_struFrontend().u16GroupID.set(info.getDownloadGroupId());
        // Only the low 16 bits of the group id survive, as a signed short widened back to int;
        // 0x12345 becomes 0x2345.
        setG_u32GroupId((short)getG_struFrontend().u16GroupID.get());
        
        monitor.worked(5);
        
		// 初始化临时变量
        byte[] tsBuf = new byte[184];
        int lenDatagram =0;
    	int lenPartInfo =0;
        int lenDownloadCtrl =0;
    	int pTempOffset =0;
    	
    	// One header object is reused for every packet. The writers change its PID, continuity
    	// counter and start indicator as they go, so each call sees the values the previous call
    	// left.
    	HeadTsPacket strHeadTsPak = new HeadTsPacket();
		DSMCC_SectionInfo stDSISection =  new DSMCC_SectionInfo();
		DSMCC_SectionInfo stDIISection =  new DSMCC_SectionInfo();
		DSMCC_SectionInfo stNULLSection =  new DSMCC_SectionInfo();
		// Built once: a buffer of 0xFF bytes whose length, 4066, is the chunk size
		// insertEmptyPacket cuts the padding into.
		construct_NULLSection(stNULLSection);
		DSMCC_SectionInfo stNITSection =  new DSMCC_SectionInfo();
		DSMCC_SectionInfo stBATSection =  new DSMCC_SectionInfo();
		
		int dataGramIndex = 0;
        // Fixed header fields: no error, start indicator set, no priority, no scrambling, and
        // adaptation field control 1, meaning payload only.
        strHeadTsPak.synByte.set(Constants.SYS_BYTE);
        strHeadTsPak.transportErrorIndicator.set(0x0);
        strHeadTsPak.payloadUnitStartIndicator.set(0x1);
        strHeadTsPak.transportPriority.set(0x0);
        strHeadTsPak.transportScramblingControl.set(0x0);
        strHeadTsPak.adaptationFieldControl.set(0x1);
        // tsBuf is the 0xFF stuffing copied after the end of a section to complete its last
        // 184-byte payload.
        Arrays.fill(tsBuf, (byte)0xFF);
    
        // 打开生成文件
        RandomFileOutputStream fp = newOutputStream(strFilePathName);
        // newOutputStream returns null when the target cannot be written, and the build then ends
        // with CANCEL_STATUS.
        if (fp == null) {
            return Status.CANCEL_STATUS;
        }
		// The NIT and BAT buffers outlive the part loop so they can be reused at each insertion
		// and printed to the text file afterwards.
		byte[] nit = null;
		int nitLength = 0;
		byte[] bat = null;
		int batLength = 0;
        try {
            monitor.worked(5);
            
            // 计算全部数据
            monitor.setTaskName("Compute all of part file crc");
            // Must run before any DSI or DII is built, because it sets the part list, total length
            // and CRCs those builders read.
            setG_struPartFile(fillFileDataStruct(realInfoList));
            
            // Part 的数量
            setG_ulPartNum(getG_struPartFile().size());
            
            // 打包Part File
            monitor.setTaskName("Package Part file..");
            monitor.worked(10);
            /** 循环每个N片 */
            for (int partIndex = 0; partIndex < getG_ulPartNum(); partIndex++) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                PartFile partFile = getG_struPartFile().get(partIndex);
                // 装载Part文件信息
                long[] values = new long[3];
                // values carries the block count, the last block's length and the datagram count;
                // loadingDDBSectionData reads the first two.
                values[0] = partFile.getSectionNum();
                values[1] = partFile.getLastDiagramDataLength();
                values[2] = partFile.datagramNum.get();
                // 设置程序ID
                strHeadTsPak.pid.set(getG_struFrontend().u16TsPID.get());
                monitor.worked(20);
            
                long u16DataGramNum = values[0];

                SubProgressMonitor subProgressMonitor = null;
        		try {
        			// The sub-monitor turns this part's 80 units into one tick per block.
        			subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
                    subProgressMonitor.beginTask("", (int) u16DataGramNum);
                    subProgressMonitor.setTaskName("Package all information to ts file...");
        	        /** 循环每个N片的每个段 */
        	        for (dataGramIndex = 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
        	    		if (monitor.isCanceled()) {
        	    			return Status.CANCEL_STATUS;
        	    		}

                    	//Produce ModuleCtrlStream Message 
                        if (dataGramIndex % 100 == 0) {
                        	byte[] pTmp;
                        	// Every 100 blocks, starting at block 0 of each part, the DSI and then
                        	// the DII are rebuilt and each is written twice. A part of 250 blocks
                        	// gets them before blocks 0, 100 and 200, which makes twelve section
                        	// copies in all.
                        	construct_DSISection(stDSISection);
                        	pTmp = stDSISection.pSectionBuff;
                			// The section writers read from this offset in the section buffer, so
                			// it must be 0 for the DSI and the DII.
                			pTempOffset = 0;
                			lenDownloadCtrl = stDSISection.buffLength.get();
                			for(int i = 0; i <2; i++){    
                            	count = fillTsPackage(fp, strHeadTsPak, pTmp,
                        				pTempOffset, lenDownloadCtrl, count, tsBuf);
                        	}
                			construct_DIISection(stDIISection);
                			pTmp = stDIISection.pSectionBuff;
                    		lenPartInfo = stDIISection.buffLength.get();
                			
                    		for(int i = 0; i <2; i++){                            		
                                count = fillTsPackage(fp, strHeadTsPak, pTmp,
                                        pTempOffset, lenPartInfo, count, tsBuf);
                            }
                		}
                        // Insert NIT and BAT with the linkage descriptor
                        if ((dataGramIndex % (sectionNumber)) == 0) {
                		    // At each multiple of sectionNumber, the NIT and BAT are each written
                		    // twice when the linkage option is on and symbolRate is positive. A
                		    // sectionNumber of 5 gives insertions before blocks 0, 5, 10 and so on
                		    // of every part.
                		    boolean insertLinkedDescriptorBtn = packageOtions.getInsertLinkedDescriptorBtn();
        				    if(insertLinkedDescriptorBtn && symbolRate > 0) {
        				        if(oneBATNAT == true){
        					        construct_NitSection(stNITSection, info, packageOtions);
        					        nit = stNITSection.pSectionBuff;
        					        if(nit == null) {
        					        	return null;
        					        }
        					        nitLength = stNITSection.buffLength.get();
        				        }
				        			
	                    		// NIT packets go out on Constants.PID_NIT with their own counter,
	                    		// countNIT. The overload that takes a PID switches the header back
	                    		// to the download PID after the first header.
	                    		for(int i = 0; i <2; i++){ 
	                    			countNIT = fillTsPackage(fp, strHeadTsPak, nit,
	                                        pTempOffset, nitLength, countNIT, tsBuf, Constants.PID_NIT);
	                            }

                    		    if(oneBATNAT == true){
                    		    	construct_BatSection(stBATSection, info, packageOtions);
                                	bat = stBATSection.pSectionBuff;
                                	batLength = stBATSection.buffLength.get();
                    		    }
		                    	// BAT packets use PID 0x11 and the counter countBAT.
		                    	for(int i = 0; i <2; i++){         			
		                            countBAT = fillTsPackage(fp, strHeadTsPak, bat,
		                                    pTempOffset, batLength, countBAT, tsBuf, 0x11);
		                        }
                		    }
						    // Cleared at the first matching index whether or not the sections were
						    // built, so the NIT and BAT are built at most once per call.
						    if(oneBATNAT == true)
						        oneBATNAT = false;
                		}
                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }
                        // 产生一个部分小段
                        DDBSections stDDBSections = new DDBSections();
                        // Builds one DDB section holding block dataGramIndex of this part, read
                        // from the part file.
                        loadingDDBSectionData(stDDBSections, partFile, partIndex, dataGramIndex, values);
                        
            			if (monitor.isCanceled()) {
            				return Status.CANCEL_STATUS;
            			}
                        byte[] pTmp1 = stDDBSections.pDDBSection[0].pSectionBuff;
                        pTempOffset = 0;
                        lenDatagram = stDDBSections.pDDBSection[0].buffLength.get();
                        // tempByte is cleared before this block's packets are laid out in it. It
                        // has room for 32 packets of 188 bytes (6016 of its 6144 bytes), which
                        // limits a DDB section to 32 * 184 = 5888 bytes.
                        Arrays.fill(tempByte, (byte) 0);
                        // The in-memory overload returns the updated continuity counter in [0] and
                        // the number of bytes filled in [1], so the whole block goes to the file
                        // in one write.
                        int[] temp = fillTsPackage(tempByte, strHeadTsPak,
                        		pTmp1, pTempOffset, lenDatagram, count, tsBuf);
                        count = temp[0];
                        int len = temp[1];
                        try {
                        	// A write failure closes the stream and is reported as a create error.
                        	fp.write(tempByte, 0, len);
                        }catch (IOException e) {
                            closeStream(fp);
                            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
                        }
                        fflush(fp);
                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }
                        // Null padding is written after every block. The call also ticks the
                        // sub-monitor, so in this path it must run once per block for progress to
                        // complete.
                        IStatus result = insertEmptyPacket(packageOtions, monitor, tsBuf, pTempOffset,
                                strHeadTsPak, stNULLSection, fp, subProgressMonitor, lenPartInfo, pTmp1);
                        if (result != Status.OK_STATUS) {
                            return result;
                        }
            		 }
        		 }finally{
     				if(subProgressMonitor!=null)
    					subProgressMonitor.done();
    			}
        	}
        	
        	// The PSI-SI text file is written only when both sections were built and the linkage
        	// option is on.
        	if(nit != null && bat != null){
        		if(packageOtions != null){
        	        boolean insertLinkedDescriptorBtn = packageOtions.getInsertLinkedDescriptorBtn();
                	if(insertLinkedDescriptorBtn  && nit.length > 0 && bat.length >0){
                		WriteTextFile(strFilePathName, nit, nitLength, bat, batLength);
                	}
                }
        	}
        } finally {
        	// Runs on success, cancel and error alike. A failing close becomes a
        	// HiLoaderException, which replaces any exception already propagating from the try
        	// block.
        	monitor.worked(20);
			try {
				fp.close();
			} catch (IOException e) {
				throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
			}
        }

		return Status.OK_STATUS;
	}
	
	/**
	 * Writes null packets after a block when padding is enabled and symbolRate exceeds a positive
	 * validSymbolRate; otherwise it only ticks the sub-monitor. The packet count is ((symbolRate -
	 * validSymbolRate) / 1000 * NullMbps / sectionNumber) * 2. That count is turned into payload
	 * bytes at 184 per packet and laid out in chunks of at most 4066 bytes.
	 */
	private IStatus insertEmptyPacket(SsuPackageOptions packageOtions, IProgressMonitor monitor, byte[] tsBuf, int pTempOffset,
			HeadTsPacket strHeadTsPak, DSMCC_SectionInfo stNULLSection,RandomFileOutputStream fp, SubProgressMonitor subProgressMonitor, int lenPartInfo, byte[] pTmp) throws HiLoaderException, IOException {
        boolean neenInsertEmptyPacket = packageOtions.getInsertEmptyPacket();
		if(neenInsertEmptyPacket &&  symbolRate > validSymbolRate && validSymbolRate > 0){
			// The cast truncates before doubling, so the count is always even. A negative result
			// is replaced by 2 below.
			int number = (int)((symbolRate - validSymbolRate) / 1000 * Constants.NullMbps / sectionNumber) * 2;
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if(number < 0) number = 2;
			
			// null payload bytes, split into chunks of at most one NULL section
			int tempNumber = number * 184;
			int size = (int) (tempNumber / 4066L);
			if (tempNumber % 4066L != 0L) {
				size++;
			}
			pTmp = stNULLSection.pSectionBuff;
			lenPartInfo = stNULLSection.buffLength.get();
			for(int i = 0; i < size; i++){	 
				// Only the last chunk is shortened. When tempNumber is an exact multiple of 4066,
				// the last chunk keeps the full length.
				if (i + 1 == size) {
					lenPartInfo = (int) (tempNumber - 4066L * i);
				}
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// Filling tempByte with 0xFF means no bytes from the previous block remain in
				// these packets.
				Arrays.fill(tempByte, (byte) 0xFF);
				// Null packets use PID 0x1fff. For this PID the in-memory writer keeps the start
				// indicator set on every packet, and each chunk restarts the continuity counter at
				// 0.
				strHeadTsPak.pid.set(0x1fff);
				int[] tempNullNumber = fillTsPackage(tempByte, strHeadTsPak, pTmp, pTempOffset, lenPartInfo, 0, tsBuf);
				int nullLen = tempNullNumber[1];
				if(nullLen > 0){
					try {
						fp.write(tempByte, 0, nullLen);
					}catch (IOException e) {
						closeStream(fp);
						throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
					}
					fflush(fp);
				}
			}
			// Restores the download PID so the next DSI, DII or DDB packet is not written on
			// 0x1fff.
			strHeadTsPak.pid.set(getG_struFrontend().u16TsPID.get());
		}
		// One sub-monitor tick per block in the options path.
		subProgressMonitor.worked(1);
		return Status.OK_STATUS;
	}
    /**
     * Number of blocks between NIT/BAT insertions, and also the divisor in the null-packet count.
     * It is set by getSectionNum.
     */
    private int sectionNumber;

	/**
	 * Writes a readable dump of the NIT and BAT next to the output file. If the last dot is past
	 * index 0, the extension is replaced by PSI-SI.txt, so packer.ts gives packerPSI-SI.txt; a
	 * name without a dot just gets it appended. Fixed fields are printed as literal text, and the
	 * rest are read from fixed byte offsets of the built sections.
	 */
	private void WriteTextFile(String strFilePathName, byte[] nit,
			int nitLength, byte[] bat, int batLength) {
		if(strFilePathName == null)
			return;
		String fileName = strFilePathName;
		if(strFilePathName.lastIndexOf('.') > 0){
			fileName = strFilePathName.substring(0,strFilePathName.lastIndexOf('.'));
			fileName = fileName + "PSI-SI.txt";
		}
		else
			fileName = fileName + "PSI-SI.txt";
	    if(fileName == null || fileName.isEmpty())
	    	return;
	    StringBuffer resultNIT = new StringBuffer();
	    resultNIT.append("NIT:");
	    resultNIT.append("\n");
	    resultNIT.append("\tsection:" + 0);
	    resultNIT.append("\n");
	    resultNIT.append("\t\ttable_id" + "0x" + "40");
	    resultNIT.append("\n");
	    resultNIT.append("\t\tsection_syntax_indicator" + "0x" + "01");
	    resultNIT.append("\n");
	    // Offsets follow the buffer layout, with the pointer byte at 0. Offset 3 is the low byte
	    // of section_length and 10 the low byte of the descriptors length. Offsets 11 and 12 are
	    // the linkage descriptor's tag and length, 19 its linkage type, and 21 the low byte of the
	    // OUI data length.
	    resultNIT.append("\t\tsection_length(byte):" + "0x" + Integer.toHexString(nit[3]) + "(" + nit[3] + ")");
	    resultNIT.append("\n");
	    resultNIT.append("\t\tnetwork_id:" + "0x" + "0001");
	    resultNIT.append("\n");
	    resultNIT.append("\t\tversion_number:" + "0x" + "00");
	    resultNIT.append("\n");
	    resultNIT.append("\t\tcurrent_next_indicator:" +"0x" + "1");
	    resultNIT.append("\n");
	    resultNIT.append("\t\tsection_number:" + "0x" + "00(0)");
	    resultNIT.append("\n");
        resultNIT.append("\t\tlast_section_number:" + "0x" + "00(0)");
        resultNIT.append("\n");
        resultNIT.append("\t\tnetwork_descriptors_length(byte):" + "0x" + Integer.toHexString(nit[10]) + "(" + (nit[10]) + ")");
		resultNIT.append("\n");
		resultNIT.append("\t\tnetwork_descriptors:");
		resultNIT.append("\n");
        resultNIT.append("\t\t\tdescriptor_tag:" + "0x" + Integer.toHexString(nit[11]) + "(" + nit[11] + ")");
        resultNIT.append("\n");
        resultNIT.append("\t\t\tdescriptor_length(byte):" + "0x" + Integer.toHexString(nit[12]) + "(" + nit[12] + ")");
        resultNIT.append("\n");
        resultNIT.append("\t\t\ttransport_stream_id:" + "0x" + "0001");
        resultNIT.append("\n");
        resultNIT.append("\t\t\toriginal_network_id:" + "0x" + "0001");
		resultNIT.append("\n");
		resultNIT.append("\t\t\tservice_id:" + "0x" + "0001");
        resultNIT.append("\n");
		resultNIT.append("\t\t\tlinkage_type:" + "0x" + Integer.toHexString(nit[19]));
        resultNIT.append("\n");
        resultNIT.append("\t\t\toui_data_length(byte):" + "0x" + Integer.toHexString(nit[21]) + "("+ nit[21] + ")" + "\n" );
        StringBuffer buf = new StringBuffer();
        // Prints nit[21] bytes starting at offset 22, the OUI data, as hex pairs.
        for(int i = 1; i < nit[21] + 1; i++){
            buf.append(StringUtil.toHexStr(nit[21 + i], 2)).append(" ");
        }
        resultNIT.append("\t\t\toui_data(hex):" + buf.toString() + "\n");
		// For delivery flags 1 and 3, the linkage descriptor ends at offset 70. So 70 and 71 hold
		// the transport stream loop length and 72 to 75 the CRC; any other flag moves them.
		resultNIT.append("\t\ttransport_stream_loop_length:" + "0x" + StringUtil.toHexStr(nit[70], 2) + "(" + (nit[70]) + ")");
        resultNIT.append("\n");
        resultNIT.append("\t\tcrc_32:" + "0x" + StringUtil.toHexStr(nit[72], 2) + StringUtil.toHexStr(nit[73], 2)+ StringUtil.toHexStr(nit[74], 2)+ StringUtil.toHexStr(nit[75], 2) + "\n\n");

	    StringBuffer resultBAT = new StringBuffer();
	    resultBAT.append("BAT:");
	    resultBAT.append("\n");
	    resultBAT.append("\tsection:" + 0);
	    resultBAT.append("\n");
	    resultBAT.append("\t\ttable_id" + "0x" + "4a");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tsection_syntax_indicator" + "0x" + "01");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tsection_length(byte):" + "0x" + Integer.toHexString(bat[3]) + "(" + bat[3] + ")");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tbouquet_id:" + "0x" + "0000");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tversion_number:" + "0x" + "00");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tcurrent_next_indicator:" +"0x" + "0");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tsection_number:" + "0x" + "00(0)");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tlast_section_number:" + "0x" + "00(0)");
	    resultBAT.append("\n");
	    resultBAT.append("\t\tbouquet_descriptors_length(byte):" + "0x" + Integer.toHexString(bat[10]) + "(" + (bat[10]) + ")");
		resultBAT.append("\n");
		resultBAT.append("\t\tbouquet_descriptors:");
		resultBAT.append("\n");
	    resultBAT.append("\t\t\tdescriptor_tag:" + "0x" + Integer.toHexString(bat[11]) + "(" + bat[11] + ")");
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\tdescriptor_length(byte):" + "0x" + Integer.toHexString(bat[12]) + "(" + bat[12] + ")");
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\ttransport_stream_id:" + "0x" + "0001");
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\toriginal_network_id:" + "0x" + "0001");
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\tservice_id:" + "0x" + "0001");
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\tlinkage_type:" + "0x" + Integer.toHexString(bat[19]));
	    resultBAT.append("\n");
	    resultBAT.append("\t\t\toui_data_length(byte):" + "0x" + Integer.toHexString(bat[21]) + "("+ bat[21] + ")" + "\n" );
	    StringBuffer buf1 = new StringBuffer();
	    for(int i = 1; i < bat[21] + 1; i++){
	        buf1.append(StringUtil.toHexStr(bat[21 + i], 2)).append(" ");
	    }
	    resultBAT.append("\t\t\toui_data(hex):" + buf1.toString() +"\n" );
		resultBAT.append("\t\ttransport_stream_loop_length:" + "0x" + StringUtil.toHexStr(bat[70], 2) + "(" + (bat[70]) + ")");
		resultBAT.append("\n");
		resultBAT.append("\t\tcrc_32:" + "0x" + StringUtil.toHexStr(bat[72], 2) + StringUtil.toHexStr(bat[73], 2)+ StringUtil.toHexStr(bat[74], 2)+ StringUtil.toHexStr(bat[75], 2) +"\n\n");
	    // I/O errors here are only printed; a failure to write the text file does not fail the
	    // build.
	    FileOutputStream outputStream = null;
	    try {
	      outputStream = new FileOutputStream(new File(fileName));
    	  // Both dumps are encoded with the workbench default encoding.
    	  outputStream.write(resultNIT.toString().getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
    	  outputStream.write(resultBAT.toString().getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (outputStream != null) {
	          outputStream.close();
	        }
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	}

	/**
	 * Entry point. It copies the platform flags from GlobleControler, then either hands off to
	 * createPackageOptions when padding or the linkage descriptor is requested, or runs the plain
	 * build, which writes only DSI, DII and DDB packets on the download PID.
	 */
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> list, SsuUpgradeInfo info, SsuPackageOptions packageOtions,
        String strFilePathName, IProgressMonitor monitor
    ) throws IOException, HiLoaderException {
    	setIs32Bit(GlobleControler.intance.isIs32Bit());
    	setHi3798CV200(GlobleControler.intance.isHi3798CV200());
        boolean needInsertEmptyOrDesc = packageOtions.getInsertEmptyPacket() || packageOtions.getInsertLinkedDescriptorBtn();
        if(needInsertEmptyOrDesc){
			// These fields are read later by getSectionNum, createPackageOptions and
			// insertEmptyPacket, so they must be set before the hand-off.
			symbolRate = packageOtions.getSymbolRate();
			validSymbolRate = packageOtions.getValidSymbolRate();
			transferMode = packageOtions.getTransferModeCombo();
			// getSectionNum both sets the sectionNumber field and returns it.
			sectionNumber = getSectionNum(packageOtions);
			
	        return createPackageOptions(list, info, packageOtions, strFilePathName, monitor);
        }
    	
        monitor.setTaskName("Validate upgrade file list..");
        boolean success = FileHelper.validateUpdateFilesList(list, SsuConstants.FILE_PART_SIZE_240);
        if (!success) {
            return Status.CANCEL_STATUS;
        }
        
        monitor.setTaskName("Analysis of the part file");
        List<UpgradeFileInfo> realBurnFileList = FileHelper.getRealBurnFileList(list, SsuConstants.FILE_PART_SIZE_240);
        if (Constants.TS_PART_MAX_NUM < realBurnFileList.size()) {
            throw new HiLoaderException(String.format(Messages.HiLoaderComposite_MaxPartFile, Constants.TS_PART_MAX_NUM));
        }        
      // Same budget as the options path: 100 units per part, plus 20 for setup and 20 at the end.
      monitor.beginTask("Packaged part files", 100 * realBurnFileList.size() + 20 + 20);
      
  	// Set Config information
  	setG_softwareVersion(info.getSoftwareVersion());
  	setG_FactoryIdFlag(info.getManufacturerId());
  	setG_HardwareVersion(info.getHardwareVersion());
  	setG_start_sn(info.getStartSn());
  	setG_end_sn(info.getEndSn());
      
      setG_struFrontend(new DbFrontEnd());
      getG_struFrontend().u32Frequency.set(SsuConstants.FREQUENCY);//674MHZ
      getG_struFrontend().u32SymbolRate.set(SsuConstants.SYMBOLRATE);
      getG_struFrontend().enModulation.set(CableMode.valueOf(2));
      getG_struFrontend().u16TsPID.set(info.getDownloadPid());
      getG_struFrontend().u16GroupID.set(info.getDownloadGroupId());
      // As in the options path, only the low 16 bits of the group id are kept.
      setG_u32GroupId((short)getG_struFrontend().u16GroupID.get());
      
      monitor.worked(5);
      
		// 初始化临时变量
      byte[] tsBuf = new byte[184];
      int lenDatagram =0;
  	int lenPartInfo =0;
      int lenDownloadCtrl =0;
  	int pTempOffset =0;
  	
  	HeadTsPacket strHeadTsPak = new HeadTsPacket();
		DSMCC_SectionInfo stDSISection =  new DSMCC_SectionInfo();
		DSMCC_SectionInfo stDIISection =  new DSMCC_SectionInfo();
		
		int dataGramIndex = 0;
      strHeadTsPak.synByte.set(Constants.SYS_BYTE);
      strHeadTsPak.transportErrorIndicator.set(0x0);
      strHeadTsPak.payloadUnitStartIndicator.set(0x1);
      strHeadTsPak.transportPriority.set(0x0);
      strHeadTsPak.transportScramblingControl.set(0x0);
      strHeadTsPak.adaptationFieldControl.set(0x1);
      Arrays.fill(tsBuf, (byte)0xFF);
  
      // 打开生成文件
      RandomFileOutputStream fp = newOutputStream(strFilePathName);
      if (fp == null) {
          return Status.CANCEL_STATUS;
      }

      try {
          monitor.worked(5);
          
          // 计算全部数据
          monitor.setTaskName("Compute all of part file crc");
          // The part list and totals must be ready before the first DSI and DII are built inside
          // the loop.
          setG_struPartFile(fillFileDataStruct(realBurnFileList));
          
          // Part 的数量
          setG_ulPartNum(getG_struPartFile().size());
          
          // 打包Part File
          monitor.setTaskName("Package Part file..");
  		if (monitor.isCanceled()) {
  			return Status.CANCEL_STATUS;
  		}
  		
          monitor.worked(10);
          /** 循环每个N片 */
          for (int partIndex = 0; partIndex < getG_ulPartNum(); partIndex++) {
              if (monitor.isCanceled()) {
                  return Status.CANCEL_STATUS;
              }
              PartFile partFile = getG_struPartFile().get(partIndex);
              // 装载Part文件信息
              long[] values = new long[3];
              values[0] = partFile.getSectionNum();
              values[1] = partFile.getLastDiagramDataLength();
              values[2] = partFile.datagramNum.get();
              // 设置程序ID
              strHeadTsPak.pid.set(getG_struFrontend().u16TsPID.get());
              monitor.worked(20);
          
              long u16DataGramNum = values[0];

              SubProgressMonitor subProgressMonitor = null;
      		try {
      			subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
                  subProgressMonitor.beginTask("", (int) u16DataGramNum);
                  subProgressMonitor.setTaskName("Package all information to ts file...");
      	        /** 循环每个N片的每个段 */
      	        for (dataGramIndex = 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
      	    		if (monitor.isCanceled()) {
      	    			return Status.CANCEL_STATUS;
      	    		}

                  	//Produce ModuleCtrlStream Message 
                      if (dataGramIndex % 100 == 0) {
                      	// Every 100 blocks the DSI and DII are rebuilt and each is written twice,
                      	// the same rule as in the options path.
                      	byte[] pTmp;
                      	construct_DSISection(stDSISection);
                      	pTmp = stDSISection.pSectionBuff;
              			pTempOffset = 0;
              			lenDownloadCtrl = stDSISection.buffLength.get();
              			for(int i = 0; i <2; i++){    
                          	count = fillTsPackage(fp, strHeadTsPak, pTmp,
                      				pTempOffset, lenDownloadCtrl, count, tsBuf);
                      	}
              			construct_DIISection(stDIISection);
              			pTmp = stDIISection.pSectionBuff;
                  		lenPartInfo = stDIISection.buffLength.get();
              			
                  		for(int i = 0; i <2; i++){                            		
                              count = fillTsPackage(fp, strHeadTsPak, pTmp,
                                      pTempOffset, lenPartInfo, count, tsBuf);
                          }
                  	}          		
                      if (monitor.isCanceled()) {
                          return Status.CANCEL_STATUS;
                      }
                      // 产生一个部分小段
                      DDBSections stDDBSections = new DDBSections();
                      // Builds the DDB section for this block from the part file.
                      loadingDDBSectionData(stDDBSections, partFile, partIndex, dataGramIndex, values);
                      
          			if (monitor.isCanceled()) {
          				return Status.CANCEL_STATUS;
          			}
                      byte[] pTmp1 = stDDBSections.pDDBSection[0].pSectionBuff;
                      pTempOffset = 0;
                      lenDatagram = stDDBSections.pDDBSection[0].buffLength.get();
          			if (monitor.isCanceled()) {
          				return Status.CANCEL_STATUS;
          			}
                      // tempByte is not cleared first here. Every byte up to the returned length
                      // is still overwritten, because each packet's tail is stuffed from tsBuf.
                      int[] temp = fillTsPackage(tempByte, strHeadTsPak,
                      		pTmp1, pTempOffset, lenDatagram, count, tsBuf);
                      count = temp[0];
                      int len = temp[1];
                      try {
                      	fp.write(tempByte, 0, len);
                      }catch (IOException e) {
                          closeStream(fp);
                          throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
                      }
                      fflush(fp);
                      // One tick per block keeps the sub-monitor's 80 units in step with the block
                      // loop.
                      subProgressMonitor.worked(1);
          		 }
      		 }finally{
   			if(subProgressMonitor!=null){
  					subProgressMonitor.done();
  				}
  			}
      	}
      } finally {
      	// Closes the file on every exit. A failing close is reported as a create error and
      	// replaces any exception from the try block.
      	monitor.worked(20);
			try {
				fp.close();
			} catch (IOException e) {
				throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
			}
      }

		return Status.OK_STATUS;
	}
    
    private double symbolRate;
    private int validSymbolRate;
    private int transferMode;
	/**
	 * Chooses the NIT/BAT interval. With both options it is validSymbolRate * Mbps when symbolRate
	 * exceeds validSymbolRate, else Constants.Seciton; with only the linkage option it is
	 * symbolRate * Mbps, and with only padding it is validSymbolRate * Mbps. Values above 1000 are
	 * divided by 1000, and 0 falls back to Constants.Seciton. For example, 5000 becomes 5, while
	 * 800 and 1000 stay as they are.
	 */
	private int getSectionNum(SsuPackageOptions packageOtions) {

        boolean needInsertEmptyAndDesc = packageOtions.getInsertEmptyPacket() && packageOtions.getInsertLinkedDescriptorBtn();
		if(needInsertEmptyAndDesc){
			sectionNumber = symbolRate > validSymbolRate ? (validSymbolRate * Constants.Mbps): Constants.Seciton;

		}else if(packageOtions.getInsertLinkedDescriptorBtn()){
			// The double product is truncated to int.
			sectionNumber = (int)(symbolRate * Constants.Mbps);
		}else if(packageOtions.getInsertEmptyPacket()){
			sectionNumber = validSymbolRate * Constants.Mbps;
		}else
			sectionNumber = Constants.Seciton;
		if(sectionNumber > 1000)
			sectionNumber = sectionNumber / 1000;
		if(sectionNumber == 0)
			sectionNumber = Constants.Seciton;
		return sectionNumber;
	}

    static byte[] tempSectionData = new byte[4066];
    /**
     * Builds the DDB section for one block of a part: 9 header bytes, the DSMCC message header, a
     * 6-byte block header, the block data read from the file, and a CRC. The file is opened and
     * closed on every call, and the data passes through the shared static tempSectionData, so
     * BLOCK_SIZE must not exceed its 4066 bytes.
     */
    private static void loadingDDBSectionData(DDBSections stDDBSections,
    		PartFile partFile, int partIndex, int dataGramIndex, long[] values) throws HiLoaderException
    {
    	long u32DataLen = 0;
    	int u32TotleLen = 0;
    	long srcOffset;
    	short u8LastSectionNum = 0;
        long sectionNum = values[0];
        long lastSectionLength = values[1];

        // Each N slice contains information
        int u16ModuleId = partFile.moduleId.get();
        short u8ModuleVersion = partFile.moduleVersion.get();
        RandomAccessFile file = null;
        try {
        	file = new RandomAccessFile(new File(partFile.fileName), "r");
		    stDDBSections.newDSMCC_SectionInfo(1);
		    stDDBSections.u16SectionNum.set((int)sectionNum);
		    // last_section_number holds the block count only up to 256, and larger parts write 0.
		    // Only the low 8 bits reach the buffer, so a count of exactly 256 also comes out as 0.
		    if(sectionNum > 256)
		    	u8LastSectionNum = 0;
		    else
		    	u8LastSectionNum = (short)sectionNum;
		    
		    //// Construction of DSMCC
		    DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		    // section_number is the block index modulo 256, so it wraps from 255 to 0 at block
		    // 256; the table id extension carries the module id.
		    construct_DDBSecHead(stDSMCCHeader, SsuConstants.DDB_TABLE_ID, u16ModuleId, (short)(dataGramIndex % 256), u8LastSectionNum);
		    // Only the final block uses the remainder length. For 3 blocks with a 2000-byte tail,
		    // index 2 reads 2000 bytes and indexes 0 and 1 read BLOCK_SIZE.
		    if(sectionNum-1 == dataGramIndex)
		        u32DataLen = lastSectionLength;
		    else
		        u32DataLen = SsuConstants.BLOCK_SIZE;
            // Six bytes precede the data: module id (2), module version (1), a reserved byte (1)
            // and block number (2).
            int u16MsgLen = (int) (6 + u32DataLen);
		    DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
		    
		    //Calculate the total length of the section where all bits
		    u32TotleLen = 9 + stDsmccMsgHeader.size() + u16MsgLen + 4;

		    stDDBSections.pDDBSection[0].pSectionBuff = new byte[u32TotleLen];
		    //Initialize zero
		    memset(stDDBSections.pDDBSection[0].pSectionBuff, 0, u32TotleLen);
		    stDDBSections.pDDBSection[0].buffLength.set(u32TotleLen);
		    
		    // section_length excludes the pointer byte, the table id and the two length bytes,
		    // hence total - 4.
		    stDSMCCHeader.section_length.set(u32TotleLen - 1 - 3);
		    byte[] ptmp =	stDDBSections.pDDBSection[0].pSectionBuff;
		    construct_SecHead(stDSMCCHeader, ptmp);
		    int offset = 0;
		    offset += 9;
		    // DSMCC message header
		    construct_DSMCCMessageHeader(ptmp, SsuConstants.DDB_MESSAGE_ID, u16ModuleId, u16MsgLen, offset);
		    offset += stDsmccMsgHeader.size();
		    //dataBlockPayload
		    offset = alterU16ToU8(ptmp, offset, (short)u16ModuleId);
		    ptmp[offset++] = (byte)u8ModuleVersion;
		    // Skips the reserved byte, which stays 0 from the fill above.
		    offset += 1;
		    // The block number is written in 16 bits, so it wraps above 65535.
		    offset = alterU16ToU8(ptmp, offset, (short)dataGramIndex);
		    // read data from the file
		    srcOffset = dataGramIndex * SsuConstants.BLOCK_SIZE;
		    file.seek(srcOffset);
		    // Reads up to u32DataLen bytes, and the offset then advances by the count actually
		    // returned.
		    int read = file.read(tempSectionData, 0, (int)u32DataLen);
		    System.arraycopy(tempSectionData, 0, ptmp, offset, read);
		    offset += read;
		    // The CRC covers the table id through the last data byte (from index 1, total - 5
		    // bytes) and goes into the final 4 bytes.
		    int crc = Crc32.compute(stDDBSections.pDDBSection[0].pSectionBuff, 1, u32TotleLen -1-4);
		    alterU32ToU8(ptmp, offset, crc);
		    offset += 4;
        } catch (IOException e) {
			// Read errors become a ReadError exception; the finally block still closes the file.
			throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
		} finally {
            try {
            	if(file != null)
            		file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

	/**
	 * Builds the DII section, with every part described as a module. It holds the message header
	 * (group id as transaction id), download id 0, the block size, 12 zero bytes, the module
	 * count, one module description per part and a zero private-data length, then the CRC. The
	 * buffer is sized from the length computed first, so that length must match the bytes
	 * construct_ModuleDescription writes.
	 */
	private static void construct_DIISection(DSMCC_SectionInfo pDIISection) {
		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader	= new DSMCCMessageHeader();
		
		int u32CRClen = 4;
		int u32CrcVal = 0;
		int crcDataLen = 0;

		int messageLen = 0;
		int downloadId = 0;
		int totalLen = 0;
		
		 short f = 0;
		 ModuleDescription moduleDescription = new ModuleDescription();
		// DII message payload 
		if (isIs32Bit() == true){
	        // 20 fixed bytes (download id 4, block size 2, 12 skipped, module count 2), plus a
	        // per-part entry, plus 2 for the private length. The per-part extra over
	        // ModuleDescription.size() is 0 with is32Bit, 16 with hi3798CV200, and 8 otherwise.
	        messageLen = 20 + getG_ulPartNum() * (moduleDescription.size() + 8 - 8) + 2;
		} else if (isHi3798CV200() == true) {
	        messageLen = 20 + getG_ulPartNum() * (moduleDescription.size() + 16) + 2;
		} else {
	        messageLen = 20 + getG_ulPartNum() * (moduleDescription.size() + 16 - 8) + 2;
		}
		// hi3798CV200 entries also carry a name field of 2 + name length + 2 bytes, or 4 when the
		// name is empty; a name of kernel adds 10.
		if(isHi3798CV200() == true){
			for(f = 0; f< getG_ulPartNum(); f++ )
			{
				PartFile partFile = getG_struPartFile().get(f);
                String name = partFile.getPartitionName();
                if(name == null || name.isEmpty()){
                	messageLen += 2 + 2;
                }else{
                	messageLen += 2 + name.length() + 2;
                }				
			}
		}
		
		// 计算总长度
		totalLen = 9 + stDsmccMsgHeader.size() + messageLen + 4;
    	pDIISection.pSectionBuff = new byte[totalLen];
    	pDIISection.buffLength.set(totalLen);
    	// The DII reuses the DSI section head: table id from SsuConstants, extension 0,
    	// last_section_number 1.
    	construct_DSIHead(stDSMCCHeader, SsuConstants.DII_TABLE_ID, 0);
    	stDSMCCHeader.section_length.set(totalLen - 1 - 3);
        byte[] pTmp = pDIISection.pSectionBuff;
    	construct_SecHead(stDSMCCHeader, pTmp);
    	// Data starts after the pointer byte and the 8 section-header bytes.
    	int offset = 9;
    	
        // DSMCC message header
	construct_DSMCCMessageHeader(pTmp, SsuConstants.DII_MESSAGE_ID, getG_u32GroupId(), messageLen, offset);
	offset += stDsmccMsgHeader.size();

	//dii	              
	offset = alterU32ToU8(pTmp, offset, downloadId);
	offset = alterU16ToU8(pTmp, offset, (short)SsuConstants.BLOCK_SIZE);
	// These 12 bytes are never written and stay zero from the fresh array.
	offset = offset + 12;
	       //模块数
	       int numberOfModules = getG_ulPartNum();
	       offset = alterU16ToU8(pTmp, offset, (short)numberOfModules);
	       for(f = 0; f< getG_ulPartNum(); f++ )
	       {
			PartFile partFile = getG_struPartFile().get(f);
			ModuleDescription stModule = new ModuleDescription();
		     stModule.moduleId.set(partFile.moduleId.get());			 	    
			stModule.moduleSize.set(partFile.fileSize.get());	    	
			stModule.moduleVersion.set(partFile.moduleVersion.get());
			int partLength = 0;
			if(isHi3798CV200() == true){
				String name = partFile.getPartitionName();
				stModule.moduleInfo.setPartitionName(name);
				partLength = 0;
				if(name == null || name.isEmpty()){
					partLength += 2 + 2;
				}else{
					partLength += 2 + name.length() + 2;
				}
				
				stModule.moduleInfo.partitionVersion.set(partFile.partitionVersion.get());
				stModule.moduleInfo.partitionVerifyTag.set(partFile.partitionVerifyTag.get());
			}
				
			// moduleInfoLength is later written as a single byte, so module info plus the name
			// field must stay below 256 bytes.
			if (isIs32Bit() == true){
				stModule.moduleInfoLength.set((short)(stModule.moduleInfo.size() + 8 - 8 + partLength));
		    }else{
		    	if(isHi3798CV200() == true){
			        stModule.moduleInfoLength.set((short)(stModule.moduleInfo.size() + 16 + partLength));					
					}else
                 stModule.moduleInfoLength.set((short)(stModule.moduleInfo.size() + 16 - 8 + partLength));
		    }
            // The flash addresses are written as 4 or 8 bytes depending on is32Bit.
            stModule.moduleInfo.setFlashStartAddr(partFile.getBurnAddr());
            stModule.moduleInfo.setFlashEndAddr(partFile.getuPartitionEndAddr());
            stModule.moduleInfo.flashType.set(partFile.uFlashType.get().ordinal());
		    stModule.moduleInfo.flashIndex.set(partFile.lFlashIndex.get());
		    stModule.moduleInfo.partitionCRC.set(partFile.crcValue.get());
		    int offsetlength = construct_ModuleDescription(stModule, pTmp, offset);
		    // For hi3798CV200 the entry size varies with the name, so the offset returned by
		    // construct_ModuleDescription is used. Otherwise a fixed step is added, and it must
		    // equal the bytes written.
		    if (isHi3798CV200() == true){
		    	offset = offsetlength;
		    }else{
				if (isIs32Bit() == true){
					offset = offset + stModule.size() + 8 - 8;
				}else{
					offset = offset + stModule.size() + 16 - 8;
				}
		    }
	       }
		//length of all private data
		int privateLength = 0;
		offset = alterU16ToU8(pTmp, offset, (short)privateLength);
	
		// 暂时不处理私有数据
		int crc = Crc32.compute(pDIISection.pSectionBuff, 1, totalLen -1-4);
		alterU32ToU8(pTmp, offset, crc);
		offset += 4;
	}
/**
 * Serialises one module entry at offset, big-endian: id 2, size 4, version 1, info length 1, then
 * start and end flash addresses (4 bytes each with is32Bit, else 8), flash type 4 and flash index
 * 4. For hi3798CV200 it adds partition version 4, verify tag 4 and the name field, then writes
 * partition CRC 4 and returns the offset just past the entry.
 */
private static int construct_ModuleDescription(ModuleDescription pstModule, byte[] pTmp, int offset){

    int descOffset = offset;

    descOffset = alterU16ToU8(pTmp, descOffset, (short)pstModule.moduleId.get());
    descOffset = alterU32ToU8(pTmp, descOffset, pstModule.moduleSize.get());
   
    pTmp[descOffset++] = (byte)pstModule.moduleVersion.get();
    pTmp[descOffset++] = (byte)pstModule.moduleInfoLength.get();

    if (isIs32Bit() == true){
		descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.getFlashStartAddr());
		descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.getFlashEndAddr());
	}else{
		descOffset = alterU64ToU8(pTmp, descOffset, pstModule.moduleInfo.getFlashStartAddr()); 
		descOffset = alterU64ToU8(pTmp, descOffset, pstModule.moduleInfo.getFlashEndAddr());
	}	

	descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.flashType.get());
    descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.flashIndex.get());
    if(isHi3798CV200() == true){
    	descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.partitionVersion.get());
    	// Only the low byte of the verify tag is kept, in the last of four bytes; the first three
    	// are zero.
    	descOffset = alterU32LowToU8(pTmp, descOffset, (int)pstModule.moduleInfo.partitionVerifyTag.get());        
		String name = pstModule.moduleInfo.getPartitionName();
		if(name == null || name.isEmpty()){
			descOffset = alterU16ToU8(pTmp, descOffset, (short)0);
			descOffset = alterU16ToU8(pTmp, descOffset, (short)0);
		}else {
			// The length field and the copy both use the character count, so a name must encode to
			// one byte per character for the layout to hold.
			short len = (short)name.length();
			descOffset = alterU16ToU8(pTmp, descOffset, (short)name.length());
			try {
				memcpy(pTmp, descOffset, name.getBytes(System.getProperty("file.encoding")), len);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			descOffset = descOffset + len;
			// A 2-byte zero ends the name field.
			descOffset = alterU16ToU8(pTmp, descOffset, (short)0);
		}
    }
    descOffset = alterU32ToU8(pTmp, descOffset, (int)pstModule.moduleInfo.partitionCRC.get());
   	return descOffset;
}
	
    /**
     * Deletes any existing file at the path first, then returns null if FileUtil reports it as not
     * writable. A failure to open becomes a HiLoaderException.
     */
    private static RandomFileOutputStream newOutputStream(String strFilePathName) throws FileNotFoundException, HiLoaderException {
        FileUtil.deleteFile(strFilePathName);
        // 检查是否可以写入生成文件
        if (!FileUtil.canWriteFile(strFilePathName, Messages.TsPackageBuilder_CreateError)) {
            return null;
        }
        RandomFileOutputStream fp = null;
        try {
			fp = new RandomFileOutputStream(strFilePathName);
		} catch (IOException e) {
			throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
		}
        return fp;
    }

    public static void writeByte(byte[] src, int srcPos, byte[] dest,
            int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
    
    /**
     * Packs the 4-byte TS header into out at destPos. Byte 1 holds the error, start and priority
     * bits over the top 5 PID bits, byte 2 the low PID byte, and byte 3 scrambling, adaptation
     * control and the counter. PID 0x1FFF with the start bit gives bytes 5F FF; the counter is not
     * masked here, so callers pass 0 to 15.
     */
    private static void construct_TsHead(byte[] out, HeadTsPacket pstrHeadTsPak, int destPos) throws HiLoaderException {
        byte[] headBuf = new byte[4];
        headBuf[0] = (byte) pstrHeadTsPak.synByte.get();
        headBuf[1] = (byte) (0
            | (pstrHeadTsPak.transportErrorIndicator.get() << 7)
            | (pstrHeadTsPak.payloadUnitStartIndicator.get()<< 6)
            | (pstrHeadTsPak.transportPriority.get() << 5)
            | ((pstrHeadTsPak.pid.get() >>> 8) & 0x1F));
        headBuf[2] = (byte) (pstrHeadTsPak.pid.get() & 0xFF);
        headBuf[3] = (byte) (0
            | (pstrHeadTsPak.transportScramblingControl.get() << 6)
            | (pstrHeadTsPak.adaptationFieldControl.get() << 4)
            | pstrHeadTsPak.continuityCounter.get());
        writeByte(headBuf, 0, out, destPos, headBuf.length);
    }

    /**
     * Writes one section as 188-byte packets on pid: the first header carries the start indicator,
     * continuation packets clear it, and the last payload is padded from tsBuf. The header PID
     * switches back to the download PID right after the first header, so only the first packet
     * uses pid; the 76-byte NIT and BAT built here fit in that one packet. Returns the next
     * counter value.
     */
    private static int fillTsPackage(RandomFileOutputStream fp, HeadTsPacket strHeadTsPak,
            byte[] pTmp, int pTempOffset, int lenDownloadCtrl, int count, byte[] tsBuf, long pid) throws HiLoaderException, IOException {
    	  strHeadTsPak.pid.set(pid);
          
          //TS header information group
          strHeadTsPak.continuityCounter.set(count++ & 0x0F);
          if(count > 0x0F)
              count = 0;
        	  
          // The start indicator is set on the first packet of every section.
          strHeadTsPak.payloadUnitStartIndicator.set(0x1);
          
          try {
	  		construct_TsHead(fp, strHeadTsPak);

	  		strHeadTsPak.pid.set(getG_struFrontend().u16TsPID.get());
  		
              // A section of L bytes takes ceil(L / 184) packets. For example, 400 bytes become
              // 184, 184, then 32 data bytes plus 152 stuffing bytes.
              if (lenDownloadCtrl > 184) {
                  while (lenDownloadCtrl > 184) {
                	fp.write(pTmp, pTempOffset, 184);
                  	
                      lenDownloadCtrl = lenDownloadCtrl - 184;

                      strHeadTsPak.continuityCounter.set(count++ & 0x0F);
                      if(count > 0x0F)
                          count = 0;
                      
                      // 第一个有效，后边都是0
                      strHeadTsPak.payloadUnitStartIndicator.set(0x0);
                      
                      construct_TsHead(fp, strHeadTsPak);

                      pTempOffset = pTempOffset + 184;
                  }

                  fp.write(pTmp, pTempOffset, lenDownloadCtrl);

                  // Stuffing completes the last payload to 184 bytes. A section that ends on a
                  // packet boundary gets 0 stuffing bytes; 368 bytes make exactly 2 full packets.
                  fp.write(tsBuf, 0, 184 - lenDownloadCtrl);

              } else {                  
                  fp.write(pTmp, pTempOffset, lenDownloadCtrl);	
                  fp.write(tsBuf, 0, 184 - lenDownloadCtrl);
              }
          } catch (IOException e) {
              closeStream(fp);
              throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
          }
          fflush(fp);
          return count;
      }
    
    /**
     * Does the same packetising into the array fp. pTempOffset is the destination offset (callers
     * pass 0), and section bytes are always read from index 0 of pTmp. Returns {next counter,
     * bytes written}; 400 bytes give 3 packets and 564 bytes.
     */
    private static int[] fillTsPackage(byte[] fp, HeadTsPacket strHeadTsPak,
            byte[] pTmp, int pTempOffset, int lenDownloadCtrl, int count, byte[] tsBuf) throws HiLoaderException, IOException {
        int oldLen = 0; 
        //TS header information group
        strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        if(count > 0x0F)
            count = 0;
        strHeadTsPak.payloadUnitStartIndicator.set(0x1);
          
  		construct_TsHead(fp, strHeadTsPak,0);
  		pTempOffset += 4;
          if (lenDownloadCtrl > 184) {
              while (lenDownloadCtrl > 184) {
            	  writeByte(pTmp, oldLen, fp,pTempOffset,184);
                  lenDownloadCtrl = lenDownloadCtrl - 184;
                  oldLen = oldLen + 184;
                  // Continuation packets take the next counter value, and their start indicator is
                  // cleared unless the PID is 0x1FFF.
                  strHeadTsPak.continuityCounter.set(count++ & 0x0F);
                  if(count > 0x0F)
                      count = 0;
                  // 第一个有效，后边都是0
                  if(strHeadTsPak.pid.get() != 0x01FFF)
                  strHeadTsPak.payloadUnitStartIndicator.set(0x0);
                  
                  pTempOffset = pTempOffset + 184;
          		  construct_TsHead(fp, strHeadTsPak,pTempOffset);
        		  pTempOffset += 4;
              }
              writeByte(pTmp, oldLen, fp,pTempOffset,lenDownloadCtrl);
              pTempOffset+=lenDownloadCtrl;
	      	  // Stuffing fills the last packet, so the returned length is always a multiple of
	      	  // 188.
	      	  writeByte(tsBuf, 0, fp,pTempOffset,184 - lenDownloadCtrl);
          	  pTempOffset += 184 - lenDownloadCtrl;
          } else {        
             	writeByte(pTmp, oldLen, fp,pTempOffset,lenDownloadCtrl);
            	pTempOffset+=lenDownloadCtrl;
            	writeByte(tsBuf, 0, fp,pTempOffset,184 - lenDownloadCtrl);
            	pTempOffset += 184 - lenDownloadCtrl;
          }
          int[] temp = new int[2];
          temp[0] = count;
          temp[1] = 	pTempOffset;    
          return temp;
      }
    
    /**
     * Same as the PID overload, but keeps whatever PID the header already has. It is used for the
     * DSI and DII written straight to the file.
     */
    private static int fillTsPackage(RandomFileOutputStream fp, HeadTsPacket strHeadTsPak,
        byte[] pTmp, int pTempOffset, int lenDownloadCtrl, int count, byte[] tsBuf) throws HiLoaderException, IOException {
        //TS header information group
        strHeadTsPak.continuityCounter.set(count++ & 0x0F);
        if(count > 0x0F)
            count = 0;
        strHeadTsPak.payloadUnitStartIndicator.set(0x1);
          
        try {
		construct_TsHead(fp, strHeadTsPak);
            if (lenDownloadCtrl > 184) {
                while (lenDownloadCtrl > 184) {
              		fp.write(pTmp, pTempOffset, 184);
                	
                    lenDownloadCtrl = lenDownloadCtrl - 184;

                    strHeadTsPak.continuityCounter.set(count++ & 0x0F);
                    if(count > 0x0F)
                        count = 0;
                    
                    // 第一个有效，后边都是0
                    strHeadTsPak.payloadUnitStartIndicator.set(0x0);
                    
                    construct_TsHead(fp, strHeadTsPak);
                    pTempOffset = pTempOffset + 184;
                }

                fp.write(pTmp, pTempOffset, lenDownloadCtrl);

                fp.write(tsBuf, 0, 184 - lenDownloadCtrl);

            } else {               
	        fp.write(pTmp, pTempOffset, lenDownloadCtrl);
	        fp.write(tsBuf, 0, 184 - lenDownloadCtrl);
            }
        } catch (IOException e) {
            closeStream(fp);
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError);
        }
        fflush(fp);
        return count;
    }

    /**
     * Flushes after each section. A failure becomes a HiLoaderException carrying the I/O message.
     */
    private static void fflush(RandomFileOutputStream fp) throws HiLoaderException {
        try {
            fp.flush();
        } catch (IOException e) {
            throw new HiLoaderException(Messages.TsPackageBuilder_CreateError + e.getMessage());
        }
    }

    /**
     * Used while an error is being reported; a failure to close is ignored, so the original error
     * is the one thrown.
     */
    private static void closeStream(RandomFileOutputStream fp) {
        try {
            fp.close();
        } catch (IOException e) {
        }
    }

	/**
	 * Writes the message header at offset: protocol discriminator 0x11, type 0x03, message id 2,
	 * transaction id 4, reserved 1, adaptation length 0 and message length 2, 12 bytes in all.
	 * Callers advance by DSMCCMessageHeader.size(), which must match.
	 */
	private static void construct_DSMCCMessageHeader(byte[] pBuff,
			int msgId, int transactionId, int msgLen, int offset ) {
			    
		int descOffset = offset;
		DSMCCMessageHeader stMsgHeader = new DSMCCMessageHeader();
		stMsgHeader.protocolDiscriminator.set((short) 0x11);
		stMsgHeader.dsmccType.set((short) 0x03);
		stMsgHeader.messageId.set(msgId);
		stMsgHeader.transactionId.set(transactionId);
		stMsgHeader.reserved.set((short) 0);
		stMsgHeader.adapationLength.set((short) 0);
		stMsgHeader.messageLength.set(msgLen);
		
		pBuff[descOffset++] = (byte)stMsgHeader.protocolDiscriminator.get();
		pBuff[descOffset++] = (byte)stMsgHeader.dsmccType.get();
		descOffset = alterU16ToU8(pBuff, descOffset, (short)stMsgHeader.messageId.get());
		descOffset = alterU32ToU8(pBuff, descOffset, (int)stMsgHeader.transactionId.get());
		
		pBuff[descOffset++] = (byte)stMsgHeader.reserved.get();
		pBuff[descOffset++] = (byte)stMsgHeader.adapationLength.get();
		
		descOffset = alterU16ToU8(pBuff, descOffset, (short)stMsgHeader.messageLength.get());
	}

	/**
	 * Copies the first len bytes of the source to pTmp at offset, and throws if the source is
	 * shorter.
	 */
	private static void memcpy(byte[] pTmp, int offset, byte[] downloadDescriptionString, short len) {
		System.arraycopy(downloadDescriptionString, 0, pTmp, offset, len);
	}

	/**
	 * Fills the entire buffer with value; len is checked only by the assertion, and only when
	 * assertions are enabled.
	 */
	private static void memset(byte[] buf, int value, int len) {
		assert buf.length == len;
		Arrays.fill(buf, (byte) value);
	}

	/**
	 * Stream version of the header writer. It uses the same bit layout and writes and flushes one
	 * header at a time; an I/O error becomes a fill error.
	 */
	private static void construct_TsHead(OutputStream out,
			HeadTsPacket pstrHeadTsPak) throws HiLoaderException {
		byte[] headBuf = new byte[4];
        headBuf[0] = (byte) pstrHeadTsPak.synByte.get();
        headBuf[1] = (byte) (0
            | (pstrHeadTsPak.transportErrorIndicator.get() << 7)
            | (pstrHeadTsPak.payloadUnitStartIndicator.get()<< 6)
            | (pstrHeadTsPak.transportPriority.get() << 5)
            | ((pstrHeadTsPak.pid.get() >>> 8) & 0x1F));
        headBuf[2] = (byte) (pstrHeadTsPak.pid.get() & 0xFF);
        headBuf[3] = (byte) (0
            | (pstrHeadTsPak.transportScramblingControl.get() << 6)
            | (pstrHeadTsPak.adaptationFieldControl.get() << 4)
            | pstrHeadTsPak.continuityCounter.get());
        try {
			out.write(headBuf);
			out.flush();
		} catch (IOException e) {
			 throw new HiLoaderException(Messages.TsPackageBuilder_FillError);
		}
	}

    /**
     * Writes 9 bytes. Byte 0 is a pointer field of 0, so the section starts right after it. Then
     * come the table id, a byte with the syntax bit, bits 6 to 4 set and the top 4 bits of
     * section_length, its low byte, the 16-bit table id extension, the version/current-next byte,
     * the section number and the last section number. section_length 72 with the syntax bit gives
     * F0 48.
     */
    private static void construct_SecHead(DSMCCSectionHead pSecHead, byte[] secBuf) {
        secBuf[0] = 0;
        secBuf[1] = (byte) pSecHead.table_id.get();
        secBuf[2] = (byte) (0
            | (pSecHead.section_syntax_indicator.get() << 7)
            | (0x07<<4)
            | (pSecHead.section_length.get() & 0xF00) >> 8);
        secBuf[3] = (byte) (pSecHead.section_length.get() & 0xFF);
        secBuf[4] = (byte) ((pSecHead.table_id_extension.get() & 0xFF00) >> 8);
        secBuf[5] = (byte) (pSecHead.table_id_extension.get() & 0xFF);
        secBuf[6] = (byte) (0
            | ((pSecHead.version_number.get() & 0x1F) << 2)
            | pSecHead.current_next_indicator.get());
        secBuf[7] = (byte) (pSecHead.section_number.get());
        secBuf[8] = (byte) (pSecHead.last_section_number.get());
    }
    
    /**
     * Writes the value as 8 big-endian bytes and returns offset + 8.
     */
    private static int alterU64ToU8(byte[] pu8Data, int offset, long u64Data) {

        pu8Data[offset] = (byte) ((u64Data >> 56) & 0xFF);
        pu8Data[offset + 1] = (byte) ((u64Data >> 48) & 0xFF);
        pu8Data[offset + 2] = (byte) ((u64Data >> 40) & 0xFF);
        pu8Data[offset + 3] = (byte) ((u64Data >> 32) & 0xFF);
        pu8Data[offset + 4] = (byte) ((u64Data >> 24) & 0xFF);
        pu8Data[offset + 5] = (byte) ((u64Data >> 16) & 0xFF);
        pu8Data[offset + 6] = (byte) ((u64Data >> 8 ) & 0xFF);
        pu8Data[offset + 7] = (byte) (u64Data & 0xFF);

        offset += 8;
        return offset;
    }
    
	/**
	 * Big-endian 4-byte write; 0x12345678 gives 12 34 56 78.
	 */
	private static int alterU32ToU8(byte[] pu8Data, int offset, int u32Data) {
        pu8Data[offset] = (byte) ((u32Data & 0xFF000000) >>> 24);
        pu8Data[offset + 1] = (byte) ((u32Data & 0xFF0000) >>> 16);
        pu8Data[offset + 2] = (byte) ((u32Data & 0xFF00) >>> 8);
        pu8Data[offset + 3] = (byte) (u32Data & 0xFF);
        return offset + 4;
    }
	
    /**
     * long overload, used for versions and serial numbers; only the low 32 bits are written.
     */
    private static int alterU32ToU8(byte[] pu8Data, int offset, long u32Data) {
        pu8Data[offset] = (byte) ((u32Data & 0xFF000000L) >>> 24);
        pu8Data[offset + 1] = (byte) ((u32Data & 0xFF0000L) >>> 16);
        pu8Data[offset + 2] = (byte) ((u32Data & 0xFF00L) >>> 8);
        pu8Data[offset + 3] = (byte) (u32Data & 0xFFL);
        return offset + 4;
    }
	
	/**
	 * Writes a length as two bytes: the second is the low byte, and the first is bits 8 to 15
	 * shifted right by 4. So 59 gives 00 3B and 0x123 gives 10 23.
	 */
	public static int alterU12ToU8(byte[] pu8Data, int offset, short u32Data) {
	    pu8Data[offset] = (byte) (((u32Data & 0xFF00) >>> 4) & 0xFF);
	    pu8Data[offset + 1] = (byte) (u32Data & 0xFF);
	    return offset + 2;
	}

    public static int alterU16ToU8(byte[] pu8Data, int offset, short u4Data, short u12Data) {
        pu8Data[offset] = (byte) (((u4Data & 0xFF) << 4) + (u12Data & 0xFF));
        pu8Data[offset + 1] = (byte) 0x00;
        return offset + 2;
    }
    
    /**
     * Puts the modulation in the top nibble of the first byte and the right-aligned digits of data
     * in the remaining nibbles. Callers pass one or two digits, which land in the second byte, so
     * modulation 3 with 6 gives 30 06.
     */
    private static int alterU16BitToU8(byte[] pu8Data, int offset, short u32Data, String data, short cableModulation) {
        int[] result = getIntData(data);
        pu8Data[offset] = (byte) (((cableModulation & 0xFF) << 4) + (result[0]));
        pu8Data[offset + 1] = (byte) (((result[2] & 0xFF) << 4) + (result[3]));
        return offset + 2;
    }
    
    /**
     * Packs up to four decimal digits as nibbles, right-aligned: 618 gives 06 18 and 8750 gives 87
     * 50.
     */
    private static int alterU16BitToU8(byte[] pu8Data, int offset, short u32Data, String data) {
        int[] result = getIntData(data);
        pu8Data[offset] = (byte) (((result[0] & 0xFF) << 4) + (result[1]));
        pu8Data[offset + 1] = (byte) (((result[2] & 0xFF) << 4) + (result[3]));
        return offset + 2;
    }

    /**
     * Splits a string of 1 to 4 decimal digits into four digits, right-aligned. Any other length
     * leaves all zeros, and a non-digit throws NumberFormatException.
     */
    private static int[] getIntData(String data) {
        int[] result = new int[4];
        if(data.length() > 0){
            if(data.length() == 4){
                result[0] = Integer.parseInt(data.substring(0,1));
                result[1] = Integer.parseInt(data.substring(1,2));
                result[2] = Integer.parseInt(data.substring(2,3));
                result[3] = Integer.parseInt(data.substring(3,4));
            }else if(data.length() == 3){
                result[1] = Integer.parseInt(data.substring(0,1));
                result[2] = Integer.parseInt(data.substring(1,2));
                result[3] = Integer.parseInt(data.substring(2,3));
            }else if(data.length() == 2){
                result[2] = Integer.parseInt(data.substring(0,1));
                result[3] = Integer.parseInt(data.substring(1,2));
            }else if(data.length() == 1){
                result[3] = Integer.parseInt(data);
            }
        }
        return result;
    }
    
    /**
     * Writes only the modulation nibble into the first byte and skips two bytes, so the second
     * byte keeps whatever the buffer held (zero in a fresh buffer).
     */
    private static int alterU16ByModulationToU8(byte[] pu8Data, int offset, short u32Data) {
        pu8Data[offset] = (byte) ((u32Data & 0xFF) << 4);
        return offset + 2;
    }
    
	/**
	 * Big-endian 16-bit write; returns offset + 2.
	 */
	private static int alterU16ToU8(byte[] pu8Data, int offset, short u32Data) {
	    pu8Data[offset] = (byte) ((u32Data & 0xFF00) >>> 8);
	    pu8Data[offset + 1] = (byte) (u32Data & 0xFF);
	    return offset + 2;
	}
	
	/**
	 * Writes one byte from u32Data & 0xFF00, which is 0 for the zero values passed here.
	 */
	private static int alterU8ToU8(byte[] pu8Data, int offset, short u32Data) {
	    pu8Data[offset] = (byte) ((u32Data & 0xFF00));
	    return offset + 1;
	}
	
    /**
     * Packs four fields into one byte: code rate LP in bits 7 to 5, guard interval in 4 to 3,
     * transmission mode in 2 to 1, and the other-frequency flag in bit 0. The values 1, 2, 2, 1
     * give 0x35.
     */
    private static int alterU8ToU8(byte[] pTmp, int offset, int code_rate_LP_stream, int guard_interval, int transmission_mode, int other_frequency_flag) {
            
        pTmp[offset++] = (byte) (((code_rate_LP_stream << 5) + (guard_interval << 3)+ (transmission_mode << 1) + other_frequency_flag) & 0xFF);
        return offset;
    }

    /**
     * Puts the value in the top nibble; upgrade type 1 gives 0x10.
     */
    private static int alterU4ToU8(byte[] pTmp, int offset, int code_rate_LP_stream) {
            
        pTmp[offset++] = (byte) ((code_rate_LP_stream<<4) & 0xFF);
        return offset;
    }
    
    /**
     * Byte 0 packs bandwidth into bits 7 to 5, reserved into bits 4 to 1, and constellation >>> 2.
     * Byte 1 packs the low 2 bits of constellation, the hierarchy and the code rate. Bandwidth 0,
     * constellation 2, hierarchy 1 and code rate 1 give 00 89.
     */
    private static int alterU16ToU8(byte[] pTmp, int offset, int bandwidth, int reserved_future_use, int constellation, int hierarchy_information, int code_rate_HP_stream) {
            
        pTmp[offset] = (byte)(((bandwidth << 5) + (reserved_future_use << 1) + (constellation >>> 2)) & 0xFF);
        pTmp[offset + 1] = (byte)((((constellation & 3) << 6) + (hierarchy_information << 3) + code_rate_HP_stream) & 0xFF);
        return offset + 2;
    }

	/**
	 * Big-endian 3-byte write; 0x123456 gives 12 34 56.
	 */
	private static int alterU24ToU8(byte[] pu8Data, int offset, int u32Data) {
	    pu8Data[offset] = (byte) ((u32Data & 0xFF0000) >>> 16);
	    pu8Data[offset + 1] = (byte) ((u32Data & 0xFF00) >>> 8);
	    pu8Data[offset + 2] = (byte) (u32Data & 0xFF);
	    return offset + 3;
	}

	private static int alterU28ToU8(byte[] pu8Data, int offset, short u32Data) {
        pu8Data[offset] = (byte) ((u32Data & 0xFF0000) >>> 16);
        pu8Data[offset + 1] = (byte) ((u32Data & 0xFF00) >>> 8);
        pu8Data[offset + 2] = (byte) (u32Data & 0xFF);
        return offset + 3;
    }
	
	/**
	 * Fills the DDB section head: syntax bit 1, version 0, current_next 1, and the module id as
	 * table id extension.
	 */
	private static void construct_DDBSecHead(DSMCCSectionHead stDSMCCHeader, short ddbTableId, int u16TableExId, short u8SectionNum, short last_section_number){
		stDSMCCHeader.table_id.set(ddbTableId);
		stDSMCCHeader.section_syntax_indicator.set(0x1);
		stDSMCCHeader.table_id_extension.set(u16TableExId);
		stDSMCCHeader.current_next_indicator.set(0x1);
		stDSMCCHeader.version_number.set(0x0);
		stDSMCCHeader.section_number.set(u8SectionNum);
		stDSMCCHeader.last_section_number.set(last_section_number);
	}

	/**
	 * Only the first 4066 of the 4096 bytes are ever read, as one full padding chunk.
	 */
	private static void construct_NULLSection(DSMCC_SectionInfo stNULLSection) {	
		stNULLSection.pSectionBuff = new byte[4096];
		stNULLSection.buffLength.set(4066);
		Arrays.fill(stNULLSection.pSectionBuff, (byte) 0xFF);
    }
	
    /**
     * Builds the NIT, which carries one linkage descriptor with the update parameters and a cable
     * or terrestrial delivery descriptor, then the section head and CRC. Transfer-mode index 0
     * becomes delivery flag 1 (cable) and index 1 becomes 3 (terrestrial). With either flag the
     * section comes to 76 bytes.
     */
    private static void construct_NitSection(DSMCC_SectionInfo pDSISection, SsuUpgradeInfo info, SsuPackageOptions packageOtions){
    	byte[] pTmp;
    	
        int delivery_flag = packageOtions.getTransferModeCombo();
        long centre_frequency = packageOtions.getCentreFrequency();
        int bandwidth = packageOtions.getBandWidth();
        int constellation = packageOtions.getConstellation();
        int upgradeType = packageOtions.getUpgradeTypeCombo();
        //高清升级==============================
        double cableFrequency = packageOtions.getCableFrequency();
        int cableModulation = packageOtions.getCableModulation();
        int cableSymbolRate = packageOtions.getSymbolRate();
        if(delivery_flag == 1)
        	delivery_flag = 3;
        else if (delivery_flag == 0 )
        	delivery_flag = 1;        	
        pDSISection.pSectionBuff = new byte[1024];
        pDSISection.buffLength.set(0);

        DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
        int u32CrcVal = 0;
        
        int crcDataLen = 0;

        int messageLen = 0;
        int sectionLength = 0;
        pDSISection.pSectionBuff = new byte[1024];
        pDSISection.buffLength.set(0);
        // Bytes 0 to 8 are left for the pointer byte and section head, which are written last once
        // the length is known.
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 8 + 1);
        pTmp = pDSISection.pSectionBuff;
        // network_descriptors
		pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
        int linkageOffset = pDSISection.buffLength.get();
        //Linkage_descriptor
		pTmp[linkageOffset++] = (byte)Constants.LINKAGE_DESCRIPTOR;
		pTmp[linkageOffset++] = (byte)SsuConstants.DESCRIPTOR_LENGTH;
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);
		//Linkage_info
		pTmp[linkageOffset++] = (byte)0x09;
        //MBusData						
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)SsuConstants.OUI_DATA_TENGTH);	             		
        // The manufacturer id is cut to 24 bits.
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, 0x00FFFFFF & info.getManufacturerId());

		pTmp[linkageOffset++] = (byte) 0x2C;

		//SCPid
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)info.getDownloadPid());

		// Hardware version number
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getHardwareVersion());
		// Software version number
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getSoftwareVersion());
		// Start sn
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getStartSn());
		// Final sn
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getEndSn());
		// Pack date
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0x00000000);
		
		// The upgrade type goes into the top nibble of one byte.
		linkageOffset = alterU4ToU8(pTmp, linkageOffset, upgradeType);
        
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0x00000000);
		
		// The delivery flag byte selects the descriptor that follows; any flag other than 1 or 3
		// adds no delivery descriptor.
		pTmp[linkageOffset++] = (byte)delivery_flag;
		if(delivery_flag == 1){
			linkageOffset = createCable(cableFrequency, cableModulation, cableSymbolRate, pTmp, linkageOffset);
		}
		else if(delivery_flag == 3){
			linkageOffset = createTerrestrial(centre_frequency, bandwidth, constellation, pTmp, linkageOffset);
		}
		// Counts the descriptor bytes after the length field at 9 and 10. For flags 1 and 3 this
		// is 70 - 11 = 59, written as 00 3B.
		messageLen = linkageOffset - 11;
		int netWork_descriptors_length_index = 9;
		alterU12ToU8(pTmp, netWork_descriptors_length_index,(short)messageLen);
		
		// buffLength becomes 11 + 59 = 70, the position where the 2-byte transport stream loop
		// length (0) goes.
		pDSISection.buffLength.set(pDSISection.buffLength.get() + messageLen);
        int transport_stram_loop_length_index = pDSISection.buffLength.get();
		int transport_stram_loop_length = 0x0;
		alterU16ToU8(pTmp, transport_stram_loop_length_index, (short)transport_stram_loop_length);

		pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
		// section_length is the 72 bytes before the CRC. This equals the bytes from index 4 to the
		// end of the CRC, because the CRC adds exactly as many bytes as the pointer, table id and
		// length bytes before index 4.
		sectionLength = pDSISection.buffLength.get();
        stDSMCCHeader.section_length.set(sectionLength);
        construct_NITHead(stDSMCCHeader, SsuConstants.NIT_TABLE_ID, 0x1);
        construct_SecHead(stDSMCCHeader, pDSISection.pSectionBuff);
        // last 4 bytes crc
        crcDataLen = pDSISection.buffLength.get();
        // The CRC covers indexes 1 to 71, table id through loop length. It is stored at 72 to 75,
        // giving a 76-byte buffer.
        u32CrcVal = Crc32.compute(pDSISection.pSectionBuff, 1, crcDataLen - 1);
        alterU32ToU8(pDSISection.pSectionBuff, crcDataLen, u32CrcVal);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 4);
    }

	/**
	 * Appends the cable delivery descriptor: tag, CABLE_DES_LEN, the frequency as packed decimal
	 * digits, the modulation and symbol-rate digits, then three zero bytes.
	 */
	private static int createCable(double cableFrequency,
			int cableModulation, int cableSymbolRate, byte[] pTmp,
			int linkageOffset) {
		short temp = 0;
        pTmp[linkageOffset++] = (byte)Constants.CABLE_DELIVERY_DESCRIPTOR;
        int Descriptor_length_index = linkageOffset++;
        pTmp[Descriptor_length_index] = (byte) Constants.CABLE_DES_LEN;
        // The frequency is split at its decimal point, and each side is packed as four digits.
        String frequency = String.valueOf(cableFrequency);
	    if(frequency.indexOf(".") > 0){
	    	String[] result = frequency.split("\\.");
	    	result[1] = (result[1] + "0000").substring(0, 4); // fraction left-aligned: 618.5 MHz is BCD 0618.5000
	        Short frequencyResult = Short.parseShort(result[0]);
	        if(frequencyResult > 0)
	            linkageOffset = alterU16BitToU8(pTmp, linkageOffset, frequencyResult, result[0]);
	        else
                linkageOffset = alterU16ToU8(pTmp, linkageOffset, temp);
	        Short frequencyResult1 = Short.parseShort(result[1]);
	        if(frequencyResult1 > 0)
	            linkageOffset = alterU16BitToU8(pTmp, linkageOffset, frequencyResult1, result[1]);
	        else
	            linkageOffset = alterU16ToU8(pTmp, linkageOffset, temp);
	    }else{
	        // Taken only when the text has no dot; the value is then written as a plain 32-bit
	        // integer.
	        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int)cableFrequency);
	    }
	    // A 4- or 5-digit symbol rate is split into its leading 1 or 2 digits, packed with the
	    // modulation, and its last three digits, which get a trailing 0. With modulation 3, 6875
	    // gives 30 06 87 50.
	    String symbolRate = String.valueOf(cableSymbolRate);
	    int length = symbolRate.length();
	    if(length > 3){
	        String result1Str = null;
	        String result2Str = null;
	        if(length == 4){
	            result1Str = symbolRate.substring(1, 4);
	            result2Str = symbolRate.substring(0, 1);
	        }else if(length == 5){
	            result1Str = symbolRate.substring(2, 5);
	            result2Str = symbolRate.substring(0, 2);
	        }
	        if(result2Str != null){
	            Short result2 = Short.parseShort(result2Str);
	            if(result2 > 0)
	                linkageOffset = alterU16BitToU8(pTmp, linkageOffset, result2, result2Str, (short)cableModulation);
	            else
	                linkageOffset = alterU16ByModulationToU8(pTmp, linkageOffset, (short)cableModulation);
	        }
	        
	        if(result1Str != null){
	            Short result1 = Short.parseShort(result1Str);
	            if(result1 > 0){
	                result1 = (short) (result1 * 10);
	                result1Str += "0";
	                linkageOffset = alterU16BitToU8(pTmp, linkageOffset, result1, result1Str);
	            }else{
	                linkageOffset = alterU16ToU8(pTmp, linkageOffset, temp);
	            }
	        }
	        
	    }else{
	        // For up to three digits, the modulation byte is written and the byte after it
	        // skipped, then the digits times ten are packed. With modulation 3, 875 gives 30 00 87
	        // 50.
	        linkageOffset = alterU16ByModulationToU8(pTmp, linkageOffset, (short)cableModulation);
            Short result1 = Short.parseShort(symbolRate);
            if(result1 > 0){
	        result1 = (short) (result1 * 10);
	        symbolRate += "0";
            linkageOffset = alterU16BitToU8(pTmp, linkageOffset, result1, symbolRate);
            }else{
	            linkageOffset = alterU16ToU8(pTmp, linkageOffset, temp);
            }
	    }
        
		// Three zero bytes close the descriptor.
		linkageOffset = alterU24ToU8(pTmp, linkageOffset, temp);
		return linkageOffset;
	}
	
	/**
	 * Appends the terrestrial delivery descriptor with length 11. It holds the 32-bit centre
	 * frequency, a bandwidth/constellation byte pair with hierarchy 1 and code rate 1, a byte of
	 * fixed mode values (0x35), and four zero bytes.
	 */
	private static int createTerrestrial(long centre_frequency,
			int bandwidth, int constellation, byte[] pTmp, int linkageOffset) {
    	pTmp[linkageOffset++] = (byte)Constants.TERRESTRIAL_DELIVERY_DESCRIPTOR;
    	pTmp[linkageOffset++] = (byte)0x0B;
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, centre_frequency);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, bandwidth, 0, constellation, 1, 1);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, 1, 2, 2, 1);

		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0x00000000);
		return linkageOffset;
	}
    /**
     * Builds the BAT with the same body and layout as the NIT, differing only in the table id and
     * a table id extension of 0. It also comes to 76 bytes.
     */
    private void construct_BatSection(DSMCC_SectionInfo pDSISection, SsuUpgradeInfo info, SsuPackageOptions packageOtions){
    	byte[] pTmp;
    	
        int delivery_flag = packageOtions.getTransferModeCombo();
        long centre_frequency = packageOtions.getCentreFrequency();
        int bandwidth = packageOtions.getBandWidth();
        int constellation = packageOtions.getConstellation();
        int upgradeType = packageOtions.getUpgradeTypeCombo();
        //高清升级==============================
        double cableFrequency = packageOtions.getCableFrequency();
        int cableModulation = packageOtions.getCableModulation();
        int cableSymbolRate = packageOtions.getSymbolRate();
        if(delivery_flag == 1)
        	delivery_flag = 3;
        else if (delivery_flag == 0 )
        	delivery_flag = 1;        	
        pDSISection.pSectionBuff = new byte[1024];
        pDSISection.buffLength.set(0);

        DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
        int u32CrcVal = 0;
        
        int crcDataLen = 0;

        int messageLen = 0;
        pDSISection.pSectionBuff = new byte[1024];
        pDSISection.buffLength.set(0);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 8 + 1);
        pTmp = pDSISection.pSectionBuff;
		int offset = pDSISection.buffLength.get();
		pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
        int linkageOffset = pDSISection.buffLength.get();
        //Linkage_descriptor
		pTmp[linkageOffset++] = (byte)Constants.LINKAGE_DESCRIPTOR;

		pTmp[linkageOffset++] = (byte)SsuConstants.DESCRIPTOR_LENGTH;
		//TransportStreamId		

		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);

		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);
		//ServiceId
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)1);
		//linkageType
		pTmp[linkageOffset++] = (byte)0x09;
		//MBusData
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)SsuConstants.OUI_DATA_TENGTH);	      						
		linkageOffset = alterU24ToU8(pTmp, linkageOffset, 0x00FFFFFF & info.getManufacturerId());
       			
		pTmp[linkageOffset++] = (byte) 0x2C;
		
		// SCPid
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)info.getDownloadPid());

		// Hardware version number
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getHardwareVersion());
		// Software version number
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getSoftwareVersion());
		// Start sn
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getStartSn());
		// Final sn
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getEndSn());
		// Pack date
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0x00000000);
		linkageOffset = alterU4ToU8(pTmp, linkageOffset, upgradeType);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0x00);
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0x00000000);
		
		pTmp[linkageOffset++] = (byte)delivery_flag;
		if(delivery_flag == 1){
			linkageOffset = createCable(cableFrequency, cableModulation, cableSymbolRate, pTmp, linkageOffset);
		}
		else if(delivery_flag == 3){
			linkageOffset = createTerrestrial(centre_frequency, bandwidth, constellation, pTmp, linkageOffset);
		}
		messageLen = linkageOffset - 11;
		int netWork_descriptors_length_index = 9;
		alterU12ToU8(pTmp, netWork_descriptors_length_index,(short)messageLen);
		
        pDSISection.buffLength.set(pDSISection.buffLength.get() + messageLen);
        int transport_stram_loop_length_index = pDSISection.buffLength.get();
		int transport_stram_loop_length = 0x0;
		alterU16ToU8(pTmp, transport_stram_loop_length_index, (short)transport_stram_loop_length);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
        offset = pDSISection.buffLength.get();
        stDSMCCHeader.section_length.set(offset);
        construct_NITHead(stDSMCCHeader, SsuConstants.BAT_TABLE_ID, 0);
        construct_SecHead(stDSMCCHeader, pDSISection.pSectionBuff);
        // last 4 bytes crc
        crcDataLen = pDSISection.buffLength.get();
        u32CrcVal = Crc32.compute(pDSISection.pSectionBuff, 1, crcDataLen - 1);
        alterU32ToU8(pDSISection.pSectionBuff, crcDataLen, u32CrcVal);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 4);
    }
    /**
     * Builds the DSI: message header, 20 bytes of 0xFF, a compatibility descriptor length of 0,
     * the private-data length and the group info indication, then the CRC. messageLen counts 20 +
     * 2 + 2 plus the group info. section_length adds the 5 header bytes after the length field,
     * the message header and 4 CRC bytes.
     */
    private static void construct_DSISection(DSMCC_SectionInfo pDSISection){
        DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
        DSMCCMessageHeader stDsmccMsgHeader	= new DSMCCMessageHeader();
        
        int u32CrcVal = 0;
        
        int crcDataLen = 0;

        int priateLength = 0;
        
        int messageLen = 0; 
        byte[] serviceId = new byte[20];
        byte[] pTmp = null;
        pDSISection.pSectionBuff = new byte[1024];
        pDSISection.buffLength.set(0);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 8 + 1);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + stDsmccMsgHeader.size());
        memset(serviceId, 0xFF, serviceId.length);
		memcpy(pDSISection.pSectionBuff, pDSISection.buffLength.get(), serviceId, (short)serviceId.length);
		pDSISection.buffLength.set(pDSISection.buffLength.get() + serviceId.length);
        pTmp = pDSISection.pSectionBuff;
        // compatibility_descriptor
		int offset = pDSISection.buffLength.get();
		int outCompatibility = 0x00;

		alterU16ToU8(pTmp, offset, (short)outCompatibility);
		pDSISection.buffLength.set(pDSISection.buffLength.get() + 2);
		
        // The group info is written 2 bytes further on, leaving room for its length, which is
        // filled in once construct_GroupInfoIndication returns its size.
        offset = pDSISection.buffLength.get() + 2;
	    priateLength = construct_GroupInfoIndication(pTmp, offset, priateLength);
	    offset = pDSISection.buffLength.get();
	    alterU16ToU8(pTmp, offset, (short)priateLength);
	    pDSISection.buffLength.set(pDSISection.buffLength.get() + priateLength + 2);

        messageLen = priateLength + serviceId.length + 2 + 2;
        offset = 9;
        construct_DSMCCMessageHeader(pTmp, SsuConstants.DSI_MESSAGE_ID, 0, messageLen, offset);

		stDSMCCHeader.section_length.set(5 + stDsmccMsgHeader.size() + messageLen + 4);
        construct_DSIHead(stDSMCCHeader, SsuConstants.DSI_TABLE_ID, 0);
        construct_SecHead(stDSMCCHeader, pDSISection.pSectionBuff);
        // last 4 bytes crc
        crcDataLen = (int) (stDSMCCHeader.section_length.get() + 3 - 4);
        u32CrcVal = Crc32.compute(pDSISection.pSectionBuff, 1, crcDataLen);
        alterU32ToU8(pDSISection.pSectionBuff, 1 + crcDataLen, u32CrcVal);
        pDSISection.buffLength.set(pDSISection.buffLength.get() + 4);
    }
    private static void construct_BATTHead(DSMCCSectionHead pSectionHead,
            int tableID, int tableIdExt) {
        pSectionHead.table_id.set(tableID);
        pSectionHead.section_syntax_indicator.set(1);
        pSectionHead.private_indicator.set(0);
        pSectionHead.reserved.set(0);
        pSectionHead.table_id_extension.set(tableIdExt);

        pSectionHead.reserved_2.set(0);
        pSectionHead.version_number.set(0);
        pSectionHead.current_next_indicator.set(0);
        pSectionHead.section_number.set(0);
        pSectionHead.last_section_number.set(0);

    }
    /**
     * Section head shared by the NIT and the BAT: syntax bit 1, version 0, current_next 1, single
     * section.
     */
    private static void construct_NITHead(DSMCCSectionHead pSectionHead,
            int tableID, int tableIdExt) {
        pSectionHead.table_id.set(tableID);
        pSectionHead.section_syntax_indicator.set(1);
        pSectionHead.private_indicator.set(0);
        pSectionHead.reserved.set(0);
        pSectionHead.table_id_extension.set(tableIdExt);

        pSectionHead.reserved_2.set(0);
        pSectionHead.version_number.set(0);
        pSectionHead.current_next_indicator.set(1);
        pSectionHead.section_number.set(0);
        pSectionHead.last_section_number.set(0);

    }
	/**
	 * Section head for the DSI and the DII: syntax bit 1, version 0, current_next 1, section
	 * number 0 and last_section_number 1.
	 */
	private static void construct_DSIHead(DSMCCSectionHead pSectionHead, 
			int tableID, int tableIdExt){
		pSectionHead.table_id.set(tableID);
		pSectionHead.section_syntax_indicator.set(1);
		pSectionHead.table_id_extension.set(tableIdExt);
		
        pSectionHead.version_number.set(0);
        pSectionHead.current_next_indicator.set(1);
        
        pSectionHead.version_number.set(0);
        pSectionHead.section_number.set(0);
        pSectionHead.last_section_number.set(1);
	}
	
	/**
	 * Used only for its size(); each compatibility sub-descriptor is counted as size() - 4 bytes.
	 */
	static SubCompatibilityDescriptor subCompatibilityDescriptor = new SubCompatibilityDescriptor();

    /**
     * Writes the group info at offset and returns its byte length. It writes the group count, then
     * for each group: id (4), size (4 with hi3798CV200 or is32Bit, else 8), compatibility length
     * and count (2 + 2), four 11-byte descriptors (hardware version, software version, start
     * serial, end serial), and zero group-info and private lengths (2 + 2). The returned length
     * adds size() - 4 per descriptor, so that must equal the 11 bytes written.
     */
    private static int construct_GroupInfoIndication(byte[] pBuff, int offset, int pLen)
    {
        short f = 0;
        int descOffset = offset;
        GroupInfoIndication stGII = new GroupInfoIndication();
        int descpLen = pLen;  
        descpLen = 0;

        // num_of_groups    
        stGII.numberOfGroup.set(SsuConstants.GROUP_DESCRIPTION_NUMBER);
        descOffset = alterU16ToU8(pBuff, descOffset, (short)stGII.numberOfGroup.get());
        
        descpLen += 2;
        
        for(f = 0; f < stGII.numberOfGroup.get(); f++)
        {
        	stGII.groupDescription[f].groupId.set(getG_u32GroupId());
        	// The group size is the total length of all part files.
        	stGII.groupDescription[f].setGroupSize(g_u32DataTotalLen);
        	descOffset = alterU32ToU8(pBuff, descOffset, (int)stGII.groupDescription[f].groupId.get());
        	int offsetSize = 0;
            if(isHi3798CV200() == true){
            	offsetSize = alterU32ToU8(pBuff, descOffset, (int)stGII.groupDescription[f].getGroupSize());
            	descOffset = offsetSize;
                descpLen += 8;
            }else if(isIs32Bit())
			{
            	offsetSize = alterU32ToU8(pBuff, descOffset, (int)stGII.groupDescription[f].getGroupSize());
            	descOffset = offsetSize;
				descpLen += 8;
			} else {
                descOffset = alterU64ToU8(pBuff, descOffset, stGII.groupDescription[f].getGroupSize());
                descpLen += 12;
            }

			    CompatibilityDescriptor pstCompDes = stGII.groupDescription[f].groupCompatibility;
			    pstCompDes.descriptorCount.set(SsuConstants.DESCRIPTOR_COUNT);
			    // The length covers the 2-byte count field plus each descriptor's bytes.
			    pstCompDes.compatibilityDescriptorLength.set((subCompatibilityDescriptor.size() - 4) * pstCompDes.descriptorCount.get() + 2);
			    descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.compatibilityDescriptorLength.get());
			    descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptorCount.get());
		        descpLen += 4;
          		
			    // hardware version descriptor
			    pstCompDes.descriptor[0].descriptorType.set((short)SsuConstants.HARDWARE_TYPE);
			    pstCompDes.descriptor[0].descriptorLength.set((short)9);
			    pstCompDes.descriptor[0].specifierType.set(1);
			    pstCompDes.descriptor[0].specifierData.set(getG_FactoryIdFlag() & 0xFFFFFF);
			    // The hardware version's upper 16 bits become the model and its lower 16 bits the
			    // version.
			    pstCompDes.descriptor[0].model.set((int)((getG_HardwareVersion() & 0xFFFF0000) >>> 16));
			    pstCompDes.descriptor[0].version.set((int)(getG_HardwareVersion() & 0x0000FFFF));
			    pstCompDes.descriptor[0].subDescriptorCount.set((short)0);
			  
            pBuff[descOffset++] = (byte)pstCompDes.descriptor[0].descriptorType.get();
            pBuff[descOffset++] = (byte)pstCompDes.descriptor[0].descriptorLength.get();
            pBuff[descOffset++] = (byte)pstCompDes.descriptor[0].specifierType.get();
            pBuff[descOffset++] = (byte)((pstCompDes.descriptor[0].specifierData.get() & 0xFF0000) >>> 16);
            pBuff[descOffset++] = (byte)((pstCompDes.descriptor[0].specifierData.get() & 0xFF00) >>> 8);
            pBuff[descOffset++] = (byte)(pstCompDes.descriptor[0].specifierData.get() & 0xFF);
            
            descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[0].model.get());
            descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[0].version.get());
            pBuff[descOffset++] = (byte)pstCompDes.descriptor[0].subDescriptorCount.get();
			    
		        descpLen += subCompatibilityDescriptor.size() - 4;
		        // software version descriptor
		        pstCompDes.descriptor[1].descriptorType.set((short)SsuConstants.SOFTWARE_TYPE);
		        pstCompDes.descriptor[1].descriptorLength.set((short)9);
		        pstCompDes.descriptor[1].specifierType.set(1);
		        pstCompDes.descriptor[1].specifierData.set(getG_FactoryIdFlag() & 0xFFFFFF);
		        pstCompDes.descriptor[1].model.set((int)((getG_softwareVersion() & 0xFFFF0000) >>> 16));
		        pstCompDes.descriptor[1].version.set((int)(getG_softwareVersion() & 0x0000FFFF));
		        pstCompDes.descriptor[1].subDescriptorCount.set((short)0);
          
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[1].descriptorType.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[1].descriptorLength.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[1].specifierType.get();
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[1].specifierData.get() & 0xFF0000) >>> 16);
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[1].specifierData.get() & 0xFF00) >>> 8);
         pBuff[descOffset++] = (byte)(pstCompDes.descriptor[1].specifierData.get() & 0xFF);
         
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[1].model.get());
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[1].version.get());
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[1].subDescriptorCount.get();
		        
		        descpLen += subCompatibilityDescriptor.size() - 4;
		        // start sn descriptor
		        pstCompDes.descriptor[2].descriptorType.set((short)SsuConstants.StartSn_Type);
		        pstCompDes.descriptor[2].descriptorLength.set((short)9);
		        pstCompDes.descriptor[2].specifierType.set(0x01);
		        pstCompDes.descriptor[2].specifierData.set(getG_FactoryIdFlag() & 0xFFFFFF);
		        pstCompDes.descriptor[2].model.set((int)((getG_start_sn() & 0xFFFF0000) >>> 16));
		        pstCompDes.descriptor[2].version.set((int)(getG_start_sn() & 0x0000FFFF));
		        pstCompDes.descriptor[2].subDescriptorCount.set((short)0);

         pBuff[descOffset++] = (byte)pstCompDes.descriptor[2].descriptorType.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[2].descriptorLength.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[2].specifierType.get();
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[2].specifierData.get() & 0xFF0000) >>> 16);
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[2].specifierData.get() & 0xFF00) >>> 8);
         pBuff[descOffset++] = (byte)(pstCompDes.descriptor[2].specifierData.get() & 0xFF);
	        
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[2].model.get());
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[2].version.get());
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[2].subDescriptorCount.get();

		        descpLen += subCompatibilityDescriptor.size() - 4;
		        // end sn descriptor
		        pstCompDes.descriptor[3].descriptorType.set((short)SsuConstants.EndSn_Type);
		        pstCompDes.descriptor[3].descriptorLength.set((short)9);
		        pstCompDes.descriptor[3].specifierType.set(0x01);
		        pstCompDes.descriptor[3].specifierData.set(getG_FactoryIdFlag() & 0xFFFFFF);
		        pstCompDes.descriptor[3].model.set((int)((getG_end_sn() & 0xFFFF0000) >>> 16));
		        pstCompDes.descriptor[3].version.set((int)(getG_end_sn() & 0x0000FFFF));
		        pstCompDes.descriptor[3].subDescriptorCount.set((short)0);

         pBuff[descOffset++] = (byte)pstCompDes.descriptor[3].descriptorType.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[3].descriptorLength.get();
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[3].specifierType.get();
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[3].specifierData.get() & 0xFF0000) >>> 16);
         pBuff[descOffset++] = (byte)((pstCompDes.descriptor[3].specifierData.get() & 0xFF00) >>> 8);
         pBuff[descOffset++] = (byte)(pstCompDes.descriptor[3].specifierData.get() & 0xFF);
	        
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[3].model.get());
         descOffset = alterU16ToU8(pBuff, descOffset, (short)pstCompDes.descriptor[3].version.get());
         pBuff[descOffset++] = (byte)pstCompDes.descriptor[3].subDescriptorCount.get();
		        
		        descpLen += subCompatibilityDescriptor.size() - 4;
    			stGII.groupDescription[f].goupInfoLength.set(0);
        descOffset = alterU16ToU8(pBuff, descOffset, (short)stGII.groupDescription[f].goupInfoLength.get());
        descpLen += 2;
        // private data len
        stGII.groupDescription[f].privateLength.set(0);
        descOffset = alterU16ToU8(pBuff, descOffset, (short)stGII.groupDescription[f].privateLength.get());
        descpLen += 2;
        }
        return descpLen;
    }

	private static int alterU32LowToU8(byte[] pTmp, int offset,
			int lVerifyTag) {

		pTmp[offset] = 0x00;
		pTmp[offset + 1] = 0x00;
		pTmp[offset + 2] = 0x00;
		pTmp[offset + 3] = (byte)(lVerifyTag & 0xFF);
		
        offset += 4;
        return offset;
	}
	
    public static void memcpy(byte[] pTmp, int offset, String string, long len) {
        if (len > string.length()) {
            len = string.length();
        }
        for (int i = 0; i < len; i++) {
            pTmp[offset++] = (byte) string.charAt(i);
        }
    }

    /**
     * Builds one PartFile per file, in list order, and computes its block layout and CRC,
     * resetting and accumulating the static total length and chained CRC. A file of n bytes takes
     * ceil(n / BLOCK_SIZE) blocks. If BLOCK_SIZE were 1000, 2500 bytes would give 3 blocks with a
     * 500-byte last block, and 2000 bytes 2 blocks whose last keeps the full 1000; an empty file
     * gives 0 blocks.
     */
    private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) throws HiLoaderException {
        long u32DatagramNum = 0;
        g_u32DataTotalLen = 0;
        g_u32DataCrc = 0xFFFFFFFF;
        List<PartFile> headers = new ArrayList<PartFile>(files.size());
        for (int i = 0; i < files.size(); i++) {
            PartFile part = new PartFile();
            headers.add(part);
            part.init(files.get(i), getG_u32GroupId(), i);
            long fileLength = new File(part.fileName).length();
	        g_u32DataTotalLen += new File(part.fileName).length();
	        long lastSectionLength = SsuConstants.BLOCK_SIZE;
	        u32DatagramNum = fileLength / SsuConstants.BLOCK_SIZE;
	        if (0 != (fileLength % SsuConstants.BLOCK_SIZE)) {
	        	lastSectionLength = fileLength % SsuConstants.BLOCK_SIZE;
	        	u32DatagramNum += 1;
	        }
            part.datagramNum.set(u32DatagramNum);
            part.setLastDiagramDataLength(lastSectionLength);
            part.setSectionNum(u32DatagramNum);

	        try {
	            // crc[0] becomes the part's own CRC and crc[1] seeds the next file. A read error
	            // becomes a ReadError exception.
	            int[] crc = Crc32.compute(part.fileName, g_u32DataCrc);
	            part.crcValue.set(crc[0]);
	            g_u32DataCrc = crc[1];
	        } catch (IOException e) {
				throw new HiLoaderException(Messages.TsPackageBuilder_ReadError);
			}
            
        }
        return headers;
    }
    
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
			UpgradeInfo info, String tsFileName, IProgressMonitor monitor)
			throws IOException, HiLoaderException {
		return null;
	}
}
