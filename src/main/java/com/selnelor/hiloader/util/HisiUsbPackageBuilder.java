/*
 * Builds a USB upgrade package file: a big-endian header describing one manufacturer and its
 * partition images, followed by each image's length, CRC and contents. createPackage fills a
 * UsbHeader from the upgrade info and file list. getHeaderLen and calcOffset then size the header
 * and assign each image's data offset. createUsbPackage serializes the header into a buffer,
 * stores its CRC, and appends the image data. The static is32Bit and HisiCV200 flags, set at the
 * start of createPackage, decide field widths in both the length calculations and the writer, so
 * the two must change together.
 */
package com.selnelor.hiloader.util;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.Builder;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.UsbHeader;
import com.selnelor.hiloader.struct.UsbImgMap;
import com.selnelor.hiloader.struct.UsbManuInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;
import com.selnelor.hiloader.views.HiLoaderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class HisiUsbPackageBuilder implements Builder{
	/**
	 * The header carries this many manufacturer entries; createPackage fills only astManuInfo[0].
	 */
	private static final int NumberOfManufacturer = 1;
	private static final long DownloadType = 1;
	
	// 升级文件是32位还是64位
	private static boolean is32Bit = false;
	
	/**
	 * When set, each image entry gains version, verify tag, partition name and signature-length
	 * fields, and the total file length is written in 4 bytes.
	 */
	private static boolean HisiCV200 = false;

	/**
	 * Called from createPackage before any length is computed, so sizing and writing see the same
	 * flag.
	 */
	public static void setHi3798CV200(boolean isHisiV200) {
		HisiUsbPackageBuilder.HisiCV200 = isHisiV200;
	}

	public static void setIs32Bit(boolean is32Bit) {
		HisiUsbPackageBuilder.is32Bit = is32Bit;
	}
	
	/**
	 * Fills the header's manufacturer and image entries, sets header length and offsets in that
	 * order, then hands writing to createUsbPackage; any cancel check deletes the output file and
	 * returns CANCEL_STATUS.
	 */
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> files, UpgradeInfo upgradeInfo,
			String outputFile, IProgressMonitor monitor)
			throws IOException, HiLoaderException {

		monitor.setTaskName("Validate upgrade file list..");
		
		boolean success = FileHelper.validateUpdateFilesList(files, Constants.FILE_PART_SIZE_480);
		// The flags are read here, before getHeaderLen runs, because every length calculation
		// below depends on them.
		setIs32Bit(GlobleControler.intance.isIs32Bit());
		setHi3798CV200(GlobleControler.intance.isHi3798CV200());
		if( !success )
		{
			//没通过评审
			return Status.CANCEL_STATUS;
		}
		
		monitor.setTaskName("Analysis of the part file");
		
		// The list is replaced by the burn list, and num counts its entries; that count is what is
		// limited by TS_PART_MAX_NUM and stored as the image count.
		files = FileHelper.getRealBurnFileList(files, Constants.FILE_PART_SIZE_480);
		int num = files.size();
		if( Constants.TS_PART_MAX_NUM < files.size())
		{
			throw new HiLoaderException(String.format(Messages.HiLoaderComposite_MaxPartFile, Constants.TS_PART_MAX_NUM));
		}
		
		if( monitor.isCanceled()){
			FileUtil.deleteFile(outputFile);
			return Status.CANCEL_STATUS;
		}
		// The total equals the ticks consumed: 5+5+10 here, 100 per image, and 100 for the
		// sub-monitor. For example, 3 images give 420 ticks.
		monitor.beginTask("Package Usb File..", 100*num + 40 + 30+30+20);
		UsbHeader header = new UsbHeader();
	     /* 写入魔术数字 */
		header.u32MagicNum.set(Constants.USB_MAGIC_NUM);
	    /* 写入升级厂商数 */
		header.u16ManuNum.set(NumberOfManufacturer);
	    
	    /* 包只配置一个厂商 */
		UsbManuInfo usbManuInfo = header.astManuInfo[0];
		monitor.worked(5);
	    /* 写入ManufacturerId */
		usbManuInfo.u32ManuId.set(upgradeInfo.getManufacturerId());
	    /* 写入ManufacturerHardwareversion */
		usbManuInfo.u32HardVersion.set(upgradeInfo.getHardwareVersion());
	    /* 写入ManufacturerSoftversion */
		usbManuInfo.u32SoftVersion.set(upgradeInfo.getSoftwareVersion());
		monitor.worked(5);
	    /* 写入SnStart */
		usbManuInfo.u32SnStart.set(upgradeInfo.getStartSn());
	    /* 写入SnEnd */
		usbManuInfo.u32SnEnd.set(upgradeInfo.getEndSn());
		
	    /* 写入DownloadType */
		usbManuInfo.u32DownloadType.set(DownloadType);
	    /* 写入Reserved */
		usbManuInfo.u32Reserved.set(0);
	    /* 写入img_map_num */
		usbManuInfo.u16ImgMapNum.set(num);
		
		if( monitor.isCanceled()){
			FileUtil.deleteFile(outputFile);
			return Status.CANCEL_STATUS;
		}
		monitor.worked(10);
	    /* imgmap信息 */
	        for (int i = 0; i < num; i++) {
	    		if( monitor.isCanceled()){
	    			FileUtil.deleteFile(outputFile);
	    			return Status.CANCEL_STATUS;
	    		}
	    		monitor.worked(100);
	    		
	    		UpgradeFileInfo fileInfo = files.get(i);
	        	UsbImgMap pImg = usbManuInfo.astImgMap[i];
	            /* 写入img_len */
	        	pImg.u32FileLength.set(fileInfo.getFileLength());
	            /* 写入start_addr */
	        	pImg.setU64FlashAddr (fileInfo.getStartAddress());
	            /* 写入end_addr */
	            pImg.setU64Partition_endaddr (fileInfo.getEndAddress());
	            /* 写入flashtype */
	            pImg.uFlashType.set(fileInfo.getFlashType());
	            /* 写入flashIndex */
	            pImg.lFlashIndex.set(new BigInteger(String.valueOf(fileInfo.getFlashIndex())));
	            /* 写入img_file */
	            pImg.strFileName = fileInfo.getFileName();
	            
	            pImg.setU8PartitionName(fileInfo.getPartitionName());
	            
	            pImg.u32PartitionVersion.set(fileInfo.getPartitionVersion());
	            pImg.u32PartitionVerifyTag.set(fileInfo.getPartitionVerifyTag()); 
	            
	        }
	        // The header length must be set first, because calcOffset starts the first image's
	        // offset at that length and stores every image's offset for the writer.
	        header.u32HeaderLen.set(getHeaderLen(header));
	        /* 更新偏移 */
	        header.setU64FileLen(calcOffset(header));
	 
		return createUsbPackage(header, outputFile, new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
	}

	/**
	 * Writes the header, then each image's data, then optional 0xFF padding; the finally block
	 * deletes the output if the run was canceled or did not finish.
	 */
	private static IStatus createUsbPackage(UsbHeader header,
			String outputFile, SubProgressMonitor monitor) throws IOException, HiLoaderException {
		if( monitor.isCanceled()){
			FileUtil.deleteFile(outputFile);
			return Status.CANCEL_STATUS;
		}

        FileOutputStream fout = null;
        RandomAccessFile rf = null;
        ByteArrayOutputStream headerBuffer = null;
        boolean created = false;
		try {
			fout = new FileOutputStream(outputFile);
			// Buffer capacity is the computed header length; the CRC below covers exactly that
			// many bytes.
			headerBuffer = new ByteArrayOutputStream((int)header.u32HeaderLen.get());
			
			//先把头8个字节既魔术标志和crc校验写进去，主要是buffer里头
			writeDword(headerBuffer, header.u32MagicNum.get());//HS_USB_IMG_MAGIC
			// Zero placeholder for the header CRC, which is filled in after the whole header is
			// buffered.
			writeDword(headerBuffer, 0);//crc
	  		//header长度
	  		writeDword(headerBuffer, header.u32HeaderLen.get());
	  		//本文件的总长度
	  		if( HisiCV200 )
	  		{
	  			// The total-length field is 4 bytes for CV200 or 32-bit, and 8 bytes otherwise,
	  			// matching the fixed prefix counted by getHeaderLen.
	  			writeDword(headerBuffer, header.getU64FileLen());
	  		}else if( is32Bit )
	  		{
	  			writeDword(headerBuffer, header.getU64FileLen());
	  		}else{
	  			writeLongword(headerBuffer, header.getU64FileLen());
	  		}
	  		//厂商个数
	  		writeWordInt(headerBuffer, header.u16ManuNum.get());
	 	
		monitor.beginTask("", header.u16ManuNum.get());
	  		for( int i=0 ; i < header.u16ManuNum.get() ; i++ ) {
	  			
	    		if( monitor.isCanceled()){
	    			FileUtil.deleteFile(outputFile);
	    			return Status.CANCEL_STATUS;
	    		}
	    		
				UsbManuInfo pManu = header.astManuInfo[i];
				
				// Seven 4-byte fields plus the 2-byte image count make the 30 bytes that
				// getManuInfoLen uses as manu_len.
				writeDword(headerBuffer, pManu.u32ManuId.get());
				writeDword(headerBuffer, pManu.u32HardVersion.get());
				writeDword(headerBuffer, pManu.u32SoftVersion.get());
				
				writeDword(headerBuffer, pManu.u32SnStart.get());
				writeDword(headerBuffer, pManu.u32SnEnd.get());
				writeDword(headerBuffer, pManu.u32DownloadType.get());
				writeDword(headerBuffer, pManu.u32Reserved.get());
				
				writeWordInt(headerBuffer, pManu.u16ImgMapNum.get());
				
				for( int j=0 ; j < pManu.u16ImgMapNum.get() ; j++ ){
					
		    		if( monitor.isCanceled()){
		    			FileUtil.deleteFile(outputFile);
		    			return Status.CANCEL_STATUS;
		    		}
					
					UsbImgMap pImg = pManu.astImgMap[j];
					writeDword(headerBuffer, pImg.u32FileLength.get());
					writeDword(headerBuffer, pImg.u32Offset.get());

					// Addresses take 4 bytes each in 32-bit mode and 8 otherwise, giving the 24-
					// or 32-byte entry size in getManuInfoLen.
					if( is32Bit ){
						writeDword(headerBuffer, pImg.getU64FlashAddr());
						writeDword(headerBuffer, pImg.getU64Partition_endaddr());
					}else{
						writeLongword(headerBuffer, pImg.getU64FlashAddr());
						writeLongword(headerBuffer, pImg.getU64Partition_endaddr());
					}
					
					// The flash type is written as its enum ordinal, so reordering that enum
					// changes the package bytes.
					writeDword(headerBuffer, pImg.uFlashType.get().ordinal());
					
					writeDword(headerBuffer, pImg.lFlashIndex.get().longValue()); // 4 bytes, as getManuInfoLen counts it
					
					//hi3798cV200
		    		if( HisiCV200 )
		    		{
						// These extra fields add 4+4+2+name+2 bytes per entry, the same sum that
						// getManuInfoLen adds for CV200.
						writeDword(headerBuffer, pImg.u32PartitionVersion.get());
						writeDwordLow8Bit(headerBuffer, pImg.u32PartitionVerifyTag.get());
						
						String name = pImg.getU8PartitionName();
						if( name != null && ! name.isEmpty())
						{
							// The encoding comes from the system property named by
							// Constants.FILEENCODING, as in getManuInfoLen, so the written length
							// matches the counted one.
							byte[] str = name.getBytes(System.getProperty(Constants.FILEENCODING));
							writeWordInt(headerBuffer, str.length);
							writeBytes(headerBuffer, str);
						}
						else
						{
							writeWordInt(headerBuffer, 0);
						}
						
						//写入cDigitalSignature，暂时为空
						writeWordInt(headerBuffer, 0);
					}					
				}

	    		if( monitor.isCanceled()){
	    			FileUtil.deleteFile(outputFile);
	    			return Status.CANCEL_STATUS;
	    		}

		  		// The CRC is computed over the header-length bytes while the CRC field is still
		  		// zero, then stored at index 4, where the placeholder sits.
		  		byte[] buf = headerBuffer.toByteArray();
		  		int crc = Crc32.compute(buf, (int)header.u32HeaderLen.get());
		  		Crc32.updateCrcField(buf, 4, crc);
		  		monitor.setTaskName("Write Head");
		  		writeToFile(fout, buf);
		  		
				// Each image is written as a 4-byte length, a 4-byte file CRC and the file
				// contents; this is the 8-byte prefix calcOffset adds per image.
				int n2 = pManu.u16ImgMapNum.get();
				for( int j=0 ; j < n2 ; j++ ){
		    		if( monitor.isCanceled()){
		    			FileUtil.deleteFile(outputFile);
		    			return Status.CANCEL_STATUS;
		    		}
					
					File f = new File(pManu.astImgMap[j].strFileName);
					long fileLength = f.length();
					writeDword(fout, fileLength);
					crc = Crc32.compute(pManu.astImgMap[j].strFileName);
					writeDword(fout, crc);
	  				
	  				writeToFile(fout, f);    				
				}

	    		if( monitor.isCanceled()){
	    			FileUtil.deleteFile(outputFile);
	    			return Status.CANCEL_STATUS;
	    		}
		  		monitor.worked(1);
			}
	  		//填充
	  		if (!HiLoaderView.isHi3751V811Series()) {
	  			// Fills with 0xFF the span from the recomputed end of the image data to the
	  			// recorded total length.
	  			int tmpLen = (int)(header.getU64FileLen() - calcOffset(header));
	  			rf = new RandomAccessFile(outputFile, "rw");
	  			rf.seek(calcOffset(header));
	  			byte[] tmpBuf = new byte[tmpLen];
	  			for( int m = 0; m<tmpBuf.length; m++){
	  				tmpBuf[m] = (byte) 0xFF;
	  			}
	  			rf.write(tmpBuf);
	  		}
	  		// Set only after every write succeeds; the finally block deletes the output when it is
	  		// still false.
	  		created = true;
		} catch (IOException e) {
			e.printStackTrace();
	  		throw new HiLoaderException(Messages.UsbPackageBuilder_CreateError);
		}finally{
			try {
				if( fout != null ){
					fout.close();
				}
				if( rf != null ){
					rf.close();
				}
				if( headerBuffer != null ){
					headerBuffer.close();
				}

				if( monitor.isCanceled() || !created ){
					FileUtil.deleteFile(outputFile);
				}
			} catch (IOException e) {
				throw new HiLoaderException(Messages.UsbPackageBuilder_WriteError);
			}
		}
		
		return Status.OK_STATUS;
    }
	
	/**
	 * ByteArrayOutputStream writes to memory, so the IOException declared by write(byte[]) is only
	 * printed.
	 */
	private static void writeBytes(ByteArrayOutputStream out, byte[] bs) {
		try {
			out.write(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the file in 1 MiB chunks until the byte count from file.length() has been written.
	 */
	private static void writeToFile(FileOutputStream out, File file) throws IOException{
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
			byte buf[] = new byte[1024 * 1024];
			int count;
			for (long size = file.length(); size>0; size -= count){
				count  = in.read(buf);
				out.write(buf,0,count);
			}
		}finally{
			if( in != null){
				try {
					in.close();
				} catch (Exception e) {
					// eat the error
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Flushes after writing, and wraps any failure in HiLoaderException with the write-error
	 * message.
	 */
	private static void writeToFile(FileOutputStream out, byte[] buf) throws HiLoaderException{
		try {
			out.write(buf);
			out.flush();
		} catch (Exception e1) {
			throw new HiLoaderException(Messages.UsbPackageBuilder_WriteError);
		}
	}

	/**
	 * Assigns offsets in manufacturer and image order and returns the end of the data. For
	 * example, a 100-byte header with images of 1000 and 500 bytes gives offsets 100 and 1108, and
	 * a return value of 1616.
	 */
	private static long calcOffset(UsbHeader header) {
		long offset = header.u32HeaderLen.get();
		
		for(int i = 0; i < header.u16ManuNum.get(); i++) {
			for(int j = 0; j < header.astManuInfo[i].u16ImgMapNum.get(); j++) {
				UsbImgMap pImg = header.astManuInfo[i].astImgMap[j];
				pImg.u32Offset.set(offset);
				offset += 8; // crc32 and img size 
				offset += pImg.u32FileLength.get();
			}
		}
		return offset;
	}

    /**
     * Sizes one manufacturer block as 30 bytes plus each image entry. Without CV200 on 64-bit, 3
     * images give 30+3*32=126. With CV200 on 32-bit, an image whose name encodes to 6 bytes takes
     * 24+4+4+2+6+2=42.
     */
    public static int getManuInfoLen(UsbManuInfo pManu){
    	int img_len = 0;
    	int manu_len = 30;
    	
    	if( is32Bit){
    		img_len = 4+4+4+4+4+4;//24
    	}else{
    		img_len = 4+4+8+8+4+4;//32
    	}
    	
    	if( HisiCV200 ){
    		int k = pManu.u16ImgMapNum.get();

    		int sum = 0;
    		
    		for( int j=0 ; j<k ; j++ ){
    			
				UsbImgMap pImg = pManu.astImgMap[j];

				String str = pImg.getU8PartitionName();
				if( str != null && ! str.isEmpty() )
				{
					sum += img_len+4+4         + 2  +  str.getBytes(Charset.forName(System.getProperty(Constants.FILEENCODING))).length  +2;
				}else{
					sum += img_len+4+4         + 2        +2;
				}
    		}
    		return manu_len + sum;
    	}
    	
    	return manu_len+img_len*pManu.u16ImgMapNum.get();
    }
    
    /**
     * Adds the fixed prefix to every manufacturer block. For example, on 64-bit without CV200, one
     * manufacturer with 2 images gives 22+30+64=116.
     */
    public static int getHeaderLen(UsbHeader header)
    {
    	int len = 0;
    	
    	if( HisiCV200 )
    	{
    		len = 4+4+2+8; //18
    	}else if( is32Bit )
    	{
    		len = 4+4+4+4+2; //18
    	}else{
    		len = 4+4+4+8+2; //22
    	}
    	
    	// An out-of-range manufacturer count is reset to 0 in the header itself, leaving only the
    	// fixed prefix.
    	if( header.u16ManuNum.get() > Constants.USB_MANU_MAX_NUM )
    	{
    		header.u16ManuNum.set(0);
    	}
    	
		for( int i=0 ; i < header.u16ManuNum.get() ; i++ ){
			UsbManuInfo pManu = header.astManuInfo[i];
			len += getManuInfoLen(pManu);
		}
    	return len;
    }
    
    /**
     * Writes all 8 bytes, most significant first. Masking with 0xFF after the byte cast keeps each
     * value in 0..255.
     */
    public static void writeLongword(OutputStream out ,long val) throws IOException {
    	out.write( (byte)(val>>56) & 0xFF);
    	out.write( (byte)(val>>48) & 0xFF);
    	out.write( (byte)(val>>40) & 0xFF);
    	out.write( (byte)(val>>32) & 0xFF);
    	out.write( (byte)(val>>24) & 0xFF);
    	out.write( (byte)(val>>16) & 0xFF);
    	out.write( (byte)(val>>8) & 0xFF);
    	out.write( (byte)(val>>0) & 0xFF);
    }
    /**
     * Writes the low 32 bits, most significant first. For example, 0x12345678 becomes 12 34 56 78,
     * and higher bits are dropped.
     */
    public static void writeDword(OutputStream out ,long val) throws IOException {
    	out.write( (int) ((val>>>24) & 0xFFL));
    	out.write( (int) ((val>>>16) & 0xFFL));
    	out.write( (int) ((val>>>8) & 0xFFL));
    	out.write( (int) ((val>>>0) & 0xFFL));
    }
    /**
     * Writes three zero bytes, then the low byte. For example, 0x1A3 becomes 00 00 00 A3.
     */
    public static void writeDwordLow8Bit(OutputStream out ,long val) throws IOException {
    	out.write (0);
    	out.write (0);
    	out.write (0);
    	out.write( (int) ((val>>>0) & 0xFFL));
    }
    
    /**
     * Writes the low 16 bits, most significant first. For example, 480 becomes 01 E0.
     */
    public static void writeWordInt(OutputStream out ,int val) throws IOException {
    	out.write( (val>>>8) & 0xFF);
    	out.write( (val>>>0) & 0xFF);
    }

	@Override
	public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
			SsuUpgradeInfo upgradeInfo, SsuPackageOptions packageOtions,
			String outputFile, IProgressMonitor monitor) throws IOException,
			HiLoaderException {
		return null;
	}
}
