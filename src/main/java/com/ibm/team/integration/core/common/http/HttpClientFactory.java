/*
 * Collects connection, pool, redirect and TLS settings through chained setters and turns them into
 * an Apache HttpClient when build is called, so setters only affect clients built afterwards.
 * Building first picks an SSL protocol name by trying candidates, taken from a system property or
 * a default list, until one can create a socket. It then builds an SSLContext for that protocol.
 * With verification on, the context uses the configured trust store, optional trust strategy and
 * optional client key store; with verification off, it accepts any certificate and host name. The
 * context backs the https scheme of a pooling connection manager, and plain sockets serve http.
 */
package com.ibm.team.integration.core.common.http;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientFactory {
	
	/**
	 * Milliseconds, so 60 seconds, applied as the wait for a pooled connection.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	/**
	 * Milliseconds, so five minutes allowed while waiting for data.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 300000;
	private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 10;
	/**
	 * With both limits equal, a single host can use the whole pool.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 10;
	
	/**
	 * Fixed at construction; it chooses between the verifying TLS setup and the accept-all setup
	 * in createHttpClient.
	 */
	private final boolean verifyCertificates;
	private KeyStore trustStore = null;
	private KeyStore keyStore = null;
	/**
	 * Held as given and used to unlock keys in keyStore; getProtocol substitutes an empty password
	 * when it is null.
	 */
	private char[] keyPassword = null;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
	private int maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;
	/**
	 * Consulted only when verifyCertificates is true, together with trustStore.
	 */
	private TrustStrategy trustStrategy = null;
	private boolean laxRedirection =false;
	/**
	 * System property whose value, if set, is the only protocol name getProtocol tries.
	 */
	private static final String CLIENT_SSL_PROTOCOL_PROPERTY = "jazz.connector.sslEnabledProtocols";
	
	public HttpClientFactory(boolean verifyCertificates) {
		this.verifyCertificates = verifyCertificates;
	}

	/**
	 * Sets whether redirects are followed using a LaxRedirectStrategy.
	 * 
	 * @param laxRedirection true to follow redirects with a LaxRedirectStrategy
	 * @return this factory
	 */
	public HttpClientFactory setLaxRedirection(boolean laxRedirection) {
		this.laxRedirection = laxRedirection;
		return this;
	}

	/**
	 * When certificates are verified, a null trust store (the default) leaves trust to the JSSE
	 * default trust material.
	 */
	public HttpClientFactory setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
		return this;
	}
	
	/**
	 * The built client uses it only when verifyCertificates is true, but getProtocol also uses it
	 * while probing protocols.
	 */
	public HttpClientFactory setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
		return this;
	}	
	
	public HttpClientFactory setKeyPassword(char[] keyPassword) {
		this.keyPassword = keyPassword;
		return this;
	}	
	
	public HttpClientFactory setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public HttpClientFactory setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
		return this;
	}

	public HttpClientFactory setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
		return this;
	}

	public HttpClientFactory setMaxConnectionsPerRoute(
			int maxConnectionsPerRoute) {
		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
		return this;
	}
	
	public HttpClientFactory setTrustStrategy(TrustStrategy trustStrategy) {
		this.trustStrategy = trustStrategy;
		return this;
	}

	/**
	 * Build strategy which will throw checked exceptions.
	 * 
	 * @return the new client
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public CloseableHttpClient build() throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Each call builds a new client with its own connection pool, which the caller must close.
		return createHttpClient();
	}
	
	/**
	 * Build will pass checked exceptions to the supplied handler and
	 * return null in that case.
	 * 
	 * @param exnHandler the non-null handler for checked exceptions
	 * @return the new client, or null if a checked exception was handled
	 */
	public CloseableHttpClient build(IHttpClientFactoryExceptionHandler exnHandler) {
		if (exnHandler == null) {
			throw new IllegalArgumentException("exnHandler cannot be null");
		}
		return createHttpClient(exnHandler);
	}
	
	private CloseableHttpClient createHttpClient(IHttpClientFactoryExceptionHandler exnHandler) {
		
		try {
			// Only the four checked exceptions are routed to the handler; runtime exceptions still
			// propagate.
			return createHttpClient();
		} catch (NoSuchAlgorithmException e) {
			exnHandler.handleNoSuchAlgorithmException(e);			
		} catch (KeyStoreException e) {
			exnHandler.handleKeyStoreException(e);
		} catch (KeyManagementException e) {
			exnHandler.handleKeyManagementException(e);
		} catch (UnrecoverableKeyException e) {
			exnHandler.handleUnrecoverableKeyException(e);
		}
		// Reached only after the handler returned without throwing.
		return null;
	}

	private CloseableHttpClient createHttpClient() throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		
		// Probed before either branch runs, so the same protocol name is used for both setups.
		String protocol = getProtocol();
		
		final X509HostnameVerifier hostnameVerifier;
		final SSLContext sslContext;

		if (verifyCertificates) {
			hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SSLContextBuilder sslContextBuilder = null;
			if (trustStrategy != null) {
				// A strategy that returns true accepts a chain outright; otherwise the trust store
				// decides.
				sslContextBuilder = SSLContexts.custom().useProtocol(protocol).loadTrustMaterial(this.trustStore, this.trustStrategy);
			} else {
				sslContextBuilder = SSLContexts.custom().useProtocol(protocol).loadTrustMaterial(this.trustStore);
			}
			if (keyStore != null) {
				// Supplies a client certificate for mutual TLS; keyPassword is passed as is, even
				// when null.
				sslContextBuilder = sslContextBuilder.loadKeyMaterial(keyStore, keyPassword);
			}
			sslContext = sslContextBuilder.build();
		} else {
			// Certificate verification is off: every certificate is trusted
			// and host names are not checked.
			hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
			sslContext = SSLContexts.custom().useProtocol(protocol).loadTrustMaterial(null, new TrustStrategy() {
				public boolean isTrusted(
						final X509Certificate[] chain, String authType) throws CertificateException {
					// Oh, I am easy...
					return true;
				}
			}).build();
	
		}
    	// Both branches end here, so the pool and timeouts are the same whether or not
    	// certificates are verified.
    	SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
    	
        // connectionTimeout becomes the connection-request timeout, meaning how long a request
        // waits for a pool connection; socketTimeout limits the wait for data on an open
        // connection.
        RequestConfig globalConfig = RequestConfig.custom()
                .setCookieSpec("compatibility")
        		.setConnectionRequestTimeout(this.connectionTimeout)
        		.setSocketTimeout(this.socketTimeout)
                .build();
        
        // The pool creates sockets through the registry, so https connections use sslsf.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
        cm.setMaxTotal(this.maxTotalConnections);
        cm.setDefaultMaxPerRoute(this.maxConnectionsPerRoute);
    	
    	HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(globalConfig).setConnectionManager(cm);
    	if (laxRedirection) {
    		// LaxRedirectStrategy also follows redirects for POST and DELETE requests, not only
    		// for GET and HEAD.
    		builder.setRedirectStrategy(new LaxRedirectStrategy());
    	}
    	
    	// The client owns this connection manager, so closing the client also shuts the pool down.
    	CloseableHttpClient httpClient = builder.build();
			
		return httpClient;
	}
	
	/**
	 * Candidate protocol names, tried in this order by getProtocol when the system property is
	 * unset; the entry at TLS_INDEX is the fallback.
	 */
	private static final List<String> DEFAULT_PROTOCOLS = Collections.unmodifiableList(Arrays.asList("SSL_TLSv2", "TLS", "SSL"));
	private static final int TLS_INDEX = 1;
	
    /**
     * Creates an SSL context for the given protocol.
     * @return the context, or null if the protocol cannot be used
     */
    public static SSLContext createSSLContext(String protocol, KeyManager[] keyManagers, X509TrustManager trustManager) {
        try {
            // Throws for a name the JSSE providers do not know; that exception and every other
            // Throwable are turned into null below.
            final SSLContext context = SSLContext.getInstance(protocol);
            context.init(
                keyManagers,
                trustManager == null ? null : new TrustManager[] { trustManager },
                null
            );
            
            // If enabled protocols are being restricted, then we will not be able to create the socket
            final Socket socket = context.getSocketFactory().createSocket();
            // The probe socket is never connected; only whether it can be created matters.
            socket.close();
            return context;
        } catch (final Throwable t) {
            // the protocol is not usable
            return null;
        }
    }

    public static List<String> getSSLProtocols(List<String> enabledProtocols) {
        if (enabledProtocols == null) {
        	@SuppressWarnings("restriction")
			String systemProtocol = System.getProperty(CLIENT_SSL_PROTOCOL_PROPERTY);
        	if (systemProtocol != null) {
        		// The property value is used as a single name, without splitting.
        		return Arrays.asList(systemProtocol);
        	} else {
        		return DEFAULT_PROTOCOLS;
        	}
        } else {
            // A caller-supplied list is returned unchanged, not copied.
            return enabledProtocols;
        }
    }	

    /**
     * Accepts every certificate chain without checks. getProtocol uses it only while probing which
     * protocol can create a socket; the built client never uses it.
     */
    private static class TrustingTrustManager implements X509TrustManager {
        /** Empty array of certificates. */
        private static final X509Certificate[] emptyArray = new X509Certificate[0];

        /*
         * (non-Javadoc)
         * 
         * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
         * java.lang.String)
         */
        @Override
		public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
            // Oh, I am easy ...
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
         * java.lang.String)
         */
        @Override
		public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
            // Oh, I am easy ...
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        @Override
		public X509Certificate[] getAcceptedIssuers() {
            // No issuers are advertised.
            return emptyArray;
        }
    }
	
	private String getProtocol() {
		KeyManager[] keyManager;
		if (keyStore == null) {
			// Without a key store, the probe runs with an empty key manager array.
			keyManager = new KeyManager[0];		
		} else {
			try {
				final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			
		        // A missing password is treated as an empty one for the probe.
		        final char[] password = keyPassword == null ? new char[0] : keyPassword;
		
		        factory.init(keyStore, password);
		        keyManager = factory.getKeyManagers();
		    } catch (Exception e) {
		    	// Without a usable key store, the SSL context is probed
		    	// with the default key managers
		    	keyManager = null;
		    }
		}
		final X509TrustManager trustManager = new TrustingTrustManager();
		// Passing null selects either the system property value or DEFAULT_PROTOCOLS.
		final List<String> protocols = getSSLProtocols(null);

		if (protocols == null) {
			return DEFAULT_PROTOCOLS.get(TLS_INDEX);
		}

		// Example: with the property unset, the first of the three defaults that yields a usable
		// context is returned; if none does, the fallback at TLS_INDEX, "TLS", is used.
		for (String protocol : protocols) {
			final SSLContext sslContext = createSSLContext(protocol, keyManager, trustManager);
			if (sslContext != null) {
				return protocol;
			}
		}
		
		return DEFAULT_PROTOCOLS.get(TLS_INDEX);

	}
}
