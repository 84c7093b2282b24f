/*
 * Describes one partition's flash download: a plain long address with accessors, beside a 32-bit
 * size and CRC.
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadModeFlash extends AbstractStruct {
	private long downloadAddr; // flash address of the partition
	public final Unsigned32 downloadSize = new Unsigned32();
	public final Unsigned32 downloadCrc32 = new Unsigned32();

	public long getDownloadAddr() {
		return downloadAddr;
	}

	public void setDownloadAddr(long downloadAddr) {
		this.downloadAddr = downloadAddr;
	}
}
