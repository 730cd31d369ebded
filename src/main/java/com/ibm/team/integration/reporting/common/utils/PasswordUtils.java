/*
 * Encrypts and decrypts stored secrets with AES-GCM under a per-installation key. encodeValue and
 * decodeValue both obtain the key through getKey, which caches it per configuration folder. getKey
 * loads the key from the key file or writes the current key there, and falls back to a
 * process-only key when no folder is known or the file cannot be used. isEncoded tells encoded
 * values from plain ones by their prefix.
 */
package com.ibm.team.integration.reporting.common.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encodes secrets (OAuth and JSA client secrets in app.properties, data source passwords) for
 * storage. An encoded value is "{AES}" followed by the Base64 of a random IV and the AES-GCM
 * cipher text. The key is generated at random for each installation and kept in the file
 * {@value #KEY_FILE_NAME} of the application's configuration folder; before that folder is
 * known, a key is generated for the life of the process.
 */
public class PasswordUtils {

	private static final Logger logger = Logger.getLogger(PasswordUtils.class.getName());

	/** How a stored value is encoded. */
	public enum EncryptionAlgorithm {
		None("") , //$NON-NLS-1$
		AES("{AES}"); //$NON-NLS-1$

		private final String prefix;

		EncryptionAlgorithm(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	/** The algorithm encodeValue uses; values stored with another one get re-encoded. */
	public static final EncryptionAlgorithm currentEncryption = EncryptionAlgorithm.AES;

	static final String KEY_FILE_NAME = "app.key"; //$NON-NLS-1$

	/**
	 * GCM IV length in bytes; decodeValue reads exactly this many leading bytes back as the IV, so
	 * encoding and decoding must agree on it.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * Authentication tag length: doFinal appends a 16-byte tag to the cipher text and checks it on
	 * decryption, so a value that was altered or encoded under another key fails to decode.
	 */
	private static final int TAG_BITS = 128;

	private static SecretKey key;
	private static File keyFolder;

	private PasswordUtils() {
	}

	/**
	 * The algorithm the value was encoded with; None for plain (or null) values.
	 */
	public static EncryptionAlgorithm isEncoded(String value) {
		if (value != null && value.startsWith(EncryptionAlgorithm.AES.getPrefix())) {
			return EncryptionAlgorithm.AES;
		}
		return EncryptionAlgorithm.None;
	}

	/**
	 * Encodes the value with the current algorithm. Null stays null.
	 */
	public static String encodeValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on every call means the same secret encodes to a different string each
			// time, so encoded values cannot be compared for equality.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The layout is the IV followed by the cipher text with its tag: a 5-byte secret gives
			// 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters, or 49 with the prefix.
			ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
			buffer.put(iv).put(encrypted);
			return EncryptionAlgorithm.AES.getPrefix() + Base64.getEncoder().encodeToString(buffer.array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes an encoded value; a plain value is returned as it is.
	 *
	 * @throws IllegalArgumentException when the value was not encoded with this installation's key
	 */
	public static String decodeValue(String value) {
		if (isEncoded(value) == EncryptionAlgorithm.None) {
			return value;
		}
		try {
			byte[] data = Base64.getDecoder().decode(value.substring(EncryptionAlgorithm.AES.getPrefix().length()));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// The cipher text and tag start right after the IV bytes.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The value cannot be decoded with this installation's key", e); //$NON-NLS-1$
		}
	}

	/**
	 * The installation's key, read from (or first written to) the configuration folder.
	 */
	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		File folder = AppConfiguration.getInstance().getAppConfigFolder();
		// The cached key is reused while the folder is unchanged or still unknown; a different
		// folder makes the key reload from that folder's key file.
		if (key != null && (folder == null || folder.equals(keyFolder))) {
			return key;
		}
		if (folder != null) {
			File keyFile = new File(folder, KEY_FILE_NAME);
			try {
				if (keyFile.isFile()) {
					key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim()), "AES"); //$NON-NLS-1$
				} else {
					// When the folder first becomes known and has no key file, a key already used
					// in this process is written there rather than replaced, so values encoded
					// earlier stay decodable.
					if (key == null) {
						key = newKey();
					}
					folder.mkdirs();
					Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
				}
				// keyFolder is set only after the file was read or written, so after an
				// IOException the next call tries the file again.
				keyFolder = folder;
				return key;
			} catch (IOException e) {
				logger.error("Cannot read or write the key file " + keyFile, e); //$NON-NLS-1$
			}
		}
		if (key == null) {
			key = newKey();
		}
		return key;
	}

	private static SecretKey newKey() throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES"); //$NON-NLS-1$
		generator.init(128);
		return generator.generateKey();
	}
}
