/*
 * Wraps a servlet request so that role checks, locale and the remote user come from the account
 * this application stores under the "userAccount" attribute. isUserInRole takes one of three
 * routes. The "ReportManager" role is decided from the functional-user flag or the configured
 * admin list. JSA accounts answer from their principal's role set. Every other case goes to
 * isUserInJTSRole, which calls the JTS role-asserting service over the shared Jazz HTTP client.
 * getRemoteUser is built on getUserPrincipal, so both need the attribute set first. The locale
 * methods follow the AppConfiguration singleton.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.reporting.common.beans.JSAUserAccountBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class AuthenticatedHttpRequestWrapper extends HttpServletRequestWrapper {
	private static Logger logger = Logger.getLogger(AuthenticatedHttpRequestWrapper.class.getName()); //$NON-NLS-1$

	public AuthenticatedHttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public boolean isUserInRole(String role) {
		// Read before the ReportManager branch but used only by the later branches; a null or
		// non-JSA value sends the check to isUserInJTSRole.
		Object userObj = this.getAttribute("userAccount"); //$NON-NLS-1$
		
		// Only functional users and admin users are Report Manager
		if ("ReportManager".equals(role)) { //$NON-NLS-1$
			// A functional user is a Report Manager with no further checks; otherwise the
			// account's URL is looked up among the configured admin users.
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(this);
			if (ownerAccount != null && ownerAccount.isFunctionalUser()) {
				return true;
			}
			
			String ownerURL = HttpUtil.getUserURL(ownerAccount);
			if (AppConfiguration.getInstance().isAdminUser(ownerURL)) {
				return true;
			} else {
				return false;
			}
		}
		
		// JSA accounts answer from the role set carried by their principal, so membership is an
		// exact string match against those roles.
		if (userObj instanceof JSAUserAccountBean) {
			Set<String> groups = ((JSAUserAccountBean)userObj).getJsaPrincipal().getRoles();
			return groups.contains(role);
		} else {
			return isUserInJTSRole(role);
		}
	}
	
	@Override
	public Locale getLocale() {
		// A non-null overridden locale from the configuration replaces the locale the client sent;
		// the string is parsed as a BCP 47 language tag.
		String userLocale = AppConfiguration.getInstance().getOverriddenLocale(); 
		if (userLocale == null) {
			return super.getLocale();
		}
		return Locale.forLanguageTag(userLocale);
	}

	@Override
	public Enumeration<Locale> getLocales() {
		String userLocale = AppConfiguration.getInstance().getOverriddenLocale(); 
		if (userLocale == null) {
			return super.getLocales();
		}
		
		// With an override, the enumeration holds exactly that one locale, which keeps getLocales
		// consistent with getLocale.
		Vector<Locale> locales = new Vector<Locale>();
		locales.add(Locale.forLanguageTag(userLocale));
		
		return locales.elements();
	}

	@Override
	public String getRemoteUser() {
		// Derived from getUserPrincipal, so it is null whenever the "userAccount" attribute is
		// missing or is not a Principal.
		Principal principal = getUserPrincipal();
		if (principal != null) {
			return principal.getName();
		}
		return null;
	}

	@Override
    public Principal getUserPrincipal() {
        Object userObj = this.getAttribute("userAccount"); //$NON-NLS-1$
        if (userObj instanceof Principal) {
        	return (Principal) userObj;
        } else {
        	return null;
        }
    }
	
	/**
	 * Returns true only when JTS authentication is enabled, a token and consumer properties are
	 * found, and the assertion call answers with status 200; every other path, exceptions
	 * included, ends in false.
	 */
	private boolean isUserInJTSRole(String role) {
		
		HttpServletRequest request = (HttpServletRequest)getRequest();

		if (AppConfiguration.getInstance().isAuthenticationEnabled() && "authtype.jts".equals(AppConfiguration.getInstance().getAuthType())) { //$NON-NLS-1$
			OAuthAccessToken token = null;
			try {
				// Token and secret are read from holders whose names are derived from the JTS root
				// URL; a lookup failure is logged and leaves the token null.
				token = AuthenticationUtil.getAccessTokenFromRequest(request, HttpUtil.getJTSAccessTokenHolderName(AppConfiguration.getInstance().getJTSRootURL()),HttpUtil.getJTSAccessTokenSecretHolderName(AppConfiguration.getInstance().getJTSRootURL()));
			} catch (OauthHandleException e) {
				logger.error(e.getTranslatedExceptionCodeMsg());
			}
			if (token == null) {
				return false;
			}
			
			OAuthConsumerProperties oAuthConsumerProperties = AppConfiguration.getInstance().getOauthConsumerPoperties();
			if (oAuthConsumerProperties == null) {	
				return false;
			}
			
		    // A new context per call scopes this token to this one request, while the HTTP client
		    // itself is shared.
		    HttpContext context = new BasicHttpContext();
		    OAuthContextUtil.setOAuthAccessToken(context, token);
		    OAuthContextUtil.setOAuthConsumerProperties(context, oAuthConsumerProperties);
		    
		    logger.trace(SGSMessages.getString(SGSMessages.BaseService_set_accessToken_to_context));
			
			// The JTS role asserted is always JazzAdmins
			String serviceURL = AppConfiguration.getInstance().getJTSRootURL() + "service/com.ibm.team.repository.service.internal.IRoleAssertingService/" + "assertRole?roleName=" + "JazzAdmins"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			HttpGet get = new HttpGet(serviceURL);
			get.addHeader("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$
			
			HttpClient httpClient = HTTPClientManager.getJazzHttpClient();
			HttpResponse jfsResponse = null;
			try {
				jfsResponse = httpClient.execute(get, context);
				return  jfsResponse.getStatusLine().getStatusCode() == 200;
			} catch (Exception e) {
				// we survive this.
				logger.error(ErrorMsgWithCode.getExceptionMsg("Setup_UnableToGetRoleAssertingInfoFromJTS", AppConfiguration.getInstance().getJTSRootURL())); //$NON-NLS-1$
			} finally {
				// The response is closed in finally, so it is released whether the call returned
				// or threw.
				try {
					if (jfsResponse != null) { 
						HttpClientUtils.closeQuietly(jfsResponse);
						logger.trace(SGSMessages.getString("HTTPCLient_CloseIS")); //$NON-NLS-1$
					}
				} catch (Exception e){
					logger.trace("An error occurred when trying to close the http response input stream", e); //$NON-NLS-1$
				}
			}	
		}	
		return false;
	}
}
