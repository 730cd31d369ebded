package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

/**
 * Object that provides additional information for the login process
 * 
 * It need to be implemented according to the nature of the runtime code
 * using the JSAAuthenticator
 * 
 *
 */
public interface IAuthInfoProvider {

	/**
	 * Jazz Team Server root URL to use to perform the authentication for the purpose of creating an OAuth session
	 * 
	 * @return String Jazz Team Server root URL
	 */
	public String getJts_discovery();
	
	/**
	 * Return the consumer properties to use during OAuth request
	 * @return OAuthConsumerProperties configured with the consumer information required to perform OAuth request against the configured Team Server
	 */
	public OAuthConsumerProperties getOauthConsumerPoperties();


	/**
	 * Return the configured authentication type
	 * @return String the authentication type
	 */
	public String getAuthType();
	
	/**
	 * Flag to indicate if the user have provided the required information to perform login using that authentication method
	 * @return boolean set to true if the user configuration are valid for the configured authentication type
	 */
	public boolean isAuthenticationEnabled();
}
