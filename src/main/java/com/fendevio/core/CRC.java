package com.fendevio.core;

/**
 * Cyclic redundancy checks.
 */
public class CRC {

	/** CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over the whole buffer, 0..0xFFFF. */
	public static int CRC16_CCITT(byte[] buffer) {
		int crc = 0xffff;
		for(byte b : buffer) {
			crc ^= (b & 0xff) << 8;
			for(int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
