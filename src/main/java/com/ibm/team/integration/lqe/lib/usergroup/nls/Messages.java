/*
 * Resolves message keys to text in a resource bundle. Each MsgKey constant looks itself up by its
 * own name, can extend the text with the bundle's ".explanation" and ".useraction" entries through
 * wrapper templates, and fills in arguments with MessageFormat. getMissingMessages lists constants
 * that have no bundle entry, and getUnusedMessages lists bundle keys that match no constant. Both
 * can check either the default bundle or a given locale.
 */
package com.ibm.team.integration.lqe.lib.usergroup.nls;

import com.ibm.team.integration.lqe.lib.utils.nls.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.usergroup.nls.messages";

    public enum MsgKey {
	CANNOT_HAVE_THE_SAME_NAME_AS_EVERYONE_GROUP,
	CANNOT_MODIFY_EVERYONE_GROUP,
	CANNOT_REMOVE_EVERYONE_GROUP,
	CANNOT_REMOVE_GROUP_USED_FOR_PERMISSION_CHECKS,
    CANNOT_SYNCHRONIZE_MEMBERS_OF_LOCAL_GROUP,
	DUPLICATE_NAMES_NOT_ALLOWED,
	ERROR_FETCHING_LDAP_USER,
	ERROR_SYNCHRONIZING_LDAP_GROUP,
    ERROR_SYNCHRONIZING_LDAP_GROUPS,
	GROUP_ALREADY_EXISTS,
	GROUP_JSON_ERROR,
	GROUP_NOT_FOUND,
	GROUP_STALE_DATA,
	INVALID_RESOURCE_ID,
	LDAP_AUTH_ERROR,
	LDAP_AUTH_NOT_SUPPORTED,
	LDAP_BASE_USER_DN_NOT_FOUND,
	LDAP_COMMUNICATION_ERROR,
	LDAP_CONNECTION_ALREADY_EXISTS,
	LDAP_CONNECTION_DELETE_ERROR,
	LDAP_CONNECTION_JSON_ERROR,
	LDAP_CONNECTION_NOT_FOUND,
	LDAP_CONNECTION_STALE_DATA,
	LDAP_CONNECTION_TEST_SUCCEEDED,
	LDAP_CONNECTION_UPDATE_ERROR,
	LDAP_ERROR,
	LDAP_GROUP_CANT_CHANGE_DN,
	LDAP_GROUP_CANT_CHANGE_LDAP_CONNECTION,
	LDAP_GROUP_CANT_CHANGE_NAME,
	LDAP_GROUP_NOT_FOUND,
	LDAP_GROUP_SYNCHRONIZER_NODE_LOCK_FAILED,
	LDAP_GROUP_SYNCHRONIZER_STARTED,
	LDAP_GROUP_SYNCHRONIZER_THREAD_WOULDNT_DIE,
	LDAP_GROUP_TEST_SUCCEEDED,
	LDAP_USER_NOT_FOUND,
	MEMBERS_JSON_ERROR,
	MISSING_BASE_USER_DN,
	MISSING_GROUP_DN,
	MISSING_GROUP_MEMBERS_ATTR,
	MISSING_GROUP_NAME_ATTR,
	MISSING_LDAP_CONNECTION_ID,
	MISSING_OR_INVALID_ATTRIBUTE_ON_LDAP_GROUP,
	MISSING_OR_INVALID_ATTRIBUTE_ON_LDAP_USER,
	MISSING_RESOURCE_ID,
	MISSING_RESOURCE_NAME,
	MISSING_SERVER_URL,
	MISSING_USER_DN,
	MISSING_USER_ID,
	MISSING_USER_ID_ATTR,
	MISSING_USER_NAME_ATTR,
	STORAGE_ERROR,
	ErrorMessage_ServerActions,
	ErrorMessage_ServerExplanation,
    INVALID_CHARS_DESCRIPTION,
    INVALID_CHARS_NAME,
    USER_DETAILS_IO_ERROR
	;
	
    /**
     * The result is built by wrapping. The explanation template gets the base text as argument 0
     * and the explanation as argument 1. The action template then gets that result as argument 0
     * and the action as argument 1. Each step is skipped if its entry is missing, so a key with
     * only an explanation gets only the first wrapper.
     */
    private static String getServerExtendedString(String key, String origString) {

        String eMsg = origString;
        // obtain short explanation
        try {
            String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage_ServerExplanation"), eMsg, explanation);
        } catch (MissingResourceException e) {
            //ignore
        }

        // obtain short action
        try {
            String action = RESOURCE_BUNDLE.getString(key + ".useraction");
            eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage_ServerActions"), eMsg, action);
        } catch (MissingResourceException e) {
            //ignore
        }
        return eMsg;
    }
	
	public String format(Object...args) {
		try {
			// The base text goes into the templates as an argument, so its own placeholders reach
			// the second format call unchanged and are filled from args there.
			String msg = getServerExtendedString(name(), RESOURCE_BUNDLE.getString(name()));
			return MessageFormat.format(msg, args);	
		} catch (MissingResourceException e) {
			// A missing base entry gives the name between exclamation marks, e.g.
			// "!GROUP_NOT_FOUND!", instead of an exception.
			return ('!' + name() + '!');
		}
	}
	
    public String getClientString(Locale locale, Object...args) {
        // Client text is looked up for the caller's locale and has no explanation or action
        // wrapping.
        String msgFmt = ClientMessages.getString(Messages.class, BUNDLE_NAME, name(), locale);
    	return MessageFormat.format(msgFmt, args);	
    }
    
    };
    
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    private Messages() {
    }
    
    /**
     * @see MsgKey#getClientString(Locale, Object...)
     */
	public static List<String> getMissingMessages(Locale loc) {
		// A null locale reuses the default bundle loaded when the class is initialized.
		ResourceBundle bundle = loc == null ? RESOURCE_BUNDLE : ResourceBundle.getBundle(BUNDLE_NAME, loc);
		List<String> missing = new ArrayList<String>();
		
		for (MsgKey key : MsgKey.values()) {
			try {
				// getString also searches parent bundles, so a key present only in the base bundle
				// is not reported as missing for a locale.
				bundle.getString(key.name());
			} catch (MissingResourceException e) {
				missing.add(key.name());
			}
		
		}
		return missing;
	}
	
    public static List<String> getUnusedMessages(Locale loc) {
        ResourceBundle bundle = loc == null ? RESOURCE_BUNDLE : ResourceBundle.getBundle(BUNDLE_NAME, loc);
        List<String> unused = new ArrayList<String>();
        
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // The suffix is stripped so that "GROUP_NOT_FOUND.explanation" is checked as
            // GROUP_NOT_FOUND. The template entries ErrorMessage_ServerActions and
            // ErrorMessage_ServerExplanation are constants themselves, so they are not flagged.
            if (key.endsWith(".explanation") || key.endsWith(".useraction")) {
                key = key.substring(0, key.lastIndexOf("."));
            }
            try {
                MsgKey.valueOf(key);
            } catch (IllegalArgumentException e) {
                // Each entry is prefixed with the locale's display name; a null locale gives
                // entries such as ": SOME_KEY".
                unused.add((loc == null ? "" : loc.getDisplayName()) + ": " + key);
            }
        }
        return unused;
    }

}
