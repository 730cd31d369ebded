package com.ibm.team.integration.lqe.lib.pgs.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves server message keys from the pgs nls resource bundle.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.pgs.nls.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    // Prevents instantiation of this utility class
    private Messages() {
    }

    /**
     * Wraps the text with the ErrorMessage.ServerExplanation pattern when key.explanation exists,
     * then with ErrorMessage.ServerActions when key.useraction exists. Each step is skipped on its
     * own if its key is absent.
     */
    private static String getServerExtendedString(String key,
            String origString) {
        String eMsg = origString;
        try {
            String explanation = RESOURCE_BUNDLE.getString(key + ".explanation"); //$NON-NLS-1$
            eMsg = MessageFormat.format(RESOURCE_BUNDLE
                    .getString("ErrorMessage.ServerExplanation"), eMsg, //$NON-NLS-1$
                    explanation);
        } catch (MissingResourceException e) {
            // skip adding an explanation if we can't find it.
        }

        try {
            String action = RESOURCE_BUNDLE.getString(key + ".useraction"); //$NON-NLS-1$
            eMsg = MessageFormat.format(RESOURCE_BUNDLE
                    .getString("ErrorMessage.ServerActions"), eMsg, action); //$NON-NLS-1$
        } catch (MissingResourceException e1) {
            // skip adding an action if we can't find it.
        }

        return eMsg;
    }

    /**
     * An unknown key yields "!key!", e.g. "!CreateIndexTask.start!", unless checkForWrongKey finds
     * the key with the prefix toggled.
     */
    public static String getServerString(String key) {
        try {
            String origString = RESOURCE_BUNDLE.getString(key);
            return getServerExtendedString(key, origString);
        } catch (MissingResourceException e) {
            checkForWrongKey(key);
            return '!' + key + '!';
        }
    }

    private static void checkForWrongKey(String key) {
        // A missing key may only differ from a valid one by the _NoId.
        // prefix (e.g. "ibm" vs "_NoId.ibm"); flag such mix-ups.
        final String prefix = "_NoId."; //$NON-NLS-1$
        boolean prefixExists = key.startsWith(prefix);
        // Remove or add the prefix we will search again
        String newKey = prefixExists ? key.substring(prefix.length()) : prefix
                + key;
        try {
            RESOURCE_BUNDLE.getString(newKey);
            // If we are here then the resource bundle really does have the
            // property so they are simply using the wrong one here. Let the
            // developer know about this!
            String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$
            System.err.println(error);
            // Throwing makes the lookup fail loudly instead of returning the "!key!" placeholder.
            throw new RuntimeException(error);
        } catch (MissingResourceException e) {
            // If the alternative key can't be found either, the caller
            // reports the key as missing
        }
    }

}
