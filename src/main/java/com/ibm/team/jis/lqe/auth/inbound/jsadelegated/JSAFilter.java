/*
 * Wraps each HTTP request in a ResettableHttpRequest and runs the inherited SSOFilter logic only
 * when the stored inbound auth configuration selects JSA. Otherwise the wrapped request goes
 * straight down the chain. init must run first, because its saved FilterConfig supplies the
 * servlet context from which the app config and the inbound auth config are read. Two bypasses are
 * checked before the auth type: a request attribute that disables inbound auth, and anonymous
 * access to the /feed servlet path when the app config enables it.
 */
package com.ibm.team.jis.lqe.auth.inbound.jsadelegated;

import com.ibm.team.integration.auth.sdk.service.SSOFilter;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.http.ResettableHttpRequest;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONException;

public class JSAFilter extends SSOFilter {

	/**
	 * This is set in init and read on every request to reach the servlet context and its config
	 * store.
	 */
	private FilterConfig fConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		fConfig = filterConfig;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if ((request instanceof HttpServletRequest)
				&& (response instanceof HttpServletResponse)) {
			// Every later call, including each bypass, receives this wrapper rather than the
			// original request.
			ResettableHttpRequest req = new ResettableHttpRequest(
					(HttpServletRequest) request);
			HttpServletResponse resp = (HttpServletResponse) response;

			// Only a Boolean true attribute skips authentication. A missing attribute, or the
			// String "true", does not.
			if (Boolean.TRUE
					.equals(request
							.getAttribute("com.ibm.team.jis.lqe.disableInboundAuth"))) {
				chain.doFilter(req, resp);
				return;
			}

			// check into the app config
			IAppConfig aConfig = null;
			// The config is read on every request instead of being cached in init, so the store's
			// current values apply to each request.
			try {
				aConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(
						fConfig.getServletContext(),
						StoreIdFactory.Config));
			} catch (JSONException e) {
				// JSON parse failures are wrapped as IOException so that doFilter keeps its
				// declared exceptions.
				throw new IOException(e);
			}
			String contextPart = req.getServletPath();
			// Both conditions must hold, and the path must equal "/feed" exactly. Any other
			// servlet path falls through to the auth-type check.
			if (aConfig.get(IAppConfig.LQE_ANONYMOUS_FEED_ACCESS_ENABLED)
					.booleanValue() && "/feed".equals(contextPart)) {
				chain.doFilter(req, resp);
				return;
			}

			// check the auth type and make sure this type is selected
			InboundAuthConfig authConfig = null;
			try {
				authConfig = ConfigUtil.getInboundAuthConfig(SCUtil
						.lookupReaderByName(fConfig.getServletContext(),
								StoreIdFactory.Config));
			} catch (JSONException e) {
				throw new IOException(e);
			}

			if (IInboundAuthConfig.AuthType.JSA == authConfig
					.get(IInboundAuthConfig.LQE_AUTH_TYPE)) {
				// do the filtering!
				super.doFilter(req, resp, chain);

			} else {
				chain.doFilter(req, resp);
				return;
			}
		}

	}
}
