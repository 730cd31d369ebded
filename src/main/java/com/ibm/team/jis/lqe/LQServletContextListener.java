/*
 * Bootstraps the application when the servlet context starts and tears it down when it stops.
 * Startup configures logging, then resolves the version, lqe.properties, the data and temp
 * directories, the encryption keys and the database connection settings, and finally calls
 * AppInitializer. Each result is published as a servlet context attribute for other code, such as
 * the registration servlet. The app state starts as CONFIGURATION_MODE, stays there when no
 * database is configured, and becomes INIT_FAILED on any error. The initDone flag turns true only
 * after full success. Shutdown stops the application and readers, closes the pool and, for Derby,
 * stops the embedded database and deregisters this loader's JDBC drivers.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.jdbc.Vendor;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.AesEncrypter;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.CustomerKeys;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.props.JdbcConfigProperties;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.VersionUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.DateUtils;

public class LQServletContextListener implements ServletContextListener {
	/**
	 * Assigned only after configureLogging has run, so the logging setup applies. It stays null if
	 * startup fails earlier, which is why the catch block checks it.
	 */
	private static Log _logger;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();

		// Set to true once initialization has finished successfully
		AtomicBoolean initDone = new AtomicBoolean(false);
		// Published before any work is done so other code can see the flag while it is still
		// false; it is set true only as the last step of a successful start.
		sc.setAttribute("lqe.servletContextInitDone", initDone);

		String contextPath = sc.getContextPath();

		sc.setAttribute("lqe.appState", Constants.AppState.CONFIGURATION_MODE);

		try {
			// The config location must be known before logging and any configuration file can be
			// built from it.
			LQEFileConfigurationBuilder.initConfigLocationIfNotSet(contextPath);
			LQEFileConfigurationBuilder.configureLogging(contextPath);
			_logger = LogFactory.getLog(LQServletContextListener.class.getName());

			Object[] arguments = { contextPath, SCUtil.getProductShortName(sc) };
			_logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.start"), arguments)); //$NON-NLS-1$

			IVersion appVersion = VersionUtil.getVersionFromFile();
			sc.setAttribute("lqe.appVersion", appVersion);

			// The configuration may be null; every later use, such as calculateDataDir and the
			// configMode lookup, checks for that.
			ILqeFileConfiguration fileConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(contextPath, "lqe.properties", true);

			// null is a possibility when running in configuration mode and lqe.properties doesn't yet exist
			if (fileConfig != null) {
				sc.setAttribute("lqe.fileconfig", fileConfig);
			}

			setBacklinkSupport(sc);

			// The data directory must be resolved before the Derby check and the key setup,
			// because derbyDB and lqe.key are looked up inside it.
			File dataDir = calculateDataDir(fileConfig, contextPath);
			sc.setAttribute("lqe.appDataDirectory", dataDir);

			_logger.debug("Using data directory: " + dataDir.getAbsolutePath()); //$NON-NLS-1$

			File tempDataDir = calculateTempDataDir(fileConfig);
			sc.setAttribute("lqe.tempDataDirectory", tempDataDir);

			_logger.debug("Using temporary data directory: " + tempDataDir.getAbsolutePath()); //$NON-NLS-1$

			ILqeFileConfiguration dbConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(contextPath, "dbconnection.properties", false);
			ILqeFileConfiguration nodeFile = LQEFileConfigurationBuilder.buildLQEConfiguration(contextPath, "lqe.node.id", false);
			// A missing lqe.node.id file is taken as the mark of a new install, which later
			// decides whether a fresh encryption key is made.
			boolean newInstall = nodeFile == null;

			if (dbConfig == null) {
				_logger.debug("dbconnection.proeprties was not found.");
			} else {
				_logger.debug("dbconnection.proeprties was found.");
				// Only whether the password is present and encrypted is logged, never its value.
				_logger.debug("db.password is set: " + dbConfig.containsKey("db.password"));
				_logger.debug("db.password is encrypted: " + Encrypter.isEncrypted(dbConfig, "db.password"));
			}

			// Require certificate validation for SSL connections
			sc.setAttribute("verify_certificates", Boolean.TRUE);
			sc.setAttribute("suppress_certificate_warning", Boolean.FALSE);

			boolean existingDerby = false;

			File derbyDB = new File(dataDir, "derbyDB");
			// An existing derbyDB directory with no dbconnection.properties gets a generated Derby
			// config pointing at the relative location derbyDB, saved to disk. Such an install is
			// treated like a new one for key creation.
			if ((dbConfig == null) && derbyDB.exists() && derbyDB.isDirectory()) {
				dbConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(contextPath, "dbconnection.properties", true);
				dbConfig.setProperty("db.vendor", Vendor.DERBY.name());
				dbConfig.setProperty("db.location", "derbyDB");
				dbConfig.save();
				existingDerby = true;
			}

			// Defaults to false both when the key is absent and when there is no lqe.properties.
			boolean configMode = (fileConfig == null) ? false : fileConfig.getBoolean("lqe.configMode", false);

			// A new key is made when any of these is true: no database config, a generated Derby
			// config, a new install, or config mode. For example, an install that has
			// dbconnection.properties and lqe.node.id but no lqe.key, and is not in config mode,
			// gets the legacy key file. Keys are installed here, before any password is decrypted
			// or encrypted below.
			setupEncryption(dataDir, (dbConfig == null) || existingDerby || newInstall || configMode);

			// No database configured yet: stay in configuration mode
			if (dbConfig == null) {
				// Returning here leaves initDone false and publishes no data source.
				sc.setAttribute("lqe.appState", Constants.AppState.CONFIGURATION_MODE);

				_logger.warn(MessageFormat.format(Messages.getServerString("LQServletContextListener.noJdbc"),
						new Object[] { SCUtil.getProductShortName(sc) }));

				return;
			}

			// The stored settings are upgraded before they are published or their password is
			// touched.
			JdbcConfigProperties.upgradeIfNeeded(dbConfig, SCUtil.getProductShortName(sc), sc.getContextPath());
			sc.setAttribute("lqe.jdbcDataSourceConfig", dbConfig);

			if (Encrypter.isEncrypted(dbConfig, "db.password")) {
				_logger.debug("Attempting to decrypt password.");
				// The return value is not used, so the decryption acts on dbConfig itself, which
				// feeds the properties built next.
				Encrypter.decryptPassword(dbConfig, "db.password");
			}

			// The data directory is passed so that relative locations such as derbyDB can be
			// resolved against it.
			Properties props = JdbcConfigProperties.fromDbConnectionProperties(
					dataDir,
					LQEFileConfigurationBuilder.toProperties(
							dbConfig
							),
							null,
							sc.getContextPath());

			AppInitializer.initialize(sc, props);

			// After initialization, a password still in plain text, for example one typed into the
			// file by hand, is encrypted and written back to dbconnection.properties.
			if (dbConfig.containsKey("db.password")
					&& !Encrypter.isEncrypted(dbConfig, "db.password")) {
				_logger.debug("Attempting to encrypt password.");
				Encrypter.encryptPassword(dbConfig, "db.password");
				dbConfig.save();
				_logger.debug("Saved dbconnection.properties after initialization.s");
			}

			initDone.set(true);
		} catch (Exception e) {
			// Any failure marks the state and is rethrown so the container sees the start as
			// failed. The logger is checked because the failure may come before it was assigned.
			sc.setAttribute("lqe.appState", Constants.AppState.INIT_FAILED);

			if (_logger != null)
				_logger.error(MessageFormat.format(Messages.getServerString("servletcontext.failure"), SCUtil.getProductShortName(sc)), e);

			throw new RuntimeException(MessageFormat.format(Messages.getServerString("servletcontext.failure"), SCUtil.getProductShortName(sc)), e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();

		_logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.stop"), SCUtil.getProductShortName(sc)));

		boolean endsWell = true;

		// The application and readers are stopped before the pool they may use is closed.
		AppInitializer.shutdown(sce.getServletContext());
		SCUtil.shutdownReaders(sc);

		DataSource _ds = (DataSource) sce.getServletContext().getAttribute("lqe.jdbcDataSource");

		if (_ds != null) {
			// Only a BasicDataSource is closed here; other DataSource types are left as they are.
			if (_ds instanceof BasicDataSource) {
				try {
					_logger.debug("Attempting to close ds");
					((BasicDataSource) _ds).close();
				} catch (Exception e) {
					_logger.error(Messages.getServerString("LQServletContextListener.derby"), e);
					endsWell = false;
				}
			}

			ILqeFileConfiguration dbConfig = (ILqeFileConfiguration) sce.getServletContext().getAttribute("lqe.jdbcDataSourceConfig");

			if (dbConfig != null) {
				String vendor = dbConfig.getString("db.vendor");

				// The embedded-database shutdown and driver cleanup run only when the configured
				// vendor is DERBY.
				if ((vendor != null) && vendor.equals(Vendor.DERBY.name())) {
					File dataDir = (File) sc.getAttribute("lqe.appDataDirectory");

					if (dataDir != null) {
						try {
							Properties props = JdbcConfigProperties.fromDbConnectionProperties(
									dataDir,
									LQEFileConfigurationBuilder.toProperties(dbConfig), null, sc.getContextPath());
							// The JDBC URL is rebuilt the same way as at startup, and the shutdown
							// flag is appended to it.
							String url = props.getProperty("url");

							_logger.debug("Attempting to shutdown derby");
							DriverManager.getConnection(url + ";shutdown=true");
						} catch (SQLException e) {
							// Derby reports a successful shutdown with an SQLException
						} catch (Exception e) {
							_logger.error(Messages.getServerString("LQServletContextListener.derby"), e);
							endsWell = false;
						}
					}

					Enumeration<Driver> jdbcDrivers = DriverManager.getDrivers();
					ClassLoader lqeClassLoader = this.getClass().getClassLoader();
					while (jdbcDrivers.hasMoreElements()) {
						Driver jdbcDriver = jdbcDrivers.nextElement();
						// Only drivers loaded by this web application's class loader are
						// deregistered. Drivers from other applications stay registered, and none
						// left behind keeps this loader referenced after undeploy.
						if ((lqeClassLoader != null) &&  (lqeClassLoader == jdbcDriver.getClass().getClassLoader())) {
							try {
								_logger.debug("Attempting to deregister driver");
								DriverManager.deregisterDriver(jdbcDriver);
							} catch (Exception e) {
								_logger.error(Messages.getServerString("LQServletContextListener.derby"), e);
								endsWell = false;
							}
						}
					}
				}
			}
		}

		// The success message is logged only if no close, shutdown or deregister step failed.
		if (endsWell)
			_logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.stopsuccess"), SCUtil.getProductShortName(sc)));

		// Clear the date format thread-locals of the current thread
		DateUtils.clearThreadLocal();
	}

	/**
	 * Resolves the data directory in this order. First comes lqe.data.root, given as a URL or a
	 * path. Next is the folder that holds lqe.properties. Then comes the system property
	 * <context>.config.location, and last JAZZ_HOME. For contextPath /lqe with only
	 * JAZZ_HOME=/opt/jazz set, the property checked is lqe.config.location and the result is
	 * /opt/jazz/lqe.
	 */
	private File calculateDataDir(ILqeFileConfiguration fileConfig, String contextPath) throws ConfigurationException {
		File dataDir = null;

		// First, look for a property in the file configuration file
		if (fileConfig != null) {
			String loc = fileConfig.getString("lqe.data.root", null);
			if (loc != null) {
				try {
					// A value such as file:/data/lqe is turned into a File through its URI, while
					// a plain path like /data/lqe throws MalformedURLException and is used as a
					// path.
					URL url = new URL(loc);
					dataDir = new File(url.toURI());
				} catch (MalformedURLException | URISyntaxException e) {
					// Not a valid URL -- try for a file
					dataDir = new File(loc);
				}
			} else {
				// No property in the file configuration file. The data directory is the 
				// parent of the file configuration file.
				dataDir = fileConfig.getFile().getParentFile();
			}
		}

		if (dataDir == null) {
			// No luck from the file configuration file either. Now look in the Java system properties.
			// The property is named <context>.config.location, with any leading slash of the
			// context path removed.
			String context = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
			String propertyName = String.format("%s.config.location", context);

			String loc = System.getProperty(propertyName);
			if (loc == null) {
				// Fall back to JAZZ_HOME
				loc = System.getProperty("JAZZ_HOME");
			}

			if (loc == null) {
				throw new ConfigurationException("Failed to find the lqe configuration root. Please specify either JAZZ_HOME or " + propertyName + " property"); //$NON-NLS-1$
			}

			// File(parent, child) treats a leading slash in contextPath as part of the child path,
			// so /opt/jazz with /lqe gives /opt/jazz/lqe.
			dataDir = new File(loc, contextPath);

			if (!dataDir.exists()) {
				try {
					// If that folder does not exist, loc itself is read as a URL. A plain path
					// like /opt/jazz is not a valid URL, so it ends in a ConfigurationException.
					dataDir = LQEFileConfigurationBuilder.getFileFromLocation(new URL(loc)).getAbsoluteFile();
				} catch (MalformedURLException e) {
					_logger.error(Messages.getServerString("LQServletContextListener.uri"), e);
					throw new ConfigurationException("Failed to find the lqe configuration root. Please specify either JAZZ_HOME or " + propertyName + " property"); //$NON-NLS-1$
				}
			}
		}

		return dataDir;
	}

	/**
	 * Uses lqe.temp.directory, given as a URL or a path, and creates the folder if needed. It
	 * falls back to the system temp directory when the property is unset or the folder cannot be
	 * created.
	 */
	private File calculateTempDataDir(Configuration fileConfig) {
		File dataDir = null;

		if (fileConfig != null) {
			String loc = fileConfig.getString("lqe.temp.directory", null);

			if (loc != null) {
				try {
					URL url = new URL(loc);
					dataDir = new File(url.toURI());
				} catch (MalformedURLException | URISyntaxException e) {
					dataDir = new File(loc);
				}
			}
		}

		if (dataDir == null) {
			dataDir = FileUtils.getTempDirectory();
		} else if (!dataDir.exists()) {
			if (!dataDir.mkdirs()) {
				// mkdirs also returns false when another process created the folder at the same
				// moment, so the folder is checked again before falling back.
				if (!dataDir.exists()) {
					_logger.warn(MessageFormat.format(Messages.getServerString("LQServletContextListener.temporary.directory.notCreated"), dataDir.getAbsolutePath()));
					dataDir = FileUtils.getTempDirectory();
				}
			}
		}

		_logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.temporary.directory"), dataDir.getAbsolutePath()));

		return dataDir;
	}

	/**
	 * The flag is only ever set true here; when this server is not a link index provider, the flag
	 * keeps whatever value it already had.
	 */
	private static void setBacklinkSupport(ServletContext sc)   {
		if (ConfigUtil.isLinkIndexProvider(sc)) {
			FetchUtils.USE_BACKLINK_AGENT_HEADER.set(true);
		}
	}
	
	/**
	 * A key file is written only when none exists yet. Keys are then always loaded from the file
	 * and stored in the static AesEncrypter.CUSTOMER_KEYS holder.
	 */
	private void setupEncryption(File dataDir, boolean createNewKey) throws IOException {
		File keyFile = new File(dataDir, "lqe.key");

		if (!keyFile.isFile()) {
			if (createNewKey) {
				// setup encryptionKey to be a new unique token exclusive to this installation
				_logger.debug("new install gets new unique key");
				CustomerKeys newKeys = new CustomerKeys();
				newKeys.save(keyFile);
			} else {
				// setup code needs to know that the password has been stored legacy style
				_logger.debug("existing install, setup legacy key file");
				CustomerKeys.setupLegacyKeyFile(keyFile);
			}
		} else {
			_logger.debug("lqe.key file exists. Loading keys.");
		}

		CustomerKeys keys = new CustomerKeys(keyFile);
		AesEncrypter.CUSTOMER_KEYS.set(keys);
	}
}
