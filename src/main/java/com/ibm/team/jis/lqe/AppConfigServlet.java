/*
 * Accepts configuration over PUT and POST, and branches on whether the servlet context already
 * holds a JDBC data source under "lqe.jdbcDataSource". Without one, the body is treated as
 * database connection settings: handleNoDS keeps only JDBC properties, writes them to
 * dbconnection.properties with the password encrypted, clears the file config's configMode flag
 * and calls AppInitializer.initialize. With one, PUT loads the six stored config objects, merges
 * the request's keys into them, validates the result and writes all six back. Both paths first run
 * validate's type checks, and errors are answered with a JSON body holding an "error" key.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.OAuthHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.auth.inbound.jtsdelegated.InboundJtsDelegatedAuthHandler;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.JdbcConfigProperties;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.JtsOAuthAccessTokenProvider;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AppConfigServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(AppConfigServlet.class);
    
	/**
	 * Sends a bad request error message to the client 
	 * with a consistent message format.
	 */
	private void sendBadInboundAuthConfigMessage(HttpServletResponse response, String message) throws IOException {
		JSONObject resp = new JSONObject();
		// Status and content type are set before getWriter is called, because a content type set
		// after the writer is obtained no longer affects its character encoding.
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.setContentType(ContentType.APPLICATION_JSON.toString());
		try {
			resp.put("error", message);
		} catch( JSONException e ) {
			// Putting a String key into a fresh object is not expected to fail, so the checked
			// JSONException is wrapped as an unchecked one and the method only declares
			// IOException.
			throw new IllegalArgumentException(e);
		}
		response.getWriter().write(resp.toString(false));		
	}
	
	/**
	 * Reports every failure as an IOException whose message is already localized for the client,
	 * and doPut turns that message into a 400 through sendBadInboundAuthConfigMessage. CONTAINER
	 * always passes. JTS or JSA pass only with all of their keys present. Any other combination
	 * falls through to the last branch and fails; for example, JTS with no JTS_ROOT_URL skips the
	 * first two branches and throws missingAuthParams.
	 */
	private void validateInboundAuthConfig(HttpServletRequest request, ServletContext sc, IInboundAuthConfig inboundAuthConfig) throws IOException {
		// The five JTS values are only checked for null here; whether they actually work is left
		// to validateJtsConfig below.
		if (
				(IInboundAuthConfig.AuthType.JTS == inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE))
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_SERVICES) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL) != null)
		) {
			try {
	            // The temp and user-prefs stores and an OAuth context built from the consumer key
	            // and secret are what the handler needs before validateJtsConfig can run.
	            IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
	            IKeyValueStore<UserPrefsStoreId> userPrefsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
	            IHttpContextFactory jtsHttpContextFactory = new OAuthHttpContextFactory(new OAuthConsumerProperties(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY), inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET)), new JtsOAuthAccessTokenProvider(), null);
	            new InboundJtsDelegatedAuthHandler(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY), inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET), tempStore, userPrefsStore, jtsHttpContextFactory, new JtsDiscoveryHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE))).validateJtsConfig();
			} catch ( Exception e ) {
				// The cause goes to the log only, since the client receives just the generic
				// localized message.
				logger.warn("", e);
				throw new IOException(Messages.getClientString("AppConfigServlet.invalidJtsConfiguration", request)); 
			}			
			
			
		} else if (
				(IInboundAuthConfig.AuthType.JSA == inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE))
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JSA_AUTHSERVER_URL) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JSA_CLIENT_ID) != null)
				&&
				(inboundAuthConfig.get(IInboundAuthConfig.JSA_SECRET) != null)		
		) {
			String url = inboundAuthConfig.get(IInboundAuthConfig.JSA_AUTHSERVER_URL);
			String client = inboundAuthConfig.get(IInboundAuthConfig.JSA_CLIENT_ID);
			String secret = inboundAuthConfig.get(IInboundAuthConfig.JSA_SECRET);
			// Null was excluded by the branch condition, so empty strings are rejected here as a
			// separate case.
			if( url.isEmpty() || client.isEmpty() || secret.isEmpty() ) {
				throw new IOException(Messages.getClientString("AppConfigServlet.invalidJsaConfiguration", request));
			}
			String disUrl = inboundAuthConfig.get(IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE);
			
			// The discovery service is optional for JSA and is probed, by fetching the application
			// context roots, only when a non-empty URL was given.
			if( disUrl != null && !disUrl.isEmpty() ) {
				try {
		            new JtsDiscoveryHelper(disUrl).getAppContextRoots();
				} catch ( Exception e ) {
					logger.warn("", e);
					throw new IOException(Messages.getClientString("AppConfigServlet.invalidJtsDiscoveryConfiguration", request)); 
				}
			}
		} else if( IInboundAuthConfig.AuthType.CONTAINER != inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE) ){
			// fail here if we end up with a bad combination of settings
			throw new IOException(Messages.getClientString("AppConfigServlet.missingAuthParams", request));		
		}	
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST only configures the database: once a data source exists it returns at once with no
		// body and the default status.
		ServletContext sc = getServletContext();
		
		try {	
			DataSource ds = (DataSource)sc.getAttribute("lqe.jdbcDataSource");
			if (ds != null)
				return;
			// only form-encoded bodies are accepted here
			try {
				// The request must be form-encoded. Any other type gets a bare 400 with no body,
				// while an exception during parsing or matching is answered by notAcceptable
				// instead.
				MediaRange[] contentType = MediaRange.parse(HttpParseUtil.getHeaderValue("Content-Type", request));
				MediaRange[] offers = MediaRange.parse("application/x-www-form-urlencoded");
				if( MediaRange.match(contentType, offers) == null ) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			} catch( Exception e) {
				HttpErrorWriter.notAcceptable(request, response, "");
				return;
			}
			
			// Each form field becomes a JSON string value. validate accepts strings for INTEGER
			// properties because it parses them, but not for BOOLEAN ones, which must be actual
			// Boolean values.
			Map<String, String> params = HttpRequestUtil.getSingleValueQueryParams(request.getInputStream()); 
			JSONObject json = new JSONObject();
			for( Map.Entry<String, String> entry : params.entrySet() ) {
				json.put(entry.getKey(), entry.getValue());
			}
			handleNoDS(request, json, response); // handle HTML FORM POST here
		} catch (HttpBadRequestException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		} catch (JSONException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}
	}
	
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		
		try {	
			DataSource ds = (DataSource)sc.getAttribute("lqe.jdbcDataSource");
			// Before a data source exists, PUT behaves like POST but reads the settings from a
			// JSON body.
			if (ds == null) {
				handleNoDS(request, new JSONObject(request.getReader()), response);
				return;
			}
			// The stored configuration is loaded first, so keys missing from the request keep
			// their current values after the merge.
			IKVStoreReader<ConfigStoreId> cr = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);

			AppConfig appConfig = ConfigUtil.getAppConfig(cr);
			InboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(cr);
			IndexerConfig indexerConfig = ConfigUtil.getIndexerConfig(cr);
			DatasetProviderConfig datasetProviderConfig = ConfigUtil.getDatasetProviderConfig(cr);
			QueryConfig queryConfig = ConfigUtil.getQueryConfig(cr);
			PgsConfig pgsConfig = ConfigUtil.getPgsConfig(cr);
			
			JSONObject json = new JSONObject(request.getReader());
			
			// Type errors are rejected before any key is applied to the loaded objects.
			validate(request, json);
			
			for (Object key : json.keySet() ) {
				String k = (String)key;
				Object v = json.get(k);
				// An empty string clears a setting. For example, {"k": ""} calls setValueForKey
				// with null, while {"k": 5} passes 5 through.
				if ("".equals(json.get(k))) { 
					// clear the value
					ConfigUtil.setValueForKey(appConfig, inboundAuthConfig, indexerConfig, datasetProviderConfig, queryConfig, pgsConfig, k, null);//clear keys if passing empty
				} else {
					ConfigUtil.setValueForKey(appConfig, inboundAuthConfig, indexerConfig, datasetProviderConfig, queryConfig, pgsConfig, k, v);
				}
			}
			
			// The inbound auth settings are checked only while the application state is
			// CONFIGURATION_MODE. The comparison uses ==, so the attribute must hold that exact
			// constant.
			if (Constants.AppState.CONFIGURATION_MODE == sc.getAttribute("lqe.appState")) {
				try {
					validateInboundAuthConfig(request, sc, inboundAuthConfig);
				} catch (IOException e) {
					sendBadInboundAuthConfigMessage(response, e.getMessage());
					return;
				}
			}
			
			// These checks run on the merged objects and before the first forceSet, so nothing is
			// stored if one of them throws.
			AppConfig.validate(appConfig, request);
			QueryConfig.validate(queryConfig, request);
			PgsConfig.validate(pgsConfig, request);
			
			IKeyValueStore<ConfigStoreId> kvstore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			// The six objects are written one at a time. If a later write fails, the keys written
			// before it keep their new values.
			kvstore.forceSet(AppConfig.KEY, appConfig.toStorageBytes());
			kvstore.forceSet(InboundAuthConfig.KEY, inboundAuthConfig.toStorageBytes());
			kvstore.forceSet(IndexerConfig.KEY, indexerConfig.toStorageBytes());
			kvstore.forceSet(DatasetProviderConfig.KEY, datasetProviderConfig.toStorageBytes());
			kvstore.forceSet(QueryConfig.KEY, queryConfig.toStorageBytes());
			kvstore.forceSet(PgsConfig.KEY, pgsConfig.toStorageBytes());
			
			// Success is reported as {"status":"OK"} with the default 200 status.
			JSONObject resp = new JSONObject();
			resp.put("status", "OK");
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			response.getWriter().write(resp.toString(false));
		} catch (HttpBadRequestException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		} catch (JSONException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}
		
	}

	private void handleNoDS(HttpServletRequest request, JSONObject json, HttpServletResponse response) throws JSONException, IOException {
		validate(request, json);
		Map<IConfigPropertyInfo<?>, Object> dbProps = new HashMap<IConfigPropertyInfo<?>, Object>();
		// Every key that ConfigPropertyFactory knows must be both JDBC-visible and JDBC-stored; a
		// single other known key rejects the whole request with jdbc.mode. Unknown keys, for which
		// getProperty returns null, are skipped.
		for (Object key : json.keySet() ) {
			IConfigPropertyInfo<?> prop = ConfigPropertyFactory.FACTORY.getProperty(key.toString());
			if (prop != null) {
				if (prop.getVisibility().equals(IConfigPropertyInfo.Visibility.JDBC) && prop.getStorageConfig().equals(PropertiesConfigType.JDBC)) {
					dbProps.put(prop, json.get(key));
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.setContentType(ContentType.APPLICATION_JSON.toString());
					JSONObject resp = new JSONObject();
					try {
						resp.put("error", Messages.getClientString("AppConfigServlet.jdbc.mode", request));
						resp.write(response.getWriter());
					} catch (JSONException e2) {
						throw new IOException(e2);
					}
					return;
				}
			}
		}
		ServletContext sc = getServletContext();
		
		// A body with no usable JDBC key, such as {"unknown": 1}, leaves dbProps empty and gets a
		// 400 with jdbc.props.
		if (dbProps.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", Messages.getClientString("AppConfigServlet.jdbc.props", request));
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
			return;
		}
		// Request property names are translated to their storage keys, and those keys are what
		// reach both JdbcConfigProperties and the properties file.
		Properties dbConnection = new Properties();
		for( Map.Entry<IConfigPropertyInfo<?>, Object> entry : dbProps.entrySet() ) {
			IConfigPropertyInfo<?> prop = entry.getKey();
			Object value = entry.getValue();
			dbConnection.put(prop.getStorageKey(), value);
		}
		Properties jdbcProperties;
		try {
			// This runs before anything is written to disk. Any failure becomes
			// HttpBadRequestException, which the caller answers with a 400.
			jdbcProperties = JdbcConfigProperties.fromDbConnectionProperties((File) sc.getAttribute("lqe.appDataDirectory"), dbConnection, request, sc.getContextPath());
		} catch (Exception e) {
			throw new HttpBadRequestException(e.getMessage(), e);
		} 
		JSONObject resp = new JSONObject();
		try {
			String contextPath = sc.getContextPath();
			ILqeFileConfiguration dbConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(contextPath, "dbconnection.properties", true);
			// Clearing first means properties left out of this request do not survive from an
			// earlier dbconnection.properties.
			dbConfig.clear();
			for( Object key : dbConnection.keySet() ) {
				dbConfig.addProperty(key.toString(), dbConnection.get(key));
			}
			// lets make sure the password is stored securely on disk
			if (dbConfig.containsKey("db.password") && !Encrypter.isEncrypted(dbConfig, "db.password")) {
				Encrypter.encryptPassword(dbConfig, "db.password");
			}
			dbConfig.save();
			sc.setAttribute("lqe.jdbcDataSourceConfig",  dbConfig);
			
			ILqeFileConfiguration fileConfig = (ILqeFileConfiguration)sc.getAttribute("lqe.fileconfig");
			// The configMode flag is turned off and persisted only when it is currently true.
			if( fileConfig != null && fileConfig.getBoolean("lqe.configMode", false) ) {
				fileConfig.setProperty("lqe.configMode", false);
				fileConfig.save();
			}
			// The response carries dsInit true only when initialization returns normally.
			AppInitializer.initialize(sc, jdbcProperties);
			resp.put("dsInit", true);
		} catch (Exception e) {
			logger.error("", e);
		    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.put("error", e.getMessage());
		} finally {
			// The finally block writes resp in both cases: it holds dsInit on success and error on
			// failure.
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			try {
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}
	}

	/**
	 * Checks that boolean and integer properties carry values of the right type.
	 * @param json
	 * @throws HttpBadRequestException 
	 */
	private void validate(HttpServletRequest request, JSONObject json) throws HttpBadRequestException {
		// Keys that ConfigPropertyFactory does not know, and properties of other types, pass
		// unchecked. A BOOLEAN property needs a real JSON boolean, so the string "true" is
		// rejected. An INTEGER property needs a value whose toString parses as an int: 42 and "42"
		// pass, while 4.2 fails as "4.2".
		for (Object key : json.keySet() ) {
			IConfigPropertyInfo<?> prop = ConfigPropertyFactory.FACTORY.getProperty(key.toString());
			if (prop != null) {
				if (prop.getType() == IConfigPropertyInfo.Type.BOOLEAN) {
					if (!(json.get(key) instanceof Boolean)) {
						throw new HttpBadRequestException(MessageFormat.format(Messages.getClientString("AppConfigServlet.badBoolean", request), Messages.getClientString(prop.getNlsKey(), request)));
					}
				} else if (prop.getType() == IConfigPropertyInfo.Type.INTEGER) {
					try {
						Integer.parseInt(json.get(key).toString());
					} catch( Exception e ) {
						throw new HttpBadRequestException(MessageFormat.format(Messages.getClientString("AppConfigServlet.badInteger", request), Messages.getClientString(prop.getNlsKey(), request)));
					}
				}
			}
		}		
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jis.lqe.AbstractServlet#getAllowedMethods()
	 */
	@Override
	protected String[] getAllowedMethods() {
		// Names PUT and POST, the two request handlers this servlet overrides.
		return new String[] { HttpConstants.HttpMethod.PUT.name(), HttpConstants.HttpMethod.POST.name() };
	}
}
