/*
 * Supplies authentication details for a REST service from the data source endpoint that a subclass
 * returns from getDataSource. Each override first asks for that endpoint and, when it is null,
 * defers to the BaseRestService behavior it overrides. With an endpoint present, OAuth consumer
 * and provider properties, the check-auth URI, token holder names and the JTS and auth-type checks
 * all come from the endpoint's fields, with service discovery preferred over stored values. Access
 * tokens are cached per pair of user name and endpoint URL, with the current user taken from the
 * request or from WhoAmIService.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.restservices.WhoAmIService;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.log4j.Logger;

public abstract class DataSourceBaseService extends BaseRestService{

    private static Logger logger = Logger.getLogger(DataSourceBaseService.class.getName());
	
    /**
     * Each override below calls this itself instead of reading a stored field; returning null
     * selects the inherited behavior throughout.
     */
    protected abstract EndpointBean getDataSource();
    
	@Override
	protected OAuthConsumerProperties getOAuthConsumerProperties()
			throws OauthHandleException {

		logger.trace( "enter ResultBaseService:getOAuthConsumerProperties");
		
		EndpointBean endpoint = getDataSource();
		if (endpoint == null) {
			return super.getOAuthConsumerProperties();
		}
	
		// Consumer properties come only from the endpoint, with no discovery step, and their
		// absence is an error instead of a fallback.
		OAuthConsumerProperties oAuthConsumerProperties = endpoint.getOauthConsumerPoperties();
        if (oAuthConsumerProperties == null) {
            OauthHandleException oe = new OauthHandleException("BaseService_Missing_oauth_consumer_properties");
            logger.error(oe.getMessage());
            throw oe;
        }
        return oAuthConsumerProperties;

	}
	
	@Override
	protected OAuthProviderProperties getOauthProviderProperties()
			throws OauthHandleException {		
		logger.trace("enter ResultBaseService:getOauthProviderProperties");
				
		EndpointBean dataSource = getDataSource();
		if (dataSource == null) {
			return super.getOauthProviderProperties();
		}
		
		String discoveryURL = dataSource.getServiceDiscoveryURL();
        OAuthProviderProperties providerProperties = null;
		// Discovery is tried only for a non-empty URL. A failure there is logged as a warning, not
		// thrown, so the stored properties below still get a chance.
		if (discoveryURL != null && discoveryURL.length() > 0) {
			try {
                logger.trace(SGSMessages
                                .getString(SGSMessages.BaseService_oauthProviderProperties_try_discovery));
                providerProperties = AuthenticationUtil
                        .getOAuthProviderProperties(dataSource);
                if (providerProperties != null) {
                    logger.trace(SGSMessages
                            .getString(SGSMessages.BaseService_oauthProviderProperties_obtained_from_discovery));
                    return providerProperties;
                }
            } catch (Exception e) {
                logger.warn(
						ErrorMsgWithCode.getExceptionMsg("BaseService_catch_exception_getOauthProviderProperties_from_discovery"),
						e);
			}
		}
        if (providerProperties == null) {
            logger.trace(SGSMessages.getString(SGSMessages.ResultBaseService_oauthProviderProperties_not_obtained_from_discovery));
            providerProperties = dataSource.getOauthProviderProperties();
        }
		// This is reached only when discovery gave nothing and the endpoint stores no provider
		// properties either.
		if (providerProperties == null) {
			OauthHandleException oe = new OauthHandleException("BaseService_Missing_oauth_provider_properties");
			logger.error(oe.getMessage());
			throw oe;
		}

		return providerProperties;
	}

	@Override
	protected String getCheckAuthUri() throws IOException, OauthHandleException {
		
		logger.trace("enter ResultBaseService:getCheckAuthUri");
	
		EndpointBean endpoint = getDataSource();
		if (endpoint == null) {
			return super.getCheckAuthUri();
		}
	
		String discoveryURL = endpoint.getServiceDiscoveryURL();
		// A non-empty discovery URL takes precedence over the stored check-auth URL and is passed
		// to the inherited overload that takes it.
		if (discoveryURL != null && discoveryURL.length() > 0) {
			return getCheckAuthUri(discoveryURL);
		}

		return endpoint.getJauthCheckAuthUrl();
	}

    @Override
    protected String getAccessTokenHolderName() throws OauthHandleException {
        EndpointBean endpoint = getDataSource();
        if (endpoint == null) {
            return super.getAccessTokenHolderName();
        }
        // The key URL is chosen in order: discovery URL, then the provider's access token URL,
        // then the endpoint URL. Only null moves on to the next choice, so an empty discovery URL
        // is used as is, unlike in getOauthProviderProperties.
        String authenticationServerURL = endpoint.getServiceDiscoveryURL();
        if (authenticationServerURL == null) {
            authenticationServerURL = endpoint.getOauthProviderProperties().accessTokenURL;
        }
        if (authenticationServerURL == null) {
            authenticationServerURL = endpoint.getEndpointURL();
        }
        return HttpUtil.getJTSAccessTokenHolderName(authenticationServerURL);
    }

    @Override
    protected String getAccessTokenSecretHolderName() throws OauthHandleException {
        EndpointBean endpoint = getDataSource();
        if (endpoint == null) {
            return super.getAccessTokenSecretHolderName();
        }
        // This makes the same choice as getAccessTokenHolderName, so a token and its secret get
        // holder names derived from the same URL.
        String authenticationServerURL = endpoint.getServiceDiscoveryURL();
        if (authenticationServerURL == null) {
            authenticationServerURL = endpoint.getOauthProviderProperties().accessTokenURL;
        }
        if (authenticationServerURL == null) {
            authenticationServerURL = endpoint.getEndpointURL();
        }
        return HttpUtil.getJTSAccessTokenSecretHolderName(authenticationServerURL);
    }

    @Override
    protected boolean cacheAccessToken(final OAuthAccessToken token) {
        logger.trace("enter storeAccessToken");
        try {
            // The user is looked up before the null-endpoint check, so a failure here returns
            // false even where the inherited caching would otherwise apply.
            UserAccountBean currentUser = getCurrentUser();
            EndpointBean endpoint = getDataSource();
            if (endpoint == null) {
                return super.cacheAccessToken(token);
            }
            if (currentUser == null) {
                return false;
            }
            // The key is the user name plus the endpoint URL, so one user holds a separate token
            // for each data source. getCachedToken and removeCachedToken use the same pair.
            accessTokenCache.cacheToken(currentUser.getName(), endpoint.getEndpointURL(), token);
            return true;
        } catch (Exception e) {
            logger.debug("Error storing access token", e);
            return false;
        }
    }

    @Override
    protected OAuthAccessToken getCachedToken() {
        logger.trace("enter getStoredToken");
        try {
            UserAccountBean currentUser = getCurrentUser();
            logger.trace("Looking for a stored token");
            EndpointBean endpoint = getDataSource();
            if (endpoint == null) {
                return super.getCachedToken();
            }
            // Any exception, including a failed user lookup, yields null, the same value returned
            // when no token is cached.
            return accessTokenCache.getCachedToken(currentUser.getName(), endpoint.getEndpointURL());
        } catch (Exception e) {
            logger.debug("Error getting stored token", e);
            return null;
        }
    }

    @Override
    protected boolean removeCachedToken() {
        logger.trace("enter removeStoredToken");
        try {
            UserAccountBean currentUser = getCurrentUser();
            logger.trace("Looking for a stored token");
            EndpointBean endpoint = getDataSource();
            if (endpoint == null) {
                return super.removeCachedToken();
            }

            return accessTokenCache.removeToken(currentUser.getName(), endpoint.getEndpointURL());
        } catch (Exception e) {
            logger.debug("Error removing access token", e);
            return false;
        }
    }

    /**
     * get the current SGS user; if the request carries none, ask the WhoAmI
     * service for it.
     * 
     * @return the SGS user.
     * @throws IOException
     */
    protected UserAccountBean getCurrentUser() throws IOException {
        HttpRequest request = getHttpRequest();
        UserAccountBean currentUser = HttpUtil.getUserAccountFromRequest(request);

        // When the request carries no account, the WhoAmI service is run against this request and
        // response, and the account is then read back through it.
        if (currentUser == null) {
            WhoAmIService whoAmIService = new WhoAmIService();
            whoAmIService.service(null, request, this.getHttpResponse());
            currentUser = whoAmIService.getUserAccount(request, this.getHttpResponse());
        }

        return currentUser;
    }

    protected boolean checkAuthHeader() throws OauthHandleException {
        return isSameJTS();
    }

    @Override
    protected boolean isSameJTS() throws OauthHandleException {
        logger.trace("enter ResultBaseService:checkAuthHeader");
        EndpointBean endpoint = getDataSource();
        if (endpoint == null) {
            return super.isSameJTS();
        }

        String endpointDiscoveryURL = endpoint.getServiceDiscoveryURL();
        String serverDiscoveryURL = AppConfiguration.getInstance().getJts_discovery();
        // True only when the endpoint has a discovery URL equal to the application's configured
        // JTS discovery URL; a null discovery URL gives false.
        return endpointDiscoveryURL != null && endpointDiscoveryURL.equals(serverDiscoveryURL);
    }

    @Override
    public boolean isOauthRequired() throws OauthHandleException {
        EndpointBean endpoint = getDataSource();

        if (endpoint == null) {
            return super.isOauthRequired();
        }

        // OAuth is required only when the endpoint enables it and its auth type is "authtype.jts"
        // or "authtype.jsa". Any other type, or a disabled flag, returns false.
        if (endpoint.isOauth_enabled() && ("authtype.jts".equals(endpoint.getAuthType())
                || "authtype.jsa".equals(endpoint.getAuthType()))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isJSAAuthType() throws OauthHandleException {
        EndpointBean endpoint = getDataSource();
        if (endpoint == null) {
            return super.isJSAAuthType();
        }

        return "authtype.jsa".equals(endpoint.getAuthType());
    }

}
