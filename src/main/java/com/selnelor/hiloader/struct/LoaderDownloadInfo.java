/*
 * Groups the download information fields: tag and length, manufacturer id, hardware and software
 * versions, table id, key control, a serial number range, a date and several component versions,
 * then a hardware string and raw partition info bytes.
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadInfo extends AbstractStruct {
	public final Unsigned32 downloadInfoTag = new Unsigned32(8);
	public final Unsigned32 downloadInfoLen = new Unsigned32(8);
	public final Unsigned32 stbManufacturerId = new Unsigned32();
	public final Unsigned32 hardwareVer = new Unsigned32();
	public final Unsigned32 softwareVer = new Unsigned32();
	public final Unsigned8 downloadTableId = new Unsigned8();
	public final Unsigned8 keyControl = new Unsigned8();
	public final Unsigned32 serialNumberStart = new Unsigned32();
	public final Unsigned32 serialNumberEnd = new Unsigned32();
	public final Unsigned32 downloadDate = new Unsigned32();
	public final Unsigned32 webBrowserVer = new Unsigned32();
	public final Unsigned32 kernelVer = new Unsigned32();
	public final Unsigned32 caVer = new Unsigned32();
	public final Unsigned32 bootLoaderVer = new Unsigned32();
	public final Unsigned32 loaderVer = new Unsigned32();
	public final Unsigned8 hardwareStringLen = new Unsigned8();
	/**
	 * Null until assigned, unlike the Unsigned fields; hardwareStringLen above is set separately,
	 * and nothing in this class keeps it equal to this array's length.
	 */
	public byte[] hardwareStringDescriptor;
	public byte[] downloadPartInfo; // LoaderDownloadPartitionModeFlash bytes
}
