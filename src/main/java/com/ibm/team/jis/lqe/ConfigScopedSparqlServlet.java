/*
 * Scopes the SPARQL endpoint to one global configuration taken from the request path. service
 * admits a request only when the URI decoded by getGlobalConfigScope is in the cache of the
 * provider under the "lqe.configurationDataProvider" context attribute. Otherwise it sets the
 * X-LQE-Configuration-Not-Found header, logs at debug level and writes a service-unavailable or
 * not-found error. getServiceDescriptionModel reuses the same path parsing to attach the
 * configuration URI to the inherited service description, so the description names the
 * configuration that the endpoint is limited to.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

/**
 * SPARQL endpoint scoped to a global configuration given in the request path.
 */
public class ConfigScopedSparqlServlet extends SparqlServlet
{

    private static final long serialVersionUID = 1L;
    /**
     * One shared logger for all instances, used only for debug messages on the refusal paths and
     * for decode failures.
     */
    private static Log       _log = LogFactory.getLog(
                                                                       ConfigScopedSparqlServlet.class
                                                     ) ;

    /**
     * Delegates the request to the SPARQL endpoint if the requested
     * configuration is known, otherwise answers with an error.
     */
    @Override
    protected void service(final HttpServletRequest request,
                           final HttpServletResponse response
    ) throws ServletException, IOException
    {
        final ServletContext servletContext = getServletContext() ;
        final IConfigurationsProvider helper = (IConfigurationsProvider) servletContext
                .getAttribute("lqe.configurationDataProvider"); //$NON-NLS-1$ 

        // When no provider is registered, no configuration can be checked, so the request is
        // refused as unavailable rather than as not found.
        if (helper == null)
        {
            response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString()); //$NON-NLS-1$ 
            _log.debug("No configuration data provider was found"); //$NON-NLS-1$ 
            HttpErrorWriter.serviceUnavailable(
                    request,
                    response,
                    MessageFormat.format(Messages.getClientString(
                            "SparqlServlet.serviceUnavailable", request), //$NON-NLS-1$
                                         SCUtil.getProductShortName(servletContext)),
                    false); //$NON-NLS-1$
            return;
        }

        final String configUri = getGlobalConfigScope(request); 

        // Delegation happens only after both checks pass; a null URI from an absent segment or a
        // failed decode skips the cache and lands in the not-found branch.
        if ((configUri != null) && helper.getCache().containsConfiguration(configUri))
        {
            super.service(request, response);
            return;
        }
        else
        // invalid
        {
            response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString()); //$NON-NLS-1$ 
            // The guard avoids building the concatenated message when debug logging is off;
            // configUri may be null here and then appears as "null".
            if (_log.isDebugEnabled())
            {
                _log.debug("The requested configuration could not be found: " //$NON-NLS-1$
                        + configUri); //$NON-NLS-1$
            }
            HttpErrorWriter.notFound(request,
                                     response,
                                     Messages.getClientString("ConfigScopedSparqlServlet.configNotFound",
                                                              request),
                                     false); //$NON-NLS-1$ 
            return ;
        }

    }

    @Override
    protected String getGlobalConfigScope(final HttpServletRequest request)
    {
        final String path = request.getPathInfo();
        final String[] parts = path.split("/", 3); //$NON-NLS-1$ 
        // The encoded configuration URI is the last of at most three path segments.

        final String gcUri = (((parts.length > 1) ? parts[parts.length - 1] : null));

        try
        {
            // The decoded value is the form both the cache check and the service description use.
            return (gcUri == null) ? null : URLDecoder.decode(gcUri, Consts.UTF_8.name());
        }
        catch (final UnsupportedEncodingException e)
        {
            _log.debug("UTF-8 encoding is not supported.", e); //$NON-NLS-1$ 
            // Returning null makes service answer with the not-found error, as for a path with no
            // configuration segment.
            return null;
        }

    }

    /**
     * Adds one triple to the inherited description, linking the service resource to the requested
     * configuration through the config#configuration property, and returns the same model instance
     * it received from the superclass.
     */
    @Override
    protected Model getServiceDescriptionModel(HttpServletRequest request)
    {
        Model model = super.getServiceDescriptionModel(request);

        StmtIterator endPointStatements;
        
        // The service resource is found through the full-text-search endpoint property when FTS is
        // enabled, and through the SPARQL service description endpoint property otherwise, so the
        // triple is attached to whichever endpoint the inherited model describes.
        if(isFTSEnabled()) 
        {
            endPointStatements = 
                    model.listStatements(null,
                                         ILQEVocabulary.FTS_ENDPOINT_PROPERTY,
                                         (RDFNode)null);
        }
        else
        {
            final Property endPointProperty = 
                    model.createProperty("http://www.w3.org/ns/sparql-service-description#endpoint");
            endPointStatements = model.listStatements(null, endPointProperty, (RDFNode)null);
        }
        
        // Only the subject of the first matching statement gets the configuration triple; if no
        // endpoint statement exists, the model is returned unchanged.
        if (endPointStatements.hasNext()) {
            final Statement s = endPointStatements.next();
            final Resource svcResource = s.getSubject();
            final Property configProperty = model.createProperty("http://open-services.net/ns/config#configuration");
            // getGlobalConfigScope is called again on the same request, so it yields the same
            // decoded URI that service already checked against the cache.
            model.add(svcResource, configProperty, model.createResource(getGlobalConfigScope(request)));
        }
        // The iterator is closed whether or not a statement was found.
        endPointStatements.close();
        
        return model;
    }
}
