/*
 * Applies the same header, dataset and configuration checks as the SPARQL variable-config servlet
 * but redirects to the full-text-search single-config endpoint.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.jis.lqe.http.HttpRequestUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Consts;

public class VariableConfigFtsServlet extends VariableConfigSparqlServlet {
	private static final long serialVersionUID = 1L;
	@Override
	protected String getRedirectLocation(HttpServletRequest request, String gc) throws UnsupportedEncodingException {
		String dsSegment = request.getPathInfo();
		String queryString = request.getQueryString();
		String rootUrl = HttpRequestUtil.getAppRootUrl(request);
		// For path "/ds1" and gc "a b/c" the target is "<root>/fts-single-config/ds1/a%2Bb%252Fc",
		// with gc URL-encoded twice.
		String redirectBase = String.format("%s/fts-single-config%s/%s", rootUrl, dsSegment == null ? "" : dsSegment, URLEncoder.encode(URLEncoder.encode(gc, Consts.UTF_8.name()),
				Consts.UTF_8.name()));
		return queryString == null ? redirectBase : String.format("%s?%s", redirectBase, queryString);
	}
}
