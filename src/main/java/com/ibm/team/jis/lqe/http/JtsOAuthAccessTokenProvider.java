/*
 * Supplies outbound OAuth credentials for a user by reusing the token and secret carried on a
 * JTS-delegated principal; any other principal, or null, yields no token.
 */
package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.IOAuthAccessTokenProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthAccessToken;
import com.ibm.team.jis.lqe.auth.inbound.jtsdelegated.JtsDelegatedAuthPrincipal;

import java.io.IOException;
import java.security.Principal;

/**
 * Hands out the OAuth access token with which the JTS delegated the user's identity to this
 * application, so that outbound requests to the JTS and its friends act as that user.
 */
public class JtsOAuthAccessTokenProvider implements IOAuthAccessTokenProvider {

    /**
     * @return the user's JTS token, or <code>null</code> when the principal did not authenticate
     *         through the JTS
     */
    @Override
    public IAccessToken getToken(Principal user) throws IOException {
        // instanceof is false for null, so a missing user also returns null instead of throwing.
        if (user instanceof JtsDelegatedAuthPrincipal) {
            JtsDelegatedAuthPrincipal p = (JtsDelegatedAuthPrincipal) user;
            // A new token object is built on every call from the principal's current token and
            // secret.
            return new OAuthAccessToken(p.getAccessToken(), p.getTokenSecret());
        }
        return null;
    }
}
