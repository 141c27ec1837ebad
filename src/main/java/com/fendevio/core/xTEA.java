package com.fendevio.core;

import java.util.Arrays;

/**
 * Encrypts and decrypts byte arrays with the xTEA algorithm.
 * 
 *
 */
public class xTEA {
	public static final int DEFAULT_ROUNDS = 32;
	
	/**
	 * Encrypts a copy of a byte array with the xTEA algorithm, block by block.
	 * 
	 * @param data The data to encrypt. The array must be a multiple of 8 bytes in length.
	 * @param key The key, which must be exactly 16 bytes in length.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		return encipherInPlace(DEFAULT_ROUNDS, Arrays.copyOf(data, data.length), key);
	}
	
	/**
	 * Decrypts a copy of a byte array with the xTEA algorithm, block by block.
	 * 
	 * @param data The data to decrypt. The array must be a multiple of 8 bytes in length.
	 * @param key The key, which must be exactly 16 bytes in length.
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		return decipherInPlace(DEFAULT_ROUNDS, Arrays.copyOf(data, data.length), key);
	}
	
	/**
	 * Encrypts a byte array in-place with the xTEA algorithm, block by block.
	 * 
	 * @param rounds The number of cycles to run per block.
	 * @param data The data to encrypt in-place. The array must be a multiple of 8 bytes in length.
	 * @param key The key, which must be exactly 16 bytes in length.
	 */
	public static byte[] encipherInPlace(int rounds, byte[] data, byte[] key) {
		// Don't allow buffers that are not even multiples of blocks
		if(data.length < 8 || (data.length % 8) != 0)
			throw new IllegalArgumentException("Data provided to the XTEA cipher must be padded to a block size of 8 bytes.");
		if(key.length != 4 * 4)
			throw new IllegalArgumentException("Key provided to the XTEA cipher must be exactly 128 bits.");

	    long[] k = new long[4];
		k[0] = Bits.getBytes64(key, 0, 4);
		k[1] = Bits.getBytes64(key, 4, 4);
		k[2] = Bits.getBytes64(key, 8, 4);
		k[3] = Bits.getBytes64(key, 12, 4);
		
		for(int blockCursor = 0; blockCursor < data.length; blockCursor += 8)
		{
			// Pull out each of the two halves of the block
			long y = Bits.getBytes64(data, blockCursor, 4);
			long z = Bits.getBytes64(data, blockCursor + 4, 4);
			// Mix up the bytes in the block using the main key
			long sum = 0;
			for(int cycles = 0; cycles < rounds; cycles++) {
				y += ((((z << 4) ^ (z >> 5)) + z) ^ (sum + k[(int)(sum & 3L)]));
				y &= 0xFFFFFFFFL;

				sum += 0x9E3779B9L;

				z += ((((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int)((sum >> 11) & 3L)]));
				z &= 0xFFFFFFFFL;
			}

            // Push back the bytes
			Bits.setBytes64(y, data, blockCursor, 4);
			Bits.setBytes64(z, data, blockCursor + 4, 4);
		}
		
		return data;
	}
	
	/**
	 * Decrypts a byte array in-place with the xTEA algorithm, block by block.
	 * 
	 * @param rounds The number of cycles to run per block.
	 * @param data The data to decrypt in-place. The array must be a multiple of 8 bytes in length.
	 * @param key The key, which must be exactly 16 bytes in length.
	 */
	public static byte[] decipherInPlace(int rounds, byte[] data, byte[] key) {
		// Don't allow buffers that are not even multiples of blocks
		if(data.length < 8 | (data.length % 8) != 0)
			throw new IllegalArgumentException("Data provided to the XTEA cipher must be padded to a block size of 8 bytes.");
		if(key.length != 16)
			throw new IllegalArgumentException("Key provided to the XTEA cipher must be exactly 128 bits.");

	    long[] k = new long[4];
		k[0] = Bits.getBytes64(key, 0, 4);
		k[1] = Bits.getBytes64(key, 4, 4);
		k[2] = Bits.getBytes64(key, 8, 4);
		k[3] = Bits.getBytes64(key, 12, 4);
		
		for(int blockCursor = 0; blockCursor < data.length; blockCursor += 8)
		{
			// Pull out each of the two halves of the block
			long y = Bits.getBytes64(data, blockCursor, 4);
			long z = Bits.getBytes64(data, blockCursor + 4, 4);
			// Undo the mixing of the bytes in the block using the main key
			long sum = 0x9E3779B9L * rounds;
			for(int cycles = 0; cycles < rounds; cycles++) {
				z -= ((((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int)((sum >> 11) & 3L)]));
				z &= 0xFFFFFFFFL;

				sum -= 0x9E3779B9L;

				y -= ((((z << 4) ^ (z >> 5)) + z) ^ (sum + k[(int)(sum & 3L)]));
				y &= 0xFFFFFFFFL;
			}

            // Push back the bytes
			Bits.setBytes64(y, data, blockCursor, 4);
			Bits.setBytes64(z, data, blockCursor + 4, 4);
		}
		
		return data;
	}
}
