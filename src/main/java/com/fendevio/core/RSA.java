/*
 * Holds an RSA private key as its CRT components, converts it to and from a PKCS #8-style ASN.1
 * structure, and builds JCA keys, ciphers and signatures from it. The static block picks algorithm
 * names once, at class load. If BouncyCastle.getPreferredProvider returns a provider, the
 * preferred names are used; otherwise the fallback names are used with the runtime's default
 * providers. Lookup and init failures are rethrown as UnsupportedOperationException. An optional
 * KeyComponentTransform rewrites the bytes of each big-integer component on encode and on parse.
 */
package com.fendevio.core;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSA {

	public static final String KEYFACTORY_ALGORITHM_NAME = "RSA";
	public static final String PREFERRED_SIGNATURE_ALGORITHM_NAME = "SHA1withRSAandMGF1";
	public static final String FALLBACK_SIGNATURE_ALGORITHM_NAME   = "SHA1withRSA";
	public static final String PREFERRED_CIPHER_ALGORITHM_NAME = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	public static final String FALLBACK_CIPHER_ALGORITHM_NAME   = "RSA/ECB/OAEPPadding";

	public static final ASN1.ObjectIdentifier rsaEncryption = new ASN1.ObjectIdentifier("rsaEncryption", 1, 2, 840, 113549, 1, 1, 1);

	/**
	 * A null result here selects the fallback names, and every factory then uses the default
	 * providers.
	 */
	public static final Provider PROVIDER = BouncyCastle.getPreferredProvider("Signature."+PREFERRED_SIGNATURE_ALGORITHM_NAME, "Cipher."+PREFERRED_CIPHER_ALGORITHM_NAME);

	/**
	 * Not final, but set only in the static block. getCipher and getSignature read these fields on
	 * every call.
	 */
	public static String SIGNATURE_ALGORITHM_NAME;
	public static String CIPHER_ALGORITHM_NAME;

	static {
		if (PROVIDER != null) {
			SIGNATURE_ALGORITHM_NAME = PREFERRED_SIGNATURE_ALGORITHM_NAME;
			CIPHER_ALGORITHM_NAME = PREFERRED_CIPHER_ALGORITHM_NAME;
		} else {
			SIGNATURE_ALGORITHM_NAME = FALLBACK_SIGNATURE_ALGORITHM_NAME;
			CIPHER_ALGORITHM_NAME = FALLBACK_CIPHER_ALGORITHM_NAME;
		}
	}

	public final ASN1.ObjectIdentifier algorithm;
	public final BigInteger modulus;	// n
	public final int publicExponent;	// e
	public final BigInteger privateExponent;	// d
	public final BigInteger prime1;	// p
	public final BigInteger prime2;	// q
	public final BigInteger exponent1; 	// d mod (p-1)
	public final BigInteger exponent2;	// d mod (q-1)
	public final BigInteger coefficient;	// (inverse of q) mod p

	public RSA(ASN1.ObjectIdentifier algorithm, BigInteger n, int e,
			BigInteger d, BigInteger p, BigInteger q, BigInteger dmp1,
			BigInteger dmq1, BigInteger iqmp) {
		this.algorithm = algorithm;
		this.modulus = n;
		this.publicExponent = e;
		this.privateExponent = d;
		this.prime1 = p;
		this.prime2 = q;
		this.exponent1 = dmp1;
		this.exponent2 = dmq1;
		this.coefficient = iqmp;
	}

	public byte[] format(KeyComponentTransform t) {
		return ASN1.format(encode(t));
	}

	public byte[] format() {
		return ASN1.format(encode());
	}

	public Object encode() {
		return encode(null);
	}

	/**
	 * Copies the two's-complement bytes and transforms them, leaving the first byte alone, or the
	 * first two when the first is the 0x00 sign pad. Example: a 2048-bit modulus with its top bit
	 * set has 257 bytes starting 0x00, so bytes 2 to 256 (255 bytes) are transformed. The kept
	 * leading byte keeps the rebuilt value non-negative.
	 */
	private static BigInteger apply(KeyComponentTransform t, BigInteger x) {
		if (t != null) {
			byte[] b = x.toByteArray();
			b = Arrays.copyOf(b, b.length);
			if (b[0] == 0x00) {
				t.transform(b, 2, b.length - 2);
			} else {
				t.transform(b, 1, b.length - 1);
			}
			return new BigInteger(b);
		} else {
			return x;
		}
	}

	/**
	 * The inner list is version 0, n, e, d, p, q, then the two CRT exponents and the coefficient.
	 * It sits third in the outer list, after version 0 and the algorithm pair. e is never
	 * transformed.
	 */
	public Object encode(KeyComponentTransform t) {
		BigInteger n = apply(t, modulus);
		BigInteger d = apply(t, privateExponent);
		BigInteger p = apply(t, prime1);
		BigInteger q = apply(t, prime2);
		BigInteger dmp1 = apply(t, exponent1);
		BigInteger dmq1 = apply(t, exponent2);
		BigInteger iqmp = apply(t, coefficient);

		ArrayList<Object> key = new ArrayList<Object>();
		key.add((Integer) 0);
		key.add(n);
		key.add(publicExponent);
		key.add(d);
		key.add(p);
		key.add(q);
		key.add(dmp1);
		key.add(dmq1);
		key.add(iqmp);
		ArrayList<Object> algorithm = new ArrayList<Object>();
		algorithm.add(rsaEncryption);
		algorithm.add(null);	// ASN.1 NULL
		ArrayList<Object> top = new ArrayList<Object>();
		top.add((Integer) 0);
		top.add(algorithm);
		// The inner key goes in as encoded bytes, not as a nested list, so parsePKCS8 must parse
		// it a second time.
		top.add(ASN1.format(key));
		return top;
	}

	@SuppressWarnings("unchecked")
	public static RSA parsePKCS8(byte[] x) {
		return parsePKCS8(x, null);
	}

	/**
	 * Other shapes fail with ClassCastException or IndexOutOfBoundsException. The cast at index 2
	 * requires an Integer exponent. encode(t) and this method each apply t once, so a round trip
	 * returns the original key only if applying t twice restores the bytes.
	 */
	@SuppressWarnings("unchecked")
	public static RSA parsePKCS8(byte[] x, KeyComponentTransform t) {
		ArrayList<Object> top = (ArrayList<Object>) ASN1.parse(x);
		Number v = (Number) top.get(0);
		ASN1.ObjectIdentifier algorithm = (ASN1.ObjectIdentifier) ((ArrayList<Object>) top.get(1)).get(0);
		ArrayList<Object> key = (ArrayList<Object>) ASN1.parse((byte[]) top.get(2));
		Number vk = (Number) key.get(0);
		BigInteger n = (BigInteger) key.get(1);
		int e = (Integer) key.get(2);
		BigInteger d = (BigInteger) key.get(3);
		BigInteger p = (BigInteger) key.get(4);
		BigInteger q = (BigInteger) key.get(5);
		BigInteger dmp1 = (BigInteger) key.get(6);
		BigInteger dmq1 = (BigInteger) key.get(7);
		BigInteger iqmp = (BigInteger) key.get(8);

		n = apply(t, n);
		d = apply(t, d);
		p = apply(t, p);
		q = apply(t, q);
		dmp1 = apply(t, dmp1);
		dmq1 = apply(t, dmq1);
		iqmp = apply(t, iqmp);

		return new RSA(rsaEncryption, n, e, d, p, q,
				dmp1, dmq1, iqmp);
	}

	/**
	 * Each call returns a new KeyFactory. The lock only serializes lookups.
	 */
	public synchronized static KeyFactory getKeyFactory() throws UnsupportedOperationException {
		try {
			if (PROVIDER != null) {
				return KeyFactory.getInstance(KEYFACTORY_ALGORITHM_NAME, PROVIDER);
			} else {
				return KeyFactory.getInstance(KEYFACTORY_ALGORITHM_NAME);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException("No RSA cryptographic support in this Java runtime.", e);
		}
	}

	public synchronized static KeyPairGenerator getKeyPairGenerator() throws UnsupportedOperationException {
		try {
			KeyPairGenerator kpg;
			if (PROVIDER != null) {
				kpg = KeyPairGenerator.getInstance(KEYFACTORY_ALGORITHM_NAME, PROVIDER);
			} else {
				kpg = KeyPairGenerator.getInstance(KEYFACTORY_ALGORITHM_NAME);
			}
			// Generated pairs are always 2048-bit.
			kpg.initialize(2048);
			return kpg;
		} catch (Exception e) {
			throw new UnsupportedOperationException("No RSA cryptographic support in this Java runtime.", e); 
		}
	}

	public synchronized static Cipher getCipher() throws UnsupportedOperationException {
		try {
			if (PROVIDER != null) {
				return Cipher.getInstance(CIPHER_ALGORITHM_NAME, PROVIDER);
			} else {
				return Cipher.getInstance(CIPHER_ALGORITHM_NAME);
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException("No RSA cryptographic support in this Java runtime.", e); 
		}
	}

	public synchronized static Signature getSignature() throws UnsupportedOperationException {
		try {
			if (PROVIDER != null) {
				return Signature.getInstance(SIGNATURE_ALGORITHM_NAME, PROVIDER);
			} else {
				return Signature.getInstance(SIGNATURE_ALGORITHM_NAME);
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException("No RSA cryptographic support in this Java runtime.", e); 
		}
	}

	/**
	 * Widens the int exponent to BigInteger. The public spec uses only n and e.
	 */
	public RSAPrivateCrtKeySpec getPrivateKeySpec() {
		return new RSAPrivateCrtKeySpec(
				modulus,
				BigInteger.valueOf(publicExponent),
				privateExponent,
				prime1,
				prime2,
				exponent1,
				exponent2,
				coefficient);
	}

	/**
	 * Builds a new key object on every call.
	 */
	public RSAPrivateKey getPrivateKey() throws UnsupportedOperationException {
		try {
			return (RSAPrivateKey) getKeyFactory().generatePrivate(
					getPrivateKeySpec());
		} catch (InvalidKeySpecException e) {
			throw new UnsupportedOperationException("Failed to generate the RSA private key.", e);
		}
	}

	public RSAPublicKeySpec getPublicKeySpec() {
		return new RSAPublicKeySpec(
				modulus,
				BigInteger.valueOf(publicExponent));
	}

	public RSAPublicKey getPublicKey() throws UnsupportedOperationException {
		try {
			return (RSAPublicKey) getKeyFactory().generatePublic(
					getPublicKeySpec());
		} catch (InvalidKeySpecException e) {
			throw new UnsupportedOperationException("Failed to generate the RSA public key.", e);
		}
	}

	/**
	 * Returns a new Signature already initialized with the private key; the caller supplies data
	 * through update and then calls sign.
	 */
	public Signature getSignatureForSigning() throws UnsupportedOperationException {
		Signature result = getSignature();
		try {
			result.initSign(getPrivateKey());
		} catch (Exception e) {
			throw new UnsupportedOperationException("No RSA (SHA-1 with RSA and MGF1) digital signature support in this Java runtime.", e);
		}
		return result;
	}

	public Signature getSignatureForVerifying() throws UnsupportedOperationException {
		Signature result = getSignature();
		try {
			result.initVerify(getPublicKey());
		} catch (Exception e) {
			throw new UnsupportedOperationException("No RSA (SHA-1 with RSA and MGF1) digital signature support in this Java runtime.", e);
		}
		return result;
	}

	/**
	 * Each call builds a new Cipher. With SHA-1 OAEP and a 2048-bit key, one call takes at most
	 * 256 - 2*20 - 2 = 214 plaintext bytes.
	 */
	public Cipher getCipherForEncryption() throws UnsupportedOperationException {
		Cipher result = getCipher();
		try {
			result.init(Cipher.ENCRYPT_MODE, getPublicKey());
		} catch (Exception e) {
			throw new UnsupportedOperationException("Failed to generate the RSA encryption cipher from the public key.", e);
		}
		return result;
	}

	public Cipher getCipherForDecryption() throws UnsupportedOperationException {
		Cipher result = getCipher();
		try {
			result.init(Cipher.DECRYPT_MODE, getPrivateKey());
		} catch (Exception e) {
			throw new UnsupportedOperationException("Failed to generate the RSA decryption cipher from the private key.", e);
		}
		return result;
	}

	/**
	 * Rewrites bytes in place. apply rebuilds the component from whatever this method leaves in
	 * the buffer.
	 */
	public static interface KeyComponentTransform {
		public void transform(byte[] buf, int offset, int length);
	}
}
