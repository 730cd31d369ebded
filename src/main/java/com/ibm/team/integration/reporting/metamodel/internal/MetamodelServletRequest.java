/*
 * Lets code that expects an HTTP request run with no client behind it. Only the servlet context,
 * the method, a concurrent attribute map and the character encoding carry state; every other
 * getter returns a fixed empty value. Code receiving this request can read and write attributes,
 * dispatch through the context, and build URLs from the fixed scheme, host and context path.
 * Operations that would need a real connection, body, session, asynchronous processing or protocol
 * upgrade throw IllegalStateException rather than appear to succeed.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.metamodel.IMetamodelServletRequest;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * A servlet request made up by the application itself, with no client behind it, so that a
 * metamodel refresh can run in the background: it carries the servlet context, the method,
 * request attributes (such as the functional user account) and English as the only locale. It
 * has no parameters, headers, cookies, body or session.
 */
public class MetamodelServletRequest implements IMetamodelServletRequest {

	private final ServletContext servletContext;
	private final String method;
	/**
	 * ConcurrentHashMap lets background threads set and read attributes at the same time; it
	 * rejects null values, which is why setAttribute turns a null value into a removal.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Stays UTF-8 until setCharacterEncoding replaces it; the name is not checked, so any value,
	 * even null, is stored as given.
	 */
	private String characterEncoding = "UTF-8"; //$NON-NLS-1$

	public MetamodelServletRequest(ServletContext servletContext, String method) {
		this.servletContext = servletContext;
		this.method = method;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// The enumeration walks the live key set; ConcurrentHashMap iterators are weakly
		// consistent, so changes made during iteration do not throw.
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object o) {
		// Follows the servlet rule that setting a null value is the same as removing the
		// attribute.
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) {
		characterEncoding = env;
	}

	@Override
	public int getContentLength() {
		// -1 is the servlet value for an unknown length; together with the null content type it
		// signals that there is no body.
		return -1;
	}

	@Override
	public long getContentLengthLong() {
		return -1;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStream() {
		// Fails, while getReader returns an empty reader, so code that reads the body must use
		// getReader with this request.
		throw new IllegalStateException("A background metamodel request has no body"); //$NON-NLS-1$
	}

	@Override
	public BufferedReader getReader() {
		// A new empty reader on each call, so repeated calls never conflict as they would on a
		// real request.
		return new BufferedReader(new StringReader("")); //$NON-NLS-1$
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public String[] getParameterValues(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new mutable map on each call, so a caller's changes never carry over to the next call.
		return new HashMap<String, String[]>();
	}

	@Override
	public String getProtocol() {
		return "HTTP/1.1"; //$NON-NLS-1$
	}

	@Override
	public String getScheme() {
		// The scheme and host are fixed and feed getRequestURL, which leaves the -1 port out;
		// isSecure still reports false despite the https scheme.
		return "https"; //$NON-NLS-1$
	}

	@Override
	public String getServerName() {
		return "localhost"; //$NON-NLS-1$
	}

	@Override
	public int getServerPort() {
		return -1;
	}

	@Override
	public String getRemoteAddr() {
		return null;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	@Override
	public int getRemotePort() {
		return -1;
	}

	@Override
	public String getLocalName() {
		return null;
	}

	@Override
	public String getLocalAddr() {
		return null;
	}

	@Override
	public int getLocalPort() {
		return -1;
	}

	@Override
	public Locale getLocale() {
		// Fixed, so localized text built for this request is English whatever the server's default
		// locale is.
		return Locale.ENGLISH;
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// The constructor accepts a null context; dispatching and path lookup then return null
		// instead of throwing.
		return servletContext == null ? null : servletContext.getRequestDispatcher(path);
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return servletContext == null ? null : servletContext.getRealPath(path);
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * isAsyncSupported returns false to match these exceptions, so callers that check it first
	 * never reach them.
	 */
	@Override
	public AsyncContext startAsync() {
		throw new IllegalStateException("Asynchronous processing is not supported"); //$NON-NLS-1$
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException("Asynchronous processing is not supported"); //$NON-NLS-1$
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("Asynchronous processing is not supported"); //$NON-NLS-1$
	}

	@Override
	public DispatcherType getDispatcherType() {
		// Always REQUEST, as for a request dispatched directly rather than forwarded or included.
		return DispatcherType.REQUEST;
	}

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		// Null rather than an empty array, as the servlet API gives for a request without cookies,
		// so callers must check for null.
		return null;
	}

	@Override
	public long getDateHeader(String name) {
		// -1 is the servlet value for a missing date header; getIntHeader returns the same.
		return -1;
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public int getIntHeader(String name) {
		return -1;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	@Override
	public String getContextPath() {
		// The root context's empty path is used when no servlet context was given.
		return servletContext == null ? "" : servletContext.getContextPath(); //$NON-NLS-1$
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		return null;
	}

	@Override
	public String getRequestURI() {
		return getContextPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme()).append("://").append(getServerName()).append(getRequestURI()); //$NON-NLS-1$
	}

	@Override
	public String getServletPath() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public HttpSession getSession(boolean create) {
		// No session is ever created, even when create is true; callers get null.
		return null;
	}

	@Override
	public HttpSession getSession() {
		return null;
	}

	@Override
	public String changeSessionId() {
		// Throws, as the servlet API does when no session exists.
		throw new IllegalStateException("A background metamodel request has no session"); //$NON-NLS-1$
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) {
		// Authentication never happens: this returns false, login and logout do nothing, and no
		// user principal or role is ever reported.
		return false;
	}

	/**
	 * Any credentials are accepted silently; no user is set, so getRemoteUser and getUserPrincipal
	 * stay null.
	 */
	@Override
	public void login(String username, String password) {
	}

	@Override
	public void logout() {
	}

	@Override
	public Collection<Part> getParts() {
		// An empty list rather than null, so callers can iterate without a check, while getPart
		// still returns null.
		return Collections.emptyList();
	}

	@Override
	public Part getPart(String name) {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new IllegalStateException("A background metamodel request cannot be upgraded"); //$NON-NLS-1$
	}
}
