/*
 * Request director that, when the context attribute lqe.request.rewritePattern is set, sends each
 * request to a URI built from that pattern instead of its own target. It copies the method and
 * body, plus all headers except Host and Cookie. Without the attribute it defers wholly to
 * DefaultRequestDirector. The attribute stays in the context for the whole call, so
 * LQERedirectStategy also wraps any redirect met along the way.
 */
package com.ibm.team.jis.lqe.http.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public class LQERequestDirector extends DefaultRequestDirector {

    // Header names in lower case, compared against lower-cased request header names
    private static final Set<String> REMOVE_HEADERS = new HashSet<String>();
    static {
        // These are the lower-case names of headers not carried to the rewritten request. Leaving
        // them out means the Host header comes from the new target and the original host's cookies
        // are not sent.
        @SuppressWarnings("nls")
        String tmpRemoveHeaders[] = { "host", "cookie" };
        REMOVE_HEADERS.addAll(Arrays.asList(tmpRemoveHeaders));
    }

    public LQERequestDirector(Log log, HttpRequestExecutor requestExec, ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
            ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan, HttpProcessor httpProcessor, HttpRequestRetryHandler retryHandler,
            RedirectStrategy redirectStrategy, AuthenticationStrategy targetAuthStrategy, AuthenticationStrategy proxyAuthStrategy,
            UserTokenHandler userTokenHandler, HttpParams params) {
        super(log, requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectStrategy, targetAuthStrategy,
                proxyAuthStrategy, userTokenHandler, params);
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.client.RequestDirector#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
     */
    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException, IOException {
        String rewritePattern = (String) context.getAttribute("lqe.request.rewritePattern"); //$NON-NLS-1$
        if (rewritePattern != null) {
            // The given target is dropped on this path; the host comes from the rewritten URI
            // instead.
            return executeRewrittenRequest(request, context, rewritePattern);
        }
        return super.execute(target, request, context);
    }

    private HttpResponse executeRewrittenRequest(HttpRequest request, HttpContext context, String rewritePattern) throws HttpException, IOException {
        @SuppressWarnings("nls")
        String callback = (String) context.getAttribute("lqe.request.proxyOAuthCallback");
        // The request-line URI, absolute or relative as given, fills {0} and the encoded callback
        // or an empty string fills {1}. An UnsupportedEncodingException here leaves execute as its
        // IOException.
        @SuppressWarnings("nls")
        String pattern = MessageFormat.format(rewritePattern, URLEncoder.encode(request.getRequestLine().getUri(), Consts.UTF_8.toString()),
                URLEncoder.encode(callback == null ? "" : callback, Consts.UTF_8.toString()));
        URI rewrittenUri = URI.create(pattern);
        // RequestBuilder.copy keeps the method, entity and headers. The headers are then cleared,
        // so only the CSRF header and the filtered originals end up on the request.
        HttpRequest rewrittenRequest = RequestBuilder.copy(request).setUri(rewrittenUri).build();
        rewrittenRequest.setHeaders(new Header[0]);
        rewrittenRequest.setHeader("X-Jazz-CSRF-Prevent", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        // A URI with no explicit port gives -1 here, which leaves the port to the scheme's
        // default, such as 443 for https.
        HttpHost rewrittenHost = new HttpHost(rewrittenUri.getHost(), rewrittenUri.getPort(), rewrittenUri.getScheme());
        setHeadersForProxyRequest(request, rewrittenRequest);
        return super.execute(rewrittenHost, rewrittenRequest, context);
    }

    private void setHeadersForProxyRequest(HttpRequest origRequst, HttpRequest rewrittenRequest) {
        for (Header curHeader : origRequst.getAllHeaders()) {
            // Names are compared in lower case, so Host, HOST and host are all dropped; repeated
            // headers that pass the filter are all kept in their original order.
            if (!REMOVE_HEADERS.contains(curHeader.getName().toLowerCase()))
                rewrittenRequest.addHeader(curHeader);
        }
    }

}
