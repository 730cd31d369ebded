/*
 * Forwards each response to an interceptor stored in the HttpContext under the
 * delegated-interceptor key, so each context can choose its own response handling.
 */
package com.ibm.team.integration.lqe.lib.httpcontext;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class DelegatingHttpResponseInterceptor implements HttpResponseInterceptor {

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		final HttpResponseInterceptor delegatedInterceptor = (HttpResponseInterceptor) context.getAttribute(
				HttpContextConstants.CONTEXT_DELEGATED_RESPONSE_INTERCEPTOR);
		// With no interceptor set for this context, the response passes through unchanged.
		if (delegatedInterceptor != null) {
			delegatedInterceptor.process(response, context);
		}
	}
	
}
