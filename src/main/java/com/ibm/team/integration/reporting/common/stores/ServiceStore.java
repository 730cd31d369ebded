/*
 * Renders service documents (root services, application about, home menu, server rename status and
 * rename helpers, the scr document and an auth redirect page) by filling named templates from the
 * inherited template group. Each public getter builds a fresh attribute map from its arguments,
 * the AppConfiguration singleton, request-localized SGSMessages strings or ServerRenameStatus,
 * then passes it to getTemplateString, which throws ModelHandleException when no template comes
 * back. Callers get the single instance through getInstance, and loadServiceStore must run before
 * any getter so the template group exists. Apart from that group, the getters keep no state
 * between calls.
 */
package com.ibm.team.integration.reporting.common.stores;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameStatus;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServiceStore extends TemplateStore {
	private static Logger logger = Logger.getLogger(ServiceStore.class.getName());
	public static final String STORE_DIRECTORY = "WEB-INF/servicesStore";
	private static ServiceStore instance = null;
	/**
	 * Fair read/write lock that this class uses only as a monitor object for getInstance; its read
	 * and write locks are never taken here.
	 */
	private static ReadWriteLock _lock = new ReentrantReadWriteLock(true);
	
	private ServiceStore() {
		
	}
	
	/**
	 * Lazily creates the single instance inside a block synchronized on _lock, so concurrent first
	 * calls build it only once.
	 */
	public static ServiceStore getInstance() {
		synchronized (_lock) {
			if(instance == null)
				instance = new ServiceStore();
		}
		return instance;
	}
	
	/**
	 * Points the inherited template group at storeDir under the group name serviceStore; call this
	 * before any getter.
	 */
	public void loadServiceStore(String storeDir) {
		loadTemplateStore("serviceStore", storeDir);
	}
	
	/**
	 * Caller-supplied URLs go in unchanged; only jrsAppRootURL is trimmed, then used for the
	 * widget catalog URL and the OAuth domain.
	 */
	public String getRootServices(String sparqlGatewayRootServicesURL, String jrsAppRootURL, String sparqlGatewayApplicationAboutURL, String serverRenameStatusURL, String logoutURL, String setupWizardDescriptorURL) throws IOException, ModelHandleException {
		if(jrsAppRootURL.endsWith("/"))
			jrsAppRootURL = jrsAppRootURL.substring(0, jrsAppRootURL.length()-1);
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQLGateway_rootservices_URL", sparqlGatewayRootServicesURL);
		attributesMap.put("SPARQLGateway_applicationabout_URL", sparqlGatewayApplicationAboutURL);
		attributesMap.put("SPARQLGateway_ServerRenameStatus_URL", serverRenameStatusURL);
		attributesMap.put("SPARQLGateway_Logout_URL", logoutURL);
		attributesMap.put("SPARQLGateway_SetupWizardDescriptor_URL", setupWizardDescriptorURL);
		
		String widgetCatalogURL = jrsAppRootURL + "/" + "reportdefinition" + "/" + "widget_catalog";
		attributesMap.put("SPARQLGateway_widgetcatalog_URL", widgetCatalogURL);
		String discoveryURL = AppConfiguration.getInstance().getJts_discovery();
		// The short template stays in use unless a JTS discovery URL is configured and OAuth
		// provider properties are found; when discovery is null, no oauthDomain is set at all.
		String rootServiceTemplateName = "rootservices_short";
		if (discoveryURL != null) {
			AuthenticationUtil.OAuthProviderPropertiesRB oauthProvider = AuthenticationUtil.getOAuthProviderProperties(AppConfiguration.getInstance());
			// Discovery is configured but there is no provider: the short template is kept, and
			// only this application's root becomes the OAuth domain.
			if (oauthProvider == null) {
				attributesMap.put("oauthDomain", jrsAppRootURL);
			} else {
				rootServiceTemplateName = "rootservices";
				String jtsServerURL = AppConfiguration.getInstance().getJTSRootURL();
				if (jtsServerURL.endsWith("/"))
					jtsServerURL = jtsServerURL.substring(0, jtsServerURL.length() - 1);
				attributesMap.put("oauthDomain", jrsAppRootURL + "," + jtsServerURL);
				attributesMap.put("oauth_access_token_url", oauthProvider.accessTokenURL);
				attributesMap.put("oauth_request_token_url", oauthProvider.requestTokenURL);
				attributesMap.put("oauth_authorize_url", oauthProvider.userAuthorizationURL);
				attributesMap.put("oauth_request_consumer_url", oauthProvider.requestConsumerKeyUrl);
			}
		}
		return getTemplateString(rootServiceTemplateName, attributesMap);
	}
	
	public String getServerRenameStatus() throws ModelHandleException {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		// Passes the status object itself rather than preformatted strings, so the template reads
		// what it needs from it.
		attributesMap.put("serverRenameStatus", ServerRenameStatus.getInstance());
		return getTemplateString("serverRenameStatus", attributesMap);
	}
	
	public String getRenameURLProvider(String affectedUrlEntries) throws ModelHandleException {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		// affectedUrlEntries is inserted as given, and the context root comes from the configured
		// application URL.
		attributesMap.put("RB_ContextRoot", AppConfiguration.getInstance().getAppURL());
		attributesMap.put("AFFECTED_URLS", affectedUrlEntries);
		return getTemplateString("renameURLProvider", attributesMap);
	}
	
	public String getrenameVerification () throws ModelHandleException{
		String jtsServerURL = AppConfiguration.getInstance().getJTSRootURL();
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQLGateway_ContextRoot", AppConfiguration.getInstance().getAppURL());
		attributesMap.put("JTS_URL", jtsServerURL);
		return getTemplateString("renameVerification", attributesMap);
	}
	
	public String getScr(String appRootUrl) throws ModelHandleException {
		String sparqlGatewayContextRoot = appRootUrl;
		String sparqlGatewayJtsRegistration = "";
		String sparqlGatewayApplicationAboutURL = "";
		String serverRenameStatusURL = "";
		String logoutURL = "";
		String renameURLProviderURL = "";
		String renameVerificationURL = "";
		String homeMenuURL = "";
		// A null root leaves every endpoint as an empty string and the context root null; a
		// malformed root makes URI.create throw IllegalArgumentException.
		if (appRootUrl != null) {
			URI baseUri = URI.create(appRootUrl);
			sparqlGatewayJtsRegistration = baseUri.resolve("jts-registration").toString();
			sparqlGatewayApplicationAboutURL = baseUri.resolve("application-about").toString();
			serverRenameStatusURL = baseUri.resolve("appServerRenameStatus").toString();
			logoutURL = baseUri.resolve("logout").toString();
			renameURLProviderURL = baseUri.resolve("renameURLProvider").toString();
			renameVerificationURL = baseUri.resolve("renameVerification").toString();
			homeMenuURL = baseUri.resolve("home-menu").toString();
		}
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		
		// The trim happens only after the resolves above, so they still see the original trailing
		// slash.
		if (sparqlGatewayContextRoot != null && sparqlGatewayContextRoot.endsWith("/"))
			sparqlGatewayContextRoot = sparqlGatewayContextRoot.substring(0, sparqlGatewayContextRoot.length() - 1);
		attributesMap.put("SPARQLGateway_jtsRegistration", sparqlGatewayJtsRegistration);
		attributesMap.put("SPARQLGateway_ContextRoot", sparqlGatewayContextRoot);
		attributesMap.put("SPARQLGateway_applicationabout_URL", sparqlGatewayApplicationAboutURL);
		attributesMap.put("SPARQLGateway_ServerRenameStatus_URL", serverRenameStatusURL);
		attributesMap.put("SPARQLGateway_Logout_URL", logoutURL);
		attributesMap.put("SPARQLGateway_RenameURLProvider_URL", renameURLProviderURL);
		attributesMap.put("SPARQLGateway_RenameVerification_URL", renameVerificationURL);
		attributesMap.put("SPARQLGateway_homeMenu_URL", homeMenuURL);
		return getTemplateString("scr", attributesMap);
	}
	
	/**
	 * Display strings are localized for this request, and the instance name may come from the JTS
	 * registration list (see getInstanceName).
	 */
	public String getApplicationAbout(String sparqlGatewayApplicationAboutURL, String sparqlGatewayVersion, HttpServletRequest request) throws ModelHandleException {
		AppConfiguration config = AppConfiguration.getInstance();
		String appURL = config.getAppURL();
		String instanceName = getInstanceName(request);
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		// An exact, case-sensitive match on the configured app name selects the gateway display
		// name; any other app gets the product short name, which also fills SG_PROD_SHORTNAME.
		if ("SPARQL_Gateway".equals(config.getAppName())) {
			attributesMap.put("SG_NAME", SGSMessages.getClientString( "WebUI_SPARQL_Gateway", request ));
		} else {
			attributesMap.put("SG_NAME", SGSMessages.getClientString( "WebUI_Prod_ShortName", request ));
		}
		attributesMap.put("SG_INSTANCE", instanceName);
		attributesMap.put("SG_DES", SGSMessages.getClientString( "WebUI_App_Description", request ));
		attributesMap.put("SPARQLGateway_applicationabout_URL", sparqlGatewayApplicationAboutURL);
		attributesMap.put("SAPARQLGateway_version", sparqlGatewayVersion);
		attributesMap.put("SG_PRODNAME", SGSMessages.getClientString( "WebUI_Prod_Name", request ));
		attributesMap.put("SG_PROD_SHORTNAME", SGSMessages.getClientString( "WebUI_Prod_ShortName", request));
		attributesMap.put("SG_PRODNAME_ABBR", SGSMessages.getClientString( "WebUI_Prod_Abbreviation" , request));
		attributesMap.put("JRS_Reports_Icon", appURL + "graphics/ReportBuilder.png");
		return getTemplateString("application-about", attributesMap);		
	}
	
	public String getHomeMenu(HttpServletRequest request) throws ModelHandleException {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
        String appURL = AppConfiguration.getInstance().getAppURL();
        String reportsURL = appURL + "reports";
		attributesMap.put("JRS_Reports_URL", reportsURL);
		attributesMap.put("JRS_Reports_Title", SGSMessages.getClientString(SGSMessages.WebUI_ReportDefinitions, request));
		attributesMap.put("JRS_Reports_Icon", appURL + "graphics/ReportBuilder.png");
		return getTemplateString("home-menu", attributesMap);
	}
	
	/**
	 * Every argument goes into the page unchanged under its upper-case key, and this method does
	 * no encoding of its own.
	 */
	public String getAuthRedirectHtml(String appName, String action, String clientID, 
			String state, String redirectURL, String code) throws ModelHandleException {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("APP_NAME", appName);
		attributesMap.put("ACTION", action);
		attributesMap.put("CLIENT_ID", clientID);
		attributesMap.put("STATE", state);
		attributesMap.put("REDIRECT_URL", redirectURL);
		attributesMap.put("CODE", code);
		return getTemplateString("authRedirectHtml", attributesMap);
	}
	
	/**
	 * The name defaults to a slash plus the configured app name, e.g. /rs, and switches to the
	 * title registered under appURL + "rootservices" when the discovery lookup returns a non-empty
	 * one.
	 */
	public String getInstanceName(HttpServletRequest request) {
		AppConfiguration config = AppConfiguration.getInstance();
		String appURL = config.getAppURL();
		String instanceName = '/'+ config.getAppName();
		String jtsDiscoveryURL = config.getJts_discovery();
		Map<String, String> appRootServices = AppUtils.getRegisteredApplications(request, jtsDiscoveryURL);
		// A null map, or a missing or empty title, keeps the default.
		if (appRootServices != null) {
			String appTitle = appRootServices.get(appURL + "rootservices");
			if (appTitle != null && appTitle.length() > 0)
				instanceName = appTitle;
		}
		return instanceName;
	}
	
}
