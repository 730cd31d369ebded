/*
 * Serves the export endpoints for a query or report definition, routing each GET by the URL
 * segments after "/query" or "/reportdefinition". The handler first resolves the report definition
 * and refuses private reports to users who are not admins, contributors or the creator. It then
 * rewrites the data service parameters to fetch without a row limit and reads the path as query
 * id, "export", export type and an optional subtype. Each type either forwards to a JSP with
 * request attributes, streams a workbook, CSV or chart image, or hands off to RRDGDocGenUtil. Any
 * exception is logged and returned as an internal error.
 */
package com.ibm.team.integration.reporting.ui.restservices;

import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.restservices.ResultBaseService;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportVisualizationBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.ui.image.ChartRenderProvider;
import com.ibm.team.integration.reporting.ui.rrdg.docgen.RRDGDocGenUtil;
import com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil;
import com.ibm.team.integration.reporting.ui.utils.CSVExporter;
import com.ibm.team.integration.reporting.ui.utils.ExcelExporter;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;
import com.ibm.team.integration.reporting.ui.utils.ViewQueryUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * Export handler built on ResultBaseService; the inherited repDef field, when set by the
 * report-definition constructor, takes precedence over looking the definition up from the "report"
 * parameter.
 */
public class ExportService extends ResultBaseService{

	/**
	 * JSP paths below are resolved inside the web application and reached only by server-side
	 * forwarding.
	 */
	private static final String JSP_ROOT = "/WEB-INF/jsp"; //$NON-NLS-1$
	private static final String EXPORT_JSP = JSP_ROOT + "/query-export-page.jsp"; //$NON-NLS-1$
	private static final String QUERY_PATH = "/query"; //$NON-NLS-1$
	private static final String REPORTDEFINITION_PATH = "/reportdefinition"; //$NON-NLS-1$
	/**
	 * These literals are matched against path segments, so a request URL such as
	 * .../export/rpe/dta selects the RPE template branch.
	 */
	private static final String EXPORT = "export"; //$NON-NLS-1$
	private static final String EXPORT_EXCEL = "excel"; //$NON-NLS-1$
	private static final String EXCEL_LIVE = "live"; //$NON-NLS-1$
	private static final String EXCEL_STATIC = "static"; //$NON-NLS-1$
	private static final String EXPORT_CSV = "csv"; //$NON-NLS-1$
	private static final String EXPORT_RPE = "rpe"; //$NON-NLS-1$
	private static final String EXPORT_RPE_DTA = "dta"; //$NON-NLS-1$
	private static final String EXPORT_RPE_DSX = "dsx"; //$NON-NLS-1$
	/**
	 * The three docgen segments select, in turn, the generation form page, the progress table and
	 * the generation run itself.
	 */
	private static final String EXPORT_RPE_DOCGEN_PAGE = "docgenPage"; //$NON-NLS-1$
	private static final String EXPORT_RPE_DOCGEN_PROGRESS = "docgenProgress"; //$NON-NLS-1$
	private static final String EXPORT_RPE_DOCGEN_EXECUTE = "docgenExec"; //$NON-NLS-1$
	private static final String EXPORT_RDF = "rdf"; //$NON-NLS-1$
	private static final String EXPORT_IMAGE = "image"; //$NON-NLS-1$
	private static final String EXPORT_IMAGE_PNG = "png"; //$NON-NLS-1$
	private static final String EXPORT_IMAGE_SVG = "svg"; //$NON-NLS-1$
	private static final String EXPORT_EXCEL_JSP = JSP_ROOT + "/query-export-excel-page.jsp"; //$NON-NLS-1$
	private static final String EXPORT_RPE_JSP = JSP_ROOT + "/query-export-rpe-page.jsp"; //$NON-NLS-1$
	private static final String EXPORT_RDF_JSP = JSP_ROOT + "/query-export-rdf-page.jsp"; //$NON-NLS-1$
	private static final String EXPORT_RPE_DOC_GEN_JSP = JSP_ROOT + "/query-export-rpe-doc-gen-page.jsp"; //$NON-NLS-1$

	private static Logger exportServiceLogger = Logger.getLogger(ExportService.class.getName());

	/**
	 * Report-definition variant; the base class keeps the definition, which doGet later reads as
	 * repDef.
	 */
	public ExportService(ReportDefinitionBean reportDef) throws SGGeneralException {
		super(reportDef);
	}
	
	/**
	 * Query-only variant; doGet then resolves the report definition from the "report" request
	 * parameter.
	 */
	public ExportService(QueryBean query) throws ModelHandleException {
		super(query);
	}
	

    /**
     * {@inheritDoc}
     */
    public void doGet(HttpRequest request, HttpResponse response) throws IOException
    {

        try
        {
            // The servlet request is taken from the thread context, because the HttpRequest
            // argument exposes no servlet attributes, roles or parameter map.
            HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
            // A null result here (no "report" parameter, or a failed lookup) makes the visibility
            // check below throw, and the outer catch turns that into an internal error.
            ReportDefinitionBean reportDefinition = (null != repDef) ? repDef : getReportDefinition(servletRequest);
            
            //Do abort here if the logged in user is not the report creator, any contributor or a site or project admin, when visibility is private
            //(unless the creator is a functional user)
			UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
			String userURL = userAccount.getUserURL();
			// Holders of either role bypass the private-visibility check.
			boolean isAdmin = servletRequest.isUserInRole("ReportManager") || servletRequest.isUserInRole("JazzAdmins"); //$NON-NLS-1$ //$NON-NLS-2$
			// A null user URL counts as neither creator nor contributor.
			boolean isOwnerOrContributor = (userURL != null && reportDefinition.isContributorOrCreator(userURL)); 
			boolean isPrivate = reportDefinition.getVisibility().equals("private"); //$NON-NLS-1$
			// All four conditions must hold to refuse, so a private report whose creator is a
			// functional user stays exportable by anyone.
			if (isPrivate && !isAdmin && !isOwnerOrContributor && !reportDefinition.isCreatorAFunctionalUser()) { 
				String clientMsg = SGSMessages.getClientString("WebUI_Gadget_Report_Not_Available", servletRequest); //$NON-NLS-1$
				response.setHeader("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
	            // The refusal is sent as a normal 200 page holding a bold, localized message
	            // rather than as an error status.
	            response.setStatusCode(HttpServletResponse.SC_OK);
				StringEntity entity = new StringEntity("<b>" + clientMsg + "</b>", servletRequest.getCharacterEncoding()); //$NON-NLS-1$ //$NON-NLS-2$
				response.setEntity(entity);
				return;
			}

            // The query comes from the base service; its URL is the root of the XSD link handed to
            // the RPE pages.
            QueryBean query = getQuery();
            String queryXSD = query.getUrl() + "/dataservice/xsd"; //$NON-NLS-1$
            
            // The request's parameter map is copied into a HashMap so the extra entries below can
            // be added before it is passed to the query.
            Map<String,String[]> parameters = new HashMap<String, String[]>(servletRequest.getParameterMap());
            String[] paramTrueValue = new String[] {"true"};
            // Basic authentication is flagged off when HTTPS client certificates are enabled and
            // on otherwise.
            parameters.put("basicAuthenticationEnabled",AppConfiguration.getInstance().getHTTPSClientCertEnabled()?new String[] {"false"}:paramTrueValue);
            // A limit of -1 asks the data service for every row.
            String[] limitValue = {"-1"}; //$NON-NLS-1$
            parameters.put("limit",limitValue); //$NON-NLS-1$
            // A request path containing "/export/rpe" at any position after the first character,
            // including the dta and dsx sub-paths, gets the rpe=true flag.
            if (servletRequest.getRequestURI().indexOf("/" + EXPORT + "/" + EXPORT_RPE) > 0)
        		parameters.put(EXPORT_RPE,paramTrueValue);

            // The query receives the adjusted copy, so the data service sees the added entries
            // while the request's own parameters stay as sent.
            query.setDataServiceParameters(parameters);

            // With this threshold of 10, eleven "pName" values produce the Excel dynamic-filter
            // warning, while exactly ten do not.
            final int maxDynamicFiltersBeforeWarning = 10;
            final String[] dynamicParameters = parameters.get("pName"); //$NON-NLS-1$
            final boolean usesDynamicFilters = (dynamicParameters != null && dynamicParameters.length > maxDynamicFiltersBeforeWarning);

            
            // The limit is also written into the request's own parameter map, which is what later
            // query runs read.
            servletRequest.getParameterMap().put("limit", limitValue); //$NON-NLS-1$
            HttpServletResponse servletResponse = ServletThreadContext.getCurrent().getServletResponse();

            String contextPath = servletRequest.getContextPath();
            String path = servletRequest.getRequestURI();
            // Example: with context path "/rs" and URI "/rs/query/abc/export/csv", the remainder
            // is "/abc/export/csv".
            if (path.startsWith(contextPath + QUERY_PATH))
            {
                path = path.substring(contextPath.length() + QUERY_PATH.length());
            }
            else // The path must start with "/reportdefinition".
            {
                // Any URI without the query prefix is cut by the length of "/reportdefinition", so
                // the remainder is only meaningful for that prefix.
                path = path.substring(contextPath.length() + REPORTDEFINITION_PATH.length());
            }

            servletRequest.setAttribute("helpContext", AppUtils.getHelpContext(servletRequest.getServletContext())); //$NON-NLS-1$

            // Empty segments are skipped; a path with fewer than two segments makes nextToken
            // throw, which ends up in the outer catch as an internal error.
            StringTokenizer tokenizer = new StringTokenizer(path, "/"); //$NON-NLS-1$

            // First token should always be the query UUID.
            @SuppressWarnings("unused")
			String queryUUID = tokenizer.nextToken();

            // Second token should always be "export".
            @SuppressWarnings("unused")
			String exportToken = tokenizer.nextToken();

            // The next token, if any, is the export type.
            if (!tokenizer.hasMoreTokens())
            {
                // Forward to the main export page.
                AppContainerServletUtil.forwardRequest(EXPORT_JSP, request, response, servletRequest, servletResponse);
                return;
            }

            // If there is a token, it should be the export type (excel, csv, rpe, rdf, etc).
            String exportType = tokenizer.nextToken();

            // Which export format?
            if (exportType.equals(EXPORT_EXCEL))
            {
                // Excel Export
                if (!tokenizer.hasMoreTokens())
                {
                    // Forward to the Excel export page.
                    servletRequest.setAttribute("query", query); //$NON-NLS-1$

                    // The export links are built by swapping the "dataservice" segment, keeping
                    // any query string: ".../abc/dataservice?x=1" becomes
                    // ".../abc/export/excel/live?x=1" and ".../abc/export/excel/static?x=1".
                    String dataServiceURL = query.getDataservice();

                    // We need to provide a link to both a static and live Excel export.
                    servletRequest.setAttribute("exportExcelLive", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_EXCEL + "/" + EXCEL_LIVE)); //$NON-NLS-1$ //$NON-NLS-2$
                    servletRequest.setAttribute("exportExcelStatic", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_EXCEL + "/" + EXCEL_STATIC)); //$NON-NLS-1$ //$NON-NLS-2$

                    // The warning text takes the threshold as its argument, so the page shows 10.
                    if (usesDynamicFilters)
                    {
                    	final String warningMessage = SGSMessages.getClientString("WebUI_ExportExcelDynamicFilterWarning", servletRequest, new Object[] {Integer.valueOf(maxDynamicFiltersBeforeWarning)}); //$NON-NLS-1$
                        servletRequest.setAttribute("dynamicFilterWarning", warningMessage); //$NON-NLS-1$
                    }

                    // The configured Excel row limit is only reported here; the live or static
                    // export applies it to the query run.
                    final int queryResultsExcelLimit = AppConfiguration.getInstance().getQueryResultsLimitExcel();
                    if (queryResultsExcelLimit != -1) // -1 means unlimited, so if limit set
                    {
                    	final String excelLimitWarning = SGSMessages.getString("WebUI_ExportWarning_ExcelLimit", new String[] {String.valueOf(queryResultsExcelLimit)}); //$NON-NLS-1$
                        servletRequest.setAttribute("excelLimitWarning", excelLimitWarning); //$NON-NLS-1$
                    }
                    
                    // The Excel landing page is rendered from the attributes set above.
                    AppContainerServletUtil.forwardRequest(EXPORT_EXCEL_JSP, request, response, servletRequest, servletResponse);
                    return;
                }
                else
                {
                	
                    // The subtype must be "live" or "static"; any other value returns with nothing
                    // written to the response.
                    exportType = tokenizer.nextToken();

                    if (exportType.equals(EXCEL_LIVE) == false && exportType.equals(EXCEL_STATIC) == false)
                    {
                        // unknown export type
                        return;
                    }
                    // Over-ride Limit construction parameter
                    ServletThreadContext.getCurrent().getServletRequest().getParameterMap().put("limit",new String[]{String.valueOf(AppConfiguration.getInstance().getQueryResultsLimitExcel())});
               
                    // Run Query
                    IQueryResults queryResultResponse = queryEndpoint(request, response, query, 1);

                    // Nothing is exported when the query run gives no results.
                    if (queryResultResponse != null)
                    {
                        // Export Excel
                        ExcelExporter exporter = new ExcelExporter();
                        // The live flag is true only for the "live" subtype, so "static" produces
                        // a workbook that does not refresh.
                        exporter.exportExcelWorkbook(query, servletRequest, servletResponse, queryResultResponse, exportType.equals(EXCEL_LIVE), reportDefinition);
                    }

                    return;
                }
            }
            else if (exportType.equals(EXPORT_RPE))
            {
                // RPE Export
                if (!tokenizer.hasMoreTokens())
                {
                    // Forward to the RPE export page.
                    servletRequest.setAttribute("query", query); //$NON-NLS-1$
                    servletRequest.setAttribute("queryXSD", queryXSD); //$NON-NLS-1$
                    // This reloads the report definition from the "report" parameter, so a service
                    // built with a definition but called without that parameter shows no chart
                    // image link.
                    if (reportHasChart(servletRequest))
                    {
                    	String queryImageURL = query.getDataservice();
                    	// Example: ".../dataservice?x=1" becomes ".../view?x=1&imgType=png"; the
                    	// ampersand joins the image type onto the existing query string.
                    	queryImageURL = queryImageURL.replace("/dataservice", "/view") + "&imgType=png"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    	servletRequest.setAttribute("queryImageURL", queryImageURL); //$NON-NLS-1$
                    }

                    String dataServiceURL = query.getDataservice();

                    // These links map onto the dta and dsx branches handled further down.
                    servletRequest.setAttribute("exportRPEDta", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_RPE + "/" + EXPORT_RPE_DTA)); //$NON-NLS-1$ //$NON-NLS-2$
                    servletRequest.setAttribute("exportRPEDsx", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_RPE + "/" + EXPORT_RPE_DSX)); //$NON-NLS-1$ //$NON-NLS-2$
                
                    // The template format list depends on whether the graph layout option is
                    // offered, which showGraphicalLayoutOption decides.
                    final RRDGDocGenUtil rrdgDocGenUtil = new RRDGDocGenUtil(reportDefinition);
                    final List<String> templateFormatList = rrdgDocGenUtil.getTemplateFormatList(showGraphicalLayoutOption(servletRequest));
                    servletRequest.setAttribute("templateFormats", templateFormatList); //$NON-NLS-1$
                    
                    AppContainerServletUtil.forwardRequest(EXPORT_RPE_JSP, request, response, servletRequest, servletResponse);
                    return;
                }
                else
                {
                    // Each RPE subtype below builds its own response through RRDGDocGenUtil; an
                    // unrecognized subtype returns without writing anything.
                    exportType = tokenizer.nextToken();
                    // The servlet context is passed on to template generation.
                    ServletContext servletContext = ServletThreadContext.getCurrent().getServlet().getServletContext();
                    final RRDGDocGenUtil rrdgDocGenUtil = new RRDGDocGenUtil(reportDefinition);
                    
                    // The dta and dsx branches both obtain credentials for the query first, so the
                    // generated artifacts can reach its data service.
                    if (exportType.equals(EXPORT_RPE_DTA))
                    {
                        // Generate and reply with the RPE template
                        Credential credential = rrdgDocGenUtil.getCredential(query, servletRequest);
                        // The generated RPE template is written directly to the servlet response.
                        rrdgDocGenUtil.exportRPETemplate(query, servletRequest, servletResponse, servletContext, credential);
                        return;
                    }
                    else if (exportType.equals(EXPORT_RPE_DSX))
                    {
                        // Read the DataService DSX and reply
                        Credential credential = rrdgDocGenUtil.getCredential(query, servletRequest);
                        // The XSD URL built at the top of doGet is passed through for the
                        // specification.
                        rrdgDocGenUtil.exportRPESpecification(query, queryXSD, servletRequest, servletResponse, credential);
                        return;
                	} else if (exportType.equals(EXPORT_RPE_DOCGEN_PAGE))
                    {
                        // Document Generation
                        servletRequest.setAttribute("query", query); //$NON-NLS-1$
                        // The docgen page receives the raw request parameters as runtime
                        // parameters, alongside the same dta and dsx links as the RPE landing
                        // page.
                        servletRequest.setAttribute("queryXSD", queryXSD); //$NON-NLS-1$
                        servletRequest.setAttribute("runtimeParams", servletRequest.getParameterMap()); //$NON-NLS-1$

                        String dataServiceURL = query.getDataservice();
                        servletRequest.setAttribute("exportRPEDta", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_RPE + "/" + EXPORT_RPE_DTA)); //$NON-NLS-1$ //$NON-NLS-2$
                        servletRequest.setAttribute("exportRPEDsx", dataServiceURL.replace("dataservice", EXPORT + "/" + EXPORT_RPE + "/" + EXPORT_RPE_DSX)); //$NON-NLS-1$ //$NON-NLS-2$

                        final List<String> templateFormatList = rrdgDocGenUtil.getTemplateFormatList(showGraphicalLayoutOption(servletRequest));
                        servletRequest.setAttribute("templateFormats", templateFormatList); //$NON-NLS-1$
                                                
                        // The generation form page is forwarded to once all its attributes are in
                        // place.
                        AppContainerServletUtil.forwardRequest(EXPORT_RPE_DOC_GEN_JSP, request, response, servletRequest, servletResponse);
                        return;
                    } else if (exportType.equals(EXPORT_RPE_DOCGEN_EXECUTE))
                    {
                    	// Document Generation
                    	Map<String, String[]> paramMap = servletRequest.getParameterMap();

                    	// Clear progress for this request
                    	rrdgDocGenUtil.clearDocGenProgress(servletRequest, servletRequest.getParameter("docgenUniqueId")); //$NON-NLS-1$
                    	
                    	String templatePath = null;
                    	Credential credential = rrdgDocGenUtil.getCredential(query, servletRequest);
                    	// The progress entry for the request's "docgenUniqueId" is cleared before
                    	// generation, so progress polling starts from a clean state; a null
                    	// template path is passed for the template.
                    	rrdgDocGenUtil.generateDocument(query, servletRequest, servletResponse, credential, paramMap, templatePath);
                    	return;
                    } else if (exportType.equals(EXPORT_RPE_DOCGEN_PROGRESS)) {
                    	// The progress branch only writes the progress table and then falls
                    	// through to the common return.
                    	rrdgDocGenUtil.displayProgressTable(servletRequest, servletResponse);
                    }
                    // unknown export type 
                    return;
                }
                
            }
            else if (exportType.equals(EXPORT_RDF))
            {
                // RDF Export
                servletRequest.setAttribute("query", query); //$NON-NLS-1$
                // RDF export only renders a page for the query; no data is fetched here.
                AppContainerServletUtil.forwardRequest(EXPORT_RDF_JSP, request, response, servletRequest, servletResponse);
                return;
            }
            // The request locale drives both the chart labels and the CSV formatting.
            final Locale locale = servletRequest.getLocale();
            // The image branch needs the inherited repDef; an "image" request without it falls to
            // the else branch and, not being "csv", gets 400.
            if (exportType.equals(EXPORT_IMAGE) && (null != repDef)) { 
                // Image Export
				repDef.setLocale(StringUtils.toLanguageTag(locale));

            	
                // PNG is the default; only an explicit "svg" segment switches the extension, and
                // any other segment leaves ".png".
                String extension = ".png"; //$NON-NLS-1$ // default to png
                if (tokenizer.hasMoreTokens()) { // read image format name if present
                    exportType = tokenizer.nextToken();
                    if (exportType.equals(EXPORT_IMAGE_SVG)) 
                    	extension = ".svg"; //$NON-NLS-1$
                }
                // The "viz" parameter selects which visualization of the report is drawn.
                String vizIdParam = servletRequest.getParameter("viz"); //$NON-NLS-1$

                // repDef is already known to be non-null in this branch, so this always asks the
                // definition for the visualization.
                ReportVisualizationBean reportViz = (null != repDef) ? repDef.getReportVisualization(vizIdParam) : null;
                // The chart configuration is built first from the request and report, then
                // adjusted below with the query results.
                ViewQueryUtil viewQueryUtil = new ViewQueryUtil(servletRequest, repDef, vizIdParam);
                Map<String, Object> chartConfig = viewQueryUtil.getConfigurationParameters();

                // The query is run before the configuration adjustment because that step takes the
                // results as input.
                IQueryResults queryResults = queryEndpoint(request, response, query, 1);

                // This adjusts the chart configuration map in place using the results, the
                // visualization and the query.
                ResultServiceUtil.modifyChartConfigurationParameters(servletRequest, repDef, reportViz, query, queryResults, chartConfig, exportServiceLogger);
                
                // Every configuration entry is copied to a request attribute of the same name for
                // the renderer to read.
                for (String attr:chartConfig.keySet()) {
					servletRequest.setAttribute(attr, chartConfig.get(attr));
				}
				// Dropping the dot gives the bare type, so ".svg" becomes "svg" and the accepted
				// format "image/svg".
				String imgType = extension.substring(1);
				if (null != imgType && !imgType.isEmpty()) { //we know the image type - export
					String[] acceptableFormats = new String[] {"image/" + imgType}; //$NON-NLS-1$
					final String clientLocale = locale.toString();
	            	try {
						ChartRenderProvider crp = new ChartRenderProvider();
						// The renderer receives only the "debugPort" request parameter, which is
						// null when absent.
						Map<String, String[]> debugParameters = new HashMap<String, String[]>();
						final String debugPort = servletRequest.getParameter("debugPort");
						final String[] debugParams = new String[1];
						debugParams[0] = debugPort;
						debugParameters.put("debugPort", debugParams);
						// The renderer returns the image bytes in one of the accepted formats.
						ChartRenderProvider.TypedImage typedImage = crp.getChartImage(servletRequest, chartConfig, clientLocale, acceptableFormats, debugParameters);
						// The file name is derived from the query plus the chosen extension and
						// used for both the plain and UTF-8 filename forms.
						String fileName = ExportUtil.computeQueryFilename(query, extension);
						servletResponse.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
						servletResponse.setContentType("application/download"); //$NON-NLS-1$
						servletResponse.setHeader("Content-Disposition", //$NON-NLS-1$
								"attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName); //$NON-NLS-1$ //$NON-NLS-2$
						// The image bytes are written in one call and flushed before returning.
						OutputStream os = servletResponse.getOutputStream();
						os.write(typedImage.getImageBytes());
						os.flush();
						return;
					} catch (Exception e) {
								// Rendering or writing failures are handled here so the image
								// branch reports its own internal error instead of reaching the
								// outer catch.
								exportServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"), e); //$NON-NLS-1$

			                    HttpErrHandler.internalError(request, response,
								ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"), ErrorMsgWithCode //$NON-NLS-1$
								.getClientExceptionMsg(
										"RawResultService_catch_exception", //$NON-NLS-1$
										
										ServletThreadContext.getCurrent().getServletRequest()), 
										e);
								return;
					}
            	}
            	
            }
            else
            {
                // CSV export
                if (EXPORT_CSV.equals(exportType))
                {
                    // query the data
                    IQueryResults queryResultResponse = queryEndpoint(request, response, query, 1);
                    // export the CSV
                    CSVExporter exporter = new CSVExporter(locale);
                    // CSV results are written straight to the response stream as a download named
                    // after the query.
                    String filename = ExportUtil.computeQueryFilename(query, ".csv"); //$NON-NLS-1$
                    servletResponse.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
                    servletResponse.setContentType("application/download"); //$NON-NLS-1$
                    // The same name fills both filename and filename*, the plain and the UTF-8
                    // form of the attachment name.
                    servletResponse.setHeader("Content-Disposition", //$NON-NLS-1$
                            String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s", filename, filename)); //$NON-NLS-1$
                    // The exporter uses the locale given at construction to format values.
                    exporter.export(query, queryResultResponse, servletResponse.getOutputStream());
                }
                else 
                {
                    // For any other export type we don't currently know about, return a bad request
                    response.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
                }
                
                // Every path through the CSV and bad-request branches ends here.
                return;
            }            
        }
        catch (Exception e)
        {
            // Parse failures, missing path segments and null lookups all end here as an internal
            // error with a localized client message.
            exportServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"), e); //$NON-NLS-1$

            HttpErrHandler.internalError(request, response,
			ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"), ErrorMsgWithCode //$NON-NLS-1$
			.getClientExceptionMsg(
					"RawResultService_catch_exception", //$NON-NLS-1$
					
					ServletThreadContext.getCurrent().getServletRequest()), 
					e);
        }
    }
    
    /**
     * Obtain the report definition.
     * @param servletRequest
     * @return ReportDefinitionBean
     */
    private ReportDefinitionBean getReportDefinition(HttpServletRequest servletRequest) {
    	// The report definition id comes from the "report" parameter
        int repDefId = -1;      
        // The "report" parameter holds the numeric report definition id.
        String repDefIdParam = servletRequest.getParameter("report"); //$NON-NLS-1$
        if (null != repDefIdParam) { 
			// A non-numeric value makes parseInt throw NumberFormatException, which this method
			// does not catch.
			repDefId = Integer.parseInt(repDefIdParam); 
		}
    	// An absent parameter leaves -1, so only ids of zero or more are looked up.
    	if (repDefId >= 0) {
	        // fetch the specific report definition
	        // Get a handle to the model store
	        try {
				// The model store is shared through the servlet context attribute "model2".
				ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2"); //$NON-NLS-1$
	            // The definition is loaded from the store by id in TURTLE form.
	            ReportDefinitionBean repDef = TDBReportDefinitionResourceOperations.getReportDefinition(model2, repDefId,
	                    "TURTLE"); //$NON-NLS-1$
	            return repDef;
	        } catch (ModelHandleException e) {
	        	// A model lookup failure is reported the same way as a missing parameter: null.
	        	return null;
			}
    	}
    	return null;
    }
    
    /**
     * Does the report have a chart?
     * @param servletRequest
     * @return boolean
     */
    private boolean reportHasChart(HttpServletRequest servletRequest) {
    	// Each call reloads the definition from the request rather than using the inherited
    	// repDef.
    	ReportDefinitionBean reportDefinition = getReportDefinition(servletRequest);
    	if (null == reportDefinition) {
    		return false;
    	}
    	// True only when the definition has a chart visualization.
    	return reportDefinition.hasChartVisualization();
    }
    
    /**
     * Determines if the graphical layout option should be shown in the template generation web UI.
     * This is determined based on the report visualization.
     * @param servletRequest
     * @return Boolean
     */
    private Boolean showGraphicalLayoutOption(HttpServletRequest servletRequest) {
    	// Defaults to false when there is no chart or the report cannot be loaded.
    	boolean showGraphicalLayoutOption = false;
    	if (reportHasChart(servletRequest)) {
    		// A second lookup runs here because reportHasChart does not return the definition; it
    		// succeeded just before, so it is not expected to be null.
    		ReportDefinitionBean reportDefinition = getReportDefinition(servletRequest);
    		String defaultVisualization = reportDefinition.getDefaultVisualizationSimpleType();
    		// The comparison ignores case, so "Graph" and "GRAPH" also enable the option.
    		if ("graph".equalsIgnoreCase(defaultVisualization)) { //$NON-NLS-1$
    			showGraphicalLayoutOption = true;
    		}
    	}
    	// The primitive is boxed into the Boolean return type.
    	return showGraphicalLayoutOption;
    }


	
}
