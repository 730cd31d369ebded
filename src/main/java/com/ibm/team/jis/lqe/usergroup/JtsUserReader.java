/*
 * Common base for the JTS user services. getUsersUrl derives the users collection from the
 * discovered JTS root, read fetches a URL as RDF/XML using the admin HTTP client and the
 * client-credentials context, and toUser converts a user resource into an IUser. Subclasses
 * combine these: the details service reads one user URL, and the search service reads the
 * collection and converts each named subject.
 */
package com.ibm.team.jis.lqe.usergroup;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.JtsUser;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpGet;
import org.apache.wink.json4j.JSONObject;

/**
 * Reads users of the JTS: the collection <code>&lt;jts&gt;/users</code> and each user at
 * <code>&lt;jts&gt;/users/&lt;id&gt;</code>, as RDF with <code>foaf:name</code>, with this
 * application's own (client credentials) identity.
 */
abstract class JtsUserReader {

    /**
     * Namespace of the name property read from user resources.
     */
    static final String FOAF = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$

    protected final IHttpContextFactory httpContextFactory;

    protected final JtsDiscoveryHelper discoveryHelper;

    JtsUserReader(IHttpContextFactory httpContextFactory, JtsDiscoveryHelper discoveryHelper) {
        if (httpContextFactory == null || discoveryHelper == null) {
            throw new IllegalArgumentException("httpContextFactory and discoveryHelper must not be null"); //$NON-NLS-1$
        }
        this.httpContextFactory = httpContextFactory;
        this.discoveryHelper = discoveryHelper;
    }

    /**
     * Asks the discovery helper for the JTS root on every call, so a change in discovery is picked
     * up without rebuilding the reader.
     */
    protected String getUsersUrl() throws IOException {
        return discoveryHelper.getJtsRoot() + "/users"; //$NON-NLS-1$
    }

    protected Model read(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
        // RDFModelResponseHandler parses the response into a Model; HTTP and parse failures reach
        // the caller through execute.
        return HttpClientManager.getAdminHttpClient().execute(get, new RDFModelResponseHandler(url),
                httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
    }

    /**
     * @return the user a resource of the users collection stands for; its id is the last segment
     *         of its URI
     */
    protected static IUser toUser(Resource r) throws IOException {
        // A resource with no URI (a blank node) cannot give an id, so it yields null.
        String uri = r.getURI();
        if (uri == null) {
            return null;
        }
        // One trailing slash is removed first, so ".../users/a%20b/" and ".../users/a%20b" both
        // give the id "a b" after decoding.
        String trimmed = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri; //$NON-NLS-1$
        String id = URLDecoder.decode(trimmed.substring(trimmed.lastIndexOf('/') + 1), Consts.UTF_8.name());
        Statement name = r.getProperty(r.getModel().createProperty(FOAF, "name")); //$NON-NLS-1$
        try {
            JSONObject json = new JSONObject();
            json.put("id", id); //$NON-NLS-1$
            // A user without a name property falls back to its id as the name.
            json.put("name", name == null ? id : name.getString()); //$NON-NLS-1$
            return JtsUser.createNew(json);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
