/*
 * Stores and reads the naive-SSL flag in HttpParams under SslPNames.SSL_NAIVE, with an absent flag
 * read as false.
 */
package com.ibm.team.integration.lqe.lib.httpclient.ssl;

import org.apache.http.params.HttpParams;

public class SslParams {
	
	public static void setSslNaive(final HttpParams params, final boolean naive) {
		params.setBooleanParameter(SslPNames.SSL_NAIVE, naive);
	}
	
	public static boolean isSslNaive(final HttpParams params) {
		return params.getBooleanParameter(SslPNames.SSL_NAIVE, false);
	}
	
	private SslParams() {
		throw new UnsupportedOperationException("Instance creation is not supported.");
	}
	
}
