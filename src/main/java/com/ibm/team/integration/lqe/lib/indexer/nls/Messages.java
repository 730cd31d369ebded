package com.ibm.team.integration.lqe.lib.indexer.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides client and server messages (aka NLS messages) from the
 * com.ibm.team.integration.lqe.lib.indexer.nls.messages bundle.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.indexer.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded once, in the default locale, when the class initializes. A missing bundle makes class
     * initialization fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    /**
     * Same layout as the client side, but uses the Server explanation and action patterns.
     */
    private static String getServerExtendedString(String key, String origString)
    {
        String eMsg = origString;
        try
        {
            String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation); //$NON-NLS-1$
        }
        catch (MissingResourceException e)
        {
        }

        try
        {
            String action = RESOURCE_BUNDLE.getString(key + ".useraction");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action); //$NON-NLS-1$
        }
        catch (MissingResourceException e)
        {
        }

        return eMsg;
    }

    public static String getServerString(String key)
    {
        try
        {
            // Server strings always come from the bundle loaded at initialization, whatever the
            // caller's locale. Client strings use the locale passed in.
            return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e)
        {
            // May throw RuntimeException instead of returning "!key!".
            checkForWrongKey(key);
            return '!' + key + '!';
        }
    }

    public static String getClientString(String key, Locale locale)
    {
        return ClientMessages.getString(Messages.class, BUNDLE_NAME, key, locale);
    }

    /**
     * Checks if message key was wrongly placed outside of prefix group.
     * 
     * @param key
     * @throws RuntimeException if the key exists with the prefix group
     *             ("_NoId.") added or removed.
     */
    private static void checkForWrongKey(String key)
    {
        final String NO_ID_PREFIX = "_NoId."; //$NON-NLS-1$
        boolean prefixExists = key.startsWith(NO_ID_PREFIX);
        // most mistakes are missing prefix
        String newKey = prefixExists ? key.substring(NO_ID_PREFIX.length()) : NO_ID_PREFIX + key;
        try
        {
            RESOURCE_BUNDLE.getString(newKey);
            // no exception means that we've found the key which meant to be
            // missing.
            String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$
            // Also written to standard error, so the wrong key is visible even if the exception is
            // swallowed further up.
            System.err.println(error);
            throw new RuntimeException(error);
        }
        catch (MissingResourceException e)
        {
            // we expected this exception...
        }
    }

}
