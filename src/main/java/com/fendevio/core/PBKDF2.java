package com.fendevio.core;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PBKDF2 {

	/**
	 * This class implements the "Password-Based Key Derivation Function method
	 * 2" or "PBKDF2" described by RSA Security's "PKCS #5 v2.0" privacy
	 * standard. It is designed to be "a slow hash", that is, it should take a
	 * long time to compute taking, on average, as long to validate a possible
	 * (incorrect) alternative value as it takes to compute the correct value,
	 * but being much faster than brute forcing the password by trying every
	 * value.
	 */
	public PBKDF2() {}

	public static final String ALGORITHM = "PBKDF2WithHmacSHA1";

	public static final int MINIMUM_ITERATION_COUNT = 1000;
	public static final int MINIMUM_SALT_LENGTH_BITS = 64;

	public static byte[] salt(int length) {
		SecureRandom prng = new SecureRandom();
		// Length is in bits, rounded up to whole bytes: 64 gives 8 bytes, 65 gives 9.
		byte[] result = new byte[(length + 7) / 8];
		prng.nextBytes(result);
		return result;
	}

	public static byte[] salt() {
		return salt(MINIMUM_SALT_LENGTH_BITS);
	}

	public static byte[] hash(String password, byte[] salt, int lengthBits) {
		return hash(password, salt, lengthBits, MINIMUM_ITERATION_COUNT);
	}

	private static SecretKeyFactory g_factory = null;

	private static Object g_lock = new Object();

	public static byte[] hash(byte[] password, byte[] salt, int lengthBits,
			int count) {
		// Checked here because PBEKeySpec rejects a null or empty salt with a less specific error.
		if (salt == null || salt.length < 1)
			throw new IllegalArgumentException(
					"Salt must contain at least 1 byte.");
		char[] chars = null;
		if (password != null) {
			chars = new char[password.length];
			// Each password byte becomes exactly one char, so a multi-byte UTF-8 character turns
			// into several chars.
			for (int i = 0; i < password.length; i += 1) {
				chars[i] = (char) Bits.I8(password[i]);
			}
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(chars, salt, count, lengthBits);
			SecretKey raw = null;
			// One factory is created lazily and shared; the lock serializes its creation and every
			// generateSecret call on it.
			synchronized (g_lock) {
				if (g_factory == null)
					g_factory = SecretKeyFactory.getInstance(ALGORITHM);
				raw = g_factory.generateSecret(spec);
			}
			return raw.getEncoded();
		} catch (Exception x) {
			Logging.getDefault().retag("PBKDF2")
					.w("hash", x, "hash failed").close();
			return new byte[lengthBits / 8];
		}
	}

	public static byte[] hash(String password, byte[] salt, int lengthBits,
			int count) {
		// A null password hashes the same as an empty one.
		return hash((password != null ? UTF8.encode(password) : new byte[0]),
				salt, lengthBits, count);
	}

}
