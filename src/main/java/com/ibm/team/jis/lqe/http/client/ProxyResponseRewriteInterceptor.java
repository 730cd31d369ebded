/*
 * Runs on every response but acts only when the request context carries a rewrite pattern with a
 * {0} placeholder and the first Location header starts with that pattern's proxy prefix. It then
 * replaces the header with the decoded value of the proxy URL's url query parameter.
 */
package com.ibm.team.jis.lqe.http.client;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HttpContext;

/**
 * For requests sent through a proxy rewrite pattern (see {@link LQERequestDirector}): a
 * <code>Location</code> header that points back into the proxy is turned into the original
 * target, taken from the proxy's <code>url</code> parameter, so the redirect strategy can rewrite
 * it once more instead of nesting proxy URLs.
 */
public class ProxyResponseRewriteInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        String rewritePattern = (String) context.getAttribute("lqe.request.rewritePattern"); //$NON-NLS-1$
        if (rewritePattern == null) {
            return;
        }
        int placeholder = rewritePattern.indexOf("{0}"); //$NON-NLS-1$
        // A placeholder that is absent (-1) or at position 0 leaves no prefix to recognise, so the
        // response is left alone.
        if (placeholder <= 0) {
            return;
        }
        // The prefix ends at the last '?' before the placeholder, or at the placeholder when there
        // is none: pattern "/proxy?url={0}" gives "/proxy", so Location "/proxy?url=%2Fdoc"
        // qualifies and becomes "/doc".
        String proxyPrefix = rewritePattern.substring(0, rewritePattern.lastIndexOf('?', placeholder) < 0
                ? placeholder : rewritePattern.lastIndexOf('?', placeholder));
        Header location = response.getFirstHeader("Location"); //$NON-NLS-1$
        if (location == null || location.getValue() == null || !location.getValue().startsWith(proxyPrefix)) {
            return;
        }
        String target = getUrlParameter(location.getValue());
        // Without a url parameter, or when the Location is not a valid URI, the header stays
        // unchanged; setHeader replaces every Location header, not only the first.
        if (target != null) {
            response.setHeader("Location", target); //$NON-NLS-1$
        }
    }

    private static String getUrlParameter(String proxyUrl) {
        try {
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(proxyUrl), Consts.UTF_8);
            for (NameValuePair p : params) {
                if ("url".equals(p.getName())) { //$NON-NLS-1$
                    return p.getValue();
                }
            }
        } catch (Exception e) {
            // not a proxy URL we understand; keep the header
        }
        return null;
    }
}
