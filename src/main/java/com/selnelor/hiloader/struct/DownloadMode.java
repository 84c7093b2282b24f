/*
 * Two download targets, flash and file; MODE_NUM comes after them with ordinal 2.
 */
package com.selnelor.hiloader.struct;

public enum DownloadMode {
	MODE_FLASH, MODE_FILE, MODE_NUM
}
