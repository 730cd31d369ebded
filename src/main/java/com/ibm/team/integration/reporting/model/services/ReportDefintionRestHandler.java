/*
 * Serves one report definition over REST and builds report definitions from saved queries.
 * doGetService and doPostService answer the HTTP request given to the constructor, working on the
 * store returned by getModel2. doPostServiceForQueryReport and doPutServiceForQueryReport take an
 * already parsed query; both build the report through buildQueryReport, which turns the query's
 * columns into data-item resources and its filters into report parameters, then hand the bean to
 * TDBReportDefinitionResourceOperations. The constructor's index selects the report for GET and
 * PUT. Calling setQueryURL before building replaces the query's own URL as the query link.
 */
package com.ibm.team.integration.reporting.model.services;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.juno.core.JsonMap;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * REST handling of single report definitions: GET gives a copy of report "index" as RDF, POST
 * stores a report from its RDF, and the query report pages create or replace the report of a
 * query (its data items, parameters and query link).
 */
public class ReportDefintionRestHandler extends RestActionHandler {

	/**
	 * Report number used by GET and PUT; the short constructor sets -1, which makes doGetService
	 * decline the request.
	 */
	private final int index;
	/**
	 * Query link for built reports when set; buildQueryReport falls back to the query's own URL
	 * while this is null.
	 */
	private String queryURL;
	/**
	 * Cached parse of the request body. bodyRead makes sure the input stream is read only once, so
	 * every later call returns the first result, null included.
	 */
	private JsonMap jsonBody;
	private boolean bodyRead = false;

	public ReportDefintionRestHandler(ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response) {
		this(servletContext, request, response, -1);
	}

	public ReportDefintionRestHandler(ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, int index) {
		super(servletContext, request, response);
		this.index = index;
	}

	public void setQueryURL(String queryURL) {
		this.queryURL = queryURL;
	}

	/**
	 * The request body as a JSON object, read once; null when the body is empty or not JSON.
	 */
	public JsonMap getJsonObjectFromInputStream() throws IOException {
		if (!bodyRead) {
			bodyRead = true;
			Reader reader = new InputStreamReader(getRequest().getInputStream(), "UTF-8");
			String body = IOUtils.toString(reader);
			// Only the first non-blank character is checked: "  [1,2]" leaves jsonBody null, while
			// any text starting with "{" is handed to JsonMap.
			if (body != null && body.trim().startsWith("{")) {
				jsonBody = new JsonMap(new StringReader(body));
			}
		}
		return jsonBody;
	}

	/**
	 * Writes a copy of report "index" (without its identity) in the RDF format asked for.
	 */
	@Override
	public boolean doGetService() throws ServletException, IOException {
		String format = getReadFormat();
		// Returns false without writing a response when there is no readable format or no index
		// was given (index -1).
		if (format == null || index < 0) {
			return false;
		}
		try {
			String rdf = ReportDefinitionBean.getCopiedRDF(index, getServletContext(), getModel2(), format);
			// The media type is derived from the format name: RDF/JSON-LD gives
			// application/ld+json, RDF/JSON gives application/json, any RDF/XML variant gives
			// application/rdf+xml, and every other format gives text/turtle.
			getResponse().setContentType(format.equals("RDF/JSON-LD") ? "application/ld+json"
					: format.equals("RDF/JSON") ? "application/json"
					: format.startsWith("RDF/XML") ? "application/rdf+xml" : "text/turtle");
			getResponse().getWriter().write(rdf);
			return true;
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(getRequest(), getResponse(), e);
			return true;
		}
	}

	/**
	 * Stores the report whose RDF is the request body; answers 201 with its location.
	 */
	@Override
	public boolean doPostService() throws ServletException, IOException {
		String format = getWriteFormat();
		if (format == null) {
			return false;
		}
		// The whole body is read as UTF-8 text, which consumes the request stream.
		String rdf = IOUtils.toString(getRequest().getInputStream(), "UTF-8");
		// No URL is given for the new bean; the stored index comes from createReportDefinition
		// below.
		ReportDefinitionBean bean = new ReportDefinitionBean(rdf, null, format);
		try {
			// Validation below checks the model after these two calls, so whatever they add counts
			// toward hasValidModel.
			bean.setCreatorProperties(getOwnerURL());
			bean.fixupModel(getOwnerURL(), getModel2());
			if (bean.getLastParseErrorException() != null || !bean.hasValidModel(true, getModel2())) {
				// The 400 message is the first reason found: the parse error message, then the
				// missing information, then the query name error, then the validation error info.
				getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST,
						bean.getLastParseErrorMsg() != null ? bean.getLastParseErrorMsg()
								: String.valueOf(bean.getMissingInformation() != null ? bean.getMissingInformation()
										: bean.getQueryNameError() != null ? bean.getQueryNameError()
												: bean.getValidationErrorInfo()));
				return true;
			}
			// Only a bean that passed validation reaches the store. The index it returns becomes
			// the Location header of the 201 answer.
			int newIndex = TDBReportDefinitionResourceOperations.createReportDefinition(getModel2(),
					getServletContext(), bean);
			getResponse().setHeader("Location", SR_Utils.indexToReportDefinitionUrl(newIndex));
			getResponse().setStatus(HttpServletResponse.SC_CREATED);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(getRequest(), getResponse(), e);
		}
		// Every path past the format check returns true, including the 400 and known-error
		// responses.
		return true;
	}

	/**
	 * Builds the report of a query: title and description of the query, the query link, one data
	 * item per column of the query (the URI columns behind label columns, named by
	 * labelToUriVariables, are no columns of their own) and the query's filters as report
	 * parameters.
	 */
	private ReportDefinitionBean buildQueryReport(QueryBean query, Map<String, String> labelToUriVariables,
			ReportFilterItems filters, String reportURL) {
		// A column whose name is a value of labelToUriVariables is left out. With {title=titleUri}
		// and the columns title, titleUri and id, data items are made for title and id only.
		List<VariableBean> variables = new ArrayList<VariableBean>();
		if (query.getDataTypes() != null) {
			for (VariableBean var : query.getDataTypes()) {
				if (labelToUriVariables == null || !labelToUriVariables.containsValue(var.getName())) {
					variables.add(var);
				}
			}
		}
		// Starts from an empty TURTLE document whose report resource has reportURL as its
		// identity; properties are then added to it one by one.
		ReportDefinitionBean bean = new ReportDefinitionBean("", reportURL, "TURTLE");
		Resource report = bean.getReportDefinition();
		String queryUrl = queryURL != null ? queryURL : query.getUrl();
		report.addProperty(SparqlReporting.reportQuery, report.getModel().createResource(queryUrl));
		bean.setTitle(query.getTitle());
		bean.setDescription(query.getDescription());
		bean.setVisibility(query.getVisibility());
		bean.setTags(query.getTags());
		if (variables != null) {
			// Data items are numbered from 0 over the kept columns, so skipped URI columns leave
			// no gaps. The second kept column becomes reportURL + "#dataitem-1" with position "1".
			int position = 0;
			for (VariableBean var : variables) {
				Resource item = report.getModel().createResource(reportURL + "#dataitem-" + position);
				item.addProperty(RDF.type, SparqlReporting.ReportQueryDataItem);
				item.addProperty(SparqlReporting.reportQueryVariable, var.getName());
				item.addProperty(SparqlReporting.dataItemPosition, Integer.toString(position));
				// A null or empty label leaves the data item without a title.
				if (var.getLabel() != null && var.getLabel().length() > 0) {
					item.addProperty(DCTerms.title, var.getLabel());
				}
				position++;
			}
		}
		// Filters are written after the data items, and only when some are given.
		if (filters != null) {
			filters.writeReportParameters(bean, query);
		}
		return bean;
	}

	/**
	 * Creates the report of a query and returns it as stored.
	 */
	public ReportDefinitionBean doPostServiceForQueryReport(QueryBean query, Map<String, String> labelToUriVariables,
			ReportFilterItems filters) throws SGGeneralException {
		// The report is built under the URL for index 0. createReportDefinition decides the stored
		// index, and the bean returned to the caller is read back from the store under that index.
		String tempURL = SR_Utils.indexToReportDefinitionUrl(0);
		ReportDefinitionBean bean = buildQueryReport(query, labelToUriVariables, filters, tempURL);
		bean.setCreatorProperties(getOwnerURL());
		bean.fixupModel(getOwnerURL(), getModel2());
		int newIndex = TDBReportDefinitionResourceOperations.createReportDefinition(getModel2(), getServletContext(), bean);
		return getModel2().getReportDefinition(SR_Utils.indexToReportDefinitionUrl(newIndex));
	}

	/**
	 * Replaces report "index" by the report of the query, keeping its owner and creation date;
	 * a draft takes over the query's visibility.
	 */
	public ReportDefinitionBean doPutServiceForQueryReport(QueryBean query, Map<String, String> labelToUriVariables,
			boolean updatingDraft, ReportFilterItems filters) throws SGGeneralException {
		// Replaces the report selected by the constructor's index.
		String url = SR_Utils.indexToReportDefinitionUrl(index);
		ReportDefinitionBean existing = getModel2().getReportDefinition(url);
		ReportDefinitionBean bean = buildQueryReport(query, labelToUriVariables, filters, url);
		// When no report exists under the URL, the new one takes no creator, creation date or
		// folder from it, and it keeps the query's visibility.
		if (existing != null) {
			bean.setCreator(existing.getCreator());
			bean.setCreated(existing.getCreated());
			// A non-draft update keeps the stored visibility. Only a draft takes over the
			// visibility set from the query in buildQueryReport.
			if (!updatingDraft) {
				bean.setVisibility(existing.getVisibility());
			}
			// The parent folder link is carried over so the replaced report stays in its folder.
			if (existing.getParentFolder() != null) {
				bean.addParentURL(existing.getParentFolder(), bean.getReportDefinitionModel());
			}
		}
		// Modifier properties are set after the creator data has been copied. The result is then
		// read back from the store under the same URL.
		bean.setModifierProperties(getOwnerURL());
		TDBReportDefinitionResourceOperations.replaceReportDefinition(getModel2(), getServletContext(), bean,
				getOwnerURL());
		return getModel2().getReportDefinition(url);
	}
}
