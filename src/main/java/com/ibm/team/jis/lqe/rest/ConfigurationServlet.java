/*
 * Accepts a POST naming a URL and an optional TRS URL, then schedules a ConfigurationApiTask on
 * the paging executor inherited from AbstractPagingServlet. It answers 202 with a Location header
 * pointing at the new job. The values come from request parameters, or from a JSON body when the
 * url parameter is absent. A missing URL or a missing configuration data provider in the servlet
 * context ends the request with a 400 before anything is scheduled.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.ConfigurationApiTask;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Servlet that schedules a paged configuration lookup job for a given URL
 *
 */
public class ConfigurationServlet extends AbstractPagingServlet {
	
	/** Current Version of the serial-version-UID **/
	private static final long serialVersionUID = 1L;

	/**
	 * Header name handed to the base class through getStatusHeader.
	 */
	public final static String CONFIGURATION_HEADER_STATUS = "configuration.validation.api.status";
	
	/**
	 * Constructor.
	 */
	public ConfigurationServlet() {
		super();
	}

	@Override
	protected void handlePost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String url = req.getParameter("url");
		String trsUrl = req.getParameter("trsurl");

		// The body is parsed only when the url parameter is absent. In that case the body's trsurl
		// replaces any trsurl parameter, even a non-null one.
		if (url == null){
			try {
				JSONObject params = new LqeJsonObject(req.getInputStream());
				url = params.optString("url", null);
				trsUrl = params.optString("trsurl", null);
			} catch (JSONException e) {
				HttpErrorWriter.badRequest(req, resp, e);
				return;
			}
		}

		if (url == null || url.length() == 0)
		{
			HttpErrorWriter.badRequest(req, resp, Messages.getClientString("ConfigurationServlet.urlMissing", req));
			return;
		}
		
		//Validate URL with job
		ServletContext sc = getServletContext();

		// The provider comes from a servlet context attribute. If it is not set, the error message
		// names the product abbreviation.
		IConfigurationsProvider tdbConfigData = (IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider");

		if (tdbConfigData == null) {
			HttpErrorWriter.badRequest(req, resp, 
					MessageFormat.format(Messages.getClientString("ConfigurationServlet.confDataProvider.notFound", req), SCUtil.getProductAbbreviation(sc)));
			return;
		}

		// An MD5 hex digest is always 32 characters, so the combined hash is 32 characters without
		// a TRS URL and 64 characters with one.
		String trsUrlHash = trsUrl == null ? "" : DigestUtils.md5Hex(trsUrl);

		String configurationHash = DigestUtils.md5Hex(url) + trsUrlHash;
		
		File tempDirectory = (File)sc.getAttribute("lqe.tempDataDirectory");

		// The task gets the page size from _maxPerPage. tempDirectory is whatever the context
		// attribute holds and is not checked here.
		ConfigurationApiTask configurationTask = new ConfigurationApiTask(url, trsUrl, tdbConfigData, tempDirectory, _maxPerPage);
		// The returned job id is used to build the Location URL. The hash and the caching and
		// persistence limits are handed to the executor along with the task.
		String newJobId = _pagingApiExecutor.scheduleJob(configurationTask, configurationHash, _maxCachingTime, _maxPersistTime);
		
		resp.setStatus(HttpServletResponse.SC_ACCEPTED);

		StringBuffer location = req.getRequestURL();

		// Appends the job id to the request URL in place, so the StringBuffer becomes the value of
		// the Location header.
		formatNewLocation(newJobId, location, false, -1);

		resp.addHeader("Location", location.toString());
		resp.flushBuffer();
	}


	@Override
	protected String getStatusHeader() {
		return CONFIGURATION_HEADER_STATUS;
	}
}
