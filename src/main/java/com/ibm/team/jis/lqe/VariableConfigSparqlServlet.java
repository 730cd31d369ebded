/*
 * Checks a SPARQL request made without a fixed configuration and redirects it to the
 * single-configuration endpoint. The dataset comes from the first path segment, the configuration
 * from the Configuration-Context header. The checks run in order: dataset providers registered
 * (else 503), dataset known (else 404), header present (else 400), configuration cached (else
 * 404). Only then is a 307 sent. Subclasses change the target only by overriding
 * getRedirectLocation.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;

public class VariableConfigSparqlServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		final ServletContext sc = this.getServletContext();
		String pathInfo = request.getPathInfo();
		// The dataset is the first path segment: "/ds1/x" splits into "", "ds1" and "x", giving
		// "ds1". With no path info the name is "default".
		String dsName = pathInfo == null ? "default" : pathInfo.split("/")[1];

		final Map<String, IDatasetProvider> datasets = (Map<String, IDatasetProvider>) this.getServletContext().getAttribute("lqe.indexDatasetProviders");
		// No provider map means the datasets are not registered yet, which is reported as 503
		// rather than 404.
		if(datasets == null){
			response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString());
			HttpErrorWriter.serviceUnavailable(
					request, 
					response, 
					MessageFormat.format(Messages.getClientString("SparqlServlet.serviceUnavailable", request), SCUtil.getProductShortName(sc)), //$NON-NLS-1$
					false
			);
			return;
		}

		IDatasetProvider dataset = datasets.get(dsName);
		// An unknown dataset name gets a 404 with the same message text as the unavailable case.
		if(dataset == null){
			response.setHeader("X-LQE-Configuration-Not-Found", Boolean.TRUE.toString());
			HttpErrorWriter.notFound(
					request, 
					response, 
					MessageFormat.format(Messages.getClientString("SparqlServlet.serviceUnavailable", LQEUtil.getResponseLocale(request)), SCUtil.getProductShortName(sc)), //$NON-NLS-1$
					false
			);
			return;
		}
		/* Extract and validate the GC header */
		final String gc = request.getHeader("Configuration-Context");
		if(gc == null) {
			HttpErrorWriter.badRequest(
				request,
				response,
				MessageFormat.format(
					Messages.getClientString("VariableConfigSparqlServlet.missingHeader", LQEUtil.getResponseLocale(request)), //$NON-NLS-1$
					"Configuration-Context"
				)
			);

			return;
		} else if( dataset.getConfigurationDataProvider() == null || !dataset.getConfigurationDataProvider().getCache().containsConfiguration(gc) ){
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
		// CR and LF are stripped from the target before it becomes the Location header.
		response.setHeader("Location", getRedirectLocation(request, gc).replaceAll("[\n\r]", ""));
	}

	protected String getRedirectLocation(HttpServletRequest request, String gc) throws UnsupportedEncodingException {
		String dsSegment = request.getPathInfo();
		String queryString = request.getQueryString();
		String rootUrl = HttpRequestUtil.getAppRootUrl(request);
		// The whole path info is kept, so "/ds1" with gc "a b/c" becomes
		// "<root>/sparql-single-config/ds1/a%2Bb%252Fc".
		String redirectBase = String.format("%s/sparql-single-config%s/%s", rootUrl, dsSegment == null ? "" : dsSegment, URLEncoder.encode(URLEncoder.encode(gc, Consts.UTF_8.name()),
				Consts.UTF_8.name()));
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
