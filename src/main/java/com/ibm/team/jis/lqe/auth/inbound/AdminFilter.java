package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter rejects users who are not an LQE administrator or the creator (the executor of the original query)
 * from accessing pages.
 */
public class AdminFilter implements Filter {

	private FilterConfig filterConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Until the app state attribute is READY_FOR_BUSINESS (compared by reference), every
		// request passes without checks.
		if (filterConfig.getServletContext().getAttribute("lqe.appState") != Constants.AppState.READY_FOR_BUSINESS) { //$NON-NLS-1$
			chain.doFilter(request, response);
			return;
		}

		// Non-HTTP requests skip the checks and go straight to the chain at the end.
		if (request instanceof HttpServletRequest  && response instanceof HttpServletResponse) {
			Principal p = ((HttpServletRequest)request).getUserPrincipal();

			if (p != null) {
				// When the "com.ibm.team.jis.lqe.queryDetails" attribute is TRUE, the query details are
				// requested; grant access if the current user is the executor of the query.
				if (Boolean.TRUE.equals(request.getAttribute("com.ibm.team.jis.lqe.queryDetails"))) { //$NON-NLS-1$
					String uuid  = request.getParameter("uuid"); //$NON-NLS-1$
					if (uuid != null) {
						ServletContext sc = filterConfig.getServletContext();
						IKeyValueStore<MetricsStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
						// The user recorded for the query is looked up by uuid in the Metrics
						// store. A missing uuid, an unknown query or another user falls through to
						// the admin check.
						String user = AuthConfigHelper.getQueryUser(store, uuid);
						if (user != null && AuthConfigHelper.isUser(p, user)) {
							chain.doFilter(request, response);
							return;
						}
					}
				}

				// Or, is the current user an LQE admin?
				if (AuthConfigHelper.isAdmin(p)) {
					chain.doFilter(request, response);
					return;
				}
			}

			// Reached when there is no principal or the user is neither the query's executor nor
			// an admin. A plain-text 403 is written and the chain is not called.
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			httpResponse.setStatus(403);
			httpResponse.setContentType("text/plain"); //$NON-NLS-1$
			response.getWriter().write(Messages.getClientString("WebUIServlet.adminAccessForbidden",  //$NON-NLS-1$
					(HttpServletRequest)request)); 
			response.flushBuffer();
			return;
		}

		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
