/*
 * Lazily builds a single Jazz OAuth-provider HTTP client shared by the application. It is created
 * under a lock, so concurrent first calls build it once and attach the JSA request interceptor and
 * the delegating response interceptor only that one time.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import org.apache.http.client.HttpClient;

public class HTTPClientManager {
		
	private static JazzHttpClient jazzHttpClient = null;
	private static Object jazzHttpClientLock = new Object();
		
	public static HttpClient getJazzHttpClient() {
		
		synchronized (jazzHttpClientLock) {
			if (jazzHttpClient == null) {
				jazzHttpClient = HttpClientBuilder.buildOAuthProviderClient();
				jazzHttpClient.addRequestInterceptor(new JSAHttpRequestInterceptor());
				jazzHttpClient.addResponseInterceptor(new DelegatingHttpResponseInterceptor());
			}
		}
		return jazzHttpClient;
	}	
}
