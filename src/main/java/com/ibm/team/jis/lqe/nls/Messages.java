package com.ibm.team.jis.lqe.nls;

import com.ibm.team.jis.lqe.web.LQEUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Server messages come from one bundle loaded once in the JVM default locale. Client messages go
 * through ClientMessages with the request's locale.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.jis.lqe.nls.messages"; //$NON-NLS-1$

    /**
     * If this bundle is missing, initialising the class fails with MissingResourceException.
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
	ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * The explanation is applied first, then the action wraps that result. A missing part or
     * template skips only that step.
     */
    private static String getServerExtendedString(String key, String origString) {
        String eMsg = origString;
        try {
            String explanation = RESOURCE_BUNDLE.getString(key+".explanation");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            // Do nothing
        }

        try {
            String action = RESOURCE_BUNDLE.getString(key+".useraction");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            // Do nothing
        }     
        return eMsg;
    }
    
    /**
     * For a missing key, this either prints and throws when the key's "_NoId." counterpart exists,
     * or returns the key between exclamation marks.
     */
    public static String getServerString(String key) {
        try {
            return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));            
        } catch (MissingResourceException e) {
            checkForWrongKey(key);
            // not returning a client version, just a marked key.
            return '!' + key + '!';
        }
    }

    public static String getClientString(String key, HttpServletRequest request) {
        return getClientString(key, LQEUtil.getResponseLocale(request));
    }

    public static String getClientString(String key, Locale locale) {
        // Passing Messages.class makes the bundle load through this class's loader, wrapped by
        // LocaleLookupClassLoader.
        return ClientMessages.getString(Messages.class, BUNDLE_NAME, key, locale);
    }
    
    // This method is used to check if any developer tries to use a wrong key in the server resource bundle
    // The instance bundle is this server's bundle.
    // Testing the key with and without the _NoId. marker weeds out any case where the marker
    // should be used and isn't, or is used where it shouldn't be.
    private static void checkForWrongKey(String key) {
        
        String prefix = "_NoId.";
        boolean prefixExists = key.startsWith(prefix);
            
        // when the prefix is in use we expect the id after the marker.  If the prefix is not in use, we need to add
        // it
        String newKey = prefixExists ? key.substring(prefix.length()) : (prefix + key);
       
        // For _NoId. messages, we check whether the key with or without the prefix exists in the bundle.
        try {
            RESOURCE_BUNDLE.getString(newKey);
            
            String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);
            System.err.println(error);
            throw new RuntimeException(error);
            
        } catch (MissingResourceException e) {
            // the key you gave us was indeed mostly correct.
            return;
        }
    }    
}
