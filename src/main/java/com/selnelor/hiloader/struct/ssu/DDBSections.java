package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

/**
 * ddb sections have not only ddb data, but these sections that have fixed 4
	bytes secdsection info before ddb_message, the 4 bytes secdsection info
	consisted of section number and data length, the two value occupy 2bytes
	respectively, so we also need to build a struct to organize the secdsection
	info.
 * 
 */
public class DDBSections extends AbstractStruct {
	public final Unsigned16 u16SectionNum = new Unsigned16();//ddb section个数
	public DSMCC_SectionInfo[] pDDBSection;
	
	/**
	 * pDDBSection stays null until this is called. Each call replaces the whole array, and len is
	 * expected to match u16SectionNum.
	 */
	public void newDSMCC_SectionInfo(int len) {
		 pDDBSection = array(new DSMCC_SectionInfo[len]);
	}

}
