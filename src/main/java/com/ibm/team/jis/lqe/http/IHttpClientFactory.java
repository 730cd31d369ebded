package com.ibm.team.jis.lqe.http;

import org.apache.http.client.HttpClient;

/**
 * Builds the HTTP clients that {@link HttpClientManager} hands out.
 */
public interface IHttpClientFactory {

    /**
     * @return a client with its own connection pool, shared by all callers
     */
    HttpClient createSharedHttpClient();

    /**
     * @param sharedHttpClient the shared client whose connection pool the new client uses
     * @return a client with its own state (auth, cookies) on the shared pool
     */
    HttpClient createPrivateHttpClient(HttpClient sharedHttpClient);

    /**
     * @return a client with its own pool, for the indexer's bulk fetching
     */
    HttpClient createNonCachingHttpClient();
}
