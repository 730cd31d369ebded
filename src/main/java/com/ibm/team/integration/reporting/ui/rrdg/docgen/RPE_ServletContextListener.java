/*
 * Ties report-generation setup to the web application's lifecycle. On startup it finds a home
 * folder, either inside the expanded application or by unpacking it from the deployed WAR into a
 * temporary directory, and publishes it through initRPEHome. It then starts a one-thread scheduler
 * that runs the ReportScheduleManager singleton every minute. On shutdown it stops that scheduler
 * and deletes the temporary directory recorded in a servlet context attribute; the static
 * scheduler field is the state the two callbacks share.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.CommonUtils;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.report.schedule.ReportScheduleManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class RPE_ServletContextListener implements ServletContextListener {

	public static final String TEMP_RPE_HOME_PATH = "TEMP_RPE_HOME_PATH";
	/**
	 * Static so that contextDestroyed can stop the executor created in contextInitialized; it is
	 * null until startup has run.
	 */
	private static ScheduledExecutorService schedulerService;
	public static Logger logger = Logger.getLogger(RPE_ServletContextListener.class.getName());
	public void contextDestroyed(ServletContextEvent sce) {
		logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_CONTEXT_LISTENER_DESTROY));
		if (schedulerService != null) {
			// shutdownNow cancels pending runs and interrupts one in progress, so no schedule pass
			// outlives the application.
			schedulerService.shutdownNow();
		}
		try {
			// The attribute is only set when home had to be extracted from the archive, so
			// expanded deployments skip deletion; any cleanup failure is ignored so shutdown still
			// completes.
			String rpeHome = (String) sce.getServletContext().getAttribute(RPE_ServletContextListener.TEMP_RPE_HOME_PATH);
			if (!CommonUtils.isNullOrEmpty(rpeHome)) {
				FileUtils.deleteDirectory(new File(rpeHome));
			}
		} catch (Exception e) {
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
		logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_CONTEXT_LISTENER_INIT));
		String rpeHome = getRPEHome(sce.getServletContext());
		
		logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_SETTING_RPE_HOME)+rpeHome);
		// Home is published before the scheduler starts because the first scheduled run has zero
		// delay.
		initRPEHome(rpeHome);
		schedulerService = Executors.newScheduledThreadPool(1);
		startSchedulerThread();
	}

	private String getRPEHome(ServletContext servletContext) {
		logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_INIT_RPE_HOME));
		String home = servletContext.getRealPath("/");
		// getRealPath returns null when the container does not serve the application from an
		// expanded directory, so the archive is found through this class's own resource URL
		// instead.
		if (home == null) {
			logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_RPE_HOME_IS_NULL));
			
			logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_EXTRACT_RPE_HOME));
			try {
				String className = this.getClass().getName();
				if (className.indexOf(".") != -1) {
					// For example,
					// com.ibm.team.integration.reporting.ui.rrdg.docgen.RPE_ServletContextListener
					// becomes RPE_ServletContextListener.class, which getResource resolves
					// relative to this class's package.
					className = className.substring(className.lastIndexOf(".") + 1);
				}
				className += ".class";
				String archivePath = this.getClass().getResource(className).getPath();
				home = WebAppUtils.extractFromWar(archivePath, RRDGConstants.RPE_HOME_FOLDER);
				
				logger.info(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_RPE_HOME_AFTER_EXTRACT_FROM_WAR)+home);
				
				if (!CommonUtils.isNullOrEmpty(home)) {
					// Stores the parent of the extracted folder, which is the random temporary
					// directory, so contextDestroyed removes the whole unpacked copy.
					servletContext.setAttribute(TEMP_RPE_HOME_PATH, new File(home).getParent());
				}
			} catch (Exception e) {
				// If locating or unpacking the archive throws, home is still null, and initRPEHome
				// then leaves the product home and RPE_HOME unset.
				logger.error(SGSMessages.getString(RRDGConstants.RPE_RRDG_LOG_FAILED_EXTRACT_RPE_HOME));
				
			}
		} else {
			// With an expanded application the home is the rpe subfolder of its root, for example
			// /srv/app/ becomes /srv/app/rpe.
			home = new File(home, RRDGConstants.RPE_HOME_FOLDER).getAbsolutePath();
		}
		return home;
	}

	/**
	 * Sets the RPE product home and, if not already set, the EMF archive schemes.
	 *
	 * @param rpeHome
	 */
	public static void initRPEHome(String rpeHome) {
		if (rpeHome != null) {
			AppUtils.setProductHome(rpeHome);
			System.setProperty("RPE_HOME", rpeHome);
		}

		// EMF's archiveSchemes property is only set when it is absent, so a value already
		// configured for the JVM is kept.
		String propertyValue = System.getProperty("org.eclipse.emf.common.util.URI.archiveSchemes");
		if (propertyValue == null) {
			System.setProperty("org.eclipse.emf.common.util.URI.archiveSchemes", "wsjar wszip jar zip");
		} 
	}

	private static void startSchedulerThread() {
		ReportScheduleManager batchRunTimeManager = ReportScheduleManager.getInstance();	
		// Zero initial delay and a one-minute period; with a single thread, a run that overruns
		// delays the next one rather than overlapping it.
		schedulerService.scheduleAtFixedRate(batchRunTimeManager, 0L, 1L, TimeUnit.MINUTES );
	}
}
