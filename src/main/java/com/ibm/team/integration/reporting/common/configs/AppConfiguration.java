/*
 * Holds the application's settings in one shared Properties store, filled from a file by
 * loadProperties and written back by unloadProperties, with typed getters that apply defaults and
 * range rules. Callers reach the single instance through getInstance. Two monitors guard it: the
 * _lock object serialises instance creation and file reads and writes, and configProps guards the
 * getters and setters. The OAuth and JSA secrets live decoded in memory and are encoded only in
 * the copy written to disk. Setters other than setEndPointNameChangeStatus change memory only, so
 * a change reaches the file only when unloadProperties runs. processServerRename backs up the
 * file, rewrites URLs in the stored values, then adjusts the server root URL and application name
 * for each mapping pair.
 */
package com.ibm.team.integration.reporting.common.configs;

import com.ibm.team.integration.reporting.common.auth.IAuthInfoProvider;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.schedule.ScheduleRunInformer;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameConfig;
import com.ibm.team.integration.reporting.common.serverrename.UrlPrefixMap;
import com.ibm.team.integration.reporting.common.utils.PasswordUtils;
import com.ibm.team.integration.reporting.common.utils.PasswordUtils.EncryptionAlgorithm;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Supplies the IAuthInfoProvider settings through getOauthConsumerPoperties, getJts_discovery,
 * isAuthenticationEnabled and getAuthType, all read from configProps.
 */
public class AppConfiguration implements IAuthInfoProvider
{
	public static final String APPNAME_KEY="appName";
	public static final String PRIMARY_DATASOURCE_KEY="primarydatasource";
	public static final String ENABLE_QUERY_EDITING = "support.query.editing";
	public static final String ENABLE_JAVASCRIPT_DEBUG = "enable.javascript.debug";
	public static final String APPLICATION_X_FRAME_OPTIONS = "application.X-Frame-Options";
	public static final String MODULES_X_FRAME_OPTIONS = "modules.X-Frame-Options";
	public static final String SOFT_DELETE_VISIBLE = "soft.delete.visible";
	public static final String IMPORT_OOTB_REQUIRED = "import.ootb.required";
	public static final String IMPORT_OOTB_ON_STARTUP = "import.ootb.on.startup";
	public static final String LOCALE_OVERRIDE = "locale.override";
	public static final String Show_Design_Manager_Preview = "designManagerPreview.show";
	public static final String JTS_ROOT_URL_KEY = "jts.rootUrl";
	public static final String SERVER_ROOT_URL_KEY = "server.root.url";
	public static final String DBLOCATION_KEY = "DBLocation";
	public static final String METADATALOCATION_KEY = "MetaDataLocation";
	public static final String LAST_SERVERRENAME_EVENT_ID = "lastServerRenameEventID";
	public static final String ENDPOINT_ADMIN_USERS = "endpointAdminUsers";
	public static final String SHOW_LOCAL_CONFIGS = "show.local.configs";
	private static final String QUERY_RESULTS_LIMIT = "query.results.limit";
	private static final String QUERY_RESULTS_EXCEL_LIMIT = "query.results.excel.limit";
	/**
	 * Used when query.results.limit is unset, empty or 0; negative values map to -1 instead.
	 */
	private static final int DEFAULT_QUERY_RESULTS_LIMIT = 5000;
	private static final int DEFAULT_QUERY_RESULTS_EXCEL_LIMIT = 20000;
	private static final String QUERY_RESULTS_TIMEOUT = "query.results.cache.timeout";
	private static final String QUERY_RESULTS_TIMEOUT_LQE = "query.results.lqe.timeout";
	private static final String QUERY_RESULTS_TIMEOUT_DW = "query.results.dw.timeout";
	private static final String QUERY_RESULTS_TIMEOUT_CONFIG = "query.results.config.picker.timeout";
	private static final int DEFAULT_QUERY_RESULTS_TIMEOUT_LQE = 30;
	private static final int DEFAULT_QUERY_RESULTS_TIMEOUT_DW = 300;
	/**
	 * 30 * 60 = 1800, used when the config picker timeout is unset or negative.
	 */
	private static final int DEFAULT_QUERY_RESULTS_TIMEOUT_CONFIG = 30 * 60;
	private static final String QUERY_RESULTS_MEMORY_CACHE = "query.results.memory.caching";
	private static final String QUERY_SIZE_LIMIT = "query.size.limit";
	private static final int DEFAULT_QUERY_SIZE_LIMIT = 50000;
	private static final String LQE_READ_TIMEOUT = "lqe.read.timeout";
	private static final int DEFAULT_LQE_READ_TIMEOUT = 600;
	private static final String ENABLE_LQE_QUERY_TRACING_FEATURE = "enable.lqe.data.completeness.check.feature";		
	public static final String ENUMERATION_RESULTS_LIMIT = "enumeration.results.limit";
	public static final int DEFAULT_ENUMERATION_RESULTS_LIMIT = 1500;
	public static final String HTTP_MAX_CONN_ROUTE = "http.max.connections.route";
	public static final int DEFAULT_HTTP_MAX_CONN_ROUTE = 250;
	public static final String HTTP_MAX_CONN_TOTAL = "http.max.connections.total";
	public static final int DEFAULT_HTTP_MAX_CONN_TOTAL = 500;
	public static final String HTTPS_CLIENT_CERT_ENABLED = "https.client_cert.enabled";
	public static final String JDBC_MAX_CONN_DW = "jdbc.max.connections.dw";
	public static final int DEFAULT_JDBC_MAX_CONN_DW = 250;
	public static final String SHOW_DM_TYPES = "show.dm.types";
	public static final String JENA_TDB_DIRECT_FILE_MODE = "jena.tdb.direct.file.mode";	public static final String JENA_TDB_BACKUP_INTERVAL = "jena.tdb.backup.interval";
	public static final String JENA_TDB_BACKUP_LAST_DATE = "jena.tdb.backup.last.date";
	private static final String  USER_ACCOUNT_CACHE_TIMEOUT = "user.account.cache.timeout";
	/**
	 * Used when user.account.cache.timeout is unset, empty or not positive.
	 */
	private static final long DEFAULT_USER_ACCOPUNT_CACHE_TIMEOUT = 300;
	private static final String  DISABLE_SECURE_COOKIES = "disable_secure_cookies";
	private static final String  DB_OVERRIDE_VERSION_CHECK = "com.ibm.team.datawarehouse.db.override.versioncheck";	
	public static final String ENDPOINT_RENAME_STATUS="com.ibm.team.endpoint.rename";
	
	private static final String OVERRIDE_QB_GENERATION = "override.qb.sparql.generator"; 

	private static final String CONFIG_DS_QUERY_MAP = "config.datasource.query.map"; 
	
	/**
	 * Returned by getJTSRootURL when jts.rootUrl is unset or empty. Unlike configured values it
	 * gets no trailing slash, and hasDefaultJTSRootURL compares against it by prefix.
	 */
	private static final String DEFAULT_JTS_ROOT_URL = "https://localhost:9443/jts";

	// Time at which the metamodel is refreshed automatically
	public static final String METAMODEL_AUTOREFRESH__TIME = "metamodel.autorefresh.time";
	
	// Interval in minutes between automatic metamodel refreshes
	public static final String METAMODEL_AUTOREFRESH__REPEAT_IN_MINUTES = "metamodel.autorefresh.repeat.inminutes";
	
	// Specify the default path or location for storing exported reports
	private static final String EXPORT_RESULT_DEFAULT_DIR = "export.result.default.dir";

	// Specify the number of Scheduled Report runs allowed concurrently. 
	private static final String CONCURRENT_SCHEDULE_RUN_LIMIT = "concurrent.schedule.run.limit";
	/**
	 * Used when the limit is unset, empty or not positive; the property is read afresh on each
	 * call.
	 */
	private static final int DEFAULT_CONCURRENT_SCHEDULE_RUN_LIMIT = 10;

	private static final String LARGE_PROJECT_QUERY_OPTIMIZATION = "large.project.query.optimization";
	
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static AppConfiguration instance = null;
	/**
	 * Used only as a plain synchronized monitor, not through its read or write locks; it
	 * serialises instance creation and every read or write of the properties file.
	 */
	private static ReadWriteLock _lock = new ReentrantReadWriteLock(true);
	/**
	 * Single store for all settings; the getters and setters synchronize on this object before
	 * touching it.
	 */
	private final Properties configProps;

	private static final Log _logger = LogFactory.getLog(AppConfiguration.class.getName());
	/**
	 * Null until setServletContext is called.
	 */
	private ServletContext servletContext = null;
	/**
	 * Path given to loadProperties; unloadProperties and backupProperties write to it, so they
	 * need loadProperties to have run first.
	 */
	private String configFile;
	private File appConfigFolder = null;
	/**
	 * Per-thread slots: each thread reads back only the servlet or REST service it stored itself,
	 * and null if it never stored one.
	 */
	private ThreadLocal<HttpServlet> servletThreadLocal = new ThreadLocal<HttpServlet>();
	private ThreadLocal<BaseRestService> restServiceThreadLocal = new ThreadLocal<BaseRestService>();
	/**
	 * Lazily parsed cache of endpointAdminUsers; null means not yet parsed. clearAllProperties
	 * resets it and setAdminUsers replaces it.
	 */
	private Set<String> adminUsers = null;
	// object to inform listeners when a schedule run has finished
	private ScheduleRunInformer informer = new ScheduleRunInformer();
	/**
	 * Cached values where 0 means not yet read. Once filled, the getter does not re-read the
	 * property, so setRawProperty or a later loadProperties leaves the cache in place; only
	 * setQueryResultsLimits and setQuerySizeLimits update their caches.
	 */
	private int queryResultsLimit = 0;
	private int queryResultsExcelLimit = 0;
	/**
	 * Timeout caches use -1 for not yet read, because 0 is a valid stored timeout that
	 * getQueryResultsTimeout keeps.
	 */
	private int queryResultsTimeoutLQE = -1;
	private int queryResultsTimeoutDW = -1;
	private int queryResultsTimeoutConfig = -1;
	private long userAccountTimeout = 0;
	private int enumerationResultsLimit = 0; // default is DEFAULT_ENUMERATION_RESULTS_LIMIT
	private int querySizeLimit = 0;
	private long lqeReadTimeout = 0;

	private AppConfiguration()
	{
		configProps = new Properties();
	}

	public static AppConfiguration getInstance() {
		synchronized (_lock)
		{
			// Checked inside the monitor, so concurrent first calls still create only one
			// instance.
			if (instance == null)
				instance = new AppConfiguration();
		}
		return instance;
	}
	
	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}
	
	public File getAppConfigFolder()
	{
		return appConfigFolder;
	}

	public void setAppConfigFolder(File appConfigLocation)
	{
		// Only the first non-null folder is kept; later calls are ignored.
		if (appConfigFolder == null && appConfigLocation != null)
			appConfigFolder = appConfigLocation;
	}

	public HttpServlet getServlet()
	{
		return servletThreadLocal.get();
	}	
	
	public void setServlet(HttpServlet servlet)
	{
		servletThreadLocal.set(servlet);
	}

	public BaseRestService getRestService()
	{
		return restServiceThreadLocal.get();
	}	
	
	public void setRestService(BaseRestService restService)
	{
		restServiceThreadLocal.set(restService);
	}
	
	/**
	 * Keys whose values are stored encoded on disk and decoded in memory; loadProperties decodes
	 * them and encodedProperties encodes them for every write.
	 */
	private static final String[] propertiesToEncrypt = {
		"oauth.consumer.key", // oauth
		"oauth.consumer.secret",
		"jsa.client.key", // jsa
		"jsa.client.secret",
	};

	/**
	 * Loads the file into configProps, overwriting the keys it contains and keeping any other keys
	 * already present, and remembers the path for later writes. An IOException from opening or
	 * reading propagates after the stream is closed.
	 */
	public void loadProperties(String configFile) throws IOException {
		synchronized (_lock) 
		{
			this.configFile = configFile;
			FileInputStream in = null;
			try 
			{
				in = new FileInputStream(configFile);
				configProps.load(in);
			}
			finally
			{
				if (in != null)
					in.close();
			}
			
			// Ends up holding the algorithm of the last encoded secret found, and stays None when
			// no secret is encoded.
			EncryptionAlgorithm encryptionLevel = EncryptionAlgorithm.None;
			// decode any encoded properties
			for (String key : propertiesToEncrypt) {
				String property = configProps.getProperty(key);
				if (property == null)
					continue;
				// Plain values are left as they are; only encoded ones are replaced by their
				// decoded text.
				EncryptionAlgorithm valueEncryption = PasswordUtils.isEncoded(property);
				if (valueEncryption == EncryptionAlgorithm.None)
					continue;
				
				configProps.put(key, PasswordUtils.decodeValue(property));
				encryptionLevel = valueEncryption;
			}
			
			// Changed the encryption level	
			if(encryptionLevel != PasswordUtils.currentEncryption){
				unloadProperties();
			} 

		}
	}

	/**
	 * Empties the in-memory store and drops the admin cache so the next getAdminUsers re-parses;
	 * the other cached limits keep their values and the file is not touched.
	 */
	public void clearAllProperties() 
	{
		synchronized (configProps) 
		{
			configProps.clear();
			adminUsers = null;
		}
	}

	/**
	 * Overwrites configFile with an encoded copy of configProps, with an empty header comment;
	 * needs configFile set by loadProperties.
	 */
	public void unloadProperties() throws IOException{
		synchronized (_lock) 
		{
			FileOutputStream out = null;
			try 
			{
				 out = new FileOutputStream(configFile);

				 encodedProperties().store(out, "");
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
	}

	public String getJSAAuthServerUrl() {
		String jsaAuthServerURL = null;
		synchronized (configProps) 
		{
			jsaAuthServerURL = configProps.getProperty("jsa.auth.server.url");
		}
		// Returns null when the URL is unset or Utils.validateURL rejects it.
		if(! Utils.validateURL(jsaAuthServerURL))
			return null;
		   
		return jsaAuthServerURL;
	}	

	/**
	 * No validation on write; getJSAAuthServerUrl validates when reading.
	 */
	public void setJSAAuthServerUrl(String authServerUrl) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("jsa.auth.server.url", authServerUrl);
		}
	}	

	/**
	 * Values are held as given in memory and encoded only in the written copy.
	 */
	public void setOauthConsumerKeySecret(String consumer_key, String consumer_secret) {
		synchronized (configProps) 
		{
			configProps.setProperty("oauth.consumer.key",consumer_key);
			configProps.setProperty("oauth.consumer.secret", consumer_secret);
		}
	}

	public void setJSAClientKeySecret(String client_key, String client_secret) {
		synchronized (configProps) 
		{
			configProps.setProperty("jsa.client.key",client_key);
			configProps.setProperty("jsa.client.secret", client_secret);
		}
	}
	

	@Override
	public OAuthConsumerProperties getOauthConsumerPoperties() {
		String oAuth_consumer_key = null;
		String oAuth_consumer_secret = null;
		
		synchronized (configProps) 
		{
			oAuth_consumer_key = configProps.getProperty("oauth.consumer.key");
			oAuth_consumer_secret = configProps.getProperty("oauth.consumer.secret");
		}
		// Returns null unless both key and secret are non-empty, so callers can treat null as
		// OAuth not configured.
		if( oAuth_consumer_key == null || oAuth_consumer_key.length() <=0 ||
				oAuth_consumer_secret == null || oAuth_consumer_secret.length() <=0 )
			return null;
		return new OAuthConsumerProperties(oAuth_consumer_key, oAuth_consumer_secret);
	}	 
	

	@Override
	public String getJts_discovery() {
		
		String discoveryURL = null;
		synchronized (configProps) 
		{
			discoveryURL = configProps.getProperty("jts.discovery.url");
		}
		if(! Utils.validateURL(discoveryURL))
			return null;
		return discoveryURL;
	}

	public void setJts_discovery(String jts_discovery_url) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("jts.discovery.url", jts_discovery_url);
		}
	}

	@Override
	public boolean isAuthenticationEnabled() {
		boolean authenticationEnabled = false;
		synchronized (configProps) 
		{
			// Only the text true, in any case, enables authentication; unset means disabled.
			authenticationEnabled = Boolean.parseBoolean(configProps.getProperty("authenticationEnabled"));
		}
		return authenticationEnabled;
	}

	public void setAuthenticationEnabled(String authenticationEnabled) {
		synchronized (configProps) 
		{
			configProps.setProperty("authenticationEnabled", authenticationEnabled);
		}
	}
	
	public void setAuthType(String authType) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("authenticationType", authType);
		}
	}

	@Override
	public String getAuthType() {
		// Returns an empty string when authentication is off, and authtype.jts when it is on but
		// no type is set.
		if(! isAuthenticationEnabled())
			return "";
		
		synchronized (configProps) 
		{
			String authType = configProps.getProperty("authenticationType");
			if(authType == null || authType.isEmpty())
				authType = "authtype.jts";
	
			return authType;
		}
	}

	public String getApplicationXFrameOptions() {
		synchronized (configProps) 
	    {
			String xframeOptions = configProps.getProperty(APPLICATION_X_FRAME_OPTIONS);
			// Falls back to SAMEORIGIN when unset or whitespace only; any other value is returned
			// untrimmed.
			if (xframeOptions == null || xframeOptions.trim().isEmpty())
			{
				xframeOptions = "SAMEORIGIN";
			}
			return xframeOptions;
	    }
	}
	
	public String getModulesXFrameOptions() {
		synchronized (configProps) 
	    {
			String xframeOptions = configProps.getProperty(MODULES_X_FRAME_OPTIONS);
			// Unlike the application setting, blank or unset yields null rather than a default.
			if (xframeOptions == null || xframeOptions.trim().isEmpty())
			{
				xframeOptions = null;
			}
			return xframeOptions;
	    }
	}

	public String getOverriddenLocale()
	{
		synchronized (configProps) {
			// Returns null only when the key is absent; an empty value comes back as an empty
			// string.
			if (configProps.containsKey(LOCALE_OVERRIDE)) {
				return configProps.getProperty(LOCALE_OVERRIDE);
			} else
				return null;
		}
	}
	
	/**
	 * Tells which query generator to use; defaults to true when the property is not set.
	 */
	public boolean overrideQbGenerator()
	{
		boolean useOldGenerator = true;
		synchronized (configProps) 
		{
			String propertySet = configProps.getProperty(OVERRIDE_QB_GENERATION);
			// An empty value counts as unset and keeps true; any text other than true, in any
			// case, gives false.
			if (propertySet != null && propertySet.length() > 0)
			{
				useOldGenerator = Boolean.parseBoolean(propertySet);
			}
		}
		return useOldGenerator;
	}

	public boolean isJavscriptDebug() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(ENABLE_JAVASCRIPT_DEBUG));
		}
	}
	
	public boolean isLQEQueryTracingFeatureEnabled() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(ENABLE_LQE_QUERY_TRACING_FEATURE));
		}
	}

	public boolean isDerbyDbSupported() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty("support.db.derby"));
		}
	}
	
	public String getJSAClientKey() {
		synchronized (configProps) 
		{
			return configProps.getProperty("jsa.client.key");
		}
	}
	
	public String getJSAClientSecret() {
		synchronized (configProps) 
		{
			return configProps.getProperty("jsa.client.secret");
		}
	}

	/**
	 * The schedule informer will notify registered listeners when
	 * a schedule run has completed.
	 */
	public ScheduleRunInformer getScheduleInformer()
	{
		return informer;
	}
	
	/**
	 * The default path or directory for storing exported reports or results
	 */
	public String getExportResultDefaultDirectory() {
		synchronized (configProps) 
		{
			return configProps.getProperty(EXPORT_RESULT_DEFAULT_DIR);
		}
	}

	/**
	 * Not cached. Unset, empty or not positive gives 10, e.g. 0 gives 10; a non-numeric value
	 * throws NumberFormatException.
	 */
	public int getConcurrentScheduleRunLimit() {
		synchronized (configProps) 
		{
			String valueStr = configProps.getProperty(CONCURRENT_SCHEDULE_RUN_LIMIT);
			if (valueStr == null || valueStr.length() == 0)
			{
				return DEFAULT_CONCURRENT_SCHEDULE_RUN_LIMIT;
			}
			int value = Integer.parseInt(valueStr);
			if (value <= 0)
			{
				return DEFAULT_CONCURRENT_SCHEDULE_RUN_LIMIT;
			}
			return value;
		}	
	}

	/**
	 * Get property value as is. If it is not set, this may return null.
	 */
	public String getRawProperty(String propertyName)
	{
		synchronized (configProps) 
		{
			return configProps.getProperty(propertyName);
		}
	}
	
	/**
	 * Returns a snapshot copy taken under the monitor, so callers may iterate or change it without
	 * affecting configProps; the secret values in it are decoded.
	 */
	public Properties getRawProperties()
	{
		synchronized (configProps) 
		{
			Properties properties = new Properties();
			for (Map.Entry<?, ?> entry : configProps.entrySet()) {
				properties.put(entry.getKey(), entry.getValue());
			}
			return properties;
		}
	}
	
	/**
	 * Writes straight into the store without updating any cached limit or the admin cache, and
	 * without saving the file.
	 */
	public void setRawProperty(String propertyName, String propertyValue)
	{
		synchronized (configProps) 
		{
			configProps.put(propertyName, propertyValue);
		}
	}
	
	public String getServerRootURL() 
	{
		String serverRootURL = null;
		synchronized (configProps) 
		{
			serverRootURL = configProps.getProperty(SERVER_ROOT_URL_KEY);
		}
		if (serverRootURL == null || serverRootURL.length() <= 0 )
			return null;
		
		if (serverRootURL.endsWith("/"))
			return serverRootURL;
		
		return serverRootURL.concat("/");
	}
	
	public void setServerRootURL(String serverName) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("server.root.url", serverName);
		}
	}
	
	public String getAppURL() {
		
		String serverName = getServerRootURL();
		if(! Utils.validateURL(serverName))
			return null;
		return serverName + getAppName() + '/';
	}
	
	public String getDBLocation() 
	{
		synchronized (configProps) 
		{
			String db_location = configProps.getProperty(DBLOCATION_KEY);
			// Surrounding whitespace is trimmed from the stored location.
			return db_location != null ? db_location.trim() : null;
		}
	}
	
	public void setDBLocation(String dbLocation) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("DBLocation", dbLocation);
		}
	}

	public String getMetadataLocation() {
		synchronized (configProps) 
		{
			return configProps.getProperty(METADATALOCATION_KEY);
		}
	}
	
	public void setMetadataLocation(String metadataLocation) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty("MetaDataLocation", metadataLocation);
		}
	}
	
	public String getAppName() {
		synchronized (configProps) 
		{
			return configProps.getProperty(APPNAME_KEY);
		}
	}
	
	public void setAppName(String appName) {
		synchronized (configProps) 
		{
			configProps.setProperty(APPNAME_KEY, appName);
		}
	}
	
	public String getPrimaryDataSource() {
		synchronized (configProps) 
		{
			return configProps.getProperty(PRIMARY_DATASOURCE_KEY);
		}
	}
	
	public void setPrimaryDataSource(String defaultDataSource) {
		synchronized (configProps) 
		{
			configProps.setProperty(PRIMARY_DATASOURCE_KEY, defaultDataSource);
		}
	}
	
	public boolean shouldAllowQueryEditing() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(ENABLE_QUERY_EDITING));
		}
	}

	public boolean softDeleteRecordsAreVisible() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(SOFT_DELETE_VISIBLE));
		}
	}

	/**
	 * Cached on first success: unset, empty or not positive gives 1500, e.g. -5 gives 1500. A
	 * non-numeric value throws before assignment and leaves the cache at 0, so the next call tries
	 * again. The inner synchronized re-enters the monitor already held.
	 */
	public int getEnumerationResultsLimit()
	{
		synchronized (configProps) 
		{
			if (enumerationResultsLimit == 0)
			{
				String value = null;
				synchronized (configProps) 
				{
					value = configProps.getProperty(ENUMERATION_RESULTS_LIMIT);
					if( value == null || value.length() == 0 )
					{
						enumerationResultsLimit = DEFAULT_ENUMERATION_RESULTS_LIMIT;
					}
					else
					{
						enumerationResultsLimit = Integer.parseInt(value);
						if(enumerationResultsLimit <= 0)
						{
							enumerationResultsLimit = DEFAULT_ENUMERATION_RESULTS_LIMIT;
						}
					}
				}
			}
			return enumerationResultsLimit;
		}
	}
	
	public int getMaxHttpConnectionsPerRoute()
	{
		return getMaxConnections(HTTP_MAX_CONN_ROUTE, DEFAULT_HTTP_MAX_CONN_ROUTE);
	}
	
	public int getMaxHttpConnectionsTotal()
	{
		return getMaxConnections(HTTP_MAX_CONN_TOTAL, DEFAULT_HTTP_MAX_CONN_TOTAL);
	}
	
	public int getMaxJdbcConnectionsPerDW()
	{
		return getMaxConnections(JDBC_MAX_CONN_DW, DEFAULT_JDBC_MAX_CONN_DW);
	}

	/**
	 * Shared by the three connection getters and not cached: a positive value wins, zero or
	 * negative falls back to the default, e.g. http.max.connections.total=0 gives 500. A
	 * non-numeric value throws NumberFormatException.
	 */
	private int getMaxConnections(String propertyName, int defaultPropertyValue)
	{
		int maxConnections = defaultPropertyValue;
		synchronized (configProps) {
			String value = configProps.getProperty(propertyName);
			if (value != null && value.length() > 0) {
				int maxValue = Integer.parseInt(value);
				if (maxValue > 0) {
					maxConnections = maxValue;	
				}
			}
		}
		
		return maxConnections;
	}
	
	public boolean importOOTBReportsRequired() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(IMPORT_OOTB_REQUIRED));
		}
	}
	
	public void setImportOOTBReportsRequired(boolean importOOTBRequired) {
		synchronized (configProps) 
		{
			configProps.setProperty(IMPORT_OOTB_REQUIRED, Boolean.toString(importOOTBRequired));
		}
	}
	
	public boolean showLocalConfigs() {
		synchronized (configProps)
		{
			return Boolean.parseBoolean(configProps.getProperty(SHOW_LOCAL_CONFIGS));
		}
	}
	
	public boolean showDesignManagerPreview() {
		synchronized (configProps)
		{
			return Boolean.parseBoolean(configProps.getProperty(Show_Design_Manager_Preview));
		}
	}
	

	public boolean importOOTBReportsOnStartup() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(IMPORT_OOTB_ON_STARTUP));
		}
	}
	
	public void setImportOOTBReportsOnStartup(boolean importOOTBReportsOnStartup) {
		synchronized (configProps) 
		{
			configProps.setProperty(IMPORT_OOTB_ON_STARTUP, Boolean.toString(importOOTBReportsOnStartup));
		}
	}

	/**
	 * Matches the last path segment of the URL-decoded user URL against the admin set, e.g.
	 * .../users/bob matches an entry bob. A null URL gives false, and a URL with no slash is
	 * compared whole.
	 */
	public boolean isAdminUser(String userURL)
	{
		Set<String> set = getAdminUsers();

		if(userURL == null)
			return false;

		try
		{
			// If decoding fails the undecoded string is used.
			userURL = URLDecoder.decode(userURL, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			// ignore
		}

		int ix = userURL.lastIndexOf("/");
		// With ix at -1 this only rejects an empty string; a URL ending in a slash yields an empty
		// id.
		if(ix < 0 && userURL.length() <= ix +1)
		{
			return false;
		}

		String ownerId = userURL.substring(ix + 1);
		if(set.contains(ownerId))
			return true;

		return false;
	}
	
	/**
	 * Parses endpointAdminUsers once, splitting on commas and trimming each name, e.g. "alice,
	 * bob" gives {alice, bob}. Every return is a fresh copy, so callers can change it without
	 * touching the cache.
	 */
	public Set<String> getAdminUsers()
	{
		if (adminUsers == null)
		{
			adminUsers = new HashSet<String>();
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(ENDPOINT_ADMIN_USERS);
			}
			// The empty set stays cached, so a missing or empty property is not read again until
			// clearAllProperties resets the cache.
			if( value == null || value.isEmpty())
				return new HashSet<String>(adminUsers);

			String[] users = value.split(",");
			if( users == null)
				return new HashSet<String>(adminUsers);

			for(String user : users)
				adminUsers.add(user.trim());
		}

		Set<String> copy = new HashSet<String>(adminUsers);
		return copy;
	}
	
	/**
	 * Joins names with ", ", which getAdminUsers trims back when parsing, and replaces the cache
	 * with the given names. Changes memory only.
	 */
	public void setAdminUsers(Set<String> users) throws IOException
	{
		StringBuilder buf = new StringBuilder();
		for(String user : users)
		{
			if(buf.length() > 0)
				buf.append(", ");
			
			buf.append(user);
		}
		
		String value = buf.toString();

		synchronized (configProps) 
		{
			configProps.setProperty(ENDPOINT_ADMIN_USERS, value);
			adminUsers = new HashSet<String>();
			adminUsers.addAll(users);
		}
	}
	
	/**
	 * Adds the last path segment of the URL as given, without the URL decoding isAdminUser
	 * applies, and rewrites the list only when the id is new.
	 */
	public void addAdminUser(String userURL) throws IOException
	{
		if(userURL == null)
			return;

		int ix = userURL.lastIndexOf("/");
		if(ix < 0 && userURL.length() <= ix +1)
		{
			return;
		}

		// getAdminUsers returns a copy, so adding to it changes nothing until setAdminUsers stores
		// it.
		Set<String> admins = getAdminUsers();

		String ownerId = userURL.substring(ix + 1);
		if(admins.contains(ownerId) == false)
		{
			admins.add(ownerId);
			setAdminUsers(admins);
		}
	}

	/**
	 * Unset, empty or 0 gives 5000; a negative value becomes -1 meaning no limit, e.g. -20 gives
	 * -1. A non-numeric value throws and leaves the cache at 0.
	 */
	public int getQueryResultsLimit()
	{
		if (queryResultsLimit == 0)
		{
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(QUERY_RESULTS_LIMIT);
				if( value == null || value.length() == 0 )
				{
					queryResultsLimit = DEFAULT_QUERY_RESULTS_LIMIT;
				}
				else
				{
					queryResultsLimit = Integer.parseInt(value);
					if(queryResultsLimit == 0)
					{
						queryResultsLimit = DEFAULT_QUERY_RESULTS_LIMIT;
					}
					else if(queryResultsLimit < 0 )
					{
						queryResultsLimit = -1;	// no limit
					}
				}
			}
		}
		return queryResultsLimit;
	}
	
	/**
	 * Same mapping with default 20000, but a non-numeric value is logged and replaced by 20000
	 * instead of throwing; the result is written to the cache on every call.
	 */
	public int getQueryResultsLimitExcel()
	{
		String property = QUERY_RESULTS_EXCEL_LIMIT;
		int limit = queryResultsExcelLimit;
		if(limit == 0)
		{
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(property);
				if( value == null || value.length() == 0 )
				{
					limit = DEFAULT_QUERY_RESULTS_EXCEL_LIMIT;
				}
				else
				{

					try {
						limit = Integer.parseInt(value);
						if(limit == 0)
						{
							limit = DEFAULT_QUERY_RESULTS_EXCEL_LIMIT;
						}
						else if(limit < 0 )
						{
							limit = -1;	// no limit
						}
					}catch(NumberFormatException nfe) {
						_logger.error(property+" is not set properly.", nfe);
						limit = DEFAULT_QUERY_RESULTS_EXCEL_LIMIT;							
					}
				}

			}
		}
		queryResultsExcelLimit = limit;
		return limit;
	}

	/**
	 * Normalises like the getter (0 to 5000, negative to -1) before storing both the property text
	 * and the cache, so the two agree. Changes memory only.
	 */
	public void setQueryResultsLimits(int limit) throws IOException
	{
		if ( limit == 0)
		{
			limit = DEFAULT_QUERY_RESULTS_LIMIT;
		}
		else if( limit < 0)
		{
			limit = -1;	// no limit
		}
		final String value = Integer.toString(limit);

		synchronized (configProps) 
		{
			configProps.setProperty(QUERY_RESULTS_LIMIT, value);
			queryResultsLimit = limit;
		}
	}
	
	/**
	 * For retrieving the time out in seconds for querying an LQE endpoint.
	 */
	public int getQueryResultsTimeoutLQE()
	{
		// Cached after the first call; a stored 0 is cached too, since only a negative field means
		// unread.
		if ( queryResultsTimeoutLQE < 0)
		{
			queryResultsTimeoutLQE = getQueryResultsTimeout(QUERY_RESULTS_TIMEOUT_LQE, DEFAULT_QUERY_RESULTS_TIMEOUT_LQE);
		}
		return queryResultsTimeoutLQE;
	}
	
	public int getQueryResultsTimeoutConfig()
	{
		if ( queryResultsTimeoutConfig < 0)
		{
			queryResultsTimeoutConfig = getQueryResultsTimeout(QUERY_RESULTS_TIMEOUT_CONFIG, DEFAULT_QUERY_RESULTS_TIMEOUT_CONFIG);
		}
		return queryResultsTimeoutConfig;
	}
	
	/**
	 * For retrieving the time out in seconds for querying a DW endpoint.
	 */
	public int getQueryResultsTimeoutDW()
	{
		if ( queryResultsTimeoutDW < 0)
		{
			queryResultsTimeoutDW = getQueryResultsTimeout(QUERY_RESULTS_TIMEOUT_DW, DEFAULT_QUERY_RESULTS_TIMEOUT_DW);
		}
		return queryResultsTimeoutDW;
	}
	
	/**
	 * For a missing or empty key, writes the default into configProps, drops the older
	 * query.results.cache.timeout key and saves the file; e.g. an absent query.results.dw.timeout
	 * yields 300 and the file gains query.results.dw.timeout=300. A present negative value gives
	 * the default, 0 is kept, and non-numeric text throws NumberFormatException.
	 */
	private int getQueryResultsTimeout(String propKey, int defaultTimeout)
	{
		int timeout = 0;
		String value = null;
		boolean save = false;
		synchronized (configProps) 
		{
			value = configProps.getProperty(propKey);
			if( value == null || value.length() == 0 )
			{
				timeout = defaultTimeout; // default

				// remove the old cache timeout key. Ignore if it isn't there.
				configProps.remove(QUERY_RESULTS_TIMEOUT); 
				// set the default value in the properties
				configProps.setProperty(propKey, Integer.toString(timeout));
				save = true;
			}
			else
			{
				timeout = Integer.parseInt(value);
				if( timeout < 0) // 0 is kept as is
				{
					timeout = defaultTimeout;
				}
			}
		}
		// A failed save is only logged; the default is still returned and stays in memory.
		if (save)
		{
			try {
				// Takes _lock after the configProps monitor is released, matching the order
				// used by loadProperties.
				unloadProperties(); // save it
			} catch (IOException e) {
				_logger.error("Could not save the JRS properties file.", e);
			}
		}
		return timeout;
	}
	
	public boolean useOnlyMemoryCaching()
	{
		boolean useMemoryCaching = false;
		synchronized (configProps) 
		{
			String value = configProps.getProperty(QUERY_RESULTS_MEMORY_CACHE);
			// False unless the property is the text true, in any case.
			if (value != null) 
			{
				useMemoryCaching = Boolean.parseBoolean(value); 
			}
		}
		return useMemoryCaching;
	}
	
	/**
	 * Unset, empty or 0 gives 50000; a negative value becomes -1 meaning no limit. A non-numeric
	 * value throws and leaves the cache at 0.
	 */
	public int getQuerySizeLimit()
	{
		if (querySizeLimit == 0)
		{
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(QUERY_SIZE_LIMIT);
				if( value == null || value.length() == 0 )
				{
					querySizeLimit = DEFAULT_QUERY_SIZE_LIMIT;
				}
				else
				{
					querySizeLimit = Integer.parseInt(value);
					if(querySizeLimit == 0)
					{
						querySizeLimit = DEFAULT_QUERY_SIZE_LIMIT;
					}
					else if(querySizeLimit < 0 )
					{
						querySizeLimit = -1;	// no limit
					}
				}
			}
		}
		return querySizeLimit;
	}

	/**
	 * Normalises like getQuerySizeLimit before storing both the property text and the cache.
	 * Changes memory only.
	 */
	public void setQuerySizeLimits(int limit) throws IOException
	{
		if ( limit == 0)
		{
			limit = DEFAULT_QUERY_SIZE_LIMIT;
		}
		else if( limit < 0)
		{
			limit = -1;	// no limit
		}
		final String value = Integer.toString(limit);

		synchronized (configProps) 
		{
			configProps.setProperty(QUERY_SIZE_LIMIT, value);
			querySizeLimit = limit;
		}
	}
	
	public String getConfigDataSourceQueryMap() {
		String configDsQueryMap = null;
		synchronized (configProps) 
		{
			configDsQueryMap = configProps.getProperty(CONFIG_DS_QUERY_MAP);
		}

		return configDsQueryMap;
	}
	
	public void setConfigDataSourceQueryMap(String configDsQueryMap) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty(CONFIG_DS_QUERY_MAP, configDsQueryMap);
		}
	}

	/**
	 * Parsed as an int and widened to long; unset, empty or not positive gives 300, cached after
	 * the first successful read.
	 */
	public long getUserAccountCacheTimeout()
	{
		if (userAccountTimeout == 0)
		{
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(USER_ACCOUNT_CACHE_TIMEOUT);
				if( value == null || value.length() == 0 )
				{
					userAccountTimeout = DEFAULT_USER_ACCOPUNT_CACHE_TIMEOUT;
				}
				else
				{
					userAccountTimeout = Integer.parseInt(value);
					if( userAccountTimeout <= 0)
					{
						userAccountTimeout = DEFAULT_USER_ACCOPUNT_CACHE_TIMEOUT;
					}
				}
			}
		}
		return userAccountTimeout;
	}
	
	/**
	 * Parsed as an int and widened to long; unset, empty or not positive gives 600, cached after
	 * the first successful read.
	 */
	public long getLQEReadTimeout()
	{
		if (lqeReadTimeout == 0)
		{
			String value = null;
			synchronized (configProps) 
			{
				value = configProps.getProperty(LQE_READ_TIMEOUT);
				if( value == null || value.length() == 0 )
				{
					lqeReadTimeout = DEFAULT_LQE_READ_TIMEOUT;
				}
				else
				{
					lqeReadTimeout = Integer.parseInt(value);
					if( lqeReadTimeout <= 0)
					{
						lqeReadTimeout = DEFAULT_LQE_READ_TIMEOUT;
					}
				}
				
			}
		}
		return lqeReadTimeout;
	}
	
	/**
	 * Needs a server root URL. With authentication on, JTS mode also needs a non-empty OAuth key
	 * and secret and a valid discovery URL, and JSA mode needs a valid auth server URL plus client
	 * key and secret; any other auth type counts as configured.
	 */
	public boolean isAppConfigured()
	{
		if (getServerRootURL() == null || getServerRootURL().length() == 0 )
			return false;
		
		if( !isAuthenticationEnabled() )
			return true;
		
		if( "authtype.jts".equals( getAuthType() ) )
		{
			if( getOauthConsumerPoperties() == null )
				return false;

			if( getJts_discovery() == null )
				return false;
		}
		else if( "authtype.jsa".equals( getAuthType() ) )
		{
			if( getJSAAuthServerUrl() == null )
				return false;

			if( getJSAClientKey() == null )
				return false;

			if( getJSAClientSecret() == null )
				return false;
		}
		
		return true;
	}
	
	public boolean getHTTPSClientCertEnabled() {
		synchronized (configProps) 
		{
			boolean isClientCertEnabled = false;
			
			String valStr = configProps.getProperty(HTTPS_CLIENT_CERT_ENABLED);
			// Trims before comparing, so " true " enables it, unlike the getters that use
			// Boolean.parseBoolean directly.
			if(valStr != null && valStr.trim().equalsIgnoreCase("true"))
				isClientCertEnabled = true;
			
			return isClientCertEnabled;
		}
	}
	
	public void setHTTPSClientCertEnabled(boolean isEnabled) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty(HTTPS_CLIENT_CERT_ENABLED, Boolean.toString(isEnabled));
		}
	}


	/**
	 * Adds a trailing slash to a configured value; unset or empty returns the default, which has
	 * none.
	 */
	public String getJTSRootURL() 
	{
		String jtsRootURL = null;
		synchronized (configProps) 
		{
			jtsRootURL = configProps.getProperty(JTS_ROOT_URL_KEY);
		}
		if (jtsRootURL != null && jtsRootURL.length() > 0)
		{
			if (jtsRootURL.endsWith("/"))
				return jtsRootURL;
			
			return jtsRootURL.concat("/");
		}

		// return default URL
		return DEFAULT_JTS_ROOT_URL;
	}
	
	public void setJTSRootURL(String serverName) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty(JTS_ROOT_URL_KEY, serverName);
		}
	}

	public boolean hasDefaultJTSRootURL()
	{
		String jtsRootURL = AppConfiguration.getInstance().getJTSRootURL();
		if (jtsRootURL == null || jtsRootURL.isEmpty()) 
		{
			return true;
		} 
		else 
		{
			if (jtsRootURL.toLowerCase().startsWith(DEFAULT_JTS_ROOT_URL)) 
			{
				return true;
			}
		}
		return false;
	}
	
	public String getLastServerRenameEventID() {
		
		synchronized (configProps) 
		{
			return configProps.getProperty(LAST_SERVERRENAME_EVENT_ID);
		}
	}
	
	public void setLastServerRenameEventID(String lastServerRenameEventID) 
	{
		synchronized (configProps) 
		{
			configProps.setProperty(LAST_SERVERRENAME_EVENT_ID, lastServerRenameEventID);
		}
	}

	public boolean disableSecureCookies()
	{
		synchronized (configProps) 
		{
			if (configProps.getProperty(DISABLE_SECURE_COOKIES) == null)
				return false;
			return Boolean.parseBoolean(configProps.getProperty(DISABLE_SECURE_COOKIES));
		}
	}
	
	public boolean overrideDbVersionChecks()
	{
		String overrideFlag = null;
		synchronized (configProps) 
		{
			overrideFlag = configProps.getProperty(DB_OVERRIDE_VERSION_CHECK);
		}
		// Null or any text other than true gives false.
		return (overrideFlag == null) ? false : Boolean.parseBoolean(overrideFlag);
	}
	
	public String getMetaModelAutoRefreshTime()
	{
		synchronized (configProps) 
		{
			return configProps.getProperty(METAMODEL_AUTOREFRESH__TIME);
		}
	}
	
	public String getMetaModelAutoRefreshRepeatInMinutes()
	{
		synchronized (configProps) 
		{
			return configProps.getProperty(METAMODEL_AUTOREFRESH__REPEAT_IN_MINUTES);
		}
	}
	
	public String getEndPointNameChangeStatus()
	{
		synchronized (configProps) 
		{
			return configProps.getProperty(ENDPOINT_RENAME_STATUS);
		}
	
	}	
	
	/**
	 * Unlike the other setters, saves the whole file right after storing the status.
	 */
	public void setEndPointNameChangeStatus(String status) throws IOException
	{
		synchronized (configProps) 
		{
			configProps.setProperty(ENDPOINT_RENAME_STATUS,status);
			unloadProperties();
		}
	}
	
	/**
	 * Copies configProps and encodes the secret keys in the copy only, leaving the in-memory
	 * values decoded; used for every file write.
	 */
	private Properties encodedProperties() {
		Properties fileProps = new Properties();
		fileProps.putAll(configProps);
		
		// encode password-type properties
		for (String key : propertiesToEncrypt) {
			String property = fileProps.getProperty(key);
			if (property != null)
				fileProps.put(key, PasswordUtils.encodeValue(property));
		}
		return fileProps;
	}
	
	/**
	 * Writes the same encoded content as unloadProperties to configFile plus "_" plus the rename
	 * identifier, leaving the main file unchanged.
	 */
	private void backupProperties(ServerRenameConfig serverRenameConfig) throws IOException {
		synchronized (_lock) 
		{
			FileOutputStream out = null;
			try 
			{
				 String backupFile = configFile + "_"+serverRenameConfig.getIdentifier();
				 out = new FileOutputStream(backupFile);
				 encodedProperties().store(out, "");
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
	}
	
	/**
	 * The backup is written before any value changes, then the event id is recorded, then the URLs
	 * in all other properties are rewritten, and only then are the root URL and app name adjusted
	 * per pair. None of these changes is saved to the main file here.
	 */
	public void processServerRename(ServerRenameConfig serverRenameConfig) throws IOException{
				
		_logger.info(SGSMessages.getString("ServerRename_startProcess"));

		// backup properties first
		backupProperties(serverRenameConfig);
		setLastServerRenameEventID(serverRenameConfig.getMappingEventID());
				
		// update site specific urls
		updatePropertiesForPair(serverRenameConfig.getUrlMappingMap());

		// update application context and server root url
		
		Set<String> sourceURls = serverRenameConfig.getUrlMappingMap().keySet();
		// Each source and target pair is handled on its own; a pair whose source root is not in
		// the current server root URL changes nothing.
		for(String sourceURL : sourceURls){
			String targetURL = serverRenameConfig.getUrlMappingMap().get(sourceURL);
			
			URIPair urlPair = new URIPair(sourceURL, targetURL);
			_logger.info(SGSMessages.getString("ServerRename_updateConfigForPair",sourceURL,targetURL));
			updateAppURLForPair(urlPair);
					
		}		
	}
	
	/**
	 * Treats an empty value like a missing one, returning the default for both.
	 */
	public String getPropertyValue(String propertyName, String defaultValue)
	{
		String value = defaultValue;
		synchronized (configProps) 
		{
			String property = configProps.getProperty(propertyName);
			if( property != null && property.length() > 0 )
				value = property;
		}
		return value;
	}
	
	public boolean isScheduleReportEmailNotificationEnabled() {
		synchronized (configProps) 
		{
			// Defaults to false when the property is absent.
			return Boolean.parseBoolean(configProps.getProperty("export.schedule.email.notification.enabled", "false"));
		}
	}
	
	public String getOAuth2ClientId(String serviceName) {
		// Keys take the form oauth2.<serviceName>.clientId; an empty value counts as unset and
		// gives null.
		return getPropertyValue("oauth2." + serviceName + ".clientId", null);
	}

	public String getOAuth2SecretId(String serviceName) {
		return getPropertyValue("oauth2." + serviceName + ".secretId", null);
	}

	/**
	 * Unset or empty gives 60; non-numeric text is logged and also gives 60. Any parsed number,
	 * including 0 or a negative one, is returned as is.
	 */
	public int getOAuth2CodeTimeout(String serviceName) {
		int defaultTimeout = 60;
		String propertyValue = getPropertyValue("oauth2." + serviceName + ".codeTimeout", null);
		if (propertyValue == null)
			return defaultTimeout;
		
		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return defaultTimeout;
		}
	}
	
	/**
	 * Unset or empty gives 3600; non-numeric text is logged and also gives 3600. Any parsed number
	 * is returned as is.
	 */
	public int getOAuth2TokenTimeout(String serviceName) {
		int defaultTimeout = 3600;
		String propertyValue = getPropertyValue("oauth2." + serviceName + ".tokenTimeout", null);
		if (propertyValue == null)
			return defaultTimeout;
		
		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return defaultTimeout;
		}
	}
	
	/**
	 * Runs urlMappingMap.replaceUrls on every value except server.root.url and appName, which
	 * updateAppURLForPair handles. A null result or an unchanged string leaves the entry alone,
	 * and only values of existing keys are replaced during the enumeration.
	 */
	private void updatePropertiesForPair(UrlPrefixMap urlMappingMap)
	{
		Enumeration<Object> keys  = configProps.keys();
		while(keys.hasMoreElements()){
			Object key = keys.nextElement();
			
			// ignore server root URL and app name
			if(SERVER_ROOT_URL_KEY.equals(key) || APPNAME_KEY.equals(key))
				continue;
			
			// getProperty returns null for values that are not Strings, so the instanceof test
			// skips them.
			Object val = configProps.getProperty((String)key);
			if(val instanceof String){
				String valStr = (String)val;
				
				String updateValStr = urlMappingMap.replaceUrls(valStr);
				if(updateValStr != null && ! valStr.equals(updateValStr)){
					configProps.put(key, updateValStr);
					_logger.info(SGSMessages.getString("ServerRename_updateThisConfigForPair",key.toString(), valStr, updateValStr ));
				}
			}
			
		}
	
	}
	private void updateAppURLForPair(URIPair urlPair)
	{
		_logger.trace("this source uri, " + urlPair.sourceUri +" contains server root url, "+getServerRootURL());
		// use java URI class to parse urls
		URI srcUri = URI.create(urlPair.sourceUri);
		String srcRootUrl = srcUri.getScheme() + "://" + srcUri.getAuthority();
		
		_logger.trace("obtain source root url, "+srcRootUrl);
		
		String srcPath = srcUri.getPath();
		String[] srcPathes = srcPath.split("/");
		String srcContextPath = null;
		if(srcPathes.length >1){
			srcContextPath = srcPathes[1];
			_logger.trace("obtain source context path, "+srcContextPath);
		}
		
		URI targetUri = URI.create(urlPair.targetUri);
		String targetRootUrl = targetUri.getScheme() + "://" + targetUri.getAuthority();
		_logger.trace("obtain target root url, "+targetRootUrl);
		
		String path = targetUri.getPath();
		String[] pathes = path.split("/");
		String targetContextPath = null;
		if(pathes.length >1){
			targetContextPath = pathes[1];
			_logger.trace("obtain target context path, "+targetContextPath);
		}
					
		// current server root url must contain the source root url
		if(getServerRootURL().indexOf(srcRootUrl) < 0)
			return;
		
		_logger.trace("source root url matches server root url");
		
		// if server context path matches source, need to update context
		if(! getAppName().equals(srcContextPath)){
			if(getAppName().equals(targetContextPath) || (srcContextPath == null && targetContextPath == null   ) ){
				_logger.trace("target context path matches app context name");
				
				String orginalServerRootURL = getServerRootURL();
				String updatedRootURL = orginalServerRootURL.replace(srcRootUrl, targetRootUrl);

				if(! updatedRootURL.equals(getServerRootURL())){
					setServerRootURL(updatedRootURL);
					_logger.info(SGSMessages.getString("ServerRename_updateThisConfigForPair",SERVER_ROOT_URL_KEY, orginalServerRootURL, updatedRootURL ));
				}
			}
			return;
		}
			
		_logger.trace("source context path matches app context name");
		
		String orginalServerRootURL = getServerRootURL();
		String updatedRootURL = orginalServerRootURL.replace(srcRootUrl, targetRootUrl);

		if(! updatedRootURL.equals(getServerRootURL())){
			setServerRootURL(updatedRootURL);
			_logger.info(SGSMessages.getString("ServerRename_updateThisConfigForPair",SERVER_ROOT_URL_KEY, orginalServerRootURL, updatedRootURL ));
		}
		
		String originalContextpath = getAppName();
		// String.replace swaps every occurrence of the source context inside the app name.
		String updatedContextPath = originalContextpath.replace(srcContextPath, targetContextPath);
		if(! updatedContextPath.equals(getAppName())){
			setAppName(updatedContextPath);
			_logger.info(SGSMessages.getString("ServerRename_updateThisConfigForPair",APPNAME_KEY, originalContextpath, updatedContextPath ));

		}
		
	}
	
	public boolean largeProjectQueryOptimization() {
		synchronized (configProps) 
		{
			return Boolean.parseBoolean(configProps.getProperty(LARGE_PROJECT_QUERY_OPTIMIZATION));
		}
	}
	
	/**
	 * Returns the flags exposed to the UI as JSON text, e.g. {"lqeQueryTracing":true}.
	 */
	public String getUIAppConfigJSON() {
		JSONObject uiAppConfigJSON = new JSONObject();
		uiAppConfigJSON.put("lqeQueryTracing", isLQEQueryTracingFeatureEnabled());
		//Add any new feature flag or optional application configuration that should be available to UI.
		return uiAppConfigJSON.toString();
	}
}
