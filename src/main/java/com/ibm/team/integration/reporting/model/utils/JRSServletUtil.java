/*
 * Static helpers for servlets: a CSRF nonce check, a user authorization check, forwarding a query
 * to a dispatcher after optional authentication, choosing the primary data source for a request,
 * and creating an empty QueryBean. The checks report failure by adding an alert-section error
 * through HttpServletErrHandler and returning false or null, so callers must stop handling the
 * request on that result.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.auth.AuthenticatorFactory;
import com.ibm.team.integration.reporting.common.auth.IAuthenticator;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JRSServletUtil {
	


	/**
	 * check the client sending request include valid CSRF key
	 * @param request
	 * @param response
	 * @return false if the CSRF check is disallowed
	 * @throws IOException
	 */
	public static boolean checkCSRF(final HttpServletRequest request, final HttpServletResponse response)
	throws IOException
	{
		// Requests that HttpUtil already accepts skip the nonce check and pass.
		if (!HttpUtil.isRestRequestPassCSRF(request)) {
			Map<String,String[]> parameters = request.getParameterMap(); 
			if (parameters.get("csrf_key") == null) {
				HttpServletErrHandler.addErrorForAlertSection(request, response, ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request),
						"MedthodForbidden");
				return false;
			}

			// If csrf_key is repeated, only its first value is checked.
			String csrf_key = parameters.get("csrf_key")[0];

			// A negative status is rejected as invalid, a positive one as expired with its own
			// message, and only zero passes.
			int nonceStatus = NonceList24.isNonceValid(csrf_key);

			if (nonceStatus < 0) {
				HttpServletErrHandler.addErrorForAlertSection(request, response, ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request),
						"MedthodForbidden");
				return false;
			}

			if (nonceStatus > 0) {
				HttpServletErrHandler.addErrorForAlertSection(request, response, ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", request),
						"MedthodForbidden_CSRFNonceExpired");
				return false;
			}

		}
		return true;
	}


/**
 * 
 * @param request
 * @param response
 * @param logger
 * @return null if no authorized user and the setting is enabled
 * @throws IOException
 */
public static UserAccountBean checkUserAuthorization(final HttpServletRequest request, final HttpServletResponse response, Logger logger)
throws IOException
{
	UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
	// A missing user is only an error when authentication is enabled; otherwise null is returned
	// without an error, so null alone does not mean failure.
	if(null == ownerAccount && AppConfiguration.getInstance().isAuthenticationEnabled()){
		//if we expect the server to have authentication enabled and
		// no user in our app server (on index)
		logger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
		HttpServletErrHandler.addErrorForAlertSection(request, response, ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),
				"Authenication_Failed");
		return null;
	}
	return ownerAccount;
}

/**
 * 
 * @param request
 * @param response
 * @param query
 * @param rd
 * @param forwardDirection
 * @param logger
 * @throws UnsupportedEncodingException
 * @throws ModelHandleException
 * @throws IOException
 * @throws ServletException
 * @throws OauthHandleException
 * @throws URISyntaxException
 */
public static void deliverToDataService(HttpServletRequest request, HttpServletResponse response, final QueryBean query,  final RequestDispatcher rd, final String forwardDirection,
		Logger logger) throws UnsupportedEncodingException,
ModelHandleException, IOException, ServletException,
OauthHandleException, URISyntaxException {

	boolean goahead = false;
	if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
		IAuthenticator authenticator = AuthenticatorFactory
				.getAuthenticator(AppConfiguration.getInstance());
		// The authenticator may return a different request object, and that one is what gets
		// forwarded; null means nothing is forwarded or reported here.
		request = authenticator.authenticate(request, response);
		if (request != null) {
			goahead = true;
		}

	} else {
		goahead = true;
	}

	if (goahead) {
		logger.trace("doGet: servlet to send to = " + forwardDirection);
		// A missing dispatcher yields a ResourceNonFound alert instead of a forward.
		if (rd == null) {
			HttpServletErrHandler
					.addErrorForAlertSection(
							request,
							response,
							ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
							"ResourceNonFound");

		} else {
			logger.trace(SGSMessages.getString(
					"Redirect_message",
					new String[] { forwardDirection }));
			rd.forward(request, response);
		}

	}
}

public static void setPrimaryDatasourceInRequest(final HttpServletRequest request, final ITDBResourceStore store, final String[] endpointURLs, final EndpointBean givenPrimaryEndpoint) throws ModelHandleException{
	// An explicit endpoint wins over the configured default; its index is turned into a URL so it
	// can be compared with endpointURLs.
	String primaryDataSource = (givenPrimaryEndpoint==null? AppConfiguration.getInstance().getPrimaryDataSource():Utils.indexToEndpointUrl(givenPrimaryEndpoint.getIndex()));
	String primaryDataSourceTitle = "";
	if (primaryDataSource != null && !primaryDataSource.isEmpty()) {
		boolean validDataSource = false;
		// Stops at the first exact string match; a configured URL that is not in the list falls
		// back to the first entry.
		for (int i = 0; !validDataSource && i < endpointURLs.length; i++) {
			validDataSource = primaryDataSource.equals(endpointURLs[i]);
		}
		if (!validDataSource) {
			// The fallbacks read endpointURLs[0], so the array must not be empty.
			primaryDataSource = endpointURLs[0];
		}
	} else {
		primaryDataSource = endpointURLs[0];
	}
	
	try{
		// get the primary data source
		int endPointIndex = Integer.parseInt(primaryDataSource.substring(primaryDataSource.lastIndexOf("/") + 1));
		EndpointBean endpoint = store.getEndpoint(endPointIndex);
		
		if(endpoint != null){
			primaryDataSourceTitle = endpoint.getTitle4UI();
		}
	}catch(NumberFormatException nfe){
		
	}
		
	// An empty data source is stored as null so the attribute reads as unset.
	request.setAttribute("primarydatasource", (primaryDataSource == null || primaryDataSource.isEmpty() ? null: primaryDataSource));
	request.setAttribute("primarydatasourceTitle", primaryDataSourceTitle);
}


public static QueryBean createBlankQueryBean() {
	// Placeholder values: empty strings, nulls and -1 as the numeric field.
	return new QueryBean("", null, -1, "", "", null);
}


}
