/*
 * Creates LQEHttpClients from four settings held in volatile fields, so a setter called on one
 * thread is seen by clients created later on another. Clients already created keep their values.
 * The private client differs only in taking its connection manager from the shared client it is
 * given.
 */
package com.ibm.team.jis.lqe.http;

import com.ibm.team.jis.lqe.http.client.LQEHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Creates {@link LQEHttpClient}s with the configured timeouts (seconds) and pool limits. Changed
 * settings apply to clients created afterwards.
 */
public class HttpClientFactory implements IHttpClientFactory {

    /**
     * The timeouts default to 60 seconds each, and the pool to 250 connections with 50 per route,
     * until the setters change them.
     */
    private volatile int connectionTimeout = 60;

    private volatile int socketTimeout = 60;

    private volatile int maxTotalConnections = 250;

    private volatile int maxConnectionsPerRoute = 50;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

    @Override
    public HttpClient createSharedHttpClient() {
        return new LQEHttpClient(connectionTimeout, socketTimeout, maxTotalConnections, maxConnectionsPerRoute);
    }

    @Override
    public HttpClient createPrivateHttpClient(HttpClient sharedHttpClient) {
        final ClientConnectionManager connectionManager = sharedHttpClient.getConnectionManager();
        return new LQEHttpClient(connectionTimeout, socketTimeout, maxTotalConnections, maxConnectionsPerRoute) {
            @Override
            protected ClientConnectionManager createClientConnectionManager() {
                return connectionManager;
            }
        };
    }

    @Override
    public HttpClient createNonCachingHttpClient() {
        return new LQEHttpClient(connectionTimeout, socketTimeout, maxTotalConnections, maxConnectionsPerRoute);
    }
}
