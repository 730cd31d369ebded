/*
 * Supplies a user's OAuth access token and secret, where a null return makes the factory
 * substitute a placeholder token.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;

import java.io.IOException;
import java.security.Principal;

public interface IOAuthAccessTokenProvider {

        public IAccessToken getToken(Principal user) throws IOException;
    
}
