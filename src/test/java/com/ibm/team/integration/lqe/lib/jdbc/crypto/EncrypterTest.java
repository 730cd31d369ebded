/*
 * Tests Encrypter's password encryption against the key held in the static
 * AesEncrypter.CUSTOMER_KEYS. Each test first loads a CustomerKeys, either freshly made or read
 * from a file in a temporary folder; encryption then uses that key, and tearDown clears it again.
 * Covers round trips through a saved key file, refusal under a different key, encrypting a
 * configuration property in place, and the error raised when no key is loaded.
 */
package com.ibm.team.integration.lqe.lib.jdbc.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.crypto.BadPaddingException;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Passwords are encrypted with the installation key kept in lqe.key.
 */
public class EncrypterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the static key so that no test sees the key of another; noKeyLoadedIsAnError
        // depends on starting with none.
        AesEncrypter.CUSTOMER_KEYS.set(null);
    }

    @Test
    public void passwordRoundTripsThroughTheSavedKey() throws Exception {
        File keyFile = new File(folder.getRoot(), "lqe.key");
        // The key is written to the file and then read back, so encryption below uses the key as
        // it was loaded from the file.
        new CustomerKeys().save(keyFile);
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys(keyFile));

        String encrypted = Encrypter.encrypt("s3cret");
        assertTrue(Encrypter.isEncrypted(encrypted));
        assertFalse(encrypted.contains("s3cret"));
        // Encrypting the same text twice gives different results, so the ciphertext varies from
        // call to call and cannot be matched against a known value.
        assertNotEquals(encrypted, Encrypter.encrypt("s3cret"));

        // a restart reads the same key from the file
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys(keyFile));
        assertEquals("s3cret", Encrypter.decrypt(encrypted));
    }

    @Test
    public void anotherInstallationsKeyCannotDecrypt() throws Exception {
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys());
        String encrypted = Encrypter.encrypt("s3cret");
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys());
        try {
            // Under another installation's key, decryption fails with BadPaddingException instead
            // of returning wrong text.
            Encrypter.decrypt(encrypted);
            fail("decrypted with another key");
        } catch (BadPaddingException e) {
            // expected
        }
    }

    @Test
    public void configPasswordIsEncryptedInPlaceOnce() throws Exception {
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys());
        BaseConfiguration config = new BaseConfiguration();
        config.setProperty("db.password", "pw");
        assertFalse(Encrypter.isEncrypted(config, "db.password"));

        Encrypter.encryptPassword(config, "db.password");
        String once = config.getString("db.password");
        assertTrue(Encrypter.isEncrypted(config, "db.password"));
        // A second call finds the value already encrypted and leaves it untouched, so it is never
        // encrypted twice.
        Encrypter.encryptPassword(config, "db.password");
        assertEquals(once, config.getString("db.password"));

        Encrypter.decryptPassword(config, "db.password");
        // decryptPassword writes the plain text back into the same property.
        assertEquals("pw", config.getString("db.password"));
    }

    @Test
    public void legacyKeyFileHoldsAUsableKey() throws Exception {
        File keyFile = new File(folder.getRoot(), "lqe.key");
        CustomerKeys.setupLegacyKeyFile(keyFile);
        AesEncrypter.CUSTOMER_KEYS.set(new CustomerKeys(keyFile));
        // A round trip through the key from setupLegacyKeyFile proves the file holds a key
        // Encrypter can use.
        assertEquals("x", Encrypter.decrypt(Encrypter.encrypt("x")));
    }

    @Test(expected = IllegalStateException.class)
    public void noKeyLoadedIsAnError() throws Exception {
        // With no key loaded, Encrypter throws IllegalStateException.
        Encrypter.encrypt("x");
    }
}
