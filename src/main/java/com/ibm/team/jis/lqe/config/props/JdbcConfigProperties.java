/*
 * Turns stored, user-facing database settings (db.vendor, db.location, db.password and related
 * keys) into the property set a JDBC pool is built from, and migrates older stored formats into
 * those settings. fromDbConnectionProperties validates the inputs, applies vendor-specific schema,
 * location and URL rules, fills pool defaults and passes other keys through; the embedded Derby
 * case returns early with properties built by JDBCUtilities. upgradeIfNeeded rewrites a first- or
 * second-format configuration in place into the keys fromDbConnectionProperties reads, then saves
 * it. Both derive a default schema from the context path with any leading slash removed.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.jdbc.Vendor;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcConfigProperties {

	private static final Log logger = LogFactory.getLog(JdbcConfigProperties.class.getName());

	/**
	 * Property ids for the user-facing keys; only db.vendor carries a default, DERBY, and the
	 * methods below read the same key strings directly rather than through these ids.
	 */
	public static final ConfigPropertyId<Vendor> VENDOR_TYPE = new ConfigPropertyId<Vendor>("db.vendor", Vendor.DERBY); //$NON-NLS-1$
	public static final ConfigPropertyId<String> LOCATION = new ConfigPropertyId<String>("db.location", null); //$NON-NLS-1$
	public static final ConfigPropertyId<String> PASSWORD = new ConfigPropertyId<String>("db.password", null); //$NON-NLS-1$
	public static final ConfigPropertyId<String> SCHEMA_PREFIX = new ConfigPropertyId<String>("db.schema.prefix", null); //$NON-NLS-1$
	public static final ConfigPropertyId<String> SCHEMA_NAME = new ConfigPropertyId<String>("db.schema.name", null); //$NON-NLS-1$
	public static final ConfigPropertyId<String> NAME = new ConfigPropertyId<String>("db.name", null); //$NON-NLS-1$
	/**
	 * Folder name the version 1 upgrade appends to a Derby location that does not already end with
	 * it.
	 */
	public static final String DERBY_FOLDER_NAME = "derbyDB"; //$NON-NLS-1$
	/**
	 * SQL Server URL parameter that fromDbConnectionProperties sets to false unless the location
	 * already names it.
	 */
	public static final String SQLSERVER_UNICODE_PARAM = "sendStringParametersAsUnicode"; //$NON-NLS-1$

	/**
	 * Builds pool properties from a copy of dbConnection. dataDir anchors relative Derby paths,
	 * request may be null and only picks the message locale, and contextPath must not be null
	 * since it supplies the default schema. Throws an Exception with a localized message when
	 * vendor, location, password or, for DB2Z, db.name is missing.
	 */
	public static final Properties fromDbConnectionProperties(File dataDir, Properties dbConnection, HttpServletRequest request, String contextPath) throws Exception {
		if (dataDir == null) {
			throw new IllegalArgumentException("data directory can not be null"); //$NON-NLS-1$
		}
		if (dbConnection == null) {
			throw new IllegalArgumentException("user facing configuration properties can not be null"); //$NON-NLS-1$
		}

		// Works on a copy so the key removals below never touch the caller's properties;
		// stringPropertyNames also pulls in any defaults dbConnection was built with, flattening
		// them into the copy.
		Properties config = new Properties();
		for (String n : dbConnection.stringPropertyNames()) {
			config.setProperty(n, dbConnection.getProperty(n));
		}

		Properties properties = new Properties();

		String vendorValue = config.getProperty("db.vendor");
		if (vendorValue == null || vendorValue.isEmpty()) {
			throw error(request, "AppConfigServlet.jdbc.vendor"); //$NON-NLS-1$
		}

		// Vendor is an enum, so the value must match a constant name exactly, for example DB2 or
		// SQLSERVER; an unmatched name makes valueOf throw IllegalArgumentException.
		Vendor vendor = Vendor.valueOf(vendorValue);
		if (vendor == null) {
			throw error(request, "AppConfigServlet.jdbc.vendor"); //$NON-NLS-1$
		}

		String location = config.getProperty("db.location");
		if (location == null || location.isEmpty()) {
			throw error(request, "AppConfigServlet.jdbc.loc"); //$NON-NLS-1$
		}

		// Context path without its leading slash, e.g. /lqe becomes lqe; upper-cased, it is the
		// default schema for DB2Z and DB2I.
		String SCHEMA = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;

		switch (vendor) {
		case DB2Z: {
			// With a prefix the schema becomes prefix, underscore and the upper-cased context,
			// e.g. prefix RS and context /lqe give RS_LQE; otherwise it is just the upper-cased
			// context.
			String zschema = config.getProperty("db.schema.prefix");
			if (zschema != null && ! zschema.isEmpty()) {
				zschema = zschema + "_" + SCHEMA.toUpperCase(); //$NON-NLS-1$
			}
			else {
				zschema = SCHEMA.toUpperCase();
			}
			properties.setProperty("com.ibm.team.integration.lqe.db.schemaPrefix", zschema);

			// DB2Z also requires a database name, passed on under the internal dbname key.
			String zname = config.getProperty("db.name");
			if (zname == null || zname.isEmpty()) {
				throw error(request, "AppConfigServlet.jdbc.z.name");
			}
			properties.setProperty("com.ibm.team.integration.lqe.db.dbname", zname);

			break;
		}

		case DB2I: {
			// An explicit db.schema.name is used as is; only when it is absent or empty does the
			// upper-cased context path stand in.
			String schema = config.getProperty("db.schema.name");
			if (schema == null || schema.isEmpty()) {
				schema = SCHEMA.toUpperCase();
			}
			properties.setProperty("com.ibm.team.integration.lqe.db.schemaPrefix", schema);

			break;
		}

		case DERBY: {
			// Relative Derby locations may still carry a conf-plus-context prefix or a bare
			// context prefix; both are stripped so the path resolves under dataDir. Example:
			// context /lqe and location conf/lqe/derbyDB leave derbyDB, which resolves to
			// dataDir/derbyDB.
			String prefix = new StringBuilder("conf").append(contextPath).append("/").toString();
			if (location.startsWith(prefix)) {
				location = location.substring(prefix.length());
			}

			String app = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
			if (location.startsWith(app)) {
				location = location.substring(app.length());
				if (location.startsWith("/")) {
					location = location.substring(1);
				}
			}

			File derbyDir = new File(location);
			if (derbyDir.isAbsolute() == false) {
				derbyDir = new File(dataDir, location);
			}
			// Derby returns here, so the password check, URL building, pool defaults and key
			// pass-through below do not apply to it.
			return JDBCUtilities.createEmbeddedDerbyProperties(derbyDir);
		}

		case SQLSERVER: {
			// Appends ;sendStringParametersAsUnicode=false unless the location already mentions
			// the parameter with any value.
			if (location.contains(SQLSERVER_UNICODE_PARAM) == false) {
				location = location + ";" + SQLSERVER_UNICODE_PARAM + "=false";
			}
			break;
		}

			// these vendors need no extra settings
		case DB2:
		case ORACLE:
		case POSTGRESQL:
			break;

		default:
			break;
		}

		properties.setProperty("driverClassName", vendor.getDriverClass());

		// Every non-Derby vendor needs db.password present; an empty string is accepted.
		String password = config.getProperty("db.password");
		if (password == null) {
			throw error(request, "AppConfigServlet.jdbc.pass"); //$NON-NLS-1$
		}

		// The stored location holds a {password} placeholder instead of the secret; every
		// occurrence is replaced with the password, and the vendor sub-protocol is prefixed to
		// form the JDBC URL.
		properties.setProperty("url", vendor.getSubProtocol() + location.replace("{password}", password));

		// default pool values
		properties.setProperty("maxActive", config.getProperty("maxActive", "10"));
		properties.setProperty("minIdle", config.getProperty("minIdle", "30"));
		properties.setProperty("maxWait", config.getProperty("maxWait", "10000"));
		properties.setProperty("initialSize", config.getProperty("initialSize", "10"));
		properties.setProperty("poolPreparedStatements", config.getProperty("poolPreparedStatements", "true"));
		properties.setProperty("removeAbandoned", config.getProperty("removeAbandoned", "true"));
		properties.setProperty("defaultTransactionIsolation", config.getProperty("defaultTransactionIsolation", "READ_COMMITTED"));

		// Keys already computed above, or reserved for computed values, are removed so the
		// pass-through loop cannot overwrite them; a stored url, for example, never replaces the
		// built one.
		config.remove("com.ibm.team.integration.lqe.db.dbname");
		config.remove("defaultTransactionIsolation");
		config.remove("driverClassName");
		config.remove("initialSize");
		config.remove("maxActive");
		config.remove("maxWait");
		config.remove("minIdle");
		config.remove("poolPreparedStatements");
		config.remove("removeAbandoned");
		config.remove("com.ibm.team.integration.lqe.db.schemaPrefix");
		config.remove("url");

		// Every remaining stored key, including db.vendor, db.location and db.password, is copied
		// into the result unchanged.
		for (String n : config.stringPropertyNames()) {
			properties.setProperty(n, config.getProperty(n));
		}
		return properties;
	}

	/**
	 * Builds the validation error from a message id: the server-side message when there is no
	 * request, otherwise the message localized for that request.
	 */
	private static final Exception error(HttpServletRequest request, String nlsId) {
		if (request == null) {
			return new Exception(Messages.getServerString(nlsId));
		}
		else {
			return new Exception(Messages.getClientString(nlsId, request));
		}
	}

	//
	// This method tries to convert a version 1 or version 2 to latest configuration if required.
	//
	// The properties for version 1 are:
	//
	//	driverClassName=org.apache.derby.jdbc.EmbeddedDriver
	//	minIdle=30
	//	initialSize=10
	//	defaultTransactionIsolation=READ_COMMITTED
	//	poolPreparedStatements=true
	//	url=jdbc\:derby\:/path/to/build/conf/default/LQE/derbyDB;create=true
	//	removeAbandoned=true
	//	maxWait=10000
	//	maxActive=10
	//
	//
	// The properties for version 2 are:
	//
	//	db.vendor=DB2I
	//	db.schema.prefix=LQE
	//
	// @param dbConnection	The stored connection configuration
	// @param appName
	// @param contextPath
	// @throws Exception
	//
	public static void upgradeIfNeeded(ILqeFileConfiguration dbConnection, String appName, String contextPath) throws Exception {
		if (dbConnection == null) {
			throw new IllegalArgumentException("user facing configuration properties can not be null"); //$NON-NLS-1$
		}

		// Any one of the version 1 keys selects the version 1 path, which takes precedence over
		// the version 2 check below.
		if (dbConnection.containsKey("driverClassName")	||
			dbConnection.containsKey("url")				||
			dbConnection.containsKey("com.ibm.team.integration.lqe.db.schemaPrefix") ||
			dbConnection.containsKey("com.ibm.team.integration.lqe.db.dbname") ||
			dbConnection.containsKey("username") ||
			dbConnection.containsKey("password")) {
			logger.debug("Converting dbconnection.properties from version 1."); //$NON-NLS-1$
			Vendor vendor = null;

			// The vendor is inferred only from driverClassName; without that key, or with an
			// unrecognised driver, vendor stays null and the upgrade fails.
			if (dbConnection.containsKey("driverClassName")) {
				String driver = dbConnection.getString("driverClassName");
				if (driver.equals(Vendor.DERBY.getDriverClass())) {
					vendor = Vendor.DERBY;
				}
				if (driver.equals(Vendor.DB2.getDriverClass())) {
					vendor = Vendor.DB2;
				}
				if (driver.equals(Vendor.DB2I.getDriverClass())) {
					vendor = Vendor.DB2I;
				}
				//Some jcc drivers use a Driver Class Name inconsistent with the subprotocol
				if (driver.equals(Vendor.DB2Z.getDriverClass() + "Z")) {
					vendor = Vendor.DB2Z;
				}
				if (driver.equals(Vendor.ORACLE.getDriverClass())) {
					vendor = Vendor.ORACLE;
				}
				if (driver.equals(Vendor.POSTGRESQL.getDriverClass())) {
					vendor = Vendor.POSTGRESQL;
				}
				if (driver.equals(Vendor.SQLSERVER.getDriverClass())) {
					vendor = Vendor.SQLSERVER;
				}
			}

			if (vendor == null) {
				// The error names appName through the localized upgrade message; no property has
				// been changed yet at this point.
				throw new Exception(MessageFormat.format(Messages.getServerString("JdbcConfigProperties.upgrade"), appName)); //$NON-NLS-1$
			}

			// Any failure from here on, including runtime errors, is wrapped in the same localized
			// upgrade exception with the cause attached.
			try {
				dbConnection.clearProperty("driverClassName");
				dbConnection.setProperty("db.vendor", vendor.name());

				String user = dbConnection.getString("username", null);
				String pass = dbConnection.getString("password", null);
				if (dbConnection.containsKey("url")) {
					String url = dbConnection.getString("url");

					// The stored location omits the sub-protocol, because
					// fromDbConnectionProperties adds it back.
					if (url.startsWith(vendor.getSubProtocol())) {
						url = url.substring(vendor.getSubProtocol().length());
					}

					// Credentials move into the location in each vendor's URL syntax: PostgreSQL
					// query parameters joined with ? then &, SQL Server ;key=value pairs, and
					// key=value; pairs for the rest. The password is written as the {password}
					// placeholder, never as its value.
					if (vendor.equals(Vendor.DERBY) == false) {
						if (user != null) {
							if  (vendor.equals(Vendor.POSTGRESQL)) {
								url = url + (url.contains("?") ? "&" : "?") + "user=" + user;
							}
							else if (vendor.equals(Vendor.SQLSERVER)) {
								url = url + ";" + "user=" + user;
							}
							else {
								url = url + "user=" + user + ";";
							}
						}
						if (pass != null) {
							if (vendor.equals(Vendor.POSTGRESQL)) {
								url = url + (url.contains("?") ? "&" : "?") + "password={password}";
							}
							else if (vendor.equals(Vendor.SQLSERVER)) {
								url = url + ";" + "password={password}";
							}
							else {
								url = url + "password={password};";
							}
						}
					}

					// For Oracle a password between the first / and the first @ is moved out:
					// u/secret@//h:1521/svc yields pass secret and location
					// u/{password}@//h:1521/svc. An empty password, / directly before @, is left
					// in place.
					if (vendor.equals(Vendor.ORACLE)) {
						int start = url.indexOf("/");
						int stop = url.indexOf("@");

						if (start != -1 && stop != -1 && stop > start && stop != start + 1) {
							pass = url.substring(start + 1, stop);
							url = url.substring(0, start + 1) + "{password}" + url.substring(stop);
						}
					}

					// Derby locations lose a trailing ;create=true and are made to end in derbyDB,
					// e.g. /data/LQE;create=true becomes /data/LQE/derbyDB.
					if (vendor.equals(Vendor.DERBY)) {
						if (url.endsWith(";create=true")) {
							url = url.substring(0, url.length() - ";create=true".length());
						}

						if (url.endsWith(DERBY_FOLDER_NAME) == false) {
							if (url.endsWith("/") == false) {
								url = url + "/";
							}
							url = url + DERBY_FOLDER_NAME;
						}
					}

					dbConnection.setProperty("db.location", url);
				}
				// The old url and username keys are cleared even when no url was stored.
				dbConnection.clearProperty("url");
				dbConnection.clearProperty("username");

				// The password, taken from the password key or extracted from an Oracle URL, is
				// kept as db.password for every vendor except Derby.
				if (pass != null && vendor.equals(Vendor.DERBY) == false) {
					logger.debug("Converting password dbconnection.properties from version 1."); //$NON-NLS-1$
					dbConnection.setProperty("db.password", pass);
				}
				dbConnection.clearProperty("password");

				// Old internal dbname and schemaPrefix values move to db.name and db.schema.name,
				// the keys fromDbConnectionProperties reads for DB2Z and DB2I.
				if (dbConnection.containsKey("com.ibm.team.integration.lqe.db.dbname")) {
					dbConnection.setProperty("db.name", dbConnection.getString("com.ibm.team.integration.lqe.db.dbname"));
					dbConnection.clearProperty("com.ibm.team.integration.lqe.db.dbname");
				}
				if (dbConnection.containsKey("com.ibm.team.integration.lqe.db.schemaPrefix")) {
					dbConnection.setProperty("db.schema.name", dbConnection.getString("com.ibm.team.integration.lqe.db.schemaPrefix"));
					dbConnection.clearProperty("com.ibm.team.integration.lqe.db.schemaPrefix");
				}

				dbConnection.save();
			}
			catch (Throwable e) {
				throw new Exception(MessageFormat.format(Messages.getServerString("JdbcConfigProperties.upgrade"), appName), e);
			}
		}
		else if (dbConnection.containsKey("db.vendor") && dbConnection.getString("db.vendor").equals(Vendor.DB2I.name()) && dbConnection.containsKey("db.schema.prefix")) {
			// Version 2 stored only a prefix for DB2I; the full schema name is prefix, underscore
			// and the upper-cased context path, e.g. LQE with /rs gives LQE_RS.
			logger.debug("Converting dbconnection.properties from version 2."); //$NON-NLS-1$

			try {
				String SCHEMA = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
				dbConnection.setProperty("db.schema.name", dbConnection.getString("db.schema.prefix") + "_" + SCHEMA.toUpperCase());
				dbConnection.clearProperty("db.schema.prefix");
				dbConnection.save();
			}
			catch (Throwable e) {
				throw new Exception(MessageFormat.format(Messages.getServerString("JdbcConfigProperties.upgrade"), appName), e);
			}
		}
		else {
			// Already in the current format, so nothing is changed or saved.
			return;
		}
	}
}
