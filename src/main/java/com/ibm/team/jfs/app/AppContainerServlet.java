/*
 * Dispatches each request to a service object picked by the longest registered path prefix,
 * creating it through its factory while the thread's ServletThreadContext points at this request.
 * The HTTP method selects a public doXxx(HttpRequest, HttpResponse) method, the servlet request is
 * converted with its parameters and the HTTP client, and around the call the thread's servlet,
 * request, response and HTTP context are saved and restored in finally blocks. writeResponse
 * copies the answer out before that restore.
 */
package com.ibm.team.jfs.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;

import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.internal.params.BasicHttpParamsMap;
import com.ibm.team.jfs.internal.app.servlet.util.HttpTransformUtil;

/**
 * The REST container. It serves a request, directly or forwarded to it by name, with the REST
 * service registered for the longest prefix of the request's path below the context root: it
 * turns the servlet request into an HttpComponents request, sets the
 * {@link ServletThreadContext}, calls the service's {@code doGet}, {@code doPost},
 * {@code doPut}, {@code doDelete} or {@code doHead} method (taking an
 * {@link HttpRequest} and an {@link HttpResponse}) and writes the status, headers and body the
 * service set back to the servlet response.
 * <p>
 * A service with a {@code service(String method, HttpRequest, HttpResponse)} method is called
 * through it instead (it binds the request and response and prepares the thread's
 * {@link ThreadContext} before its do method runs); the thread's HTTP context is restored after
 * each request.
 * <p>
 * Services are registered with {@link #register(String, ServiceFactory)}, or as init parameters
 * of this servlet whose name is the path prefix (starting with '/') and whose value is the class
 * name of a service with a public no-argument constructor, or of a {@link ServiceFactory} with
 * one. Before its method runs, a service
 * with {@code setHttpRequest(HttpRequest)} or {@code setHttpResponse(HttpResponse)} methods gets
 * the request and response through them. The request's parameters carry the servlet request,
 * its locales, its request parameters and, as {@code httpClient}, the client for outgoing calls:
 * the servlet context attribute {@code httpClient} if there is one, else a client of the
 * container.
 */
public class AppContainerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Request parameter and servlet context attribute holding the HTTP client. */
	public static final String HTTP_CLIENT = "httpClient"; //$NON-NLS-1$

	/** Creates the service that serves a request. */
	public interface ServiceFactory {
		Object createService(HttpServletRequest request) throws Exception;
	}

	/**
	 * Keyed by normalized prefix; static, so every instance of this servlet loaded by the same
	 * class loader shares one registry, and a later register for the same prefix replaces the
	 * earlier factory.
	 */
	private static final Map<String, ServiceFactory> SERVICES = new ConcurrentHashMap<String, ServiceFactory>();

	/**
	 * Built lazily once and shared; volatile so the double-checked lock in getHttpClient publishes
	 * a fully built client.
	 */
	private static volatile HttpClient defaultClient;

	/**
	 * Registers the factory of the services that serve the paths starting with the prefix.
	 *
	 * @param pathPrefix a path below the context root, such as {@code /metamodel}
	 */
	public static void register(String pathPrefix, ServiceFactory factory) {
		// Normalizing makes metamodel, /metamodel and /metamodel/ one key; ConcurrentHashMap
		// rejects a null factory with NullPointerException.
		SERVICES.put(normalize(pathPrefix), factory);
	}

	public static void unregister(String pathPrefix) {
		SERVICES.remove(normalize(pathPrefix));
	}

	private static String normalize(String path) {
		// Example: metamodel/ becomes /metamodel/ and then /metamodel; the root / keeps its slash
		// because of the length check.
		String p = path.startsWith("/") ? path : '/' + path; //$NON-NLS-1$
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p; //$NON-NLS-1$
	}

	@Override
	public void init() throws ServletException {
		for (Enumeration<String> names = getInitParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			// Init parameters whose names do not start with '/' are not services and are left
			// alone.
			if (!name.startsWith("/")) { //$NON-NLS-1$
				continue;
			}
			final String className = getInitParameter(name).trim();
			final Class<?> serviceClass;
			try {
				// Loaded and initialized with the servlet's own class loader; a missing class
				// makes init fail, so the servlet does not start.
				serviceClass = Class.forName(className, true, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new ServletException("REST service class not found: " + className, e); //$NON-NLS-1$
			}
			if (ServiceFactory.class.isAssignableFrom(serviceClass)) {
				try {
					// A factory is created once here and then serves every request for its prefix;
					// it needs a public no-argument constructor.
					register(name, (ServiceFactory) serviceClass.getConstructor().newInstance());
				} catch (Exception e) {
					throw new ServletException("REST service factory could not be created: " + className, e); //$NON-NLS-1$
				}
				continue;
			}
			// Any other class gets a fresh instance per request; a failing constructor shows up
			// only at request time, wrapped in a ServletException by service().
			register(name, new ServiceFactory() {
				@Override
				public Object createService(HttpServletRequest request) throws Exception {
					return serviceClass.getConstructor().newInstance();
				}
			});
		}
	}

	/**
	 * @return the factory registered for the longest prefix of the path, ending at a '/' or at
	 *         the end of the path; null if there is none
	 */
	static ServiceFactory findFactory(String path) {
		String p = path == null || path.length() == 0 ? "/" : normalize(path); //$NON-NLS-1$
		while (true) {
			// Walks up one segment at a time: /metamodel/types/x tries /metamodel/types/x,
			// /metamodel/types and /metamodel, then falls back to the root factory.
			ServiceFactory factory = SERVICES.get(p);
			if (factory != null) {
				return factory;
			}
			int slash = p.lastIndexOf('/');
			// Only the leading slash is left: the root registration is the last candidate, and a
			// path that is already / has just been tried.
			if (slash <= 0) {
				return p.equals("/") ? null : SERVICES.get("/"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			p = p.substring(0, slash);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The path below the context root, undecoded as getRequestURI gives it; for URI
		// /ctx/metamodel/x and context path /ctx it is /metamodel/x.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		ServiceFactory factory = findFactory(path);
		if (factory == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Object service;
		// The previous values are kept and put back rather than cleared, because this thread may
		// already be serving another dispatch that forwarded here.
		ServletThreadContext creating = ServletThreadContext.getCurrent();
		HttpServlet servletBefore = creating.getServlet();
		HttpServletRequest requestBefore = creating.getServletRequest();
		HttpServletResponse responseBefore = creating.getServletResponse();
		// services read the servlet context through the thread context as they are built
		creating.setServlet(this);
		creating.setServletRequest(request);
		creating.setServletResponse(response);
		try {
			service = factory.createService(request);
		} catch (Exception e) {
			throw new ServletException("Could not create the REST service for " + path, e); //$NON-NLS-1$
		} finally {
			creating.setServlet(servletBefore);
			creating.setServletRequest(requestBefore);
			creating.setServletResponse(responseBefore);
		}
		if (service == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The HTTP method becomes a method name: GET gives doGet, DELETE gives doDelete. It must
		// exist even on services that have service(String, HttpRequest, HttpResponse), or the
		// answer is 405.
		Method method = findMethod(service, "do" + request.getMethod().charAt(0) + request.getMethod().substring(1).toLowerCase()); //$NON-NLS-1$
		if (method == null) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		BasicHttpParamsMap params = new BasicHttpParamsMap();
		HttpRequest httpRequest;
		try {
			// createHttpRequest fills params from the servlet request; a request it cannot convert
			// answers 400 with the exception's message.
			httpRequest = HttpTransformUtil.createHttpRequest(this, request, response, params);
		} catch (HttpException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		params.setParameter(HTTP_CLIENT, getHttpClient());
		// Services start from a 200 OK answer and change the status, headers or entity they need.
		HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK"); //$NON-NLS-1$

		// getCurrent returns the same per-thread object as before; its values are saved again
		// because the creation block restored them.
		ServletThreadContext context = ServletThreadContext.getCurrent();
		HttpServlet previousServlet = context.getServlet();
		HttpServletRequest previousRequest = context.getServletRequest();
		HttpServletResponse previousResponse = context.getServletResponse();
		context.setServlet(this);
		context.setServletRequest(request);
		context.setServletResponse(response);
		// Saved so whatever HTTP context the service sets does not outlive this request on a
		// pooled thread.
		HttpContext previousHttpContext = ThreadContext.get();
		try {
			Method serve = findServiceMethod(service);
			if (serve != null) {
				// the service binds the request and response and prepares its thread's HTTP context itself
				serve.invoke(service, request.getMethod(), httpRequest, httpResponse);
			} else {
				// Optional setters run before the do method, so it finds the request and response
				// already handed over.
				invokeIfPresent(service, "setHttpRequest", HttpRequest.class, httpRequest); //$NON-NLS-1$
				invokeIfPresent(service, "setHttpResponse", HttpResponse.class, httpResponse); //$NON-NLS-1$
				method.invoke(service, httpRequest, httpResponse);
			}
			// written while the request is still the thread's: entities that stream rows read its locale
			writeResponse(httpResponse, response);
		} catch (InvocationTargetException e) {
			// Unwraps what the service threw: IOException, ServletException and runtime exceptions
			// pass through unchanged, anything else, an Error included, is wrapped in a
			// ServletException.
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof ServletException) {
				throw (ServletException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new ServletException(cause);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} finally {
			// Runs even when the service or writeResponse throws, so the thread never keeps this
			// request's contexts.
			ThreadContext.set(previousHttpContext);
			context.setServlet(previousServlet);
			context.setServletRequest(previousRequest);
			context.setServletResponse(previousResponse);
		}
	}

	private HttpClient getHttpClient() {
		// The attribute is checked on every call, so setting it later takes effect; an attribute
		// that is not an HttpClient is ignored.
		Object client = getServletContext().getAttribute(HTTP_CLIENT);
		if (client instanceof HttpClient) {
			return (HttpClient) client;
		}
		if (defaultClient == null) {
			synchronized (AppContainerServlet.class) {
				if (defaultClient == null) {
					defaultClient = HttpClientBuilder.buildOAuthProviderClient();
				}
			}
		}
		return defaultClient;
	}

	private static Method findMethod(Object service, String name) {
		try {
			// getMethod finds only public methods, inherited ones included, with exactly these
			// parameter types.
			return service.getClass().getMethod(name, HttpRequest.class, HttpResponse.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** The service's {@code service(String method, HttpRequest, HttpResponse)}, or null if it has none. */
	private static Method findServiceMethod(Object service) {
		try {
			return service.getClass().getMethod("service", String.class, HttpRequest.class, HttpResponse.class); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static void invokeIfPresent(Object service, String name, Class<?> type, Object argument) throws IllegalAccessException, InvocationTargetException {
		Method setter;
		try {
			// A missing setter is skipped; one that throws reaches service() as
			// InvocationTargetException.
			setter = service.getClass().getMethod(name, type);
		} catch (NoSuchMethodException e) {
			return;
		}
		setter.invoke(service, argument);
	}

	/**
	 * Copies the service's answer to the servlet response. Once the response is committed (a
	 * service that forwarded to a page has already written it) nothing is copied.
	 */
	static void writeResponse(HttpResponse httpResponse, HttpServletResponse response) throws IOException {
		if (response.isCommitted()) {
			return;
		}
		// addHeader keeps repeated headers; they are copied before the entity's Content-Type, so a
		// header the service set wins.
		response.setStatus(httpResponse.getStatusLine().getStatusCode());
		for (Header header : httpResponse.getAllHeaders()) {
			response.addHeader(header.getName(), header.getValue());
		}
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			return;
		}
		if (entity.getContentType() != null && !response.containsHeader("Content-Type")) { //$NON-NLS-1$
			response.setContentType(entity.getContentType().getValue());
		}
		if (entity.getContentEncoding() != null && !response.containsHeader("Content-Encoding")) { //$NON-NLS-1$
			response.setHeader("Content-Encoding", entity.getContentEncoding().getValue()); //$NON-NLS-1$
		}
		// The body is copied in 8 KB blocks; the output is flushed but left open, and the entity's
		// stream is closed even if copying fails.
		InputStream in = entity.getContent();
		if (in == null) {
			return;
		}
		try {
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}
}
