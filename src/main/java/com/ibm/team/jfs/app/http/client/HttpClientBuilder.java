/*
 * Builds OAuth-signing HTTP clients on a pooled connection manager, so that one client can serve
 * many threads and reuse connections to each host.
 */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Builds the framework's HTTP clients.
 */
@SuppressWarnings("deprecation")
public final class HttpClientBuilder {

	/** Connections kept per host and in total by a client. */
	private static final int MAX_CONNECTIONS_PER_ROUTE = 50;
	private static final int MAX_CONNECTIONS = 200;

	private HttpClientBuilder() {
	}

	/**
	 * @return a client for the servers of OAuth providers and their friends, safe for use by
	 *         many threads at once
	 */
	public static JazzHttpClient buildOAuthProviderClient() {
		// Each call makes a new pool, so clients built separately share no connections.
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		return new JazzHttpClient(connectionManager);
	}
}
