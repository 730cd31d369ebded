/*
 * Reversible encryption of text values under the installation's AES key. The key is read from
 * CUSTOMER_KEYS on every call, so a key set after construction is picked up. encrypt draws a fresh
 * 12-byte nonce, seals the UTF-8 bytes with a 128-bit GCM tag, and Base64-encodes the nonce
 * followed by the cipher text. decrypt splits that same layout apart and fails when the tag does
 * not match.
 */
package com.ibm.team.integration.lqe.lib.jdbc.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text with AES (GCM mode) under the installation key in {@link #CUSTOMER_KEYS}. The
 * result is Base64 text holding a random nonce followed by the cipher text, so the same text
 * encrypts differently every time.
 */
public class AesEncrypter {

    /**
     * The key of this installation, set at startup from lqe.key.
     */
    public static final AtomicReference<CustomerKeys> CUSTOMER_KEYS = new AtomicReference<CustomerKeys>();

    private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
    /**
     * decrypt depends on this exact length to split the nonce from the cipher text, so changing it
     * makes existing values unreadable.
     */
    private static final int NONCE_LENGTH = 12;
    /**
     * The tag is appended to the cipher text, adding 16 bytes. For example, 5 bytes of text give
     * 12 + 5 + 16 = 33 bytes before Base64.
     */
    private static final int TAG_BITS = 128;
    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

    /**
     * Shared by all calls, while each call creates its own Cipher instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String clear) throws GeneralSecurityException, UnsupportedEncodingException {
        final byte[] nonce = new byte[NONCE_LENGTH];
        // A fresh nonce on every call is why equal texts encrypt differently. GCM needs a nonce
        // that is never repeated under the same key.
        RANDOM.nextBytes(nonce);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys().getKey(), new GCMParameterSpec(TAG_BITS, nonce));
        final byte[] encrypted = cipher.doFinal(clear.getBytes(UTF8));
        final ByteBuffer out = ByteBuffer.allocate(nonce.length + encrypted.length);
        out.put(nonce).put(encrypted);
        return Base64.getEncoder().encodeToString(out.array());
    }

    /**
     * @throws BadPaddingException when the text was encrypted with another key or was changed
     */
    public String decrypt(String encrypted) throws GeneralSecurityException, UnsupportedEncodingException {
        final byte[] data;
        try {
            data = Base64.getDecoder().decode(encrypted);
        }
        catch (IllegalArgumentException e) {
            // Malformed Base64 is reported as BadPaddingException, the same type as a wrong key,
            // so callers handle a single case.
            throw new BadPaddingException("Not an encrypted value"); //$NON-NLS-1$
        }
        // Data no longer than a bare nonce cannot hold cipher text. Anything shorter than nonce
        // plus the 16-byte tag still fails later, in doFinal.
        if (data.length <= NONCE_LENGTH) {
            throw new BadPaddingException("Not an encrypted value"); //$NON-NLS-1$
        }
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes of the data are read back as the nonce.
        cipher.init(Cipher.DECRYPT_MODE, keys().getKey(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
        // doFinal verifies the tag over the remaining bytes. A wrong key or an altered byte throws
        // AEADBadTagException, which is a subclass of BadPaddingException.
        final byte[] clear = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        return new String(clear, UTF8);
    }

    /**
     * Throws IllegalStateException before any cipher work when startup has not loaded a key.
     */
    private static CustomerKeys keys() {
        final CustomerKeys keys = CUSTOMER_KEYS.get();
        if (keys == null) {
            throw new IllegalStateException("The installation key (lqe.key) is not loaded"); //$NON-NLS-1$
        }
        return keys;
    }
}
