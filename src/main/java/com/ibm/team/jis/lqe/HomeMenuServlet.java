/*
 * Serves one RDF menu entry on GET. The entry is a blank node typed ju:MenuItem with a usage, an
 * icon, a link to the admin home page and a localized title, written as abbreviated RDF/XML. The
 * icon and link are resolved against the application root URL, so they follow the host and context
 * path the request arrived on.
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

public class HomeMenuServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;
	private static final String WEB_ADMIN_HOME_PATH = "web/admin/home";

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String baseUrl = HttpRequestUtil.getAppRootUrl(req);
		// baseUrl must end with "/" so that the resolve method will append to baseUrl path instead of replacing last segment
		URI baseUri = URI.create(baseUrl.endsWith("/") ? baseUrl : baseUrl.concat("/"));
		Model model = ModelUtil.createDefaultModel();
		model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		model.setNsPrefix("dc", "http://purl.org/dc/terms/");
		model.setNsPrefix("ju", "http://jazz.net/ns/ui#");
		
		// Add Resource
		final Resource menuItemResource  = model.createResource(model.createProperty("http://jazz.net/ns/ui#", "MenuItem"));
		model.add(menuItemResource, model.createProperty("http://jazz.net/ns/ui#", "usage"), model.createResource("http://jazz.net/ns/ui#".substring(0,"http://jazz.net/ns/ui#".length()-1) + "/menuUsage#default"));
		model.add(menuItemResource, model.createProperty("http://jazz.net/ns/ui#", "icon"), model.createResource(baseUri.resolve("resources/images/LQE_bann16.png").toString()));
		model.add(menuItemResource, model.createProperty("http://jazz.net/ns/ui#", "link"), model.createResource(baseUri.resolve(WEB_ADMIN_HOME_PATH).toString()));
		// MessageFormat passes the product short name as the first argument of the localized title
		// pattern.
		model.add(menuItemResource, model.createProperty("http://purl.org/dc/terms/", "title"), MessageFormat.format(Messages.getClientString("web.pages.app.home.title", req), SCUtil.getProductShortName(getServletContext())));
		
		// Write output
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setHeader("Content-Type", "application/rdf+xml");
		model.write(resp.getOutputStream(), "RDF/XML-ABBREV");
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET" };
	}
}
