package com.selnelor.hiloader.util;

import java.math.BigInteger;

/**
 * Tool for string operation.
 */
public class StringUtil {
    /**
     * Bounds are inclusive and each argument may be decimal or 0x hex, e.g. ("0x20", "32",
     * "0x1FFE") is true; BigInteger avoids long overflow.
     */
    public static boolean hexInRange(String value, String min, String max) {
        BigInteger v = toBigInteger(value);
        BigInteger minV = toBigInteger(min);
        BigInteger maxV = toBigInteger(max);

        if (v.compareTo(minV) >= 0 && v.compareTo(maxV) <= 0)
            return true;
        return false;
    }

    /**
     * @param text
     * @return value
     */
    public static BigInteger toBigInteger(String text) {
        // Only a 0x or 0X prefix selects hex; anything else is parsed as decimal.
        boolean hex = text.startsWith("0x") || text.startsWith("0X");
        return new BigInteger(hex ? text.substring(2) : text,
                hex ? 16 : 10);
    }

    /**
     * Remove the quotes at the start and end of the fileName.
     */
    public static String removeQuotes(String fileName) {
        // Removes one matching pair of double or single quotes; mixed or unbalanced quotes are
        // left as they are.
        if (fileName.startsWith("\"") && fileName.endsWith("\""))
            return fileName.substring(1, fileName.length() - 1);
        if (fileName.startsWith("'") && fileName.endsWith("'"))
            return fileName.substring(1, fileName.length() - 1);

        return fileName;
    }

    public static String toHexString(long value, int len) {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Long.toHexString gives lowercase digits and never truncates: (0x1F, 4) gives 0x001f.
        String str = Long.toHexString(value);
        for (int i = str.length(); i < len; i++)
            sb.append("0");
        sb.append(str);

        return sb.toString();
    }

    public static String toHexStr(long value, int len) {
        StringBuilder sb = new StringBuilder();
        String str = Integer.toHexString((int) value);
        for (int i = str.length(); i < len; i++)
            sb.append("0");
        // For an 8-digit value only the last two digits (the low byte) are kept, and no 0x prefix
        // is ever added: 0x1A with len 4 gives 001a, -1 gives ff.
        if (str.length() == 8)
            sb.append(str.subSequence(6, 8));
        else
            sb.append(str);
        return sb.toString();
    }
    /**
     * Convert the string. If the string starts with 0x or 0X, then pad its
     * digits with leading zeros up to {@code len}. If not, nothing happens.
     * 
     * @param value
     *            the string "0x12789"
     * @param len
     *            the converted string's length(without "0x").
     * @return the converted string, e.g. "0x12789" -> "0x00012789" for len 8
     */
    public static String convertString(String value, int len) {
        StringBuilder sb = new StringBuilder();
        if (value.startsWith("0x") || value.startsWith("0X")) {
            sb.append("0x");
            String str = value.substring(2);
            // Digits longer than len are kept in full.
            for (int i = str.length(); i < len; i++)
                sb.append("0");
            sb.append(str);
        } else
            sb.append(value);
        return sb.toString();
    }

    /**
     * Convert the string to long value.If the string starts with 0x or 0X, then
     * 16 radix will be used to convert the value. Otherwise 10 radix will be
     * used!
     * 
     * @param str
     * @return value
     */
    public static long convertString(String str) {
        // Blank input gives 0. Otherwise surrounding spaces are not trimmed and cause
        // NumberFormatException, as does a bare 0x.
        if(str.trim().isEmpty())
        	return 0;
        
        if (str.startsWith("0x") || str.startsWith("0X"))
            return Long.parseLong(str.substring(2), 16);
        else
            return Long.parseLong(str, 10);
    }

    /**
     * Add quotes on each side of input string.
     * 
     * @param str
     * @return
     */
    public static String addQuote(String str) {
        return new StringBuilder(String.valueOf('"')).append(str).append('"').toString();
    }

    /**
     * Convert a number to string which has a unit.
     * 
     * @param num
     *            The number which is waited to convert to string with unit.
     * @return The string which is converted from the {@code num}.
     * @see StringUtil#convertToNumber(String)
     */
    public static String convertUnit(long num) {
        // K is used only for exact multiples of 1024, and M only when that quotient is again a
        // multiple of 1024; there is no G. For example, 1536 gives 1536, 2048 gives 2K, and
        // 3145728 gives 3M.
        String unit = "";
        if (num == 0)
            return "0";
        else if (num % 1024 == 0) {
            unit = "K";
            num = num / 1024;

            if (num >= 1024) {
                if (num % 1024 == 0) {
                    unit = "M";
                    num = num / 1024;
                }
            }
        } else {
            return num + "";
        }

        return num + unit;
    }

    /**
     * 
     * Convert a string which has a unit, or having no unit, to number.
     * 
     * @param strNum
     *            The string which is waited to convert to number.
     * @return The number which is converted from the {@code strNum}. If
     *         converting successfully, the number(could be negative) would be
     *         returned. If don't have enough content or been given a wrong
     *         string, {@code -1} would be returned.
     * @see StringUtil#convertUnit(long)
     */
    public static long convertToNumber(String strNum) {
        if (strNum == null || strNum.trim().length() == 0)
            return -1;
        strNum = strNum.toLowerCase();
        long unit = 1;
        int index = strNum.length();
        // Only the first unit letter counts, searched in the order g, k, m, b, and text after it
        // is ignored. So 10kb gives 10240 and 1.5m gives -1.
        if ((index = strNum.indexOf("g")) != -1)
            unit = 1024 * 1024 * 1024;
        else if ((index = strNum.indexOf("k")) != -1)
            unit = 1024;
        else if ((index = strNum.indexOf("m")) != -1)
            unit = 1024 * 1024;
        else if ((index = strNum.indexOf("b")) != -1)
            unit = 1;
        else
        	index = strNum.length();

        try {
            return Long.parseLong(strNum.substring(0, index)) * unit;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
	public static void printByte(byte[] tsStreamByte) {
		System.out.print("[");
		for (byte b : tsStreamByte) {
			// Each byte is printed unsigned and unpadded, e.g. -1 as 0xff and 5 as 0x5.
			System.out.print("0x" + Integer.toHexString(b & 0xff) + " ");
		}
		System.out.println("]");
	}

}
