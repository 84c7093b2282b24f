/*
 * Pairs a download mode byte and its data length with a nested flash-mode record, passed through
 * inner().
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadPartDescription extends AbstractStruct {
	public final Unsigned8 downloadMode = new Unsigned8();
	public final Unsigned8 downloadModeDataLen = new Unsigned8();
	public final LoaderDownloadModeFlash downloadModeFlash = inner(new LoaderDownloadModeFlash());
}
