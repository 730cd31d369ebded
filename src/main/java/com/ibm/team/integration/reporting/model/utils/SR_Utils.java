/*
 * Builds report-definition URLs from the configured application URL, turns request parameter maps
 * into ReportDefinitionBean objects, and reads or strips recognized file extensions from resource
 * URLs. urlWithExtensionToIndex chains urlWithoutExtension, which relies on
 * getFileExtensionfromURL, and then hands the result to Utils.urlToIndex.
 * getOAuthServiceUrlSection fills the OAuth XML template from provider properties.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.exportimport.ReportDefinitionImportHelper;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SR_Utils {
	/**
	 * The three %s slots take the access, request and authorization URLs in that order, matching
	 * the String.format arguments in getOAuthServiceUrlSection.
	 */
	public static final String OAUTH_URLS_TEMPLATE = "<OAuth>\n"
			+ "  <Service>\n"
			+ "    <Access url=\"%s\" method=\"GET\" />"
			+ "    <Request url=\"%s\" method=\"GET\" />"
			+ "    <Authorization url=\"%s\" method=\"GET\" />"
			+ "  </Service>" + "</OAuth>";

	// given an index N returns the full reportdefinition url N ie
	// http://localhost:9080/sgs/reportdefinition/N

	public static String indexToReportDefinitionUrl(int index) {

		// No separator is inserted before "reportdefinition", so the result is well formed only
		// when the app URL ends with a slash; a null app URL becomes the text "null".
		return new StringBuilder(String.valueOf(AppConfiguration.getInstance().getAppURL())).append("reportdefinition").append("/")
				.append(index).toString();
	}

	public static String indexToReportDefinitionGadgetUrl(int index) {
		return new StringBuilder(indexToReportDefinitionUrl(index)).append("/").append("gadget").toString();
	}

	public static ReportDefinitionBean paramToReportDefinitionBean(Map<String, String[]> params, int index,
			String userURL, ITDBResourceStore model) {
		// The shorter overloads pass null for the import helper and request.
		return paramToReportDefinitionBean(params, index, userURL, model, null);
	}

	public static ReportDefinitionBean paramToReportDefinitionBean(Map<String, String[]> params, int index,
			String userURL, ITDBResourceStore model, ReportDefinitionImportHelper importHelper) {
		return paramToReportDefinitionBean(params, index, userURL, model, importHelper, null);
	}

	public static ReportDefinitionBean paramToReportDefinitionBean(Map<String, String[]> params, int index,
			String userURL, ITDBResourceStore model, ReportDefinitionImportHelper importHelper,
			HttpServletRequest request) {
		String turtle = "";
		String sIndex = "";
		ReportDefinitionBean bean;
		if (params != null) {
			// The "index" parameter is read only when the caller passes -1, and only its first
			// value is used.
			if (index == -1 && params.get("index") != null) {
				sIndex = params.get("index")[0];
				try {
					index = Integer.parseInt(sIndex);
				} catch (NumberFormatException e) {
					// unparseable index, in which case we
					// create a new empty entry
					index = -1;
				}
			}
			if (params.get("turtle") != null) {
				turtle = params.get("turtle")[0];
			}
		}
		// Zero, negative or unparseable indexes give a bean without a URL; an "index" of "7" gives
		// .../reportdefinition/7.
		if (index > 0) {
			bean = new ReportDefinitionBean(turtle, SR_Utils.indexToReportDefinitionUrl(index));
		} else {
			bean = new ReportDefinitionBean(turtle);
		}
		bean.setRequest(request);
		bean.setImportHelper(importHelper);
		bean.setModifierProperties(userURL);
		bean.fixupModel(userURL, model);

		return bean;
	}

	public static String getFileExtensionfromURL(String url) {
		String extension = "na";
		String[] parts = url.split("/");
		String[] resource = parts[parts.length - 1].split("\\.");
		if (resource.length > 1) {
			String q = resource[resource.length - 1];
			if (q.equals("ttl") || q.equals("rdf") || q.equals("json") || q.equals("png") || q.equals("html")) {
				extension = q;
			}
		}
		return extension;
	}

	public static String urlWithoutExtension(String url) {

		String urlWithout = url;
		String extension = SR_Utils.getFileExtensionfromURL(url);
		if (!extension.equals("na")) {
			// Drops the extension and its dot, so ".../5.json" becomes ".../5".
			urlWithout = url.substring(0, url.length() - extension.length() - 1);
		}
		return urlWithout;
	}

	public static int urlWithExtensionToIndex(String url) {
		String urlWithout = SR_Utils.urlWithoutExtension(url);
		return Utils.urlToIndex(urlWithout);

	}

	public static String getOAuthServiceUrlSection() {
		String oauthServiceURLs = "<OAuth/>";
		AppConfiguration appConfig = AppConfiguration.getInstance();
		OAuthProviderProperties rb = null;
		// Without JTS discovery, rb stays null and the empty "<OAuth/>" element is returned.
		if (appConfig.getJts_discovery() != null) {
			rb = AuthenticationUtil.getOAuthProviderProperties(appConfig);
		}
		if (rb != null) {
			oauthServiceURLs = String.format(OAUTH_URLS_TEMPLATE, rb.accessTokenURL, rb.requestTokenURL,
					rb.userAuthorizationURL);

		}
		return oauthServiceURLs;
	}
}
