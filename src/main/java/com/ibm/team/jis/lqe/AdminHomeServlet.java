/*
 * Answers GET with an RDF/XML list of five admin-page entries for this application, for use by an
 * admin home page. Each request builds a new Jena model. Every entry is a blank node that hangs
 * off one typed node through jfs:entry and carries an href resolved against the application root
 * URL, plus a localised title. Only the first entry carries extra UI data: a promoted flag, a
 * usage, an icon and a description. The model is then serialised straight to the response stream.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminHomeServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    
    /**
     * These relative paths are resolved against baseUri, so they must not start with "/", or they
     * would replace the application's context path.
     */
    private static final String WEB_ADMIN_HOME_PATH = "web/admin/home";
    private static final String WEB_ADMIN_DATA_SOURCES = "web/admin/data-sources";
    private static final String WEB_ADMIN_PERMISSIONS = "web/admin/permissions";
    private static final String WEB_ADMIN_QUERY_SERVICE = "web/admin/query";
    private static final String WEB_ADMIN_HEALTH_OVERVIEW = "web/health/overview";

    public AdminHomeServlet() {
        super();
    }
    
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
        final URI baseUri = URI.create((appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/")));
        final Model model = ModelUtil.createDefaultModel();
        model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        model.setNsPrefix("jfs", "http://jazz.net/xmlns/foundation/1.0/");
        model.setNsPrefix("dc", "http://purl.org/dc/terms/");
        model.setNsPrefix("ju", "http://jazz.net/ns/ui#");
        // createResource with a type argument makes a blank node whose rdf:type is
        // jfs:AdminHomeEntries, and all entries below are linked from it.
        Resource adminHome = model.createResource(model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "AdminHomeEntries"));
        
        Resource entry;
                
        entry = model.createResource();
        model.add(adminHome, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "entry"), entry);
        // The flag is added as a plain string literal "true", not as a typed boolean.
        model.add(entry, model.createProperty("http://jazz.net/ns/ui#", "promoted"), "true");
        model.add(entry, model.createProperty("http://jazz.net/ns/ui#", "usage"), model.createResource("http://jazz.net/ns/ui#".substring(0, "http://jazz.net/ns/ui#".length() -1) + "/usage#action"));
        model.add(entry, model.createProperty("http://jazz.net/ns/ui#", "icon"), model.createResource(baseUri.resolve("resources/images/LQE_bann16.png").toString()));
        model.add(entry, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "href"), model.createResource(baseUri.resolve(WEB_ADMIN_HOME_PATH).toString()));
        // The product short name from the servlet context fills placeholder {0} of the localised
        // message. This lookup and the one for the description are both done for each request.
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "title"), MessageFormat.format(Messages.getClientString("web.pages.administer", request), SCUtil.getProductShortName(getServletContext())));        
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "description"), MessageFormat.format(Messages.getClientString("web.pages.administration", request), SCUtil.getProductShortName(getServletContext())));
        
        // The other four entries have only an href and a title, and their order in the model
        // follows the order of these blocks.
        entry = model.createResource();
        model.add(adminHome, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "entry"), entry);
        model.add(entry, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "href"), model.createResource(baseUri.resolve(WEB_ADMIN_HEALTH_OVERVIEW).toString()));
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "title"), Messages.getClientString("web.pages.admin.jts.healthMonitor.title", request));
        
        entry = model.createResource();
        model.add(adminHome, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "entry"), entry);
        model.add(entry, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "href"), model.createResource(baseUri.resolve(WEB_ADMIN_QUERY_SERVICE).toString()));
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "title"), Messages.getClientString("web.pages.admin.jts.queryServices.title", request));
        
        entry = model.createResource();
        model.add(adminHome, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "entry"), entry);
        model.add(entry, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "href"), model.createResource(baseUri.resolve(WEB_ADMIN_PERMISSIONS).toString()));
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "title"), Messages.getClientString("web.pages.admin.jts.permissions.title", request));

        
        entry = model.createResource();
        model.add(adminHome, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "entry"), entry);
        model.add(entry, model.createProperty("http://jazz.net/xmlns/foundation/1.0/", "href"), model.createResource(baseUri.resolve(WEB_ADMIN_DATA_SOURCES).toString()));
        model.add(entry, model.createProperty("http://purl.org/dc/terms/", "title"), Messages.getClientString("web.pages.admin.jts.dataSources.title", request));

        // The status and content type are set before the model is written, because writing to the
        // output stream can commit the response.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("Content-Type", "application/rdf+xml");
        // RDF/XML-ABBREV is Jena's abbreviated RDF/XML writer, and it uses the prefixes set above
        // to shorten element names.
        model.write(response.getOutputStream(), "RDF/XML-ABBREV");
    }

    @Override
    protected String[] getAllowedMethods() {
        return new String[] {"GET"};
    }

}
