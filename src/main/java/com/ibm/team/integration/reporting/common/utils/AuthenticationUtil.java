package com.ibm.team.integration.reporting.common.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.auth.IAuthInfoProvider;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.cache.UserAccountCache;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthUnauthorizedException;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.internal.app.servlet.util.HttpTransformUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class AuthenticationUtil {

	private static Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());
	
	private static final String JFS_NS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";
	
	/**
	 * These property URIs are read from the JTS rootservices document.
	 */
	private static final String JFS_REQUEST_TOKEN_PROP = JFS_NS + "oauthRequestTokenUrl";
	private static final String JFS_USER_AUTH_PROP = JFS_NS + "oauthUserAuthorizationUrl";
	private static final String JFS_ACCESS_TOKEN_PROP = JFS_NS + "oauthAccessTokenUrl";
	private static final String JFS_CONSUMER_KEY_PROP = JFS_NS + "oauthRequestConsumerKeyUrl";
	private static final String JFS_CURRENT_USER_PROP = JFS_NS + "currentUser";
	/**
	 * The rootservices URL is derived by replacing this segment and what follows it.
	 */
	private static final String JTS_DISCOVERY_SEGMENT = "/discovery";
	
	// The OAuthProviderProperties object extended to include the requestConsumerKeyUrl.
	public static class OAuthProviderPropertiesRB extends OAuthProviderProperties{
		public String requestConsumerKeyUrl = null;
		
		public OAuthProviderPropertiesRB(String requestTokenURL, String userAuthorizationURL,
				String accessTokenURL, String requestConsumerKeyUrl){
			super(requestTokenURL, userAuthorizationURL, accessTokenURL);
			this.requestConsumerKeyUrl = requestConsumerKeyUrl;
		}
	}
	
	/**
	 * Keyed by JTS discovery URL. Entries are never removed, so a changed rootservices document is
	 * not seen again until the class is reloaded.
	 */
	private static final Map<String, OAuthProviderPropertiesRB> oauthProviderCache = new HashMap<String, OAuthProviderPropertiesRB>();
	/**
	 * Keyed by JTS discovery URL and holding only successful lookups. Entries are never removed.
	 */
	private static final Map<String, String> currentUserServiceCache = new HashMap<String, String>();
	
	/**
	 * Extract a jazz access token and secret from request.
	 * 
	 * @param request
	 * @param tokenCookieName the name of the cookie holding the access token, if null, the default name will be used.
	 * @param tokenSecretCookieName the name of the cookie holding the access token secret, if null, the default name will be used.
	 *
	 * @return
	 */
	public static OAuthAccessToken getAccessTokenFromRequest(
			HttpServletRequest request, String tokenCookieName, String tokenSecretCookieName) {

		String token = ""; //$NON-NLS-1$
		String key = tokenCookieName;
		if (key == null || key.length() == 0)
			key = "jfs-oauth-access-token"; //$NON-NLS-1$

		String secret = ""; //$NON-NLS-1$
		String key_secret = tokenSecretCookieName;
		if (key_secret == null || key_secret.length() == 0)
			key_secret = "jfs-oauth-access_token-secret"; //$NON-NLS-1$
		
		Enumeration headers = request.getHeaders("Cookie");
		// The servlet API lets a container return null here when it does not allow header access.
		// This is treated as "no token".
		if (headers == null) {
			return null;
		}
		while (headers.hasMoreElements()) {
			Object headerObj = headers.nextElement();
			String headerVal = null;
			// Header values may come as String or as an HttpClient Header, so both forms are
			// accepted. Other element types are skipped.
			if (headerObj instanceof Header) {
				Header header = (Header)headerObj;
				headerVal = header.getValue();
			} else if (headerObj instanceof String) {
				headerVal = (String)headerObj;
			}
			
			if (headerVal != null) {
				NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(headerVal, null);
				// With several Cookie headers or repeated names, the last matching value wins.
				for (NameValuePair nameValue : nameValues) {
					if (key.equals(nameValue.getName()))
						token = nameValue.getValue();
					if (key_secret.equals(nameValue.getName()))
						secret = nameValue.getValue();
				}
				
			}
		}

		// Both cookies must be present and non-empty. A token without its secret, or a secret
		// without its token, gives null.
		if (token != null && token.length() > 0 && secret != null && secret.length() > 0)
			return new OAuthAccessToken(token, secret);

		return null;

	}
	
	public static OAuthAccessToken getAccessTokenInAuthenticationHeader(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, OAuthRequestException, JfsHttpException {

		OAuthAccessToken token = null;

		HttpServlet servlet = AppConfiguration.getInstance().getServlet();

		if (servlet == null)
			return null;

		HttpRequest httpRequest = null;
		try {

			httpRequest = HttpTransformUtil.createHttpRequest(servlet, request,
					response, new BasicHttpParams());
		} catch (HttpException e) {
			logger.trace("catch " + e.getClass().getName() //$NON-NLS-1$
					+ " exception when calling hasAccessTokenInAuthenticationHeader"); //$NON-NLS-1$
			return null;
		}

		// Without an Authorization header the method returns null, the same as every handled
		// failure. IOException, OAuthRequestException and JfsHttpException from the helper calls
		// still propagate.
		if (OAuthHelper.hasAuthorizationHeader(httpRequest)) {

			logger.trace("The request has authorization header");

			String jauthCheckAuthUrl;
			try {
				jauthCheckAuthUrl = getCheckAuthUri(AppConfiguration.getInstance().getJts_discovery());
			} catch (OauthHandleException e) {			
				logger.error(e.getTranslatedExceptionCodeMsg(), e);
				// The error is written to the response here, so callers get null and must not
				// write another error.
				HttpServletErrHandler.handleKnownException(request, response, e);
				return null;
			}

			if (jauthCheckAuthUrl == null || jauthCheckAuthUrl.length() <= 0) {
				logger.trace("Cannot obtain jauthCheckAuthUrl"); //$NON-NLS-1$
				return null;
			}

			try {

				token = OAuthHelper.getAccessTokenFromAuthorizationHeader(
						httpRequest, null, jauthCheckAuthUrl);

			} catch (OAuthUnauthorizedException oe) {
				logger.trace("catch " + oe.getClass().getName() //$NON-NLS-1$
						+ " exception when calling hasAccessTokenInAuthenticationHeader"); //$NON-NLS-1$
				return null;
			}

		}

		return token;

	}
	
	/**
	 * @param jtsServerURI
	 * @return
	 * @throws IOException
	 */
	public static String getCheckAuthUri(String jtsServerURI) throws IOException, OauthHandleException {

		logger.trace("enter Authenticationutil:getCheckAuthUri");
		
		if(jtsServerURI != null)
		{		
			// try discovery first
			try {				
				// This sets the discovery URI for the whole app group before the lookup, so it
				// changes what later discovery calls use.
				Discovery.setDiscoveryServiceUriForAppGroup(jtsServerURI); 
				IServiceResource jauthservice = null;
				IDiscoveryHelper discoveryHelper = Discovery.getHelperForAppGroup();
				if (discoveryHelper != null)
					jauthservice = discoveryHelper.getService("http://jazz.net/xmlns/foundation/1.0/JAuth", null);
	
				if(jauthservice != null)
				{
					logger.trace("find getCheckAuthUri");
					String checkAuthUri = jauthservice.getProperty("http://jazz.net/xmlns/foundation/1.0/jauthCheckAuthUrl")
							.getResourceURI();
					logger.debug(SGSMessages.getString(
							SGSMessages.BaseService_oauthCheckAuthUri_obtained_from_discovery, checkAuthUri));
					return checkAuthUri;
				}
				
			}catch(Exception e)
			{
				logger.error(ErrorMsgWithCode.getExceptionMsg(
						"BaseService_catch_exception_getCheckAuthUri_from_discovery", e.getClass().getName()), e); 
			}
		}
		// Reached for a null jtsServerURI, a missing JAuth service or a failed discovery.
		OauthHandleException oe = new OauthHandleException(
				"BaseService_Missing_checkAuthUri_properties"); 
		
		logger.error(oe.getMessage());
		throw oe;

	}
	
	public static UserAccountBean getFunctionalUserAccount(HttpServletRequest request){
		return getUserAccount(UserAccountBean.FUNCTIONAL_USER_URL, request.getServletContext());
	}
	
	public static UserAccountBean getUserAccount(HttpServletRequest request, String jtsDiscoveryURL, OAuthConsumerProperties consumerProperties) throws IOException
	{
		UserAccountBean userAccount = null;
		try
		{
			String tokenCookieName = HttpUtil.getJTSAccessTokenHolderName(jtsDiscoveryURL);
			String secretCookieName = HttpUtil.getJTSAccessTokenSecretHolderName(jtsDiscoveryURL);
			// get access token
			OAuthAccessToken token = AuthenticationUtil.getAccessTokenFromRequest(request, tokenCookieName, secretCookieName);
			userAccount = AuthenticationUtil.getUserAccount(jtsDiscoveryURL, consumerProperties, token);
		}
		catch(OauthHandleException e){
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		}
		return userAccount;
	}
	
	/**
	 * Get the user account from the access token.
	 * @param jtsDiscoveryURL
	 * @param consumerProperties
	 * @param accessToken
	 * @return
	 * @throws IOException 
	 */
	public static UserAccountBean getUserAccount(String jtsDiscoveryURL, OAuthConsumerProperties consumerProperties, OAuthAccessToken accessToken) throws IOException {
		// Both the token and the consumer properties are needed to sign the current-user request;
		// otherwise null is returned.
		if(accessToken != null && consumerProperties != null)
		{
			HttpContext context = new BasicHttpContext();
			OAuthContextUtil.setOAuthAccessToken(context, accessToken);
			OAuthContextUtil.setOAuthConsumerProperties(context, consumerProperties);
			logger.trace(SGSMessages.getString(SGSMessages.BaseService_set_accessToken_to_context)); 	
			
			// Attempt to obtain the current user URI from the
			// "currentUser" JFS property
			String userURL = AuthenticationUtil.getCurrentUserURL(context, jtsDiscoveryURL);
			
			if (userURL != null) {

				return getUserAccount(context, userURL);
				
			}
		}
		return null;
	}
	
	
	/**
	 * Get the current user URL from jts_discovery 
	 * @param jtsDiscoveryURL
	 * @return
	 * @throws IOException 
	 */
	public static String getCurrentUserServiceUri(String jtsDiscoveryURL) throws IOException {
		// First see if it is in the cache
		String currentUserServiceUrl = currentUserServiceCache.get(jtsDiscoveryURL);
		
		// Only the configured default discovery URL is looked up, and only successful lookups are
		// cached. Any other URL returns null, and a failed lookup is retried on the next call.
		if ( currentUserServiceUrl==null && AppConfiguration.getInstance().getJts_discovery().equals(jtsDiscoveryURL)) {
			// Not in cache.  For now, we only support looking up the current user URL from the default JTS Root URL.  
			// The current user service is read from rootservices.
			IAuthInfoProvider authInfoProvider = AppConfiguration.getInstance();
			Model model = readJtsRootService(authInfoProvider);
			
			if (model!=null){
				// Get the current user url from the model
				Property currentUserProp = model.createProperty(JFS_CURRENT_USER_PROP);
				StmtIterator currentUserIter = model.listStatements(null, currentUserProp, (RDFNode) null);
				
				if (currentUserIter.hasNext()){
					// The first currentUser statement found is used.
					currentUserServiceUrl = currentUserIter.next().getObject().toString();
					if ( currentUserServiceUrl!=null ){
						currentUserServiceCache.put(jtsDiscoveryURL, currentUserServiceUrl);
					}
				}
			}		
		}
		
		return currentUserServiceUrl;
	}
	
	/**
	 * Get the current user URL. jts_discovery is script property that may be changed at runtime.
	 * Right now, only supporting current default JTS instance.
	 * @param context
	 * @param jtsDiscoveryURL
	 * @return
	 * @throws IOException
	 */
	private static String getCurrentUserURL(HttpContext context, String jtsDiscoveryURL) throws IOException {
		String userURL = null;
		String currentUserServiceUri = getCurrentUserServiceUri(jtsDiscoveryURL);
		
		if ( currentUserServiceUri==null ){
			// If we can't find the current user, then we can't find the user really
			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Cannot_find_currentUserServiceURL")); 
			return null;
		}
	    
	    // Prepare the call to the OAuth protected resource
	    HttpGet get = new HttpGet(currentUserServiceUri);
	    get.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$
	    
	    HttpClient httpClient = (HTTPClientManager.getJazzHttpClient());
	    
	    HttpResponse jfsResponse = null;
	    try {
	    	try{
	        // Send the request
	        jfsResponse = httpClient.execute(get, context);
	      
	    	}catch(OAuthInvalidOrExpiredTokenException e){
	    		// An expired or invalid token is logged as a warning, not an error, and gives
	    		// null.
	    		logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed), e);
	    		return null;
	    	}
	    	
    		if (jfsResponse == null) {
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response1")); //$NON-NLS-1$
    			return null;
    		}
    		
    		int sc = jfsResponse.getStatusLine().getStatusCode();
    		// ignore the redirection
    		if (sc != 200) {
    			return null;
    		}
    		
    		if(jfsResponse.getEntity() == null)
    		{
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response2")); //$NON-NLS-1$
    			return null;
    		}
    		
    		// The whole response body, as text, is taken as the user URL.
    		String userUri = EntityUtils.toString(jfsResponse.getEntity());
    		
    		if (userUri != null && userUri.length() > 0) {
    			userURL = userUri;	    			
    		} else {
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response3")); //$NON-NLS-1$
    		}
    		
    	} finally {
    		try {
    			if (jfsResponse != null){
    				HttpClientUtils.closeQuietly(jfsResponse);
        			logger.trace(SGSMessages.getString("HTTPCLient_CloseIS")); //$NON-NLS-1$
    			}
    		} catch (Exception e) {
    			// ignore if there is error when trying to close the stream
    			logger.trace("An error occurred when trying to close the http repsonse input stream", e);
    		}
    	}
		return userURL;
	}
	
	/**
	 * Get a UserAccountBean for the given user URL, from the cache or
	 * through a functional user context.
	 * 
	 * @param userURL
	 * @param context
	 */
	public static UserAccountBean getUserAccount(String userURL, ServletContext context) {
		UserAccountBean userAccount = UserAccountCache.INSTANCE.getCachedUserData(userURL);
		if (userAccount == null) {
			// With no slash, lastIndexOf returns -1, so the whole URL is compared. A match builds
			// the functional user locally and caches it without any server request.
			if (userURL.substring(userURL.lastIndexOf('/') + 1).equals(UserAccountBean.FUNCTIONAL_USER)) {
				userAccount = new UserAccountBean(UserAccountBean.FUNCTIONAL_USER_URL, UserAccountBean.FUNCTIONAL_USER);
				userAccount.setFunctionalUser(true);
				
				UserAccountCache.INSTANCE.cacheUserData(userAccount);
			}
		}

		// If the bean is not cached and is not the functional user, it is fetched with the
		// application's functional credentials rather than the caller's. Any failure is logged and
		// gives null.
		if (userAccount == null && context != null) {
			try {
				HttpContext httpContext = HttpContextFactory.createFunctionalHttpContext(context,
						AppConfiguration.getInstance());

				userAccount = getUserAccount(httpContext, userURL);
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
		return userAccount;
	}
	
	/**
	 * Get a UserAccountBean using jfs token
	 * @param context
	 * @param userURL
	 * @return
	 * @throws IOException 
	 */
	public static UserAccountBean getUserAccount(HttpContext context, String userURL) throws IOException {
		
		UserAccountBean userData = UserAccountCache.INSTANCE.getCachedUserData(userURL);
		
		// A bean is cached only when both the properties and at least one role were found. A user
		// with properties but no roles gives null and is fetched again on the next call.
		if ( userData==null ){
			// Build a UserAccountBean by extracting user information for userURL
			String[] userProperties = getUserProperties(context, userURL);
			if (userProperties != null && userProperties.length > 0) {
				userData = new UserAccountBean(userURL, userProperties);
				
				String[] userRoles = getUserRoles(context, userURL);
				if (userRoles != null && userRoles.length > 0) {
					userData.setUserRoles(userRoles);
					
					// Cache the userData
					UserAccountCache.INSTANCE.cacheUserData(userData);
				} else {
					userData = null;
				}
			}
		}
		return userData;
	}
	
	private static String[] getUserRoles(HttpContext context, String userURL) throws IOException {
		logger.trace("enter getUserRoles");
		// One request is made per role. The order of the checks sets the order of the roles in the
		// array.
		List<String> userRoles = new ArrayList<String>();
		
		if(isUserInRole(context,"JazzAdmins")){
			userRoles.add("JazzAdmins");
		}
		
		if(isUserInRole(context,"JazzUsers")){
			userRoles.add("JazzUsers");
		}
		
		if(isUserInRole(context,"JazzProjectAdmins")){
			userRoles.add("JazzProjectAdmins");
		}
		
		if(isUserInRole(context,"JazzGuests")){
			userRoles.add("JazzGuests");
		}
		
		return userRoles.toArray(new String[userRoles.size()]);
		
	}
	/**
	 * Returns true if the user is in the specified role, false otherwise
	 * 
	 * @param role
	 * @return
	 * @throws IOException 
	 */
	private static boolean isUserInRole(HttpContext context,String role) throws IOException {
		
	    HttpGet roleAssertsGet = new HttpGet(AppConfiguration.getInstance().getJTSRootURL() + 
	    		"service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName=" + role);
	    roleAssertsGet.addHeader("Accept", "application/json"); //$NON-NLS-1$
		
	    HttpClient httpClient = (HTTPClientManager.getJazzHttpClient());

	    HttpResponse jfsResponse = null;
	    try {
	        // Send the request
	    	jfsResponse = httpClient.execute(roleAssertsGet, context);
        
    		if (jfsResponse == null) {
    			logger.error(ErrorMsgWithCode.getExceptionMsg("Setup_UnableToGetRoleAssertingInfoFromJTS", AppConfiguration.getInstance().getJTSRootURL())); //$NON-NLS-1$
    			return false;
    		}
    		
    		int sc = jfsResponse.getStatusLine().getStatusCode();
    		// Only a 200 means the role is held. Any other status, a null response or an exception
    		// counts as not in the role.
    		if (sc == 200) {
    			return true;
    		}
    	} catch (Exception e) {
			logger.error(ErrorMsgWithCode.getExceptionMsg("Setup_UnableToGetRoleAssertingInfoFromJTS", AppConfiguration.getInstance().getJTSRootURL()));
		}finally {
    		try {
    			// This closes the content stream, not the response, unlike the other methods here.
    			if (jfsResponse != null && jfsResponse.getEntity() != null && jfsResponse.getEntity().getContent() != null){
    				jfsResponse.getEntity().getContent().close();
        			logger.trace(SGSMessages.getString("HTTPCLient_CloseIS")); //$NON-NLS-1$
    			}
    		} catch (Exception e) {
    			// ignore if there is error when trying to close the stream
    			logger.trace("An error occurred when trying to close the http response input stream", e);
    		}
    	}
		
		return false;
	}
	
	/**
	 * Get the user properties (user name, mbox, archived)
	 * @param context
	 * @param userURL
	 * @return
	 * @throws IOException 
	 */
	public static String[] getUserProperties(HttpContext context, String userURL) throws IOException {
		logger.trace("enter getUserName");
		
		// Prepare the call to the OAuth protected resource
	    HttpGet get = new HttpGet(userURL);
	    get.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$
	    
	    HttpClient httpClient = (HTTPClientManager.getJazzHttpClient());
	    HttpResponse jfsResponse = null;
	    try {
	    	try{
	        // Send the request
			jfsResponse = httpClient.execute(get, context);
	    	}catch(OAuthInvalidOrExpiredTokenException e){
	    		logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed), e);
	    		return null;
	    	}
	    	
    		if(jfsResponse == null){
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response1")); //$NON-NLS-1$
    			return null;
    		}
    		
    		int sc = jfsResponse.getStatusLine().getStatusCode();
    		// ignore the redirection
    		if (sc != 200) {
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response4", userURL)); //$NON-NLS-1$
    			return null;
    		}
    		
    		if(jfsResponse.getEntity() == null)
    		{
    			logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response2")); //$NON-NLS-1$
    			return null;
    		}
    		
    		// Attempt to get the user name from the content/entity
    		Model model = null;
    		RDFEntity entity = new RDFEntity(jfsResponse.getEntity());
    		
    		model = entity.getModel();
    		// The slots are 0 = name, 1 = decoded mbox, 2 = "true" or "false" for archived. Slots
    		// 1 and 2 stay null when the model lacks them, but the array is returned only if a
    		// name was found.
    		String userProperties[] = new String[3];
    		
    		if (model!=null) {
    			
	    		// Get the Name statement for the user
	    		Property name = model.createProperty("http://xmlns.com/foaf/0.1/name"); //$NON-NLS-1$
	    		Property mbox = model.createProperty("http://xmlns.com/foaf/0.1/mbox"); //$NON-NLS-1$
	    		Property archived = model.createProperty(JFS_NS + "archived"); //$NON-NLS-1$
	    		
	    		StmtIterator nameIter = model.listStatements(null, name, (RDFNode) null);
	    		StmtIterator mboxIter = model.listStatements(null, mbox, (RDFNode) null);
	    		StmtIterator archivedIter = model.listStatements(null, archived, (RDFNode) null);
	    		
	    		// Only the first name, mbox and archived statements are used.
	    		if (nameIter.hasNext()){
	    				
	    				String userName = nameIter.next().getObject().toString();
	    				userProperties[0] = userName;
	    				
	    				if (mboxIter.hasNext()){
	    					String userMbox = mboxIter.next().getObject().toString();
	    					// When the user mbox property is returned from JFS, it is returned
	    					// as an instance of "mailto:" (with an encoded value)
	    					userMbox = userMbox.substring(7, userMbox.length());
	    					// Decode the "mailto" URL
	    					userMbox = URLDecoder.decode(userMbox, "UTF-8"); //$NON-NLS-1$
	    					
	    					userProperties[1] = userMbox;
	    				}
	    				
	    				if (archivedIter.hasNext()){
	    					boolean isArchived = archivedIter.next().getObject().asLiteral().getBoolean();
	    					userProperties[2] = (isArchived ? "true" : "false");
	    				}
	    				return userProperties;
	    			
	    		}
    		}
    		// Reached when the body has no model or no name statement.
    		logger.error(ErrorMsgWithCode.getExceptionMsg("WhoAmIService_Unexpected_response3")); //$NON-NLS-1$
    		
    	} catch (Exception e) {
    		logger.error(e.getLocalizedMessage(), e);
    		return null;
    	} finally {
    		try {
    			if (jfsResponse != null){
    				HttpClientUtils.closeQuietly(jfsResponse);
        			logger.trace(SGSMessages.getString("HTTPCLient_CloseIS")); //$NON-NLS-1$
    			}
    		} catch (Exception e) {
    			// ignore if there is error when trying to close the stream
    			logger.trace("An error occurred when trying to close the http repsonse input stream", e);
    		}
    	}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public static void setAccessTokenAsCookies(HttpResponse response,
			OAuthAccessToken token, String tokenCookieName, String tokenSecretCookieName,
			String cookiePath) {
		if (response == null)
			throw new IllegalArgumentException(
					"HttpResponse must not be null");
		if (token == null)
			throw new IllegalArgumentException(
					"OAuthAccessToken token must not be null");
		// Both parts are checked before any header is added, so no cookie is ever set with only
		// one of them.
		if (token.token == null)
			throw new IllegalArgumentException(
					"OAuthAccessToken.token must not be null");
		if (token.secret == null)
			throw new IllegalArgumentException(
					"OAuthAccessToken.secret must not be null");
		
		String key = tokenCookieName;
		// Same default names as getAccessTokenFromRequest, so cookies set here can be read back
		// there.
		if (key == null || key.length() == 0)
			key = "jfs-oauth-access-token"; //$NON-NLS-1$
		
		setSecureCookieHeader(response, key, token.token, cookiePath, null);
		
		key = tokenSecretCookieName;
		if (key == null || key.length() == 0)
			key = "jfs-oauth-access_token-secret"; //$NON-NLS-1$
		
		setSecureCookieHeader(response, key,
				token.secret, cookiePath, null);
	}
	
	/**
	 * Creates a Set-Cookie header with the 'secure' flag if the request is
	 * HTTPS, then adds it to the specified HTTP response.
	 * 
	 * @param response
	 *            the response object.
	 * @param name
	 *            the name of the cookie.
	 * @param value
	 *            the value of the cookie.
	 * @param path
	 *            the path of the cookie.
	 * @param expires
	 *            the session expiration date.
	 */
	@SuppressWarnings("deprecation")
	public static void setSecureCookieHeader(HttpResponse response, String name, String value, String path, Date expires) {

		String cookieHeader = CookieUtil.createSetCookieHeader(name, value, path, expires);
        // This needs a current ServletThreadContext with a request, so it works only on a servlet
        // request thread.
        ServletThreadContext servletThreadContext = ServletThreadContext.getCurrent();
        HttpServletRequest servletRequest = servletThreadContext.getServletRequest();
		
		// The secure flag is added only for HTTPS requests. HttpOnly is always added.
		if (servletRequest.isSecure()) {
			cookieHeader += ";secure"; //$NON-NLS-1$
		}
		cookieHeader += ";HttpOnly"; //$NON-NLS-1$

		// HTTP header names are case-insensitive, so the lower-case name is equivalent to
		// Set-Cookie.
		response.addHeader("set-cookie", cookieHeader); //$NON-NLS-1$
	}
	
	/**
	 * Get the OAuth provider properties from the JTS rootservices document,
	 * cached by JTS discovery URL.
	 * @param authInfoProvider
	 * @return
	 */
	public static OAuthProviderPropertiesRB getOAuthProviderProperties(IAuthInfoProvider authInfoProvider) {
		String jtsDiscoveryURL = authInfoProvider.getJts_discovery();
        OAuthProviderPropertiesRB oauthProviderProps = oauthProviderCache.get(jtsDiscoveryURL);
        if (oauthProviderProps == null) {
        	
        	Model model = readJtsRootService(authInfoProvider);
        	
        	if (model!=null) {
        		Property requestTokenProp = model.createProperty(JFS_REQUEST_TOKEN_PROP);
        		Property userAuthProp = model.createProperty(JFS_USER_AUTH_PROP);
        		Property accessTokenProp = model.createProperty(JFS_ACCESS_TOKEN_PROP);
        		Property consumerKeyProp = model.createProperty(JFS_CONSUMER_KEY_PROP);

        		StmtIterator requestTokenIter = model.listStatements(null, requestTokenProp, (RDFNode) null);
        		StmtIterator userAuthIter = model.listStatements(null, userAuthProp, (RDFNode) null);
        		StmtIterator accessTokenIter = model.listStatements(null, accessTokenProp, (RDFNode) null);
        		StmtIterator consumerKeyIter = model.listStatements(null, consumerKeyProp, (RDFNode) null);
        		
        		// All four endpoints, including the consumer key URL, must be present. Otherwise
        		// null is returned and nothing is cached, so the next call reads rootservices
        		// again.
        		if (requestTokenIter.hasNext() && 
        				userAuthIter.hasNext() && 
        				accessTokenIter.hasNext() &&
        				consumerKeyIter.hasNext()){

        			String requestTokenURL = requestTokenIter.next().getObject().toString();
        			String userAuthURL = userAuthIter.next().getObject().toString();
        			String accessTokenURL = accessTokenIter.next().getObject().toString();
        			String consumerKeyURL = consumerKeyIter.next().getObject().toString();
        			
        			// consumerKeyURL is not null-checked here; only its statement must exist.
        			if (requestTokenURL != null && userAuthURL != null && accessTokenURL != null) {
        				oauthProviderProps = new OAuthProviderPropertiesRB(requestTokenURL, userAuthURL, accessTokenURL, consumerKeyURL);
        				oauthProviderCache.put(jtsDiscoveryURL, oauthProviderProps);
        			}
        		}
        	}
        		
        }
        return oauthProviderProps;
	}

	private static Model readJtsRootService(
			IAuthInfoProvider authInfoProvider) {
		Model model = null;
		String jtsDiscoveryURL = authInfoProvider.getJts_discovery();
		String jtsRootservicesUrl = null;

		if (jtsDiscoveryURL != null) {
			int index = jtsDiscoveryURL.indexOf(JTS_DISCOVERY_SEGMENT);

			if (index > 0) {
				jtsRootservicesUrl = jtsDiscoveryURL.substring(0, index + 1)
						+ "rootservices";
			}
		}
		// If we couldn't build the URL from the JTS Discovery URL..not much else we can do.
		if (jtsRootservicesUrl!=null) {
			// Rootservices is read with the functional user's context, not the caller's token.
			HttpContext httpContext = HttpContextFactory.createFunctionalHttpContext(
					AppConfiguration.getInstance().getServletContext(), authInfoProvider);
			HttpGet get = new HttpGet(jtsRootservicesUrl);
			get.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$

			HttpClient httpClient = (HTTPClientManager.getJazzHttpClient());

			HttpResponse jfsResponse = null;
			try {
				// Send the request
				jfsResponse = httpClient.execute(get, httpContext);

				if (jfsResponse != null) {
					int sc = jfsResponse.getStatusLine().getStatusCode();
					// ignore the redirection
					if (sc == 200) {
						RDFEntity entity = new RDFEntity(jfsResponse.getEntity());
						model = entity.getModel();
					}
				}
			
			} catch (Exception e) {
				logger.error(ErrorMsgWithCode.getExceptionMsg("AuthenticationUtil_ErrorReadingJTSRootServices"));
				// Return null
			} finally {
				try {
					if (jfsResponse != null){
						HttpClientUtils.closeQuietly(jfsResponse);
					}
				} catch (Exception e) {
					// ignore if there is error when trying to close the stream
				}
			}
		}
		return model;
		
	}
}
