/*
 * Serves the report definition list over REST. A GET with action=export and an Accept header of
 * exactly application/zip is handed to ExportActionHandler, which writes the zip. Any other GET
 * writes the list as RDF in the format negotiated from the Accept header. A DELETE removes the
 * report definitions whose comma-separated indices arrive in the "selections" parameter. Each
 * service method returns true only after it has written its result; on an exception it sends an
 * internal-error response, logs it and returns false.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.model.exportimport.ExportActionHandler;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportDefinitonListRestHandler extends RestActionHandler {

	public ReportDefinitonListRestHandler(ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response) {
		super(servletContext, request, response);
	}

	@Override 
	public boolean doGetService() throws ServletException, IOException {
		Map<String, String[]> parameters = getRequest().getParameterMap();
		String action = FileUtils.getParaValue(parameters, "action");
		// An export request without a zip Accept header returns false before anything is written,
		// so it never falls through to the RDF listing.
		if (action != null && action.equals("export")) {
			if ("application/zip".equals(getRequest().getHeader("Accept"))) {
				ExportActionHandler exportActionHandler = new ExportActionHandler(getServletContext(), getRequest(), getResponse());
				exportActionHandler.execute();
				return true;
			}
			return false;
		}
		
		// A null format means the Accept header gave no RDF format that RestActionHandler
		// recognises, so the request is left unhandled.
		String rdfDataFormat = getReadFormat();
		if (rdfDataFormat == null) {
			return false;
		} else {
			try {
				String rdf = TDBReportDefinitionResourceOperations.getReportDefinitionListRDF(getModel2(), 
						getServletContext(), null, getOwnerURL(), rdfDataFormat);
				getResponse().getWriter().write(rdf);
			} catch (Exception e) {
				// The argument fills the client message with the HTTP method that failed.
				Object[] args = { "GET" };
				String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("RestOperationError", getRequest(), args);
				HttpServletErrHandler.internalError(getRequest(), getResponse(), ErrorMsgWithCode.getExceptionCode("RestOperationError"), clientMsg, e);
				getLogger().error(clientMsg, e);
				return false;
			}

			return true;
		}
	}
	
	private boolean deleteSelections(boolean fromDoDelete) throws ServletException, IOException {
		Map<String, String[]> parameters = getRequest().getParameterMap();
		String action = FileUtils.getParaValue(parameters, "action");
		
		// && binds tighter than ||, so a call from doDeleteService skips the action check, while
		// any other caller needs action=delete.
		if(fromDoDelete || action != null && action.equals("delete")) {
			String selections[] = parameters.get("selections");
			if (selections == null || selections.length == 0) {
				return false;
			}
			String[] repdefIndices = new String[0];
			// Only the first "selections" value is read; for example "3,7" yields indices 3 and 7.
			repdefIndices = selections[0].split(",");
			try {
				// All URLs are resolved before any deletion, so each deleteReportDefinition call
				// sees the full set of selected URLs. A non-numeric index such as "a" throws here,
				// before anything is deleted.
				Set<String> repdefURLs = new HashSet<>();
				for (String ix : repdefIndices) {
					int reportDefinitionIndex = Integer.parseInt(ix);
					repdefURLs.add(SR_Utils.indexToReportDefinitionUrl(reportDefinitionIndex));
				}
				for (String ix : repdefIndices) {
					int reportDefinitionIndex = Integer.parseInt(ix);
					TDBReportDefinitionResourceOperations.deleteReportDefinition(getModel2(), getRequest(), reportDefinitionIndex, repdefURLs, getOwnerURL());
				}
			} catch (Exception e) {
				Object[] args = { "POST" };
				String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("RestOperationError", getRequest(), args);
				HttpServletErrHandler.internalError(getRequest(), getResponse(), ErrorMsgWithCode.getExceptionCode("RestOperationError"), clientMsg, e);
				getLogger().error(clientMsg, e);
				return false;
			}
			return true;
		} 
		return false;
	}
	
	@Override 
	public boolean doDeleteService() throws ServletException, IOException {
		// Passing true makes the HTTP DELETE verb itself the delete action, with no action
		// parameter needed.
		return deleteSelections(true);
	}
}
