package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class DSMCC_SectionInfo extends AbstractStruct {

	/**
	 * buflength define as unsigned16 is described as unsigned in javolution,
	 * but you must take it as int in the following using(prepar to send socket)
	 * 
	 */
	public final Unsigned16 buffLength = new Unsigned16();//ddb section长度
	/**
	 * This array is not tied to buffLength, so whoever fills it must keep its length equal to
	 * buffLength.
	 */
	public byte[] pSectionBuff;//ddb section数据,不是固定长度,是根据buffLength动态变化的

}
