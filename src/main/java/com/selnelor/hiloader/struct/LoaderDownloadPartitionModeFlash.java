/*
 * Holds the flash partition mode info: tag and length, total download size, partition count, a
 * fixed block of partition descriptions and a trailing description string.
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadPartitionModeFlash extends AbstractStruct {
	public final Unsigned8 downloadPartInfoTag = new Unsigned8();
	public final Unsigned16 downloadPartInfoLen = new Unsigned16();
	/**
	 * A plain long with accessors, not an Unsigned wrapper like the fields around it.
	 */
	private long downloadDataTotalSize; // length of all download data
	public final Unsigned8 partitionCount = new Unsigned8();
	public final Unsigned8 reserved = new Unsigned8();
	public final Unsigned16 partDescritptionLength = new Unsigned16();
	/**
	 * Always has Constants.TS_PART_MAX_NUM slots, whatever partitionCount holds; the count is set
	 * separately.
	 */
	public final LoaderDownloadPartDescription[] partDescritption = array(
			new LoaderDownloadPartDescription[Constants.TS_PART_MAX_NUM]);
	public final Unsigned8 downloadDescriptionLength = new Unsigned8();
	public byte[] downloadDescriptionString;

	public long getDownloadDataTotalSize() {
		return downloadDataTotalSize;
	}

	public void setDownloadDataTotalSize(long downloadDataTotalSize) {
		this.downloadDataTotalSize = downloadDataTotalSize;
	}
}
