/*
 * Looks up message texts in one resource bundle and extends server messages with matching
 * explanation and user action entries. getServerString fetches the base text by key and passes it
 * to getServerExtendedString. On a missing key it first runs checkForWrongKey, which throws when
 * the key exists with the "_NoId." prefix toggled, and otherwise returns a marker string.
 */
package com.ibm.team.integration.lqe.lib.kvstore.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.kvstore.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded when the class initializes; if the bundle cannot be found, the class fails to load
     * and every call fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Appends the explanation and then the user action to the base message. Each step is skipped
     * on its own if its key or its format pattern is missing, so the result can be just eMsg.
     */
    private static String getServerExtendedString(String k, String eMsg) {
        // format the message with the problem and the user action
        String problem, action;
        // Starts as the base text, so a step that fails leaves the previous result in place.
        String eMsgResult = eMsg;
        // get the problem by appending the key with "explanation"
        try {
            problem = RESOURCE_BUNDLE.getString(k + ".explanation");
            // The format pattern receives the current text and the explanation as its two
            // arguments.
            eMsgResult = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"),
                eMsgResult, problem);
        } catch (MissingResourceException e) {
            // no worry if explanation doesn't exists
        }
        // get the user action by appending the key with "useraction"
        try {
            action = RESOURCE_BUNDLE.getString(k + ".useraction");
            // Runs after the explanation step, so the action is added to the already extended
            // text.
            eMsgResult = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"),
                eMsgResult, action);
        } catch (MissingResourceException e) {
            // no worry if action doesn't exists
        }
        return eMsgResult;
    }

    public static String getServerString(String k) {
        try {
            // get the base error message string
            String eMsg = RESOURCE_BUNDLE.getString(k);

            // getServerExtendedString catches its own missing keys, so only a missing base key
            // reaches the catch below.
            return getServerExtendedString(k, eMsg);
        } catch (MissingResourceException e) {
            // Runs before the fallback and throws RuntimeException if the "_NoId." variant of the
            // key exists.
            checkForWrongKey(k);
            // A missing key returns the key wrapped in '!' instead of throwing, e.g. "Foo.bar"
            // gives "!Foo.bar!".
            return '!' + k + '!';
        }
    }

    // Odd path, but has the side effect of throwing if a caller is picking the wrong key as it checks to see if one exists prefixed by "_NoId" if it has no id at all
    private static void checkForWrongKey(String k) {
        String prefix = "_NoId.";
        String key2check = null;
        // Toggles the prefix both ways: "_NoId.X" is checked as "X", and "X" is checked as
        // "_NoId.X".
        if (k.startsWith(prefix)) {
            key2check = k.substring(prefix.length());
        } else {
            key2check = prefix + k;
        }
        try {
            // Only whether the toggled key exists matters; its text is discarded.
            RESOURCE_BUNDLE.getString(key2check);
            // we just found a bad key
            String s = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", k, key2check);
            // The text goes to standard error as well as into the exception, so it appears even
            // where the exception is caught without logging.
            System.err.println(s);
            throw (new RuntimeException(s));
        } catch (MissingResourceException e1) {
            // This could still be a bad key, but it is not safe to throw here since the key could really be correct.
        }
    }
}
