package com.ibm.team.integration.reporting.common.utils;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * Utility to handle http util
 * 
 */
public class HttpUtil
{
	private static Logger logger = Logger.getLogger(HttpUtil.class.getName());
	private static Map<String, Object> stateMap = new ConcurrentHashMap<String, Object>();
	/** Key of the signatures on the user cookie values, made anew at each start. */
	private static final SecretKeySpec COOKIE_SIGNING_KEY = new SecretKeySpec(new SecureRandom().generateSeed(32), "HmacSHA256");

	/**
	 * Utility method to set the Location header to force a redirect
	 * 
	 * @param httpResponse
	 * @param redirectURI
	 */
	public static void redirect(HttpResponse httpResponse, String redirectURI)
	{
		logger.trace(SGSMessages.getString("Redirect_message", redirectURI));
		httpResponse.setHeader("Location", redirectURI);
		httpResponse.setStatusCode(HttpServletResponse.SC_TEMPORARY_REDIRECT);
	}

	/**
	 * Utility method to determine if the HTTP request is acceptable for a REST
	 * response selectable by MIME type "application/json", as determined by
	 * {@link #isMimeTypeAcceptableExactly(HttpRequest, String, Collection)}.
	 * 
	 * @param request
	 *            the http request object
	 * @return
	 */
	public static boolean isJSONRestRequest(HttpRequest request){
		if(isMimeTypeAcceptableExactly(request, "application/json", null)){
			return true;
		}
		return false;
	}
	/**
	 * Utility method to determine if the HTTP request is acceptable for a REST
	 * response selectable by MIME type "application/x-turtle" or "text/turtle", as determined by
	 * {@link #isMimeTypeAcceptableExactly(HttpRequest, String, Collection)}.
	 * 
	 * @param request
	 *            the http request object
	 * @return
	 */
	public static boolean isTurtleRestRequest(HttpRequest request){
		if(isMimeTypeAcceptableExactly(request, "application/x-turtle", null)){
			return true;
		}
		if(isMimeTypeAcceptableExactly(request, "text/turtle", null)){
			return true;
		}
		return false;
	}
	
	/**
	 * Utility method to determine if the HTTP request is acceptable for a REST
	 * response selectable by MIME type "application/rdf+xml", as determined by
	 * {@link #isMimeTypeAcceptableExactly(HttpRequest, String, Collection)}.
	 * 
	 * @param request
	 *            the http request object
	 * @return
	 */
	public static boolean isRDFRestRequest(HttpRequest request){
		boolean returnResult = false;
		if(isMimeTypeAcceptableExactly(request, "application/rdf+xml", null)){
			return true;
		}
		return returnResult;
	}
	/**
	 * Utility method to determine if the HTTP request is acceptable for a REST
	 * response selectable by MIME type "application/xml", as determined by
	 * {@link #isMimeTypeAcceptableExactly(HttpRequest, String, Collection)}.
	 * 
	 * @param request
	 *            the http request object
	 * @return
	 */
	public static boolean isXMLRestRequest(HttpRequest request){
		boolean returnResult = false;
		if(isMimeTypeAcceptableExactly(request, "application/xml", null)){
			return true;
		}
		return returnResult;
	}
	
	/**
	 * Utility method to determine if the HTTP request is acceptable for a HTML
	 * response selectable by MIME type "text/html", as determined by
	 * {@link #isMimeTypeAcceptableExactly(HttpRequest, String, Collection)}.
	 * 
	 * @param request
	 *            the http request object
	 * @return
	 */
	public static boolean isHTMLRequest(HttpRequest request){
		Header[] requestedWithHeader = request.getHeaders("X-Requested-With");
		if(requestedWithHeader.length == 1 && requestedWithHeader[0].getValue().equals("XMLHttpRequest")){
			return false;
		}
		if(isMimeTypeAcceptableExactly(request, "text/html", null)){
			return true;
		}
		if(isMimeTypeAcceptableExactly(request, "application/xhtml+xml", null)){
			return true;
		}
		return !isRestRequest(request);
	}
	
	
	
	/**
	 * Utility method to determine if HTTP request is for REST.
	 * 
	 * @param request
	 *            the http request object
	 * @return "true" if the request is for REST; "false" otherwise.
	 */
	public static boolean isRestRequest(HttpRequest request){
		if (isTurtleRestRequest(request)){
			return true;
		} else if (isXMLRestRequest(request)){
			return true;
		} else if (isRDFRestRequest(request)){
			return true;
		} else if(isJSONRestRequest(request)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * private method to parse the HTTP request to determine if it is acceptable for the selected
	 * type of response.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param mimeType
	 *            the type of response selected
	 * @param parameters
	 *            a list of key=value pairs that must be passed, for example in order to identify
	 *            correlation fields, or other extensions of <code>mimeType</code>. This parameter
	 *            may be <code>null</code> or empty.
	 * @return <code>true</code> if the request is acceptable for the specified type of response;
	 *         <code>false</code> otherwise.
	 * @throws IllegalArgumentException if <code>request</code> or <code>mimeType</code> is
	 *             <code>null</code> or <code>""</code>
	 */
	private static boolean isMimeTypeAcceptableExactly(HttpRequest request,
			String mimeType,
			Collection<String> parameters){
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (mimeType == null || mimeType.length() == 0) {
			throw new IllegalArgumentException("mimeType must not be null or empty");
		}
		String requestType = mimeType.trim().toLowerCase(Locale.ENGLISH);
		for (MediaRange entry : HttpParseUtil.parseAcceptContentHeaders(request)) {
			String entryType = entry.getType();
			if (entryType.equals(requestType)){
				// the content type matches exactly
				return true;
			}
		}
		// no matching accept header found
		return false;
	}
	
	/**
	 * Utility method to determine if HTTP request is for REST request using MIME type "application/rdf+xml" or "application/xml".
	 * 
	 * @param request
	 *            the http request object
	 * @return "true" if the request is for REST; "false" otherwise.
	 */
	public static boolean isKnownRestRequest(HttpRequest request){
		if (isRDFRestRequest(request)||isXMLRestRequest(request)){
			return true;
		}
		return false;
	}
	
	/**
	 * Set the cookies with the specified name and expired age for given path
	 * 
	 * @param httpResponse
	 *            the httpResponse
	 * @param token
	 *            the oauth access token
	 * @param tokenCookieName
	 *            the name of the token holder
	 * @param tokenSecretCookieName
	 *            the name of the token secret holder
	 * @param cookiePath
	 *            the cookie path
	 */
	public static void setAccessTokenCookiesExpired(HttpResponse httpResponse, OAuthAccessToken token, String tokenCookieName, String tokenSecretCookieName, String cookiePath)
	{
		if (tokenCookieName == null || tokenCookieName.length() == 0)
		{
			tokenCookieName = "jfs-oauth-access-token";
		}
		AuthenticationUtil.setSecureCookieHeader(httpResponse, tokenCookieName, token.token, cookiePath, new Date());
		if (tokenSecretCookieName == null || tokenSecretCookieName.length() == 0)
		{
			tokenSecretCookieName = "jfs-oauth-access_token-secret";
		}
		AuthenticationUtil.setSecureCookieHeader(httpResponse, tokenSecretCookieName, token.secret, cookiePath, new Date());
	}
	/**
	 * Remove the cookies with the specified name for given path
	 * 
	 * @param httpResponse
	 *            the httpResponse
	 * @param tokenCookieName
	 *            the name of the token holder
	 * @param tokenSecretCookieName
	 *            the name of the token secret holder
	 * @param cookiePath
	 *            the cookie path
	 */
	public static void removeCookie(HttpResponse httpResponse, String tokenCookieName, String tokenSecretCookieName, String cookiePath)
	{
		AuthenticationUtil.setSecureCookieHeader(httpResponse, tokenCookieName, null, cookiePath, null);
		AuthenticationUtil.setSecureCookieHeader(httpResponse, tokenSecretCookieName, null, cookiePath, null);
	}
	/**
	 * Remove the oauth token cookies found in the request
	 * 
	 * @param httpRequest
	 *            the httpRequest
	 * @param httpResponse
	 *            the httpResponse
	 * @param cookiePath
	 *            the cookie path
	 */
	public static void removeOauthTokenCookies(HttpRequest httpRequest, HttpResponse httpResponse, String cookiePath)
	{
        for (Header cookieHeader : httpRequest.getHeaders("Cookie"))
        {
            NameValuePair[] cookie_params = BasicHeaderValueParser.parseParameters(cookieHeader.getValue(), null);

            for (NameValuePair cookie_param : cookie_params)
            {
                if (cookie_param.getName().indexOf("jfs-oauth-access-token") >= 0)
                {
                	AuthenticationUtil.setSecureCookieHeader(httpResponse, cookie_param.getName(), null, cookiePath, null);
                }
                if (cookie_param.getName().indexOf("jfs-oauth-access_token-secret") >= 0)
                {
                	AuthenticationUtil.setSecureCookieHeader(httpResponse, cookie_param.getName(), null, cookiePath, null);
                }
            }
        }
	}
    public static OAuthAccessToken getPossibleJFSOAuthToken(HttpRequest httpRequest)
    {
    	String accessTokenHolderName = null;
    	String accessTokenSecretHolderName = null;
        for (Header cookieHeader : httpRequest.getHeaders("Cookie"))
        {
            NameValuePair[] cookie_params = BasicHeaderValueParser.parseParameters(cookieHeader.getValue(), null);

            for (NameValuePair cookie_param : cookie_params)
            {
                if (cookie_param.getName().indexOf("jfs-oauth-access-token") >= 0)
                {
                	accessTokenHolderName = cookie_param.getName();
                }
                if (cookie_param.getName().indexOf("jfs-oauth-access_token-secret") >= 0)
                {
                	accessTokenSecretHolderName = cookie_param.getName();
                }
            }
        }
        return OAuthHelper.getAccessTokenFromRequest(httpRequest, accessTokenHolderName, accessTokenSecretHolderName);

    }
	/**
	 * Get Url excluding the path.
	 * 
	 * @param fullURL
	 *            full url
	 * @return url excluding the path
	 **/
	public static String getRootUrl(String fullURL) throws URISyntaxException
	{
		URI reqUri = new URI(fullURL);
		return new StringBuilder(String.valueOf(reqUri.getScheme())).append("://").append(reqUri.getAuthority()).toString();
	}

	/**
	 * Get Host name
	 * 
	 * @param fullURL
	 *            full url
	 * @return host name
	 **/
	public static String getHostName(String fullURL)
	{
		String hostName = null;
		try
		{
			URI endPointURI = new URI(fullURL);
			int portNum = endPointURI.getPort();
			if (portNum > 0)
			{
				hostName = new StringBuilder(String.valueOf(endPointURI.getHost())).append("_").append(endPointURI.getPort()).toString();
			}
			else
			{
				hostName = endPointURI.getHost();
			}
		}
		catch (Exception e)
		{
			hostName = fullURL;
		}
		return hostName;
	}

	/**
	 * Gets the access token holder name key in the user session
	 * 
	 * @param authenticationServerURL
	 * @return
	 * @throws OauthHandleException
	 */
	public static String getJTSAccessTokenHolderName(String authenticationServerURL) throws OauthHandleException
	{
		String autheticationHostName = getHostName(authenticationServerURL);
		return new StringBuilder(getAccessTokenHolderNamePrefix()).append(autheticationHostName).toString();
	}

	public static String getJTSAccessTokenSecretHolderName(String authenticationServerURL) throws OauthHandleException
	{
		String autheticationHostName = getHostName(authenticationServerURL);
		return new StringBuilder(getAccessTokenSecretHolderNamePrefix()).append(autheticationHostName).toString();
	}

	/**
	 * Gets the access token holder name prefix key in the user session
	 * 
	 * @return
	 */
	public static String getAccessTokenHolderNamePrefix()
	{
		String appServerHostName = null;
		appServerHostName = getHostName(AppConfiguration.getInstance().getServerRootURL());
		return new StringBuilder(ServletConstants.ACCESS_TOKEN_HOLDER_NAME_PREFIX).append(appServerHostName).append("__").toString();
	}

	public static String getAccessTokenSecretHolderNamePrefix()
	{
		String appServerHostName = null;
		appServerHostName = getHostName(AppConfiguration.getInstance().getServerRootURL());
		return new StringBuilder(ServletConstants.ACCESS_TOKEN_SECRET_HOLDER_NAME_PREFIX).append(appServerHostName).append("__").toString();
	}
	
    public static UserAccountBean popUserAccountByContext(HttpServletRequest httpRequest, HttpServletResponse response, ServletContext servletContext) throws IOException
    {
		UserAccountBean loginedAcc = getUserAccountByContext(httpRequest, servletContext);
		if (loginedAcc != null)
		{
			removeUserIDByContext(httpRequest, response, servletContext);
			return loginedAcc;
		}
		return null;
    }
    
    public static UserAccountBean popUserAccountByCookies(HttpServletRequest httpRequest, HttpServletResponse response) throws IOException
    {
		UserAccountBean loginedAcc = getUserAccountByCookies(httpRequest);
		if (loginedAcc != null)
		{
			removeUserIDByCookies(httpRequest, response);
			return loginedAcc;
		}
		return null;
    }
    public static String getUserURL(UserAccountBean user)
    {
		if (user == null)
		{
			return ServletConstants.EVERYONE_OWNERSHIP;
		}
    	String ownerURL = user.getUserURL();
    	
		if (ownerURL != null && ownerURL.length() > 0 )
		{
			return ownerURL;
		}else
			return ServletConstants.EVERYONE_OWNERSHIP;
    }
    
    public static String getAuthenticatedUserURLFromHeaders(HttpServletRequest httpRequest)
    {
	    return httpRequest.getHeader("X-Dashboard-Client-AuthenticatedUserId"); //$NON-NLS-1$
    }
    
    public static void addUserIDBySession(HttpServletRequest request, UserAccountBean userID)
    {
    	HttpSession httpSession = request.getSession(true);
    	httpSession.setAttribute(getAccountIDCookieName(), userID);
    	
    }

    public static String getUserURL(HttpServletRequest request)
    {
		UserAccountBean user = getUserAccountFromRequest(request);
		return getUserURL(user);
    }
    public static void addUserIDByCookies(HttpResponse httpResponse, UserAccountBean userID)
    {
    	AuthenticationUtil.setSecureCookieHeader(httpResponse, getAccountIDCookieName(), encodeStr(userID.getUserName()), "/" + AppConfiguration.getInstance().getAppName(), null);
    	AuthenticationUtil.setSecureCookieHeader(httpResponse, getAccountURLCookieName(), encodeStr(userID.getUserURL()), "/" + AppConfiguration.getInstance().getAppName(), null);
    }
    
	/**
	 * add a user entry at context.
	 * 
	 * @param response
	 * @param userID
	 * @param servletContext
	 * @param authKey
	 */
    
    public static void addUserIDByContext(HttpResponse response, UserAccountBean userID, ServletContext servletContext, String authKey)
    {
    	ThreadSafeServletContextHandler.setAttribute(servletContext, authKey, userID);
    	AuthenticationUtil.setSecureCookieHeader(response, getAuthenticationKeyCookieName(), encodeStr(authKey), "/" + AppConfiguration.getInstance().getAppName(), null);
    }
    
    public static void addUserAccountToRequest(HttpServletRequest request, UserAccountBean userID)
    {
    	if ( userID != null ){
    		request.setAttribute("userAccount", userID);
    	}
    }
    public static UserAccountBean getUserAccountFromRequest(HttpServletRequest request)
    {
    	return (UserAccountBean) request.getAttribute("userAccount");
    }
    
    public static UserAccountBean getUserAccountFromRequest(HttpRequest request)
    {
		HttpParams params = request.getParams();
	    HttpServletRequest servletRequest = (HttpServletRequest) params.getParameter("com.ibm.team.jfs.servlet.request");
	    if ( servletRequest!= null ){
	    	return getUserAccountFromRequest(servletRequest);
	    }
	    return null;
    }
    public static UserAccountBean getUserOverrideAccountFromRequest(HttpRequest request)
    {
		HttpParams params = request.getParams();
	    HttpServletRequest servletRequest = (HttpServletRequest) params.getParameter("com.ibm.team.jfs.servlet.request");
	    if ( servletRequest!= null ){
	    	return (UserAccountBean) servletRequest.getAttribute("userAccount_override");
	    }
	    return null;
    }
    public static void removeUserIDBySession(HttpServletRequest request)
    {
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null)
		{
			httpSession.removeAttribute(getAccountIDCookieName());
		}	
    }
    
    public static void removeUserIDByCookies(HttpServletRequest request, HttpServletResponse response)
    {
    	removeCookie(getAccountIDCookieName(), "/" + AppConfiguration.getInstance().getAppName(), request,response);
    	removeCookie(getAccountURLCookieName(), "/" + AppConfiguration.getInstance().getAppName(), request,response);
    }
    
    public static void removeUserIDByContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws IOException
    {
    		String authKey = getAuthKey(request);
			if (authKey != null)
			{
				
				ThreadSafeServletContextHandler.removeAttribute(servletContext, authKey);
			}
			removeCookie(getAuthenticationKeyCookieName(), "/" + AppConfiguration.getInstance().getAppName(), request,response);
    }
    
    public static UserAccountBean getUserAccountbySession(HttpServletRequest request) throws IOException
    {
		if ( !AppConfiguration.getInstance().isAuthenticationEnabled() ){
    		return null;
    	}
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null)
		{
			return (UserAccountBean)httpSession.getAttribute(getAccountIDCookieName());
		}	
		return  null;
    }    
    /**
     * Generate random key.
     * @return
     */
    public static String generateAuthKey(){
    	UUID uniqueKey = UUID.randomUUID();
    	return uniqueKey.toString()+System.currentTimeMillis();
    }

    /**
     * Get Authentication key from cookies
     * @param request
     * @return
     * @throws IOException
     */

    public static String getAuthKey(HttpServletRequest request) throws IOException{
		Enumeration headers = (Enumeration) request.getHeaders("Cookie");
		String authenticationKeyCookieName = getAuthenticationKeyCookieName();
		while (headers.hasMoreElements())
		{
			Object headerObj = headers.nextElement();
			String headerVal = null;
			if (headerObj instanceof Header){
				Header header = (Header)headerObj;
				headerVal = header.getValue();
			}else if ( headerObj instanceof String){
				headerVal = (String)headerObj;
			}
			if (headerVal != null)
			{
				NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(headerVal, null);
				for (NameValuePair nameValue : nameValues)
				{
					if (authenticationKeyCookieName.equals(nameValue.getName()))
					{
						return decodeStr(nameValue.getValue());
					}
				}
			}
		}
		return null;
    }
    public static UserAccountBean getUserAccountByContext(HttpServletRequest request, ServletContext servletContext) throws IOException
    {
    	if ( !AppConfiguration.getInstance().isAuthenticationEnabled() ){
    		return null;
    	}
    	String authKey = getAuthKey(request);
    	UserAccountBean user = null;
    	if (authKey != null){
    		Object accountObj = ThreadSafeServletContextHandler.getAttribute(servletContext, authKey);
    		if (accountObj instanceof UserAccountBean){
    			user = (UserAccountBean)accountObj;
    		}

    	}
    	return user;
    	
    }
    
    public static UserAccountBean getUserAccountByCookies(HttpServletRequest request) throws IOException
    {
    	if ( !AppConfiguration.getInstance().isAuthenticationEnabled() ){
    		return null;
    	}	
        Enumeration headers = (Enumeration) request.getHeaders("Cookie");
		String accountIDCookieName = getAccountIDCookieName();
		String accountURLCookieName = getAccountURLCookieName();
	
		String account_name = null;
		String account_url = null;
		while (headers.hasMoreElements())
        {
        	Object headerObj = headers.nextElement();
        	String headerVal = null;
        	if (headerObj instanceof Header){
        		Header header = (Header)headerObj;
        		headerVal = header.getValue();
        	}else if ( headerObj instanceof String){
        		headerVal = (String)headerObj;
        	}
        	if ( headerVal!= null ){ 
            NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(headerVal, null);
            for (NameValuePair nameValue : nameValues)
            {
					if (accountIDCookieName.equals(nameValue.getName()))
					{
						account_name = decodeStr(nameValue.getValue());
					}
					if (accountURLCookieName.equals(nameValue.getName()))
					{
						account_url = decodeStr(nameValue.getValue());
					}
            	}
            
        	}
        }
		if ( account_name == null && account_url == null){
			return null;
		}
		else{
			if ( account_name == null ){
				account_name = "";
			}
			if ( account_url == null ){
				account_url = "";
			}
			return new UserAccountBean(account_url, account_name);
		}
    }

    private static String encodeStr(String str)
    {
		String encodeStr = ServletConstants.USER_ENCODE_KEY + str;
		byte[] encodedBytes = Base64.encodeBase64(encodeStr.getBytes());
		String encodedStr = new String(encodedBytes);
		return encodedStr + "." + sign(encodedStr);
    }
    /**
     * HMAC-SHA256 of the value under the key made at start, in URL-safe Base64.
     */
    private static String sign(String value)
    {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(COOKIE_SIGNING_KEY);
			return Base64.encodeBase64URLSafeString(mac.doFinal(value.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
    }
    private static String decodeStr(String encodedStr)
    {
    	if ( encodedStr == null || encodedStr.length() == 0 ){
    		return null;
    	}
		// Only a value that carries, after its last dot, the signature encodeStr gave it is read.
		int signAt = encodedStr.lastIndexOf('.');
		if ( signAt < 0 || !MessageDigest.isEqual(sign(encodedStr.substring(0, signAt)).getBytes(), encodedStr.substring(signAt + 1).getBytes()) ){
			return null;
		}
		byte[] decodedBytes = Base64.decodeBase64(encodedStr.substring(0, signAt).getBytes());
		String decodedStr = new String(decodedBytes);
		String encode_content = null;
		try{
			String encode_key = decodedStr.substring(0, ServletConstants.USER_ENCODE_KEY.length());
			if ( ServletConstants.USER_ENCODE_KEY.equals(encode_key) ){
				encode_content = decodedStr.substring(ServletConstants.USER_ENCODE_KEY.length());
			} 
		}catch ( Exception e )
		{                    
			logger.error(e);
			encode_content = null;
		}
		return encode_content;
    }

    public static void removeCookie(String cookieKey, String contextPath, HttpServletRequest request,HttpServletResponse response)
    {
    	
	    Cookie expiredUserAccCookie = new Cookie(cookieKey, "");
	    expiredUserAccCookie.setMaxAge(0);
	    expiredUserAccCookie.setPath(contextPath);
	    if (request.isSecure()){
	    	expiredUserAccCookie.setSecure(true);
	    }
	    expiredUserAccCookie.setHttpOnly(true);
	    response.addCookie(expiredUserAccCookie); 
    	
    }
        
    public static String getAccountIDCookieName()
    {
    	return "u_"+getHostName(AppConfiguration.getInstance().getAppURL());
    }
    public static String getAccountURLCookieName()
    {
    	return "uurl_"+getHostName(AppConfiguration.getInstance().getAppURL());
    }
    public static String getAuthenticationKeyCookieName()
    {
    	return "k_"+getHostName(AppConfiguration.getInstance().getAppURL());
    }
	/**
	 * service Url: http://host:port/sgs/
	 * 
	 * @return
	 */
	public static String getAppUrl(HttpServletRequest httpRequest)
	{
		String appRootUrl = AppConfiguration.getInstance().getAppURL();
		if (appRootUrl == null || appRootUrl.length() == 0)
		{
			appRootUrl = getAppUrlByRequest(httpRequest);
		}
		if (appRootUrl == null)
		{
			return null;
		}
		appRootUrl = appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/");
		return appRootUrl;
	}
	public static String getAppRootUrByRequest(HttpServletRequest httpRequest)
	{
		if (httpRequest == null)
		{
			return null;
		}
		URI reqUri = URI.create(httpRequest.getRequestURL().toString());
		String appRootUrl = new StringBuilder(String.valueOf(reqUri.getScheme())).append("://").append(reqUri.getAuthority()).toString();
		appRootUrl = appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/");
		return appRootUrl;
	}
	
	public static String getAppUrlByRequest(HttpServletRequest httpRequest)
	{
		if (httpRequest == null)
		{
			return null;
		}
		String appRootUrl = getAppRootUrByRequest(httpRequest);
		if (appRootUrl != null && appRootUrl.length() > 0)
		{
			URI serverRootUri = URI.create(appRootUrl);
			String appURL = serverRootUri.resolve(httpRequest.getContextPath()).toString();
			appURL = appURL.endsWith("/") ? appURL : appURL.concat("/");
			return appURL;
		}
		else
		{
			return null;
		}
	}
    @SuppressWarnings("unchecked")
	public static Map<String,String[]> getParameterMap(HttpRequest httpRequest){
    	Map<String,String[]> paramMap = null;
    	HttpServletRequest servletRequest = (HttpServletRequest) httpRequest.getParams().getParameter("com.ibm.team.jfs.servlet.request");
		if (servletRequest.getMethod().equals("POST") && httpRequest instanceof BasicHttpEntityEnclosingRequest 
				&& servletRequest.getContentType() != null
				&& servletRequest.getContentType().startsWith("application/json") && servletRequest.getContentLength() > 0)
		{
			InputStream contentStream = null;
			try{
				BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest)httpRequest; 
				paramMap = new TreeMap<String,String[]>();
				paramMap.putAll(servletRequest.getParameterMap());
				contentStream = request.getEntity().getContent();
				JSONObject params = JSONObject.parse(new InputStreamReader(contentStream, "UTF-8"));
				for ( Object key : params.keySet() )
				{
					Object value = params.get(key);
					if ( value != null )
					{
						String[] oldValues = paramMap.get(key);
						String newValues[]; 
						if (oldValues == null){
							newValues = new String[1];
						}else {
							newValues = new String[oldValues.length+1];
							System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
						}
						newValues[newValues.length-1] = value.toString();
						paramMap.put(key.toString(), newValues);
					}
				}
			}catch (Exception e){
				paramMap = null;
			}finally
			{
				if ( contentStream != null )
				{
					try{contentStream.close();}catch (IOException e){}
				}
			}
		}
		if ( paramMap == null )
		{
			paramMap = servletRequest.getParameterMap();
		}
		return paramMap;
    }
    public static String getParameter(Map<String,String[]> paramMap, String paramName)
    {
    	String value = null;
    	String[] values = paramMap.get(paramName);
    	if ( values != null && values.length > 0 )
    	{
    		value = values[0];
    	}
    	return value;
    }
    public static String getServerRootURLByJTSURL(String jtsRootURL)
    {
		if (jtsRootURL != null)
		{
			URI jtsRootURI = URI.create(jtsRootURL);
			String serverRootURL = new StringBuilder(String.valueOf(jtsRootURI.getScheme())).append("://").append(jtsRootURI.getAuthority()).toString();
			serverRootURL = serverRootURL.endsWith("/") ? serverRootURL : serverRootURL.concat("/");
			return serverRootURL;
		}
		else
		{
			return null;
		}

    }
    /**
     * Validate the absolute URL
     * 
     * @param uriStr
     * @return
     */
    public static boolean validateAbsoluteURL(String uriStr)
    {
        URI uri;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!uri.isAbsolute())
        {
            return false;
        }
        return true;
    }
	/**
	 * get the Content-Type of the HTTP response, based on the HttpRequest and the message
	 * content type
	 * 
	 * @param httpRequest
	 *            - the HTTP request
	 * @return the Content-Type of the HTTP response
	 */
	public static String getResponseContentType(HttpRequest httpRequest)
	{
		String contentType;
		String accept = HttpParseUtil.getHeaderValue("Accept", httpRequest);
		if (accept != null)
		{
			// respond in same MIME type as what client asked for, if possible
			contentType = accept;
		}
		else
		{
			String method = httpRequest.getRequestLine().getMethod();
			if (HttpConstants.HttpMethod.PUT.toString().equals(method) || HttpConstants.HttpMethod.POST.toString().equals(method))
			{
				contentType = HttpParseUtil.getHeaderValue("Content-Type", httpRequest);
			}
			else
			{
				// no accept header was specified && no request body (e.g. GET or DELETE)
				// use default content type
				contentType = "application/rdf+xml";
			}
		}
		return contentType;
	}
	
	public static String getResponseContentType(HttpServletRequest servletRequest)
	{
		String contentType;
		String accept = servletRequest.getHeader("Accept");
		if (accept != null)
		{
			// respond in same MIME type as what client asked for, if possible
			contentType = accept;
		}
		else
		{
			String method = servletRequest.getMethod();
			if (HttpConstants.HttpMethod.PUT.toString().equals(method) || HttpConstants.HttpMethod.POST.toString().equals(method))
			{
				contentType = servletRequest.getContentType();
			}
			else
			{
				// no accept header was specified && no request body (e.g. GET or DELETE)
				// use default content type
				contentType = "application/rdf+xml";
			}
		}
		return contentType;
	}
	
    public static String getRDFDataFormat(String acceptable){
    	if ( acceptable == null || acceptable.length() == 0 ){
    		return null;    		
    	}
		String acceptableContentype = acceptable.split(";")[0];
    	for (Map.Entry<String, String> entry : ServletConstants.ContentType_TO_RDFDataFormat_Map.entrySet()) {
    		if ( entry.getKey().equals(acceptableContentype)){
    			return entry.getValue();
    		}
    	}
    	return null;
    }
    public static String getContentTypeByRDFFormat(String rdfDataFormat){
    	if ( rdfDataFormat == null || rdfDataFormat.length() == 0 ){
    		return "";    		
    	}
    	for (Map.Entry<String, String> entry : ServletConstants.ContentType_TO_RDFDataFormat_Map.entrySet()) {
    		if ( entry.getValue().equals(rdfDataFormat))
    		{
    			return entry.getKey();
    		}
    	}
    	return "";
    }
    
    public static boolean isHTMLRequest(String acceptable){
    	if ( acceptable == null || acceptable.length() == 0 ){
    		return false;    		
    	}
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), "/");
		request.setHeader("Accept", acceptable);
		return HttpUtil.isHTMLRequest(request);
    }
    public static boolean isTurtleRequest(String acceptable){
    	if ( acceptable == null || acceptable.length() == 0 ){
    		return false;    		
    	}
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), "/");
		request.setHeader("Accept", acceptable);
		return HttpUtil.isTurtleRestRequest(request);
    }
	
	public static boolean isRDFRestRequest(String acceptable){
    	if ( acceptable == null || acceptable.length() == 0 ){
    		return false;    		
    	}
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), "/");
		request.setHeader("Accept", acceptable);
		return HttpUtil.isRDFRestRequest(request);
	}
	
	public static boolean isXMLRestRequest(String acceptable){
    	if ( acceptable == null || acceptable.length() == 0 ){
    		return false;    		
    	}
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), "/");
		request.setHeader("Accept", acceptable);
		return HttpUtil.isXMLRestRequest(request);
	}
    public static String addUTF8CharSetToContentType(String contentType){
    	 int charSetIndex = contentType.indexOf(";");
         if ( charSetIndex > 0 ){
         	return contentType;
         }
         contentType += "; charset=" + "UTF-8";
         return contentType;
    }
    public static String getContentType(HttpResponse httpResponse){
    	for ( Header ctHeader:httpResponse.getHeaders("Content-Type")){
			String name = ctHeader.getName();
			String value = ctHeader.getValue();
			if ( "Content-Type".equals(name)){
				return value;
			}
    	}
    	return "";
    }
    
	public static String[] getBasicAuthCredential(HttpRequest request) {
	    if (request == null) {
	        return null;
	    }

	    Header[] authHeaders = request.getHeaders("Authorization");
	    if (authHeaders == null) {
	        return null;
	    }
	
	    for (Header h : authHeaders) {
	        String val = h.getValue();
	        StringTokenizer st = new StringTokenizer(val);
	        String type = st.nextToken();
	        if ("Basic".equals(type) && st.hasMoreTokens()) {
	            String credentials = st.nextToken();
	            byte[] decodeHeader = Base64.decodeBase64(credentials.getBytes());
	            String userCredtial = new String(decodeHeader);
      
	            return userCredtial.split(":", 2);
	        }
	    }
	
	    return null;
	}
	
	public static void putIntoMap(String key, Object stateInfo){
		stateMap.put(key, stateInfo);
	}
	
	public static Object popFromMap(String key) throws IOException{
		Object stateObj = stateMap.get(key);
		if ( stateObj != null ){
			stateMap.remove(key);
		}
		return stateObj;
	}
	
	public static Object getFromMap(String key) throws IOException{
		return stateMap.get(key);
	}
	
	public static Object removeFromMap(String key) throws IOException{
		return stateMap.remove(key);
	}
	
	public static boolean isRestRequestPassCSRF(HttpServletRequest httpRequest) {
		String content_type = httpRequest.getContentType();
		String rdfDataFormat = getRDFDataFormat(content_type);
		if ( rdfDataFormat != null ){
			return true;
		}
		return false;
	}
	public static Locale localeFromRequest(HttpServletRequest request)
	{
	    return localeFromRequest(request, null, null);
	}
	
	private static final Pattern VALID_LANGUAGE_CODE = Pattern.compile("[a-z]{2}");
	 
	private static final Pattern VALID_COUNTRY_CODE = Pattern.compile("[A-Z]{2}");
	public static Locale localeFromRequest(HttpServletRequest request, String langParam, String countryParam)
    {
        if (langParam == null) langParam = "lang";
        if (countryParam == null) countryParam = "country";
     
        String language = request.getParameter(langParam);
        String country = request.getParameter(countryParam);
     
        if (language != null && !(VALID_LANGUAGE_CODE.matcher(language).matches()))
        {
            language = null;
        }
         
        if (country != null && !(VALID_COUNTRY_CODE.matcher(country).matches()))
        {
            country = null;
        }
         
        if (language != null)
        {
            if (country != null)
            {
                return new Locale(language, country);
            }
            else
            {
                return new Locale(language);
            }
        }
        else
        {
            return Locale.US;
        }
    }
	/**
	 * Removes CR/LF characters (raw or URL-encoded) from the header value to prevent
	 * header injection.
	 * 
	 * @param h
	 * @return the cleaned header, or null if the name or value is empty
	 */
	public static Header validateHTTPHeaderForCRLFInjection(Header h){

		if( h == null ) return null;
		
		String validatedValue = h.getValue();
		String headerName = h.getName();
		
		if( headerName == null || headerName.trim().length() == 0 ||
			validatedValue == null || validatedValue.trim().length() == 0 ){
			logger.warn("Invalid HTTP header. Empty name or value.");
			return null;
		}
		
		validatedValue = validatedValue.replaceAll("\n|\r|%0A|%0D","");
		
		if (!validatedValue.equals(h.getValue()) ) {
			logger.warn(new StringBuilder("Removed new like chars from HTTP header :").append(h.getName()).toString());
			
		}
		
		return new BasicHeader( h.getName(), validatedValue );

	}

	
	
}
