/*
 * Holds the AES key of one installation and moves it between memory and the properties file
 * lqe.key, where it is stored Base64-encoded under the key property. The no-argument constructor
 * generates a 256-bit key, the File constructor loads a saved one, and save writes the key back,
 * creating missing parent directories first. A legacy file also carries legacy=true for the key
 * upgrade to find.
 */
package com.ibm.team.integration.lqe.lib.jdbc.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secret key of one installation, kept in the file lqe.key of the data directory. A new
 * installation gets a fresh random AES key.
 */
public class CustomerKeys {

    static final String ALGORITHM = "AES"; //$NON-NLS-1$
    /**
     * A generated key is 32 bytes, which encode to 44 Base64 characters.
     */
    private static final int KEY_SIZE = 256;
    private static final String KEY_PROPERTY = "key"; //$NON-NLS-1$
    private static final String LEGACY_PROPERTY = "legacy"; //$NON-NLS-1$

    private final SecretKey key;

    /**
     * Generates a new random key.
     */
    public CustomerKeys() {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(KEY_SIZE, new SecureRandom());
            this.key = generator.generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            // AES is a required algorithm of the Java platform, so the checked exception is
            // rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the key saved in keyFile.
     */
    public CustomerKeys(File keyFile) throws IOException {
        final Properties properties = new Properties();
        // A missing file surfaces here as FileNotFoundException, which is an IOException.
        final InputStream in = new FileInputStream(keyFile);
        try {
            properties.load(in);
        }
        finally {
            in.close();
        }
        final String encoded = properties.getProperty(KEY_PROPERTY);
        // A blank value counts as missing, and surrounding spaces are trimmed before decoding.
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IOException("No key in " + keyFile); //$NON-NLS-1$
        }
        try {
            // Any decoded length is accepted here; a length AES cannot use is rejected only when a
            // cipher is first initialised with the key.
            this.key = new SecretKeySpec(Base64.getDecoder().decode(encoded.trim()), ALGORITHM);
        }
        catch (IllegalArgumentException e) {
            // Bad Base64 becomes an IOException that names the file.
            throw new IOException("Invalid key in " + keyFile, e); //$NON-NLS-1$
        }
    }

    /**
     * Writes the key to keyFile, replacing its content.
     */
    public void save(File keyFile) throws IOException {
        // Regular saves never mark the file as legacy.
        save(keyFile, false);
    }

    /**
     * Creates the key file of an installation that existed before per-installation keys: it gets
     * a new random key and is marked as legacy, so that the key upgrade replaces it. There is no
     * built-in key, so values encrypted before cannot be read with it and must be entered again.
     */
    public static void setupLegacyKeyFile(File keyFile) throws IOException {
        new CustomerKeys().save(keyFile, true);
    }

    /**
     * Package-private, so only classes in this package, such as AesEncrypter, reach the key
     * itself.
     */
    SecretKey getKey() {
        return this.key;
    }

    private void save(File keyFile, boolean legacy) throws IOException {
        final Properties properties = new Properties();
        // getEncoded returns the raw key bytes, which the File constructor decodes back into the
        // same key.
        properties.setProperty(KEY_PROPERTY, Base64.getEncoder().encodeToString(this.key.getEncoded()));
        if (legacy) {
            properties.setProperty(LEGACY_PROPERTY, Boolean.TRUE.toString());
        }
        // getAbsoluteFile ensures that a bare file name still has a parent directory.
        final File dir = keyFile.getAbsoluteFile().getParentFile();
        // The directory is created only when absent, and a failure stops the save before the key
        // file is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir); //$NON-NLS-1$
        }
        // FileOutputStream truncates an existing file, so the old key is replaced completely.
        final OutputStream out = new FileOutputStream(keyFile);
        try {
            properties.store(out, null);
        }
        finally {
            out.close();
        }
    }
}
