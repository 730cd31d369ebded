package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.InitializeEndpointAction;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.jfs.app.http.internal.params.BasicHttpParamsMap;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;

/**
 * Endpoint helpers: the URLs a query engine data source publishes next to its SPARQL endpoint
 * (shapes, history, user resource groups), and the refresh of an endpoint's metamodel after it
 * was added, changed, archived, restored or deleted.
 */
public class EndpointUtil {

	public enum EndpointUpdateAction {
		Add(InitializeEndpointAction.ADD), Update(InitializeEndpointAction.UPDATE), Archive(
				InitializeEndpointAction.ARCHIVE), Restore(InitializeEndpointAction.RESTORE), Delete(
						InitializeEndpointAction.DELETE);

		private final InitializeEndpointAction action;

		EndpointUpdateAction(InitializeEndpointAction action) {
			this.action = action;
		}

		public InitializeEndpointAction getInitializeEndpointAction() {
			return action;
		}
	}

	private EndpointUtil() {
	}

	/** The endpoint URL without its query part (such as a configuration context). */
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		url = q == -1 ? url : url.substring(0, q);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The root of the query engine application: the endpoint URL before its last "/sparql",
	 * "/fts" or "/gremlin" segment. "https://h/lqe/sparql-variable-config" gives "https://h/lqe".
	 */
	public static String getLQERootURL(String endpointURL) {
		String url = withoutQuery(endpointURL);
		if (url == null) {
			return null;
		}
		for (String segment : new String[] { "/sparql", "/fts", "/gremlin" }) {
			int i = url.lastIndexOf(segment);
			if (i > 0) {
				return url.substring(0, i);
			}
		}
		return url;
	}

	/** The resource shapes endpoint: "&lt;sparql endpoint&gt;/shapes". */
	public static String findLQEShapeEndpointURL(EndpointBean endpoint) {
		return endpoint == null ? null : withoutQuery(endpoint.getEndpointURL()) + "/shapes";
	}

	/** The history (metrics) endpoint: "&lt;sparql endpoint&gt;/history". */
	public static String findLQEHistoryMetricEndpointURL(EndpointBean endpoint) {
		return endpoint == null ? null : withoutQuery(endpoint.getEndpointURL()) + "/history";
	}

	/**
	 * The query engine version when the data source told it; the query engine publishes no version
	 * of its own, so an unknown version stays null.
	 */
	public static String findLQEVersion(HttpServletRequest request, EndpointBean endpoint) {
		return endpoint == null ? null : endpoint.getLqeVersion();
	}

	/**
	 * The full text search endpoint is published per data source by its query engine; without one
	 * the application URL stands for "none", which EndpointBean shows as empty.
	 */
	public static String getFTSEndpointURL(boolean configurationAware) {
		return AppConfiguration.getInstance().getAppURL();
	}

	/** The user resource group service of the query engine: "&lt;root&gt;/rgr". */
	public static String getUserResourceGroupServiceURL(String endpointURL) {
		String root = getLQERootURL(endpointURL);
		return root == null ? null : root + "/rgr";
	}

	/**
	 * Rebuilds (or, for archive and delete, drops) the metamodel of the endpoint through the
	 * metamodel manager of the servlet context, and first drops the one at
	 * removeMetaModelEndpointUri when given. Messages the manager adds (succMsg, errMsg headers)
	 * are copied to the response.
	 */
	public static void updateEndpointMetaModel(EndpointBean endpoint, HttpServletRequest request,
			HttpServletResponse response, EndpointUpdateAction action, String removeMetaModelEndpointUri)
			throws ModelHandleException {
		if (endpoint == null || request == null) {
			return;
		}
		IMetaModelManager metaModelManager = (IMetaModelManager) request.getServletContext().getAttribute("metamodel");
		if (metaModelManager == null) {
			return;
		}
		HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest("GET", request.getRequestURI());
		HttpParams params = new BasicHttpParamsMap();
		Locale locale = request.getLocale() == null ? Locale.ENGLISH : request.getLocale();
		params.setParameter("com.ibm.team.jfs.request.locale", Collections.enumeration(Collections.singletonList(locale)));
		params.setParameter("com.ibm.team.jfs.servlet.request", request);
		httpRequest.setParams(params);
		HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
		BaseRestService service = new BaseRestService();
		service.setHttpRequest(httpRequest);
		service.setHttpResponse(httpResponse);
		metaModelManager.initializeForEndpoint(new String[] { endpoint.getEndpointURL() }, service,
				action.getInitializeEndpointAction(), removeMetaModelEndpointUri);
		if (response != null) {
			for (Header h : httpResponse.getAllHeaders()) {
				response.addHeader(h.getName(), h.getValue());
			}
		}
	}
}
