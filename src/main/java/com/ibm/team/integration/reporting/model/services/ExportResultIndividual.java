/*
 * Serves one export result addressed by the numeric fourth segment of the request path. GET
 * returns the result as RDF or streams its result folder as a zip download, PUT replaces it from
 * RDF or form parameters, and DELETE removes it. Before touching anything, each handler checks the
 * CSRF nonce (PUT and DELETE only, and only when the REST CSRF check fails), then the user
 * account, then whether the index exists. The index is looked up in the ITDBResourceStore held
 * under the servlet-context attribute "model2". Errors are written through HttpServletErrHandler,
 * and the handler returns at once after writing one.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExportResultIndividual extends HttpServlet {

	
	private static final long serialVersionUID = 1L;
	private static Logger exportResultIndividualLogger = Logger.getLogger(ExportResultIndividual.class.getName());

	/**
	 * A missing account is only rejected when authentication is enabled; with it disabled,
	 * anonymous callers fall through to the lookup.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		exportResultIndividualLogger.trace("ExportResultIndividual doGet");

		String uri = request.getRequestURI();
		// A leading slash makes the first element empty, so "/a/b/7" splits into ["", "a", "b",
		// "7"] and the index sits at path[3].
		String[] path = uri.split("/");

		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		if (ownerAccount == null) {
			if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
				exportResultIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
				HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),
						null);
				return;
			}
		} else {
			UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
			// Guest accounts may not read export results even though they are authenticated.
			if (jtsAccount != null && jtsAccount.isGuestUser()) {
				exportResultIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { uri }));
				HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"), ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { uri }),
						null);
				return;
			}
		}

		try {
			// A non-numeric or absent index and an index the store does not know both end in the
			// same 404 below.
			if (intParsableAndExists(path) != null) {
				int exportResultIndex = Integer.parseInt(path[3]);
				exportResultIndividualLogger.trace("doGet, get export result index " + exportResultIndex);
				getExportResult(request, response, exportResultIndex);
			} else {
				exportResultIndividualLogger.trace("Export result may not exist, return 404");
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
			return;
		}
	}

	/**
	 * Replaces the export result at path[3]; only a path of exactly four segments reaches the
	 * update, and longer paths get 405.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		exportResultIndividualLogger.trace("ExportResultIndividual doPut");

		// Prevent CSRF aka cross site forgery
		Map<String, String[]> parameters = req.getParameterMap();
		// Requests that fail the REST CSRF check must carry a csrf_key parameter whose nonce
		// status is 0; a negative status means invalid and a positive one means expired, each with
		// its own 403 code.
		if (!HttpUtil.isRestRequestPassCSRF(req)) {
			{
				if (parameters.get("csrf_key") == null) {
					HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), null);
					return;
				}

				String csrf_key = parameters.get("csrf_key")[0];
				int nonceStatus = NonceList24.isNonceValid(csrf_key);
				if (nonceStatus < 0) {
					HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), null);
					return;
				} else if (nonceStatus > 0) {
					HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"),
							ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", req), null);
					return;
				}
			}
		}

		String uri = req.getRequestURI();
		String[] path = uri.split("/");

		ExportResultBean exportResultBean = null;

		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
		// The user check runs after CSRF, so a request with a bad nonce is refused with 403 before
		// authentication is looked at.
		if ((ownerAccount == null) && (AppConfiguration.getInstance().isAuthenticationEnabled())) {
			exportResultIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
			HttpServletErrHandler.unauthorizedUser(req, resp, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
			return;
		}

		try {
			exportResultBean = intParsableAndExists(path);
			// Unlike GET and DELETE, a missing export result is answered with 405 here rather than
			// 404.
			if (exportResultBean == null) {
				exportResultIndividualLogger.trace("Export result may not exist, return 405");
				HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"), ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", req), null);
				return;
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(req, resp, e);
			return;
		}

		String userURL = HttpUtil.getUserURL(ownerAccount);

		// When the resource is not modifiable by this user, the method simply stops; it writes no
		// response itself.
		if (!Utils.checkModifiableResource(userURL, exportResultBean, req, resp))
			return;

		// path[3] already parsed inside intParsableAndExists, so this parseInt cannot throw.
		if (path.length == 4) {
			int index = Integer.parseInt(path[3]);
			exportResultIndividualLogger.trace("doPut, get schedule index " + index);
			ExportResultBean tempBean = null;

			String content_type = req.getContentType();
			try {
				exportResultIndividualLogger.trace(SGSMessages.getString("RequestContentType", new String[] { content_type }));
				String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
				// A Content-Type that maps to an RDF format sends the body to the store as RDF;
				// anything else is treated as form parameters from the web UI.
				if (rdfDataFormat != null) {
					// RDF request
					replaceExportResultRDF(index, req.getInputStream(), userURL, rdfDataFormat, req);
				} else {
					exportResultIndividualLogger.trace("doPut, isWebUIRequest is true");
					tempBean = Utils.paramToExportResultBean(parameters, index, userURL);
					replaceExportResult(tempBean, req);
				}
			} catch (Exception e) {
				// SGGeneralException supplies its own HTML-safe client text and logs with a null
				// key; any other exception uses the generic update-failure message key.
				String msg = "";
				String clientMsg = "";
				if(e instanceof SGGeneralException) {
					msg = null;
					clientMsg = ((SGGeneralException)e).getHtmlSafeClientMessage(req);
				} else {
					msg = "ExportResult_UpdateExportResult_catchAnException";
					clientMsg = ErrorMsgWithCode.getClientExceptionMsg(msg, req);
				}
				HttpServletErrHandler.addErrorForAlertSection(req, resp, clientMsg, msg);
				exportResultIndividualLogger.error(msg, e);
				return;
			}

			// The success text is URI-encoded so it can travel in a header; it is set before
			// showUpdateStatus possibly writes a body.
			resp.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_SuccessfullyUpdateSchedule", req)));
			showUpdateStatus(req, resp, index);
		} else if (path.length > 4) {
			String msg = ErrorMsgWithCode.getExceptionMsg("BeyondExportResultIndividual_Put_MethodNotAllowed", new String[] { uri });
			String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("BeyondExportResultIndividual_Put_MethodNotAllowed", req, new Object[] { uri });
			exportResultIndividualLogger.error(msg);
			HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("BeyondExportResultIndividual_Put_MethodNotAllowed"), clientMsg, null);
		}
	}

	/**
	 * Deletes the export result at path[3]; isWebUIRequest decides whether store errors go to the
	 * alert section or through the standard error response.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		exportResultIndividualLogger.trace("ExportResultIndividual doDelete");
		
		// Prevent CSRF aka cross site forgery
		Map<String,String[]> parameters = req.getParameterMap();
		boolean isWebUIRequest = false;
		if (!HttpUtil.isRestRequestPassCSRF(req)) {
			// Only callers that fail the REST CSRF check count as web UI requests.
			isWebUIRequest = true;
			if ( parameters.get("csrf_key") == null) {
				HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
						ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), null);
				return;
			}
			
			String csrf_key = parameters.get("csrf_key")[0];
			int nonceStatus = NonceList24.isNonceValid(csrf_key);
			if (nonceStatus < 0) {
				HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
						ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), null);
				return;
			} else if (nonceStatus > 0) {
				HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"),
						ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", req), null);
				return;
			} 
		}
		

		String uri = req.getRequestURI();
		String[] path = uri.split("/");

		ExportResultBean exportResultBean = null;

		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
		if ((ownerAccount == null) && (AppConfiguration.getInstance().isAuthenticationEnabled())) {
			exportResultIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
			HttpServletErrHandler.unauthorizedUser(req, resp, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
			return;
		}

		try {
			exportResultBean = intParsableAndExists(path);
			if (exportResultBean == null) {
				exportResultIndividualLogger.trace("Export result may not exist, return 404");
				HttpServletErrHandler.notFound(req, resp, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
				return;
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(req, resp, e);
			return;
		}

		String userURL = HttpUtil.getUserURL(ownerAccount);

		// The extra true argument selects the delete variant of the permission check; on refusal
		// the result's UI title is named in the alert message.
		if (!Utils.checkModifiableResource(userURL, exportResultBean, req, resp, true)){
			String msg = SGSMessages.getString("NoPermissionsToDeleteMove", new String[]{exportResultBean.getTitle4UI()});
			HttpServletErrHandler.addErrorForAlertSection(req, resp, msg, "NoPermissionsToDeleteMove");
			return;
		}
		
		// Paths shorter than four segments never get here because intParsable rejects them
		// earlier, so this branch only sees longer paths.
		if (path.length != 4) {
			String msg = ErrorMsgWithCode.getExceptionMsg("Individual_CannotDelete", new String[] { uri });
			exportResultIndividualLogger.error(msg);
			HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("Individual_CannotDelete"), msg, null);
		} else if(path.length == 4){
			int exportResultIndex = Integer.parseInt(path[3]);
			exportResultIndividualLogger.trace("doPut, get export result index " + exportResultIndex);
			
			// The boolean returned by the store is not inspected; only an SGGeneralException
			// changes the response.
			try {
				deleteExportResult(req,resp, exportResultIndex);
			} catch (SGGeneralException e) {
				exportResultIndividualLogger.error(e.getTranslatedExceptionCodeMsg());
				if(isWebUIRequest) {
					// Web UI request, print the error message in the JSP page
					exportResultIndividualLogger.trace("Web UI request, print the error message in the JSP page");
					HttpServletErrHandler.addErrorForAlertSection(req, resp, e.getHtmlSafeClientMessage(req), e.getMessageKey());
				} else {
					exportResultIndividualLogger.trace("not web UI request, returns error messages");
					HttpServletErrHandler.handleKnownException(req, resp, e);
				}
				return;
			}
		}
	}

	
	/**
	 * Returns whatever removeExportResult reports for the index.
	 */
	private boolean deleteExportResult(HttpServletRequest request,HttpServletResponse response,int exportResultIndex) throws ModelHandleException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		
		boolean deleteResponse = model.removeExportResult(exportResultIndex);

		exportResultIndividualLogger.trace("deleteExportResult: Attempted to delete export result");
		
		return deleteResponse;
	}

	/**
	 * Writes the updated result as RDF only when the Accept header names an RDF format; otherwise
	 * the PUT response has no body beyond its headers.
	 */
	private void showUpdateStatus(HttpServletRequest request, HttpServletResponse response, int exportResultIndex) throws IOException {
		String acceptContent = request.getHeader("Accept");

		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);

		if (rdfDataFormat != null) {
			exportResultIndividualLogger.trace("Show export result in RDF");
			ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");

			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			String rdf = model.getExportResultRDF(exportResultIndex, rdfDataFormat);
			response.getWriter().write(rdf);
		}
	}

	private void replaceExportResult(ExportResultBean tempBean, HttpServletRequest req) throws ModelHandleException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");

		model.replaceExportResult(tempBean);
		exportResultIndividualLogger.trace("replaceExportResult: Attempted to replace export result");
	}

	/**
	 * tempBeanCreator is the caller's user URL, passed to the store together with an empty bean
	 * that the store fills from the RDF stream.
	 */
	private void replaceExportResultRDF(int index, ServletInputStream inputStream, String tempBeanCreator, String rdfDataFormat, HttpServletRequest req) throws ModelHandleException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");

		ExportResultBean tempBean = new ExportResultBean();
		
		model.replaceExportResultFromRDF(index, inputStream, tempBeanCreator, rdfDataFormat, tempBean);
		exportResultIndividualLogger.trace("replaceExportResultRDF: Attempted to update export result from RDF");
	}

	/**
	 * Looks the bean up again by index, so a result removed since intExists still yields 404.
	 */
	private void getExportResult(HttpServletRequest request, HttpServletResponse response, int scheduleIndex) throws ModelHandleException, IOException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");

		ExportResultBean exportResultBean = model.getExportResult(scheduleIndex);
		if (exportResultBean == null) {
			HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
			return;
		}

		String acceptContent = request.getHeader("Accept");

		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);

		// The Accept header picks RDF; any other value is treated as a browser download of the
		// result files.
		if (rdfDataFormat != null) {
			exportResultIndividualLogger.trace("Show export result in RDF");
			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			String rdf = model.getExportResultRDF(scheduleIndex, rdfDataFormat);
			response.getWriter().write(rdf);
		} else // web UI
		{
			if (StringUtils.isNullOrEmpty(exportResultBean.getResultUrl())) {
				// error case and still running case
				exportResultIndividualLogger.trace("Export result may still be running or has failed");
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}

			// resolve the result folder from resultUrl
			File resultFolder = FileUtils.getExportResultParentDirectory(exportResultBean.getResultUrl());

			// A resultUrl that resolves to no folder, or to an empty folder, is reported as not
			// found rather than sent as an empty zip.
			if (resultFolder == null || resultFolder.listFiles().length == 0) {
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}
			response.setContentType("application/download");
			// The download name is the folder name plus ".zip", e.g. a folder "run42" gives
			// "run42.zip".
			response.setHeader("Content-Disposition", new StringBuilder().append("attachment; filename=\"").append(resultFolder.getName()).append(".zip\"").toString());
			createZipFromDirectory(response, resultFolder);
		}

	}

	/**
	 * Closing the ZipOutputStream writes the zip's central directory and also closes the response
	 * output stream.
	 */
	private void createZipFromDirectory(HttpServletResponse response, File file) throws IOException {
		// the zip is streamed straight into the response
		ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
		addFileToZip(file.toURI(), file, zos);
		zos.close();
	}

	// Recursively adds files, with entry names relative to root
	private void addFileToZip(URI root, File file, ZipOutputStream zos) throws IOException {
		// Directories produce no entries of their own, so empty subdirectories are absent from the
		// zip. For an existing directory root, File.toURI ends with "/", so a file root/sub/a.csv
		// relativizes to the entry name "sub/a.csv".
		if (file.isDirectory()) {
			for (File childFile : file.listFiles())
				addFileToZip(root, childFile, zos);
		} else {
			String relativePath = root.relativize(file.toURI()).getPath();

			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			zos.putNextEntry(new ZipEntry(relativePath));
			// Each file is copied in 8192-byte chunks until read returns -1.
			int bufferSize = 8 * 1024; // 8kb
			final byte[] buffer = new byte[bufferSize];
			int charsRead = in.read(buffer);
			while (charsRead != -1) {
				zos.write(buffer, 0, charsRead);
				charsRead = in.read(buffer);
			}
			zos.closeEntry();
			in.close();
		}
	}

	/**
	 * Returns the stored bean for path[3], or null when the segment is missing, not an int, or
	 * unknown to the store; the store is queried only after parsing succeeds.
	 */
	private ExportResultBean intParsableAndExists(String[] path) throws ModelHandleException {
		return intParsable(path) ? intExists(path) : null;
	}

	private ExportResultBean intExists(String[] path) throws ModelHandleException {
		// Precondition: intParsable(path) returned true, so this parse cannot fail.
		int index = Integer.parseInt(path[3]);
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		ExportResultBean exportResultBean = model.getExportResult(index);
		exportResultIndividualLogger.trace("intExists: Checking for existance of index, returning: " + (exportResultBean != null ? true : false));
		return exportResultBean;
	}

	/**
	 * Accepts any value Integer.parseInt accepts, including negatives such as "-1"; values beyond
	 * int range such as "99999999999" fail with NumberFormatException.
	 */
	private boolean intParsable(String[] path) {
		boolean response = false;
		try {
			Integer.parseInt(path[3]);
			response = true;
		} catch (NumberFormatException e) {
			response = false;
		} catch (ArrayIndexOutOfBoundsException aie) {
			response = false;
		}

		exportResultIndividualLogger.trace("intParsable: Checking parsability of index, returning: " + response);
		return response;
	}
}
