/*
 * Defines how an HttpContext is produced for a given principal; creation may throw IOException.
 */
package com.ibm.team.integration.lqe.lib.httpcontext;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.protocol.HttpContext;

public interface IHttpContextFactory {

	public HttpContext createContext(Principal principal) throws IOException;
	
}
