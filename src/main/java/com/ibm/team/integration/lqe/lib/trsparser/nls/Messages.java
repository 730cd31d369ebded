/*
 * Supplies messages from one fixed bundle, loaded once at class initialization with the default
 * locale. getServerString returns the text for a key, extended with optional explanation and
 * user-action entries. getClientString instead delegates to ClientMessages with a caller-chosen
 * locale.
 */
package com.ibm.team.integration.lqe.lib.trsparser.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.trsparser.nls.messages"; //$NLS-1$

    /**
     * If this bundle cannot be loaded, getBundle throws MissingResourceException, and the class
     * then fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }
    /**
     * Works like the ClientMessages version but uses the ErrorMessage.Server* patterns. Each step
     * is skipped when its entry or its pattern is missing.
     */
    private static String getServerExtendedString(String key, String origString) {
        String eMsg = origString;
        try {
            String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg,
                    explanation);
        } catch (MissingResourceException ex) {
            ;
        }
        try {
            String action = RESOURCE_BUNDLE.getString(key + ".useraction");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
        } catch (MissingResourceException ex) {
            ;
        }
        return eMsg;
    }

    @SuppressWarnings("nls")
    public static String getServerString(String key) {
        try {
            String str = RESOURCE_BUNDLE.getString(key);
            return getServerExtendedString(key, str);
        } catch (MissingResourceException e) {
            checkForWrongKey(key);
            // Builds the same "!key!" placeholder shape that ClientMessages produces.
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }
    public static String getClientString(String key, Locale locale) {
        return ClientMessages.getString(Messages.class, BUNDLE_NAME, key, locale);
    }
    @SuppressWarnings("nls")
    private static void checkForWrongKey(String key) {
        final String wrongKey = "_NoId.";
        final boolean hasPrefix = key.startsWith(wrongKey);
        final String correctKey = hasPrefix ? key.substring(wrongKey.length()) : wrongKey + key;
        try {
            RESOURCE_BUNDLE.getString(correctKey);
        } catch (MissingResourceException ex) {
            /* This is the expected behavior, do nothing */
            return;
        }
        final String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, correctKey);

        System.err.println(error);
        throw new RuntimeException(error);
    }

	
}
