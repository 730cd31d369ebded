/*
 * Resolves a message key to localized text and never returns null. The requested locale is first
 * narrowed to one entry of SUPPORTED_LOCALES. The bundle is then loaded through a cached
 * LocaleLookupClassLoader built for the receiver's class loader, and the text is extended with
 * optional explanation and user-action entries. If the bundle cannot be loaded in that locale, the
 * lookup is repeated in English, and missing bundles or keys become marker strings. A key that
 * exists only with the "_NoId." prefix toggled raises a RuntimeException instead of a marker.
 */
package com.ibm.team.integration.lqe.lib.utils.nls;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

public class ClientMessages {
	/**
	 * Order matters because getBestSupportedLocale returns the first language match. For example,
	 * en_US yields Locale.ENGLISH, not a pseudo entry, and pt_PT yields pt_BR. The Locale
	 * constructor uppercases countries, so "zz" is stored as "ZZ".
	 */
	private static final Locale[] SUPPORTED_LOCALES = {
		Locale.ENGLISH, // en
		Locale.GERMAN, // de
		Locale.JAPANESE, // ja
		Locale.SIMPLIFIED_CHINESE, // zh_CN
		Locale.TRADITIONAL_CHINESE, //zh_TW
		Locale.ITALIAN, // it
		Locale.FRENCH, // fr
		Locale.KOREAN, // ko
		new Locale("cs"), //$NON-NLS-1$
		new Locale("hu"), //$NON-NLS-1$
		new Locale("pl"), //$NON-NLS-1$
		new Locale("pt", "br"), //$NON-NLS-1$ //$NON-NLS-2$
		new Locale("ru"), //$NON-NLS-1$
		new Locale("tr"), //$NON-NLS-1$
		new Locale("es"), //$NON-NLS-1$
		new Locale("en", "zz"),
		new Locale("en", "rr"),
		new Locale("en", "aa")
	};

	/**
	 * {0} is replaced by the bundle name.
	 */
	private static final String MISSING_BUNDLE = "!Missing bundle {0}!"; //$NON-NLS-1$
	/**
	 * {0} is replaced by the missing key, for example "!Foo!".
	 */
	private static final String MISSING_KEY = "!{0}!"; //$NON-NLS-1$
	
	/**
	 * Keys are held weakly by WeakHashMap. The values are also weak, because each wrapper holds
	 * its parent loader as a strong reference and would otherwise keep its own key alive. A
	 * collected wrapper is simply recreated on the next lookup.
	 */
	private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>> cache =
		new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();

	/**
	 * Toggles the "_NoId." prefix, so "Foo" becomes "_NoId.Foo" and "_NoId.Foo" becomes "Foo". If
	 * the toggled key exists, the call throws. The RuntimeException is not a
	 * MissingResourceException, so it escapes the catch and the caller.
	 */
	private static void checkForWrongKey(String key, ResourceBundle resourceBundle) {
		String prefix = "_NoId."; //$NON-NLS-1$
		boolean prefixExists = key.startsWith(prefix);
		String newKey = prefixExists
			? key.substring(prefix.length())
			: new StringBuilder(String.valueOf(prefix)).append(key).toString();
		try {
			resourceBundle.getString(newKey);
			String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey); //$NON-NLS-1$
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			return;
		}
	}

	
	private static Class<?> getClass(Object object) {
		Class<?> clazz;
		if (object instanceof Class<?>) {
			clazz = (Class<?>)object;
		} else {
			clazz = object.getClass();
		}
		return clazz;
	}

	/**
	 * The receiver may be a ClassLoader, a Class, or any instance whose class supplies the loader.
	 */
	private static ClassLoader getClassLoader(Object object, String prefix) {
		ClassLoader classLoader;
		if (object instanceof ClassLoader) {
			classLoader = (ClassLoader)object;
		} else {
			Class<?> clazz = getClass(object);
			classLoader = clazz.getClassLoader();
		}
		
		// Lookup and insertion run under one lock, so concurrent callers share a single wrapper
		// per loader.
		synchronized (cache) {
			
			WeakReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
			LocaleLookupClassLoader result = null;
			if (ref != null) {
				result = ref.get();
			}
			// A reference whose wrapper was already collected is treated like no entry.
			if (ref == null || result == null) {
				result = new LocaleLookupClassLoader(classLoader, prefix);
				cache.put(classLoader, new WeakReference<LocaleLookupClassLoader>(result));
			}
			// Only the first non-null prefix sticks. A later, different prefix is ignored, while a
			// wrapper created with null, for example by getEnglishString, can still gain one.
			if (result.getPrefix() == null && prefix != null) {
				result.setPrefix(prefix);
			}
			
			return result;
		}
	}

	private static String getEnglishString(Object receiver, String bundleName, String key) {
		ClassLoader classLoader = getClassLoader(receiver, null);
		String message;
		try {
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH,
				classLoader);
			message = getMessage(key, resourceBundle);
		} catch (MissingResourceException e) {
			message = getMissingBundleMessage(bundleName);
		}
		return message;
	}

	/**
	 * Each step is independent. If "<key>.explanation" exists, ErrorMessage.ClientExplanation is
	 * formatted with {0}=text and {1}=explanation. The useraction step then wraps that result the
	 * same way. A missing entry or template skips its step.
	 */
	private static String getExtendedMessage(String key, ResourceBundle resourceBundle, String origString) {
		String eMsg = origString;
		try {
			String explanation = resourceBundle.getString(new StringBuilder(String.valueOf(key)).append(".explanation").toString());//$NON-NLS-1$
			eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientExplanation"), eMsg, explanation);//$NON-NLS-1$
		} catch (MissingResourceException e) {
		}
		try {
			String userAction = resourceBundle.getString(new StringBuilder(String.valueOf(key)).append(".useraction").toString());//$NON-NLS-1$
			eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientActions"), eMsg, userAction);//$NON-NLS-1$
		} catch (MissingResourceException e) {
		}
		return eMsg;
	}

	private static String getMessage(String key, ResourceBundle resourceBundle) {
		String message;
		try {
			message = getExtendedMessage(key, resourceBundle, resourceBundle.getString(key));
		} catch (MissingResourceException e) {
			checkForWrongKey(key, resourceBundle);
			message = MessageFormat.format(MISSING_KEY, key);
		}
		return message;
	}

	private static String getMissingBundleMessage(String bundleName) {
		return MessageFormat.format(MISSING_BUNDLE, bundleName);
	}

	public static String getString(Object receiver, String bundleName, String key, Locale locale) {
		return getString(receiver, bundleName, key, locale, null);
	}
	
	/**
	 * message stays null only when getBundle throws. A missing key in a loaded bundle already
	 * yields "!key!" and does not fall back to English.
	 */
	public static String getString(Object receiver, String bundleName, String key, Locale locale, String prefix) {
		String message = null;
		ClassLoader classLoader = getClassLoader(receiver, prefix);

		ResourceBundle resourceBundle = null;
		locale = getBestSupportedLocale(locale);
		try {
			resourceBundle = ResourceBundle.getBundle(bundleName, locale,
				classLoader);
			message = getMessage(key, resourceBundle);
		} catch (MissingResourceException e) {
		}
		if (message == null) {
			message = getEnglishString(receiver, bundleName, key);
		}
		return message;
	}

	/**
	 * Trace: zh, zh_SG and zh_CN map to zh_CN, and zh_TW and zh_HK map to zh_TW. Any other zh
	 * country matches neither zh entry and ends as English. en_ZZ matches only the en_ZZ entry. A
	 * null or unmatched locale gives English.
	 */
	private static Locale getBestSupportedLocale(Locale locale) {
		if (locale != null) {
			for (Locale supportedLocale : SUPPORTED_LOCALES) {
				if (supportedLocale.getLanguage().equals(locale.getLanguage()) &&
				    // Special case for the pseudo-translation countries: the country must match exactly
				    (!(locale.getCountry().equals("ZZ") || locale.getCountry().equals("AA") || locale.getCountry().equals("RR")) || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				     supportedLocale.getCountry().equals(locale.getCountry()))) {
				    // The two Chinese entries share the language "zh", so the region decides
				    // between them.
				    if (!locale.getLanguage().equals("zh")) { //$NON-NLS-1$
				        return supportedLocale;
				    } else {
				        String curCountry = locale.getCountry();
				        String supportedCountry = supportedLocale.getCountry();
				        if ((curCountry.equals("") || curCountry.equals("SG") || curCountry.equals("CN")) && supportedCountry.equals("CN")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				            return supportedLocale;
				        } else if ((curCountry.equals("TW") || curCountry.equals("HK")) && supportedCountry.equals("TW")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				            return supportedLocale;
				        }
				    }
				}
			}
		}
		return Locale.ENGLISH;
	}

	private ClientMessages() {
		// not intended to be instantiated
	}
	
	public static Locale[] getSupportedLocales() {
	    return SUPPORTED_LOCALES;
	}
}
