package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.jdbc.crypto.AesEncrypter;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Holds a secret in prefixed, encrypted form. A value that already starts with PREFIX is taken to
 * be encrypted.
 */
public class ObscuredValue {
	/**
	 * prefix that the secret values need to start with in order to be obscured
	 */
	public final static String PREFIX = "4f676e4f90d5469d8c0afc2207f1b216";//$NON-NLS-1$

	private final String obscured;

	/**
	 * 
	 * @param value Non null string, either obscured or in the clear text
	 */
	public ObscuredValue(String value) {
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		// A value that is already encrypted is kept as it is, so building from a stored value does
		// not encrypt it twice.
		this.obscured = obscure(value);
	}

	public String getObscured()
	{
		return this.obscured;
	}

	public String getClear()
	{
		// Decrypts again on every call. The clear text is never cached.
		return clear(this.obscured);
	}

	private boolean isObscured(String value)
	{
		return value.startsWith(PREFIX);
	}
	/**
	 * Method to help obscure secret values
	 *
	 * @param value Secret value in text form
	 * @return Obscured secret value
	 */
	private synchronized String obscure(String value)
	{
	    if(isObscured(value))
	    {
	      return value;
	    }
	    try {
		    AesEncrypter enc = new AesEncrypter();

		    return PREFIX + enc.encrypt(value);
		} catch (GeneralSecurityException e) {
		    return value;
		} catch (UnsupportedEncodingException e) {
		    return value;
		}
	}

	/**
	 * Method to help extract clear secret values
	 *
	 * @param value Secret value in encrypted form
	 * @return Secret value in text form
	 */
	private synchronized String clear(String value)
	{
	    // A value without the prefix is treated as clear text and returned unchanged.
	    if(!isObscured(value))
	    {
	      return value;
	    }
	    try {
		    AesEncrypter enc = new AesEncrypter();
		    // The prefix is not part of the ciphertext, so it must be removed before decrypting.
		    value = value.substring(PREFIX.length());

		    return enc.decrypt(value);
		} catch (GeneralSecurityException e) {
		    // If decryption fails, the result is an empty string, not an exception.
		    return "";
		} catch (UnsupportedEncodingException e) {
		    return "";
		}
	}
}
