/*
 * Answers a GET with an RDF/XML root services document that advertises the application's SPARQL,
 * full-text search, setup and OAuth endpoints. doGet delegates to getRootServices, which looks for
 * an inbound auth configuration first in the config store registered in the servlet context and
 * then in temporary properties from the file configuration. getRootServicesFromConfigs then picks
 * a template by auth type: FULL_RS for JTS, with OAuth URLs from a discovery helper, and JSA_RS
 * for JSA and container auth. When no configured auth produces a document, a PARTIAL_RS document
 * without service endpoints is returned instead.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class RootServicesServlet extends AbstractServlet {
	private static final Log logger = LogFactory.getLog(RootServicesServlet.class
			.getName());
	private static final long serialVersionUID = 1L;
	/**
	 * Extra endpoints placed in the sd:Service block only when configuration data is cached; {0}
	 * is the base URI with its trailing slash, so "{0}sparql-unversioned" becomes the base URI
	 * followed by "sparql-unversioned".
	 */
	private static final String CONFIG_SCOPED_ENDPOINTS = 
	    "<lqe:variableConfigSparqlEndpoint rdf:resource=\"{0}sparql-variable-config\"/>\n" +
        "<lqe:variableConfigFtsEndpoint rdf:resource=\"{0}fts-variable-config\"/>\n" +
        "<lqe:unversionedSparqlEndpoint rdf:resource=\"{0}sparql-unversioned\"/>\n" +
        "<lqe:unversionedFtsEndpoint rdf:resource=\"{0}fts-unversioned\"/>\n";
    /**
     * Setup wizard descriptor link, used in JTS, JSA and partial documents; container auth passes
     * an empty string in its place.
     */
    private static final String SETUP_ENDPOINT = 
        "<jfs:setupWizardDescriptor rdf:resource=\"{0}setup-descriptor\"/>";
    /**
     * Arguments are {0} base URI, {1} config-scoped endpoints or empty, {2} app root URL used as
     * the OAuth domain, {3} setup descriptor or empty, and {4} product name; shared by JSA and
     * container auth.
     */
    private static final String JSA_RS = 
        "<?xml version=\"1.0\"?>\n" +
        "<rdf:Description rdf:about=\"{0}rootservices\"\n" +
        "xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\"\n" + 
        "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
        "xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\"\n" +
        "xmlns:fts=\"http://jazz.net/ns/fts#\"\n" +
        "xmlns:lqe=\"http://jazz.net/ns/lqe#\"\n" +
        "xmlns:sd=\"http://www.w3.org/ns/sparql-service-description#\"\n" + 
        "xmlns:oslc=\"http://open-services.net/ns/core#\"\n" +
        "xmlns:gc=\"http://jazz.net/ns/gc#\"\n" + 
        "xmlns:dc=\"http://purl.org/dc/terms/\">\n" +
        "<jd:service>\n" +
        "<sd:Service>\n" +
        "<fts:endpoint rdf:resource=\"{0}fts\"/>\n" +
        "<sd:endpoint rdf:resource=\"{0}sparql\"/>\n" +
        "{1}" +
        "</sd:Service>\n" +
        "</jd:service>\n" +
        "<jfs:oauthDomain>{2}</jfs:oauthDomain>\n" +
        "<jd:jsaSsoEnabled>true</jd:jsaSsoEnabled>\n" +
        "<gc:sdkConsumer>false</gc:sdkConsumer>\n" +
        "{3}\n" +
        "<oslc:publisher rdf:resource=\"{0}application-about\"/>\n" +
        "<lqe:whoami rdf:resource=\"{0}whoami\"/>\n" +
        "<dc:description>Rootservices resource for {4} application</dc:description>\n" + 
        "<dc:title>Rootservices resource for {4} application</dc:title>\n" +
        "</rdf:Description>";
    /**
     * Arguments are {0} base URI, {2} to {4} the OAuth request token, access token and user
     * authorization URLs, {5} comma-separated OAuth domains, {6} consumer key request URL, {7}
     * config-scoped endpoints, {8} setup descriptor and {9} product name.
     */
    private static final String FULL_RS = 
        "<?xml version=\"1.0\"?>\n" +
        "<rdf:Description rdf:about=\"{0}rootservices\"\n" +
        "xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\"\n" + 
        "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
        "xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\"\n" +
        "xmlns:fts=\"http://jazz.net/ns/fts#\"\n" +
        "xmlns:lqe=\"http://jazz.net/ns/lqe#\"\n" +
        "xmlns:sd=\"http://www.w3.org/ns/sparql-service-description#\"\n" + 
        "xmlns:oslc=\"http://open-services.net/ns/core#\"\n" +
        "xmlns:gc=\"http://jazz.net/ns/gc#\"\n" + 
        "xmlns:dc=\"http://purl.org/dc/terms/\">\n" +
        "<jd:service>\n" +
        "<sd:Service>\n" +
        "<fts:endpoint rdf:resource=\"{0}fts\"/>\n" +
        "<sd:endpoint rdf:resource=\"{0}sparql\"/>\n" +
        "{7}" +
        "</sd:Service>\n" +
        "</jd:service>\n" + 
        "<jd:jsaSsoEnabled>true</jd:jsaSsoEnabled>\n" +
        "<gc:sdkConsumer>false</gc:sdkConsumer>\n" +
        "{8}\n" +
        "<oslc:publisher rdf:resource=\"{0}application-about\"/>\n" +
        "<lqe:whoami rdf:resource=\"{0}whoami\"/>\n" +
        "<jfs:oauthRequestTokenUrl rdf:resource=\"{2}\"/>\n" +
        "<jfs:oauthAccessTokenUrl rdf:resource=\"{3}\"/>\n" +
        "<jfs:oauthUserAuthorizationUrl rdf:resource=\"{4}\"/>\n" +
        "<jfs:oauthDomain>{5}</jfs:oauthDomain>\n" +
        "<jfs:oauthRequestConsumerKeyUrl rdf:resource=\"{6}\" />\n" +
        "<dc:description>Rootservices resource for {9} application</dc:description>\n" +
        "<dc:title>Rootservices resource for {9} application</dc:title>\n" +
        "</rdf:Description>";
    /**
     * Fallback when no usable auth config exists: it has no sd:Service endpoints, no whoami and no
     * OAuth URLs; {0} base URI, {1} app root URL as OAuth domain, {2} setup descriptor, {3}
     * product name.
     */
    private static final String PARTIAL_RS = 
        "<?xml version=\"1.0\"?>\n" +
        "<rdf:Description rdf:about=\"{0}rootservices\"\n" +
        "xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\"\n" + 
        "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
        "xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\"\n" +
        "xmlns:sd=\"http://www.w3.org/ns/sparql-service-description#\"\n" + 
        "xmlns:oslc=\"http://open-services.net/ns/core#\"\n" +
        "xmlns:gc=\"http://jazz.net/ns/gc#\"\n" + 
        "xmlns:dc=\"http://purl.org/dc/terms/\">\n" +
        "<jd:jsaSsoEnabled>true</jd:jsaSsoEnabled>\n" +
        "<gc:sdkConsumer>false</gc:sdkConsumer>\n" +
        "{2}\n" +
        "<oslc:publisher rdf:resource=\"{0}application-about\"/>\n" +
        "<jfs:oauthDomain>{1}</jfs:oauthDomain>\n" +
        "<dc:description>Rootservices resource for {3} application</dc:description>\n" +
        "<dc:title>Rootservices resource for {3} Application</dc:title>\n" +
        "</rdf:Description>";
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Any failure while building or writing, including JSON errors wrapped as IOException and
		// crypto errors, goes to HttpErrorWriter; status and content type are set before the body
		// is written.
		try {
            String rs = getRootServices(request);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("Content-Type", "application/rdf+xml;charset=UTF-8");
			response.getWriter().write(rs);
		} catch (Exception e) {
			HttpErrorWriter.writeUnknownExceptionAsError(request, response, e, true);

		}

	}
	
	private String getRootServices(HttpServletRequest request) throws IOException, IllegalBlockSizeException, BadPaddingException {
		String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
		// Example: an app root ending in "/lqe" becomes a base URI ending in "/lqe/", so "{0}fts"
		// formats to that base followed by "fts"; without the slash the endpoint name would be
		// glued onto the last path segment.
		URI baseUri = URI.create(appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/"));
		ServletContext sc = this.getServletContext();
		IInboundAuthConfig inboundAuthConfig = null;
		// The store may be absent from the servlet context; then only the temporary file
		// configuration can supply auth.
		IKeyValueStore<ConfigStoreId> configStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		if (configStore != null) {
			logger.trace("config store is available");
			try {
				inboundAuthConfig = ConfigUtil.getInboundAuthConfig(configStore);
				// A stored but incomplete config counts as absent, so the temporary location gets
				// a chance.
				if (!AuthConfigHelper.isAuthConfigured(inboundAuthConfig)) {
					logger.trace("config store is available but auth is not configured");
					inboundAuthConfig = null;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		if (inboundAuthConfig == null) {
			//Auth was not found in the config store, so try to find it in our temp location.
			logger.trace("Auth config was not found, looking in temp location");
			// Temporary properties come from the file configuration held under "lqe.fileconfig"; a
			// non-empty map is used without an isAuthConfigured check here, because
			// getRootServicesFromConfigs checks it before choosing any template.
			Map<String, String> tempAuthParams = AuthConfigHelper.getTempAuthProperties((ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig"));
			if (!tempAuthParams.isEmpty()) {
				logger.trace("Getting auth config from temporary location");
				inboundAuthConfig = new InboundAuthConfig();
				AuthConfigHelper.populateConfig(inboundAuthConfig, tempAuthParams);
			} else {
				logger.trace("Second attempt to get auth config from store");
				// Reached only when the temporary properties are empty; it repeats the store read
				// with the same completeness check, and a missing store leaves auth null.
				if (configStore != null) {
					logger.trace("config store is available during second attempt");
					try {
						inboundAuthConfig = ConfigUtil.getInboundAuthConfig(configStore);
						if (!AuthConfigHelper.isAuthConfigured(inboundAuthConfig)) {
							logger.trace("auth is not configured during second attempt");					
							inboundAuthConfig = null;
						}
					} catch (JSONException e) {
						throw new IOException(e);
					}
				}
			}
		}
		logger.debug("auth config is " + ((inboundAuthConfig == null) ? "not available" : "available"));
		// configAware is true only when the provider exists in the context and its cache holds at
		// least one configuration; it decides whether CONFIG_SCOPED_ENDPOINTS are advertised.
		IConfigurationsProvider provider = (IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider");
		boolean configAware = false;
		if (provider != null) {
			configAware = provider.getCache().containsAnyConfiguration();
		}
		// The discovery helper from the context may be null; the setup descriptor is formatted
		// here against the base URI and passed in ready to embed.
		String rs = getRootServicesFromConfigs(appRootUrl, baseUri, (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper"), inboundAuthConfig, MessageFormat.format(SETUP_ENDPOINT, baseUri), configAware, SCUtil.getProductName(sc));
		// Null means there is no usable auth config, an unknown or null auth type, or a JTS config
		// lacking its root URL or discovery service.
		if (rs != null) {
			return rs;
		} else {
			return MessageFormat.format(PARTIAL_RS, baseUri, appRootUrl, MessageFormat.format(SETUP_ENDPOINT, baseUri), SCUtil.getProductName(sc));
		}
	}

	private static String getRootServicesFromConfigs(String appRootUrl, URI baseUri, IDiscoveryHelper dh, IInboundAuthConfig inboundAuthConfig, String setup, boolean configAware, String appName) throws IOException {
		// A null return here and on every other unhandled path makes the caller fall back to
		// PARTIAL_RS.
		if (inboundAuthConfig == null || !AuthConfigHelper.isAuthConfigured(inboundAuthConfig)) {
			return null;
		}
		String configScopedEndpoints = "";
        if (configAware) {
            configScopedEndpoints = MessageFormat.format(CONFIG_SCOPED_ENDPOINTS, baseUri);
        }
		IInboundAuthConfig.AuthType type = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);	
		if (type == null) {
			return null;
		} else if (type.equals(IInboundAuthConfig.AuthType.JTS)) {
			// JTS needs both the root URL and the discovery service; without either, no OAuth URLs
			// can be published and null is returned.
			if (inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL) != null && inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE) != null) {	
				// With no helper in the servlet context, one is built from the discovery service
				// URL; a helper taken from the context must be a JtsDiscoveryHelper for the casts
				// below to succeed.
				if (dh == null) {
					dh = new JtsDiscoveryHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE));
				}
				OAuthProviderProperties props = ((JtsDiscoveryHelper) dh).getOAuthProviderProperties();
				String oauthRequestConsumerKeyUrl = ((JtsDiscoveryHelper) dh).getJtsOAuthRequestConsumerKeyUrl();
				// Example: an app root ending in "/lqe" and a JTS root ending in "/jts" give both
				// URLs joined by a comma; the app root is used as given, without the slash added
				// for baseUri.
				String domains = MessageFormat.format("{0},{1}", appRootUrl, inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL));
				// Arguments line up with FULL_RS indices 0 to 9; the request-token, access-token
				// and user-authorization URLs come from the discovery helper's provider
				// properties.
				return MessageFormat.format(FULL_RS, baseUri, baseUri, props.requestTokenURL, props.accessTokenURL, props.userAuthorizationURL, domains, oauthRequestConsumerKeyUrl, configScopedEndpoints, setup, appName);
			}
			return null;
		} else if (type.equals(IInboundAuthConfig.AuthType.JSA)) {
			return MessageFormat.format(JSA_RS, baseUri, configScopedEndpoints, appRootUrl, setup, appName);
		} else if (type.equals(IInboundAuthConfig.AuthType.CONTAINER)) {
			// Container auth reuses the JSA template but leaves out the setup descriptor.
			return  MessageFormat.format(JSA_RS, baseUri, configScopedEndpoints, appRootUrl, "", appName);
		}
		// Any other auth type yields null, which makes the caller return the partial document.
		return null;
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET" };
	}

}
