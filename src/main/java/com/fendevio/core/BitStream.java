package com.fendevio.core;

import java.util.Arrays;

/**
 * A first-in first-out stream of bits, most significant bit first. Reads consume from the front;
 * mark() remembers the read position and unmark() returns to it.
 */
public class BitStream {

	private byte[] data = new byte[16];
	private int readPosition;
	private int writePosition;
	private int markPosition = -1;

	private boolean bit(int position) {
		return ((data[position >> 3] >> (7 - (position & 7))) & 1) != 0;
	}

	private void append(boolean bit) {
		if((writePosition >> 3) >= data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		if(bit) {
			data[writePosition >> 3] |= (byte)(0x80 >> (writePosition & 7));
		}
		writePosition++;
	}

	/** Appends the low count bits of bits, most significant first. */
	public void write(int bits, int count) {
		for(int i = count - 1; i >= 0; i--) {
			append(Bits.testFlag(bits, i));
		}
	}

	public void write(byte[] binary, int offset, int length) {
		for(int i = 0; i < length; i++) {
			write(binary[offset + i], 8);
		}
	}

	/** Reads whole bytes while at least 8 bits remain; returns the bytes read. */
	public int read(byte[] binary, int offset, int length) {
		int count = 0;
		while(count < length && available() >= 8) {
			binary[offset + count++] = Bits.U8(peek(0, 8));
			readPosition += 8;
		}
		return count;
	}

	/** Bits written and not yet read. */
	public int available() {
		return writePosition - readPosition;
	}

	/** The limit bits that start index bits after the read position, or 0 if they are not all there. */
	public int peek(int index, int limit) {
		if(index + limit > available()) {
			return 0;
		}
		int result = 0;
		for(int i = 0; i < limit; i++) {
			result = (result << 1) | (bit(readPosition + index + i) ? 1 : 0);
		}
		return result;
	}

	public void skip(int bits) {
		readPosition = Math.min(writePosition, readPosition + bits);
	}

	public void mark() {
		markPosition = readPosition;
	}

	/** Returns to the marked read position, if any, and forgets the mark. */
	public void unmark() {
		if(markPosition >= 0) {
			readPosition = markPosition;
			markPosition = -1;
		}
	}

	/** Empties the stream. */
	public void reset() {
		data = new byte[16];
		readPosition = writePosition = 0;
		markPosition = -1;
	}

	/** Drops the bits already read (and the mark). */
	public void compact() {
		byte[] rest = dump();
		int bits = available();
		reset();
		write(rest, 0, bits / 8);
		if((bits & 7) != 0) {
			write(Bits.I8(rest[rest.length - 1]) >> (8 - (bits & 7)), bits & 7);
		}
	}

	/** The unread bits as bytes, the last one padded with zero bits. */
	public byte[] dump() {
		byte[] result = new byte[(available() + 7) / 8];
		for(int i = 0; i < available(); i++) {
			if(bit(readPosition + i)) {
				result[i >> 3] |= (byte)(0x80 >> (i & 7));
			}
		}
		return result;
	}
}
