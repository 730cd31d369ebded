/*
 * Authenticates incoming servlet requests through the JSA SDK and attaches the resulting user
 * account to the request. authenticate first refreshes a group-to-role mapping kept in static
 * fields and publishes it in the servlet context. It then reuses an account already found for the
 * request, or else runs the SDK authenticator and fetches or builds a JSAUserAccountBean for the
 * principal. Details for new accounts are read through a functional-user HTTP context, and
 * functional users may impersonate another account. The mapping comes from the JTS external user
 * registry service, fetched at most once per five-minute window.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.reporting.common.beans.JSAUserAccountBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.cache.UserAccountCache;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class JSAAuthenticator extends BaseAuthenticator{
    private static Logger logger = Logger.getLogger(JSAAuthenticator.class.getName()); 
    
    
	/**
	 * Both statics are written only inside the synchronized getGroupToRoleMapping; volatile makes
	 * their latest values visible to other threads.
	 */
	private static volatile long groupToRoleMappingExpirationTime = 0;
    private static volatile Map<String,String[]> groupToRoleMapping = null;
    /**
     * 1000 * 60 * 5 = 300000 ms, the time a fetched mapping is reused before the registry is asked
     * again.
     */
    private static final long ROLE_MAPPING_LIFETIME_MS = 1000 * 60 * 5; // in ms, 5min
    
    public JSAAuthenticator(IAuthInfoProvider authProvider) {
        super(authProvider);
    }
    
    /* 
     * Authenticate user using JSA
     */
	public HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response)throws OauthHandleException {
		try {
	    	/* update groups mapping */
			Map<String,String[]> mapping = getGroupToRoleMapping(request); 
	    	// A null mapping means the fetch got an unexpected response; the servlet context
	    	// attribute then keeps whatever value it held before.
	    	if (mapping != null) {
	    		request.getServletContext().setAttribute("group_roles_mapping", mapping); //$NON-NLS-1$
	    	}
	    	
			// An account already available for this request skips SDK authentication, and the
			// request is returned unchanged.
			UserAccountBean jsaAccount = HttpUtil.popUserAccountByContext(request, response, request.getServletContext());
			if (jsaAccount != null) {
				return request;
			}
			
			com.ibm.team.integration.auth.sdk.IAuthenticator authenticator = com.ibm.team.integration.auth.sdk.AuthenticatorFactory.getAuthenticator(request.getServletContext());
			com.ibm.team.integration.auth.sdk.IAuthenticator.IAuthenticationConfiguration authenticatorConfig = new com.ibm.team.integration.auth.sdk.AuthenticatorFactory.AuthenticatorConfigurationBuilder().
					protectWeb(true).
					protectBasic(true).
					protectBearer(true).
					protectLtpa(new String [] {"ltpatoken", "ltpatoken2"}).
					produceResponseOnAuthorizationChallenge(true).
					setupUserId("ADMIN").
					setScopes(new String[] {"general", "email", "profile"}). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					jsaServiceName("jsa").
					permitImpersonation(true).
					build();
			
			// The SDK sees the request wrapped in JSAHttpRequestWrapper, and the request it
			// returns replaces the local variable for every step below.
			request = authenticator.authenticate(new JSAHttpRequestWrapper(request), response, authenticatorConfig);
			
			// A 401 status on the response ends authentication with null, so callers must treat a
			// null request as rejected.
			if (response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
				return null;
			}
			
			if (request != null && request.getUserPrincipal() instanceof IJsaPrincipal) {
				String userURL = JSAUserAccountBean.computeUserURL((IJsaPrincipal)request.getUserPrincipal());
				// Accounts are looked up by user URL; a cached JSA bean only gets its principal
				// refreshed and skips the property lookup.
				jsaAccount = UserAccountCache.INSTANCE.getCachedUserData(userURL);
				if (jsaAccount instanceof JSAUserAccountBean) {
					((JSAUserAccountBean)jsaAccount).setJsaPrincipal((IJsaPrincipal)request.getUserPrincipal());
				} else {
				
					HttpContext httpContext = HttpContextFactory.createFunctionalHttpContext(request.getServletContext(), AppConfiguration.getInstance());
		
					// Properties are read by position: indexes 0 and 1 go to the constructor, and
					// index 2 sets the archived flag when it equals "true". For example, {"a",
					// "b"} gives an unarchived account, and a null or empty array passes null for
					// both values.
					String[] userProperties = AuthenticationUtil.getUserProperties(httpContext, userURL);
					jsaAccount = new  JSAUserAccountBean((IJsaPrincipal)request.getUserPrincipal(), (userProperties!=null && userProperties.length >0) ? userProperties[0] : null, (userProperties!=null && userProperties.length >1) ? userProperties[1] : null);
	
					if (userProperties != null && userProperties.length > 2) {
						jsaAccount.setArchivedUser(userProperties[2].equals("true")); //$NON-NLS-1$
					}
					
					UserAccountCache.INSTANCE.cacheUserData(jsaAccount);
				}
				
				// Impersonation is offered only to principals the SDK marks as functional users;
				// for any other caller the "user-override" parameter is ignored.
				if (jsaAccount instanceof JSAUserAccountBean && ((JSAUserAccountBean)jsaAccount).getJsaPrincipal().isFunctionalUser() ) {
					jsaAccount.setFunctionalUser(true);
					
					String userOverride = request.getParameter("user-override"); //$NON-NLS-1$

					if (userOverride != null && !userOverride.isEmpty()) {
						// The override is URL-decoded as UTF-8 before the lookup, and the found
						// account is kept under "userAccount_override" while the functional user
						// stays the request's account.
						userOverride = URLDecoder.decode(userOverride, "UTF-8"); //$NON-NLS-1$
						// Impersonate the account
						UserAccountBean accountBean = AuthenticationUtil.getUserAccount(userOverride, AppConfiguration.getInstance().getServletContext());
						request.setAttribute("userAccount_override", accountBean); //$NON-NLS-1$
					}
				}
				
				HttpUtil.addUserAccountToRequest(request, jsaAccount);
			}	
			
			return request;
		} catch (IOException e) {
			// IOException and the SDK's AuthenticatorException are both rethrown as
			// OauthHandleException carrying only the original's toString.
			throw new OauthHandleException(e.toString());
		} catch (AuthenticatorException e) {
			throw new OauthHandleException(e.toString());
		}
	}
    
    // ****************************************************************************************************************
	// Group to role mapping management
	// ****************************************************************************************************************
    private synchronized static Map<String,String[]> getGroupToRoleMapping(HttpServletRequest request) {
    	// A mapping is reused while the current time is before the expiry; after that the same map
    	// object is cleared and refilled, so the servlet context attribute sees the refresh.
    	if (groupToRoleMapping != null && System.currentTimeMillis() < groupToRoleMappingExpirationTime) {
    		return groupToRoleMapping;
    	}
    	
    	if (groupToRoleMapping == null) {
    		groupToRoleMapping = new HashMap <String,String[]>();
    	} else {
    		groupToRoleMapping.clear();
    	}
    	
    	// The expiry is set before the fetch, so a failed fetch is not retried for five minutes:
    	// the unexpected-response path returns null now, and later calls in that window return the
    	// cleared, empty map.
    	groupToRoleMappingExpirationTime = System.currentTimeMillis() + ROLE_MAPPING_LIFETIME_MS;
    	
    	String serviceURL = AppConfiguration.getInstance().getJTSRootURL() + "service/com.ibm.team.repository.service.internal.IExternalUserRegistryRestService/" + "externalUserRegistryConfiguration"; //$NON-NLS-1$ //$NON-NLS-2$
    	HttpGet get = new HttpGet(serviceURL);
    	get.addHeader("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$

    	HttpClient httpClient = HTTPClientManager.getJazzHttpClient();
		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClient.execute(get, HttpContextFactory.createFunctionalHttpContext(request, AppConfiguration.getInstance()));			
			if (jfsResponse != null &&  jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK && jfsResponse.getEntity() != null) {	
		    	
		    	JSONObject response = JSONObject.parse(new  InputStreamReader(jfsResponse.getEntity().getContent(), "UTF-8")); //$NON-NLS-1$
		    	JSONArray groupToRoleMappings = (JSONArray)Utils.findNestedJSONObject(response, "soapenv:Body", "response", "returnValue", "value", "groupToRoleMapping"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		    	
				if (groupToRoleMappings != null) {
					for (int i = 0 ; i < groupToRoleMappings.size() ; i++) {
						JSONObject property = (JSONObject)groupToRoleMappings.get(i);
						String groupName = (String)property.get("groupName"); //$NON-NLS-1$
						// Entries without a group name or with no roles are skipped, and a
						// repeated group name keeps the roles of its last entry.
						if (groupName == null) {
							continue;
						}
						
						JSONArray rolesArray = (JSONArray)property.get("roles"); //$NON-NLS-1$
						if (rolesArray == null || rolesArray.size() <= 0) {
							continue;
						}
						
						String[] roles = new String[rolesArray.size()];
						for (int j = 0; j < rolesArray.size(); j++) {
							roles[j] = (String)rolesArray.get(j);
						}
						
						groupToRoleMapping.put(groupName, roles);
					}
				}
			} else {
		    	logger.error(ErrorMsgWithCode.getExceptionMsg("ExternalUserRegistryService_Unexpected_response", AppConfiguration.getInstance().getJTSRootURL())); //$NON-NLS-1$
		    	return null;
			}
		}
		catch (Exception e) {
			// Any transport or parsing exception is logged, and the map is returned as filled so
			// far, possibly empty.
			logger.error(ErrorMsgWithCode.getExceptionMsg("ExternalUserRegistryService_Unexpected_response", AppConfiguration.getInstance().getJTSRootURL())); //$NON-NLS-1$
		} finally {
			if (jfsResponse != null) { HttpClientUtils.closeQuietly(jfsResponse); }
		}
		
		return groupToRoleMapping;
	}
}
