package com.ibm.team.integration.lqe.lib.history.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  
  private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.history.nls.messages";

  /**
   * The bundle is loaded once when the class initialises. If it is missing, every use of this
   * class fails.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
        .getBundle(BUNDLE_NAME);

  private Messages() 
  {
  }

  /**
   * Get the msgKey + ".explanation" and msgKey + ".useraction" keys from the ResourceBundle.
   * Each of these keys that exists is incorporated into the formatted result. When neither
   * key exists, the original string is returned unchanged.
   * @param msgKey the message key
   * @param origString the original message string
   * @return the original string, optionally extended by explanation and user actions
   */
  private static String getServerExtendedString(String msgKey, String origString)
  {
    String eMsg = origString;
    try
    {
      String explKey = new StringBuilder(msgKey).append(".explanation").toString();
      String explanation = RESOURCE_BUNDLE.getString(explKey);
      // The explanation is applied first, so the user action below wraps the already extended
      // text. Swapping the blocks changes the output.
      eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"),
        eMsg, explanation);
    }
    catch (MissingResourceException ex)
    {
      // no explanation - ignore exception
    }

    try
    {
      String userActionKey = new StringBuilder(msgKey).append(".useraction").toString();
      String action = RESOURCE_BUNDLE.getString(userActionKey);
      eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
    }
    catch (MissingResourceException ex)
    {
      // no action - ignore exception
    }
    return eMsg;
  }
  
  /**
   * Get the String corresponding to the key and warn if not found.
   * @param key Key into ResourceBundle
   * @return String corresponding to key
   */
  public static String getServerString(String key)
  {
    try
    {
      // Try ResourceBundle
      return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
    }
    catch (MissingResourceException e)
    {
      checkForWrongKey(key);
      // A missing key comes back as "!key!" so the gap shows in the output instead of throwing,
      // unless the check above throws first.
      return new StringBuilder().append('!').append(key).append('!').toString();
    }
  }

  /**
   * This should only be used on missing keys to check if the key exists with the
   * "_NoId." prefix added or removed.  If it does a RuntimeException is thrown.
   * @param key
   */
  private static void checkForWrongKey(String key)
  {
    String prefix = "_NoId.";
    boolean prefixExists = key.startsWith(prefix);
    // For example, "_NoId.Foo" becomes "Foo" and "Foo" becomes "_NoId.Foo".
    String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
    try
    {
      RESOURCE_BUNDLE.getString(newKey);
      String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);
      System.err.println(error);
      // Only MissingResourceException is caught below, so this exception reaches the caller of
      // getServerString.
      throw new RuntimeException(error);
    }
    catch (MissingResourceException e)
    {
      // Expected: the alternative key does not exist either.
    }
  }
}
