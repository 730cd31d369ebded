package com.ibm.team.integration.lqe.lib.trsparser.nls;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * Looks up localized message text from resource bundles. The requested locale is first narrowed to
 * one of a fixed set of supported locales. The bundle is then loaded through a cached
 * LocaleLookupClassLoader that wraps the receiver's class loader, and the text is extended with
 * optional explanation and user-action entries. If the localized bundle cannot be loaded, the
 * English bundle is tried instead. A missing key yields a marked placeholder such as "!key!"
 * unless the key looks like a mistyped variant of an existing one, in which case a
 * RuntimeException is thrown.
 */
public class ClientMessages {
	//NLS와 관련한 Client Messages도 있다. 
    private static final Locale[] SUPPORTED_LOCALES = { Locale.ENGLISH, Locale.GERMAN, Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE, Locale.ITALIAN, Locale.FRENCH, Locale.KOREAN, new Locale("cs"), new Locale("hu"),
            new Locale("pl"), new Locale("pt", "br"), new Locale("ru"), new Locale("tr"), new Locale("es"),
            new Locale("en", "zz"), new Locale("en", "rr"), new Locale("en", "aa") };

    private static final String MISSING_BUNDLE = "!Missing bundle {0}!";
    private static final String MISSING_KEY = "!{0}!";
    private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>> cache = new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();

    /**
     * Flips the "_NoId." prefix and checks whether that form exists. For example, key "foo" checks
     * "_NoId.foo", and "_NoId.foo" checks "foo". If the flipped key exists, the caller used the
     * wrong form and an exception is thrown; otherwise the method returns silently.
     */
    private static void checkForWrongKey(String key, ResourceBundle resourceBundle) {
        final String wrongKey = "_NoId.";
        final boolean hasPrefix = key.startsWith(wrongKey);
        final String correctKey = hasPrefix ? key.substring(wrongKey.length()) : wrongKey + key;
        try {
            resourceBundle.getString(correctKey);
        } catch (MissingResourceException ex) {
            /* This is the expected behavior, do nothing */
            return;
        }
        final String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, correctKey);
        throw new RuntimeException(error);
    }
    /**
     * Accepts either a Class or any object, so callers can pass Messages.class or an instance. A
     * null receiver throws NullPointerException.
     */
    private static Class<?> getClass(Object receiver) {
        Class<?> clazz;
        if (receiver instanceof Class) {
            clazz = (Class<?>) receiver;
        } else {
            clazz = receiver.getClass();
        }
        return clazz;
    }

    /**
     * The receiver may itself be a ClassLoader, in which case it is wrapped directly instead of
     * using its class's loader.
     */
    private static ClassLoader getClassLoader(Object receiver, String alternatePrefix) {
        ClassLoader classLoader;
        if (receiver instanceof ClassLoader) {
            classLoader = (ClassLoader) receiver;
        } else {
            Class<?> clazz = getClass(receiver);
            classLoader = clazz.getClassLoader();
        }
        // Keeps at most one wrapper per underlying loader. The weak map key and the WeakReference
        // value let both be collected, and a fresh wrapper is built when the old one has been
        // collected.
        synchronized (cache) {
            WeakReference<LocaleLookupClassLoader> old = cache.get(classLoader);
            LocaleLookupClassLoader curClassLoader = null;
            if (old != null) {
                curClassLoader = old.get();
            }
            if (old == null || curClassLoader == null) {
                curClassLoader = new LocaleLookupClassLoader(classLoader, alternatePrefix);
                cache.put(classLoader, new WeakReference<LocaleLookupClassLoader>(curClassLoader));
            }
            // Only the first non-null alternatePrefix is stored. A later call with a different
            // prefix does not replace it.
            if (curClassLoader.getPrefix() == null && alternatePrefix != null) {
                curClassLoader.setPrefix(alternatePrefix);
            }
            return curClassLoader;
        }
    }

    private static String getEnglishString(Object receiver, String bundleName, String key) {
        // Passes a null prefix, so the English lookup reuses whatever prefix the cached wrapper
        // already has.
        ClassLoader classLoader = getClassLoader(receiver, null);
        String result;
        try {
            ResourceBundle rb = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
            result = getMessage(key, rb);
        } catch (MissingResourceException ex) {
            result = getMissingBundleMessage(bundleName);
        }
        return result;
    }
    /**
     * Each MessageFormat pattern receives the text so far as {0} and the extra entry as {1}; the
     * actions step wraps the result of the explanation step. If either the key's entry or the
     * pattern is missing, that step is skipped and the text is left unchanged.
     */
    private static String getExtendedMessage(String key, ResourceBundle resourceBundle, String origString) {
        String eMsg = origString;
        try {
            String explanation = resourceBundle.getString(key + ".explanation");
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientExplanation"), eMsg, explanation);
        } catch (MissingResourceException ex) {
            ;
        }
        try {
            String action = resourceBundle.getString(key + ".useraction");
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientActions"), eMsg, action);
        } catch (MissingResourceException ex) {
            ;
        }
        return eMsg;
    }
    private static String getMessage(String key, ResourceBundle resourceBundle) {
        String result;
        try {
            String str = resourceBundle.getString(key);
            result = getExtendedMessage(key, resourceBundle, str);
        } catch (MissingResourceException ex) {
            checkForWrongKey(key, resourceBundle);
            // Produces, for example, "!foo!" for key "foo".
            result = MessageFormat.format(MISSING_KEY, key);
        }
        return result;
    }
    private static String getMissingBundleMessage(String bundleName) {
        return MessageFormat.format(MISSING_BUNDLE, bundleName);
    }
    public static String getString(Object receiver, String bundleName, String key, Locale loc) {
        return getString(receiver, bundleName, key, loc, null);
    }

    /**
     * Falls back to English only when the bundle itself fails to load. A key missing from a bundle
     * that did load returns "!key!" and does not reach the English lookup.
     */
    public static String getString(Object receiver, String bundleName, String key, Locale loc, String alternatePrefix) {
        String result = null;
        ClassLoader classLoader = getClassLoader(receiver, alternatePrefix);
        ResourceBundle resourceBundle = null;
        loc = getBestSupportedLocale(loc);
        try {
            resourceBundle = ResourceBundle.getBundle(bundleName, loc, classLoader);
            result = getMessage(key, resourceBundle);
        } catch (MissingResourceException ex) {
            ;
        }
        if (result == null) {
            result = getEnglishString(receiver, bundleName, key);
        }
        return result;
    }
    /**
     * Matches on language alone, taking the first supported locale in array order; for example,
     * pt_PT maps to the pt_BR entry, and de_AT maps to GERMAN. A null locale, or one with no
     * matching language, returns ENGLISH.
     */
    private static Locale getBestSupportedLocale(Locale locale) {
        if (locale != null) {
            for (Locale supportedLocale : SUPPORTED_LOCALES) {
                if (supportedLocale.getLanguage().equals(locale.getLanguage())) {
                    // pseudo-locale countries only match a supported locale with the same country
                    if ((locale.getCountry().equals("ZZ") || locale.getCountry().equals("AA") || locale.getCountry()
                            .equals("RR")) && !supportedLocale.getCountry().equals(locale.getCountry())) {
                        continue;
                    }
                    if (locale.getLanguage().equals("zh") == false) {
                        return supportedLocale;
                    }
                    String curCountry = locale.getCountry();
                    String supportedCountry = supportedLocale.getCountry();
                    // Chinese needs a country check: zh, zh_CN and zh_SG map to
                    // SIMPLIFIED_CHINESE, and zh_TW and zh_HK map to TRADITIONAL_CHINESE. Any
                    // other zh country, such as zh_MO, matches neither and ends at ENGLISH.
                    if ((curCountry.equals("") || curCountry.equals("SG") || curCountry.equals("CN"))
                            && supportedCountry.equals("CN")) {
                        return supportedLocale;
                    } else if ((curCountry.equals("TW") || curCountry.equals("HK")) && supportedCountry.equals("TW")) {
                        return supportedLocale;
                    }
                }
            }
        }
        return Locale.ENGLISH;
    }
    /**
     * Prevents instantiation, since every member is static.
     */
    private ClientMessages() {
    }
}
