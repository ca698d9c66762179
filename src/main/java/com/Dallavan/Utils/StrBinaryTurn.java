package com.Dallavan.Utils;

/**
 * The ip file's line format: each character written as its binary code, codes separated by
 * spaces.
 */
public class StrBinaryTurn {

	public static String StrToBinstr(String str) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				result.append(' ');
			}
			// No padding, so codes vary in length: 'A' is 65, "1000001". Characters outside the
			// BMP become two codes and still round-trip.
			result.append(Integer.toBinaryString(str.charAt(i)));
		}
		return result.toString();
	}

	public static String BinstrToStr(String binStr) {
		StringBuilder result = new StringBuilder();
		// Runs of spaces count as one separator; an empty or blank line throws
		// NumberFormatException.
		for (String code : binStr.trim().split(" +")) {
			result.append((char) Integer.parseInt(code, 2));
		}
		return result.toString();
	}
}
