/*
 * Names of the HttpParams keys under which SSL options are stored; the class only holds constants
 * and refuses instantiation.
 */
package com.ibm.team.integration.lqe.lib.httpclient.ssl;

@SuppressWarnings("nls")
public class SslPNames {
	
	public static final String SSL_NAIVE = "com.ibm.team.jfs.app.http.ssl.useNaiveTrustManager";
	public static final String SSL_ALGORITHM_PRIORITY = "com.ibm.team.jfs.app.http.ssl.algorithmPriority";
	
	private SslPNames() {
		throw new UnsupportedOperationException("Instance creation is not supported.");
	}
	
}
