package com.fendevio.protocol;

import com.fendevio.core.Bits;

/**
 * Payload length bytes: a length below 96 is one byte holding it; a longer one (up to 4191) is
 * two bytes, 0x80 | ((length - 96) >> 5) then 0x60 | ((length - 96) & 0x1f).
 */
public class PayloadLengthEncoding {

	/** The length bytes as a number: one byte below 96, else the two bytes big-endian. */
	public static int encode(int length) {
		if(length < 96) {
			return length;
		}
		return 0x8060 | (((length - 96) >> 5) << 8) | ((length - 96) & 0x1f);
	}

	/** header followed by the length bytes. */
	public static long encode(int length, long header) {
		return length < 96 ? header << 8 | length : header << 16 | encode(length);
	}

	/**
	 * Reads the length that follows the first header byte of the message at offset, and its
	 * extended type byte if it has one. Throws MessageHeaderException when length bytes lie past
	 * offset + length.
	 */
	public static int decode(byte[] buffer, int offset, int length) {
		int index = 1;
		if(Bits.getBits(Bits.I8(buffer[offset]), Message.Type.FIELD_MSB_INDEX, Message.Type.FIELD_LENGTH_BITS) == MessageType.EXTENDED_MESSAGE_TYPE) {
			index++;
		}
		if(index >= length) {
			throw new MessageHeaderException("Message buffer ends before its payload length.");
		}
		int first = Bits.I8(buffer[offset + index]);
		if((first & 0x80) == 0) {
			return first;
		}
		if(index + 1 >= length) {
			throw new MessageHeaderException("Message buffer ends inside its two-byte payload length.");
		}
		return (((first & 0x7f) << 5) | (Bits.I8(buffer[offset + index + 1]) & 0x1f)) + 96;
	}
}
