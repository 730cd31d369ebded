package com.ibm.team.jis.lqe.web;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.SetupTrsServlet;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.RootServicesHelper;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Static helpers for response-locale negotiation, URL-safe Base64 round-tripping, deciding whether
 * a TRS URL's auth is delegated to JTS, and reporting setup state.
 */
public class LQEUtil {

	public static final Log logger = LogFactory.getLog(LQEUtil.class);

	// the first of these is used
	// as the fallback. if we cannot support your locale,
	// the fallback is returned to you
	private static final Locale[] SUPPORTED_LOCALES = { Locale.ENGLISH, Locale.GERMAN, Locale.JAPANESE,
			Locale.TRADITIONAL_CHINESE, Locale.ITALIAN, Locale.FRENCH, Locale.KOREAN, new Locale("zh"), // Simplified Chinese
			new Locale("cs"), /* Czech */
			new Locale("hu"), /* Hungarian */
			new Locale("pl"), /* Polish */
			new Locale("pt", "br"), /* Portuguese Brazil */
			new Locale("ru"), /* Russian */
			new Locale("es"), /* Spanish */
			new Locale("tr"), /* Turkish */
			/* pseudo-translated locales */
			new Locale("en", "zz"), /* en_ZZ */
			new Locale("en", "rr"), /* en_RR */
			new Locale("en", "aa"), /* en_AA */
	};

	public static String getResourcesPath(HttpServletRequest request) {
		return MessageFormat.format("{0}/resources/js", request.getContextPath());
	}

	/**
	 * An attribute set by setResponseLocale wins; otherwise the request's Accept-Language order is
	 * negotiated directly.
	 */
	public static Locale getResponseLocale(HttpServletRequest request) {
		Object localeProp = request.getAttribute("com.ibm.team.jis.lqe.responseLocale");
		if (localeProp != null && localeProp instanceof Locale)
			return (Locale) localeProp;
		return getFirstSupportedLocale(request.getLocales());
	}

	public static void setResponseLocale(ServletRequest request, ServletContext sc) {
		Configuration fileConfig = (Configuration) sc.getAttribute("lqe.fileconfig");
		if (fileConfig != null && fileConfig.containsKey("lqe.locale.override")) {
			String localeStr = fileConfig.getString("lqe.locale.override");
			// LocaleUtils.toLocale expects underscores, so "pt-BR" becomes "pt_BR". A malformed
			// value throws IllegalArgumentException, which is logged before falling back to the
			// browser locales.
			localeStr = localeStr.replace('-', '_');
			try {
				final Locale overrideLocale = LocaleUtils.toLocale(localeStr);
				List<Locale> locales = Collections.list(request.getLocales());
				// The override goes first so it wins when supported. If it is not supported, the
				// request's own locales are still tried before the English fallback.
				locales.add(0, overrideLocale);
				Locale bestLocale = getFirstSupportedLocale(Collections.enumeration(locales));
				request.setAttribute("com.ibm.team.jis.lqe.responseLocale", bestLocale);
				return;
			}
			catch (IllegalArgumentException e) {
				logger.error(MessageFormat.format(Messages.getServerString("LQEUtil.invalidLocaleOverride"), localeStr), e); //$NON-NLS-1$
			}
		}
		Locale bestLocale = getFirstSupportedLocale(request.getLocales());
		request.setAttribute("com.ibm.team.jis.lqe.responseLocale", bestLocale);
	}

	/**
	 * Returns the request's own locale, not the supported entry it matched, so "de_AT" comes back
	 * as "de_AT". A null or unmatched enumeration gives ENGLISH.
	 */
	public static Locale getFirstSupportedLocale(Enumeration<Locale> locales) {
		if (locales != null) {
			while (locales.hasMoreElements()) {
				Locale curLocale = locales.nextElement();
				for (Locale supportedLocale : SUPPORTED_LOCALES)
					if (localeMatches(curLocale, supportedLocale))
						return curLocale;
			}
		}
		return SUPPORTED_LOCALES[0];
	}

	/**
	 * Given a locale, try to return the supported dojo locale that best matches.
	 * 
	 * @param locale
	 */
	public static Locale getDojoLocale(Locale locale) {
		// Unlike getFirstSupportedLocale, this returns the supported entry itself, e.g. "zh_SG"
		// gives "zh" and "fr_CA" gives "fr".
		for (Locale supportedLocale : SUPPORTED_LOCALES)
			// try a very literal match
			if (localeMatches(locale, supportedLocale))
				return supportedLocale;
		return SUPPORTED_LOCALES[0];
	}

	private static boolean localeMatches(Locale requestLocale, Locale supportedLocale) {
		// The country is ignored except for pseudo locales and "zh". The Locale constructor
		// upper-cases countries, so the "zz" entries compare equal to "ZZ". A "zh_MO" request
		// matches nothing.
		if (supportedLocale.getLanguage().equals(requestLocale.getLanguage())) {
			// 1a) The Pseudo-Translated supported locales are very literal/specific
			// Support them only for exact matches
			if ((requestLocale.getCountry().equals("ZZ") || requestLocale.getCountry().equals("AA") || requestLocale.getCountry().equals("RR"))
					&& !supportedLocale.getCountry().equals(requestLocale.getCountry()))
				return false;

			// 1b) If requestLocale is "zh", better check that the country is a match
			// 1b.1) if requestLocale is "zh_SG" or "zh_CN", then that's best matched to supported "zh"
			// 1b.2) if requestLocale is "zh_HK" or "zh_TW", then that's best matched to supported "zh_TW"
			if (requestLocale.getLanguage().equals("zh")) {
				String requestCountry = requestLocale.getCountry();
				String supportedCountry = supportedLocale.getCountry();
				if ((requestCountry.equals("") || requestCountry.equals("SG") || requestCountry.equals("CN")) && supportedCountry.equals(""))
					return true;
				if ((requestCountry.equals("TW") || requestCountry.equals("HK")) && supportedCountry.equals("TW"))
					return true;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The complement for <code>decode()</code>.
	 */
	public static String encode(String input) throws UnsupportedEncodingException {
		// Uses the URL-safe alphabet without padding. decodeBase64 accepts both alphabets, so
		// decode() reverses this. The platform charset is harmless here because the output is
		// ASCII.
		byte[] encoded = Base64.encodeBase64URLSafe(input.getBytes("UTF-8"));
		return new String(encoded);
	}

	/**
	 * Used to decode stuff encoded by encode().
	 */
	public static String decode(String input) throws UnsupportedEncodingException {
		byte[] decoded = Base64.decodeBase64(input.getBytes("UTF-8"));
		return new String(decoded, "UTF-8");
	}

	public static String getJtsProxyRewritePattern(JtsDiscoveryHelper dh) throws IOException {
		// Appends a query with MessageFormat-style placeholders: {0} for the target URL and {1}
		// for the callback URI.
		return new StringBuilder(String.valueOf(dh.getJfamProxyUrl())).append("?url={0}&callback_uri={1}").toString();
	}

	/**
	 * This test needs to consider the JTS http config context roots, and not just the JTS oauth props. For instance, if JTS oauth props
	 * point at a given host, then we would delegate auth to JTS for a trsUrl on that host under "/ccm/resource/itemOid/"
	 * only under the JTS http context root "ccm". But suppose instead that the context root was "rtc". Then we would not delegate auth
	 * to JTS for the same trsUrl.
	 * 
	 * @param trsUrl
	 */
	public static boolean isAuthDelegatedToJTS(JtsDiscoveryHelper jtsDiscoveryHelper, Map<String, String> jtsProps, String trsUrl)
			throws IOException {
		Map<String, String> rootServicesMap = jtsDiscoveryHelper.getAppRootServicesMap();
		// Any context root that prefixes trsUrl is checked. Auth counts as delegated only when all
		// three OAuth URLs in its rootservices equal those stored in jtsProps.
		for (String contextRoot : rootServicesMap.keySet())
			if (trsUrl.startsWith(contextRoot)) {
				String rootservices = rootServicesMap.get(contextRoot);
				if (rootservices != null)
					try {
						// check that the oauth props in JTS rootservices equal the oauth
						// props stored by LQE

						Model rsModel = RootServicesHelper.getModelFromRootServices(rootservices);

						String reqTokenUrl = null;
						String authUrl = null;
						String accessTokenUrl = null;

						NodeIterator reqTokenIterator = rsModel.listObjectsOfProperty(rsModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
								"oauthRequestTokenUrl")); //$NON-NLS-1$
						// Only the first value of each property is used. An absent property leaves
						// null, which never equals a stored value.
						if (reqTokenIterator.hasNext())
							reqTokenUrl = reqTokenIterator.next().asResource().getURI();
						reqTokenIterator.close();

						NodeIterator userAuthIterator = rsModel.listObjectsOfProperty(rsModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
								"oauthUserAuthorizationUrl")); //$NON-NLS-1$
						if (userAuthIterator.hasNext())
							authUrl = userAuthIterator.next().asResource().getURI();
						userAuthIterator.close();

						NodeIterator accessTokenIterator = rsModel.listObjectsOfProperty(rsModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
								"oauthAccessTokenUrl")); //$NON-NLS-1$
						if (accessTokenIterator.hasNext())
							accessTokenUrl = accessTokenIterator.next().asResource().getURI();
						accessTokenIterator.close();

						// compare each now
						if (jtsProps.get("oAuth.requestTokenURL").equals(reqTokenUrl)
								&& jtsProps.get("oAuth.userAuthorizationURL").equals(authUrl)
								&& jtsProps.get("oAuth.accessTokenURL").equals(accessTokenUrl))
							return true;

					}
					catch (Exception e) {
						// an unreadable rootservices entry is treated as not delegated
					}
			}

		return false;
	}

	/**
	 * Reads the inbound auth mode from the LQE config store.
	 * 
	 * @throws JSONException
	 */
	public static IInboundAuthConfig.AuthType getAuthType(ServletContext sc) throws JSONException {
		IInboundAuthConfig inboundAuthConfig = com.ibm.team.jis.lqe.web.ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc,
				StoreIdFactory.Config));

		return inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
	}

	/**
	 * Whether a data source is present and the setup key has been stored in the config store.
	 */
	public static boolean isFinalized(ServletContext sc) {
		// Both a data source and the stored setup key are required.
		if (sc.getAttribute("lqe.jdbcDataSource") == null)
			return false;

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		try {
			KeyValuePair kvp = lqeConfigStore.get(SetupTrsServlet.SETUP_KEY);
			// A null pair, a missing key and a store error all read as not finalized.
			if (kvp != null)
				return true;
		}
		catch (KeyNotFoundException e) {
			return false;
		}
		catch (KeyValueStoreException e) {
			return false;
		}
		return false;
	}

	public static void logException(Throwable e) {
		logger.error("Exception thrown", e);  //$NON-NLS-1$
	}

}
