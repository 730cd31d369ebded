/*
 * Singleton renderer that turns an IErrorReport into a response body for the servlet error
 * handler. getHTMLString builds a minimal page with the status and message as title and heading,
 * plus the code and detail when present. getRDFString builds a gw:Error element with the status
 * and whichever of sub-status, message and detailed message exist.
 */
package com.ibm.team.integration.reporting.common.stores;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.common.vocabulary.GW;
import com.ibm.team.jfs.app.error.IErrorReport;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders error reports as the body of an error response: a small HTML page for browsers, or an
 * RDF/XML description for RDF clients. All text taken from the report is escaped.
 */
public class ErrorMsgStore {

	/**
	 * The renderer holds no state, so one shared instance serves every request and thread.
	 */
	private static final ErrorMsgStore INSTANCE = new ErrorMsgStore();

	private ErrorMsgStore() {
	}

	public static ErrorMsgStore getInstance() {
		return INSTANCE;
	}

	public String getHTMLString(IErrorReport report, HttpServletRequest request) throws ModelHandleException {
		StringBuilder sb = new StringBuilder();
		// A null message is replaced by the BAD_REQUEST text whatever the status, so a 404 report
		// without a message gets the title "404 " followed by that text.
		String title = Utils.encodeForHTML(report.getStatus() + " " + nonNull(report.getMessage())); //$NON-NLS-1$
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(title).append("</title></head>\n<body>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<h1>").append(title).append("</h1>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The code and detail elements are left out when null, not written empty.
		if (report.getSubStatus() != null) {
			sb.append("<p class=\"errorCode\">").append(Utils.encodeForHTML(report.getSubStatus())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (report.getDetailedMessage() != null) {
			sb.append("<pre class=\"errorDetail\">").append(Utils.encodeForHTML(report.getDetailedMessage())).append("</pre>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("</body></html>\n"); //$NON-NLS-1$
		return sb.toString();
	}

	public String getRDFString(IErrorReport report) throws ModelHandleException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		// The gw prefix is bound to the GW vocabulary URI. The rdf prefix uses the standard RDF
		// syntax namespace.
		sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:gw=\"").append(GW.getURI()).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("  <gw:Error>\n"); //$NON-NLS-1$
		// The status is an int and is written as is, without escaping.
		sb.append("    <gw:statusCode>").append(report.getStatus()).append("</gw:statusCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		appendProperty(sb, "subStatus", report.getSubStatus()); //$NON-NLS-1$
		appendProperty(sb, "message", report.getMessage()); //$NON-NLS-1$
		appendProperty(sb, "detailedMessage", report.getDetailedMessage()); //$NON-NLS-1$
		sb.append("  </gw:Error>\n</rdf:RDF>\n"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * A null value writes nothing, so an absent field is missing from the RDF and does not show up
	 * as an empty element.
	 */
	private static void appendProperty(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append("    <gw:").append(name).append('>').append(Utils.encodeForHTML(value)).append("</gw:").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String nonNull(String s) {
		return s == null ? SGSMessages.getString("BAD_REQUEST") : s; //$NON-NLS-1$
	}
}
