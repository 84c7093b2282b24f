/*
 * Two burn modes, raw and partition table; valueOf(int) matches by ordinal and returns raw for any
 * other number.
 */
package com.selnelor.hiloader.struct;

public enum BurnType {
	HI_BURN_TYPE_RAW, //原始模式
	HI_BURN_TYPE_PART; //分区表模式

	public static BurnType valueOf(int val) {
		for (BurnType b : values()) {
			if (b.ordinal() == val) {
				return b;
			}
		}
		return HI_BURN_TYPE_RAW;
	}
}
