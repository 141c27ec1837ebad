package com.fendevio.core;

/**
 * Hex dump of bytes for test vectors.
 */
public class Hex {

	/** Upper-case hex, two digits a byte, separated by spaces. */
	public static String encode(byte[] buffer, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for(int i = 0; i < length; i++) {
			if(i > 0) {
				sb.append(' ');
			}
			sb.append(String.format(java.util.Locale.ROOT, "%02X", buffer[offset + i] & 0xff));
		}
		return sb.toString();
	}
}
