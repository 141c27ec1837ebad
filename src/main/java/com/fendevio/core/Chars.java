/*
 * Tests text against the XML NCName character classes: a start set of underscore, ASCII letters
 * and listed Unicode ranges, and a wider set that also admits hyphen, period, digits, U+00B7 and
 * two combining ranges; isNCName checks the first char against the start set and each later char
 * against the wider one.
 */
package com.fendevio.core;

/**
 * XML name productions (NCName: a Name without colons).
 */
public class Chars {

	/**
	 * Any surrogate char passes, so a character outside the basic plane is accepted as its two
	 * halves.
	 */
	private static boolean isNCNameStartChar(char c) {
		return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
			|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
			|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
			|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
			|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || Character.isSurrogate(c);
	}

	public static boolean isNCNameChar(char c) {
		return isNCNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
			|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	public static boolean isNCName(String s) {
		// A null or empty string is never a name.
		if(s == null || s.isEmpty() || !isNCNameStartChar(s.charAt(0))) {
			return false;
		}
		for(int i = 1; i < s.length(); i++) {
			if(!isNCNameChar(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
