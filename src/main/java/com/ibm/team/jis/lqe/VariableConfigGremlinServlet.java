/*
 * Sends a Gremlin request made without a fixed configuration to the single-configuration endpoint.
 * The configuration is named in the Configuration-Context header and checked against the
 * configuration cache. A missing header yields 400, and an unknown configuration or an absent
 * provider yields 404 with a marker header. Otherwise the response is a 307 redirect whose target
 * is built by getRedirectLocation.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

public class VariableConfigGremlinServlet extends AbstractServlet {

	private static Log logger = LogFactory.getLog(VariableConfigGremlinServlet.class);
	
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		final ServletContext sc = this.getServletContext();
		// The provider may be absent from the context; that case is answered like an unknown
		// configuration.
		final IConfigurationsProvider helper = (IConfigurationsProvider) sc.getAttribute("lqe.pgs.selections");

		/* Extract the Configuration-Context header value */
		final String gc = request.getHeader("Configuration-Context");

		if(gc == null) {

			// No gc found in request
			logger.debug("Configuration-Context was not found in request to variable endpoint. Returning 400.");
			HttpErrorWriter.badRequest(
				request,
				response,
				MessageFormat.format(
					Messages.getClientString("VariableConfigSparqlServlet.missingHeader", LQEUtil.getResponseLocale(request)), //$NON-NLS-1$
					"Configuration-Context"
				)
			);

			return;
		} else if( helper == null || !helper.getCache().containsConfiguration(gc) ){
			// gc not found in cache
			logger.debug(gc + " was not found in request to variable endpoint. Returning 404.");
			// The marker header lets clients tell an unknown configuration apart from other 404
			// responses.
			response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString());
			HttpErrorWriter.notFound(
					request, 
					response, 
					Messages.getClientString("ConfigScopedSparqlServlet.configNotFound", LQEUtil.getResponseLocale(request)), //$NON-NLS-1$
					false
			);

			return;
		}

		/* Found it, redirect */
		response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
		// CR and LF are removed so no part of the request can start a new header line.
		response.setHeader("Location", getRedirectLocation(request, gc).replaceAll("[\n\r]", ""));
	}

	protected String getRedirectLocation(HttpServletRequest request, String gc) throws UnsupportedEncodingException {
		String dsSegment = request.getPathInfo();
		String queryString = request.getQueryString();
		String rootUrl = HttpRequestUtil.getAppRootUrl(request);
		// Example: path "/ds1", gc "a b/c": the first encoding gives "a+b%2Fc", the second
		// "a%2Bb%252Fc", so the target is "<root>/gremlin-single-config/ds1/a%2Bb%252Fc". After
		// one decoding the segment is still encoded, so a slash inside gc never splits the path.
		String redirectBase = String.format("%s/gremlin-single-config%s/%s", rootUrl, dsSegment == null ? "" : dsSegment, URLEncoder.encode(URLEncoder.encode(gc, Consts.UTF_8.name()),
				Consts.UTF_8.name()));
		// The original query string is appended unchanged.
		return queryString == null ? redirectBase : String.format("%s?%s", redirectBase, queryString);
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] {
			"GET",
			"POST",
			"PUT"
		};
	}

}
