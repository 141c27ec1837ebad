package com.fendevio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of streams and file ranges.
 */
public class MD5 {

	public static final int HASH_SIZE_BYTES = 16;

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Digest of everything left in the stream. */
	public static byte[] hash(InputStream is) throws IOException {
		MessageDigest md = digest();
		byte[] buffer = new byte[8192];
		for(int n; (n = is.read(buffer)) > 0; ) {
			md.update(buffer, 0, n);
		}
		return md.digest();
	}

	/** Digest of length bytes of the file from offset; throws EOFException if the file is shorter. */
	public static byte[] hash(RandomAccessFile file, long offset, long length) throws IOException {
		MessageDigest md = digest();
		byte[] buffer = new byte[8192];
		file.seek(offset);
		while(length > 0) {
			int n = (int)Math.min(buffer.length, length);
			file.readFully(buffer, 0, n);
			md.update(buffer, 0, n);
			length -= n;
		}
		return md.digest();
	}
}
