/*
 * Redirect strategy that, when the context holds a rewrite pattern, wraps each redirect target in
 * that pattern instead of following it directly. Otherwise it behaves like the default strategy.
 */
package com.ibm.team.jis.lqe.http.client;

import com.ibm.team.jis.lqe.nls.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class LQERedirectStategy extends DefaultRedirectStrategy {

    private static final Log logger = LogFactory.getLog(LQERedirectStategy.class);

    /*
     * (non-Javadoc)
     * @see org.apache.http.impl.client.DefaultRedirectStrategy#getLocationURI(org.apache.http.HttpRequest, org.apache.http.HttpResponse,
     * org.apache.http.protocol.HttpContext)
     */
    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        URI uri = super.getLocationURI(request, response, context);
        String rewritePattern = (String) context.getAttribute("lqe.request.rewritePattern"); //$NON-NLS-1$
        if (rewritePattern != null) {
            String callback = (String) context.getAttribute("lqe.request.proxyOAuthCallback"); //$NON-NLS-1$
            // If encoding fails, the error is logged and the unrewritten location is returned. A
            // malformed result makes URI.create throw IllegalArgumentException, which this catch
            // does not handle.
            try {
                @SuppressWarnings("nls")
                URI rewrittenUri = URI.create(MessageFormat.format(rewritePattern, URLEncoder.encode(uri.toString(), Consts.UTF_8.toString()),
                        URLEncoder.encode(callback == null ? "" : callback, Consts.UTF_8.toString())));
                uri = rewrittenUri;
            }
            catch (UnsupportedEncodingException e) {
                // This should never happen
                logger.error(Messages.getServerString("LQERedirectStategy.error.rewrite"), e);//$NON-NLS-1$
            }
        }
        return uri;
    }

}
