/*
 * Fakes built on java.lang.reflect.Proxy for driving servlet filters outside a container. The
 * request answers a fixed set of methods from the values it was built with. Response records
 * status, headers and body, and Chain records whether the filter passed the request on. Methods
 * that are not handled return null.
 */
package com.ibm.team.integration.reporting.common.services;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Minimal request, response and chain for driving the filters in tests. */
class ServletFakes {

	static HttpServletRequest request(final String method, final String servletPath, final Map<String, String> headers,
			final Map<String, String> params) {
		// A case-insensitive copy, so "referer" finds "Referer" as it would in a container.
		final Map<String, String> h = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		h.putAll(headers);
		return (HttpServletRequest) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("getMethod")) return method;
						if (n.equals("getServletPath")) return servletPath;
						if (n.equals("getHeader")) return h.get(a[0]);
						if (n.equals("getHeaderNames")) return Collections.enumeration(h.keySet());
						// At most one value per header name.
						if (n.equals("getHeaders")) return h.containsKey(a[0]) ? Collections.enumeration(Collections.singleton(h.get(a[0]))) : Collections.emptyEnumeration();
						if (n.equals("getParameter")) return params.get(a[0]);
						// The fixed host that same-host Referer checks in the tests are made
						// against.
						if (n.equals("getServerName")) return "reports.example.org";
						if (n.equals("getLocales")) return Collections.enumeration(Collections.singleton(Locale.ENGLISH));
						// As if deployed under the context path /rs.
						if (n.equals("getRequestURI")) return "/rs" + servletPath;
						return null;
					}
				});
	}

	/**
	 * Pairs of key and value, kept in insertion order; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> map(String... keyValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	/** Records status, headers and body written to it. */
	static class Response implements InvocationHandler {
		/**
		 * Starts at 200, so a filter that never sets a status reads as passed.
		 */
		int status = 200;
		/**
		 * Case-insensitive names; addHeader replaces like setHeader, so only the last value of a
		 * name is kept.
		 */
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final StringWriter body = new StringWriter();
		/**
		 * Built in the field initializer with this as the handler; the fields above are set first,
		 * in declaration order.
		 */
		final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, this);

		@Override
		public Object invoke(Object p, Method m, Object[] a) {
			String n = m.getName();
			if (n.equals("setStatus")) status = (Integer) a[0];
			else if (n.equals("setHeader") || n.equals("addHeader")) headers.put((String) a[0], (String) a[1]);
			else if (n.equals("setContentType")) headers.put("Content-Type", (String) a[0]);
			else if (n.equals("getWriter")) return new PrintWriter(body, true);
			else if (n.equals("isCommitted") || n.equals("containsHeader")) return false;
			return null;
		}
	}

	/** Remembers whether the request was passed on. */
	static class Chain implements FilterChain {
		/**
		 * False until the filter passes the request on.
		 */
		boolean called;

		@Override
		public void doFilter(ServletRequest request, ServletResponse response) {
			called = true;
		}
	}
}
