/*
 * Fetches one JTS user by id: it builds the user's URL under the users collection, reads it as RDF
 * with the application's identity, and turns the resource at that exact URL into an IUser through
 * JtsUserReader.toUser.
 */
package com.ibm.team.jis.lqe.usergroup;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.IUserDetailsService;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Consts;

/**
 * Looks a user up in the JTS.
 */
public class JtsUserDetailsService extends JtsUserReader implements IUserDetailsService {

    public JtsUserDetailsService(IHttpContextFactory httpContextFactory, JtsDiscoveryHelper discoveryHelper) {
        super(httpContextFactory, discoveryHelper);
    }

    /**
     * @return the user with its name, or <code>null</code> for an empty id
     */
    @Override
    public IUser getUserDetails(String pUserId) throws IOException {
        // Null and empty ids return null without any request.
        if (pUserId == null || pUserId.isEmpty()) {
            return null;
        }
        // URLEncoder writes a space as "+", which is replaced with "%20" for a URL path; for
        // example "jane doe" becomes "jane%20doe". A literal "+" was already encoded as "%2B", so
        // it is not affected.
        String url = getUsersUrl() + "/" + URLEncoder.encode(pUserId, Consts.UTF_8.name()).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Model model = read(url);
        // The resource is looked up by the same URL that was requested, so the returned user's id
        // is decoded from it.
        return toUser(model.getResource(url));
    }
}
