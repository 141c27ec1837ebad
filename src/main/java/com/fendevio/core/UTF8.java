package com.fendevio.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text, also in fixed-size, NUL-padded byte fields.
 */
public class UTF8 {

	public static final Charset CHARSET = StandardCharsets.UTF_8;

	public static String decode(byte[] buffer) {
		return decode(buffer, 0, buffer.length);
	}

	/** Decodes the range up to its first NUL byte. */
	public static String decode(byte[] buffer, int offset, int length) {
		int end = offset;
		while(end < offset + length && buffer[end] != 0) {
			end++;
		}
		return new String(buffer, offset, end - offset, CHARSET);
	}

	public static byte[] encode(String value) {
		return value.getBytes(CHARSET);
	}

	/**
	 * Writes value into the field, cut at a character boundary if it does not fit, and fills the
	 * rest of the field with zeros. null writes an empty field. Returns the text bytes written.
	 */
	public static int encode(String value, byte[] buffer, int offset, int length) {
		byte[] bytes = value != null ? encode(value) : new byte[0];
		int count = Math.min(bytes.length, length);
		// do not cut inside a multi-byte sequence: back off from continuation bytes
		while(count < bytes.length && count > 0 && (bytes[count] & 0xc0) == 0x80) {
			count--;
		}
		Bits.copyBytes(buffer, offset, bytes, 0, count);
		Bits.setBytesToZero(buffer, offset + count, length - count);
		return count;
	}
}
