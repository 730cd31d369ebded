/*
 * Resolves /reportdefinition/<n> to a report definition loaded from the store as Turtle, and picks
 * the reply from the path, the Accept header and the parameters. All three methods load the
 * definition first and answer 404 when it is missing. PUT and DELETE then hand the response to
 * Utils.checkModifiableResource and stop when it refuses. PUT reads the body as UTF-8 Turtle under
 * the URL of index n. The gadget, image and edit views answer 406 here.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * One report definition, /reportdefinition/&lt;n&gt;: GET gives its RDF for an RDF Accept type,
 * its gadget XML under .../gadget, its image for a mode parameter (the widget catalog's
 * /reportdefinition/&lt;n&gt;.png?mode=icon|preview|thumb), and its edit view otherwise; PUT
 * replaces it from Turtle; DELETE removes it.
 */
public class ReportDefinitionIndividual extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected static Logger reportIndividualLogger = Logger.getLogger(ReportDefinitionIndividual.class.getName());

	protected ITDBResourceStore getStore() {
		return (ITDBResourceStore) getServletContext().getAttribute("model2");
	}

	/**
	 * The index is the first numeric path segment after "reportdefinition" (an image's ".png" left
	 * out); -1 without one.
	 */
	protected static int getIndex(HttpServletRequest request) {
		// Example: "/app/reportdefinition/7.png" splits into "", "app", "reportdefinition",
		// "7.png", which gives 7; "/app/reportdefinition/7/gadget" also gives 7.
		String[] path = request.getRequestURI().split("/");
		// The loop stops one short of the end, so a trailing "reportdefinition" segment gives -1.
		for (int i = 0; i < path.length - 1; i++) {
			if ("reportdefinition".equals(path[i])) {
				try {
					return Integer.parseInt(path[i + 1].replaceFirst("\\.png$", ""));
				} catch (NumberFormatException e) {
					// A non-numeric segment after the first "reportdefinition" ends the search
					// with -1; later occurrences are not tried.
					return -1;
				}
			}
		}
		return -1;
	}

	private void notFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
				ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		try {
			ReportDefinitionBean bean = index < 0 ? null
					: TDBReportDefinitionResourceOperations.getReportDefinition(getStore(), index, "TURTLE");
			if (bean == null) {
				notFound(request, response);
				return;
			}
			// Only the Accept header counts here; there is no contentType parameter override.
			String rdfDataFormat = HttpUtil.getRDFDataFormat(request.getHeader("Accept"));
			// The gadget check comes first, so …/7/gadget gets the gadget even when an RDF type is
			// accepted.
			if (request.getRequestURI().endsWith("/gadget") || "gadget".equals(request.getParameter("action"))) {
				getGadgetXml(request, response, bean);
			} else if (rdfDataFormat != null) {
				writeReportDefinition(response, bean, rdfDataFormat);
			} else if (request.getParameter("mode") != null) {
				// The type is "image/png" only for a path ending in ".png"; otherwise it is "".
				displayReportDefinition(request, response, index, request.getRequestURI().endsWith(".png") ? "image/png" : "");
			} else {
				editReportDefinition(request, response, index);
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		String userURL = HttpUtil.getUserURL(HttpUtil.getUserAccountFromRequest(request));
		try {
			ReportDefinitionBean old = index < 0 ? null
					: TDBReportDefinitionResourceOperations.getReportDefinition(getStore(), index, "TURTLE");
			if (old == null) {
				notFound(request, response);
				return;
			}
			// With the response passed in, the check writes any refusal itself, and this method
			// just returns.
			if (!Utils.checkModifiableResource(userURL, old, request, response)) {
				return;
			}
			// The whole body is read as UTF-8, whatever the declared content type or charset.
			String turtle = IOUtils.toString(request.getInputStream(), "UTF-8");
			// The subject URL comes from the index in the path, so the stored report stays report
			// n.
			ReportDefinitionBean bean = new ReportDefinitionBean(turtle, SR_Utils.indexToReportDefinitionUrl(index));
			// The current user is recorded as the modifier before the replace.
			bean.setModifierProperties(userURL);
			TDBReportDefinitionResourceOperations.replaceReportDefinition(getStore(), getServletContext(), bean, userURL);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		String userURL = HttpUtil.getUserURL(HttpUtil.getUserAccountFromRequest(request));
		try {
			ReportDefinitionBean old = index < 0 ? null
					: TDBReportDefinitionResourceOperations.getReportDefinition(getStore(), index, "TURTLE");
			if (old == null) {
				notFound(request, response);
				return;
			}
			if (!Utils.checkModifiableResource(userURL, old, request, response, true)) {
				return;
			}
			TDBReportDefinitionResourceOperations.deleteReportDefinition(getStore(), request, index, null, userURL);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	/**
	 * The edit view belongs to the user interface; the model layer has none.
	 */
	protected void editReportDefinition(HttpServletRequest request, HttpServletResponse response, int reportDefinitionIndex)
			throws ServletException, IOException, ModelHandleException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	/**
	 * Writes the report definition in the given RDF format.
	 */
	private void writeReportDefinition(HttpServletResponse response, ReportDefinitionBean bean, String rdfDataFormat)
			throws IOException {
		response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
		// The RDF is regenerated from the bean's model in the format taken from the Accept header.
		response.getWriter().write(ReportDefinitionBean.getRDF(bean.getReportDefinitionModel(), rdfDataFormat));
	}

	/**
	 * The report's image of the given content type ("" for the default image); the model layer has none.
	 */
	protected void displayReportDefinition(HttpServletRequest request, HttpServletResponse response,
			int reportDefinitionIndex, String type) throws ServletException, IOException, ModelHandleException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	protected void getGadgetXml(HttpServletRequest request, HttpServletResponse response,
			ReportDefinitionBean reportDefinitionBean) throws ServletException, IOException, ModelHandleException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}
}
