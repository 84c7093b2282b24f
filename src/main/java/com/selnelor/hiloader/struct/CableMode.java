/*
 * QAM modulations with codes 0 (QAM16) to 4 (QAM256); valueOf(int) matches the code and returns
 * QAM64 otherwise, e.g. for 7.
 */
package com.selnelor.hiloader.struct;

public enum CableMode {
	QAM16(0), QAM32(1), QAM64(2), QAM128(3), QAM256(4);

	private int value;

	private CableMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static CableMode valueOf(int val) {
		for (CableMode t : values()) {
			if (t.value == val) {
				return t;
			}
		}
		return QAM64;
	}
}
