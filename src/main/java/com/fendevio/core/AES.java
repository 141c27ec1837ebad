package com.fendevio.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers.
 */
public class AES {

	/**
	 * A cipher for the algorithm (for example "AES/CBC/NoPadding") initialised for mode
	 * (Cipher.ENCRYPT_MODE or DECRYPT_MODE) with a 16-, 24- or 32-byte key and a 16-byte IV.
	 */
	public static Cipher getCipher(int mode, byte[] key, byte[] iv, String algorithm) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher;
		}
		catch(GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
