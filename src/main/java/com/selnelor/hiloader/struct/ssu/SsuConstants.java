package com.selnelor.hiloader.struct.ssu;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class SsuConstants {

	/** network rutine */
	public static final int SIZE_188 = 188;//一个ts包大小
	public static final int HEAD_SIZE = 8;
	public static final int DATAHEAD_SIZE = 4;
	public static final int DATAHEAD_INDEX = 3;
	/**
	 * This evaluates to 4136 bytes.
	 */
	public static final int SIZE_BUFFER_188 = 4144 - 8;// this buffer is used to
														// do analysis
	/** upgrade rutine */
	public static final long BLOCK_SIZE = 4066;
	/**
	 * This is ten blocks: 10 × 4066 = 40660.
	 */
	public static final long TEMP_BLOCK_SIZE = 40660;
	// max single partition upgrade file length if two part upgrade it is also the average value
	public static final int MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES = 260177920;

	/** demuxSource */
	public static final int NIT_TABLE_ID = 64;
	public static final int BAT_TABLE_ID = 74;
	/**
	 * DSI and DII share table id 59 (0x3B). Only the message ids 4102 (0x1006) and 4098 (0x1002)
	 * tell them apart, and DDB uses 4099 (0x1003).
	 */
	public static final int DSI_TABLE_ID = 59;
	public static final int DII_TABLE_ID = 59; //0X3B
	public static final short DDB_TABLE_ID = 60; //0X3C
	

	public static final int DSI_MESSAGE_ID = 4102;
	public static final int DII_MESSAGE_ID = 4098;
	public static final int DDB_MESSAGE_ID = 4099;

	public static final int HARDWARE_TYPE = 1;
	public static final int SOFTWARE_TYPE = 2;

	public static final long StartSn_Type = 0X40;
	public static final long EndSn_Type = 0X41;

	/**simple_sequence_head section Filter rutine */
	public static final int POINTERFILD = 1;//对应：pointer_field，值为0x00
	public static final int SECTION_HEADER_TOP = 3;//对应：‘01110000’,'0XB'？，section_syntax_indicator=0,private_indicator=1
	public static final int SECTION_HEADER_BOTTOM = 5;//0x000D，section_length=0x00A，是从section_number到CRC_32的长度
	public static final int SECTION_HEADER = 8;//前8字节：section_length=0x00A之前的所有字节总和（pointer_field，table_id，section_syntax_indicator等9个bit位，如上所述）	
	public static final int CRC_LENGTH = 4;
	public static final int DESCRIPTOR_COUNT=4;
	public static final int GROUP_DESCRIPTION_NUMBER=1;
	
	/**
	 * 251658240 bytes is exactly 240 MiB (240 × 1048576).
	 */
	public static final long FILE_PART_SIZE_240=251658240 ;

	public static final int DESCRIPTOR_LENGTH = 57;//descriptor_length的值
	public static final int OUI_DATA_TENGTH=48;
	
	///////////for crc///////////
	public static final int CRC_BUFFER_SIZE = 1024 * 1024;
	public static final int USB_BUFFER_SIZE = 1024 * 1024;
	/**
	 * 184 = 188 − 4, the payload left in a TS packet after its 4-byte header.
	 */
	public static final int SECTION_BUFFER_SIZE=184;
	
	
	//////////for demux source////
	public static final int FREQUENCY=674000;
	public static final int SYMBOLRATE=6875000;//bps

	/////////////color support///////////////
	public static final Color white = new Color(null, new RGB(0xff, 0xff, 0xff));
	
	//////////min size of window/////////////
	public static final int MINWIDTH = 1339; //1339 / 1366
	public static final int MINHEIGHT = 615; //615 / 768
}
