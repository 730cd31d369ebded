/*
 * Copies a servlet request into an HttpComponents request. The copy keeps the method, the URI with
 * its query, the protocol version parsed from the servlet's protocol text, and every header value.
 * A request that may carry a body gets an entity streaming the servlet input, which can be read
 * only once. Request parameters and the servlet request itself travel in the HttpParams attached
 * to the result.
 */
package com.ibm.team.jfs.internal.app.servlet.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpParams;

/**
 * Turns servlet requests into HttpComponents requests, the form REST services work on.
 */
@SuppressWarnings("deprecation")
public final class HttpTransformUtil {

	/** Parameter holding the servlet request a request was made from. */
	public static final String SERVLET_REQUEST_PARAM = "com.ibm.team.jfs.servlet.request"; //$NON-NLS-1$
	/** Parameter holding the locales the client accepts, as an Enumeration of Locale. */
	public static final String LOCALE_PARAM = "com.ibm.team.jfs.request.locale"; //$NON-NLS-1$

	private HttpTransformUtil() {
	}

	/**
	 * Builds a request with the method, URI (with query), protocol and headers of the servlet
	 * request. A request that may have a body (POST, PUT or a declared content length) reads it
	 * from the servlet request's input stream. The parameters carry the servlet request, its
	 * locales and the first value of each of its request parameters.
	 *
	 * @param servlet the servlet serving the request
	 * @param params the parameters to give the request; filled as described
	 * @throws HttpException if the servlet request's protocol cannot be read
	 */
	public static HttpRequest createHttpRequest(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, HttpParams params) throws HttpException, IOException {
		String uri = request.getRequestURI();
		if (request.getQueryString() != null) {
			uri = uri + '?' + request.getQueryString();
		}
		ProtocolVersion version = parseProtocol(request.getProtocol());
		String method = request.getMethod();
		HttpRequest httpRequest;
		// A body is assumed for POST and PUT, for a positive Content-Length, or for any
		// Transfer-Encoding header, so a DELETE with Content-Length 12 also gets an entity. Every
		// other request becomes a BasicHttpRequest without an entity.
		if ("POST".equals(method) || "PUT".equals(method) || request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			BasicHttpEntityEnclosingRequest enclosing = new BasicHttpEntityEnclosingRequest(method, uri, version);
			ContentType contentType = request.getContentType() == null ? null : ContentType.parse(request.getContentType());
			// getContentLength returns -1 when the length is unknown, which InputStreamEntity
			// accepts as an unknown length. Without a Content-Type header the entity has no
			// content type.
			enclosing.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength(), contentType));
			httpRequest = enclosing;
		} else {
			httpRequest = new BasicHttpRequest(method, uri, version);
		}
		// Each value of a repeated header is added separately. A container may return null for the
		// header names, and then no headers are copied.
		for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = names.nextElement();
			for (Enumeration<String> values = request.getHeaders(name); values.hasMoreElements();) {
				httpRequest.addHeader(name, values.nextElement());
			}
		}
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			// Only the first value of a multi-valued parameter is kept, so for ?a=1&a=2 parameter
			// a is 1. A parameter with an empty value array is skipped.
			if (parameter.getValue() != null && parameter.getValue().length > 0) {
				params.setParameter(parameter.getKey(), parameter.getValue()[0]);
			}
		}
		// These two are set after the copied request parameters, so they replace any request
		// parameter that has the same name.
		params.setParameter(SERVLET_REQUEST_PARAM, request);
		params.setParameter(LOCALE_PARAM, request.getLocales());
		httpRequest.setParams(params);
		return httpRequest;
	}

	/**
	 * Splits protocol text into a name and major and minor numbers. HTTP/1.1 gives HTTP 1 1, and
	 * HTTP/2 has no dot and gives HTTP 2 0; a null protocol means HTTP/1.1.
	 */
	private static ProtocolVersion parseProtocol(String protocol) throws HttpException {
		if (protocol == null) {
			return HttpVersion.HTTP_1_1;
		}
		int slash = protocol.indexOf('/');
		// The dot is searched for only after the slash, so dots in the name part are never taken
		// as the version separator.
		int dot = protocol.indexOf('.', slash + 1);
		try {
			if (slash > 0 && dot > slash) {
				return new ProtocolVersion(protocol.substring(0, slash), Integer.parseInt(protocol.substring(slash + 1, dot)),
						Integer.parseInt(protocol.substring(dot + 1)));
			}
			// Text with no slash, a leading slash, or a non-numeric version such as HTTP/x.1 falls
			// through to the HttpException.
			if (slash > 0) {
				return new ProtocolVersion(protocol.substring(0, slash), Integer.parseInt(protocol.substring(slash + 1)), 0);
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new HttpException("Unknown protocol: " + protocol); //$NON-NLS-1$
	}
}
