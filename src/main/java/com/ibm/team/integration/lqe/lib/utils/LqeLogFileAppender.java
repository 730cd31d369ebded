/*
 * Builds a log4j logger of its own for a given name, writing to a separate non-rolling file at a
 * level supplied by the caller. Only additivity is copied from the base logger. Each getLogger
 * call removes the named logger's appenders and adds a fresh FileAppender. Its buffering, append
 * and path settings come from the base logger's first appender when that is any FileAppender. The
 * layout is always an ISO8601 timestamp followed by the message.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LqeLogFileAppender {
	private Logger _logger;
	private String _fileName;
	private Logger _baseLogger;
	private Level _level;

	public LqeLogFileAppender(Logger baseLogger, String fileName, Level level) {
		if(baseLogger == null) throw new IllegalArgumentException("Argument baseLogger must not be null");
		if(fileName == null) throw new IllegalArgumentException("Argument fileName must not be null");
		_fileName = fileName;
		_logger = Logger.getLogger(fileName);
		_baseLogger = baseLogger;
		// A null level is kept and later given to setLevel, where log4j then falls back to the
		// inherited level.
		_level = level;
	}

	public Logger getLogger() {
		initializeLogger();
		return _logger;
	}

	private void initializeLogger() {
		_logger.removeAllAppenders();
		boolean additivity = _baseLogger.getAdditivity();
		_logger.setLevel(_level);
		_logger.setAdditivity(additivity);
		@SuppressWarnings("unchecked")
		Enumeration<Appender> enumAppend = _baseLogger.getAllAppenders();
		Appender baseAppender = null;
		if(enumAppend.hasMoreElements()) {
			baseAppender = enumAppend.nextElement();
		}
		FileAppender appender = new FileAppender();
		// The layout is never copied from the base appender, unlike the buffering and path
		// settings below.
		Layout layout = new PatternLayout();
		((PatternLayout)layout).setConversionPattern("%d{ISO8601} %m%n");
		boolean bufferedIO = true;
		boolean append = true;
		int bufferSize = 1000;
		String baseFileName = "logs/lqe-.log";
		// RollingFileAppender subclasses also match here, but only the plain file settings are
		// read from them.
		if(baseAppender instanceof FileAppender) {
			FileAppender rollApp = (FileAppender) baseAppender;
			bufferedIO = rollApp.getBufferedIO();
			append = rollApp.getAppend();
			bufferSize = rollApp.getBufferSize();
			baseFileName = rollApp.getFile();
		}
		appender.setLayout( layout );
		appender.setBufferedIO(bufferedIO);
		appender.setAppend(append);
		appender.setBufferSize(bufferSize);
		// _fileName is overwritten permanently, but formatFileName builds it from the logger's
		// name, which is the original name, so repeated calls give the same path.
		formatFileName(baseFileName);
		try {
			appender.setFile(_fileName, append, bufferedIO, bufferSize);
		} catch (IOException e) {
			appender.setFile(_fileName);
		}
		_logger.addAppender(appender);
	}

	private void formatFileName(String baseFileName) {
		int index = baseFileName.indexOf(".log");
		if(index >= 0) {
			// For base "logs/lqe.log" and name "audit" the path becomes "logs/lqe-audit.log".
			_fileName = new StringBuilder(baseFileName.substring(0, index)).append("-").append(_logger.getName()).append(".log").toString();
		} else {
			_fileName = new StringBuilder("lqe-").append(_logger.getName()).append(".log").toString();
		}
	}
}
