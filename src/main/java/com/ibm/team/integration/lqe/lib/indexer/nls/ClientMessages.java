package com.ibm.team.integration.lqe.lib.indexer.nls;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * Resolves localized messages through one LocaleLookupClassLoader per class loader. It falls back
 * to English, then to marker strings such as "!key!", instead of throwing for a missing key or
 * bundle.
 */
public class ClientMessages
{
    // All the supported locales we have translations for.
    private static final Locale[] SUPPORTED_LOCALES = new Locale[]
    { Locale.ENGLISH, Locale.GERMAN, Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ITALIAN, Locale.FRENCH, Locale.KOREAN, new Locale("cs"), new Locale("hu"), new Locale("pl"), new Locale("pt", "br"), //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        new Locale("ru"), //$NON-NLS-1$
        new Locale("tr"), //$NON-NLS-1$
        new Locale("es"), //$NON-NLS-1$
        new Locale("en", "zz"), //for pseudotranslation rainbow (mixed languages support) //$NON-NLS-1$ //$NON-NLS-2$
        new Locale("en", "rr"), //for pseudotranslation reverse rainbow //$NON-NLS-1$ //$NON-NLS-2$
        new Locale("en", "aa") //for pseudotranslation pseudolocale //$NON-NLS-1$ //$NON-NLS-2$
    };

    /**
     * Returned in place of a message when even the English bundle cannot be loaded.
     */
    private static final String MISSING_BUNDLE = "!Missing bundle {0}!";

    private static final String MISSING_KEY = "!{0}!";

    // LocaleLookupClassLoader objects are matched with their corresponding
    // ClassLoader objects.
    // This is used for resource lookup when retrieving a translated message.
    private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>> cache = new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();

    /**
     * Throws when the key is absent but exists with the "_NoId." prefix added or removed. For
     * example, "Foo" is missing while "_NoId.Foo" exists. A misplaced key then fails loudly
     * instead of showing "!Foo!".
     */
    private static void checkForWrongKey(String key, ResourceBundle resourceBundle)
    {
        final String NO_ID_PREFIX = "_NoId."; //$NON-NLS-1$
        boolean prefixExists = key.startsWith(NO_ID_PREFIX);
        // most mistakes are missing prefix
        String newKey = prefixExists ? key.substring(NO_ID_PREFIX.length()) : NO_ID_PREFIX + key;
        try
        {
            resourceBundle.getString(newKey);
            // no exception means that we've found the key which meant to be
            // missing.
            String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey); //$NON-NLS-1$
            // This escapes the method, since only MissingResourceException is caught.
            throw new RuntimeException(error);
        }
        catch (MissingResourceException e)
        {
            // we expected this exception...
        }
    }

    /**
     *
     * Gets the class of the specified object.
     *
     * @param object
     * @return a Class object
     */
    private static Class<?> getClass(Object object)
    {
        Class<?> clazz;
        if (object instanceof Class<?>)
        {
            clazz = (Class<?>) object;
        }
        else
        {
            clazz = object.getClass();
        }
        return clazz;
    }

    /**
     *
     * 
     * @param object
     * @param prefix
     * @return A cached LocaleLookupClassLoader wrapping the ClassLoader associated with object.
     */
    private static ClassLoader getClassLoader(Object object, String prefix)
    {
        ClassLoader classLoader;

        // A ClassLoader receiver is used directly. A Class uses its own loader, and any other
        // object uses the loader of its class.
        if (object instanceof ClassLoader)
        {
            classLoader = (ClassLoader) object;
        }
        else
        {
            Class<?> clazz = getClass(object);
            classLoader = clazz.getClassLoader();
        }

        LocaleLookupClassLoader loader;

        // The cache is a plain WeakHashMap, so every access must hold its lock.
        synchronized (cache)
        {

            WeakReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
            LocaleLookupClassLoader result = null;
            if (ref != null)
            {
                result = ref.get();
            }

            // The wrapper is held only weakly, so it can be collected between calls. In that case
            // a new one is built and cached again.
            if ((ref == null) || (result == null))
            {
                result = new LocaleLookupClassLoader(classLoader, prefix);
                cache.put(classLoader, new WeakReference<LocaleLookupClassLoader>(result));
            }
            // The first non-null prefix sticks. A later call with a different prefix does not
            // replace it, and calls passing null never clear it.
            if (result.getPrefix() == null && prefix != null)
            {
                result.setPrefix(prefix);
            }
            loader = result;
        }

        return loader;
    }

    private static String getEnglishString(Object receiver, String bundleName, String key)
    {
        // Passing null keeps any prefix set by an earlier getString call on the same class loader.
        ClassLoader classLoader = getClassLoader(receiver, null);

        String message;

        try
        {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
            message = getMessage(key, resourceBundle);
        }
        catch (MissingResourceException e)
        {
            message = getMissingBundleMessage(bundleName);
        }

        return message;
    }

    /**
     * Appends the optional key.explanation and key.useraction entries. Each goes through a pattern
     * taking the message so far as {0} and the added text as {1}. Either step is skipped when its
     * entry or its pattern is missing.
     */
    private static String getExtendedMessage(String key, ResourceBundle resourceBundle, String origString)
    {
        String eMsg = origString;
        try
        {
            String explanation = resourceBundle.getString(key + ".explanation");
            // Leave the previous message here
            // Put the new string after the existing string
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientExplanation"), eMsg, explanation); //$NON-NLS-1$
        }
        catch (MissingResourceException e)
        {
        }

        try
        {
            String action = resourceBundle.getString(key + ".useraction");
            // Leave the previous message here
            // Put the new string after the existing string
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientActions"), eMsg, action); //$NON-NLS-1$
        }
        catch (MissingResourceException e)
        {
        }

        return eMsg;
    }

    private static String getMessage(String key, ResourceBundle resourceBundle)
    {
        String message;

        try
        {
            // The main key is read first, so only its absence leads to the marker. An absent
            // explanation or action does not.
            message = getExtendedMessage(key, resourceBundle, resourceBundle.getString(key));
        }
        catch (MissingResourceException e)
        {
            // May throw RuntimeException instead of returning the marker.
            checkForWrongKey(key, resourceBundle);
            message = MessageFormat.format(MISSING_KEY, key);
        }
        return message;
    }

    private static String getMissingBundleMessage(String bundleName)
    {
        String message;
        message = MessageFormat.format(MISSING_BUNDLE, bundleName);
        return message;
    }

    public static String getString(Object receiver, String bundleName, String key, Locale locale)
    {
        return getString(receiver, bundleName, key, locale, null);
    }

    /**
     * Looks up the message for the given key in the bundle for the best
     * supported locale, falling back to the English bundle.
     *
     * @param receiver
     *            object, class or class loader whose class loader is used to
     *            find the bundle
     * @param bundleName
     *            Name of the properties file ( must exist and must be a
     *            localized file) used for retrieving the text.
     * @param key
     * @param locale
     * @param prefix
     *            Pass the qualified name of a package if you desire an
     *            explicit scanning of the package for the properties file.
     * @return the message, or a marker string if the key or bundle is missing
     */
    public static String getString(Object receiver, String bundleName, String key, Locale locale, String prefix)
    {
        String message = null;
        ClassLoader classLoader = getClassLoader(receiver, prefix);

        ResourceBundle resourceBundle = null;
        // Narrows the locale before loading. For example, de_AT loads the German bundle, while an
        // unsupported or null locale loads English.
        locale = getBestSupportedLocale(locale);

        try
        {
            resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
            message = getMessage(key, resourceBundle);
        }
        catch (MissingResourceException e)
        {// swallow
        }

        // Only a missing bundle leaves message null. A missing key has already produced "!key!",
        // so English is not retried for it.
        if (message == null)
        {
            message = getEnglishString(receiver, bundleName, key);
        }

        return message;
    }

    /**
     * Finds the most appropriate supported locale for the given locale.
     * 
     * ==> The pseudo-translation country codes ZZ, AA and RR must match exactly
     * 
     * @param curLocale
     * @return The most appropriate supported locale for curLocale
     */
    private static Locale getBestSupportedLocale(Locale curLocale)
    {
        // The first supported locale with the same language wins, so pt_PT maps to pt_BR and en_GB
        // to English.
        if (curLocale != null)
        {
            for (Locale supportedLocale : SUPPORTED_LOCALES)
            {
                // if language match check for country as well
                if (supportedLocale.getLanguage().equals(curLocale.getLanguage()))
                {
                    // test with Country with a special key for psuedo
                    // translations
                    if (!curLocale.getCountry().equals("ZZ") && !curLocale.getCountry().equals("AA") && !curLocale.getCountry().equals("RR") || supportedLocale.getCountry().equals(curLocale.getCountry()))
                    {

                        // Special check for Chinese as we have Simple and
                        // Traditional versions
                        if (curLocale.getLanguage().equals("zh"))
                        {
                            String curCountry = curLocale.getCountry();
                            String supportedCountry = supportedLocale.getCountry();
                            // zh with no country, SG or CN maps to simplified Chinese. TW and HK
                            // map to traditional Chinese. Any other zh country finds no match and
                            // ends at English.
                            if ((curCountry.equals("") || curCountry.equals("SG") || curCountry.equals("CN")) && //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                supportedCountry.equals("CN")) // $NON-NLS-1$
                            {
                                // simplified chinese
                                return supportedLocale;
                            }
                            if ((curCountry.equals("TW") || curCountry.equals("HK")) && //$NON-NLS-1$ //$NON-NLS-2$
                                supportedCountry.equals("TW")) // $NON-NLS-1$
                            {
                                return supportedLocale;
                            }
                        }
                        else
                        {
                            // everything else is ok
                            return supportedLocale;
                        }
                    }
                }
            }
        }
        // Reached for null, unsupported languages and unmatched Chinese or pseudo-code countries.
        return Locale.ENGLISH;
    }

    private ClientMessages()
    {
        // do nothing
    }
}
