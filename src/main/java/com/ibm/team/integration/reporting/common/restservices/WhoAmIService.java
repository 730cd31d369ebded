/*
 * Resolves the calling user's account and answers it to clients. service looks the account up once
 * per request through AuthenticationUtil, using the JTS discovery settings and the OAuth consumer
 * properties, and stores it on the servlet request. doGet then reads it back through
 * getUserAccount. If there is still no account, doGet either turns an access token from the thread
 * context into an account and redirects back with token cookies, or starts reauthorization and
 * redirects to the authorization URL. Both methods find the servlet request the same way: from the
 * HTTP params, or else from the servlet thread context.
 */
package com.ibm.team.integration.reporting.common.restservices;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * Finds who is calling: running the service asks the JTS current-user service with the caller's
 * access token and records the account on the servlet request, where getUserAccount and the
 * other services find it.
 */
public class WhoAmIService extends BaseRestService {

	private static Logger logger = Logger.getLogger(WhoAmIService.class.getName());

	@Override
	public void service(String method, HttpRequest request, HttpResponse response) throws IOException {
		// any method is answered as GET: a request without an account is sent to sign in
		super.service(method == null ? null : "GET", request, response); //$NON-NLS-1$
		// There is nowhere to store an account without a servlet request. An account already on
		// the request means it was found earlier, so the lookup is skipped.
		HttpServletRequest servletRequest = getServletRequest(request);
		if (servletRequest == null || HttpUtil.getUserAccountFromRequest(servletRequest) != null) {
			return;
		}
		AppConfiguration config = AppConfiguration.getInstance();
		try {
			// With authentication off, or with the JSA authenticator type, no lookup is made here
			// and the request keeps having no account.
			if (!config.isAuthenticationEnabled() || isJSAAuthType()) {
				return;
			}
			logger.trace(SGSMessages.getString(SGSMessages.WhoAmIServiceService_obtainCurrentUserServiceURL));
			// A failed lookup is only logged below, so the request goes on without an account and
			// doGet falls back to the token or to reauthorization.
			UserAccountBean user = AuthenticationUtil.getUserAccount(servletRequest, config.getJts_discovery(), getOAuthConsumerProperties());
			logger.trace(SGSMessages.getString(SGSMessages.WhoAmIServiceService_obtainLoggedInUserAndRedirect));
			HttpUtil.addUserAccountToRequest(servletRequest, user);
		} catch (OauthHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		}
	}

	/**
	 * Answers the user's URL. Without an account (the JTS authenticator forwards such a request here) the
	 * browser is sent to the JTS to authorize a request token; its callback, whose access token
	 * prepareOAuthContext got, sets the token cookies and goes back to the page first asked for.
	 */
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		// Passing null keeps the super call's method null, but still stores an account on the
		// request when one can be found.
		service(null, request, response);
		UserAccountBean user = getUserAccount(request, response);
		// The thread-context token is used only when no account is on the request.
		OAuthAccessToken token = OAuthContextUtil.getOAuthAccessToken(ThreadContext.get());
		try {
			if (user == null && token != null) {
				AppConfiguration config = AppConfiguration.getInstance();
				user = AuthenticationUtil.getUserAccount(config.getJts_discovery(), getOAuthConsumerProperties(), token);
				if (user != null) {
					// The cookies are scoped to "/" plus the app name, so an app named reports
					// gives the path "/reports" and every later request under the app carries the
					// token.
					AuthenticationUtil.setAccessTokenAsCookies(response, token, getAccessTokenHolderName(), getAccessTokenSecretHolderName(),
							"/" + config.getAppName()); //$NON-NLS-1$
					// Redirecting to the same URI makes the browser repeat its request, now with
					// the token cookies.
					redirect(response, String.valueOf(getRequestURI(getServletRequest(request))));
					return;
				}
			}
		} catch (OauthHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		}
		// Without an account the response is left as reauthorize made it. Only when it then
		// carries the authorization URL header is it turned into a 302 to that URL.
		if (user == null) {
			reauthorize(request, response);
			Header authorize = response.getFirstHeader(ServletConstants.X_OAUTH_AUTHORIZATION_URL);
			if (authorize != null) {
				redirect(response, authorize.getValue());
			}
			return;
		}
		// A found account is answered as its user URL, as plain UTF-8 text.
		response.setEntity(new StringEntity(HttpUtil.getUserURL(user), ContentType.create("text/plain", "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets only the 302 status and the Location header. Any entity already set stays.
	 */
	private static void redirect(HttpResponse response, String location) {
		response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
		response.setHeader("Location", location); //$NON-NLS-1$
	}

	/**
	 * The account found for the request, or null when there is none.
	 */
	public UserAccountBean getUserAccount(HttpRequest request, HttpResponse response) {
		HttpServletRequest servletRequest = getServletRequest(request);
		return servletRequest == null ? null : HttpUtil.getUserAccountFromRequest(servletRequest);
	}

	/**
	 * Tries the request's HttpParams under the JFS servlet-request key first, then the current
	 * ServletThreadContext. Returns null when neither has a servlet request, including for a null
	 * request.
	 */
	private static HttpServletRequest getServletRequest(HttpRequest request) {
		HttpParams params = request != null ? request.getParams() : null;
		Object servletRequest = params != null ? params.getParameter("com.ibm.team.jfs.servlet.request") : null; //$NON-NLS-1$
		if (servletRequest instanceof HttpServletRequest) {
			return (HttpServletRequest) servletRequest;
		}
		ServletThreadContext context = ServletThreadContext.getCurrent();
		return context != null ? context.getServletRequest() : null;
	}
}
