/*
 * Flash memory kinds; valueOf(int) maps an ordinal back and gives nand for any other number, e.g.
 * 4 or -1. getItems lists nand first and adds ufs only when HiLoaderView.isHi3751V811Series() is
 * true.
 */
package com.selnelor.hiloader.struct;

import com.selnelor.hiloader.views.HiLoaderView;

public enum FlashType {
	spi, nand, emmc, ufs;

	public static FlashType valueOf(int val) {
		for (FlashType t : values()) {
			if (t.ordinal() == val) {
				return t;
			}
		}
		return nand;
	}

	public static String[] getItems() {
		if (HiLoaderView.isHi3751V811Series()) {
			return new String[] { nand.name(), spi.name(), emmc.name(), ufs.name() };
		} else {
			return new String[] { nand.name(), spi.name(), emmc.name() };
		}
	}
}
