package com.ibm.team.integration.lqe.lib.backup.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages{

	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.backup.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}
	
	/**
	 * Appends the optional ".explanation" and ".useraction" texts in that order, each wrapped by
	 * its own template. A missing key skips only that step, so a message with neither comes back
	 * unchanged.
	 */
	private static String getServerExtendedString(String key, String origString)
	{
		String eMsg = origString;
		try
		{
			String explanation = RESOURCE_BUNDLE.getString(key + ".explanation"); //$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), new Object[] {eMsg, explanation}); //$NON-NLS-1$
		}
		catch(MissingResourceException e) { /* Nothing to show */ }
		try
		{
			String action = RESOURCE_BUNDLE.getString(key + ".useraction"); //$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), new Object[] {eMsg, action}); //$NON-NLS-1$
		}
		catch(MissingResourceException e) { /* Nothing to show */ }
		return eMsg;
	}
	
	public static String getServerString(String key)
	{
		try
		{
			return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
		}
		catch(MissingResourceException e)
		{
			checkForWrongKey(key);
			// A missing key does not throw. It comes back as "!key!", so the gap shows up in the
			// output.
			return '!' + key + '!';
		}
	}

	@SuppressWarnings("nls")
	private static void checkForWrongKey(String key)
	{
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);
		// Toggles the "_NoId." prefix. If the toggled key exists, the caller used the wrong form,
		// and this throws a RuntimeException instead of returning the placeholder.
		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try
		{
			RESOURCE_BUNDLE.getString(newKey);
			// No exception will be thrown if we get here (the message key exists after the change).
			String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);
			System.err.println(error);
			throw new RuntimeException(error);
		}
		catch(MissingResourceException e)
		{
			// OK, the message still is missing, nothing more to do...
		}
	}
}
