/*
 * Looks up health messages in one fixed bundle. Server strings use the bundle loaded at class init
 * in the default locale, with any explanation and user-action text added. Client strings go
 * through ClientMessages with the caller's locale. A missing key gives "!key!", unless the key
 * exists with the "_NoId." prefix toggled, which throws.
 */
package com.ibm.team.integration.lqe.lib.health.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.health.nls.messages"; //$NON-NLS-1$

  /**
   * A missing bundle makes class initialization fail.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private static String getServerExtendedString(final String key, final String origString) {
    String eMsg = origString;
    try {
      final String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
      // Uses the ErrorMessage.ServerExplanation pattern; if that pattern is missing, the
      // explanation is silently skipped.
      eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg,
        explanation);
    } catch (MissingResourceException e) {
      // do nothing
    }
    try {
      final String action = RESOURCE_BUNDLE.getString(key + ".useraction");
      // Runs after the explanation step, so the action wraps the already extended text.
      eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
    } catch (MissingResourceException e) {
      // do nothing
    }
    return eMsg;
  }

  public static String getServerString(final String key)
  {
    try {
      return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
    } catch (MissingResourceException e) {
      checkForWrongKey(key);
      return '!' + key + '!';
    }
  }

  public static String getClientString(final String key, Locale locale)
  {
    return ClientMessages.getString(Messages.class, BUNDLE_NAME, key, locale);
  }

  private Messages()
  {
  }

  private static void checkForWrongKey(String key) {
    final String prefix = "_NoId.";
    // Fix the key.
    boolean prefixExists = key.startsWith(prefix);
    // Toggles the prefix: "Foo" becomes "_NoId.Foo" and "_NoId.Foo" becomes "Foo".
    String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;

    // Determine if the message exists using the modified key.
    try {
      RESOURCE_BUNDLE.getString(newKey);
      // The key was wrong.
      // TODO: It would be nice to do this fail-fast at compile time.
      String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$
      System.err.println(error);
      throw new RuntimeException(error);
    }
    catch (MissingResourceException e) {
      // The key was OK.
    }
  }
}
