/*
 * Sends the server's log file to the client as a download, or records an alert-section error when
 * it cannot. The static getLogFile finds the file through the root log4j logger's appenders,
 * resolving relative names against the user.dir system property. execute passes the result to the
 * inherited download method. Lookup problems are logged through the optional logger argument and
 * reported as null rather than thrown.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.model.stores.HttpActionHandler;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class DownloadLogHandler extends HttpActionHandler {

	public DownloadLogHandler(final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response) {
		super(servletContext, request, response);
	}

	@Override
	public void execute() {
		try {
			// getLogFile logs its own failure reasons to the handler's logger, so execute only
			// sees null.
			File logFile = DownloadLogHandler.getLogFile(getLogger());
			if(logFile != null) {
				download(logFile);
			} else {
				HttpServletErrHandler.addErrorForAlertSection(getRequest(), getResponse(), 
						ErrorMsgWithCode.getClientExceptionMsg("Setup_UnableToDownloadLogFile", getRequest()), "Setup_UnableToDownloadLogFile");
			}
		} catch(Exception e) {
			// Any exception from lookup or download, runtime ones included, becomes the same alert
			// message with the exception's class name filled in, and is also logged with its stack
			// trace.
			HttpServletErrHandler.addErrorForAlertSection(getRequest(), getResponse(), 
					ErrorMsgWithCode.getClientExceptionMsg("Setup_UnableToDownloadLogFile", getRequest(), new Object[] {e.getClass().getName()}), 
					"Setup_UnableToDownloadLogFile");
			getLogger().error(ErrorMsgWithCode.getExceptionMsg("Setup_UnableToDownloadLogFile"), e);
		}
	}

	/**
	 * Returns null instead of throwing in each failure case; logger may be null, and then the
	 * reasons are simply not logged.
	 */
	public static File getLogFile(Logger logger) {
		// find the log file.
		String userDir = System.getProperty("user.dir");
		// user.dir is required even when the appender's file name turns out to be absolute.
		if(userDir == null || userDir.isEmpty()) {
			if(logger != null) {
				logger.error("Cannot get system user.dir property");
			}
			return null;
		}

		// only the first FileAppender is considered
		Enumeration<?> e = Logger.getRootLogger().getAllAppenders();
		while(e.hasMoreElements()) {
			Object app = e.nextElement();
			// The first FileAppender decides the result: if its file is missing or is a directory,
			// the method returns null without checking later appenders.
			if (app instanceof FileAppender) {
				String filename = ((FileAppender) app).getFile();
				// relative log file names are resolved against user.dir
				File file = new File(filename);
				if(!file.isAbsolute()) {
					// For example, a file name logs/server.log with user.dir /opt/app resolves to
					// /opt/app/logs/server.log.
					file = new File(userDir, filename);
				}
				if(file.exists() && !file.isDirectory()) {
					return file;

				} else {
					if(logger != null) {
						logger.error("Log file doesn't exist: " + file.getPath());
					}
					return null;
				}
			}
		}

		if(logger != null) {
			logger.error("No FileAppenders found.");
		}
		return null;
	}	

}
