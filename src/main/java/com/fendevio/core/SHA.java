/*
 * Computes the SHA-256 digest of a whole byte array; a missing algorithm becomes an unchecked
 * error.
 */
package com.fendevio.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests.
 */
public class SHA {

	public static byte[] hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
