/*
 * Hands out Apache HttpClient instances: a few static, lazily built singletons plus a per-user
 * cache keyed by principal name. Every client comes from the pluggable factory. Per-user and admin
 * clients are derived from the shared client, so asking for either also builds the shared client
 * first. The timeout and pool setters record the new value and push it into the shared and indexer
 * clients if they exist; admin and cached per-user clients are not touched. Each singleton has its
 * own lock, and getUserHttpClient takes the cache lock before the shared lock.
 */
package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.utils.LRUMap;

import java.security.Principal;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientManager {

    /**
     * Maps principal names to their private clients, created with a capacity of 250.
     * setMaxUserCache replaces the whole map, not just its size.
     */
    private static LRUMap<String, HttpClient> userHttpClientCache = new LRUMap<String, HttpClient>(250);
    /**
     * Both timeouts are in seconds; the setters multiply by 1000 before handing them to
     * HttpConnectionParams, so the default 60 becomes 60000 ms.
     */
    private static int connectionTimeout = 60;
    private static int socketTimeout = 60;
    private static int maxTotalConnections = 250;
    private static int maxConnectionsPerRoute = 50;
    private static final Object userHttpClientCacheLock = new Object();
    private static HttpClient sharedHttpClient;
    private static HttpClient adminHttpClient;
    private static HttpClient indexerHttpClient;
    private static Object sharedHttpClientLock = new Object();
    private static Object adminHttpClientLock = new Object();
    private static Object indexerHttpClientLock = new Object();
    private static IHttpClientFactory _httpClientFactory = new HttpClientFactory();

    public static void setMaxUserCache(int maxUserCache) {
        synchronized (userHttpClientCacheLock) {
            // A new empty map is installed, so every previously cached per-user client is dropped
            // at once rather than trimmed down to the new size.
            userHttpClientCache = new LRUMap<String, HttpClient>(maxUserCache);
        }
    }

    public static void setConnectionTimeout(int connectionTimeout) {
        // The value is stored before the live clients are updated, so it is recorded even when
        // neither client has been built yet.
        HttpClientManager.connectionTimeout = connectionTimeout;
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient != null) {
                HttpConnectionParams.setConnectionTimeout(sharedHttpClient.getParams(), HttpClientManager.connectionTimeout * 1000);
            }
        }
        synchronized (indexerHttpClientLock) {
            if (indexerHttpClient != null) {
                HttpConnectionParams.setConnectionTimeout(indexerHttpClient.getParams(), HttpClientManager.connectionTimeout * 1000);
            }
        }
    }

    public static void setSocketTimeout(int socketTimeout) {
        HttpClientManager.socketTimeout = socketTimeout;
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient != null) {
                HttpConnectionParams.setSoTimeout(sharedHttpClient.getParams(), HttpClientManager.socketTimeout * 1000);
            }
        }
        synchronized (indexerHttpClientLock) {
            if (indexerHttpClient != null) {
                HttpConnectionParams.setSoTimeout(indexerHttpClient.getParams(), HttpClientManager.socketTimeout * 1000);
            }
        }
    }

    public static void setMaxTotalConnections(int maxTotalConnections) {
        HttpClientManager.maxTotalConnections = maxTotalConnections;
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient != null) {
                ((PoolingClientConnectionManager) sharedHttpClient.getConnectionManager()).setMaxTotal(HttpClientManager.maxTotalConnections);
            }
        }
        synchronized (indexerHttpClientLock) {
            if (indexerHttpClient != null) {
                ((PoolingClientConnectionManager) indexerHttpClient.getConnectionManager()).setMaxTotal(HttpClientManager.maxTotalConnections);
            }
        }
    }

    public static void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        HttpClientManager.maxConnectionsPerRoute = maxConnectionsPerRoute;
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient != null) {
                ((PoolingClientConnectionManager) sharedHttpClient.getConnectionManager()).setDefaultMaxPerRoute(HttpClientManager.maxConnectionsPerRoute);
            }
        }
        synchronized (indexerHttpClientLock) {
            if (indexerHttpClient != null) {
                ((PoolingClientConnectionManager) indexerHttpClient.getConnectionManager()).setDefaultMaxPerRoute(HttpClientManager.maxConnectionsPerRoute);
            }
        }
    }

    public static void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
        // Only clients created after this call use the new factory; existing singletons and cached
        // clients are kept as they are.
        _httpClientFactory = httpClientFactory;       
    }

    public static HttpClient getUserHttpClient(Principal userPrincipal) {
        if (userPrincipal == null) throw new IllegalArgumentException("userPrincipal must not be null"); //$NON-NLS-1$
        HttpClient userHttpClient = null;
        synchronized (userHttpClientCacheLock) {
            // The cache is keyed by getName(), so two principals with equal names share one
            // client.
            userHttpClient = userHttpClientCache.get(userPrincipal.getName());
            if (userHttpClient == null) {
                // The shared client is obtained while the cache lock is held, so the cache lock is
                // always taken before the shared lock.
                userHttpClient = _httpClientFactory.createPrivateHttpClient(getSharedHttpClient());
                userHttpClientCache.put(userPrincipal.getName(), userHttpClient);
            }
        }
        return userHttpClient;
    }

    public static void clearUserHttpClientCache() {
        synchronized (userHttpClientCacheLock) {
            userHttpClientCache.clear();
        }
    }

    protected static HttpClient getSharedHttpClient() {
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient == null) {
                sharedHttpClient = _httpClientFactory.createSharedHttpClient();
            }
        }
        // The field is read after the lock is released; once it is set, it is only ever replaced
        // by this method.
        return sharedHttpClient;
    }

    public static HttpClient getAdminHttpClient() {
        synchronized (adminHttpClientLock) {
            if (adminHttpClient == null) {
                // The admin client is built once and never cached by user, so every admin caller
                // shares this instance.
                adminHttpClient = _httpClientFactory.createPrivateHttpClient(getSharedHttpClient());
            }
        }
        return adminHttpClient;
    }

    public static HttpClient getIndexerHttpClient() {
        synchronized (indexerHttpClientLock) {
            if (indexerHttpClient == null) {
                // Unlike the other clients, this one is not derived from the shared client, so it
                // has its own connection manager and settings.
                indexerHttpClient = _httpClientFactory.createNonCachingHttpClient();
            }
        }
        return indexerHttpClient;
    }

    public static void shutdownConnectionManagers() {
        // shutdown the connection managers for the shared clients but leave the other, private, clients alone
        synchronized (sharedHttpClientLock) {
            if (sharedHttpClient != null) {
                ClientConnectionManager cm = sharedHttpClient.getConnectionManager();
                if (cm != null) {
                    cm.shutdown();
                }
            }
            // The indexer client is shut down under the shared lock, not the indexer lock. Neither
            // field is reset, so later getters return the same shut-down clients.
            if (indexerHttpClient != null) {
                ClientConnectionManager cm = indexerHttpClient.getConnectionManager();
                if (cm != null) {
                    cm.shutdown();
                }
            }
        }
    }
}
