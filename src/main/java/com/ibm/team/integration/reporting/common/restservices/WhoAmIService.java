package com.ibm.team.integration.reporting.common.restservices;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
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
		super.service(method, request, response);
		HttpServletRequest servletRequest = getServletRequest(request);
		if (servletRequest == null || HttpUtil.getUserAccountFromRequest(servletRequest) != null) {
			return;
		}
		AppConfiguration config = AppConfiguration.getInstance();
		try {
			if (!config.isAuthenticationEnabled() || isJSAAuthType()) {
				return;
			}
			logger.trace(SGSMessages.getString(SGSMessages.WhoAmIServiceService_obtainCurrentUserServiceURL));
			UserAccountBean user = AuthenticationUtil.getUserAccount(servletRequest, config.getJts_discovery(), getOAuthConsumerProperties());
			logger.trace(SGSMessages.getString(SGSMessages.WhoAmIServiceService_obtainLoggedInUserAndRedirect));
			HttpUtil.addUserAccountToRequest(servletRequest, user);
		} catch (OauthHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		}
	}

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		service(null, request, response);
	}

	/**
	 * The account found for the request, or null when there is none.
	 */
	public UserAccountBean getUserAccount(HttpRequest request, HttpResponse response) {
		HttpServletRequest servletRequest = getServletRequest(request);
		return servletRequest == null ? null : HttpUtil.getUserAccountFromRequest(servletRequest);
	}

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
