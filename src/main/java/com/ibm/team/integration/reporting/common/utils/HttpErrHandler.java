/*
 * Turns failures into HTTP error responses. Each status helper picks a status code and a localized
 * message for the request bound to the current servlet thread. They all funnel through error,
 * which builds an IErrorReport, and writeErrorReport, which rewrites the response headers, status
 * line and body. The body is rendered as HTML or RDF according to the content type negotiated for
 * the request. internalError first tries handleKnownException, which maps recognised exception
 * types to their own status before falling back to 500.
 */
package com.ibm.team.integration.reporting.common.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.stores.ErrorMsgStore;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.error.IErrorReport;
import com.ibm.team.jfs.app.error.ReportFactory;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.log4j.Logger;

public class HttpErrHandler {

	private static Logger logger = Logger.getLogger(HttpErrHandler.class.getName());
	
	/**
	 * Each helper below passes a fixed status code and looks up its client message under a fixed
	 * key, using the servlet request that ServletThreadContext holds for the current thread.
	 */
	public static void badRequest(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t)
			throws IOException {
				error(request, response, HttpServletResponse.SC_BAD_REQUEST, subStatus, 
				      SGSMessages.getClientString("BAD_REQUEST", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
	}

	public static void unauthorizedUser(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t)
			throws IOException {
				error(request, response, HttpServletResponse.SC_UNAUTHORIZED, subStatus, 
				   SGSMessages.getClientString("UNAUTHORIZED_USER", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
	}
			
	public static void notFound(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
				error(request, response, HttpServletResponse.SC_NOT_FOUND, subStatus, 
				      SGSMessages.getClientString("NOT_FOUND", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
	}
	
	/**
	 * Recognised exception types are written with their own status first. A 500 is written only
	 * when t is null or of another type, so only one error is ever written per call.
	 */
	public static void internalError(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		boolean handled = false;
		if (t != null)
			handled = handleKnownException(request, response, t);
		if (!handled)
			error(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, subStatus, 
			      SGSMessages.getClientString("INTERNAL_ERROR", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
	}
	
	public static void methodNotAllowed(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, subStatus, 
		      SGSMessages.getClientString("METHOD_NOT_ALLOWED", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);

	}
	
	/**
	 * Unlike the other helpers, the caller supplies the message text, so no localized lookup
	 * happens.
	 */
	public static void forbidden(HttpRequest request, HttpResponse response, String subStatus, String message, String detailedMsg, Throwable t) throws IOException {
			error(request, response, HttpServletResponse.SC_FORBIDDEN, subStatus, 
			      message, detailedMsg, t);
	}
	
	public static void notAcceptable(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_NOT_ACCEPTABLE, subStatus, 
		      SGSMessages.getClientString("NOT_ACCEPTABLE", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
    }
	public static void notImplemented(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_NOT_IMPLEMENTED, subStatus, 
		      SGSMessages.getClientString("NOT_IMPLEMENTED", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
    }

	public static void serviceUnavailable(HttpRequest request, HttpResponse response, String subStatus, String detailedMsg, Throwable t) throws IOException {
		error(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, subStatus, 
		      SGSMessages.getClientString("SERVICE_UNAVAILABLE", ServletThreadContext.getCurrent().getServletRequest()), detailedMsg, t);
    }
	
	// returns true if the exception was a known one and it was handled
	public static boolean handleKnownException(HttpRequest request, HttpResponse response, Throwable t) throws IOException {
		
		// A JfsHttpException keeps its own status and sub-status and sends its stack trace as the
		// detailed message; a null message falls back to the standard English reason phrase, so
		// 404 gives "Not Found". An SGGeneralException is sent as 400, with its exception code as
		// sub-status and its localized client message as detail. Any other type returns false and
		// writes nothing.
		if (t instanceof JfsHttpException) {
			JfsHttpException e = (JfsHttpException) t;
			int status = e.getStatusCode();
			String subStatus = e.getSubStatus();
			String message = e.getMessage();
			if (message == null) {
				message = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, null); 
			}
			StringWriter stringWriter = new StringWriter();
	        PrintWriter writer = new PrintWriter(stringWriter);
	        e.printStackTrace(writer);
	        String detailedMessage = stringWriter.toString();
	        error(request, response, status, subStatus, message, detailedMessage, null);
		    return true;
		} else if (t instanceof SGGeneralException) {
		    SGGeneralException sgt = (SGGeneralException) t;
		    String subStatus = sgt.getExceptionCode();
		    String detailedMessage = sgt.getClientMessage(ServletThreadContext.getCurrent().getServletRequest());
		    error(request, response, 
		          HttpServletResponse.SC_BAD_REQUEST, 
		          subStatus,
		          SGSMessages.getClientString("BAD_REQUEST", ServletThreadContext.getCurrent().getServletRequest()), 
		          detailedMessage, 
		          t);
		    return true;
		}
		return false;
	}
	
	/**
	 * The detailed message is attached only when it is non-null and non-empty.
	 */
	public static IErrorReport errorReport (int status, String subStatus, String message, String detailedmessage, Throwable t) {
		IErrorReport error = ReportFactory.createErrorReport(status, subStatus, message);
		if (detailedmessage != null && detailedmessage.length() > 0)		
			error.setDetailedMessage(detailedmessage);
		return error;
	}

	
	/**
	 * Every status helper ends here: the report is built, then written onto the response.
	 */
	private static void error(HttpRequest request, HttpResponse response, int status, String subStatus, String message, String detailedmessage, Throwable t)
			throws IOException {
		IErrorReport report = errorReport(status, subStatus, message, detailedmessage, t);
		writeErrorReport(request, response, report);
	}
	
	/**
	 * Writes a IErrorReport to a response.
	 */
	private static void writeErrorReport(HttpRequest request, HttpResponse response, IErrorReport errReport)
			throws IOException {
	    // Headers set for the original reply are cleared so they don't carry into the error reply.
	    Header[] allHeaders = response.getAllHeaders();
	    for (Header header: allHeaders) {
	        // keep the setCookie header
	        if (!header.getName().equals("set-cookie"))
	            response.removeHeader(header);
	    }
	    response.setStatusLine(HttpVersion.HTTP_1_1, errReport.getStatus(),
	                           errReport.getMessage());
	    // Tabs, newlines, carriage returns and '|' characters become spaces so the message fits on
	    // one header line, and the result is URI-component encoded for the errMsg header.
	    String text = errReport.getMessage().replaceAll("[\\\t|\\\n|\\\r]", " ");
	    response.setHeader("errMsg", Utils.encodeURIComponent(text));
	    String errContent = null;
	    // The body format follows the request's negotiated content type: with no RDF format an
	    // HTML body is written, otherwise an RDF body in that format.
	    String responseContent = HttpUtil.getResponseContentType(request);
	    String rdfDataFormat = HttpUtil.getRDFDataFormat(responseContent);
	    if (rdfDataFormat == null) {
	        response.setHeader("Content-Type", "text/html; charset=UTF-8");
	  
	        try {
	            // If the store fails, the error is logged and errContent stays null, which
	            // produces an empty body further down.
	            errContent =  ErrorMsgStore.getInstance().getHTMLString(errReport, ServletThreadContext.getCurrent().getServletRequest());
	        } catch (ModelHandleException e) {
	           logger.error(e.getTranslatedExceptionCodeMsg(), e);
	        }
	    } else {
	        response.setHeader("Content-Type",
	                           HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
	         String rdfMsg = null;
	        try {
	            rdfMsg =  ErrorMsgStore.getInstance().getRDFString(errReport);
	        } catch (ModelHandleException e) {
	           logger.error(e.getTranslatedExceptionCodeMsg(), e);
	        }
	        // When the requested format is the store's own RDF format, the string is sent as is.
	        // Any other format is produced by parsing the string into a fresh Jena model, with the
	        // app URL as base, and writing it out in that format.
	        if (ServletConstants.RDF_DATA_FORMAT.equals(rdfDataFormat)) {
	              errContent = rdfMsg; 
	        } else {
	            errContent = rdfMsg; 
	            Model model = null;
	            model = ModelFactory.createDefaultModel();
	            if (model!= null) {
	                // If parsing or writing fails, including when rdfMsg is null, the unconverted
	                // string is sent instead.
	                try {
	                    StringReader sr = new StringReader(rdfMsg);
	                    model.read(sr, AppConfiguration.getInstance().getAppURL());
	                    sr.close();
	                    StringWriter sw = new StringWriter();  
	                    model.write(sw, rdfDataFormat);
	                    errContent = sw.toString(); 
	                    sw.close();
	                } catch (Exception e)
	                {
	                    // shouldn't happen 
	                    errContent = rdfMsg; 
	                }
	            }
	        }    
	    }
	    // A null body is replaced by an empty UTF-8 entity, so the response always carries an
	    // entity.
	    if (errContent != null)
	        response.setEntity(new StringEntity(errContent, "UTF-8"));
	    else 
	        response.setEntity(new StringEntity("", "UTF-8"));
	}
}
