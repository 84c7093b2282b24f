/*
 * Adds nothing to DownloadControlSection; it only gives that section its own type.
 */
package com.selnelor.hiloader.struct;

public class LoaderDownloadPartitionControl extends DownloadControlSection {
}
