/*
 * Builds an HttpClient SSLSocketFactory whose SSLContext uses the first protocol from a
 * comma-separated priority list that can be created and used. The list comes from the constructor
 * argument, else a system property, else the default. When the params set the naive flag, the
 * context gets the naive trust manager and the factory the naive hostname verifier; otherwise
 * default trust managers and browser-compatible hostname checks apply. Protocols that fail are
 * logged at debug and skipped, and construction throws RuntimeException if none works.
 */
package com.ibm.team.integration.lqe.lib.httpclient.ssl;

import java.net.Socket;
import java.text.MessageFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * Class that produces a {@link SSLSocketFactory} using the best available protocol (SSL_TLS,TLS,SSL).
 */
public class SslSocketFactory extends SSLSocketFactory {
	
    private static final String SYSPROP_SSL_PROTOCOLS = "com.ibm.team.repository.transport.client.protocol";
	
    private static final Log _log = LogFactory.getLog(SslSocketFactory.class);
    
    protected static final TrustManager NAIVE_TRUST_MANAGER;

    protected static final X509HostnameVerifier NAIVE_HOSTNAME_VERIFIER;

    private static final String DEFAULT_ALGORITHMS = "SSL_TLS,TLS,SSL";
    
    /**
     * Read once when the class loads, so later changes to the system property have no effect.
     */
    private static final String ALGORITHMS = System.getProperty(SYSPROP_SSL_PROTOCOLS, DEFAULT_ALGORITHMS);

	static {
    	NAIVE_TRUST_MANAGER = new NaiveTrustManager();
    	
    	NAIVE_HOSTNAME_VERIFIER = new NaiveHostnameVerifier();
	}
    
    /**
     * Creates a new Ssl socket factory using the supplied {@link HttpParams}
     * @param params
     */
	public SslSocketFactory(final HttpParams params) {
		this(params, null);
	}
	
	/**
	 * Creates a new Ssl socket factory using the supplied {@link HttpParams}
	 * @param params
	 */
	public SslSocketFactory(final HttpParams params, final String algorithms) {
		// Null params count as not naive, and the trust manager and hostname verifier are chosen
		// from the same flag.
		super(createBestSSLContext(algorithms != null ? algorithms : ALGORITHMS,
				isNaive(params) ? NAIVE_TRUST_MANAGER : null),
			isNaive(params) ? NAIVE_HOSTNAME_VERIFIER : SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	private static boolean isNaive(final HttpParams params) {
		return params != null && SslParams.isSslNaive(params);
	}

	private static SSLContext createBestSSLContext(final String algorithms, final TrustManager trustManager) {
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("SSL Algorithm Priority: {0}", algorithms));
		}
		SSLContext context = null;
		// Example: "SSL_TLS,TLS,SSL" tries SSL_TLS first; blanks around commas are trimmed. An
		// empty list splits to one empty name, which fails and ends in the RuntimeException.
		for (final String algorithm : algorithms.split(",")) {
			context = createSSLContext(algorithm.trim(), trustManager);
			if (context != null) {
				return context;
			}
			else if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Failed to create {0} context", algorithm));
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("No acceptable encryption algorithm found");
		}
		throw new RuntimeException("No acceptable encryption algorithm found");
	}

	private static SSLContext createSSLContext(final String algorithm, final TrustManager trustManager) {
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Creating {0} context", algorithm));
		}
		try {
			final SSLContext context = SSLContext.getInstance(algorithm); 
			// Null key managers and a null random source select the defaults; a null trust-manager
			// array selects the platform's default trust managers.
			context.init
				(
					null, 
					trustManager == null ? null : new TrustManager[] { trustManager },
					null
				);
			// Creating and closing an unconnected socket checks that the context can produce
			// sockets, so a context that initializes but cannot create sockets is skipped.
			final Socket socket = context.getSocketFactory().createSocket();
			socket.close();
			return context;
		}
		catch (Throwable t) {
			if (_log.isDebugEnabled()) {
				_log.debug(t.getMessage(), t);
			}
			return null;
		}
	}
    
}
