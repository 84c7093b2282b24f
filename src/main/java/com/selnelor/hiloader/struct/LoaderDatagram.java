/*
 * Another name-only subtype of DownloadControlSection, with the same layout as DatagramSection and
 * no members of its own.
 */
package com.selnelor.hiloader.struct;

public class LoaderDatagram extends DownloadControlSection {
}
