/*
 * Servlet filter that puts an account on each request before the chain runs, or answers the
 * request itself. Until the app is configured, only the /jts-registration path goes through and
 * every other request gets 503. A request without an account, and any forwarded request, is signed
 * in by the authenticator the configuration selects, or, with authentication off, from the
 * container's principal and the roles it grants. A request that already carries an account and is
 * not a forward passes unchanged.
 */
package com.ibm.team.integration.reporting.common.services;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.ibm.team.integration.reporting.common.auth.AuthenticatedHttpRequestWrapper;
import com.ibm.team.integration.reporting.common.auth.AuthenticatorFactory;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

/**
 * The authentication front of each request: it finds the user and puts the account on the request
 * (attribute "userAccount") where the servlets and services read it. With authentication enabled
 * the authenticator of the configured type (JTS or JSA) signs the user in; a request it answers
 * itself (a redirect to the sign-in, an error) goes no further. With authentication disabled the
 * account is the user the servlet container signed in, if any (roles JazzAdmins, ReportManager and
 * JazzUsers as the container grants them); without one the request goes on with no account.
 */
public class FrontFilter implements Filter {

	private static Logger logger = Logger.getLogger(FrontFilter.class.getName());

	/**
	 * The roles are checked in this order, and the account keeps them in the same order.
	 */
	private static final String[] CONTAINER_ROLES = { "JazzAdmins", "ReportManager", "JazzUsers" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public void init(FilterConfig filterConfig) throws ServletException {
		// no settings
	}

	public void destroy() {
		// nothing held
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		logger.trace(SGSMessages.getString(SGSMessages.Front_newRequest));
		logger.trace(SGSMessages.getString(SGSMessages.Front_newRequestURL) + " " + request.getRequestURI()); //$NON-NLS-1$
		AppConfiguration config = AppConfiguration.getInstance();
		// Every request except registration is refused while the app is unconfigured, including
		// requests that already carry an account.
		if (!config.isAppConfigured()) {
			if ("/jts-registration".equals(request.getServletPath())) { //$NON-NLS-1$
				// the registration with the authentication server is what configures the app
				chain.doFilter(request, response);
				return;
			}
			HttpServletErrHandler.serviceUnavailable(request, response, ErrorMsgWithCode.getExceptionCode("Front_AppNotConfigured"), //$NON-NLS-1$
					ErrorMsgWithCode.getClientExceptionMsg("Front_AppNotConfigured", request), null); //$NON-NLS-1$
			return;
		}
		// a forward (the logout's to the JSA endpoint) is authenticated again
		if (HttpUtil.getUserAccountFromRequest(request) == null || request.getDispatcherType() == DispatcherType.FORWARD) {
			if (config.isAuthenticationEnabled()) {
				logger.trace(SGSMessages.getString(SGSMessages.Front_authenticationNeeded));
				try {
					// The local request is replaced by what authenticate returns, so the chain
					// gets that request and not the original one.
					request = AuthenticatorFactory.getAuthenticator(config).authenticate(request, response);
				} catch (OauthHandleException e) {
					logger.error(e.getTranslatedExceptionCodeMsg(), e);
					// A sign-in failure ends with 401 and the Authenication_Failed code, and the
					// chain does not run.
					HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), //$NON-NLS-1$
							ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), e); //$NON-NLS-1$
					return;
				}
				if (request == null) {
					// the authenticator has answered the request
					return;
				}
				// Only a request returned by the authenticator is wrapped. The container-principal
				// path below passes the request on unwrapped.
				request = new AuthenticatedHttpRequestWrapper(request);
				logger.trace(SGSMessages.getString(SGSMessages.Front_authenicationIsDone));
			} else {
				// Without a container principal the request continues with no account.
				Principal principal = request.getUserPrincipal();
				if (principal != null) {
					// The user URL comes from containerUserURL, and the principal name is also the
					// display value.
					UserAccountBean account = new UserAccountBean(containerUserURL(config, principal.getName()), principal.getName());
					java.util.List<String> roles = new java.util.ArrayList<String>();
					for (String role : CONTAINER_ROLES) {
						if (request.isUserInRole(role)) {
							roles.add(role);
						}
					}
					// A user the container grants none of the three roles still gets an account,
					// with an empty role array.
					account.setUserRoles(roles.toArray(new String[roles.size()]));
					HttpUtil.addUserAccountToRequest(request, account);
					logger.trace(SGSMessages.getString(SGSMessages.Front_userLoggedin) + " " + principal.getName()); //$NON-NLS-1$
				}
			}
		}
		chain.doFilter(request, response);
	}

	/** The user's URL at the authentication server named in the settings: its root, "users/" and the id. */
	private static String containerUserURL(AppConfiguration config, String userId) throws IOException {
		// A null root gives the relative URL "users/<id>". A root without a trailing slash gets
		// one, so ".../jts" becomes ".../jts/users/<id>". URLEncoder turns an id such as "a b"
		// into "a+b".
		String root = config.getJTSRootURL();
		if (root == null) {
			root = ""; //$NON-NLS-1$
		} else if (!root.endsWith("/")) { //$NON-NLS-1$
			root = root + "/"; //$NON-NLS-1$
		}
		return root + "users/" + java.net.URLEncoder.encode(userId, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
