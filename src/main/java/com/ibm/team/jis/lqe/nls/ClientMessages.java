package com.ibm.team.jis.lqe.nls;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * Static helpers that look up a message in the best supported locale and fall back to English.
 * They never return null: a missing bundle or key gives a marked string instead.
 */
public class ClientMessages
{
    /**
     * Requested locales are mapped onto this list, and any language not listed resolves to
     * English. The three "en" entries with countries zz, rr and aa are chosen only when the
     * request carries that same country; Locale stores countries in upper case, so "zz" compares
     * as "ZZ".
     */
    private static final Locale[] SUPPORTED_LOCALES = new Locale[] {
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
                                                        new Locale("en", "aa") };

    private final static String MISSING_BUNDLE = "!Missing bundle {0}!"; //$NON-NLS-1$
    private final static String MISSING_KEY = "!{0}!"; //$NON-NLS-1$
    
    /**
     * Keys are weak, and values are weak references, because each wrapper holds its key loader as
     * its parent. A strong value would keep the key alive and the entry would never be dropped.
     */
    private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>> cache = new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();
    
    // This method is used to check if any developer tries to use a wrong key in the given resource bundle
    private static void checkForWrongKey(String key, ResourceBundle resourceBundle)
    {
        String prefix = "_NoId.";
        boolean prefixExists = key.startsWith(prefix);
            
        // when the prefix is in use we expect the id after the marker.  If the prefix is not in use, we need to add
        // it
	String newKey = prefixExists ? key.substring(prefix.length()) : (prefix + key);
       
        // For _NoId. messages, we check whether the key with or without the prefix exists in the bundle.
        try
        {
            resourceBundle.getString(newKey);

            String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey);
            throw new RuntimeException(error);
        }
        catch (MissingResourceException e)
        {
            // the key you gave us was indeed mostly correct.
            return;
        }
    }

    /**
     * Accepts a Class or any instance; a null object throws NullPointerException here.
     */
    private static Class<?> getClass(Object object)
    {
        Class<?> clazz;
        if (object instanceof Class<?>) {
            clazz = (Class<?>) object;
        } else {
            clazz = object.getClass();
        }
        return clazz;
    }

    private static ClassLoader getClassLoader(Object object, String prefix)
    {
        ClassLoader classLoader;
        if (object instanceof ClassLoader) {
            classLoader = (ClassLoader) object;
        } else {
            Class<?> clazz = getClass(object);
            classLoader = clazz.getClassLoader();
        }
        
        // Lookup and insert happen under one lock so concurrent callers share a single wrapper per
        // loader.
        synchronized(cache) {
            WeakReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
            LocaleLookupClassLoader result = null;
            if (ref != null) {
                result = ref.get();
            }
            // The weak value can be cleared while its key is still present, so a new wrapper is
            // built in that case too.
            if (ref == null || result == null) {
                result = new LocaleLookupClassLoader(classLoader, prefix);
                cache.put(classLoader, new WeakReference<LocaleLookupClassLoader>(result));
            }
            // The first non-null prefix sticks to a wrapper. Later calls with a different prefix
            // for the same loader do not replace it.
            if (result.getPrefix() == null && prefix != null) {
                result.setPrefix(prefix);
            }
            return result;
        }
    }
    
    /**
     * Gets the string in English.  If not found, build an error message.
     * 
     * @param key
     *   the key of the message to get
     * 
     * @return
     *   the message, either real, BundleMissing or KeyMissing
     */
    private static String getEnglishString(Object object, String bundleName, String key)
    {
	String message;
        // A null prefix keeps whatever prefix earlier calls stored on the shared wrapper.
        ClassLoader classLoader = getClassLoader(object, null);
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
     * Wraps the message first with its explanation, then wraps that result with the user action. A
     * missing part, or a missing template for it, skips only that step.
     */
    private static String getExtendedMessage(String key, ResourceBundle resourceBundle, String origString) {
        String eMsg = origString;  
        try {
            String explanation = resourceBundle.getString(key+".explanation");
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientExplanation"), eMsg,  //$NON-NLS-1$
                    explanation);
        } catch (MissingResourceException e) {        
            // Do nothing
        }

        try {
            String userAction = resourceBundle.getString(key+".useraction");
            eMsg = MessageFormat.format(resourceBundle.getString("ErrorMessage.ClientActions"), eMsg,  //$NON-NLS-1$
                    userAction);
        } catch (MissingResourceException e) {
            // Do nothing
        }     
        
        return eMsg;
    }
    
    /*
     * Gets the message, with any explanation and user action, from the given bundle.
     */
    private static String getMessage(String key, ResourceBundle resourceBundle)
    {
	String message;
        try
        {
            message = getExtendedMessage(key, resourceBundle, resourceBundle.getString(key));            
        }
        catch (MissingResourceException e)
        {
            // A RuntimeException thrown here is not caught anywhere in this class and reaches the
            // caller of getString.
            checkForWrongKey(key, resourceBundle);
            message = MessageFormat.format(MISSING_KEY, key);
        }
        
	return message;
    }
    
    private static String getMissingBundleMessage(String bundleName)
    {
        return MessageFormat.format(MISSING_BUNDLE, bundleName);
    }
    
    public static String getString(Object object, String bundleName, String key, Locale locale)
    {
        return getString(object, bundleName, key, locale, null);
    }
    
    public static String getString(Object object, String bundleName, String key, Locale locale, String prefix) {
        String message = null;
        ClassLoader classLoader = getClassLoader(object, prefix);
        ResourceBundle resourceBundle = null;
        // The bundle is requested in a supported locale only; a null locale becomes English.
        locale = getBestSupportedLocale(locale);
        try
        { 
            resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
            message = getMessage(key, resourceBundle);
        }
        catch (MissingResourceException e)
        {
            // do nothing
        }

        // Only a missing bundle leaves message null. A missing key already produced "!key!" and
        // does not fall back to English.
        if (message == null)
        {
            // try in English
            message = getEnglishString(object, bundleName, key);
        }

        return message;
    }
    
    /**
     * Examples: zh with no country or zh_SG gives zh_CN, zh_HK gives zh_TW, pt_PT gives pt_BR,
     * fr_CA gives fr, en_US gives en, and en_ZZ gives en_ZZ. zh_MO matches no Chinese entry and
     * ends as English.
     */
    private static Locale getBestSupportedLocale(Locale in) {
        if (in != null) {
            for (Locale l : SUPPORTED_LOCALES) {
                if (l.getLanguage().equals(in.getLanguage())) {
                    // For countries ZZ, AA and RR the country must match exactly; for any other
                    // country only the language is compared.
                    if (!(in.getCountry().equals("ZZ") || 
                            in.getCountry().equals("AA") || 
                            in.getCountry().equals("RR")) 
                            || l.getCountry().equals(in.getCountry())) {
                        if (!in.getLanguage().equals("zh")) {
                            return l;
                        } else {
                            // need to handle special cases for Simplified and Traditional Chinese (no country is the same as SG, which is simplified)
                            String curCountry = in.getCountry();
                            String supportedCountry = l.getCountry();
                            // SIMPLIFIED_CHINESE is zh_CN and TRADITIONAL_CHINESE is zh_TW, so
                            // these country checks select between the two entries.
                            if ((curCountry.equals("") || curCountry.equals("SG") || curCountry.equals("CN")) && supportedCountry.equals("CN")) {
                                return l;
                            } else if ((curCountry.equals("TW") || curCountry.equals("HK")) && supportedCountry.equals("TW")) {
                                return l;
                            } 
                        }
                    }
                }
            }
        }
        return Locale.ENGLISH; // default in case the Locale we want to get closest match for is not in the supported list
    }

    // This class isn't meant to be instantiated
    private ClientMessages()
    {
    }
}
