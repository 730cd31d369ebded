/*
 * Configures a DefaultHttpClient by overriding its factory methods: a pooled connection manager
 * for http and https, HTTP/1.1 parameters with timeouts and a fixed user agent, two extra auth
 * schemes, and an interceptor chain adding OAuth, JSA, CBA, Expires and proxy-response handling.
 * The four int fields are read only while the parameters and connection manager are built. They
 * must therefore be set before those objects exist. Requests run through LQERequestDirector and
 * redirects through LQERedirectStategy, which both honour the rewrite pattern held in the request
 * context.
 */
package com.ibm.team.jis.lqe.http.client;

import com.ibm.team.integration.lqe.lib.httpclient.ssl.SslSocketFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.DelegatingHttpResponseInterceptor;
import com.ibm.team.integration.lqe.lib.httpcontext.cba.CbaHttpRequestInterceptor;
import com.ibm.team.integration.lqe.lib.httpcontext.jsa.JsaHttpRequestInterceptor;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.OAuthHttpRequestInterceptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Consts;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.RequestDefaultHeaders;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.client.protocol.RequestTargetAuthentication;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class LQEHttpClient extends DefaultHttpClient {

    /**
     * Shared logger handed to every LQERequestDirector this client creates.
     */
    private static Log rd_log = LogFactory.getLog(LQEHttpClient.class + ".RequestDirector"); //$NON-NLS-1$

    /**
     * Connect timeout in seconds; createHttpParams multiplies it by 1000, so 60 becomes 60000 ms.
     */
    private int connectionTimeout;

    /**
     * Socket read timeout in seconds, converted to milliseconds the same way.
     */
    private int socketTimeout;

    /**
     * Pool limit across all routes, applied when createClientConnectionManager builds the pool.
     */
    private int maxTotalConnections;

    /**
     * Pool limit for each single route, applied alongside the total limit.
     */
    private int maxConnectionsPerRoute;

    public LQEHttpClient() {
        // Defaults are a 60 s connect timeout, a 60 s read timeout, 250 pooled connections in
        // total and 50 per route.
        this(60, 60, 250, 50);
    }

    public LQEHttpClient(int connectionTimeout, int socketTimeout, int maxTotalConnections, int maxConnectionsPerRoute) {
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        this.maxTotalConnections = maxTotalConnections;
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        // Installs the redirect strategy that wraps redirect targets in the rewrite pattern when
        // the context carries one.
        setRedirectStrategy(new LQERedirectStategy());
    }

    /**
     * Each setter only stores the value; parameters or a connection manager that were already
     * built keep the old setting.
     */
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

    protected RequestDirector createClientRequestDirector(final HttpRequestExecutor requestExec, final ClientConnectionManager conman,
            final ConnectionReuseStrategy reustrat, final ConnectionKeepAliveStrategy kastrat, final HttpRoutePlanner rouplan,
            final HttpProcessor httpProcessor, final HttpRequestRetryHandler retryHandler, final RedirectStrategy redirectStrategy,
            final AuthenticationStrategy targetAuthStrategy, final AuthenticationStrategy proxyAuthStrategy, final UserTokenHandler stateHandler,
            final HttpParams params) {
        // Every request executed by this client goes through LQERequestDirector, which may send it
        // to a rewritten URI instead of the given target.
        return new LQERequestDirector(rd_log, requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectStrategy,
                targetAuthStrategy, proxyAuthStrategy, stateHandler, params);
    }

    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory())); //$NON-NLS-1$
        // Calling getParams() here gives the HTTPS socket factory this client's parameters as
        // built by createHttpParams.
        registry.register(new Scheme("https", 443, new SslSocketFactory(getParams()))); //$NON-NLS-1$
        PoolingClientConnectionManager connman = new PoolingClientConnectionManager(registry);
        connman.setMaxTotal(maxTotalConnections);
        connman.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        return connman;
    }

    protected HttpParams createHttpParams() {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, Consts.UTF_8.toString());
        // Cookies are ignored by default, which also keeps createHttpProcessor from adding cookie
        // interceptors unless the policy is changed before the processor is built.
        HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.IGNORE_COOKIES);
        // With Expect: 100-continue off, request bodies are sent without waiting for an interim
        // response.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout * 1000);

        // set the user agent
        @SuppressWarnings("nls")
        String userAgent = "LQE/1.0";
        HttpProtocolParams.setUserAgent(httpParams, userAgent);

        return httpParams;
    }

    @Override
    protected AuthSchemeRegistry createAuthSchemeRegistry() {
        // Starts from the library's default schemes and adds two more, so standard challenges are
        // still handled.
        AuthSchemeRegistry registry = super.createAuthSchemeRegistry();
        registry.register("DownstreamAuth", new JazzDownstreamAuthSchemeFactory());//$NON-NLS-1$
        registry.register("oauth", new OAuthAuthSchemeFactory());//$NON-NLS-1$
        return registry;
    }

    protected BasicHttpProcessor createHttpProcessor() {
        BasicHttpProcessor httpproc = new BasicHttpProcessor();

        // BasicHttpProcessor sorts interceptors by type. Added first, this response interceptor
        // runs before the other response interceptors, so they see at most one Expires header.
        httpproc.addInterceptor(new ExpiresHeaderFilter());

        // Required protocol interceptors
        httpproc.addInterceptor(new RequestDefaultHeaders());
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        // Recommended protocol interceptors
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
        // Ask for compressed responses
        httpproc.addInterceptor(new RequestAcceptEncoding());

        // Cookie handling only when the cookie policy does not ignore cookies
        HttpParams params = getParams();
        // With the params from createHttpParams the policy is IGNORE_COOKIES, so the cookie pair
        // is skipped; a missing policy skips it as well.
        if (params != null) {
            String cookiepol = (String) params.getParameter(ClientPNames.COOKIE_POLICY);
            if (cookiepol != null && !CookiePolicy.IGNORE_COOKIES.equalsIgnoreCase(cookiepol)) {
                httpproc.addInterceptor(new RequestAddCookies());
                httpproc.addInterceptor(new ResponseProcessCookies());
            }
        }

        // Add authentication interceptors
        httpproc.addInterceptor(new RequestTargetAuthentication());
        // Request interceptors run in the order added, so these two run before the OAuth, JSA and
        // CBA interceptors that follow.
        httpproc.addInterceptor(new RequestProxyAuthentication());

        // Add the OAuth interceptor
        httpproc.addInterceptor(new OAuthHttpRequestInterceptor());
        // Add the JSA interceptor
        httpproc.addInterceptor(new JsaHttpRequestInterceptor());
        httpproc.addInterceptor(new CbaHttpRequestInterceptor());
        httpproc.addInterceptor(new ProxyResponseRewriteInterceptor());

        // Add content decompressor
        httpproc.addInterceptor(new ResponseContentEncoding());

        // Stick a DelegatingHttpResponseInterceptor at the end which runs any further response interceptors that have been registered with it.
        httpproc.addInterceptor(new DelegatingHttpResponseInterceptor());

        return httpproc;
    }
}
