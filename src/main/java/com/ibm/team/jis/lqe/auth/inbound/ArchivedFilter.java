/*
 * Stops JSA-authenticated users whose account is archived from reaching the pages behind this
 * filter, showing an error page with status 403 instead of continuing the chain. Requests pass
 * through unchanged when the application is not ready, the request is not HTTP, or the principal
 * is missing or not a JSA principal. Archived status comes from a GET to the current-user service,
 * made with the user's own HTTP client and context: 200 means active, 403 means archived, and any
 * other status becomes an error response. The answer is stored as a request attribute, so later
 * passes of the same request skip the remote call.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A filter that denies access to the LQE admin UI to JSA users that are also dead (aka, archived) users in JTS
 */
public class ArchivedFilter implements Filter {
	private FilterConfig filterConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}


	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {

		// Until the application state is ready for business, every request passes without the
		// archive check.
		if (filterConfig.getServletContext().getAttribute("lqe.appState") != Constants.AppState.READY_FOR_BUSINESS) { //$NON-NLS-1$
			chain.doFilter(req, res);
			return;
		}	

		if (!(req instanceof HttpServletRequest  && res instanceof HttpServletResponse)) {
			chain.doFilter(req, res);
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		Principal p = request.getUserPrincipal();
		if (p == null || !(p instanceof IJsaPrincipal)) {
			// no principal or not a JSA user (e.g., JTS user)
			chain.doFilter(req, res);
			return;
		}

		final IJsaPrincipal jsa = (IJsaPrincipal)p;
		Boolean archived = (Boolean) request.getAttribute("com.ibm.team.jis.lqe.archivedJsa"); //$NON-NLS-1$
		// A result already computed for this request is reused. HttpResponseException is a kind of
		// IOException, so other I/O failures escape doFilter instead of being written here.
		if (archived == null) {
			try {
				archived = isArchived(jsa, filterConfig.getServletContext());
			} catch (HttpResponseException e) {
				HttpErrorWriter.writeHttpResponseExceptionAsError(request, response, e);
				return;
			} catch (AuthenticatorException e) {
				response.setStatus(500);
				response.setContentType("text/plain"); //$NON-NLS-1$
				response.getWriter().write(ExceptionUtil.exceptionToMessage(e));
				response.flushBuffer();
				return;
			}
			request.setAttribute("com.ibm.team.jis.lqe.archivedJsa", archived); //$NON-NLS-1$
		}

		if (archived) {
			// 403 with error page
			JSONObject json = new JSONObject();
			try {
				json.put("message", Messages.getClientString("WebUIServlet.archivedAccessForbidden", request)); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (JSONException ignore) {
			}

			// The error page is included with the standard servlet error message and status
			// attributes set to the JSON message and 403.
			request.setAttribute(RequestDispatcher.ERROR_MESSAGE, json.toString(false));
			request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, HttpServletResponse.SC_FORBIDDEN);
			RequestDispatcher rd = request.getServletContext().getRequestDispatcher("/WEB-INF/web/errors.jsp");  //$NON-NLS-1$
			rd.include(request, response);
			return;
		}

		chain.doFilter(req, res);
	}

	private Boolean isArchived(IJsaPrincipal p, ServletContext sc) throws IOException, AuthenticatorException {
		if (p.isSetupUser()) {
			// setup users should never be considered archived
			return Boolean.FALSE;
		}

		final IHttpContextFactory httpContextFactory = (IHttpContextFactory)sc.getAttribute("lqe.sparqlHttpContextFactory"); //$NON-NLS-1$
		final IDiscoveryHelper dh = (IDiscoveryHelper)sc.getAttribute("lqe.discoveryHelper"); //$NON-NLS-1$
		// If the context factory or the discovery helper is not in the servlet context, the user
		// is treated as not archived and passes.
		if (httpContextFactory == null || dh == null) {
			return Boolean.FALSE;
		}

		p.getUserInfo();

		URI currentUserServiceUri = URI.create(dh.getCurrentUserServiceUrl());

		HttpClient httpClient = HttpClientManager.getUserHttpClient(p);
		HttpContext userContext = httpContextFactory.createContext(p);
		// The target host, port and scheme come from the discovered service URL, and the request
		// uses the user's own client and context, so the service judges that user.
		HttpHost host = new HttpHost(currentUserServiceUri.getHost(), currentUserServiceUri.getPort(), currentUserServiceUri.getScheme());

		HttpRequest whoamiReq = new HttpGet(currentUserServiceUri.toString());
		HttpResponse whoamiResp = null;
		try {
			whoamiResp = httpClient.execute(host, whoamiReq, userContext);

			int status = whoamiResp.getStatusLine().getStatusCode();
			if (status == 200) {
				return Boolean.FALSE;
			}
			if (status != 403) {
				// something is wrong
				throw new HttpResponseException(status, EntityUtils.toString(whoamiResp.getEntity()));
			}
			else {
				return Boolean.TRUE;
			}
		}
		finally {
			// Consuming the entity releases the connection on every exit path, including after the
			// error for an unexpected status is thrown.
			if (whoamiResp != null) {
				if (whoamiResp.getEntity() != null) {
					EntityUtils.consume(whoamiResp.getEntity());
				}
			}
		}
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
