/*
 * Hands out a new, empty BasicHttpContext on every call, so no attributes carry over between
 * requests.
 */
package com.ibm.team.integration.lqe.lib.httpcontext;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BasicHttpContextFactory implements IHttpContextFactory {

	@Override
	public HttpContext createContext(Principal principal) throws IOException {
		// The principal is not used here.
		return new BasicHttpContext();
	}

}
