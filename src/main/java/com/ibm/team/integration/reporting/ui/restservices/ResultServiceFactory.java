/*
 * Maps a request path below the REST container to a service object, loading the stored query,
 * report or endpoint it names from the store kept in the servlet context under "model2". The path
 * is split into segments after the context root: the first picks the kind, the second is a numeric
 * index and the third picks the sub-service. Any case that cannot be resolved, including a missing
 * store, returns null instead of throwing.
 */
package com.ibm.team.integration.reporting.ui.restservices;

import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.data.restservices.CognosXmlDataService;
import com.ibm.team.integration.reporting.data.restservices.ConfigurationNameService;
import com.ibm.team.integration.reporting.data.restservices.RawResultService;
import com.ibm.team.integration.reporting.data.restservices.ReportDefinitionService;
import com.ibm.team.integration.reporting.data.restservices.RestDataService;
import com.ibm.team.integration.reporting.data.restservices.SkippingResourcesService;
import com.ibm.team.integration.reporting.data.restservices.TestLQEConnectService;
import com.ibm.team.integration.reporting.data.restservices.XSDService;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.jfs.app.AppContainerServlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks the REST service of a request that reaches the REST container under /query, /report,
 * /reportdefinition, /endpoint, /skippingresources or /compacturl, and builds it with the stored query, report
 * or endpoint the path names. Paths below the context root:
 * <ul>
 * <li>/query/&lt;n&gt;/results: the result page ({@link UIResultService});
 * /query/&lt;n&gt;/dataservice: the rows as XML ({@link RestDataService}),
 * /query/&lt;n&gt;/dataservice/xsd its schema ({@link XSDService});
 * /query/&lt;n&gt;/cognosxml ({@link CognosXmlDataService}); /query/&lt;n&gt;/sparqlresults: the
 * data source's raw answer ({@link RawResultService}); /query/&lt;n&gt;/export/...
 * ({@link ExportService}); /query/&lt;n&gt;/view[/partial|/gadget] ({@link WidgetResultService});
 * /query/&lt;n&gt;/configurationName?Config_URL=...: the title of a configuration at the query's data
 * source ({@link ConfigurationNameService});</li>
 * <li>/reportdefinition/&lt;n&gt;/view[/partial|/gadget]: the report's results
 * ({@link WidgetResultService}); /reportdefinition/&lt;n&gt;/export/... ({@link ExportService});
 * /reportdefinition/&lt;n&gt;
 * asked for as application/json: the report definition as JSON
 * ({@link ReportDefinitionService});</li>
 * <li>/report: the report and query that the query builder put on the request as attributes
 * "report" and "query" ({@link UIResultService});</li>
 * <li>/endpoint/&lt;n&gt;?action=lqeTestConnection: the connection test of the data source
 * ({@link TestLQEConnectService});</li>
 * <li>/skippingresources?query=&lt;n&gt;&amp;srkey=...: the resources the query engine skipped
 * ({@link SkippingResourcesService});</li>
 * <li>/compacturl?url=...: the compact preview of the resource at url ({@link CompactURLService}).</li>
 * </ul>
 * Anything else has no service (404).
 */
public class ResultServiceFactory implements AppContainerServlet.ServiceFactory {

	/**
	 * QUERY also serves as the request attribute name and the parameter name that carry the query.
	 */
	static final String QUERY = "query"; //$NON-NLS-1$
	static final String REPORT_DEFINITION = "reportdefinition"; //$NON-NLS-1$
	static final String ENDPOINT = "endpoint"; //$NON-NLS-1$
	static final String VIEW = "view"; //$NON-NLS-1$

	public Object createService(HttpServletRequest request) throws Exception {
		// For example, "/ctx/query/3/results" with context "/ctx" becomes "/query/3/results".
		String path = request.getRequestURI().substring(request.getContextPath().length());
		// Slashes at both ends are stripped before splitting, so "/query/3/results/" gives [query,
		// 3, results]. An empty path gives one empty segment, so segments[0] always exists.
		String[] segments = path.replaceAll("^/+|/+$", "").split("/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Compact URL previews are handled before the store lookup, so they are served even when
		// no store is present.
		if (com.ibm.team.integration.reporting.ui.constants.ServletConstants.COMPACT_URL.equals(segments[0])) {
			return new CompactURLService(request.getParameter(com.ibm.team.integration.reporting.ui.constants.ServletConstants.URL));
		}
		ITDBResourceStore model2 = (ITDBResourceStore) request.getServletContext().getAttribute("model2"); //$NON-NLS-1$
		if (model2 == null) {
			return null;
		}
		String root = segments[0];
		// For /report the objects come from request attributes, not from the path. With only a
		// report, the query is found through the report's query URL; with only a query, a
		// query-only result service is built; with neither, there is no service.
		if (com.ibm.team.integration.reporting.ui.constants.ServletConstants.REPORT_PATH.equals(root)) {
			ReportDefinitionBean report = (ReportDefinitionBean) request.getAttribute("report"); //$NON-NLS-1$
			QueryBean query = (QueryBean) request.getAttribute(QUERY);
			if (query == null) {
				query = report == null ? null : getReportQuery(model2, report);
				return query == null ? null : new UIResultService(report, query);
			}
			return report == null ? new UIResultService(query) : new UIResultService(report, query);
		}
		// The query index comes from the query parameter here, not from the path.
		if (ServletConstants.Skipped_Resources.equals(root)) {
			QueryBean query = getQuery(model2, request.getParameter(QUERY));
			return query == null ? null : new SkippingResourcesService(query, request.getParameter("srkey")); //$NON-NLS-1$
		}
		// All remaining kinds need an index segment.
		if (segments.length < 2) {
			return null;
		}
		String sub = segments.length > 2 ? segments[2] : null;
		if (QUERY.equals(root)) {
			QueryBean query = getQuery(model2, segments[1]);
			// A query path with no sub-path has no service, unlike a bare report definition path.
			if (query == null || sub == null) {
				return null;
			}
			if (com.ibm.team.integration.reporting.ui.constants.ServletConstants.UI_RESULTS_PATH.equals(sub)) {
				return new UIResultService(query);
			} else if ("dataservice".equals(sub)) { //$NON-NLS-1$
				return segments.length > 3 && "xsd".equals(segments[3]) ? new XSDService(query) : new RestDataService(query); //$NON-NLS-1$
			} else if ("cognosxml".equals(sub)) { //$NON-NLS-1$
				return new CognosXmlDataService(query);
			} else if ("sparqlresults".equals(sub)) { //$NON-NLS-1$
				return new RawResultService(query);
			} else if (com.ibm.team.integration.reporting.ui.constants.ServletConstants.EXPORT_PATH.equals(sub)) {
				return new ExportService(query);
			} else if (VIEW.equals(sub)) {
				return new WidgetResultService(query);
			} else if ("configurationName".equals(sub)) { //$NON-NLS-1$
				return new ConfigurationNameService(query, request.getParameter("Config_URL")); //$NON-NLS-1$
			}
			return null;
		}
		if (REPORT_DEFINITION.equals(root)) {
			// A non-numeric index becomes -1 and so gives no report. For the bare path, the loaded
			// report only shows that it exists, and ReportDefinitionService receives just the
			// index.
			int index = toIndex(segments[1]);
			ReportDefinitionBean report = index < 0 ? null
					: TDBReportDefinitionResourceOperations.getReportDefinition(model2, index, "TURTLE"); //$NON-NLS-1$
			if (report == null) {
				return null;
			}
			if (sub == null) {
				return new ReportDefinitionService(index);
			} else if (VIEW.equals(sub)) {
				return new WidgetResultService(report);
			} else if (com.ibm.team.integration.reporting.ui.constants.ServletConstants.EXPORT_PATH.equals(sub)) {
				return new ExportService(report);
			}
			return null;
		}
		if (ENDPOINT.equals(root)) {
			int index = toIndex(segments[1]);
			// Any segments after the index are ignored.
			EndpointBean endpoint = index < 0 ? null : model2.getEndpoint(index);
			return endpoint == null ? null : new TestLQEConnectService(endpoint);
		}
		return null;
	}

	private static QueryBean getQuery(ITDBResourceStore model2, String index) throws Exception {
		int i = toIndex(index);
		// A null or non-numeric index gives null instead of an exception.
		return i < 0 ? null : model2.getQuery(i);
	}

	/** The stored query of the report, found through its query URL. */
	private static QueryBean getReportQuery(ITDBResourceStore model2, ReportDefinitionBean report) throws Exception {
		String queryURL = report.getReportQueryURL();
		// The index is the last path segment of the query URL, so ".../query/7" gives 7; a tail
		// that is not a number gives null.
		return queryURL == null ? null : getQuery(model2, queryURL.substring(queryURL.lastIndexOf('/') + 1));
	}

	private static int toIndex(String segment) {
		try {
			// Negative numbers in the path are parsed as they are, and every caller treats a value
			// below zero as a missing item.
			return segment == null ? -1 : Integer.parseInt(segment);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
