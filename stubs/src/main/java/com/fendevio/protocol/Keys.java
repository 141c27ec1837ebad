package com.fendevio.protocol;

import com.fendevio.core.RSA;
import com.fendevio.core.SHA;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;

/**
 * Stand-in for the protocol's embedded key material (RSA cipher keys and ECDSA signature keys
 * with their identifiers), which cannot be had: one key of each kind is generated when the class
 * loads, in the sizes SecurityExchangeData needs (RSA-2048, EC P-256 with SHA1withECDSA), and its
 * identifier is taken from a hash of its public key. Only peers sharing this process's keys can
 * complete a security exchange.
 */
public class Keys {

	public static class ECDSA {
		private final PrivateKey privateKey;
		private final PublicKey publicKey;

		ECDSA(KeyPair pair) {
			this.privateKey = pair.getPrivate();
			this.publicKey = pair.getPublic();
		}

		public Signature getSignatureForSigning() {
			try {
				Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
				signature.initSign(privateKey);
				return signature;
			}
			catch(GeneralSecurityException e) {
				throw new UnsupportedOperationException(e);
			}
		}

		public Signature getSignatureForVerifying() {
			try {
				Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
				signature.initVerify(publicKey);
				return signature;
			}
			catch(GeneralSecurityException e) {
				throw new UnsupportedOperationException(e);
			}
		}
	}

	private static final String SIGNATURE_ALGORITHM = "SHA1withECDSA";

	public static final ECDSA[] ECDSA_SIGNATURE_KEYS;
	public static final short[] ECDSA_SIGNATURE_KEY_IDENTIFIERS;
	public static final int ECDSA_SIGNATURE_KEY_COUNT = 1;

	public static final RSA[] RSA_CIPHER_KEYS;
	public static final short[] RSA_CIPHER_KEY_IDENTIFIERS;
	public static final int RSA_CIPHER_KEY_COUNT = 1;

	static {
		try {
			KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
			ec.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair ecPair = ec.generateKeyPair();
			ECDSA_SIGNATURE_KEYS = new ECDSA[] { new ECDSA(ecPair) };
			ECDSA_SIGNATURE_KEY_IDENTIFIERS = new short[] { identifier(ecPair.getPublic()) };

			KeyPair rsaPair = RSA.getKeyPairGenerator().generateKeyPair();
			RSAPrivateCrtKey k = (RSAPrivateCrtKey)rsaPair.getPrivate();
			RSA_CIPHER_KEYS = new RSA[] { new RSA(RSA.rsaEncryption, k.getModulus(), k.getPublicExponent().intValueExact(),
					k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()) };
			RSA_CIPHER_KEY_IDENTIFIERS = new short[] { identifier(rsaPair.getPublic()) };
		}
		catch(GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A non-zero 16-bit identifier derived from the public key. */
	private static short identifier(PublicKey key) {
		byte[] hash = SHA.hash(key.getEncoded());
		return (short)(((hash[0] & 0xff) << 8 | (hash[1] & 0xff)) | 1);
	}

	/** Index of identifier in identifiers, or -1. */
	public static int indexOf(short identifier, short[] identifiers) {
		for(int i = 0; i < identifiers.length; i++) {
			if(identifiers[i] == identifier) {
				return i;
			}
		}
		return -1;
	}
}
