/*
 * Answers GET with an RDF/XML description of the application as an OSLC Publisher resource, whose
 * URI is "application-about" under the application root URL. The resource carries the product
 * names from the servlet context, a localized description, a constant identifier, the context path
 * as instance name, an icon link and the application version.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.VersionUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationAboutServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Describes this application as an OSLC publisher in RDF/XML.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();

		String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
		// A trailing slash is added so that resolve keeps the last path segment. For example, a
		// root of "/lqe" would resolve "application-about" to "/application-about", while "/lqe/"
		// gives "/lqe/application-about".
		URI baseUri = URI.create(appRootUrl.endsWith("/") ? appRootUrl : // $NON-NLS-1$
			appRootUrl.concat("/")); // $NON-NLS-1$

        String name = SCUtil.getProductShortName(sc);

        Model model = ModelUtil.createDefaultModel();
        // The prefixes only affect serialization, letting the abbreviated writer print these short
        // names instead of full namespace URIs.
        model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        model.setNsPrefix("jfs", "http://jazz.net/xmlns/prod/jazz/jfs/1.0/");
        model.setNsPrefix("oslc", "http://open-services.net/ns/core#");
        model.setNsPrefix("dc", "http://purl.org/dc/terms/");

        Resource appAbout = model.createResource(baseUri.resolve("application-about").toString(), model.createProperty("http://open-services.net/ns/core#", "Publisher"));
        model.add(appAbout, model.createProperty("http://purl.org/dc/terms/", "title"), name);
        model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "nonLocalizedTitle"), SCUtil.getProductShortName(getServletContext()));
        model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "productName"), SCUtil.getProductName(sc));
        model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "productShortName"), SCUtil.getProductShortName(sc));
        model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "productAbbreviation"), SCUtil.getProductAbbreviation(sc));
        model.add(appAbout, model.createProperty("http://purl.org/dc/terms/", "description"), MessageFormat.format(Messages.getClientString("ApplicationAboutServlet.desc", request), name));
        // The identifier is the same constant for every deployment, while instanceName below
        // varies with the context path.
        model.add(appAbout, model.createProperty("http://purl.org/dc/terms/", "identifier"), "http://jazz.net/application/lqe");
        model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "instanceName"), sc.getContextPath());
        model.add(appAbout, model.createProperty("http://open-services.net/ns/core#", "icon"), model.createResource(baseUri.resolve("resources/images/LQE_bann16.png").toString()));

		// The version comes from the "lqe.appVersion" context attribute and is turned into display
		// text by VersionUtil.
		IVersion appVersion = (IVersion) sc.getAttribute("lqe.appVersion"); //$NON-NLS-1$
		model.add(appAbout, model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "version"), VersionUtil.toDisplayString(appVersion));

		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Content-Type", "application/rdf+xml");
		// RDF/XML-ABBREV is Jena's abbreviated RDF/XML writer. The status and Content-Type are set
		// before the output stream is written.
		model.write(response.getOutputStream(), "RDF/XML-ABBREV");
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET" };
	}

}
