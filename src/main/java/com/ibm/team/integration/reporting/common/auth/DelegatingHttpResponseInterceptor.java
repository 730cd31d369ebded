/*
 * Lets each HTTP execution supply its own response interceptor through the HttpContext attribute
 * "rs.response.delegatedInterceptor", while the shared client registers only this one. When the
 * attribute is absent, the response passes through untouched.
 */
package com.ibm.team.integration.reporting.common.auth;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class DelegatingHttpResponseInterceptor implements HttpResponseInterceptor {

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		HttpResponseInterceptor delegatedInterceptor = (HttpResponseInterceptor)context.getAttribute("rs.response.delegatedInterceptor"); //$NON-NLS-1$
		if (delegatedInterceptor != null) {
			delegatedInterceptor.process(response, context);
		}
	}

}
