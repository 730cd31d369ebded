/*
 * Holds the settings of one report data source endpoint, which are filled from constructor
 * arguments, from an attribute map, or from an RDF model. `getEndpointURL` chooses between the LQE
 * location, the plain data source location and a per-thread override, based on the type looked up
 * in `DataSourceTypeRegistry`. The OAuth consumer and provider settings are gathered while the
 * input is read and are applied only after all of it has been seen. Getters ending in `4UI` pass
 * values through `Utils.getSafeHTMLStr`, and the `getHas` getters report non-empty values for page
 * rendering. `needsMetaDataRefresh` compares raw fields of two beans to decide whether a changed
 * endpoint needs its metadata reloaded.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.auth.IAuthInfoProvider;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.PasswordUtils;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * POJO Java Bean representation of a Data Source Endpoint.
 *
 * Utility Methods are provided to get bean values (suitable) for UI Rendering,
 * e.g. getConsumerSecret4UI() will escape HTML, thus it is ready to be rendered
 * in the UI.
 */
public class EndpointBean extends IndividualResourceBean implements
		IAuthInfoProvider {

	// Members

	private String lqeEndpointLocation;
	/**
	 * Lazily cached by `getFTSEndpointURL` on its first call for a SPARQL source, so it stays null
	 * until then.
	 */
	private String ftsEndpointLocation;

	/**
	 * Endpoint address for data sources that are neither SPARQL nor Gremlin; it is returned as
	 * stored, without `checkURL`.
	 */
	private String dataSourceLocation;
	/**
	 * Per-thread override that `getEndpointURL` returns before any stored location, so one thread
	 * can redirect calls without affecting others.
	 */
	private ThreadLocal<String> threadLocalEndpointLocation = new ThreadLocal<String>();
	private String lqeShapesEndpointUrl;
	private String lqeHistoryEndpointUrl;
	private String lqeVersion;
	private boolean oauth_enabled;
	/**
	 * Null only when both key and secret were null on the last `setOauthConsumerProperties` call.
	 */
	private OAuthConsumerProperties oauthConsumerPoperties;
	private OAuthProviderProperties oauthProviderProperties;
	private String serviceDiscoveryURL;
	private String jauthCheckAuthUrl; // J-AUTH

	/**
	 * Default authentication type; maps and models may replace it through their `authType` entry.
	 */
	private String authType = "authtype.jts";

	private String dataSourceType;
	private String dataSourcePassword;
	private String databaseVendorName;
	private String databaseSchemaPrefix;
	/**
	 * Combined with `configurationUri` in `isConfigurationAware`, so a false flag can still yield
	 * true.
	 */
	private boolean configurationAware = false;
	/**
	 * Exposed through `isProjectAccessControlEnabled`; when no type is stored, a true value makes
	 * `getDataSourceType` infer the SQL type.
	 */
	private boolean appendMBox = false;
	private boolean restrictQueryEditing = false;

	/**
	 * Derived only in `setLqeEndpointLocation` from the `oslc_config.context` query parameter of
	 * the LQE location, never set directly.
	 */
	private String configurationUri = null; //Configuration Context from the endpoint URL

	private boolean isArchived = false;

	/**
	 * Built once by `getFileNameSuffix` and then reused, so a later type or index change does not
	 * alter it.
	 */
	private String fileNameSuffix;

	/**
	 * Creates a bean from explicit values and points its list link at the application's endpoint
	 * collection.
	 */
	public EndpointBean(String endpoint, int index, String title,
			String description, String creatorURL, String dsTypeId,
			boolean oauth_enabled) {
		super(title, description, index, creatorURL);
		// The type must be stored first, because `setEndpointURLForAllThreads` branches on it to
		// pick which location field receives the URL.
		this.dataSourceType = dsTypeId;
		setEndpointURLForAllThreads(endpoint);
		this.oauth_enabled = oauth_enabled;
		super.inList = AppConfiguration.getInstance().getAppURL() + "endpoint";
	}

	/**
	 * Lets the base class read its own attributes, then `populateFromMap` fills the
	 * endpoint-specific ones.
	 */
	public EndpointBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}

	/**
	 * The passed URL is only a fallback, since `populateFromModel` prefers the subject typed as an
	 * endpoint in the model.
	 */
	public EndpointBean(Model model, String endpointUrl) {
		super(model);
		populateFromModel(model, endpointUrl);
	}

	public EndpointBean() {
	}

	/**
	 * Derives the URL from the numeric index rather than from any stored location.
	 */
	public String getUrl() {
		return Utils.indexToEndpointUrl(super.getIndex());
	}

	/**
	 * Builds the suffix from the index and type, for example index 3 with a SQL type gives
	 * `DW_dataSource_3`, and index 3 with a SPARQL type gives `LQE_dataSource_3`.
	 */
	public String getFileNameSuffix() {
		if (fileNameSuffix == null) {
			fileNameSuffix = "dataSource_" + getIndex();
			// SQL is tested before SPARQL, and that order matters: SPARQL also answers true for
			// types the registry does not know.
			if (this.getIsDataSourceSQL()) {
				fileNameSuffix = "DW_" + fileNameSuffix;
			} else if (this.getIsDataSourceSPARQL()) {
				fileNameSuffix = "LQE_" + fileNameSuffix;
			} else {
				// should not be here
				fileNameSuffix = "Uknown_" + fileNameSuffix;
			}
		}
		return fileNameSuffix;
	}

	/**
	 * Returns true when the registry has no entry for the stored type, so an unknown type is
	 * treated as SPARQL LQE.
	 */
	public boolean getIsDataSourceSPARQL() {
		DataSourceTypeRegistry.DataSourceType dsType = DataSourceTypeRegistry.getInstance()
				.getDataSourceType(this.dataSourceType);
		return dsType != null ? dsType.isSPARQL_LQE() : true;
	}

	/**
	 * Defaults to false when the registry has no entry for the type.
	 */
	public boolean getIsDataSourceGREMLIN() {
		DataSourceTypeRegistry.DataSourceType dsType = DataSourceTypeRegistry.getInstance()
				.getDataSourceType(this.dataSourceType);
		return dsType != null ? dsType.isGREMLIN_LQE() : false;
	}

	/**
	 * Defaults to false when the registry has no entry for the type.
	 */
	public boolean getIsDataSourceSQL() {
		DataSourceTypeRegistry.DataSourceType dsType = DataSourceTypeRegistry.getInstance()
				.getDataSourceType(this.dataSourceType);
		return dsType != null ? dsType.isSQL_DW() : false;
	}

	/**
	 * Resolution order is the thread-local override, then the LQE location for SPARQL or Gremlin
	 * (with the application URL mapped to an empty string by `checkURL`), and otherwise the plain
	 * data source location.
	 */
	public String getEndpointURL() {
		String endpointUrlForThisThread = threadLocalEndpointLocation.get();
		if (endpointUrlForThisThread != null) {
			return endpointUrlForThisThread;
		} else if (getIsDataSourceSPARQL()) {
			return checkURL(lqeEndpointLocation);
		} else if (getIsDataSourceGREMLIN()) {
			return checkURL(lqeEndpointLocation);
		} else {
			return dataSourceLocation;
		}
	}

	/**
	 * Only SPARQL sources have a full-text search URL; it is fetched once from `EndpointUtil`
	 * using the raw `configurationAware` flag, and every other type gets null.
	 */
	public String getFTSEndpointURL() {

		if (getIsDataSourceSPARQL()) {
			if (ftsEndpointLocation == null) { //FTS URL will be cached in a member variable
				ftsEndpointLocation = EndpointUtil.getFTSEndpointURL(configurationAware);
			}
			return checkURL(ftsEndpointLocation);
		}

		// if there are other data sources support with FTS, add code to its getFTSEndpointURL method

		return null;
	}

	/**
	 * HTML-escaped form of the same URL `getEndpointURL` resolves, including any thread-local
	 * override.
	 */
	public String getEndpointURL4UI() {
		return Utils.getSafeHTMLStr(getEndpointURL());
	}

	/**
	 * Stores the URL in the field matching the current type; SPARQL and Gremlin go through
	 * `setLqeEndpointLocation` so the configuration URI is refreshed too.
	 */
	public void setEndpointURLForAllThreads(String endpointURL) {
		if (getIsDataSourceSPARQL()) {
			setLqeEndpointLocation(endpointURL);
		} else if (getIsDataSourceGREMLIN()) {
			setLqeEndpointLocation(endpointURL);
		} else {
			dataSourceLocation = endpointURL;
		}
	}

	/**
	 * Affects only the calling thread; the value persists on that thread until it is set again.
	 */
	public void setThreadLocalEndpointURL(String endpointUrl) {
		threadLocalEndpointLocation.set(endpointUrl);
	}

	public boolean isOauth_enabled() {
		return oauth_enabled;
	}

	public void setOauth_enabled(boolean oauth_enabled) {
		this.oauth_enabled = oauth_enabled;
	}

	/**
	 * Both values null clears the properties; if only one is null, an object is still built with
	 * that member null.
	 */
	public void setOauthConsumerProperties(String consumer_key,
			String consumer_secret) {
		if (consumer_key == null && consumer_secret == null) {
			this.oauthConsumerPoperties = null;
		} else {
			this.oauthConsumerPoperties = new OAuthConsumerProperties(
					consumer_key, consumer_secret);
		}
	}

	public OAuthConsumerProperties getOauthConsumerPoperties() {
		return oauthConsumerPoperties;
	}

	/**
	 * Maps the application's own URL to an empty string, so it reads as no discovery URL.
	 */
	public String getServiceDiscoveryURL() {
		return checkURL(serviceDiscoveryURL);
	}

	public String getServiceDiscoveryURL4UI() {
		return Utils.getSafeHTMLStr(getServiceDiscoveryURL());
	}

	/**
	 * Because the getter maps the application URL to an empty string, a stored application URL
	 * counts as absent.
	 */
	public boolean getHasServiceDiscoveryURL() {
		if (getServiceDiscoveryURL() != null
				&& getServiceDiscoveryURL().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setServiceDiscoveryURL(String serviceDiscoveryURL) {
		this.serviceDiscoveryURL = serviceDiscoveryURL;
	}

	/**
	 * With no stored type, the type is inferred in priority order: OAuth enabled gives SPARQL,
	 * project access control gives SQL, a `{password}` placeholder in the lowercased endpoint URL
	 * gives SQL, and anything else falls back to SPARQL.
	 */
	public String getDataSourceType() {
		if (getHasDataSourceType()) {
			return this.dataSourceType;
		} else {
			String tmpURL = getEndpointURL();
			boolean isSQL = false;
			if (tmpURL != null){
				tmpURL = tmpURL.toLowerCase(Locale.ENGLISH);
				// The placeholder must appear after the first character; for example
				// `db{PASSWORD}` lowercases to `db{password}`, finds it at index 2, and counts as
				// SQL.
				isSQL = (tmpURL.indexOf("{password}") > 0);
			}
			if (isOauth_enabled()) { // First check OAuth
				return "ds.sparql.lqe";
			} else if (isProjectAccessControlEnabled()) {
				return "ds.sql.dw";
			} else if (isSQL) {
				return "ds.sql.dw";
			} else {
				// default is SPARQL_LQE
				return "ds.sparql.lqe";
			}
		}
	}

	/**
	 * An empty string is treated the same as null, which sends `getDataSourceType` into inference.
	 */
	public boolean getHasDataSourceType() {
		if (this.dataSourceType != null && this.dataSourceType.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	/**
	 * Returns the value in whatever form it was stored, which depends on whether the setter or a
	 * populate method wrote it.
	 */
	public String getDataSourcePassword() {
		return this.dataSourcePassword;
	}

	public boolean getHasDataSourcePassword() {
		if (getDataSourcePassword() != null && getDataSourcePassword().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An already encoded value is decoded and encoded again, and a plain value is encoded
	 * directly, so the stored field always holds `PasswordUtils.encodeValue` output.
	 */
	public void setDataSourcePassword(String dataSourcePassword) {
		String decodedValue;
		String encryptedPassword = null;
		if (PasswordUtils.isEncoded(dataSourcePassword) != PasswordUtils.EncryptionAlgorithm.None) {
			decodedValue = PasswordUtils.decodeValue(dataSourcePassword);
			encryptedPassword = PasswordUtils.encodeValue(decodedValue);
		} else {
			encryptedPassword = PasswordUtils.encodeValue(dataSourcePassword);
		}
		this.dataSourcePassword = encryptedPassword;
	}

	public String getDatabaseVendorName() {
		return this.databaseVendorName;
	}

	public boolean getHasDatabaseVendorName() {
		if (getDatabaseVendorName() != null && getDatabaseVendorName().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setDatabaseVendorName(String databaseVendorName) {
		this.databaseVendorName = databaseVendorName;
	}

	public String getDatabaseSchemaPrefix() {
		return this.databaseSchemaPrefix;
	}

	public boolean getHasDatabaseSchemaPrefix() {
		if (getDatabaseSchemaPrefix() != null && getDatabaseSchemaPrefix().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setDatabaseSchemaPrefix(String databaseSchemaPrefix) {
		this.databaseSchemaPrefix = databaseSchemaPrefix;
	}

	/**
	 * True when either the explicit flag is set or the LQE location carried an
	 * `oslc_config.context` parameter.
	 */
	public boolean isConfigurationAware() {
		if (configurationAware || configurationUri != null) {
			return true;
		}
		return false;
	}

	public void setConfigurationAware(boolean configurationAware) {
		this.configurationAware = configurationAware;
	}

	public String getJauthCheckAuthUrl() {
		return jauthCheckAuthUrl;
	}

	/**
	 * Escaped for HTML rendering; the raw value is not passed through `checkURL`.
	 */
	public String getJauthCheckAuthUrl4UI() {
		return Utils.getSafeHTMLStr(getJauthCheckAuthUrl());
	}

	public boolean getHasJauthCheckAuthUrl() {
		if (getJauthCheckAuthUrl() != null
				&& getJauthCheckAuthUrl().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setJauthCheckAuthUrl(String jauthCheckAuthUrl) {
		this.jauthCheckAuthUrl = jauthCheckAuthUrl;
	}

	public OAuthProviderProperties getOauthProviderProperties() {
		return oauthProviderProperties;
	}

	/**
	 * Always builds a properties object, even when every URL is null, which makes
	 * `isDiscoveryOption` return false unless a discovery URL is present.
	 */
	public void setOauthProviderProperties(String requestTokenURL,
			String userAuthorizationURL, String accessTokenURL) {
		this.oauthProviderProperties = new OAuthProviderProperties(
				requestTokenURL, userAuthorizationURL, accessTokenURL);
	}

	public boolean isArchived() {
		return isArchived;
	}

	public void setArchived(boolean isArchived) {
		this.isArchived = isArchived;
	}

	/**
	 * Compares the URLs resolved for the calling thread, so a thread-local override changes
	 * equality and hashing.
	 */
	@Override
	public boolean equals(Object other) {
		if (! (other instanceof EndpointBean)) {
			return false;
		}
		EndpointBean that = (EndpointBean) other;
		return this.getEndpointURL().equals(that.getEndpointURL());
	}

	@Override
	public int hashCode() {
		return this.getEndpointURL().hashCode();
	}

	// Helpers

	protected void populateFromMap(Map<String, Object> attributes) {
		// Store these temporarily until all have been set.
		String oauthConsumerKey = null;
		String oauthConsumerSecret = null;
		String oauthRequestTokenURI = null;
		String authorizationURI = null;
		String oauthAccessTokenURI = null;
		// Each entry is matched by key and by expected Java type; an entry whose value has a
		// different type is ignored. Boolean flags arrive as strings and are parsed with
		// `Boolean.parseBoolean`, so any text other than `true` (ignoring case) gives false.
		for (String attrKey : attributes.keySet()) {
			Object attribute = attributes.get(attrKey);
			if ("appendMBox".equals(attrKey) && attribute instanceof String) {
				boolean attributeVal = Boolean.parseBoolean((String) attribute);
				appendMBox = attributeVal;
			}
			if ("restrictQueryEditing".equals(attrKey) && attribute instanceof String) {
				boolean attributeVal = Boolean.parseBoolean((String) attribute);
				restrictQueryEditing = attributeVal;
			}
			if ("sparqlEndpointLocation".equals(attrKey)
					&& attribute instanceof String) {
				// Uses the setter so the configuration URI is derived along with the location.
				setLqeEndpointLocation((String) attribute);
			}
			if ("identifier".equals(attrKey) && attribute instanceof Integer) {
				super.identifier = ((Integer) attribute).intValue();
			}
			if ("title".equals(attrKey) && attribute instanceof String) {
				super.title = (String) attribute;
			}
			if (DCTerms.subject.getLocalName().equals(attrKey)
					&& attribute instanceof String) {
				// Tags are lowercased with the default locale before being added.
				String tag = ((String) attribute).toLowerCase();
				this.addTag(tag);
			}
			if ("description".equals(attrKey) && attribute instanceof String) {
				super.description = (String) attribute;
			}
			if ("creator".equals(attrKey) && attribute instanceof String) {
				super.creator = (String) attribute;
			}
			if ("created".equals(attrKey) && attribute instanceof XSDDateTime) {
				super.created = ((XSDDateTime) attribute).toString();
			}
			if ("modifiedBy".equals(attrKey) && attribute instanceof String) {
				super.modifiedBy = (String) attribute;
			}
			if ("modified".equals(attrKey) && attribute instanceof XSDDateTime) {
				super.modified = ((XSDDateTime) attribute).toString();
			}
			if ("inEndpointList".equals(attrKey) && attribute instanceof String) {
				super.inList = (String) attribute;
			}
			if ("oauthEnabled".equals(attrKey) && attribute instanceof String) {
				boolean attributeVal = Boolean.parseBoolean((String) attribute);
				this.oauth_enabled = attributeVal;
			}
			if ("authType".equals(attrKey) && attribute instanceof String) {
				this.authType = (String) attribute;
			}
			if ("oauthConsumerKey".equals(attrKey)
					&& attribute instanceof String) {
				oauthConsumerKey = (String) attribute;
			}
			if ("oauthConsumerSecret".equals(attrKey)
					&& attribute instanceof String) {
				oauthConsumerSecret = (String) attribute;
			}
			if ("discovery".equals(attrKey) && attribute instanceof String) {
				this.serviceDiscoveryURL = (String) attribute;
			}
			if ("dataSourceLocation".equals(attrKey) && attribute instanceof String) {
				dataSourceLocation = (String) attribute;
			}
			if ("dataSourceType".equals(attrKey) && attribute instanceof String) {
				dataSourceType = (String) attribute;
			}
			if ("dataSourcePassword".equals(attrKey) && attribute instanceof String) {
				// Assigned directly rather than through `setDataSourcePassword`, so the map's
				// value is kept without re-encoding.
				dataSourcePassword = (String) attribute;
			}
			if ("databaseVendorName".equals(attrKey) && attribute instanceof String) {
				databaseVendorName = (String) attribute;
			}
			if ("databaseSchemaPrefix".equals(attrKey) && attribute instanceof String) {
				databaseSchemaPrefix = (String) attribute;
			}
			if ("configAware".equals(attrKey) && attribute instanceof String) {
				boolean attributeVal = Boolean.parseBoolean((String) attribute);
				configurationAware = attributeVal;
			}
			if ("oauthRequestTokenURI".equals(attrKey)
					&& attribute instanceof String) {
				oauthRequestTokenURI = (String) attribute;
			}
			if ("authorizationURI".equals(attrKey)
					&& attribute instanceof String) {
				authorizationURI = (String) attribute;
			}
			if ("oauthAccessTokenURI".equals(attrKey)
					&& attribute instanceof String) {
				oauthAccessTokenURI = (String) attribute;
			}
			if ("jauthCheckAuthUrl".equals(attrKey)
					&& attribute instanceof String) {
				this.jauthCheckAuthUrl = (String) attribute;
			}
			if ("archived".equals(attrKey) && attribute instanceof String) {
				this.isArchived = Boolean.parseBoolean((String) attribute);
			}
		}
		// If no identifier arrived in the map, it is derived from the `endpointUrl` entry instead.
		if (identifier == 0 && attributes.get("endpointUrl") != null) {
			this.identifier = Utils.urlToIndex((String)attributes.get("endpointUrl"));
		}
		// OAuth settings are applied after the loop because map iteration order is not fixed and
		// the enabled flag may come after the key, secret or URIs.
		if (this.oauth_enabled) {
			setOauthConsumerProperties(oauthConsumerKey, oauthConsumerSecret);
			setOauthProviderProperties(oauthRequestTokenURI, authorizationURI,
					oauthAccessTokenURI);
		}
	}

	private void populateFromModel(Model model, String endpointUrl) {
		// The first subject typed as an endpoint replaces the `endpointUrl` argument; the argument
		// is used only when the model has no such subject.
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null,
				RDF.type, GW.Endpoint));
		if (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			Resource endppointResource = stmt.getSubject().asResource();
			endpointUrl = endppointResource.getURI();
		}
		// Retrieve all tripes belonging to the endpoint specified or found in
		// this query result.
		stmtIt = model.listStatements(new SimpleSelector(new ResourceImpl(
				endpointUrl), null, (RDFNode) null));
		// Store these temporarily until all have been set.
		String oauthConsumerKey = null;
		String oauthConsumerSecret = null;
		String oauthRequestTokenURI = null;
		String authorizationURI = null;
		String oauthAccessTokenURI = null;
		// The base class gets each triple first; whatever it does not claim is matched by
		// predicate URI within the `GW` namespace, except discovery, which uses its own namespace.
		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			if (assignBeanPropertyFromTriple(stmt)) {
				continue;
			}
			String predicate = stmt.getPredicate().getURI();
			RDFNode obj = stmt.getObject();
			if ((GW.getURI() + "inQueryList").equals(predicate)) {
				this.inList = stmt.getObject().asResource().getURI();
			} else if ((GW.getURI() + "sparqlEndpointLocation")
					.equals(predicate)) {
				// Uses the setter so the configuration URI is derived along with the location.
				setLqeEndpointLocation(obj.asResource().getURI());
			} else if ((GW.getURI() + "dataSourceLocation")
					.equals(predicate)) {
				dataSourceLocation = obj.asLiteral().getString();
			} else if ((GW.getURI() + "inEndpointList")
					.equals(predicate)) {
				this.inList = obj.asResource().getURI();
			} else if ((GW.getURI() + "oauthEnabled").equals(predicate)) {
				this.oauth_enabled = obj.asLiteral().getBoolean();
			} else if ((GW.getURI() + "authType").equals(predicate)) {
				this.authType = obj.asLiteral().getString();
			} else if ((GW.getURI() + "oauthConsumerKey").equals(predicate)) {
				oauthConsumerKey = obj.asLiteral().getString();
			} else if ((GW.getURI() + "oauthConsumerSecret").equals(predicate)) {
				oauthConsumerSecret = obj.asLiteral().getString();
			} else if ("http://jazz.net/xmlns/prod/jazz/discovery/1.0/discovery"
					.equals(predicate)) {
				this.serviceDiscoveryURL = obj.asResource().getURI();
			} else if ((GW.getURI() + "dataSourceType").equals(predicate)) {
				this.dataSourceType = obj.asLiteral().getString();
			} else if ((GW.getURI() + "dataSourcePassword").equals(predicate)) {
				// Stored as read from the model, without passing through `setDataSourcePassword`.
				this.dataSourcePassword = obj.asLiteral().getString();
			} else if ((GW.getURI() + "databaseVendorName").equals(predicate)) {
				this.databaseVendorName = obj.asLiteral().getString();
			} else if ((GW.getURI() + "databaseSchemaPrefix").equals(predicate)) {
				this.databaseSchemaPrefix = obj.asLiteral().getString();
			} else if ((GW.getURI() + "configAware").equals(predicate)) {
				this.configurationAware = obj.asLiteral().getBoolean();
			} else if ((GW.getURI() + "oauthRequestTokenURI")
					.equals(predicate)) {
				oauthRequestTokenURI = obj.asResource().getURI();
			} else if ((GW.getURI() + "authorizationURI").equals(predicate)) {
				authorizationURI = obj.asResource().getURI();
			} else if ((GW.getURI() + "oauthAccessTokenURI")
					.equals(predicate)) {
				oauthAccessTokenURI = obj.asResource().getURI();
			} else if ((GW.getURI() + "jauthCheckAuthUrl").equals(predicate)) {
				this.jauthCheckAuthUrl = obj.asResource().getURI();
			} else if ((GW.getURI() + "appendMBox").equals(predicate)) {
				this.appendMBox = obj.asLiteral().getBoolean();
			} else if ((GW.getURI() + "restrictQueryEditing").equals(predicate)) {
				this.restrictQueryEditing = obj.asLiteral().getBoolean();
			} else if (GW.archivedProperty.getURI().equals(predicate)) {
				this.isArchived = obj.asLiteral().getBoolean();
			}
		}
		// As with the map path, consumer and provider properties are built only once every triple
		// has been read, and only when OAuth is enabled.
		if (this.oauth_enabled) {
			setOauthConsumerProperties(oauthConsumerKey, oauthConsumerSecret);
			setOauthProviderProperties(oauthRequestTokenURI, authorizationURI,
					oauthAccessTokenURI);
		}
	}

	// Util methods
	@Override
	protected boolean assignBeanPropertyFromTriple(Statement stmt) {
		// Adds no properties of its own; it returns whatever the base class reports for the
		// triple.
		if (super.assignBeanPropertyFromTriple(stmt)) {
			return true;
		}
		return false;
	}

	// jsp beans
	public String getAuthorizationProtocol() {
		// Returns the localized true or false label for the OAuth flag.
		if (this.oauth_enabled) {
			return SGSMessages.getString("WebUI_True");
		} else {
			return SGSMessages.getString("WebUI_False");
		}
	}

	/**
	 * Returns an empty string rather than null when no consumer properties exist, so
	 * `getHasConsumerKey` also sees them as absent.
	 */
	public String getConsumerKey() {
		OAuthConsumerProperties consumerProperties = getOauthConsumerPoperties();
		if (consumerProperties != null) {
			return consumerProperties.consumerKey;
		}
		else{
		return "";
		}
	}

	public String getConsumerKey4UI() {
		return Utils.getSafeHTMLStr(getConsumerKey());
	}

	public boolean getHasConsumerKey() {
		if (getConsumerKey() != null && getConsumerKey().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty string when no consumer properties exist.
	 */
	public String getConsumerSecret() {
		OAuthConsumerProperties consumerProperties = getOauthConsumerPoperties();
		if (consumerProperties != null) {
			return consumerProperties.consumerSecret;
		}
		else {
			return "";
		}
	}

	public String getConsumerSecret4UI() {
		return Utils.getSafeHTMLStr(getConsumerSecret());
	}

	public boolean getHasConsumerSecret() {
		if (getConsumerSecret() != null && getConsumerSecret().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the application's own URL to an empty string and returns every other value, including
	 * null, unchanged.
	 */
	private String checkURL(String url) {
		if (AppConfiguration.getInstance().getAppURL().equals(url)) {
			return "";
		} else {
			return url;
		}
	}

	/**
	 * Empty string when no provider properties exist; a stored application URL also becomes empty
	 * through `checkURL`.
	 */
	public String getProviderRequestTokenURL() {
		OAuthProviderProperties oauthProviderProperties = getOauthProviderProperties();
		if (oauthProviderProperties != null) {
			return checkURL(oauthProviderProperties.requestTokenURL);
		}
		else{
		return "";
		}
	}

	public String getProviderRequestTokenURL4UI() {
		return Utils.getSafeHTMLStr(getProviderRequestTokenURL());
	}

	public boolean getHasProviderRequestTokenURL() {
		if (getProviderRequestTokenURL() != null
				&& getProviderRequestTokenURL().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty string when no provider properties exist, and the application URL is mapped to empty
	 * as well.
	 */
	public String getProviderUserAuthorizationURL() {
		OAuthProviderProperties oauthProviderProperties = getOauthProviderProperties();
		if (oauthProviderProperties != null) {
			return checkURL(oauthProviderProperties.userAuthorizationURL);
		}
		else{
		return "";
		}
	}

	public String getProviderUserAuthorizationURL4UI() {
		return Utils.getSafeHTMLStr(getProviderUserAuthorizationURL());
	}

	public boolean getHasProviderUserAuthorizationURL() {
		if (getProviderUserAuthorizationURL() != null
				&& getProviderUserAuthorizationURL().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty string when no provider properties exist, and the application URL is mapped to empty
	 * as well.
	 */
	public String getProviderAccessTokenURL() {
		OAuthProviderProperties oauthProviderProperties = getOauthProviderProperties();
		if (oauthProviderProperties != null) {
			return checkURL(oauthProviderProperties.accessTokenURL);
		}
		else{
		return "";
		}
	}

	public String getProviderAccessTokenURL4UI() {
		return Utils.getSafeHTMLStr(getProviderAccessTokenURL());
	}

	public boolean getHasProviderAccessTokenURL() {
		if (getProviderAccessTokenURL() != null
				&& getProviderAccessTokenURL().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A non-empty discovery URL gives true; otherwise, the presence of provider properties gives
	 * false, and their absence gives true.
	 */
	public boolean isDiscoveryOption() {
		if (getServiceDiscoveryURL() != null
				&& getServiceDiscoveryURL().length() > 0) {
			return true;
		}
		if (this.oauthProviderProperties != null) {
			return false;
		}
		return true;
	}

	public String getAuthType() {
		return this.authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	/**
	 * Backed by the `appendMBox` field, which maps and models set under that name.
	 */
	public boolean isProjectAccessControlEnabled() {
		return this.appendMBox;
	}

	public void setProjectAccessControlEnabled(boolean appendMBox) {
		this.appendMBox = appendMBox;
	}

	public void setQueryEditRestricted(boolean restrictQueryEditing) {
		this.restrictQueryEditing = restrictQueryEditing;
	}

	public boolean isQueryEditRestricted() {
		return this.restrictQueryEditing;
	}

	// IAuthInfoProvider interface

	public String getJts_discovery() {
		return getServiceDiscoveryURL();
	}

	/**
	 * Authentication is reported as enabled exactly when OAuth is enabled.
	 */
	public boolean isAuthenticationEnabled() {
		return isOauth_enabled();
	}

	public String getLqeShapesEndpointUrl() {
		return lqeShapesEndpointUrl;
	}

	public void setLqeShapesEndpointUrl(String shapesUrl) {
		lqeShapesEndpointUrl = shapesUrl;
	}

	public String getLqeHistoryEndpointUrl() {
		return lqeHistoryEndpointUrl;
	}

	public void setLqeHistoryEndpointUrl(String historyUrl) {
		lqeHistoryEndpointUrl = historyUrl;
	}

	public String getLqeVersion() {
		return lqeVersion;
	}

	public void setLqeVersion(String version) {
		lqeVersion = version;
	}

	/**
	 * Joins the list link and the identifier; for example, a list ending in `endpoint` with
	 * identifier 7 gives `endpoint/7` at its end.
	 */
	public String getEditURL() {
		return inList + '/' + identifier;
	}

	/**
	 * Compares raw fields rather than getters, so thread-local overrides and `checkURL` mapping
	 * play no part. The FTS location only differs once it has been cached, and auth type,
	 * query-edit restriction, provider URLs and title are not compared.
	 */
	public boolean needsMetaDataRefresh(EndpointBean modifiedEndpoint) {
		if (!nullSafeEquals(this.dataSourceType, modifiedEndpoint.dataSourceType)) {
			return true;
		}
		if (this.configurationAware != modifiedEndpoint.configurationAware) {
			return true;
		}
		if (!nullSafeEquals(this.dataSourceLocation, modifiedEndpoint.dataSourceLocation)) {
			return true;
		}
		if (!nullSafeEquals(this.ftsEndpointLocation, modifiedEndpoint.ftsEndpointLocation)) {
			return true;
		}
		if (!nullSafeEquals(this.lqeEndpointLocation, modifiedEndpoint.lqeEndpointLocation)) {
			return true;
		}
		if (!nullSafeEquals(this.databaseSchemaPrefix, modifiedEndpoint.databaseSchemaPrefix)) {
			return true;
		}
		if (!nullSafeEquals(this.databaseVendorName, modifiedEndpoint.databaseVendorName)) {
			return true;
		}
		if (!nullSafeEquals(this.serviceDiscoveryURL, modifiedEndpoint.serviceDiscoveryURL)) {
			return true;
		}
		if (this.oauth_enabled != modifiedEndpoint.oauth_enabled) { //e.g., was oauth enabled, now it is not or vice versa
			return true;
		}
		// Reached only when both beans have OAuth enabled. A null consumer on the modified bean
		// always returns true, even if this bean's consumer is also null, and this bean's consumer
		// is not dereferenced until the modified one is known to be non-null.
		if (this.oauth_enabled) {
			if (this.oauthConsumerPoperties == null && modifiedEndpoint.oauthConsumerPoperties != null) {
				return true; //Used to be null, now it is not (changed)
			}
			OAuthConsumerProperties modifiedConsumerProperties = modifiedEndpoint.oauthConsumerPoperties;
			if (modifiedConsumerProperties == null) {
				return true;
			}
			if (!nullSafeEquals(this.oauthConsumerPoperties.consumerKey, modifiedConsumerProperties.consumerKey)){
				return true;
			}
			if (!nullSafeEquals(this.oauthConsumerPoperties.consumerSecret, modifiedConsumerProperties.consumerSecret)) {
				return true;
			}
		}
		if (this.isArchived != modifiedEndpoint.isArchived) {
			return true;
		}
		return false;
	}

	/**
	 * Two nulls are equal, and a null and a non-null value are not; otherwise the comparison falls
	 * to `equals`.
	 */
	private boolean nullSafeEquals(Object value1, Object value2) {
		if (value1 == null) {
			if (value2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return value1.equals(value2);
		}
	}

	/**
	 * The configuration URI is recomputed on every assignment, so the two fields never disagree.
	 */
	private void setLqeEndpointLocation(String uri) {
		this.configurationUri = getConfigurationUri(uri);
		this.lqeEndpointLocation = uri;
	}

	/**
	 * Parses the query string as UTF-8 and returns the decoded value of the first
	 * `oslc_config.context` parameter; for example, `a=1&oslc_config.context=c1` yields `c1`. It
	 * returns null when the parameter is missing or the URI cannot be parsed.
	 */
	private String getConfigurationUri(String uri) {
		try {
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(uri), "UTF-8");
			for (NameValuePair parameter : parameters) {
				if (parameter.getName().equals("oslc_config.context")) {
					return parameter.getValue();
				}
			}
		} catch (URISyntaxException exception) {
			return null;
		}
		return null;
	}

	public String getConfigurationUri() {
		return configurationUri;
	}

	/**
	 * Drops everything from the first `?` onward; for example, `base?x=1` becomes `base`. A string
	 * that begins with `?` is returned unchanged.
	 */
	public String getEndpointURLWithoutQueryParameters() {
		String endpointUrl = getEndpointURL();
		int questionIndex = endpointUrl.indexOf('?');
		if (questionIndex > 0) {
			endpointUrl = endpointUrl.substring(0, questionIndex);
		}
		return endpointUrl;
	}

}
