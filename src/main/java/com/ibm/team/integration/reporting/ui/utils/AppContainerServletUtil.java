package com.ibm.team.integration.reporting.ui.utils;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Connects an Apache HttpComponents response with a servlet forward.
 */
public class AppContainerServletUtil {

	private AppContainerServletUtil(){
	}
	
	/**
	 * Order matters. Cookies are copied to the servlet response before the forward so they go out
	 * with the forwarded output. Afterwards the Apache response is cleared and takes on the
	 * servlet status.
	 */
	public static void forwardRequest(String path,
			HttpRequest apacheRequest, HttpResponse apacheResponse, 
			HttpServletRequest servletRequest, HttpServletResponse servletResponse) 
					throws ServletException, IOException {
		
		AppContainerServletUtil.updateResponseBeforeForwarding(apacheResponse,
				servletResponse);
		RequestDispatcher dispatcher = servletRequest
				.getRequestDispatcher(path);
		dispatcher.forward(servletRequest, servletResponse);
		AppContainerServletUtil.updateResponseAfterForwarding(apacheResponse,
				servletResponse);
	}
	
	/**
	 * True when the request names a part below one stored resource, such as
	 * /&lt;ctx&gt;/query/3/results under the resource path "query": those parts are REST services.
	 */
	public static boolean isSubResourceRequest(HttpServletRequest request, String resourcePath) {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		String[] segments = path.replaceAll("^/+|/+$", "").split("/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return segments.length > 2 && resourcePath.equals(segments[0]);
	}

	/**
	 * Hands the request to the REST container servlet (named "AppContainerServlet"); 404 when the
	 * application has none.
	 */
	public static void forwardToContainer(javax.servlet.ServletContext context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher dispatcher = context.getNamedDispatcher(
				com.ibm.team.integration.reporting.common.constants.ServletConstants.JFS_CONTAINER_SERVLET);
		if (dispatcher == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		dispatcher.forward(request, response);
	}

	private static final String SRTServletResponseClassName = "com.ibm.ws.webcontainer.srt.SRTServletResponse"; //$NON-NLS-1$
	private static final String SetIgnoreStateErrorsMethodName = "setIgnoreStateErrors"; //$NON-NLS-1$
	
	private static void updateResponseBeforeForwarding(
			HttpResponse apacheResponse,
			HttpServletResponse servletResponse) {

		/*
		 * Copy the cookie headers from the Apache response to the
		 * ServletResponse before forwarding
		 */
		Header[] responseHeaders = apacheResponse.getAllHeaders();
		for (Header header : responseHeaders) {
			String headerName = header.getName();
			String headerValue = header.getValue();
			// Set-Cookie is matched regardless of case. Every other Apache header is left out.
			if (headerName.toLowerCase().equals("set-cookie")) { //$NON-NLS-1$
				servletResponse.addHeader(headerName, headerValue);
			}
		}
	}

	private static void updateResponseAfterForwarding(
			HttpResponse apacheResponse,
			HttpServletResponse servletResponse) {

		// remove all apache headers
		Header[] allAppContainerResponseHeaders = apacheResponse
				.getAllHeaders();
		for (Header delHeader : allAppContainerResponseHeaders) {
			apacheResponse.removeHeader(delHeader);
		}

		// The entity is dropped along with the headers, so the Apache response carries only the
		// status set below.
		apacheResponse.setEntity(null);
		
		/*
		 * On the WebSphere response class, turn on setIgnoreStateErrors so
		 * that later updates to the servlet response are not rejected
		 */
		try {
			Class<?> srtResponseClass = servletResponse.getClass();
			// The class name must match exactly, so subclasses and other containers skip this
			// step.
			if (SRTServletResponseClassName.equals(srtResponseClass
					.getName())) {
				Method setIgnoreStateErrors = srtResponseClass.getDeclaredMethod(
						SetIgnoreStateErrorsMethodName, Boolean.TYPE);
				if (setIgnoreStateErrors != null)
					setIgnoreStateErrors.invoke(servletResponse, true);
			}
		}catch (Exception ex) {
			// reflection failures are ignored
		}

		// Copies the status left on the servlet response after the forward back to the Apache
		// response.
		int statusCode = servletResponse.getStatus();
		apacheResponse.setStatusCode(statusCode);
	
	}

}
