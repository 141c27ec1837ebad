/*
 * Builds and parses a 258-byte key exchange blob that carries a random IV, a secret and padding,
 * signed with one of the ECDSA keys in Keys and encrypted with one of its RSA cipher keys. The
 * generating constructors fill the three values, sign the 2-byte signature key identifier followed
 * by them, self-verify the signature over up to ten attempts, zero-fill it to 72 bytes,
 * RSA-encrypt signature plus signed bytes and prefix the 2-byte cipher key identifier. The
 * receiving constructor reverses those steps and records failures of its checks in the exception
 * field instead of throwing. The blob can be cut into three equal parts and rejoined, which parses
 * it again.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.Logging;
import com.fendevio.core.RSA;
import com.fendevio.core.SHA;

import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

public class SecurityExchangeData {
    
    /**
     * Sizes of the decrypted layout: 72 signature + 2 key identifier + 16 IV + 16 secret + 106
     * padding = 212 bytes, which must encrypt to 256 bytes; the plain 2-byte cipher key identifier
     * brings the total to 258.
     */
    public static final int PADDING_SIZE_BYTES = 106;
    public static final int SECRET_SIZE_BYTES = 16;
    public static final int IV_SIZE_BYTES = 16;
    public static final int HASH_SIZE_BYTES = 32;
    /**
     * Range accepted for a DER-encoded signature; shorter ones are zero-filled up to the maximum
     * before encryption and trimmed back on receipt using the DER length byte.
     */
    public static final int SIGNATURE_SIZE_BYTES_MIN = 69;
    public static final int SIGNATURE_SIZE_BYTES_MAX = 72;
    public static final int EXCHANGE_DATA_SIZE_BYTES = 258;
    /**
     * Ceiling of 258 / 3: since 258 % 3 is 0, each part is exactly 86 bytes and three parts cover
     * offsets 0 to 258 with nothing left over.
     */
    public static final int PART_SIZE_BYTES =
        EXCHANGE_DATA_SIZE_BYTES / 3 + (
            ((EXCHANGE_DATA_SIZE_BYTES % 3) == 0) ? 0 : 1
        );
    public static final int ENCRYPTED_DATA_SIZE_BYTES = 256;
    /**
     * Passes the generating constructor makes before giving up; only a failed self-verification
     * leads to another pass.
     */
    private static final int MAX_RETRIES_GENERATE_VALID_SIGNATURE = 10;
    
    /**
     * Null-tolerant accessor: returns null when given no object and otherwise hands out the field
     * array itself, so changes made by the caller show in the object.
     */
    public static byte[] getIV(SecurityExchangeData securityExchangeData) {
        if (securityExchangeData == null) { return null; }
        return securityExchangeData.IV;
    }
    
    /**
     * Without the flag returns the 16-byte secret; with it builds 32 bytes, the secret at offsets
     * 0 to 15 followed by the first 16 padding bytes at 16 to 31, the second copy starting at
     * secret.length.
     */
    public static byte[] getSecret(SecurityExchangeData securityExchangeData, boolean needTwiceAsMuchAsIsAvailable) {
        if (securityExchangeData == null) { return null; }
        if (needTwiceAsMuchAsIsAvailable == false) { return securityExchangeData.secret; }
        byte[] allOfIt = new byte[HASH_SIZE_BYTES];
        Bits.copyBytes(allOfIt, 0, securityExchangeData.secret, 0, Math.min(SECRET_SIZE_BYTES, HASH_SIZE_BYTES));
        Bits.copyBytes(allOfIt, securityExchangeData.secret.length, securityExchangeData.padding,
                0, SECRET_SIZE_BYTES);
        return allOfIt;
    }
    
    public static byte[] getPadding(SecurityExchangeData securityExchangeData) {
        if (securityExchangeData == null) { return null; }
        return securityExchangeData.padding;
    }
    
    public static byte[] getHash(SecurityExchangeData securityExchangeData) {
        if (securityExchangeData == null) { return null; }
        return securityExchangeData.hash;
    }
    
    /*
     * Layout of the exchange data:
     *     2-byte cipher key identifier
     *     256 bytes RSA encrypted data, which decrypts to:
     *         72 bytes signature (zero-filled after the DER-encoded signature)
     *         2-byte ECDSA signature key identifier
     *         16 bytes IV
     *         16 bytes secret
     *         106 bytes padding
     *     The signature covers the signature key identifier, IV, secret and padding.
     */
    /**
     * Generates exchange data with random IV, secret and padding.
     * 
     * @param signatureKeyIdentifier identifier of the signature key, or 0 to pick one at random
     * @param cipherKeyIdentifier identifier of the cipher key, or 0 to pick one at random
     */
    public SecurityExchangeData(short signatureKeyIdentifier, short cipherKeyIdentifier) {
        // Wraps the identifiers so the private constructor's null-or-0 test applies; passing 0
        // picks a random key, just as the nulls of the no-argument constructor do.
        this(null, null, null, new Short(signatureKeyIdentifier), new Short(cipherKeyIdentifier));
    }
    /**
     * Everything random: IV, secret, padding, signature key and cipher key.
     */
    public SecurityExchangeData() {
        this(null, null, null, null, null);
    }
    
    /**
     * Shared generator: null arrays are filled from SecureRandom, given arrays must match the
     * field sizes exactly or an IllegalArgumentException is thrown, and null or 0 key identifiers
     * select a random key index.
     */
    private SecurityExchangeData(byte[] iv, byte[] secret, byte[] padding,
            Short signatureKeyIdentifier, Short cipherKeyIdentifier) {
        
        SecureRandom rand = new SecureRandom();
        
        /*
         * Step 1. Generate data packed together as a payload:
         *                         IV (16 bytes)        [V]
         *                     secret (16 bytes)        [S]
         *                    padding (106 bytes)       [P]
         *         V || S || P → MP (concatenate them into the MessagePayload)
         */
        this.IV = new byte[IV_SIZE_BYTES];
        this.secret = new byte[SECRET_SIZE_BYTES];
        this.padding = new byte[PADDING_SIZE_BYTES];
        byte[] messagePayload = null;
        byte[] unsignedBytes = null;
        Signature signer = null;
        byte[] signature = null;
        int messageSigningKeyIndex = -1;
        
        int attemptCount = 0;
        
        // Each pass rebuilds payload, key choice and signature; caller-supplied arrays are reused
        // unchanged, while random ones are regenerated. The loop ends early once the new signature
        // verifies with the matching verification key.
        for (attemptCount = 0; attemptCount < MAX_RETRIES_GENERATE_VALID_SIGNATURE; attemptCount++) {
            //
            // First non-key payload parts IV, secret and padding: Generate the data
            // or parameterize the given data (or fail if it doesn't match exactly).
            //
            if (iv == null) {
                rand.nextBytes(this.IV);
            } else {
                if (iv.length != this.IV.length) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Invalid IV[length=%d]: must be exactly %d bytes length",
                            iv.length, this.IV.length));
                }
                Bits.copyBytes(this.IV, 0, iv, 0, this.IV.length);
            }
            if (secret == null) {
                rand.nextBytes(this.secret);
            } else {
                if (secret.length != this.secret.length) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Invalid secret[length=%d]: must be exactly %d bytes length",
                            secret.length, this.secret.length));
                }
                Bits.copyBytes(this.secret, 0, secret, 0, this.secret.length);
            }
            if (padding == null) {
                rand.nextBytes(this.padding);
            } else {
                if (padding.length != this.padding.length) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Invalid padding[length=%d]: must be exactly %d bytes length",
                            padding.length, this.padding.length));
                }
                Bits.copyBytes(this.padding, 0, padding, 0, this.padding.length);
            }
            
            // MP is 16 + 16 + 106 = 138 bytes, IV first, then secret, then padding; the receiving
            // constructor reads them back in that order.
            messagePayload = new byte[this.IV.length + this.secret.length + this.padding.length];
            Bits.copyBytes(messagePayload, 0, this.IV, 0, this.IV.length);
            Bits.copyBytes(messagePayload, this.IV.length, this.secret, 0, this.secret.length);
            Bits.copyBytes(messagePayload, this.IV.length + this.secret.length, this.padding, 0, this.padding.length);
            
            //
            // Step 2. Pick the signing key, then sign the key identifier followed by the payload.
            //
            if (signatureKeyIdentifier == null || signatureKeyIdentifier == 0) {
                // An unspecified key is chosen again on every pass, so a retry may sign with a
                // different key.
                messageSigningKeyIndex = rand.nextInt(Keys.ECDSA_SIGNATURE_KEY_COUNT);
            } else {
                messageSigningKeyIndex = Keys.indexOf(signatureKeyIdentifier, Keys.ECDSA_SIGNATURE_KEY_IDENTIFIERS);
                if (messageSigningKeyIndex < 0) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Invalid signatureKeyIdentifier %d (0x%04x)", signatureKeyIdentifier,
                            signatureKeyIdentifier & 0xffff));
                }
            }
            // The signed bytes are the 2-byte key identifier followed by MP, 140 in all; the
            // receiving constructor verifies the same 140 bytes, so this order must stay in step
            // with it.
            unsignedBytes = new byte[messagePayload.length + Short.BYTES];
            Bits.setBytes(Bits.I16(Keys.ECDSA_SIGNATURE_KEY_IDENTIFIERS[messageSigningKeyIndex]),
                    unsignedBytes, 0, Short.BYTES);
            Bits.copyBytes(unsignedBytes, Short.BYTES, messagePayload, 0, messagePayload.length);
            
            signer = Keys.ECDSA_SIGNATURE_KEYS[messageSigningKeyIndex].getSignatureForSigning();
            try {
                signer.update(unsignedBytes);
                signature = signer.sign();
            } catch (Exception e) {
                throw new UnsupportedOperationException("Failed to generate signature", e);
            }
            // A length outside 69..72 throws at once rather than retrying, because the 72-byte
            // slot and the receiver's DER length check both depend on this range.
            if (signature.length < SIGNATURE_SIZE_BYTES_MIN || signature.length > SIGNATURE_SIZE_BYTES_MAX) {
                throw new IllegalStateException(String.format(Locale.ROOT,
                        "Signature generated by algorithm %s produced n = %d bytes; "
                                + "expected: %d <= n <= %d",
                        "SHA1withECDSA", signature.length,
                        SIGNATURE_SIZE_BYTES_MIN, SIGNATURE_SIZE_BYTES_MAX));
            }
            
            // Self-test: checks the fresh signature with the verification side of the same key
            // index; an exception counts as a failed check and leads to another pass.
            signer = Keys.ECDSA_SIGNATURE_KEYS[messageSigningKeyIndex].getSignatureForVerifying();
            boolean selfTestResult = false;
            try {
                signer.update(unsignedBytes);
                selfTestResult = signer.verify(signature);
            } catch (Exception e) {
                selfTestResult = false;
            }
            if (selfTestResult) {
                break; //from the FOR loop
            }
            //otherwise: try again until we run out of trials
        } //end FOR loop trying and testing up to 10 times
        
        // attemptCount is the index of the passing pass, 0 when the first one verified, and 10
        // when none did. For example, success on the third pass leaves 2, and the warning reports
        // 3 attempts.
        if (attemptCount > 0) {
            if (attemptCount >= MAX_RETRIES_GENERATE_VALID_SIGNATURE) {
                throw new UnsupportedOperationException(String.format(Locale.ROOT,
                        "Failed to generate self-verifying exchange data, "
                                + "even after %d attempts",
                        attemptCount));
            }
            //otherwise it needed more than one attempt
            Logging.getDefault().retag("SecurityExchangeData")
                .w(".ctor", "security exchange data took %d attempts", attemptCount + 1)
                .close();
        }
        this.signatureKeyIdentifier = Keys.ECDSA_SIGNATURE_KEY_IDENTIFIERS[messageSigningKeyIndex];
        this.signature = signature;
        
        /*
         * Step 3. Zero-fill the signature to its maximum size before it gets encrypted.
         */
        byte[] fullySized;
        // For example, a 70-byte signature is copied into a zeroed 72-byte array, leaving two
        // trailing zero bytes; a 72-byte one is used as is.
        if (signature.length >= SIGNATURE_SIZE_BYTES_MIN && signature.length < SIGNATURE_SIZE_BYTES_MAX) {
            fullySized = new byte[SIGNATURE_SIZE_BYTES_MAX];
            Bits.copyBytes(fullySized, 0, signature, 0, signature.length);
        } else if (signature.length == SIGNATURE_SIZE_BYTES_MAX) {
            fullySized = signature;
        } else {
            throw new IllegalStateException(String.format(Locale.ROOT,
                    "Signature generated by algorithm %s produced n = %d bytes; "
                            + "expected: %d <= n <= %d",
                    "SHA1withECDSA", signature.length,
                    SIGNATURE_SIZE_BYTES_MIN, SIGNATURE_SIZE_BYTES_MAX));
        }
        
        /*
         * Step 4. Generate raw exchange data: the signature followed by the signed bytes.
         */
        byte[] rawExchangeData = new byte[fullySized.length + unsignedBytes.length];
        // 72 signature bytes followed by the 140 signed bytes, 212 in all; the receiver splits
        // them again at offset 72.
        Bits.copyBytes(rawExchangeData, 0, fullySized, 0, fullySized.length);
        Bits.copyBytes(rawExchangeData, fullySized.length, unsignedBytes, 0, unsignedBytes.length);
        
        /*
         * Step 5. Identify cipher key to use and use it to encrypt the raw exchange data.
         */
        int messageEncryptionKeyIndex = -1;
        // Same rule as for the signature key: null or 0 picks a random index, otherwise an
        // identifier not in the list throws.
        if (cipherKeyIdentifier == null || cipherKeyIdentifier == 0) {
            messageEncryptionKeyIndex = rand.nextInt(Keys.RSA_CIPHER_KEY_COUNT);
        } else {
            messageEncryptionKeyIndex = Keys.indexOf(cipherKeyIdentifier, Keys.RSA_CIPHER_KEY_IDENTIFIERS);
            if (messageEncryptionKeyIndex < 0) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid cipherKeyIdentifier %d (0x%04x)",
                        cipherKeyIdentifier, cipherKeyIdentifier & 0xffff));
            }
        }
        this.cipherKeyIdentifier = Keys.RSA_CIPHER_KEY_IDENTIFIERS[messageEncryptionKeyIndex];
        
        // Looks the identifier up again to index the key array, landing on the first entry
        // carrying the identifier chosen above.
        Cipher cipher = Keys.RSA_CIPHER_KEYS[Keys.indexOf(
                Keys.RSA_CIPHER_KEY_IDENTIFIERS[messageEncryptionKeyIndex],
                Keys.RSA_CIPHER_KEY_IDENTIFIERS
        )].getCipherForEncryption();
        
        byte[] encryptedData = null;
        try {
            encryptedData = cipher.doFinal(rawExchangeData);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Failed to encrypt signed data", e);
        }
        // The RSA output must be exactly 256 bytes so the blob totals 2 + 256 = 258 bytes, the
        // only size the receiving constructor accepts.
        if (encryptedData.length != ENCRYPTED_DATA_SIZE_BYTES) {
            throw new IllegalStateException(String.format(Locale.ROOT,
                    "Encrypted data generated by %s algorithm produced %d bytes; "
                            + "expected: %d",
                    RSA.CIPHER_ALGORITHM_NAME, encryptedData.length, ENCRYPTED_DATA_SIZE_BYTES));
        }
        
        // The cipher key identifier goes first and unencrypted, since the receiver needs it to
        // choose the decryption key.
        this.exchangeData = new byte[Short.BYTES + encryptedData.length];
        Bits.setBytes(Bits.I16(Keys.RSA_CIPHER_KEY_IDENTIFIERS[messageEncryptionKeyIndex]),
                this.exchangeData, 0, Short.BYTES);
        Bits.copyBytes(this.exchangeData, Short.BYTES, encryptedData, 0, encryptedData.length);
        
        // The hash covers only the padding, as on the receiving side.
        this.hash = SHA.hash(this.padding);
        this.exception = null;
    }
    
    /**
     * Lets fixed IV, secret and padding be supplied; a null array still means random, and each
     * given array must have its exact size.
     */
    public SecurityExchangeData(byte[] iv, byte[] secret, byte[] padding,
            short signatureKeyIdentifier, short cipherKeyIdentifier) {
        this(iv, secret, padding, new Short(signatureKeyIdentifier), new Short(cipherKeyIdentifier));
    }
    
    /**
     * Parses a received blob. Each failed check stores an exception and returns early, leaving
     * later fields null or 0, so callers must test exception before using the values.
     */
    public SecurityExchangeData(byte[] recv) {
        
        /*
         * Step 1. Validate the length and parameterize exchange data field.
         */
        final int size = EXCHANGE_DATA_SIZE_BYTES;
        if (recv.length != size) {
            this.exception = new IllegalArgumentException(String.format(Locale.ROOT,
                    "Argument recv[length=%d] must be exactly %d bytes long",
                    recv.length, size));
            this.exchangeData = null;
            this.cipherKeyIdentifier = 0;
            this.signatureKeyIdentifier = 0;
            this.signature = null;
            this.hash = null;
            this.padding = null;
            this.secret = null;
            this.IV = null;
            return;
        }
        // Keeps a copy of the input, so later changes to recv do not alter the stored blob.
        this.exchangeData = Arrays.copyOf(recv, size);
        
        /*
         * Step 2. Extract the cipher key identifier then use it to decrypt
         *         the rest of the exchange data.
         */
        this.cipherKeyIdentifier = Bits.U16(Bits.getBytes(this.exchangeData, 0, Short.BYTES));
        // An identifier not among the RSA cipher keys stops parsing; exchangeData and
        // cipherKeyIdentifier stay set while the remaining fields are cleared.
        int indexOfRSAcipherKey = Keys.indexOf(this.cipherKeyIdentifier, Keys.RSA_CIPHER_KEY_IDENTIFIERS);
        if (indexOfRSAcipherKey < 0) {
            this.exception = new IllegalStateException(String.format(Locale.ROOT,
                    "Received data indicates it was encrypted using RSA cipher key with identifier "
                            + "%d (0x%x) but this is not a valid cipher key identifier.",
                    this.cipherKeyIdentifier, Bits.I16(this.cipherKeyIdentifier)));
            this.signatureKeyIdentifier = 0;
            this.signature = null;
            this.hash = null;
            this.padding = null;
            this.secret = null;
            this.IV = null;
            return;
        }
        
        Cipher cipher = Keys.RSA_CIPHER_KEYS[indexOfRSAcipherKey].getCipherForDecryption();
        byte[] rawExchangeData = null;
        try {
            // Decrypts the 256 bytes that follow the 2-byte identifier.
            rawExchangeData = cipher.doFinal(this.exchangeData, Short.BYTES, this.exchangeData.length - Short.BYTES);
        } catch (Exception e) {
            this.exception = new UnsupportedOperationException("Failed to decrypt exchange data", e);
            this.signatureKeyIdentifier = 0;
            this.signature = null;
            this.hash = null;
            this.padding = null;
            this.secret = null;
            this.IV = null;
            return;
        }
        
        /*
         * Step 3. Split the decrypted data into the signature and the signed payload.
         */
        byte[] rawSignatureData = new byte[SIGNATURE_SIZE_BYTES_MAX];
        // The first 72 bytes hold the zero-filled signature; the next 140 hold the signature key
        // identifier, IV, secret and padding.
        Bits.copyBytes(rawSignatureData, 0, rawExchangeData, 0, rawSignatureData.length);
        byte[] rawPayloadData = new byte[PADDING_SIZE_BYTES + IV_SIZE_BYTES + SECRET_SIZE_BYTES + Short.BYTES];
        Bits.copyBytes(rawPayloadData, 0, rawExchangeData, rawSignatureData.length, rawPayloadData.length);
        
        /*
         * Step 4. Validate the signature length in the "signature" byte array.
         */
        int signatureLength = Bits.I8(rawSignatureData[1]) + 2; // DER sequence length plus its tag and length bytes
        // The DER sequence length byte plus 2 gives the encoded size: a length byte of 68 yields
        // 70, so the first 70 bytes are kept; a result of 72 keeps the whole array, and anything
        // outside 69..72 is rejected.
        if (signatureLength < SIGNATURE_SIZE_BYTES_MIN || signatureLength > SIGNATURE_SIZE_BYTES_MAX) {
            this.exception = new IllegalStateException(String.format(Locale.ROOT,
                    "Invalid signature: the length reported in the DER-encoded ASN.1 "
                            + "signature data n = %d is outside the allowed range %d <= n <= %d", signatureLength,
                    SIGNATURE_SIZE_BYTES_MIN, SIGNATURE_SIZE_BYTES_MAX));
            this.signatureKeyIdentifier = 0;
            this.signature = null;
            this.hash = null;
            this.padding = null;
            this.secret = null;
            this.IV = null;
            return;
        }
        if (signatureLength < SIGNATURE_SIZE_BYTES_MAX) {
            this.signature = Arrays.copyOfRange(rawSignatureData, 0, signatureLength);
        } else {
            this.signature = rawSignatureData;
        }
        
        /*
         * Step 5. Extract the raw payload component parts.
         */
        int cursor = 0;
        // Same order as generation: key identifier at offset 0, then IV at 2, secret at 18 and
        // padding at 34 of the 140 signed bytes.
        this.signatureKeyIdentifier = Bits.U16(Bits.getBytes(rawPayloadData, cursor, Short.BYTES));
        cursor += Short.BYTES;
        byte[] payloadData = new byte[PADDING_SIZE_BYTES + IV_SIZE_BYTES + SECRET_SIZE_BYTES];
        Bits.copyBytes(payloadData, 0, rawPayloadData, cursor, payloadData.length);
        cursor = 0;
        this.IV = new byte[IV_SIZE_BYTES];
        Bits.copyBytes(this.IV, 0, payloadData, cursor, this.IV.length);
        cursor += this.IV.length;
        this.secret = new byte[SECRET_SIZE_BYTES];
        Bits.copyBytes(this.secret, 0, payloadData, cursor, this.secret.length);
        cursor += this.secret.length;
        this.padding = new byte[PADDING_SIZE_BYTES];
        Bits.copyBytes(this.padding, 0, payloadData, cursor, this.padding.length);
        
        // The hash is computed before the signature checks, so after a failure in step 6 the IV,
        // secret, padding and hash stay filled while exception is set.
        this.hash = SHA.hash(this.padding);
        
        /*
         * Step 6. Validate the signature over the signature key identifier and the payload.
         */
        int indexOfECDSAsignKey = Keys.indexOf(this.signatureKeyIdentifier, Keys.ECDSA_SIGNATURE_KEY_IDENTIFIERS);
        // For an unknown signature key, signatureKeyIdentifier keeps the received value and
        // signature stays set.
        if (indexOfECDSAsignKey < 0) {
            this.exception = new IllegalStateException(String.format(Locale.ROOT,
                    "Received data indicates it was signed using signature key with identifier "
                            + "%d (0x%x) but this is not a valid signature key identifier.",
                    this.signatureKeyIdentifier, Bits.I16(this.signatureKeyIdentifier)));
            return;
        }
        
        Signature signer = Keys.ECDSA_SIGNATURE_KEYS[indexOfECDSAsignKey].getSignatureForVerifying();
        boolean signatureCheck = false;
        try {
            // Verifies the same 140 bytes that were signed: identifier followed by IV, secret and
            // padding.
            signer.update(rawPayloadData);
            signatureCheck = signer.verify(this.signature);
        } catch (Exception e) {
            this.exception = new UnsupportedOperationException(
                    "Failed to verify signature", e);
            return;
        }
        if (!signatureCheck) {
            this.exception = new IllegalStateException("Invalid signature");
            return;
        }
        
        // A null exception marks a blob that decrypted and verified.
        this.exception = null;
    }
    
    /**
     * 
     * @return the exchange data split into three parts of PART_SIZE_BYTES each
     */
    public byte[][] splitIntoThreeParts() {
        // Parts are [0,86), [86,172) and [172,258); this needs exchangeData, which is null after a
        // length failure on receipt.
        final int PART_SIZE_BYTES = EXCHANGE_DATA_SIZE_BYTES / 3 +
                (((EXCHANGE_DATA_SIZE_BYTES % 3) == 0) ? 0 : 1);
        byte[][] rv = new byte[3][];
        for (int i = 0; i < 3; i++) {
            rv[i] = Arrays.copyOfRange(this.exchangeData, i * PART_SIZE_BYTES, (i + 1) * PART_SIZE_BYTES);
        }
        return rv;
    }
    /**
     * Copies the first 86 bytes of each part in order, then parses the result with the receiving
     * constructor, so problems show up in the exception field of the returned object rather than
     * as thrown errors.
     */
    public static SecurityExchangeData combineFromThreeParts(byte[] part0, byte[] part1, byte[] part2) {
        byte[] full = new byte[EXCHANGE_DATA_SIZE_BYTES];
        final int PART_SIZE_BYTES = EXCHANGE_DATA_SIZE_BYTES / 3 +
                (((EXCHANGE_DATA_SIZE_BYTES % 3) == 0) ? 0 : 1);
        Bits.copyBytes(full, 0 * PART_SIZE_BYTES, part0, 0, PART_SIZE_BYTES);
        Bits.copyBytes(full, 1 * PART_SIZE_BYTES, part1, 0, PART_SIZE_BYTES);
        Bits.copyBytes(full, 2 * PART_SIZE_BYTES, part2, 0, PART_SIZE_BYTES);
        return new SecurityExchangeData(full);
    }
    
    /**
     * Every constructor path assigns these fields; exception is null on success and holds the
     * reason otherwise.
     */
    public final byte[] padding;
    public final byte[] secret;
    public final byte[] IV;
    public final byte[] hash;
    /**
     * Set to 0 when a receive step fails before the value is read.
     */
    public final short signatureKeyIdentifier;
    public final byte[] signature;
    public final byte[] exchangeData;
    public final short cipherKeyIdentifier;
    public final Exception exception;
}
