package com.ibm.team.integration.lqe.lib.httpcontext;

import java.security.Principal;

/**
 * HttpContext attributes that are used to pass data between different 
 * Http request/response interceptors. 
 */
public interface HttpContextConstants {

	/**
	 * The HttpResponseInterceptor to which responses are delegated.
	 */
    public static final String CONTEXT_DELEGATED_RESPONSE_INTERCEPTOR = "lqe.response.delegatedInterceptor";
	
    /**
     * URL mapping that was used to perform a re-write of an incoming destination request.
     */
    public static final String CONTEXT_PROXY_REWRITE = "lqe.request.rewritePattern";

	/**
	 * This is one shared Principal with a fixed name. It does not override equals, so it compares
	 * equal only to this instance.
	 */
	public static final Principal CLIENT_CREDS_USER = new Principal() {
        @Override
        public String getName() {
            return "lqe_user";
        }
    };

}
