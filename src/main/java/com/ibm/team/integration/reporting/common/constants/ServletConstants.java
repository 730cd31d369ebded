/*
 * Central store of names that the servlet layer shares. It covers configuration file names and
 * property keys, request and session attribute names, HTTP header names and values, OAuth and
 * session-login parameters, content types, REST paths, JSP locations and role names. Most fields
 * are compile-time constants, but several are non-final statics. Some values are derived from them
 * once, during class initialization in textual order, such as BUILD_CONFIG_FILE_NAME, the two
 * ownership URIs built from GW.getURI(), and the content-type map filled by the static block.
 * Reassigning a non-final field afterwards does not change values already derived from it.
 */
package com.ibm.team.integration.reporting.common.constants;

import com.ibm.team.integration.reporting.common.vocabulary.GW;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServletConstants {

	/**
	 * Feeds OLD_CONFIG_FILE_NAME and OLD_RUNTIME_CONFIG_FILE_NAME, giving
	 * SPARQL_Gateway.properties and SPARQL_Gateway_runtime.properties alongside the current
	 * app.properties and app_runtime.properties.
	 */
	public static final String ORIGINAL_APP_NAME = "SPARQL_Gateway";

	public static final String JAZZ_HOME = "JAZZ_HOME";

	/**
	 * Non-final. BUILD_CONFIG_FILE_NAME copies it at class initialization into
	 * WEB-INF/conf/rs/build_id.properties, so a later reassignment here does not move that path.
	 */
	public static String WEBINF_CONFIG_DIR_NAME = "WEB-INF/conf/rs";

	public static String CONFIG_FILE_NAME = "app.properties";

	public static String OLD_CONFIG_FILE_NAME = ORIGINAL_APP_NAME + ".properties";

	/**
	 * MODEL and MODEL2 hold the same string, model2, so either name gives the same key.
	 */
	public static final String MODEL = "model2";

	public static final String MODEL2 = "model2";
	
	public static final String SERVICE_STORE_KEY = "service_store";

	public static final String APPLETNAME_KEY = "appletName";

	public static final String SERVERNAME_KEY = "serverName";
	
	public static final String FULL_BUILD_VERSION_KEY = "fullBuildVersion";
	
	public final static String	DEFAULT_TDB_DIR_NAME = "db";
	
	public final static String	DEFAULT_METADATA_DIR_NAME = "metadata";

	public final static String	METAMODEL = "metamodel";
	
	public final static String METAMODEL_INFO_FETCH = "metamodelInfoFetch";
	
	public static final String LQE_CAPTURE = "lqeCapture";
	
	public static final String DEBUG_PATH = "debug";
	
	public static final String MESSAGEBUNDLEUTIL_KEY = "messageBundleUtil";

	public static String SERVER_RENAME_MAPPING_EVENT_FILE = ".mappingEvent";

	public static final String LOG_CONFIGURATION_FILE_NAME = "log4j.properties";

	public static String RUNTIME_CONFIG_FILE_NAME = "app_runtime.properties";

	public static String OLD_RUNTIME_CONFIG_FILE_NAME = ORIGINAL_APP_NAME + "_runtime.properties";

	public static String BUILD_CONFIG_FILE_NAME = WEBINF_CONFIG_DIR_NAME + "/build_id.properties";

	/**
	 * A key inside the build properties file, not a file name.
	 */
	public static String BUILD_CONFIG_BUILD_ID_KEY = "buildLabel";

	public static final String CONFIG_LOC_KEY = "configurationLocation";

	public static String USER_ENCODE_KEY = "";

	public static final String USER_ACCOUNT = "userAccount";

	public static final String USER_ACCOUNT_OVERRIDE = "userAccount_override";

	public static final String ERROR_REPORT = "errorReport";

	public static final String DASHBOARD_URL = "dashboardUrl";

	public static final String APP_URL = "appURL";

	/**
	 * Non-final. It is read once to build EVERYONE_OWNERSHIP and
	 * SPARQLStrings.FULL_EVERYONE_OWNERSHIP, and each keeps the value seen when its class was
	 * initialized.
	 */
	public static String SHORT_EVERYONE_OWNERSHIP = "PublicUser";

	public static final String SERVICE_PATH = "service";

	public static String DISPLAY_EVERYONE_OWNERSHIP = "";

	public static String SHORT_APPLICATION_OWNERSHIP = "ApplicationAgent";

	/**
	 * Built from the string returned by GW.getURI() followed by PublicUser, computed once, so
	 * initializing this class calls GW.getURI().
	 */
	public static String EVERYONE_OWNERSHIP = GW.getURI() + SHORT_EVERYONE_OWNERSHIP;

	/**
	 * Built like EVERYONE_OWNERSHIP, with ApplicationAgent as the local name.
	 */
	public static String APPLICATION_OWNERSHIP = GW.getURI() + SHORT_APPLICATION_OWNERSHIP;

	// reserved attribute name for JTS user account id.
	public static final String JTS_ACCOUNT_ID_ATTR = "JTS_ACCOUNT_ID";

	/**
	 * Also one of the three entries of RESERVED_PARANETERS.
	 */
	public static final String BASIC_AUTHENTICATION_ATTR = "basicAuthenticationEnabled";

	// reserved attribute name for csrf key.
	public static final String csrf_ATTR = "csrf_key";

	/**
	 * Upper-case CSRF_KEY, distinct from csrf_ATTR's csrf_key, so the two names are not
	 * interchangeable.
	 */
	public static final String CSRF_KEY = "CSRF_KEY";

	/**
	 * Arrays.asList gives a fixed-size list of three. add or remove throws
	 * UnsupportedOperationException, while set replaces an entry in place.
	 */
	public static List<String> RESERVED_PARANETERS = Arrays.asList(new String[] { "oauth_token", "request_token_secret", BASIC_AUTHENTICATION_ATTR });

	// reserved attribute name for http client when making request to servers.
	public static final String HTTP_CLIENT_PARAM_NAME = "httpClient";

	/**
	 * The header whose expected values are the two strings that follow, authrequired or
	 * authfailed.
	 */
	public static final String X_COM_IBM_TEAM_REPOSITORY_WEB_AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg";

	public static final String X_COM_IBM_TEAM_REPOSITORY_WEB_AUTH_MSG_AUTHREQUIRED = "authrequired";

	public static final String X_COM_IBM_TEAM_REPOSITORY_WEB_AUTH_MSG_AUTHFAILED = "authfailed";

	// keys for reading from property file.
	public static final String OAUTH_ENABLED_ATTR = "oauthEnabled";

	public static final String OAUTH_CONSUMER_KEY_ATTR = "oauth.consumer.key";

	public static final String OAUTH_CONSUMER_SECRET_ATTR = "oauth.consumer.secret";

	public static final String OAUTH_DISCOVERY_URL_ATTR = "oauth.discovery.url";

	public static final String OAUTH_PROVIDER_REQUEST_TOKEN_URL_ATTR = "oauth.provider.request.token.url";

	public static final String OAUTH_PROVIDER_USER_AUTHORIZATION_URL_ATTR = "oauth.provider.user.authorization.url";

	public static final String OAUTH_PROVIDER_ACCESS_TOKEN_URL_ATTR = "oauth.provider.access.token.url";
	
	public static final String OAUTH_PROVIDER_JAUTH_CHECK_AUTH_URI_ATTR = "oauth.provider.jauth.check.url";

	public static final String JTS_DISCOVEY_URL_ATTR = "jts.discovery.url";
	
	
	public static final String AUTHENTICATION_ENABLED = "authenticationEnabled";
	
	public static final String AUTHENTICATION_TYPE = "authenticationType";

	// attributes keys to be returned to client.
	public static final String OAUTH_PROVIDER_OPTION_VAL_BY_DISCOVERY = "ByScr";

	public static final String OAUTH_PROVIDER_OPTION_VAL_BY_ENTER = "ByEnter";
	
	
	/**
	 * Three values sharing the authtype. prefix, so a check on that prefix alone matches all of
	 * them.
	 */
	public static final String AUTHENTICATION_TYPE_JTS = "authtype.jts";
	public static final String AUTHENTICATION_TYPE_JSA = "authtype.jsa";
	public static final String AUTHENTICATION_TYPE_OAUTH = "authtype.oauth";
	
	// jsa
	public static final String JSA_CLIENT_KEY = "jsa.client.key";
	public static final String JSA_CLIENT_SECRET = "jsa.client.secret";
    public static final String JSA_AUTH_SERVER_URL = "jsa.auth.server.url";

	public static final String XFRAME_OPTIONS_SAMEORIGIN = "SAMEORIGIN";

	public static final String EXPORT_SCHEDULE_EMAIL_NOTIFICATION_ENABLED = "export.schedule.email.notification.enabled";

	// //////////////////////////JDBC configuration
	// keys////////////////////////////////
	public static final String DATA_SOURCE_TYPE="dataSourceType";
	public static final String DATA_SOURCE_PASSWORD="dataSourcePassword";
	
	public static final String DB_VENDOR_NAME = "databaseVendorName";

	public static final String DB_SCHEMA_PREFIX = "databaseSchemaPrefix";
	
	public static final String CONFIGURATION_AWARE = "configurationAware";

	public static final String SUPPORT_DB_Derby = "support.db.derby";
	
	/**
	 * All vendor names are lower case, including the db2i and db2z variants, so an exact equals
	 * match needs lower-case input.
	 */
	public static final String DB_VENDOR_DB2 = "db2";
	public static final String DB_VENDOR_DB2i = "db2i";
	public static final String DB_VENDOR_DB2z = "db2z";
	public static final String DB_VENDOR_Derby = "derby";
	public static final String DB_VENDOR_Oracle = "oracle";
	public static final String DB_VENDOR_SqlServer = "sqlserver";

	// ////////////////////////////////////////////////////////////////////////////

	/*
	 * Visibility values.
	 */
	public static final String VISIBILITY_PUBLIC = "public";

	public static final String VISIBILITY_PRIVATE = "private";

	public static final String VISIBILITY_PRIVATE_PUBLISHED = "private-published";

	// //////////////// header keys//////////////////////////
	public static final String AUTH_HEADER_FORMAT = "{0} realm=\"{1}\"";

	public static final String AUTH_BEARER_HEADER_NAME = "Bearer";

	public static final String AUTH_X_JAZZ_SESSION_HEADER_NAME = "X-Jazz-Session";

	public static final String AUTH_BEARER_TOKEN_TYPE = "bearer";

	/**
	 * Same text as AUTH_JAZZ_TOKENTYPE further down.
	 */
	public static final String AUTH_SESSION_TOKEN_TYPE = "urn:jazz:params:oauth:token-type:session";

	public static final String AUTH_GRANT_TYPE_KEY = "grant_type";

	public static final String AUTH_USERNAME_KEY = "username";

	public static final String AUTH_PASSWORD_KEY = "password";

	/**
	 * Same text as AUTH_LOGINPAGE_PARAM_CODE.
	 */
	public static final String AUTH_JAZZ_CODE = "jazz_session_code";

	/**
	 * The two session grant-type URNs differ only in their last segment, session_password versus
	 * session_code.
	 */
	public static final String AUTH_JAZZ_PASSWORD = "urn:jazz:params:oauth:grant-type:session_password";

	public static final String AUTH_JAZZ_AUTH_CODE = "urn:jazz:params:oauth:grant-type:session_code";

	public static final String AUTH_LOGINPAGE_TOKEN_REQUEST_CODE_NAME = "code";

	public static final String AUTH_JAZZ_TOKENTYPE = "urn:jazz:params:oauth:token-type:session";

	// ////////////////context entry key
	public static final String CONTEXT_PROXY_REWRITE = "lqe.request.rewritePattern";

	public static final String CONTEXT_PROXY_OAUTH_CALLBACK = "lqe.request.proxyOAuthCallback";

	// ////////////////json keys//////////////////////////
	public static final String AUTH_USER_JSON_ACCESS_TOKEN = "access_token";

	public static final String AUTH_USER_JSON_ACCESS_TOKEN_TYPE = "token_type";

	public static final String AUTH_USER_JSON_USER_ID = "jazz_subject";

	public static final String AUTH_USER_GROUPS = "jazz_groups";

	/**
	 * A second key for the user id, distinct from jazz_subject.
	 */
	public static final String AUTH_USER_JSON_USER_ID_FR_INTRO_ENDPOINT = "sub";

	public static final String AUTH_USER_JSON_EXPIRATION_DATE = "expiration_date";

	public static final String HTTP_CLIENT_REDIRECT_PARAM_VAL = "http.protocol.handle-redirects";

	public static final String AUTH_LOGINPAGE_PARAM_RESPONSE_TYPE = "response_type";

	public static final String AUTH_LOGINPAGE_PARAM_CLINET_ID = "client_id";

	public static final String AUTH_LOGINPAGE_PARAM_RETURN = "return";

	public static final String AUTH_LOGINPAGE_PARAM_STATE = "state";

	public static final String AUTH_LOGINPAGE_PARAM_CODE = "jazz_session_code";

	public static final String AUTH_LOGINPAGE_PARAM_REDIRECT_URL = "redirect_uri";

	public static final String AUTH_BASIC_HEADER_NAME = "Basic";

	public static final String DS_TYPE_SPARQL_LQE = "ds.sparql.lqe";
	public static final String DS_TYPE_SQL_DW = "ds.sql.dw";
	public static final String DS_TYPE_GREMLIN_LQE = "ds.gremlin.lqe";
	

	public static final String X_JAZZ_CSRF_PREVENT = "X-Jazz-CSRF-Prevent";

	public static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url";

	public static final String GADGET_AUTHORIZATION = "Gadget-Authorization";

	/**
	 * Non-final. access_token_ is itself a prefix of access_token_secret_, so any name starting
	 * with the secret prefix also starts with this one. Code that tells them apart must test the
	 * longer prefix first.
	 */
	public static String ACCESS_TOKEN_HOLDER_NAME_PREFIX = "access_token_";

	public static String ACCESS_TOKEN_SECRET_HOLDER_NAME_PREFIX = "access_token_secret_";

	public static final String COOKIE_HEADER_NAME = "Cookie";

	public static String NON_ACCOUNT_EXIST = "non_account_exist";

	public final static String LOGOUT_URL = "logoutUrl";

	public static final String UTF8_CHARSET = "UTF-8";

	/**
	 * Same text as SPARQL_RESULT_CONTENT_TYPE.
	 */
	public final static String CT_APPLICATION_SPARQL_RESULTS_XML = "application/sparql-results+xml";

	public static final String RDF_CONTENT_TYPE = "application/rdf+xml";

	/**
	 * Carries a charset parameter, so it is not a key of ContentType_TO_RDFDataFormat_Map and a
	 * lookup with it returns null.
	 */
	public static final String RDF_CONTENT_TYPE_WITH_UTF8_CHAR = "application/rdf+xml;charset=UTF-8";

	public static final String DEFAULT_RESPONSE_CONTENTTYPE = RDF_CONTENT_TYPE;

	/**
	 * Non-final. The static block copies its value into the map at class initialization, so
	 * reassigning it later leaves the application/rdf+xml entry as RDF/XML.
	 */
	public static String RDF_DATA_FORMAT = "RDF/XML";

	public static final String JSON_CONTENT_TYPE = "application/json";

	public static final String XML_CONTENT_TYPE = "application/xml";

	public static final String XML_XHTML_CONTENT_TYPE = "application/xhtml+xml";

	public static final String TEXT_HTML_CONTENT_TYPE = "text/html";

	public static final String TURTLE_CONTENT_TYPE = "text/turtle";

	public static final String SPARQL_RESULT_CONTENT_TYPE = "application/sparql-results+xml";
	
	public static final String SPARQL_RESULT_JSON_CONTENT_TYPE = "application/sparql-results+json";

	public static final String GREMLIN_RESULT_CONTENT_TYPE = "application/gremlin-select+xml";
	
	public static final String GREMLIN_RESULT_JSON_CONTENT_TYPE = "application/gremlin-select+json";
	
	public static final String SPARQL_CACHE_CONTROL = "Cache-Control";

	public static final String SPARQL_NO_CACHE = "no-cache";
	
	public static final String CLEAR_CACHE_PARAM = "clearCache";

	/**
	 * The reference is final, but the HashMap itself stays mutable. Lookups are exact and
	 * case-sensitive: text/turtle and application/x-turtle both give TURTLE, while Text/Turtle or
	 * a type with a charset suffix gives null.
	 */
	public final static Map<String, String> ContentType_TO_RDFDataFormat_Map = new HashMap<String, String>();
	static {
		// Five distinct keys are stored; a second put on the same key would silently replace the
		// earlier format.
		ContentType_TO_RDFDataFormat_Map.put("application/ntriples", "N-TRIPLE");
		ContentType_TO_RDFDataFormat_Map.put("application/rdf+xml", RDF_DATA_FORMAT);
		ContentType_TO_RDFDataFormat_Map.put("text/turtle", "TURTLE");
		ContentType_TO_RDFDataFormat_Map.put("application/x-turtle", "TURTLE");
		ContentType_TO_RDFDataFormat_Map.put("application/json", "RDF/JSON");
	};

	// ////////////metadata cache keys///////////////////////////
	public static final String METHOD_ATTR = "method";

	public static final String METADATA_ATTR = "metadata";

	public static final String PARAMETER_KEY_ATTR = "pName";

	public static final String PARAMETER_VAL_ATTR = "pVal";

	public static final String SERVLET_METHOD_GET = "GET";

	public static final String SERVLET_METHOD_POST = "POST";

	public static final String JFS_CONTAINER_SERVLET = "AppContainerServlet";

	// PATH Layers
	public static final int LAYER_ONE = 1;

	public static final int LAYER_TWO = 2;

	public static final int LAYER_THREE = 3;

	public static final int LAYER_FOUR = 4;

	public static final int LAYER_FIVE = 5;

	public static final int LAYER_SIX = 6;

	public static final int LAYER_SEVEN = 7;

	public static final String ROOT_SERVICES_PATH = "rootservices";

	public static final String APPLICATION_ABOUT_PATH = "application-about";

	public static final String JTS_REGISTRATION_PATH = "jts-registration";

	public static final String APP_SERVER_RENAME_STATUS_PATH = "appServerRenameStatus";

	public static final String SETUP_WIZARD_DESCRIPTOR_PATH = "setupWizardDescriptor";

	public static final String RENAME_URL_PROVIDER_PATH = "renameURLProvider";

	public static final String RENAME_VERIFICATION_PATH = "renameVerification";

	public static final String HOME_MENU_PATH = "home-menu";

	/**
	 * Relative path with no leading slash,
	 * service/com.ibm.team.repository.service.internal.ILogoutRestService, joined from
	 * SERVICE_PATH at compile time.
	 */
	public static final String JTS_LOGOUT_PATH = SERVICE_PATH + "/com.ibm.team.repository.service.internal.ILogoutRestService" ;

	public static final String CONSUMER_PARAM = "consumer";

	public static final String EXPIRE_TOKEN_PARAM = "expire-token";
	
	public static final String LOGOUT_PATH = "logout";

	public static final String SETUP_PATH = "setup";

	/**
	 * Ends in roleName=, so the role is appended directly. For example, appending ADMIN_ROLE gives
	 * service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName=JazzAdmins.
	 */
	public static final String ROLE_ASSERTING_SERVICE_URL = SERVICE_PATH + "/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName=";
	
	/**
	 * JSP_PAGES (/WEB-INF/pages/) and JSP_ROOT (/WEB-INF/jsp/) are different directories. Only the
	 * private JSP_ROOT feeds the three page paths below, e.g. /WEB-INF/jsp/error.jspx.
	 */
	public static final String JSP_PAGES = "/WEB-INF/pages/";
	
	private static final String JSP_ROOT = "/WEB-INF/jsp/";

    public static final String ERROR_JSPX = JSP_ROOT + "error.jspx";
    
    public static final String JTS_LOGOUT_JSP = JSP_ROOT + "jts_logout.jsp";
    
    public static final String NEW_LOGOUT_JSP = JSP_ROOT + "logout.jsp";
	
	/**
	 * SUCCESS_JSP and FAILURE_JSP are bare names, succMsg and errMsg, not paths under JSP_ROOT.
	 */
	public static final String SUCCESS_JSP = "succMsg";
	
	public static final String FAILURE_JSP = "errMsg";

	// role name in JTS
	public static final String ADMIN_ROLE = "JazzAdmins";

	public static final String GUEST_ROLE = "JazzGuests";

	public static final String USER_ROLE = "JazzUsers";

	public static final String PROJECT_ADMIN_ROLE = "JazzProjectAdmins";

	/**
	 * Unlike the four role names above, this one has no Jazz prefix.
	 */
	public static final String REPORT_MANAGER_ROLE = "ReportManager";
	
	/**
	 * Relative path joined from SERVICE_PATH at compile time, like JTS_LOGOUT_PATH.
	 */
	public static final String EXTERNAL_USER_REGISTRY_URL = SERVICE_PATH + "/com.ibm.team.repository.service.internal.IExternalUserRegistryRestService/externalUserRegistryConfiguration";

	public static final String IS_NULL = "IS_NULL";

	public static final String IS_NOT_NULL = "IS_NOT_NULL";

	// reports type
	public static final String TYPE_REPORTS = "reports";

	public static final String TYPE_FOLDERS = "folders";

	/**
	 * Non-final. The separator has a space on each side, so joining A and B gives A -- B, and
	 * splitting must use the whole four-character text.
	 */
	public static String PROJECT_AREA_DELIMITER = " -- ";

	/**
	 * These four header names share the X-LQE-Query-Exec- prefix, as does LQE_QUERY_EXEC_TIME
	 * below.
	 */
	public static final String LQE_Invalid_Count_Header = "X-LQE-Query-Exec-Invalid-Count";

	public static final String LQE_Missing_Count_Header = "X-LQE-Query-Exec-Missing-Count";

	public static final String LQE_Skipping_Count_Header = "X-LQE-Query-Exec-Skipped-Count";

	public static final String LQE_Query_Detail_Page_Url_Header = "X-LQE-Query-Exec-Details";

	public static final String Skipped_Resources = "skippingresources";

	public static final String reportid = "reportid";

	public static final String skippingResourcesKey = "srkey";

	/**
	 * X-LQE-Cache-Hit and X-LQE-Load lack the Query-Exec segment, so a prefix check for that
	 * segment misses them.
	 */
	public static final String LQE_CACHE_HIT = "X-LQE-Cache-Hit";
	
	public static final String LQE_LOAD = "X-LQE-Load";

	public static final String LQE_QUERY_EXEC_TIME = "X-LQE-Query-Exec-Time";
	
	public static final String GADGET_SETTINGS_LQE_QUERY_TRACING_PARAM = "lqeQueryTracing";

}
