/*
 * Adds nothing to DownloadControlSection: the same section head, buffer reference and length,
 * under another type name.
 */
package com.selnelor.hiloader.struct;

public class DatagramSection extends DownloadControlSection {
}
