/*
 * Implements the full servlet request interface for code run by a schedule rather than by an HTTP
 * client. Parameters and locales are copied in at construction, and attributes live in a private
 * map. Server address values such as scheme, host, port and request URI are read from the
 * configured application URL on each call, with fixed fallbacks when none is set. Body, header,
 * session, cookie and security members return empty, null, false or -1. Asynchronous processing,
 * session id changes and protocol upgrades throw.
 */
package com.ibm.team.integration.reporting.report.schedule;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request a scheduled run works with in place of a client request. It carries the
 * schedule's filter parameters and locales, and attributes set during the run. It has no
 * session, no cookies, no headers and no body; the user is placed on it as the userAccount
 * attribute.
 */
public class ScheduleServletRequest implements IScheduleServletRequest {

	private final ServletContext servletContext;
	private final String method;
	private final Map<String, String[]> parameters;
	private final List<Locale> locales;
	/**
	 * Backs the attribute methods; a null value is never stored, because setAttribute turns it
	 * into a removal.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Only stored and returned by the encoding accessors; the body is always empty.
	 */
	private String characterEncoding = "UTF-8"; //$NON-NLS-1$

	public ScheduleServletRequest(ServletContext servletContext, String method, Map<String, String[]> parameters, List<Locale> locales) {
		this.servletContext = servletContext;
		this.method = method;
		// The map and list are copied, so later changes to the caller's map or list do not alter
		// the request, but the String[] arrays are shared. A null map or list becomes an empty
		// one, and the LinkedHashMap keeps the caller's parameter order.
		this.parameters = parameters != null ? new LinkedHashMap<String, String[]>(parameters) : new LinkedHashMap<String, String[]>();
		this.locales = locales != null ? new ArrayList<Locale>(locales) : new ArrayList<Locale>();
	}

	/**
	 * Reads the application URL anew on every call, so a changed configuration is seen by the next
	 * call; URI.create throws IllegalArgumentException for a malformed URL.
	 */
	private URI getAppURI() {
		String appURL = AppConfiguration.getInstance().getAppURL();
		return appURL != null ? URI.create(appURL) : null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		// Enumerates a snapshot of the names, so attributes may be set or removed while the
		// enumeration is walked.
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) {
		this.characterEncoding = env;
	}

	public int getContentLength() {
		return 0;
	}

	public long getContentLengthLong() {
		return 0;
	}

	public String getContentType() {
		return null;
	}

	public ServletInputStream getInputStream() throws IOException {
		// Every read returns -1 at once, so readers see an empty body.
		final ByteArrayInputStream empty = new ByteArrayInputStream(new byte[0]);
		return new ServletInputStream() {
			public int read() {
				return empty.read();
			}

			public boolean isFinished() {
				return true;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// Returns the first value only; a name mapped to an empty array gives null, just like a
		// missing name.
		return values != null && values.length > 0 ? values[0] : null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public Map<String, String[]> getParameterMap() {
		// Returns the request's own map, not a copy.
		return parameters;
	}

	public String getProtocol() {
		return "HTTP/1.1"; //$NON-NLS-1$
	}

	public String getScheme() {
		URI uri = getAppURI();
		// Falls back to https when no application URL is configured, which also makes isSecure
		// return true.
		return uri != null ? uri.getScheme() : "https"; //$NON-NLS-1$
	}

	public String getServerName() {
		URI uri = getAppURI();
		return uri != null ? uri.getHost() : "localhost"; //$NON-NLS-1$
	}

	public int getServerPort() {
		URI uri = getAppURI();
		// URI.getPort() is -1 when the application URL has no explicit port, the same value as the
		// fallback.
		return uri != null ? uri.getPort() : -1;
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
	}

	public String getRemoteAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public String getRemoteHost() {
		return "localhost"; //$NON-NLS-1$
	}

	public void setAttribute(String name, Object o) {
		// A null value removes the name, following the servlet rule for setAttribute.
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * The first schedule locale, or the server default when the schedule has none.
	 */
	public Locale getLocale() {
		return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
	}

	public Enumeration<Locale> getLocales() {
		// Always yields at least one locale, the server default when the schedule gave none,
		// matching getLocale.
		return Collections.enumeration(locales.isEmpty() ? Collections.singletonList(Locale.getDefault()) : locales);
	}

	public boolean isSecure() {
		return "https".equals(getScheme()); //$NON-NLS-1$
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		// Without a servlet context there is nothing to dispatch to, so null is returned.
		return servletContext != null ? servletContext.getRequestDispatcher(path) : null;
	}

	@Deprecated
	public String getRealPath(String path) {
		return servletContext != null ? servletContext.getRealPath(path) : null;
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalName() {
		return getServerName();
	}

	public String getLocalAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public int getLocalPort() {
		return getServerPort();
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public AsyncContext startAsync() {
		// Throws, consistent with isAsyncSupported returning false; the same holds for
		// getAsyncContext.
		throw new IllegalStateException();
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException();
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException();
	}

	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	public String getAuthType() {
		return null;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public long getDateHeader(String name) {
		return -1;
	}

	public String getHeader(String name) {
		return null;
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.emptyEnumeration();
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.emptyEnumeration();
	}

	public int getIntHeader(String name) {
		return -1;
	}

	public String getMethod() {
		return method;
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getContextPath() {
		// Gives the empty string, the servlet convention for the root context, when no context is
		// set.
		return servletContext != null ? servletContext.getContextPath() : ""; //$NON-NLS-1$
	}

	public String getQueryString() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public String getRequestURI() {
		URI uri = getAppURI();
		// Returns the raw path of the application URL, with percent escapes kept; without a URL,
		// the context path is returned.
		return uri != null ? uri.getRawPath() : getContextPath();
	}

	public StringBuffer getRequestURL() {
		String appURL = AppConfiguration.getInstance().getAppURL();
		// The full configured URL, or just the request URI when none is set.
		return new StringBuffer(appURL != null ? appURL : getRequestURI());
	}

	public String getServletPath() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * A scheduled run has no session; document generation then only logs its progress.
	 */
	public HttpSession getSession(boolean create) {
		return null;
	}

	public HttpSession getSession() {
		return null;
	}

	public String changeSessionId() {
		throw new IllegalStateException();
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public boolean authenticate(HttpServletResponse response) {
		return false;
	}

	/**
	 * login and logout do nothing, so no authentication state of this request ever changes.
	 */
	public void login(String username, String password) {
	}

	public void logout() {
	}

	public Collection<Part> getParts() {
		return Collections.emptyList();
	}

	public Part getPart(String name) {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		// A request without a connection cannot be upgraded.
		throw new UnsupportedOperationException();
	}
}
