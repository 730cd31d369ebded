package com.ibm.team.integration.lqe.lib.httpclient.util;

import com.ibm.team.integration.lqe.lib.httpclient.ssl.SslSocketFactory;

import org.apache.http.Consts;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Utility methods used by applications using Apache's <code>HttpClient</code> object.
 * 
 */
public class HttpClientUtil {

	/**
	 * Creates a <code>ClientConnectionManager</code>
	 * @param params the <code>HttpParams</code> to use for the connection manager<br>
	 * <b>Note:</b> use <code>HttpClientUtil.getDefaultHttpParams()</code> to get a complete <code>HttpParams</code> object
	 * @return a new <code>ClientConnectionManager</code>
	 */
	public static ClientConnectionManager createConnectionManager(HttpParams params) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));  
		// The https socket factory is built from the same params, so whatever is passed here also
		// configures TLS connections, not only the pool.
		registry.register(new Scheme("https", 443, new SslSocketFactory(params)));
		PoolingClientConnectionManager connman = new PoolingClientConnectionManager(registry);

		// The pool allows at most 250 connections in total and 50 to any one route, so no more
		// than five routes can reach their own cap at the same time.
		connman.setMaxTotal(250);
		connman.setDefaultMaxPerRoute(50);
		return connman;
	}
	
	/**
	 * Gets a default <code>HttpParams</code> that is complete and is suitable for use with the
	 * HttpClientUtil class.  The defaults are:<br>
     * - Version is HTTP/1.1<br>
     * - Charset utf-8<br>
     * - Cookie policy = ignoreCookies<br>
     * - Expect continue = false<br>
     * - Redirecting on<br>
     * - Connection timeout 60 secs<br>
     * - Socket read timeout 60 secs<br>
     * - The user agent name is "LQE/1.0"<br>
	 * @return A default <code>HttpParams</code> object
	 */
	public static HttpParams getDefaultHttpParams() {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, Consts.UTF_8.toString());
		// With "ignoreCookies", cookies from responses are neither stored nor sent back on later
		// requests.
		HttpClientParams.setCookiePolicy(httpParams, "ignoreCookies");
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpClientParams.setRedirecting(httpParams, true);
		// Both timeouts are in milliseconds: 60000 is 60 seconds to connect and 60 seconds of
		// inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
	    HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpProtocolParams.setUserAgent(httpParams, "LQE/1.0");
		return httpParams;
	}
}
