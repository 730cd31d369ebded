/*
 * Wraps one HttpContext given by the caller and returns that same instance for every principal, so
 * its attributes are shared by all requests.
 */
package com.ibm.team.integration.lqe.lib.httpcontext;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.protocol.HttpContext;

public class ExternalHttpContextFactory implements IHttpContextFactory {

	private final HttpContext httpContext;

	public ExternalHttpContextFactory(HttpContext httpContext) {
		this.httpContext = httpContext;
	}
	
	@Override
	public HttpContext createContext(Principal principal) throws IOException {
		return httpContext;
	}

}
