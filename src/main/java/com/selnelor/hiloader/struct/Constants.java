/*
 * Static values shared by the loader, with no behavior. They cover MPEG transport stream and DVB
 * identifiers (PIDs, table ids, descriptor tags), packet and section sizes, and flash addresses
 * and sizes. Default version, serial number and date fields are here too, as are limits for user
 * input such as symbol rate and centre frequency. Several pairs hold the same number under
 * different names and are declared separately, so editing one never changes the other.
 */
package com.selnelor.hiloader.struct;

public class Constants {

	private static final int SIZE_OF_U8TPOINTER = 4;

	public static final int USB_IMG_MAX_NUM = 10;
	public static final int USB_MANU_MAX_NUM = 3;
	public static final long USB_MAGIC_NUM = 0x4C4F4144L;

	// software version
	public static final long G_SoftwareVersion = 0x01010101L;

	// App software version
	public static final long G_AppVersion = 0x01010101L;

	// factory ID flag
	public static final long G_FactoryIdFlag = 3L;

	// hardware version
	public static final long G_HardwareVersion = 1;

	// start SN
	public static final long G_StartSn = 0;

	// end SN
	public static final long G_EndSn = -1L;

	// download date
	public static final long G_DownloadDate = 0x20090101L;

	// hardware flag
	public static final int G_HardwareMode = 1;

	// software mode
	public static final int G_SoftwareMode = 1;

	// original network ID
	public static final int G_OriginalNetworkId = 1;

	public static final int LOADER_DOWNLOAD_MODE_FLASH_SIZE = 0x000C;
	/**
	 * Variant for the chip named in the suffix: 0x0010 (16) instead of 0x000C (12).
	 */
	public static final int LOADER_DOWNLOAD_MODE_FLASH_SIZE_hi3798CV200 = 0x0010;

	/**
	 * 7000, within the 13-bit pid range (0 to 8191) declared in HeadTsPacket and
	 * CodeDownloadDescriptor.
	 */
	public static final long G_DownloadPid = 7 * 1000;
	/**
	 * Same value as DL_INFO_TABLE_ID (0xDD); the two are independent literals.
	 */
	public static final long G_DownloadTableId = 0xdd;

	public static final int Mbps = 257;

	public static final int Seciton = 100;

	public static final int NullMbps = 3060;

	public final static int SymbolRateMin = 1000;
	public final static int SymbolRateMax = 99999;

	/**
	 * Display text that restates centreFrequencyMin and centreFrequencyMax; being a literal, it
	 * must be edited by hand if either bound changes.
	 */
	public final static String centerFrequencyValid = "(10 ~ 42,949,672,950Hz)";
	public final static int centreFrequencyMin = 10;
	/**
	 * 42,949,672,950 is 10 times 4,294,967,295, the largest unsigned 32-bit value; it is beyond
	 * int range, hence long.
	 */
	public final static long centreFrequencyMax = 42949672950L;

	/**
	 * 1,048,576 bytes (0x100000).
	 */
	public final static int LOADER_BOOT_ADDR = 1024 * 1024;
	public final static int PRODUCT_MODE_STR_LEN = 40;
	/**
	 * Defined from PRODUCT_MODE_STR_LEN, so both are 40 and change together.
	 */
	public final static int UPGRD_DESINFO_STRLEN_MAX = PRODUCT_MODE_STR_LEN;
	public final static String UPGRD_DESINFO_STR = "product update 2007!";
	public final static String PROCTURE_TYPE_NAME = "hisilion001";
	public final static int PROCTURE_MANUFACTURE_ID = 1;
	public final static int PROCTURE_HARDWAREVER = 2;
	public final static int PROCTURE_SOFTWAREVER = 0;
	public final static int PROCTURE_WEBVER = 4;
	public final static int PROCTURE_KERNELVER = 5;
	public final static int PROCTURE_CAVER = 6;
	public final static int PROCTURE_BOOTLOADERVER = 7;
	public final static int PROCTURE_LOADERVER = 8;
	public final static int PROCTURE_LOGOVER = 9;
	public final static int PROCTURE_SERIALNUMBERSTART = 1;
	public final static int PROCTURE_SERIALNUMBEREND = 5;
	public final static int PROCTURE_UPDATEDATE = 0x00001111;
	public final static int UPGRD_FLASH_ADDR = 0x34500000;

	/**
	 * Descriptor tag byte values, one distinct value per name. The same numbers reappear further
	 * down as table ids, which are a different field, e.g. 0x40 here and NIT_AID.
	 */
	public static final int NETWORK_NAME_DESCRIPTOR = 0x40;
	public static final int SERVICE_LIST_DESCRIPTOR = 0x41;
	public static final int STUFFING_DESCRIPTOR = 0x42;
	public static final int SATELLITE_DELIVERY_DESCRIPTOR = 0x43;
	public static final int CABLE_DELIVERY_DESCRIPTOR = 0x44;
	public static final int BOUQUET_NAME_DESCRIPTOR = 0x47;
	public static final int SERVICE_DESCRIPTOR = 0x48;
	public static final int COUNTRY_AVAILABILITY_DESCRIPTOR = 0x49;
	public static final int LINKAGE_DESCRIPTOR = 0x4A;
	public static final int NVOD_REFERENCE_DESCRIPTOR = 0x4B;
	public static final int TIME_SHIFTED_SERVICE_DESCRIPTOR = 0x4C;
	public static final int SHORT_EVENT_DESCRIPTOR = 0x4D;
	public static final int EXTENDED_EVENT_DESCRIPTOR = 0x4E;
	public static final int TIME_SHIFTED_EVENT_DESCRIPTOR = 0x4F;
	public static final int COMPONENT_DESCRIPTOR = 0x50;
	public static final int MOSAIC_DESCRIPTOR = 0x51;
	public static final int STREAM_IDENTIFIER_DESCRIPTOR = 0x52;
	public static final int CA_IDENTIFIER_DESCRIPTOR = 0x53;
	public static final int CONTENT_DESCRIPTOR = 0x54;
	public static final int PARENTAL_RATING_DESCRIPTOR = 0x55;
	public static final int TELETEXT_DESCRIPTOR = 0x56;
	public static final int TELEPHONE_DESCRIPTOR = 0x57;
	public static final int LOCAL_TIME_OFFSET_DESCRIPTOR = 0x58;
	public static final int SUBTITLING_DESCRIPTOR = 0x59;
	public static final int TERRESTRIAL_DELIVERY_DESCRIPTOR = 0x5A;
	public static final int MULTILINGUAL_NETWORK_NAME_DESCRIPTOR = 0x5B;
	public static final int MULTILINGUAL_BOUQUET_NAME_DESCRIPTOR = 0x5C;
	public static final int MULTILINGUAL_SERVICE_NAME_DESCRIPTOR = 0x5D;
	public static final int MULTILINGUAL_COMPONENT_DESCRIPTOR = 0x5E;
	public static final int PRIVATE_DATA_SPECIFIER_DESCRIPTOR = 0x5F;
	public static final int SERVICE_MOVE_DESCRIPTOR = 0x60;
	public static final int SHORT_SMOOTHING_BUFFER_DESCRIPTOR = 0x61;
	public static final int FREQUENCY_LIST_DESCRIPTOR = 0x62;
	public static final int PARTIAL_TRANSPORT_STREAM_DESCRIPTOR = 0x63;
	public static final int DATA_BROADCAST_DESCRIPTOR = 0x64;
	public static final int CA_SYSTEM_DESCRIPTOR = 0x65;
	public static final int DATA_BROADCAST_ID_DESCRIPTOR = 0x66;
	public static final int TRANSPORT_STREAM_DESCRIPTOR = 0x67;
	public static final int DSNG_DESCRIPTOR = 0x68;
	public static final int PDC_DESCRIPTOR = 0x69;
	public static final int AC3_DESCRIPTOR = 0x6A;
	public static final int ANCILLARY_DATA_DESCRIPTOR = 0x6B;
	public static final int CELL_LIST_DESCRIPTOR = 0x6C;
	public static final int CELL_FREQUENCY_LINK_DESCRIPTOR = 0x6D;
	public static final int ANNOUNCEMENT_SUPPORT_DESCRIPTOR = 0x6E;

	/**
	 * DL_INFO_TABLE_ID equals G_DownloadTableId, and DL_NITTS_PID equals PID_NIT (0x10).
	 */
	public static final int DL_CONTROL_HEAD_TABLE_ID = 0xFE;
	public static final int DL_INFO_TABLE_ID = 0xDD;
	public static final int DL_NITTS_PID = 0x10;
	public static final int DL_DATATS_PID = 0x16;

	public static final int TS_PACKET_FREQ = 307000;

	public static final int CODE_DOWNLOAD_DESCRIPTOR = 0xa1;

	public static final int DL_DOWNLOAD_INFO_TAG = 0xEA;
	public static final int DL_PART_INFO_TAG = 0xEB;
	public static final int DL_PART_HEAD_TAG = 0xEC;
	/**
	 * Distinct from SECHEAD_TOPSIZE (3) despite the similar name.
	 */
	public static final int SECTION_HEAD_TOPSIZE = 4;
	public static final long DL_DATA_LEN = 992L;
	public static final int DL_DATA_LEN_MAX = 1005;
	/**
	 * 65,536 bytes.
	 */
	public static final int FLASH_BLOCK_SIZE = 64 * 1024;
	public static final int FLASH_PARA_SAVR_ADDR = 3997744;
	public static final int HEAD_SIZE = 4;
	public static final int PAK_SIZE = 180;
	public static final int CRC_SIZE = 4;
	public static final int POINTER_FIELD = 1;
	public static final int SECHEAD_TOPSIZE = 3;
	public static final int SECHEAD_BOTTOM_SIZE = 5;
	/**
	 * Equals SECHEAD_TOPSIZE + SECHEAD_BOTTOM_SIZE + POINTER_FIELD (3 + 5 + 1), but is a literal
	 * and will not follow changes to them.
	 */
	public static final int SECHEAD_SIZE = 9;

	/**
	 * 10^10 exceeds Integer.MAX_VALUE (2,147,483,647), so only this power needs long; the others
	 * fit in int.
	 */
	public static final long POWER_10 = 10000000000L;
	public static final int POWER_9 = 1000000000;
	public static final int POWER_8 = 100000000;
	public static final int POWER_7 = 10000000;
	public static final int POWER_6 = 1000000;
	public static final int POWER_5 = 100000;
	public static final int POWER_4 = 10000;
	public static final int POWER_3 = 1000;

	/**
	 * Packet identifiers. The *_ID constants after them are table_id values, a different field
	 * even where the numbers coincide, as with PID_CAT and CAT_ID.
	 */
	public static final int PID_PAT = 0x0000;
	public static final int PID_CAT = 0x0001;
	public static final int PID_TSDT = 0x0002;
	public static final int PID_NIT = 0x0010;
	public static final int PID_SDT = 0x0011;
	public static final int PID_EIT = 0x0012;
	public static final int PAT_ID = 0x0000;
	public static final int CAT_ID = 0x0001;
	public static final int PMT_ID = 0x0002;
	public static final int TSDT_ID = 0x0003;
	public static final int NIT_AID = 0x0040; // actual part
	public static final int NIT_OID = 0x0041;

	public static final int SDT_AID = 0x0042; // actual part
	public static final int SDT_OID = 0x0046;
	public static final int BAT_ID = 0x004A;

	public static final int EIT_AID = 0x004E; // actual part
	public static final int EIT_OID = 0x004F;

	public static final int TDT_ID = 0x0070;
	public static final int TOT_ID = 0x0073;

	public static final int CABLE_DES_LEN = 11;

	public static final int TAG_HEAD_LEN = 2;

	// 长度
	public static final int LENGTH_LEN = 2;
	public static final int STBID_LEN = 2;

	/**
	 * 0x47 is the transport stream sync byte, the value of HeadTsPacket.synByte in a valid packet.
	 */
	public static final int SYS_BYTE = 0x47;
	public static final int UNT_PID = 1500;
	public static final int UNT_TABLE_ID = 0x4B;
	/**
	 * Fixed transport stream packet size; after the 4-byte header (HEAD_LENGTH, matching
	 * HeadTsPacket's 32 bits), at most 184 bytes remain.
	 */
	public static final int PACKETS_LENGTH = 188;
	public static final int TABLE_POSITION_INDEX = 5;
	public static final int SECTION_LENGTH_INDEX = 7;
	public static final int NETWORK_DESCRIPTORS_POSITION_LENGTH = 15;
	public static final int NETWORK_DESCRIPTORS_POSITION_LENGTH_INDEX = 14;
	public static final int ORIGINALNETWORK_DATA_LENGTH = 7;
	public static final int SECTION_LENGTH_POSITION = 8;
	public static final int CRC32_LENGTH = 4;
	public static final int HEAD_LENGTH = 4;
	public static final int INDEX_START_POSITION = 1;

	public static final int ACTION_TYPE = 0x01;
	public static final int OUI_HASH = 0xFF;
	/**
	 * Each is a distinct power of two (1, 2, 4, 8, 16), so any set of them ORed together can be
	 * split back bit by bit; all five together make 31.
	 */
	public static final int WEB_BROWSER = 1;
	public static final int KERNEL = 2;
	public static final int CA = 4;
	public static final int BOOT_LOADER_VER = 8;
	public static final int LOADER_VER = 16;

	public static final int TS_PART_MAX_NUM = 64;
	public static final int RESERVED_DATA_LEN = 11;

	public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32 = 962;

	public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32_hi3798CV200 = 1218;

	public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_64 = 966;

	// 7 + 2 + 19 + 1 = 29
	public static final int LOADER_DOWNLOAD_INFO_SIZE = 29;

	/**
	 * The 64 variant is 8 bytes larger than the 32 one (55 vs 47).
	 */
	public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FLASH_SIZE_32 = 47;
	public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FLASH_SIZE_64 = 55;
	public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FILE_SIZE = 32;

	// reserved(2 byte)
	public static final int DOWNLOAD_PARTITION_HEADTOP_SIZE = 2;

	public static final int G_DownloadGroupId = 2;

	/**
	 * 480 MiB = 503,316,480 bytes. 480 * 1024 = 491,520 is computed as int without overflow, and
	 * the trailing L makes the last multiply long.
	 */
	public static final long FILE_PART_SIZE_480 = 480 * 1024 * 1024L;

	// 4M
	public static final long BLOCKSIZE = 0x00400000;
	/**
	 * Key of the standard Java system property that holds the default file encoding; it is not
	 * itself an encoding name.
	 */
	public static final String FILEENCODING = "file.encoding";
}
