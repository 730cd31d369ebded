package com.ibm.team.integration.lqe.lib.health.nls;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * Looks up client messages for a supported locale, falling back to English. Adds any explanation
 * and user action text defined for the key.
 */
public class ClientMessages
{
  // The locales for which translations have been created or localized.
  private static final Locale[] SUPPORTED_LOCALES = {
    Locale.ENGLISH,
    Locale.GERMAN,
    Locale.JAPANESE,
    Locale.SIMPLIFIED_CHINESE,
    Locale.TRADITIONAL_CHINESE,
    Locale.ITALIAN,
    Locale.FRENCH,
    Locale.KOREAN,
    new Locale("cs"),
    new Locale("hu"),
    new Locale("pl"),
    new Locale("pt", "br"),
    new Locale("ru"),
    new Locale("tr"),
    new Locale("es"),
    new Locale("en", "zz"),
    new Locale("en", "rr"),
    new Locale("en", "aa")
  };

  /**
   * Returned when a bundle cannot be loaded; {0} is the bundle name.
   */
  private static final String MISSING_BUNDLE = "!Missing bundle {0}!";
  /**
   * Returned for a missing key, e.g. key Foo gives "!Foo!".
   */
  private static final String MISSING_KEY = "!{0}!";

  /**
   * Throws when the key is missing but the same key with the "_NoId." prefix added or removed
   * exists. For example, Foo missing while _NoId.Foo exists fails. Otherwise it returns quietly.
   */
  private static void checkForWrongKey(String key, ResourceBundle resourceBundle) {
    final String prefix = "_NoId.";
    // Fix the key.
    boolean prefixExists = key.startsWith(prefix);
    String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;

    // Determine if the message exists using the modified key.
    try {
      resourceBundle.getString(newKey);
      // The key was wrong. Fail fast.
      // TODO: It would be nice to do this fail fast at build time.
      String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey); //$NON-NLS-1$
      throw new RuntimeException(error);
    }
    catch (MissingResourceException e) {
      // The key was OK.
    }
  }
  
  
  /**
   * Accepts either a Class or any object; for an object, its runtime class is used.
   */
  private static Class<?> getClass(Object object) {
    final Class<?> clazz;
    if (object instanceof Class<?>)
      clazz = (Class<?>) object;
    else
      clazz = object.getClass();
    return clazz;
  }

  
  
  /**
   * Keys are weak, and values are weak references. Because of that, a cached wrapper, which holds
   * its parent loader, does not keep its key alive. All access synchronizes on this map.
   */
  private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>>  cache = new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();
  
  /**
   * @param object either a Class or an object
   */
  private static ClassLoader getClassLoader(Object object, String prefix) {
    ClassLoader classLoader;
    // A ClassLoader passed directly is wrapped as is.
    if (object instanceof ClassLoader) {
      classLoader = (ClassLoader)object;
    }
    else {
      Class<?> clazz = getClass(object);
      classLoader = clazz.getClassLoader();
    }
    // Wrap the classloader to force the use of the PROPERTIES_SUFFIX    
    LocaleLookupClassLoader loader;
    // A cleared reference is treated as absent, and a new wrapper is made. A prefix is set only on
    // a wrapper that has none, so a later, different prefix is ignored.
    synchronized (cache) {
      WeakReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
      LocaleLookupClassLoader result = null;
      if (ref != null)
        result = ref.get();
      if (ref == null || result == null) {
        result = new LocaleLookupClassLoader(classLoader, prefix);
        ref = new WeakReference<LocaleLookupClassLoader>(result);
        cache.put(classLoader, ref);
      }
      if (result.getPrefix() == null && prefix != null)
        result.setPrefix(prefix);
      loader = result;
    }
    return loader;   
  }

  /**
   * @param bundleName Example: com.ibm.team.repository.foundation.i18n.plugin
   */
  private static String getEnglishString(Object receiver, String bundleName, String key) {
    // Passes no prefix, so a cached wrapper keeps whatever prefix it already has.
    ClassLoader classLoader = getClassLoader(receiver, null);
    String message;
    try {
      // A missing English bundle yields the missing-bundle placeholder instead of an exception.
      ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
      message = getMessage(key, resourceBundle);
    } catch (MissingResourceException e) {
      message = getMissingBundleMessage(bundleName);
    }
    
    return message;
  }

  /*
   * If an explanation and/or useraction exists, use it. Otherwise, remain fail fast.
   */
  private static String getExtendedMessage(String key, ResourceBundle resourceBundle, String origString) {
    // The explanation is merged in first, and the user action is then merged into that result.
    // Each step is skipped if its key or its format key is missing.
    String eMsg = origString;
    try {
      final String explanation = resourceBundle.getString(key + ".explanation");
      eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientExplanation"), eMsg, explanation);
    } catch (MissingResourceException e) {
      // Intentionally ignored
    }
    try {
      final String userAction = resourceBundle.getString(key + ".useraction");
      eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientActions"), eMsg, userAction);
    } catch (MissingResourceException e) {
      // Intentionally ignored
    }
    return eMsg;
  }

  /**
   * A missing key returns "!key!" rather than null, unless checkForWrongKey throws a
   * RuntimeException.
   */
  private static String getMessage(String key, ResourceBundle resourceBundle) {
    String message;
    try {
      // Return an <explanation> and/or a <useraction> if they exist.
      message = getExtendedMessage(key, resourceBundle, resourceBundle.getString(key));
    } catch (MissingResourceException e) {
      // Throw an exception to fail fast if this is a bogus message key.
      checkForWrongKey(key, resourceBundle);
      // Return a message that identifies the missing key.
      message = MessageFormat.format(MISSING_KEY, key);
    }
    return message;
  }

  /*
   * Return a message that identifies the missing resource bundle.
   */
  private static String getMissingBundleMessage(String bundleName) {
    return MessageFormat.format(MISSING_BUNDLE, bundleName);
  }

  /**
   * @param receiver Client class or an object instance; used to compute client class loader.
   * @param bundleName Client message bundle; example: com.ibm.team.repository.foundation.i18n.plugin
   * @param key Client message key
   * @return Client message.
   */
  public static String getString(Object receiver, String bundleName, String key, Locale locale)
  {
    // Same as the five-argument form with no prefix.
    return getString(receiver, bundleName, key, locale, null);
  }
  
  /**
   * @param receiver Client class or an object instance; used to compute client class loader.
   * @param bundleName Client message bundle; example: com.ibm.team.repository.foundation.i18n.plugin
   * @param key Client message key
   * @return Client message.
   */
  public static String getString(Object receiver, String bundleName, String key, Locale locale, String customizedFidelityPrefix)
  {
    String message = null;

    // Retrieve the classloader.
    ClassLoader classLoader = getClassLoader(receiver, customizedFidelityPrefix);

    ResourceBundle resourceBundle = null;

    // Unsupported locales are mapped to English before the bundle is loaded.
    locale = getBestSupportedLocale(locale);

    // In the event of a MissingResourceException from the following getBundle() or
    // getMessage() call, go ahead and find an English message for the key
    // specified, if one exists for the bundle.
    try {
      resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);

      // Get the client message using the resource bundle.
      message = getMessage(key, resourceBundle);

    } catch (MissingResourceException mre) {
      // Fall back to English below.
    }

    // Only null when the localized bundle itself could not be loaded. A missing key already
    // produced "!key!" and does not reach the English lookup.
    if (message == null) {
      // Perhaps the resource bundle was missing, or the message wasn't defined with the specified locale.
      // Now, try to find the English message.
      message = getEnglishString(receiver, bundleName, key);
    }

    return message;

  }


  /**
   * Return the best supported locale for the user's locale.
   * @param userLocale the user's locale.
   * @return The best supported locale for the user's locale.
   * If no supported locale matches the user locale on language and country, then return Locale.ENGLISH.
   */
  private static Locale getBestSupportedLocale(Locale userLocale) {
    // Language must match. A user country of ZZ, AA or RR also requires an exact country match, so
    // en_ZZ skips ENGLISH and matches en_zz, while fr_ZZ ends up as English. A null locale also
    // gives English.
    if (userLocale != null) {
      for(Locale supportedLocale : SUPPORTED_LOCALES) {
        if (supportedLocale.getLanguage().equals(userLocale.getLanguage())
          && (!(userLocale.getCountry().equals("ZZ")   //$NON-NLS-1$
                || userLocale.getCountry().equals("AA") //$NON-NLS-1$
                || userLocale.getCountry().equals("RR"))    //$NON-NLS-1$
          || supportedLocale.getCountry().equals(userLocale.getCountry()))
          ) {
          // For languages other than Chinese, the first language match wins, so ENGLISH must stay
          // ahead of the en variants in SUPPORTED_LOCALES.
          if (!userLocale.getLanguage().equals("zh")) //$NON-NLS-1$
            return supportedLocale;
          String curCountry = userLocale.getCountry();
          String supportedCountry = supportedLocale.getCountry();
          // zh, zh_SG and zh_CN use simplified Chinese, and zh_TW and zh_HK use traditional
          // Chinese. Any other Chinese country falls through to English.
          if ((curCountry.equals("") || curCountry.equals("SG") //$NON-NLS-1$//$NON-NLS-2$
                || curCountry.equals("CN")) //$NON-NLS-1$
              && supportedCountry.equals("CN")) //$NON-NLS-1$
            return supportedLocale;
          else if ((curCountry.equals("TW") || curCountry.equals("HK")) //$NON-NLS-1$ //$NON-NLS-2$
                    && supportedCountry.equals("TW")) //$NON-NLS-1$
            return supportedLocale;
        }
      }
    }
    return Locale.ENGLISH;
  }


  private ClientMessages() {
    // prevent instantiation
  }
}
