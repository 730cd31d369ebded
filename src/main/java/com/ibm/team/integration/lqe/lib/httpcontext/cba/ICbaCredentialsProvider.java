/*
 * Supplies the credentials that the factory stores for a user, or null to send no header.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.cba;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.auth.Credentials;

public interface ICbaCredentialsProvider
{
    Credentials getCredentials(Principal user) throws IOException;
    
}
