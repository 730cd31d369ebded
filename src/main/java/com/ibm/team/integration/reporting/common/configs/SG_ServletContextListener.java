/*
 * Initializes the reporting application when the web app starts and tears it down when it stops.
 * Startup resets the application configuration and records an app name derived from the context
 * path. It then builds the base context from an optional "configurationLocation" init parameter
 * and starts a single-thread scheduler that refreshes application-about data every 120 seconds.
 * Shutdown cleans up the context and stops that scheduler.
 */
package com.ibm.team.integration.reporting.common.configs;

import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.jfs.app.util.urlmapping.URLMappingException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class SG_ServletContextListener implements ServletContextListener{  
	
	public static Logger logger = Logger.getLogger(SG_ServletContextListener.class.getName());

	/**
	 * Static so that contextDestroyed can stop the scheduler created in contextInitialized.
	 */
	private static ScheduledExecutorService applicationAboutService;
	
	public void contextDestroyed(ServletContextEvent sce) {
		BaseContextBuilder.cleanupContext(sce.getServletContext());
		// Stops further periodic about refreshes once the context is cleaned up.
		applicationAboutService.shutdown();
	}  
	
	public void contextInitialized(ServletContextEvent sce) {
		String contextPath = null;
		String appName = null;
		String customizedConfigLoc = null;
		ServletContext sc = null;
		contextPath = sce.getServletContext().getContextPath();
		// The leading slash is dropped, so a context path "/jrs" gives the app name "jrs"; an
		// empty root context path gives an empty name.
		if (contextPath.startsWith("/")) {
			appName = contextPath.substring(1);
		} else {
			appName = contextPath;
		}
			
		//Initializing the user encode key.
		ServletConstants.USER_ENCODE_KEY = System.currentTimeMillis() + "";
		// Configuration is reset before the app name and context are set up again.
		AppConfiguration.getInstance().clearAllProperties();
		logger.info(SGSMessages.getString(SGSMessages.ServletContextListener_clearProperties));
		
		
		
		AppConfiguration.getInstance().setAppName(appName);
		logger.info(SGSMessages.getString(SGSMessages.ServletContextListener_setAppName, appName));
		sc = sce.getServletContext();
		customizedConfigLoc = sc.getInitParameter("configurationLocation");
		// Configuration, model-handle and URL-mapping failures are only logged; startup goes on
		// and the scheduler below is still started.
		try {
			BaseContextBuilder.buildContext(customizedConfigLoc, appName, sc);
		} catch (ConfigurationException e) {
			
			logger.error(e.getTranslatedExceptionCodeMsg());
		} catch (ModelHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg());
		} catch (URLMappingException e) {
			logger.error(e);
		}
		// Created after buildContext because the manager's static fields read the JTS root URL and
		// servlet context from AppConfiguration when its class loads; the initial delay of 0
		// fetches immediately.
		applicationAboutService = Executors.newScheduledThreadPool(1);
		applicationAboutService.scheduleAtFixedRate(ApplicationAboutsManager.getInstance(), 0, 120, TimeUnit.SECONDS);
	}  
}
