/*
 * Builds an RDF root-services discovery document on each GET and writes it as RDF/XML-ABBREV.
 * doGet reads servlet-context attributes (application state, file configuration, the node config
 * store, dataset providers and the configuration provider) to decide which entries to include.
 * Service URLs are derived from the request's application root URL. The application description,
 * SSO logout handler, license behavior, whoami service and license key provider are written on
 * every request. The menus and query endpoints are left out when lqe.hideServiceDiscover is set,
 * and most query endpoints also depend on node indexing flags and on the application being
 * READY_FOR_BUSINESS.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.IFTSVocabulary;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONException;

/**
 * Publishes the services of this application (root services document) as RDF/XML.
 */
public class ScrServlet extends AbstractServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Path segments are joined to appRootUrl with a slash by String.format, so "sparql" becomes
     * "<root>/sparql".
     */
    private static final String WEB_PATH = "web";
    private static final String SPARQL_PATH = "sparql";
    private static final String SPARQL_UNVERSIONED_PATH = "sparql-unversioned";
    private static final String SPARQL_VARIABLE_CONFIG_PATH = "sparql-variable-config";
    private static final String FTS_PATH = "fts";
    private static final String FTS_UNVERSIONED_PATH = "fts-unversioned";
    private static final String FTS_VARIABLE_CONFIG_PATH = "fts-variable-config";
    private static final String GREMLIN_PATH = "gremlin";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        // If this attribute is unset, the cast yields null, the READY_FOR_BUSINESS check below is
        // false, and only the base SPARQL and FTS endpoints can appear.
        Constants.AppState appState = (Constants.AppState)sc.getAttribute("lqe.appState");

        String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
        final URI baseUri = URI.create(appRootUrl.endsWith("/") ? appRootUrl : appRootUrl + "/");
        Model model = ModelUtil.createDefaultModel();
        // namespace
        model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        model.setNsPrefix("jd", "http://jazz.net/xmlns/prod/jazz/discovery/1.0/");
        model.setNsPrefix("oslc", "http://open-services.net/ns/core#");
        model.setNsPrefix("sd", "http://www.w3.org/ns/sparql-service-description#");
        model.setNsPrefix("jfs", "http://jazz.net/xmlns/foundation/1.0/");
        model.setNsPrefix("fts", "http://jazz.net/ns/fts#");
        model.setNsPrefix("jfs3", "http://jazz.net/xmlns/prod/jazz/jfs/3.0/");
        model.setNsPrefix("lqe", "http://jazz.net/ns/lqe#");
        model.setNsPrefix("ju", "http://jazz.net/ns/ui#");
        model.setNsPrefix("merge", "http://jazz.net/ns/lqe/merge/");
        model.setNsPrefix("gc", "http://jazz.net/ns/gc#");
        // The linkIndexProvider triple is written only when the flag is true, so a reader sees no
        // triple at all rather than a false literal.
        boolean linkIndexProvider = ConfigUtil.isLinkIndexProvider(sc);
        // Passing a type to createResource makes an anonymous node with that rdf:type, so the
        // application is a blank node typed jd:Application.
        Resource app = model.createResource(model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "Application"));
        if (linkIndexProvider) {
            model.add(app, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "linkIndexProvider"),
                    model.createTypedLiteral(linkIndexProvider));
        }
        model.add(app, model.createProperty("http://open-services.net/ns/core#", "publisher"), model.createResource(baseUri.resolve("application-about").toString()));
        model.add(app, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "contextRoot"), appRootUrl);
        model.add(app, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "registration"), model.createResource(baseUri.resolve("jts-registration").toString()));
        model.add(app, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "jsaSsoEnabled"), model.createTypedLiteral(true));
        model.add(app, model.createProperty("http://jazz.net/ns/gc#", "sdkConsumer"), model.createTypedLiteral(false));
        // This blank node is typed explicitly and is not linked from the application node; it
        // stands alone in the graph, pointing at "<root>/web".
        Resource logoutNode = model.createResource();
        model.add(logoutNode, model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type"),
                model.createResource("http://jazz.net/xmlns/prod/jazz/discovery/1.0/jsaSsoLogoutHandler"));
        model.add(logoutNode, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "visibility"),
                model.createLiteral("http://jazz.net/xmlns/prod/jazz/discovery/1.0/public"));
        model.add(logoutNode, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "service"),
                model.createResource(String.format("%s/%s", appRootUrl, WEB_PATH)));
        // A standalone node advertises the license behavior id that this application declares
        // compatibility with.
        Resource compatibleLicenseBehavior = model.createResource();
        model.add(compatibleLicenseBehavior, model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type"),
                model.createResource("http://jazz.net/xmlns/foundation/1.0/compatibleLicenseBehavior"));
        model.add(compatibleLicenseBehavior, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "id"),
                model.createLiteral("TRS Consumer-Internal-7.0"));
        // The whoami service URL is built by concatenation at "<root>/whoami", not by resolving
        // against baseUri.
        Resource whoamiService = model.createResource();
        model.add(whoamiService, model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type"),
                model.createResource("http://jazz.net/ns/lqe#Service"));
        model.add(whoamiService, model.createProperty("http://jazz.net/ns/lqe#", "whoami"),
                model.createResource(String.format("%s/whoami", appRootUrl)));

        // Only add the home menu, admin home and query services if hideServiceDiscover is not enabled
        ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig");
        // Hiding requires all three conditions. A missing configuration object, a missing key or a
        // false value all leave the menus and query services visible.
        final boolean hide = fileConfig != null
                && fileConfig.containsKey("lqe.hideServiceDiscover")
                && fileConfig.getBoolean("lqe.hideServiceDiscover");
        if (!hide) {
            // home menu provider
            Resource homeMenu = model.createResource(model.createProperty("http://jazz.net/ns/ui#", "HomeMenu"));
            model.add(homeMenu, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "contextRoot"), appRootUrl);
            model.add(homeMenu, model.createProperty("http://open-services.net/ns/core#", "publisher"), model.createResource(baseUri.resolve("application-about").toString()));
            model.add(homeMenu, model.createProperty("http://jazz.net/ns/ui#", "defaultIcon"), model.createResource(baseUri.resolve("resources/images/LQE_bann16.png").toString()));
            model.add(homeMenu, model.createProperty("http://jazz.net/ns/ui#", "menuSection"),
                    model.createResource("http://jazz.net/ns/ui#".substring(0, "http://jazz.net/ns/ui#".length() - 1) + "/menuSection#related"));
            model.add(homeMenu, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "service"),
                    model.createResource(baseUri.resolve("home-menu").toString()));

            // admin home provider
            Resource adminMenu = model.createResource(model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "AdminHome"));
            model.add(adminMenu, model.createProperty("http://open-services.net/ns/core#", "publisher"), model.createResource(baseUri.resolve("application-about").toString()));
            model.add(adminMenu, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "contextRoot"), appRootUrl);
            model.add(adminMenu, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "service"),
                    model.createResource(baseUri.resolve("admin-home").toString()));

            // The defaults apply when no config store is found: SPARQL/FTS (tdb) is advertised and
            // Gremlin (pgs) is not. With a store but no node for lqe.node.id, both flags become
            // false.
            boolean tdb = true;
            boolean pgs = false;
            // A JSONException is swallowed here; if it is thrown before the flags are assigned,
            // the defaults above stand and the document is still produced.
            try {
                IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
                if (store != null) {
                    INode node = NodeUtil.getNode(store, (String)sc.getAttribute("lqe.node.id"));
                    tdb = node != null && node.isIndexing();
                    pgs = node != null && node.isPgsIndexing();
                }
            } catch (JSONException je) {
            }
            // The typed service node is created even when no endpoint is added below, so the
            // output then holds only its rdf:type triple.
            Resource sdService = model.createResource(model.createResource("http://www.w3.org/ns/sparql-service-description#Service"));

            // The base SPARQL and FTS endpoints depend only on the indexing flag, not on the
            // application state.
            if (tdb) {
                model.add(sdService, model.createProperty("http://www.w3.org/ns/sparql-service-description#", "endpoint"), model.createResource(String.format("%s/%s", appRootUrl, SPARQL_PATH)));
                model.add(sdService, IFTSVocabulary.ENDPOINT_PROPERTY, model.createResource(String.format("%s/%s", appRootUrl, FTS_PATH)));
            }
            // Every other query endpoint requires the application to be READY_FOR_BUSINESS.
            if (appState == Constants.AppState.READY_FOR_BUSINESS) {
                if (tdb) {
                    @SuppressWarnings("unchecked")
                    Map<String, IDatasetProvider> datasets = (Map<String, IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders");
                    // The shape endpoint is advertised only when a dataset provider is registered
                    // under "shapes", at "<root>/sparql/shapes".
                    if (datasets != null && datasets.containsKey("shapes")) {
                        model.add(sdService, ILQEVocabulary.SHAPE_ENDPOINT_PROPERTY, model.createResource(
                                String.format("%s/%s", appRootUrl, SPARQL_PATH + "/shapes")));
                    }
                    // The history endpoint path uses the partition key name, giving
                    // "<root>/sparql/<history name>".
                    if (datasets != null && datasets.containsKey(DataPartitionConfigKey.HISTORY_KEY.getName())) {
                        model.add(sdService, ILQEVocabulary.HISTORY_ENDPOINT_PROPERTY, model.createResource(
                                String.format("%s/%s", appRootUrl, SPARQL_PATH + "/" + DataPartitionConfigKey.HISTORY_KEY.getName())));
                    }
                    IConfigurationsProvider provider = (IConfigurationsProvider)sc.getAttribute("lqe.configurationDataProvider");
                    // The unversioned and variable-config endpoints appear only when the
                    // configuration cache holds at least one configuration. Their shape and
                    // history variants also require the matching dataset provider.
                    if (provider != null && provider.getCache().containsAnyConfiguration()) {
                        model.add(sdService, ILQEVocabulary.UNVERSIONED_SPARQL_ENDPOINT_PROPERTY,
                                model.createResource(String.format("%s/%s", appRootUrl, SPARQL_UNVERSIONED_PATH)));
                        model.add(sdService, ILQEVocabulary.UNVERSIONED_FTS_ENDPOINT_PROPERTY,
                                model.createResource(String.format("%s/%s", appRootUrl, FTS_UNVERSIONED_PATH)));
                        model.add(sdService, ILQEVocabulary.VARIABLE_CONFIG_SPARQL_ENDPOINT_PROPERTY,
                                model.createResource(String.format("%s/%s", appRootUrl, SPARQL_VARIABLE_CONFIG_PATH)));
                        model.add(sdService, ILQEVocabulary.VARIABLE_CONFIG_FTS_ENDPOINT_PROPERTY,
                                model.createResource(String.format("%s/%s", appRootUrl, FTS_VARIABLE_CONFIG_PATH)));
                        if (datasets != null && datasets.containsKey("shapes")) {
                            model.add(sdService, ILQEVocabulary.VARIABLE_CONFIG_SHAPE_ENDPOINT_PROPERTY,
                                    model.createResource(String.format("%s/%s", appRootUrl, SPARQL_VARIABLE_CONFIG_PATH + "/"
                                            + DataPartitionConfigKey.SHAPE_KEY.getName())));
                        }
                        if (datasets != null && datasets.containsKey(DataPartitionConfigKey.HISTORY_KEY.getName())) {
                            model.add(sdService, ILQEVocabulary.VARIABLE_CONFIG_HISTORY_ENDPOINT_PROPERTY,
                                    model.createResource(String.format("%s/%s", appRootUrl, SPARQL_VARIABLE_CONFIG_PATH + "/"
                                            + DataPartitionConfigKey.HISTORY_KEY.getName())));
                        }
                    }
                }
                // Gremlin is advertised independently of tdb, but only when the node does pgs
                // indexing and the application is ready.
                if (pgs) {
                    model.add(sdService, ILQEVocabulary.GREMLIN_ENDPOINT_PROPERTY, model.createResource(
                            String.format("%s/%s", appRootUrl, GREMLIN_PATH)));
                }
            }
        }

      // This node, like the others outside the hide block, is written whether or not service
      // discovery is hidden.
      Resource licenseKeyProviderNode = model.createResource();
        model.add(licenseKeyProviderNode, model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type"),
                model.createResource("http://jazz.net/xmlns/prod/jazz/jfs/3.0/licenseKeyProvider"));
        model.add(licenseKeyProviderNode, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "visibility"),
                model.createLiteral("http://jazz.net/xmlns/prod/jazz/discovery/1.0/public"));
        model.add(licenseKeyProviderNode, model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "service"),
                model.createResource(baseUri.resolve("licenses/TRS_Consumer_Internal.jar").toString()));

        // Status and content type must be set before the model is written, because headers cannot
        // change once the body has been committed.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("Content-Type", "application/rdf+xml");
        // The abbreviated RDF/XML writer uses the namespace prefixes registered above to shorten
        // element names.
        model.write(response.getOutputStream(), "RDF/XML-ABBREV");
    }

    @Override
    protected String[] getAllowedMethods() {
        // GET is the only method listed, matching the single doGet handler in this class.
        return new String[] { "GET" };
    }
}
