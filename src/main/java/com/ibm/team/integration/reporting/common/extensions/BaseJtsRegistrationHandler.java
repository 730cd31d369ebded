/*
 * Applies the parameters of a JTS registration to the AppConfiguration singleton, then refreshes
 * the servlet context and calls unloadProperties. setupConfiguration handles fixed keys in a set
 * order: auth server URL, key and secret, discovery service and root URL. It then takes the app
 * root from the request and asks BaseContextBuilder to update the context. A missing or rejected
 * value is logged and its setter skipped rather than thrown, so the value already held in
 * AppConfiguration remains.
 */
package com.ibm.team.integration.reporting.common.extensions;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.Utils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseJtsRegistrationHandler {

	private static final Log _logger = LogFactory
			.getLog(BaseJtsRegistrationHandler.class.getName());

	/**
	 * Order matters: the auth server step can switch the auth type to authtype.jsa, and the key
	 * and secret step reads that type to decide where the credentials go.
	 */
	public void setupConfiguration(final ServletContext context, final HttpServletRequest request, 
			final Map<String, String> params) throws IOException {
		// process registration: consume parameters
		String authServerUrl = params.get("authServerUrl");
		// An empty string counts as absent, so it neither sets the URL nor changes the auth type.
		if (authServerUrl != null && authServerUrl.length() > 0) {
			AppConfiguration.getInstance().setJSAAuthServerUrl(authServerUrl);
			AppConfiguration.getInstance().setAuthType("authtype.jsa");  // an auth server URL means JSA auth type
			_logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setJSAAuthServerUrl));
		} else {
			_logger.warn(SGSMessages.getString(SGSMessages.JtsRegistration_missingJSAAuthServerUrl));
		}

		String consumerKey = params.get("key");
		String consumerSecret = params.get("secret");
		// Reads the auth type after the possible change above, so an auth server URL in this same
		// request sends key and secret to the JSA client setting; otherwise they become the OAuth
		// consumer pair. Both must be non-empty, and one alone is ignored with a warning.
		if ("authtype.jsa".equals(AppConfiguration.getInstance().getAuthType())) {
            if (consumerKey != null && consumerKey.length() > 0
                    && consumerSecret != null && consumerSecret.length() > 0) {
                AppConfiguration.getInstance().setJSAClientKeySecret(consumerKey,
                        consumerSecret);
                _logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setOauthKey));
            } else {
                _logger.warn(SGSMessages.getString(SGSMessages.JtsRegistration_missingOauthKey));
            }
		} else {
            if (consumerKey != null && consumerKey.length() > 0
                    && consumerSecret != null && consumerSecret.length() > 0) {
                AppConfiguration.getInstance().setOauthConsumerKeySecret(consumerKey,
                        consumerSecret);
                _logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setOauthKey));
            } else {
                _logger.warn(SGSMessages.getString(SGSMessages.JtsRegistration_missingOauthKey));
            }
		}
		
		String discoveryURL = params.get("discoveryService");
		// This URL alone must pass Utils.validateURL; a null or rejected value only produces a
		// warning.
		if (Utils.validateURL(discoveryURL)) {
			AppConfiguration.getInstance().setJts_discovery(discoveryURL);
			_logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setDiscoveryURL, discoveryURL));
		} else {
			_logger.warn(SGSMessages.getString(SGSMessages.JtsRegistration_missingDiscoveryURL));
		}
		
		String jtsRootURL = params.get("rooturl");
        // Only null is rejected here, so an empty rooturl string is stored as given.
        if (jtsRootURL != null) {
            AppConfiguration.getInstance().setJTSRootURL(jtsRootURL);
            _logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setJTSRootURL, jtsRootURL));
        } else {
            _logger.error(SGSMessages.getString(SGSMessages.JtsRegistration_missinJTSRootURL));
        }
        
        // The app root comes from the incoming request, not from params.
        String appRootURl = HttpUtil.getAppRootUrByRequest(request);
        if (appRootURl != null) {
            AppConfiguration.getInstance().setServerRootURL(appRootURl);
            _logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_setAppRootURL, appRootURl));
        } else {
            _logger.error(SGSMessages.getString(SGSMessages.JtsRegistration_missinAppRootURL));
        }
        
        // A failed context update is logged and swallowed so that unloadProperties below still
        // runs.
        try {
            BaseContextBuilder.updateServletContextByJTSRegistration(context);
        } catch (ModelHandleException e) {
            _logger.error(e.getTranslatedExceptionCodeMsg(), e);
        }
		
		AppConfiguration.getInstance().unloadProperties();
		_logger.info(SGSMessages.getString(SGSMessages.JtsRegistration_saveConfigProp));
	}

}
