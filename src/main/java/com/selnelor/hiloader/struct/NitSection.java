/*
 * A DownloadControlSection extended with the network descriptor and transport stream loop lengths.
 */
package com.selnelor.hiloader.struct;

public class NitSection extends DownloadControlSection {
	public final Unsigned16 networkDescriptorLen = new Unsigned16();
	public final Unsigned16 transportStreamsLen = new Unsigned16();
}
