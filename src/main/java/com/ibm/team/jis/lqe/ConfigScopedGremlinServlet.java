/*
 * Guards a Gremlin endpoint so that a request reaches it only when its path names a global
 * configuration known to the cache of the provider stored under the servlet context attribute
 * "lqe.pgs.selections". service looks up that provider, calls getGlobalConfigScope to take the
 * URL-decoded configuration URI from the path, and only then hands the request to the inherited
 * service. Both refusal paths set the X-LQE-Configuration-Not-Found header to true before writing
 * the error: a service-unavailable error when the provider is absent, and a not-found error when
 * the URI is missing or unknown to the cache.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;

public class ConfigScopedGremlinServlet extends GremlinServlet
{

    private static final long serialVersionUID = 4596759978346801419L;


    /* (non-Javadoc)
     * @see com.ibm.team.jis.lqe.GremlinServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        final ServletContext servletContext = getServletContext();

        final IConfigurationsProvider helper = (IConfigurationsProvider)servletContext
                .getAttribute("lqe.pgs.selections");

        // The provider is read from the context on every request, so this branch applies whenever
        // the attribute is unset at the time of the call.
        if (helper == null)
        {
            response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString());
            HttpErrorWriter.serviceUnavailable(
                    request,
                    response,
                    MessageFormat.format(Messages.getClientString("SparqlServlet.serviceUnavailable", request) //$NON-NLS-1$ 
                    , SCUtil.getProductShortName(servletContext)), //$NON-NLS-1$ //$NON-NLS-2$
                    false); 
            return;
        }
        final String configUri = getGlobalConfigScope(request); 


        // The null check runs first, so a path without a configuration segment, or one that failed
        // to decode, never reaches the cache lookup and falls through to the not-found branch.
        if ((configUri != null) && helper.getCache().containsConfiguration(configUri))
        // check for config validity
        {
            super.service(request, response);
            return;
        }
        else
        // invalid
        {
            response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString());
            HttpErrorWriter.notFound(request,
                                     response,
                                     Messages.getClientString("ConfigScopedSparqlServlet.configNotFound",
                                                              request),
                                     false); //$NON-NLS-1$ 

            return;
        }

    }

    @Override
    protected String getGlobalConfigScope(final HttpServletRequest request)
    {
        final String path = request.getPathInfo();
        // With limit 3 the third element keeps any later slashes, for example "/gc/a/b" splits
        // into "", "gc" and "a/b", and "/abc" into "" and "abc", whose last element is then used.
        final String[] parts = path.split("/", 3); //$NON-NLS-1$ 
        // The encoded configuration URI is the last of at most three path segments.

        final String gcUri = (((parts.length > 1) ? parts[parts.length - 1] : null));

        try
        {
            return (gcUri == null) ? null : URLDecoder.decode(gcUri, Consts.UTF_8.name());
        }
        catch (final UnsupportedEncodingException e)
        {
            // A failed decode is treated like an absent URI, which service answers with the
            // not-found error.
            return null;
        }

    }
}
