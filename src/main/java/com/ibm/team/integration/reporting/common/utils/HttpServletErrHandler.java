/*
 * Writes HTTP error answers on servlet responses and fills the alert section of pages. Each status
 * method picks a status and its localized client text and calls error. error logs, builds an
 * IErrorReport through HttpErrHandler, resets the buffer, sets the status and the errMsg header,
 * and writes HTML or RDF from ErrorMsgStore, depending on the RDF format HttpUtil reads from the
 * request. internalError and handleKnownException let exceptions supply their own status. The
 * addErrorForAlertSection methods answer 400 with plain text instead, and also store the message
 * and code as request attributes.
 */
package com.ibm.team.integration.reporting.common.utils;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.stores.ErrorMsgStore;
import com.ibm.team.jfs.app.error.IErrorReport;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.log4j.Logger;

/**
 * The servlet counterpart of HttpErrHandler: writes an error report with the status, sub-status
 * (the error code), the client message of the status and the detailed message to a servlet
 * response, as HTML or, for RDF requests, as RDF. The message also goes in the errMsg header.
 */
public class HttpServletErrHandler {

	private static Logger logger = Logger.getLogger(HttpServletErrHandler.class.getName());

	/** Request attribute and response header naming the error code shown in a page's alert section. */
	public static final String ALERT_ERROR_CODE = "errCode"; //$NON-NLS-1$
	/** Request attribute and response header holding the message shown in a page's alert section. */
	public static final String ALERT_ERROR_MESSAGE = "errMsg"; //$NON-NLS-1$

	public static void badRequest(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		// In each status method the localized text becomes the report message and the errMsg
		// header. detailedMsg goes only into the report body.
		error(request, response, HttpServletResponse.SC_BAD_REQUEST, subStatus, SGSMessages.getClientString("BAD_REQUEST", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void unauthorizedUser(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_UNAUTHORIZED, subStatus, SGSMessages.getClientString("UNAUTHORIZED_USER", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void forbidden(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_FORBIDDEN, subStatus, SGSMessages.getClientString("FORBIDDEN", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void notFound(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_NOT_FOUND, subStatus, SGSMessages.getClientString("NOT_FOUND", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void methodNotAllowed(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, subStatus, SGSMessages.getClientString("METHOD_NOT_ALLOWED", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void conflict(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_CONFLICT, subStatus, SGSMessages.getClientString("CONFLICT", request), detailedMsg, t); //$NON-NLS-1$
	}

	public static void serviceUnavailable(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, subStatus, SGSMessages.getClientString("SERVICE_UNAVAILABLE", request), detailedMsg, t); //$NON-NLS-1$
	}

	/**
	 * Known exception types report their own status; anything else is a 500.
	 */
	public static void internalError(HttpServletRequest request, HttpServletResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		// An exception type handled by handleKnownException decides the status itself. Only a null
		// or other throwable reaches the 500 below.
		if (t != null && handleKnownException(request, response, t)) {
			return;
		}
		error(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, subStatus, SGSMessages.getClientString("INTERNAL_ERROR", request), detailedMsg, t); //$NON-NLS-1$
	}

	/**
	 * Writes the error of a JfsHttpException (its own status) or of an SGGeneralException (400,
	 * with its code and client message). Returns false, writing nothing, for any other type.
	 */
	public static boolean handleKnownException(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
		if (t instanceof JfsHttpException) {
			JfsHttpException e = (JfsHttpException) t;
			// A null message falls back to the standard reason phrase, so a 404 gives "Not Found".
			int status = e.getStatusCode();
			String message = e.getMessage();
			if (message == null) {
				message = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, null);
			}
			StringWriter stringWriter = new StringWriter();
			// The stack trace becomes the detail in the body. The throwable is passed to error as
			// null, so error does not log it again.
			e.printStackTrace(new PrintWriter(stringWriter));
			error(request, response, status, e.getSubStatus(), message, stringWriter.toString(), null);
			return true;
		} else if (t instanceof SGGeneralException) {
			SGGeneralException e = (SGGeneralException) t;
			// An SGGeneralException always gives 400. Its exception code is the sub-status, and
			// its client message is the detail.
			error(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getExceptionCode(), SGSMessages.getClientString("BAD_REQUEST", request), //$NON-NLS-1$
					e.getClientMessage(request), t);
			return true;
		}
		// Nothing is written for other types, so the caller still owns the response.
		return false;
	}

	/**
	 * Answers a request of a page whose alert section shows the message: status 400, the message
	 * as body and, URI-encoded, in the errMsg header, the key in the errCode header. Both are also
	 * set as request attributes.
	 */
	public static void addErrorForAlertSection(HttpServletRequest request, HttpServletResponse response, String message, String errorKey) {
		// A null message is treated as empty text, for the attribute, the header and the body.
		String text = message == null ? "" : message; //$NON-NLS-1$
		request.setAttribute(ALERT_ERROR_MESSAGE, text);
		if (errorKey != null) {
			request.setAttribute(ALERT_ERROR_CODE, errorKey);
		}
		// On a committed response only the request attributes are set.
		if (response.isCommitted()) {
			return;
		}
		// resetBuffer drops any buffered body but keeps headers already set.
		response.resetBuffer();
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		if (errorKey != null) {
			response.setHeader(ALERT_ERROR_CODE, errorKey);
		}
		response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
		try {
			// Tabs and line breaks become spaces before encoding, so "a\nb" goes out as "a b" and
			// the header stays on one line.
			response.setHeader(ALERT_ERROR_MESSAGE, Utils.encodeURIComponent(text.replaceAll("[\\t\\n\\r]", " "))); //$NON-NLS-1$ //$NON-NLS-2$
			response.getWriter().write(text);
		} catch (IOException e) {
			logger.warn("Could not write the error message: " + text, e); //$NON-NLS-1$
		}
	}

	/**
	 * Logs the exception and shows it in the alert section: an SGGeneralException with its own
	 * client message, any other exception with the message of the key, given the exception's text.
	 */
	public static void addErrorForAlertSection(HttpServletRequest request, HttpServletResponse response, Exception e, String errorKey, Logger log) {
		String message;
		String code = errorKey;
		if (e instanceof SGGeneralException) {
			SGGeneralException sge = (SGGeneralException) e;
			// The SGGeneralException's own message key replaces the errorKey the caller passed.
			message = sge.getHtmlSafeClientMessage(request);
			code = sge.getMessageKey();
			(log != null ? log : logger).error(sge.getTranslatedExceptionCodeMsg(), e);
		} else {
			// A null exception gives an empty detail, and a null exception message gives "null"
			// through String.valueOf.
			String detail = e == null ? "" : String.valueOf(e.getMessage()); //$NON-NLS-1$
			// The detail is HTML-encoded for the client message, while the log line below gets the
			// raw text.
			message = ErrorMsgWithCode.getClientExceptionMsg(errorKey, request, Utils.encodeForHTML(detail));
			(log != null ? log : logger).error(ErrorMsgWithCode.getExceptionMsg(errorKey, detail), e);
		}
		addErrorForAlertSection(request, response, message, code);
	}

	private static void error(HttpServletRequest request, HttpServletResponse response, int status, String subStatus, String message, String detailedMsg,
			Throwable t) throws IOException {
		// Only calls with a throwable are logged here, at debug level.
		if (t != null) {
			logger.debug(detailedMsg, t);
		}
		// The report is built before the commit check, so it is built even when it cannot be sent.
		IErrorReport report = HttpErrHandler.errorReport(status, subStatus, message, detailedMsg, t);
		// Once the response is committed its status can no longer change, so the error is only
		// logged.
		if (response.isCommitted()) {
			logger.warn("Response already committed; error not sent: " + status + " " + detailedMsg); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		response.resetBuffer();
		response.setStatus(status);
		// Line breaks are flattened the same way as in addErrorForAlertSection, so the header
		// stays on one line.
		String headerText = message == null ? "" : message.replaceAll("[\\t\\n\\r]", " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		response.setHeader(ALERT_ERROR_MESSAGE, Utils.encodeURIComponent(headerText));
		String content = null;
		try {
			// With no RDF format for the request, the answer is an HTML page.
			String rdfFormat = HttpUtil.getRDFDataFormat(HttpUtil.getResponseContentType(request));
			if (rdfFormat == null) {
				response.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
				content = ErrorMsgStore.getInstance().getHTMLString(report, request);
			} else {
				response.setContentType("application/rdf+xml; charset=UTF-8"); //$NON-NLS-1$
				content = ErrorMsgStore.getInstance().getRDFString(report);
			}
		} catch (ModelHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		}
		if (content != null) {
			// The body is written only when rendering succeeded. Otherwise the status and errMsg
			// header go out with an empty body.
			response.getWriter().write(content);
		}
	}
}
