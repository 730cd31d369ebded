package com.ibm.team.integration.lqe.lib.foundation.nls;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    /**
     * Scanned in order and the first language match wins, so plain English must stay ahead of the
     * en_ZZ, en_RR and en_AA entries. The Locale constructor upper-cases countries, giving BR, ZZ,
     * RR and AA.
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

    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.foundation.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded once for the default locale when the class initializes; a missing bundle fails class
     * initialization rather than a single lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * Looks up a message in the resource bundle corresponding with the system
     * default locale.
     *
     * @param key
     *            the message key that needs to be resolved.
     * @return the message value or the key enclosed in '!' if the key was not
     *         present in the bundle.
     */
    public static String getString(final String key) {
        String value;
        try {
            value = RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key yields "!key!", so untranslated text shows up instead of failing the
            // caller.
            value = new StringBuilder().append('!').append(key).append('!')
                    .toString();
        }
        return value;
    }

    /**
     * Looks up a message in the resource bundle of the specified client
     * locale.
     *
     * @param key
     *            the message key that needs to be resolved.
     * @param clientLocale
     *            the locale of the client.
     * @return the message value or the key enclosed in '!' if the key was not
     *         present in the bundle.
     */
    public static String getClientString(final String key,
            Locale clientLocale) {
        // A null or unlisted locale resolves to English before the bundle is loaded.
        clientLocale = getBestSupportedLocale(clientLocale);
        String value;
        try {
            final ResourceBundle resourceBundle = ResourceBundle.getBundle(
                    BUNDLE_NAME, clientLocale);
            value = resourceBundle.getString(key);
        } catch (final MissingResourceException e) {
            // Also reached when getBundle finds no bundle for the chosen locale.
            value = new StringBuilder().append('!').append(key).append('!')
                    .toString();
        }
        return value;
    }

    /**
     * Maps a client locale to an entry of SUPPORTED_LOCALES. Chinese picks by country: none, SG or
     * CN give zh_CN; TW or HK give zh_TW; any other Chinese country ends in English, as does any
     * unlisted language.
     */
    private static Locale getBestSupportedLocale(final Locale curLocale) {
        if (curLocale != null) {
            for (final Locale supportedLocale : SUPPORTED_LOCALES) {
                if (supportedLocale.getLanguage().equals(
                        curLocale.getLanguage())) {
                    // The countries ZZ, AA and RR only match a supported locale with the same country
                    if ((!curLocale.getCountry().equals("ZZ") //$NON-NLS-1$
                            && !curLocale.getCountry().equals("AA") //$NON-NLS-1$
                            && !curLocale.getCountry().equals("RR")) //$NON-NLS-1$
                            || supportedLocale.getCountry().equals(
                                    curLocale.getCountry())) {

                        if (curLocale.getLanguage().equals("zh")) { //$NON-NLS-1$
                            final String curCountry = curLocale.getCountry();
                            final String supportedCountry = supportedLocale
                                    .getCountry();
                            if ((curCountry.equals("") //$NON-NLS-1$
                                    || curCountry.equals("SG") //$NON-NLS-1$
                            || curCountry.equals("CN")) //$NON-NLS-1$
                            && supportedCountry.equals("CN")) { //$NON-NLS-1$
                                return supportedLocale;
                            }

                            if ((curCountry.equals("TW") //$NON-NLS-1$
                                    || curCountry.equals("HK")) //$NON-NLS-1$
                                    && supportedCountry.equals("TW")) { //$NON-NLS-1$
                                return supportedLocale;
                            }
                        } else {
                            return supportedLocale;
                        }
                    }
                }
            }
        }
        return Locale.ENGLISH;
    }

    private Messages() {
    }
}
