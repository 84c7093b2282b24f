/*
 * Describes a linkage descriptor as a flat run of bit fields. It opens with header and network
 * identifiers, followed by download selector values such as the PID, hardware and software
 * versions and a serial number range. A delivery flag then leads into three consecutive delivery
 * parameter blocks, each opened by its own tag and length. Each Unsigned32 is declared with its
 * width in bits, so field order and widths together fix the layout that is read or written.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class LinkageDescriptor extends AbstractStruct {

	/* first line */
	public final Unsigned32 descriptor_tag = new Unsigned32(8);// '01001010'
	public final Unsigned32 descriptor_length = new Unsigned32(8);
	/* second line */
	public final Unsigned32 transport_stream_id = new Unsigned32(16);
	/* third line */
	public final Unsigned32 original_network_id = new Unsigned32(16);
	/* fourth line */
	public final Unsigned32 Service_id = new Unsigned32(16);
	/* fifth line */
	public final Unsigned32 Linkage_type = new Unsigned32(8);// 0x09
	/* sixth line */
	public final Unsigned32 out_data_length = new Unsigned32(16);// '0xfff6'
	public final Unsigned32 out = new Unsigned32(24);
	/* seventh line */
	public final Unsigned32 selector_length = new Unsigned32(8);
	/* eighth line at begin of this line */
	public final Unsigned32 download_pid = new Unsigned32(8);
	/**
	 * The five 32-bit fields from here plus the 64-bit Reserved give 224 bits, or 28 bytes, of
	 * selector data after download_pid.
	 */
	public final Unsigned32 hardware_version = new Unsigned32(32);
	public final Unsigned32 software_version = new Unsigned32(32);
	public final Unsigned32 serial_number_start = new Unsigned32(32);
	public final Unsigned32 serial_number_end = new Unsigned32(32);
	public final Unsigned32 RegionID = new Unsigned32(32);
	public final Unsigned64 Reserved = new Unsigned64();
	/* tenth line at begin of this line */
	public final Unsigned32 delivery_flag = new Unsigned32(8);
	public final Unsigned32 descriptor_tag_1 = new Unsigned32(8);
	public final Unsigned32 descriptor_length_1 = new Unsigned32(8);
	/* eleventh line */
	public final Unsigned32 frequency1 = new Unsigned32(32);
	public final Unsigned32 reserved_future_use1 = new Unsigned32(12);
	public final Unsigned32 FEC_outer1 = new Unsigned32(4);
	public final Unsigned32 modulation1 = new Unsigned32(8);
	/* twelveth line */
	public final Unsigned32 symbol_rate1 = new Unsigned32(28);
	public final Unsigned32 FEC_inner1 = new Unsigned32(4);

	/* 13th line */
	public final Unsigned32 descriptor_tag2 = new Unsigned32(8);
	public final Unsigned32 descriptor_length2 = new Unsigned32(8);
	/* 14th line */
	public final Unsigned32 frequency2 = new Unsigned32(32);
	/* 15th line */
	public final Unsigned32 orbital_position2 = new Unsigned32(16);
	public final Unsigned32 west_east_flag2 = new Unsigned32(1);
	public final Unsigned32 polarization2 = new Unsigned32(2);
	public final Unsigned32 modulation2 = new Unsigned32(5);
	/* 16th line */
	public final Unsigned32 symbol_rate2 = new Unsigned32(28);
	public final Unsigned32 FEC_inner2 = new Unsigned32(4);

	/* 17th line */
	public final Unsigned32 descriptor_tag3 = new Unsigned32(8);
	public final Unsigned32 descriptor_length3 = new Unsigned32(8);
	/* 18th line */
	public final Unsigned32 centre_frequency3 = new Unsigned32(32);
	/* 19th line */
	public final Unsigned32 bandwidth3 = new Unsigned32(3);
	public final Unsigned32 reserved_future_use3 = new Unsigned32(4);
	public final Unsigned32 constellation3 = new Unsigned32(3);
	public final Unsigned32 hierarchy_information3 = new Unsigned32(3);
	public final Unsigned32 code_rate_HP_stream3 = new Unsigned32(3);
	/* 20th line */
	public final Unsigned32 code_rate_LP_stream3 = new Unsigned32(3);
	public final Unsigned32 guard_interval3 = new Unsigned32(2);
	public final Unsigned32 transmission_mode3 = new Unsigned32(2);
	public final Unsigned32 other_frequency_flag = new Unsigned32(1);
	public final Unsigned32 reserved_future_use3_1 = new Unsigned32(32);

}
