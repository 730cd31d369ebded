/*
 * All state lives in static fields, in singletons (AppConfiguration, RunTimeConfiguration,
 * ServiceStore) and in servlet context attributes; buildContext fills them at startup and
 * cleanupContext tears them down. The steps run in a fixed order because later steps read what
 * earlier ones set. The servlet context must be in AppConfiguration before the settings folder is
 * resolved, and the client parameters are set before the extender runs. Background jobs are kept
 * in one static list so cleanupContext can interrupt them.
 */
package com.ibm.team.integration.reporting.common.configs;

import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.extensions.IBaseContextBuilderExtender;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameStatus;
import com.ibm.team.integration.reporting.common.stores.ServiceStore;
import com.ibm.team.integration.reporting.common.utils.ClassLoaderUtil;
import com.ibm.team.jfs.app.util.urlmapping.URLMappingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Builds the application's context when the web application starts:
 * <ol>
 * <li>finds the settings folder (the {@code configurationLocation} init parameter, else
 * {@code JAZZ_HOME/<appName>}, else the web application's {@code WEB-INF/conf/rs});</li>
 * <li>loads {@code app.properties} (or the legacy {@code SPARQL_Gateway.properties}), writing an
 * empty default file when there is none, {@code app_runtime.properties} (or the legacy runtime
 * file) and {@code log4j.properties}, and watches the last two for changes;</li>
 * <li>reads the build label, the server rename mapping event and the services store;</li>
 * <li>hands over to the context builder extender, which sets up the data store and the metamodel.
 * The extender is the class named by the {@code contextBuilderExtender} init parameter, by default
 * {@value #DEFAULT_EXTENDER_CLASS}.</li>
 * </ol>
 */
public class BaseContextBuilder {

	private static Logger logger = Logger.getLogger(BaseContextBuilder.class.getName());

	/** Init parameter naming the context builder extender class. */
	public static final String EXTENDER_PARAM = "contextBuilderExtender"; //$NON-NLS-1$
	/**
	 * Created by name in createExtender rather than referenced as a type, so a rename of that
	 * class must be repeated here.
	 */
	public static final String DEFAULT_EXTENDER_CLASS = "com.ibm.team.integration.reporting.metamodel.internal.model.ModelContextBuilderExtender"; //$NON-NLS-1$
	/** Servlet context attribute holding the extender. */
	public static final String EXTENDER_KEY = "contextBuilderExtender"; //$NON-NLS-1$

	/** How often the runtime and log settings are checked for changes. */
	static final long CONFIG_WATCH_INTERVAL_MS = 60 * 1000L;

	/**
	 * Every thread started by startBackgroundJob, guarded by the list's own monitor and emptied by
	 * cleanupContext.
	 */
	private static final List<Thread> backgroundJobs = new ArrayList<Thread>();

	private BaseContextBuilder() {
	}

	public static void buildContext(String customizedConfigDir, String appName, ServletContext servletContext)
			throws ConfigurationException, ModelHandleException, URLMappingException {
		AppConfiguration config = AppConfiguration.getInstance();
		// Must come before getConfigurationLocation, whose last fallback reads the servlet context
		// back from AppConfiguration.
		config.setServletContext(servletContext);

		File configDir = getConfigurationLocation(customizedConfigDir, appName);
		// A missing folder is created along with its parents; if that fails, startup stops with a
		// ConfigurationException.
		if (!configDir.isDirectory() && !configDir.mkdirs()) {
			throw new ConfigurationException("BaseContextBuilder_configDirCreationErr", configDir.getAbsolutePath()); //$NON-NLS-1$
		}
		config.setAppConfigFolder(configDir);

		File appFile = chooseFile(configDir, ServletConstants.CONFIG_FILE_NAME, ServletConstants.OLD_CONFIG_FILE_NAME);
		try {
			// On a first start with no settings file, an empty one is written so that
			// loadProperties always reads an existing file; a failure to create or load it stops
			// startup.
			if (!appFile.exists()) {
				createDefaultConfigFile(appFile);
			}
			logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_configureAppFile, appFile.getAbsolutePath()));
			config.loadProperties(appFile.getAbsolutePath());
		} catch (IOException e) {
			throw new ConfigurationException("BaseContextBuilder_configFileErr", e, appFile.getAbsolutePath()); //$NON-NLS-1$
		}

		// Unlike the app file, a missing runtime or log file is not created and does not stop
		// startup; the watcher still watches the path, so a file added later gets loaded.
		final File runtimeFile = chooseFile(configDir, ServletConstants.RUNTIME_CONFIG_FILE_NAME, ServletConstants.OLD_RUNTIME_CONFIG_FILE_NAME);
		loadRuntimeConfig(runtimeFile);
		final File logFile = new File(configDir, ServletConstants.LOG_CONFIGURATION_FILE_NAME);
		loadLogConfig(logFile);
		startConfigWatcher(runtimeFile, logFile);

		readBuildLabel(servletContext);
		ServerRenameStatus.getInstance().readMappingEventFile(new File(configDir, ServletConstants.SERVER_RENAME_MAPPING_EVENT_FILE));

		// getRealPath may return null, for example when the web application is served from an
		// archive; the null is passed on to loadServiceStore and logged as "null" through
		// String.valueOf.
		String storeDir = servletContext.getRealPath(ServiceStore.STORE_DIRECTORY);
		ServiceStore serviceStore = ServiceStore.getInstance();
		serviceStore.loadServiceStore(storeDir);
		ThreadSafeServletContextHandler.setAttribute(servletContext, ServletConstants.SERVICE_STORE_KEY, serviceStore);
		logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_setStores, String.valueOf(storeDir)));

		setJSAClientParameters(servletContext);
		// The extender is stored as an attribute before its buildContext runs, so
		// getContextExtender already finds it during that call; a failed creation skips this step
		// without throwing.
		IBaseContextBuilderExtender extender = createExtender(servletContext);
		if (extender != null) {
			ThreadSafeServletContextHandler.setAttribute(servletContext, EXTENDER_KEY, extender);
			extender.buildContext(customizedConfigDir, appName, servletContext);
		}
	}

	/**
	 * The settings folder: the customized folder when given, else JAZZ_HOME (a path or a file:
	 * URL) plus the application name, else the web application's default folder.
	 */
	public static File getConfigurationLocation(String customizedConfigDir, String appName) {
		// Blank values count as absent at each level: a whitespace-only parameter falls through to
		// JAZZ_HOME, then to the WEB-INF default.
		if (customizedConfigDir != null && customizedConfigDir.trim().length() > 0) {
			File dir = toFile(customizedConfigDir.trim());
			logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_SetCustomizedConfigLoc, dir.getAbsolutePath()));
			return dir;
		}
		String jazzHome = System.getProperty(ServletConstants.JAZZ_HOME);
		if (jazzHome != null && jazzHome.trim().length() > 0) {
			// Example: a JAZZ_HOME value of /srv/home with appName rs gives /srv/home/rs.
			File dir = new File(toFile(jazzHome.trim()), appName);
			logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_SetJazzConfigLoc, dir.getAbsolutePath()));
			return dir;
		}
		ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
		String realPath = servletContext != null ? servletContext.getRealPath(ServletConstants.WEBINF_CONFIG_DIR_NAME) : null;
		// With no servlet context or real path, the default folder is taken relative to the
		// working directory.
		return realPath != null ? new File(realPath) : new File(ServletConstants.WEBINF_CONFIG_DIR_NAME);
	}

	private static File toFile(String location) {
		// file: values become files through URI, so file:/opt/conf gives /opt/conf and
		// percent-escapes are decoded. A value that URI or File rejects, such as one with a space
		// or the relative file:conf, falls back to the text after the prefix.
		if (location.startsWith("file:")) { //$NON-NLS-1$
			try {
				return new File(URI.create(location));
			} catch (IllegalArgumentException e) {
				return new File(location.substring("file:".length())); //$NON-NLS-1$
			}
		}
		return new File(location);
	}

	/** The current file, or the legacy one when only that exists. */
	private static File chooseFile(File dir, String name, String legacyName) {
		File file = new File(dir, name);
		File legacy = new File(dir, legacyName);
		// The legacy file wins only when the current one is missing and the legacy one exists;
		// when neither exists, the current name is returned, so a default file gets the current
		// name.
		return (!file.exists() && legacy.exists()) ? legacy : file;
	}

	private static void createDefaultConfigFile(File appFile) throws IOException {
		logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_createDefaultConfigFile, appFile.getAbsolutePath()));
		OutputStream out = new FileOutputStream(appFile);
		try {
			// Writes no properties, only the comment header that Properties.store adds; the stream
			// is closed even when writing fails.
			new Properties().store(out, "Report builder settings"); //$NON-NLS-1$
		} finally {
			out.close();
		}
	}

	private static void loadRuntimeConfig(File runtimeFile) {
		// A missing file is skipped and a read error is only logged, so a bad edit seen by the
		// watcher never stops the watcher thread.
		if (runtimeFile.isFile()) {
			try {
				RunTimeConfiguration.getInstance().loadProperties(runtimeFile.getAbsolutePath());
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private static void loadLogConfig(File logFile) {
		if (logFile.isFile()) {
			PropertyConfigurator.configure(logFile.getAbsolutePath());
		} else {
			logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_logConfigFileNotFound, logFile.getAbsolutePath()));
		}
	}

	/**
	 * Reloads the runtime and log settings when their files change.
	 */
	private static void startConfigWatcher(final File runtimeFile, final File logFile) {
		Thread watcher = new Thread("Report builder configuration watcher") { //$NON-NLS-1$
			@Override
			public void run() {
				// Timestamps are taken when the thread starts. lastModified is 0 for a missing
				// file, so creating or deleting a file counts as a change.
				long runtimeModified = runtimeFile.lastModified();
				long logModified = logFile.lastModified();
				logger.debug(SGSMessages.getString(SGSMessages.BaseContextBuilder_SetRuntimeConfigFileLastModified, String.valueOf(runtimeModified)));
				logger.debug(SGSMessages.getString(SGSMessages.BaseContextBuilder_SetlogConfigFileLastModified, String.valueOf(logModified)));
				try {
					// An interrupt from cleanupContext ends the loop: during sleep it raises
					// InterruptedException, and otherwise isInterrupted sees it at the next check.
					while (!isInterrupted()) {
						Thread.sleep(CONFIG_WATCH_INTERVAL_MS);
						if (runtimeFile.lastModified() != runtimeModified) {
							// The new time is stored before reloading, so a failed reload is not
							// retried until the file changes again.
							runtimeModified = runtimeFile.lastModified();
							logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_ResetRuntimeConfigFileLastModified, String.valueOf(runtimeModified)));
							loadRuntimeConfig(runtimeFile);
						}
						if (logFile.lastModified() != logModified) {
							logModified = logFile.lastModified();
							logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_ResetlogConfigFileLastModified, String.valueOf(logModified)));
							loadLogConfig(logFile);
						}
					}
				} catch (InterruptedException e) {
					// stopped by cleanupContext
				}
			}
		};
		startBackgroundJob(watcher);
	}

	private static void readBuildLabel(ServletContext servletContext) {
		// A missing build file leaves the build label attribute unset; a read error is logged as a
		// warning and startup goes on.
		InputStream in = servletContext.getResourceAsStream("/" + ServletConstants.BUILD_CONFIG_FILE_NAME); //$NON-NLS-1$
		if (in == null) {
			return;
		}
		try {
			Properties props = new Properties();
			props.load(in);
			String buildLabel = props.getProperty(ServletConstants.BUILD_CONFIG_BUILD_ID_KEY);
			if (buildLabel != null) {
				logger.info(SGSMessages.getString(SGSMessages.BaseContextBuilder_setPropertyToServletContext, ServletConstants.FULL_BUILD_VERSION_KEY, buildLabel));
				ThreadSafeServletContextHandler.setAttribute(servletContext, ServletConstants.FULL_BUILD_VERSION_KEY, buildLabel);
			}
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private static IBaseContextBuilderExtender createExtender(ServletContext servletContext) {
		String className = servletContext.getInitParameter(EXTENDER_PARAM);
		if (className == null || className.trim().length() == 0) {
			className = DEFAULT_EXTENDER_CLASS;
		}
		// Anything that is not an IBaseContextBuilderExtender, null included, is logged and gives
		// null, which makes buildContext and the other static methods skip the extender.
		Object extender = ClassLoaderUtil.createInstance(className.trim());
		if (extender instanceof IBaseContextBuilderExtender) {
			return (IBaseContextBuilderExtender) extender;
		}
		logger.error("Not a context builder extender: " + className); //$NON-NLS-1$
		return null;
	}

	/** The extender set up by buildContext, or null. */
	public static IBaseContextBuilderExtender getContextExtender(ServletContext servletContext) {
		if (servletContext == null) {
			return null;
		}
		// The cast fails with ClassCastException if something else was stored under EXTENDER_KEY.
		return (IBaseContextBuilderExtender) ThreadSafeServletContextHandler.getAttribute(servletContext, EXTENDER_KEY);
	}

	/** Sets up what needs the JTS registration (the JSA client, data store and metamodel) once it is known. */
	public static void updateServletContextByJTSRegistration(ServletContext servletContext) throws ModelHandleException {
		// Rebuilt first so the extender sees client parameters taken from the current
		// AppConfiguration values.
		setJSAClientParameters(servletContext);
		IBaseContextBuilderExtender extender = getContextExtender(servletContext);
		if (extender != null) {
			extender.updateServletContextByJTSRegistration(servletContext);
		}
	}

	/** The auth SDK reads the authorization server and this client from the servlet context, before any JSA call. */
	private static void setJSAClientParameters(ServletContext servletContext) {
		AppConfiguration config = AppConfiguration.getInstance();
		// A new map replaces the previous attribute on every call; values the configuration
		// returns as null are stored as null, which HashMap accepts.
		Map<String, String> clientParameters = new HashMap<String, String>();
		clientParameters.put("auth_url", config.getJSAAuthServerUrl()); //$NON-NLS-1$
		clientParameters.put("client_id", config.getJSAClientKey()); //$NON-NLS-1$
		clientParameters.put("client_secret", config.getJSAClientSecret()); //$NON-NLS-1$
		servletContext.setAttribute("client_parameters", clientParameters); //$NON-NLS-1$
	}

	/** The metadata folder chosen by the extender, or null. */
	public static String getMetadataLocation(ServletContext servletContext) {
		IBaseContextBuilderExtender extender = getContextExtender(servletContext);
		return extender != null ? extender.getMetadataLocation() : null;
	}

	/**
	 * Starts a daemon background job that cleanupContext stops.
	 */
	public static void startBackgroundJob(Thread job) {
		// Daemon so that a running job never keeps the JVM alive; setDaemon only works before
		// start, which is why the job must be handed in unstarted.
		job.setDaemon(true);
		synchronized (backgroundJobs) {
			backgroundJobs.add(job);
		}
		job.start();
	}

	/**
	 * Lets the extender close what it opened and stops the background jobs.
	 */
	public static void cleanupContext(ServletContext servletContext) {
		IBaseContextBuilderExtender extender = getContextExtender(servletContext);
		if (extender != null) {
			// The extender is cleaned up before the jobs are stopped, and its attribute is removed
			// so later getContextExtender calls return null.
			extender.cleanupContext(servletContext);
			ThreadSafeServletContextHandler.removeAttribute(servletContext, EXTENDER_KEY);
		}
		synchronized (backgroundJobs) {
			for (Thread job : backgroundJobs) {
				// Jobs are only interrupted, not joined, so cleanupContext can return while a job
				// is still finishing its current step; each job must end when interrupted.
				job.interrupt();
			}
			backgroundJobs.clear();
		}
	}
}
