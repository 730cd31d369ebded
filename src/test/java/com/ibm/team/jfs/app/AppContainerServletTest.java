/*
 * Tests how AppContainerServlet routes a request to a service object by path: through the static
 * register and a ServiceFactory, or through a servlet init parameter that maps a path to a class
 * name. The request, response, config and context are all dynamic proxies: getters answer from a
 * map, the response records status, errors and headers in sent, and the output stream collects the
 * body. Registration is static and outlives a servlet instance, so tearDown unregisters every path
 * the tests use to keep them independent of each other.
 */
package com.ibm.team.jfs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppContainerServletTest {

	/** A REST service the way the report builder writes them. */
	public static class EchoService {
		HttpRequest seen;
		HttpServletRequest servletRequest;

		public void setHttpRequest(HttpRequest request) {
			seen = request;
		}

		public void doGet(HttpRequest request, HttpResponse response) throws IOException {
			// Captured during the call, because the context is expected to be cleared once service
			// returns.
			servletRequest = ServletThreadContext.getCurrent().getServletRequest();
			response.setStatusCode(201);
			// The parameter comes back as Object and is cast; with no limit in the query it is
			// null.
			response.setHeader("X-Limit", (String) request.getParams().getParameter("limit"));
			response.setEntity(new StringEntity("served " + request.getRequestLine().getUri(), "UTF-8"));
			// Checks that the request parameters also carry an HttpClient.
			assertTrue(request.getParams().getParameter("httpClient") instanceof HttpClient);
		}
	}

	/**
	 * Keys are "status", "error" and each header name, so one map answers every assertion about
	 * the response.
	 */
	private final Map<String, Object> sent = new HashMap<String, Object>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private AppContainerServlet servlet;

	@Before
	public void setUp() throws Exception {
		servlet = new AppContainerServlet();
		// The empty map makes every context getter return null, 0 or false.
		final ServletContext context = fake(ServletContext.class, new HashMap<String, Object>());
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("getServletContext", context);
		// The init parameter's name is the path and its value the class; getInitParameter answers
		// the same class name whatever name is asked.
		config.put("getInitParameterNames", Collections.enumeration(Collections.singletonList("/service/echo")));
		config.put("getInitParameter", EchoService.class.getName());
		servlet.init(fake(ServletConfig.class, config));
	}

	@After
	public void tearDown() {
		AppContainerServlet.unregister("/metamodel");
		AppContainerServlet.unregister("/metamodel/status");
		AppContainerServlet.unregister("/service/echo");
	}

	@Test
	public void requestGoesToServiceOfLongestPathPrefix() throws Exception {
		final EchoService general = new EchoService();
		final EchoService status = new EchoService();
		AppContainerServlet.register("/metamodel", factory(general));
		// Registered without a leading slash and with a trailing one, yet it still serves
		// /metamodel/status, as the assertions below show.
		AppContainerServlet.register("metamodel/status/", factory(status));

		// The URI includes the context path /rs; without it the path /metamodel/status/5 matches
		// both prefixes, and the longer one must win.
		HttpServletRequest request = request("GET", "/rs/metamodel/status/5", "limit=10");
		servlet.service(request, response());

		assertNull(general.seen);
		assertEquals("/rs/metamodel/status/5?limit=10", status.seen.getRequestLine().getUri());
		assertSame("the thread context holds the request while the service runs", request, status.servletRequest);
		assertNull("and is restored afterwards", ServletThreadContext.getCurrent().getServletRequest());
		assertEquals(201, sent.get("status"));
		assertEquals("10", sent.get("X-Limit"));
		assertEquals("served /rs/metamodel/status/5?limit=10", body.toString("UTF-8"));

		// sent is not cleared here, so the earlier call left no "error" entry and only this call
		// can set it.
		servlet.service(request("GET", "/rs/metamodelx", null), response());
		assertEquals("a prefix ends at a path segment", 404, sent.get("error"));
	}

	@Test
	public void serviceFromInitParameterAndUnsupportedMethod() throws Exception {
		// No factory is registered for this path; the instance comes from the class named in init.
		servlet.service(request("GET", "/rs/service/echo/a", null), response());
		assertEquals(201, sent.get("status"));

		// Cleared so the 201 from the first call cannot satisfy the next assertion.
		sent.clear();
		servlet.service(request("DELETE", "/rs/service/echo/a", null), response());
		// EchoService has no doDelete method, which is the case that gives 405.
		assertEquals(405, sent.get("error"));
	}

	/**
	 * Returns the same instance for every request, so the test can inspect what that instance
	 * recorded.
	 */
	private static AppContainerServlet.ServiceFactory factory(final Object service) {
		return new AppContainerServlet.ServiceFactory() {
			@Override
			public Object createService(HttpServletRequest request) {
				return service;
			}
		};
	}

	private HttpServletRequest request(String method, String uri, String query) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("getMethod", method);
		values.put("getRequestURI", uri);
		values.put("getContextPath", "/rs");
		values.put("getQueryString", query);
		values.put("getProtocol", "HTTP/1.1");
		// -1 means the length is unknown; it is set because the fake would otherwise return 0.
		values.put("getContentLength", -1);
		values.put("getHeaderNames", Collections.enumeration(Collections.<String>emptyList()));
		values.put("getLocales", Collections.enumeration(Collections.singletonList(Locale.ENGLISH)));
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		if (query != null) {
			// Handles one key=value pair only; "a=b&c=d" would store "b&c" under "a".
			String[] pair = query.split("=");
			parameters.put(pair[0], new String[] { pair[1] });
		}
		values.put("getParameterMap", parameters);
		return fake(HttpServletRequest.class, values);
	}

	private HttpServletResponse response() {
		// Bytes go straight into body; isReady is always true and a write listener is ignored.
		final ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("setStatus")) {
							sent.put("status", args[0]);
						} else if (name.equals("sendError")) {
							sent.put("error", args[0]);
						} else if (name.equals("addHeader") || name.equals("setHeader")) {
							sent.put((String) args[0], args[1]);
						} else if (name.equals("getOutputStream")) {
							return out;
						} else if (name.equals("isCommitted") || name.equals("containsHeader")) {
							return Boolean.FALSE;
						}
						return null;
					}
				});
	}

	/** A fake whose getters answer from the map; other methods do nothing. */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, final Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(AppContainerServletTest.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				Object value = values.get(method.getName());
				// A proxy cannot return null for a primitive return type without a
				// NullPointerException, so int and boolean getters default to 0 and false; other
				// primitive types with no value would still throw.
				if (value == null && method.getReturnType() == int.class) {
					return 0;
				}
				if (value == null && method.getReturnType() == boolean.class) {
					return Boolean.FALSE;
				}
				return value;
			}
		});
	}
}
