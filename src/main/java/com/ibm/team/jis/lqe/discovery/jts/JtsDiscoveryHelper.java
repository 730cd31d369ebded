/*
 * Turns the discovery document into answers: the TRS feeds, the applications with their context
 * roots and rootservices URLs, the root of the authentication server, and single service URLs such
 * as the mailer, proxy, home page and current-user service. Every public method starts from
 * getDiscoveryModel or getRootServicesModel, and both fetch over HTTP through read. Nothing is
 * cached, so one public call may fetch the discovery document several times: getRootServicesModel
 * reads it in getJtsRoot and again in getJtsRootServicesUrl. The only state is the discovery URL
 * given at construction. Lookups go through servicesOfType, which finds subjects with an rdf:type,
 * and value, which reads one property of one subject as text.
 */
package com.ibm.team.jis.lqe.discovery.jts;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;

/**
 * Reads the discovery document of the authentication server (the JTS) and the rootservices
 * documents it points to.
 * <p>
 * The discovery document is RDF. Each service in it is a resource typed with the kind of service
 * (<code>jd:Application</code>, a mailer, a TRS provider...) whose <code>jd:service</code>
 * property is its URL. An application has a <code>jd:contextRoot</code> and may name its
 * rootservices document with <code>jd:rootServices</code>; otherwise that is
 * <code>&lt;contextRoot&gt;/rootservices</code>. The authentication server itself is the
 * application whose context root holds the discovery service. A TRS provider gives its feed as
 * <code>jd:service</code>, with <code>dcterms:title</code>, <code>dcterms:description</code>,
 * <code>dcterms:type</code>, <code>oslc:publisher</code>, the access context list
 * (<code>acc:accessContextList</code>), the diagnostic feed (<code>trs:diagnostic</code>),
 * <code>jd:visibility jd:public</code> for feeds everyone may read, and
 * <code>jd:preferred false</code> for feeds not to register by default.
 * <p>
 * Every call reads the documents anew with the administrative HTTP client, so changes on the
 * server show at once.
 */
public class JtsDiscoveryHelper implements IDiscoveryHelper {

    public static final String JD = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
    public static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
    public static final String FOUNDATION = "http://jazz.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
    public static final String DCTERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

    /** Types of the services read from the discovery document. */
    public static final String TYPE_APPLICATION = JD + "Application"; //$NON-NLS-1$
    public static final String TYPE_TRS_PROVIDER = "http://jazz.net/ns/trs#TrackedResourceSetProvider"; //$NON-NLS-1$
    public static final String TYPE_MAILER = FOUNDATION + "Mailer"; //$NON-NLS-1$
    public static final String TYPE_PROXY = FOUNDATION + "Proxy"; //$NON-NLS-1$
    public static final String TYPE_CURRENT_USER = FOUNDATION + "CurrentUser"; //$NON-NLS-1$
    public static final String TYPE_JTS_HOME = "http://jazz.net/ns/ui/entry#JazzTeamServerHome"; //$NON-NLS-1$

    private static final String PROP_ACL = "http://open-services.net/ns/core/acc#accessContextList"; //$NON-NLS-1$
    private static final String PROP_DIAGNOSTIC = "http://jazz.net/ns/trs#diagnostic"; //$NON-NLS-1$
    private static final String PROP_PUBLISHER = "http://open-services.net/ns/core#publisher"; //$NON-NLS-1$
    private static final String VISIBILITY_PUBLIC = JD + "public"; //$NON-NLS-1$

    /**
     * Never null or empty, as the constructor checks. getJtsRoot matches it against the context
     * roots and otherwise falls back to its parent path.
     */
    private final String discoveryServiceUrl;

    public JtsDiscoveryHelper(String discoveryServiceUrl) {
        if (discoveryServiceUrl == null || discoveryServiceUrl.isEmpty()) {
            throw new IllegalArgumentException("discoveryServiceUrl must not be null or empty"); //$NON-NLS-1$
        }
        this.discoveryServiceUrl = discoveryServiceUrl;
    }

    public String getDiscoveryServiceUrl() {
        return discoveryServiceUrl;
    }

    // ------------------------------------------------------------------ IDiscoveryHelper

    @Override
    public Map<String, TRSProvider> getTrackedResourceSetProviders() throws IOException {
        Model model = getDiscoveryModel();
        Map<String, TRSProvider> providers = new LinkedHashMap<String, TRSProvider>();
        // Each provider is keyed by its feed URL. If a later provider has the same URL, it
        // replaces the earlier value, and LinkedHashMap keeps the key in its first position.
        for (Resource r : servicesOfType(model, TYPE_TRS_PROVIDER)) {
            String url = value(r, JD + "service"); //$NON-NLS-1$
            // Without jd:service, the provider resource's own URI serves as the feed URL. A
            // blank-node provider has neither and is skipped at the next check.
            if (url == null) {
                url = r.getURI();
            }
            if (url == null) {
                continue;
            }
            // An absent jd:preferred means preferred. Otherwise only text that
            // Boolean.parseBoolean reads as true ("true" in any case) keeps it preferred, so
            // "false", "no" and "0" all make it not preferred.
            String preferred = value(r, JD + "preferred"); //$NON-NLS-1$
            // Public access holds only when jd:visibility equals the jd:public URI as text. value
            // returns URIs and literals alike as text, so a literal with that text also counts.
            providers.put(url, new TRSProvider(url,
                    value(r, DCTERMS + "title"), //$NON-NLS-1$
                    value(r, DCTERMS + "type"), //$NON-NLS-1$
                    value(r, DCTERMS + "description"), //$NON-NLS-1$
                    value(r, PROP_PUBLISHER),
                    value(r, PROP_ACL),
                    value(r, PROP_DIAGNOSTIC),
                    VISIBILITY_PUBLIC.equals(value(r, JD + "visibility")), //$NON-NLS-1$
                    preferred == null || Boolean.parseBoolean(preferred)));
        }
        return providers;
    }

    @Override
    public Map<String, TRSProvider> getPreferredTrackedResourceSetProviders() throws IOException {
        // Filters the full map in its own order, so the result has a subset of the same keys, in
        // the same order, as getTrackedResourceSetProviders.
        Map<String, TRSProvider> preferred = new LinkedHashMap<String, TRSProvider>();
        for (Map.Entry<String, TRSProvider> e : getTrackedResourceSetProviders().entrySet()) {
            if (e.getValue().isPreferred()) {
                preferred.put(e.getKey(), e.getValue());
            }
        }
        return preferred;
    }

    @Override
    public boolean isTrsInDiscovery(String trsUrl) throws IOException {
        // Exact key match: the URL must equal the announced feed URL character for character,
        // including any trailing slash.
        return getTrackedResourceSetProviders().containsKey(trsUrl);
    }

    /**
     * @return the service that answers with the URI of the user making the request
     */
    @Override
    public String getCurrentUserServiceUrl() throws IOException {
        String url = getServiceUrl(getDiscoveryModel(), TYPE_CURRENT_USER);
        return url != null ? url : getJtsRoot() + "/whoami"; //$NON-NLS-1$
    }

    // ------------------------------------------------------------------ applications

    /**
     * @return the context roots (root URLs) of all applications in the discovery document
     */
    public List<String> getAppContextRoots() throws IOException {
        // Keys come from getAppRootServicesMap, so they have no trailing slash and keep that map's
        // order.
        return new ArrayList<String>(getAppRootServicesMap().keySet());
    }

    /**
     * @return for each application its context root and its rootservices URL
     */
    public Map<String, String> getAppRootServicesMap() throws IOException {
        Model model = getDiscoveryModel();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Resource app : servicesOfType(model, TYPE_APPLICATION)) {
            String contextRoot = value(app, JD + "contextRoot"); //$NON-NLS-1$
            // Applications without a context root are left out, since neither the map key nor the
            // default rootservices URL can be built for them.
            if (contextRoot == null) {
                continue;
            }
            contextRoot = stripSlash(contextRoot);
            String rootServices = value(app, JD + "rootServices"); //$NON-NLS-1$
            map.put(contextRoot, rootServices != null ? rootServices : contextRoot + "/rootservices"); //$NON-NLS-1$
        }
        return map;
    }

    /**
     * @return the root URL of the authentication server: the application whose context root
     *         holds the discovery service, else the parent of the discovery service URL
     */
    public String getJtsRoot() throws IOException {
        String best = null;
        for (String contextRoot : getAppRootServicesMap().keySet()) {
            if (discoveryServiceUrl.startsWith(contextRoot + "/") //$NON-NLS-1$
                    && (best == null || contextRoot.length() > best.length())) {
                best = contextRoot;
            }
        }
        if (best != null) {
            return best;
        }
        String url = stripSlash(discoveryServiceUrl);
        int slash = url.lastIndexOf('/');
        return slash > url.indexOf("//") + 1 ? url.substring(0, slash) : url; //$NON-NLS-1$
    }

    /**
     * @return the URL of the authentication server's rootservices document
     */
    public String getJtsRootServicesUrl() throws IOException {
        String root = getJtsRoot();
        // The root is a key of the map only when an application matched. A root from the fallback
        // path may not be a key, and then the default /rootservices path applies.
        String rootServices = getAppRootServicesMap().get(root);
        return rootServices != null ? rootServices : root + "/rootservices"; //$NON-NLS-1$
    }

    /**
     * @param rootServices the rootservices URL of a server
     * @return the root URL of the services of that server
     */
    public String getJtsServiceRoot(String rootServices) throws IOException {
        // A null rootservices URL falls back to the authentication server's root, which reads the
        // discovery document.
        if (rootServices == null) {
            return getJtsRoot();
        }
        String url = stripSlash(rootServices);
        if (url.endsWith("/rootservices")) { //$NON-NLS-1$
            return url.substring(0, url.length() - "/rootservices".length()); //$NON-NLS-1$
        }
        return url;
    }

    // ------------------------------------------------------------------ OAuth

    /**
     * @return the OAuth 1.0a URLs from the authentication server's rootservices document
     */
    public OAuthProviderProperties getOAuthProviderProperties() throws IOException {
        Model rs = getRootServicesModel();
        String requestToken = rootServicesValue(rs, "oauthRequestTokenUrl"); //$NON-NLS-1$
        String userAuthorization = rootServicesValue(rs, "oauthUserAuthorizationUrl"); //$NON-NLS-1$
        String accessToken = rootServicesValue(rs, "oauthAccessTokenUrl"); //$NON-NLS-1$
        // All three URLs are required. Building the message resolves the rootservices URL again,
        // which fetches the discovery document once more.
        if (requestToken == null || userAuthorization == null || accessToken == null) {
            throw new IOException(MessageFormat.format("The rootservices document {0} does not name the OAuth URLs", //$NON-NLS-1$
                    getJtsRootServicesUrl()));
        }
        return new OAuthProviderProperties(requestToken, userAuthorization, accessToken);
    }

    /**
     * @return the URL at which a consumer key is requested, from the rootservices document
     */
    public String getJtsOAuthRequestConsumerKeyUrl() throws IOException {
        // null when neither the jfs nor the foundation namespace names the property.
        return rootServicesValue(getRootServicesModel(), "oauthRequestConsumerKeyUrl"); //$NON-NLS-1$
    }

    /**
     * @return the JAuth service that confirms a consumer's access token, from the discovery document, or
     *         <code>null</code>
     */
    public String getJauthCheckAuthUrl() throws IOException {
        // Looks in the discovery document, not the rootservices document, with the same
        // jfs-then-foundation property lookup.
        return rootServicesValue(getDiscoveryModel(), "jauthCheckAuthUrl"); //$NON-NLS-1$
    }

    // ------------------------------------------------------------------ other services

    /**
     * @return the home page of the authentication server
     */
    public String getJtsHomeServiceUrl() throws IOException {
        String url = getServiceUrl(getDiscoveryModel(), TYPE_JTS_HOME);
        // Falls back to the server root when discovery names no home page.
        return url != null ? url : getJtsRoot();
    }

    /**
     * @return the proxy through which requests to friends are sent, or <code>null</code>
     */
    public String getJfamProxyUrl() throws IOException {
        return getServiceUrl(getDiscoveryModel(), TYPE_PROXY);
    }

    /**
     * @return the mail service of the authentication server
     * @throws IOException if the discovery document names none
     */
    public String getMailerServiceUrl() throws IOException {
        String url = getServiceUrl(getDiscoveryModel(), TYPE_MAILER);
        // Unlike the proxy, which may be absent and give null, a missing mail service is an error
        // for callers.
        if (url == null) {
            throw new IOException(MessageFormat.format("The discovery service {0} names no mail service", //$NON-NLS-1$
                    discoveryServiceUrl));
        }
        return url;
    }

    // ------------------------------------------------------------------ reading

    protected Model getDiscoveryModel() throws IOException {
        return read(discoveryServiceUrl);
    }

    protected Model getRootServicesModel() throws IOException {
        // The rootservices URL is resolved from discovery first, so reading it costs discovery
        // fetches before the rootservices fetch.
        return read(getJtsRootServicesUrl());
    }

    /**
     * Reads an RDF document with the administrative client.
     */
    protected Model read(String url) throws IOException {
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on a malformed URL. It is wrapped so
            // callers only deal with IOException.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        HttpGet get = new HttpGet(uri.toString());
        get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
        // A URL without an explicit port gives port -1, which HttpHost takes as the scheme's
        // default port.
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        return HttpClientManager.getAdminHttpClient().execute(host, get, new RDFModelResponseHandler(url));
    }

    private static List<Resource> servicesOfType(Model model, String type) {
        List<Resource> result = new ArrayList<Resource>();
        // Finds subjects that carry exactly this rdf:type, in the order Jena lists them. The
        // iterator is closed in finally even if collecting fails.
        ResIterator it = model.listSubjectsWithProperty(RDF.type, model.createResource(type));
        try {
            while (it.hasNext()) {
                result.add(it.next());
            }
        } finally {
            it.close();
        }
        return result;
    }

    private static String getServiceUrl(Model model, String type) {
        // The first typed service that has a jd:service wins. Services of that type without one
        // are passed over, and null means none has it.
        for (Resource r : servicesOfType(model, type)) {
            String url = value(r, JD + "service"); //$NON-NLS-1$
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /**
     * @return the URI or literal text of the first value of the property, or <code>null</code>
     */
    static String value(Resource r, String property) {
        // When a property has several values, Jena's getProperty returns only one of them, so
        // value gives just that one.
        Statement s = r.getProperty(r.getModel().createProperty(property));
        return s == null ? null : text(s.getObject());
    }

    private static String text(RDFNode n) {
        if (n.isURIResource()) {
            return n.asResource().getURI();
        }
        if (n.isLiteral()) {
            return n.asLiteral().getLexicalForm();
        }
        // Blank nodes give null, so a property that points to a blank node reads as absent.
        return null;
    }

    /**
     * Reads a property of the rootservices document, in the jfs or foundation namespace.
     */
    private static String rootServicesValue(Model model, String localName) {
        // jfs is tried before foundation, so a jfs value wins when both exist. The property is
        // matched on any subject in the model.
        for (String ns : new String[] { JFS, FOUNDATION }) {
            Property p = model.createProperty(ns, localName);
            com.hp.hpl.jena.rdf.model.NodeIterator it = model.listObjectsOfProperty(p);
            try {
                if (it.hasNext()) {
                    return text(it.next());
                }
            } finally {
                it.close();
            }
        }
        return null;
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s; //$NON-NLS-1$
    }
}
