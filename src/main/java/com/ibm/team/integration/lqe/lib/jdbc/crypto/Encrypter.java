/*
 * Converts passwords between clear text and a prefixed encrypted form, either as plain strings or
 * in place on a configuration property. encrypt and decrypt do the work through a new AesEncrypter
 * for each call, and they add or strip the prefix. encryptPassword and decryptPassword read the
 * property, skip values already in the wanted form, write the result back, and wrap any crypto
 * failure in IllegalStateException. The prefix test in isEncrypted is what keeps either direction
 * from being applied twice.
 */
package com.ibm.team.integration.lqe.lib.jdbc.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.configuration2.Configuration;

/**
 * Encrypts stored passwords with the installation key. An encrypted value carries the prefix
 * {@value #PREFIX}, which tells it apart from a password in clear text.
 */
public class Encrypter {

    /**
     * Only the start of the string is tested, so any value beginning with these five characters
     * counts as encrypted and is handed to the decrypter.
     */
    public static final String PREFIX = "{aes}"; //$NON-NLS-1$

    private Encrypter() {
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * @return whether the property key of the configuration holds an encrypted value
     */
    public static boolean isEncrypted(Configuration config, String key) {
        return isEncrypted(config.getString(key, null));
    }

    public static String encrypt(String clear) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // IllegalBlockSizeException and BadPaddingException are subclasses of
        // GeneralSecurityException, so they are caught first and rethrown unwrapped; only the
        // other security failures become IllegalStateException.
        try {
            return PREFIX + new AesEncrypter().encrypt(clear);
        }
        catch (IllegalBlockSizeException e) {
            throw e;
        }
        catch (BadPaddingException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A value without the prefix is returned as it is.
     *
     * @throws BadPaddingException when the value was encrypted with another key
     */
    public static String decrypt(String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // isEncrypted(null) is false, so a null value comes back as null.
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            return new AesEncrypter().decrypt(value.substring(PREFIX.length()));
        }
        catch (IllegalBlockSizeException e) {
            throw e;
        }
        catch (BadPaddingException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the value of property key with its encrypted form (in memory; the caller saves).
     */
    public static void encryptPassword(Configuration config, String key) {
        final String value = config.getString(key, null);
        // Skipping a value that already has the prefix keeps repeated calls from encrypting twice;
        // a missing property stays missing.
        if (value == null || isEncrypted(value)) {
            return;
        }
        try {
            config.setProperty(key, encrypt(value));
        }
        catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // UnsupportedEncodingException is not a GeneralSecurityException, so both are named
            // here; callers of this method see only unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the encrypted value of property key with the clear text (in memory only).
     */
    public static void decryptPassword(Configuration config, String key) {
        final String value = config.getString(key, null);
        // A missing or unprefixed value is left untouched, so this never sets a property to null.
        if (!isEncrypted(value)) {
            return;
        }
        try {
            config.setProperty(key, decrypt(value));
        }
        catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
