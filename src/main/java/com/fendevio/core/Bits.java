package com.fendevio.core;

/**
 * Big-endian byte fields and bit fields. A bit field is named by its most significant bit
 * (counted from bit 0, the least significant) and its width, so getBits(v, 6, 5) reads bits 6..2.
 */
public class Bits {

	/** Widens a byte as unsigned, 0..255. */
	public static int I8(byte value) {
		return value & 0xff;
	}

	/** Narrows to the low 8 bits. */
	public static byte U8(int value) {
		return (byte)value;
	}

	/** Widens a short as unsigned, 0..65535. */
	public static int I16(short value) {
		return value & 0xffff;
	}

	/** Narrows to the low 16 bits. */
	public static short U16(int value) {
		return (short)value;
	}

	/** Narrows to the low 32 bits. */
	public static int U32(long value) {
		return (int)value;
	}

	/**
	 * Copies length bytes from src[srcOffset] to dst[dstOffset] (overlap allowed) and returns dst.
	 * Copying 0 bytes does nothing, even from null.
	 */
	public static byte[] copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
		if(length > 0) {
			System.arraycopy(src, srcOffset, dst, dstOffset, length);
		}
		return dst;
	}

	/** Reads length (0..4) bytes big-endian; fewer than 4 bytes read as unsigned. */
	public static int getBytes(byte[] buffer, int offset, int length) {
		return (int)getBytes64(buffer, offset, length);
	}

	/** Reads length (0..8) bytes big-endian; fewer than 8 bytes read as unsigned. */
	public static long getBytes64(byte[] buffer, int offset, int length) {
		long result = 0;
		for(int i = 0; i < length; i++) {
			result = (result << 8) | (buffer[offset + i] & 0xff);
		}
		return result;
	}

	/** Writes the low length bytes of value big-endian; bytes above bit 31 repeat the sign. */
	public static void setBytes(int value, byte[] buffer, int offset, int length) {
		setBytes64(value, buffer, offset, length);
	}

	/** Writes the low length bytes of value big-endian; bytes above bit 63 repeat the sign. */
	public static void setBytes64(long value, byte[] buffer, int offset, int length) {
		for(int i = length - 1; i >= 0; i--) {
			buffer[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	public static void setBytesToZero(byte[] buffer, int offset, int length) {
		for(int i = 0; i < length; i++) {
			buffer[offset + i] = 0;
		}
	}

	public static boolean testBytesAreZero(byte[] buffer, int offset, int length) {
		for(int i = 0; i < length; i++) {
			if(buffer[offset + i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static long mask(int bits) {
		return bits >= 64 ? -1L : (1L << bits) - 1;
	}

	/** Reads the bits bits whose top bit is msb, as unsigned. */
	public static int getBits(int value, int msb, int bits) {
		return (int)getBits64(value & 0xffffffffL, msb, bits);
	}

	public static long getBits64(long value, int msb, int bits) {
		return (value >>> (msb - bits + 1)) & mask(bits);
	}

	/** Reads the field like getBits and sign-extends it from its top bit. */
	public static int getSignedBits(int value, int msb, int bits) {
		return (value << (31 - msb)) >> (32 - bits);
	}

	/** Returns value with the field (msb, bits) replaced by the low bits of field. */
	public static int setBits(int value, int field, int msb, int bits) {
		return (int)setBits64(value, field, msb, bits);
	}

	public static long setBits64(long value, long field, int msb, int bits) {
		int shift = msb - bits + 1;
		long m = mask(bits) << shift;
		return (value & ~m) | ((field << shift) & m);
	}

	public static boolean testFlag(int value, int bit) {
		return ((value >>> bit) & 1) != 0;
	}

	public static boolean testFlag64(long value, int bit) {
		return ((value >>> bit) & 1) != 0;
	}

	public static int setFlag(int value, boolean flag, int bit) {
		return flag ? value | (1 << bit) : value & ~(1 << bit);
	}

	public static long setFlag64(long value, boolean flag, int bit) {
		return flag ? value | (1L << bit) : value & ~(1L << bit);
	}

	/** Number of significant bits in the low width bits of value: 0 gives 0, 0x80 gives 8. */
	public static int msb(long value, int width) {
		return 64 - Long.numberOfLeadingZeros(value & mask(width));
	}

	/** Lower-case hex of the range, two digits a byte. */
	public static String encode(byte[] buffer, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for(int i = 0; i < length; i++) {
			sb.append(Character.forDigit((buffer[offset + i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(buffer[offset + i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** The bytes of hex text as written by encode (either case). */
	public static byte[] decode(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for(int i = 0; i < result.length; i++) {
			result[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** Index (from the start of the ranges) of the first differing byte, or -1. */
	public static int findFirstDifference(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for(int i = 0; i < length; i++) {
			if(a[aOffset + i] != b[bOffset + i]) {
				return i;
			}
		}
		return -1;
	}

	/** Exchanges the contents of two ranges of equal length. */
	public static void swapBytes(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for(int i = 0; i < length; i++) {
			byte t = a[aOffset + i];
			a[aOffset + i] = b[bOffset + i];
			b[bOffset + i] = t;
		}
	}

	/** Binary digits of bits msb..0, for example toString(5, 3) gives "0101". */
	public static String toString(int bits, int msb) {
		return Numbers.toBinaryString(getBits(bits, msb, msb + 1), msb + 1);
	}
}
