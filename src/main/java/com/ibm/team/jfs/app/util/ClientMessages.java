package com.ibm.team.jfs.app.util;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.eclipse.osgi.util.NLS;

/**
 * A class for multi-language handling of user messages.
 * 
 * If no locale is set in the request, the default system locale is used. If no
 * value in found in that locale, then English is used.
 */
public class ClientMessages {

    // formats for unresolved messages
    private static final String MISSING_BUNDLE = "!Missing bundle {0}!"; //$NON-NLS-1$
    /**
     * Formats an unresolved key, e.g. key "title" gives "!title!".
     */
    private static final String MISSING_KEY = "!{0}!"; //$NON-NLS-1$

    /**
     * Weak keys let an entry disappear once its class loader is collected. Soft values let the
     * wrapper be dropped under memory pressure.
     */
    private static Map<ClassLoader, SoftReference<LocaleLookupClassLoader>> cache;

    static {
        cache = new WeakHashMap<ClassLoader, SoftReference<LocaleLookupClassLoader>>();
    }

    private ClientMessages() {
        // not instantiated.
    }

    /**
     * Throws a RuntimeException when the toggled form of the key exists. For example, if "Foo" is
     * missing but "_NoId.Foo" is present, the error names "_NoId.Foo". Callers catch only
     * MissingResourceException, so this error reaches the getString caller.
     */
    private static void checkForWrongKey(String key, ResourceBundle resourceBundle) {
        String prefix = "_NoId."; //$NON-NLS-1$
        boolean prefixExists = key.startsWith(prefix);

        // toggle the prefix to see whether the key exists in the other form
        String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;

        try {
            resourceBundle.getString(newKey);

            String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey); //$NON-NLS-1$
            throw new RuntimeException(error);
        } catch (MissingResourceException e) {
            // no wrong key
        }
    }

    /**
     * Passing a Class uses it directly rather than the class of the Class object.
     */
    private static Class<?> getClass(Object object) {
        Class<?> clazz;
        if (object instanceof Class) {
            clazz = (Class<?>) object;
        } else {
            clazz = object.getClass();
        }
        return clazz;
    }

    /**
     * Accepts a ClassLoader, a Class, or any instance, whose class loader is then used.
     */
    private static ClassLoader getClassLoader(Object object, String prefix) {
        ClassLoader classLoader;
        if (object instanceof ClassLoader) {
            classLoader = (ClassLoader) object;
        } else {
            Class<?> clazz = getClass(object);
            classLoader = clazz.getClassLoader();
        }
        // get/set cached LocaleLookupClassLoader
        synchronized (cache) {
            SoftReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
            LocaleLookupClassLoader result = null;
            if (ref != null) {
                result = ref.get();
            }
            // The soft reference may have been cleared by the garbage collector, so the wrapper is
            // rebuilt on demand.
            if (ref == null || result == null) {
                result = new LocaleLookupClassLoader(classLoader, prefix);
                cache.put(classLoader, new SoftReference<ClientMessages.LocaleLookupClassLoader>(result));
            }
            // One wrapper is shared by every caller with the same class loader, so a non-null
            // prefix replaces the stored one for all of them. A null prefix, as passed by
            // getEnglishString, never clears a stored prefix.
            if (result.getPrefix() == null && prefix != null
                    || (result.getPrefix() != null && prefix != null && !result.getPrefix().equals(prefix))) {
                // prefix discrepancy, use new one. Last prefix win.
                result.setPrefix(prefix);
            }
            return result;
        }
    }

    private static Enumeration<Locale> getDefaultLocales() {
        Locale locale = Locale.getDefault();
        Set<Locale> singleton = Collections.singleton(locale);
        return Collections.enumeration(singleton);
    }

    private static String getEnglishString(Object receiver, String bundleName, String key) {
        String message;
        ClassLoader classLoader = getClassLoader(receiver, null);
        try {
            // Yields the missing-bundle text when no English or base bundle exists.
            ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
            message = getMessage(key, resourceBundle);
        } catch (MissingResourceException e) {
            message = getMissingBundleMessage(bundleName);
        }
        return message;
    }

    /**
     * Extract HttpServletRequest from the specified httpRequest and extract
     * Locale enumeration from the HttpServletRequest object, or return system
     * default locale if that cannot be found.
     * 
     * @param httpRequest
     *            The request, may be null.
     * @return Enumeration of locales.
     */
    public static Enumeration<Locale> getLocales(HttpRequest httpRequest) {
        // The servlet request is only found if it was stored under this parameter name; otherwise
        // the result is null and the default locale applies.
        HttpServletRequest request = httpRequest == null ? null
                : (HttpServletRequest) httpRequest.getParams().getParameter("com.ibm.team.jfs.servlet.request"); //$NON-NLS-1$
        return getLocales(request);
    }

    /**
     * Extract Locale enumeration from the specified HttpServletRequest object
     * or return system default locale if that cannot be found.
     * 
     * @param request
     *            The servlet request, may be null.
     * @return Enumeration of locales.
     */
    public static Enumeration<Locale> getLocales(HttpServletRequest request) {
        if (request == null) {
            return getDefaultLocales();
        }
        Enumeration<Locale> locales = request.getLocales();
        if (locales == null) {
            return getDefaultLocales();
        }
        Locale fLocale = locales.nextElement();
        if (!isSet(fLocale)) {
            return getDefaultLocales();
        }
        // The first element was consumed by nextElement above, so a fresh enumeration is returned
        // so that callers see every locale, including the first.
        return request.getLocales();
    }

    private static boolean isSet(Locale locale) {
        // A locale with an empty language counts as unset, and the system default is used instead.
        return !locale.getLanguage().isEmpty();
    }

    private static String getMessage(String key, ResourceBundle resourceBundle) {
        String message;
        try {
            message = resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            checkForWrongKey(key, resourceBundle);
            message = NLS.bind(MISSING_KEY, key);
        }
        return message;
    }

    private static String getMissingBundleMessage(String bundleName) {
        return NLS.bind(MISSING_BUNDLE, bundleName);
    }

    /**
     * Get the specified localized message.
     * 
     * @param receiver
     *            Typically <code>this</code> of receiving object or its Class.
     * @param bundleName
     *            Name of bundle where message is found.
     * @param key
     *            Message key.
     * @param request
     *            The request
     * @return The specified localized message.
     */
    public static String getString(Object receiver, String bundleName, String key, HttpRequest request) {
        // Arguments are checked here before the locales are resolved from the request.
        if (receiver == null) {
            throw new IllegalArgumentException("receiver must not be null"); //$NON-NLS-1$
        }
        if (bundleName == null) {
            throw new IllegalArgumentException("bundleName must not be null"); //$NON-NLS-1$
        }
        if (key == null) {
            throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
        }
        Enumeration<Locale> locales = getLocales(request);
        return getString(receiver, bundleName, key, locales);
    }

    /**
     * Get the specified localized message from an HttpServletRequest with fall
     * back to English message.
     * 
     * @param request
     *            Httpservletrequest object.
     * @param receiver
     *            Typically <code>this</code> of receiving object or its Class.
     * @param bundleName
     *            Name of bundle where message is found.
     * @param key
     *            Message key.
     * @return The specified localized message.
     */
    public static String getString(HttpServletRequest request, Object receiver, String bundleName, String key) {
        if (receiver == null) {
            throw new IllegalArgumentException("receiver must not be null"); //$NON-NLS-1$
        }
        if (bundleName == null) {
            throw new IllegalArgumentException("bundleName must not be null"); //$NON-NLS-1$
        }
        if (key == null) {
            throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
        }
        Enumeration<Locale> locales = getLocales(request);
        return getString(receiver, bundleName, key, locales);
    }

    /**
     * Get the specified localized message with fall back to English message.
     * 
     * @param receiver
     *            Typically <code>this</code> of receiving object or its Class.
     * @param bundleName
     *            Name of bundle where message is found.
     * @param key
     *            Message key.
     * @param locales
     *            Enumeration of locales.
     * @return The specified localized message.
     */
    public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales) {
        return getString(receiver, bundleName, key, locales, null);
    }

    /**
     * Get the specified localized message with fall back to English message.
     * 
     * @param receiver
     *            Typically <code>this</code> of receiving object or its Class.
     * @param bundleName
     *            Name of bundle where message is found.
     * @param key
     *            Message key.
     * @param locales
     *            Enumeration of locales.
     * @param prefix
     *            A prefix string to be used for looking up bundle names.
     * @return The specified localized message.
     */
    public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales,
            String prefix) {
        String message = null;
        ClassLoader classLoader = getClassLoader(receiver, prefix);
        ResourceBundle resourceBundle = null;
        // A null enumeration means the system default locale only.
        if (locales == null) {
            locales = getDefaultLocales();
        }
        // getMessage never returns null; it returns the "!key!" form when the key is missing. So
        // the first locale whose bundle loads ends the loop, even when the key is absent there.
        // The enumeration is consumed and cannot be reused by the caller.
        while (message == null && locales.hasMoreElements()) {
            Locale locale = locales.nextElement();
            try {
                resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
                message = getMessage(key, resourceBundle);
            } catch (MissingResourceException e) {
                // no message
            }
        }

        // English is used only when no locale produced a bundle at all.
        if (message == null) {
            message = getEnglishString(receiver, bundleName, key);
        }
        return message;
    }

    private static class LocaleLookupClassLoader extends ClassLoader {

        private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
        private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$

        private String prefix = null;

        LocaleLookupClassLoader(ClassLoader parent, String prefix) {
            super(parent);
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public URL getResource(String resName) {
            // Lookup order is the name as given, then the base ".properties" form in place of
            // "_en.properties", then the slash-to-dot name, then the prefixed dotted name, each
            // with the same fallback. For example, "a/b/msg_en.properties" is tried as
            // "a/b/msg.properties", then "a.b.msg_en.properties", then "a.b.msg.properties".
            URL resource = super.getResource(resName);
            if (resource == null) {
                // A missing English file falls back to the unsuffixed base file.
                String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                if (newResourceName != null) {
                    resource = super.getResource(newResourceName);
                }
            }
            if (resource == null) {
                String newResourceName = resName.replace('/', '.');
                resource = super.getResource(newResourceName);
                if (resource == null) {
                    newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                    if (newResourceName != null) {
                        resource = super.getResource(newResourceName);
                    }
                }
            }
            if (resource == null && prefix != null) {
                // Only the dotted name is prefixed, e.g. prefix "p." with "a/b/msg.properties"
                // gives "p.a.b.msg.properties".
                String newResourceName = prefix + resName.replace('/', '.');
                resource = super.getResource(newResourceName);
                if (resource == null) {
                    newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                    if (newResourceName != null) {
                        resource = super.getResource(newResourceName);
                    }
                }
            }
            return resource;
        }

        /**
         * Returns null when resName is null or does not end with suffix, so callers skip the extra
         * lookup.
         */
        private String checkAndStripSuffix(String resName, String suffix, String newSuffix) {
            String newResourceName = null;
            if (resName != null && resName.endsWith(suffix)) {
                String withoutSuffix = resName.substring(0, resName.length() - suffix.length());
                newResourceName = withoutSuffix + newSuffix;
            }
            return newResourceName;
        }

    }

}
