/*
 * Builds a log4j logger of its own for a given name, writing to a separate rolling file whose
 * settings come from a base logger. Each getLogger call strips the named logger's appenders and
 * adds one new RollingFileAppender. That appender copies level, additivity and the rolling,
 * buffering, layout and path settings from the base logger's first appender when that appender is
 * a RollingFileAppender, and uses fixed defaults otherwise. The file path puts "-" and the name
 * before the base file's ".log".
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class DynamicLogRollFileAppender {
	private Logger _logger;
	private String _fileName;
	private Logger _baseLogger;

	public DynamicLogRollFileAppender(Logger baseLogger, String fileName) {
		if(baseLogger == null) throw new IllegalArgumentException("Argument baseLogger must not be null");
		if(fileName == null) throw new IllegalArgumentException("Argument fileName must not be null");
		_fileName = fileName;
		// Logger.getLogger returns the one shared logger for a name, so two instances given the
		// same name configure the same logger.
		_logger = Logger.getLogger(fileName);
		_baseLogger = baseLogger;
	}

	public Logger getLogger() {
		initializeLogger();
		return _logger;
	}

	private void initializeLogger() {
		// Dropping old appenders first means that repeated getLogger calls leave one appender, not
		// a growing stack that writes each line many times.
		_logger.removeAllAppenders();
		Level level = _baseLogger.getLevel();
		boolean additivity = _baseLogger.getAdditivity();
		_logger.setLevel(level);
		_logger.setAdditivity(additivity);

		@SuppressWarnings("unchecked")
		Enumeration<Appender> enumAppend = _baseLogger.getAllAppenders();
		Appender baseAppender = null;
		// Only the first appender of the base logger is looked at; any others are ignored.
		if(enumAppend.hasMoreElements()) {
			baseAppender = enumAppend.nextElement();
		}
		RollingFileAppender appender = new RollingFileAppender();
		// Defaults, used when the base appender is absent or not rolling: 5 backups of 10 * 1024 *
		// 1024 = 10485760 bytes each.
		int maxBackupIndex = 5;
		long maximumFileSize = 10 * 1024 * 1024;
		Layout layout = new PatternLayout();
		((PatternLayout)layout).setConversionPattern("%d{ISO8601} [%30t] %5p %-50.50c  - %m%n");
		boolean bufferedIO = true;
		boolean append = true;
		int bufferSize = 1000;
		String baseFileName = "logs/lqe.log";
		if(baseAppender instanceof RollingFileAppender) {
			RollingFileAppender rollApp = (RollingFileAppender) baseAppender;
			maxBackupIndex = rollApp.getMaxBackupIndex();
			maximumFileSize = rollApp.getMaximumFileSize();
			layout = rollApp.getLayout();
			bufferedIO = rollApp.getBufferedIO();
			append = rollApp.getAppend();
			bufferSize = rollApp.getBufferSize();
			baseFileName = rollApp.getFile();
		}
		appender.setMaxBackupIndex(maxBackupIndex);
		appender.setMaximumFileSize(maximumFileSize);
		appender.setLayout( layout );
		appender.setBufferedIO(bufferedIO);
		appender.setAppend(append);
		appender.setBufferSize(bufferSize);
		// formatFileName overwrites _fileName with the full path, so the bare name is saved here
		// and restored below; without that, a second call would expand the already expanded path.
		String name = _fileName;
		formatFileName(baseFileName);
		try {
			appender.setFile(_fileName, append, bufferedIO, bufferSize);
		} catch (IOException e) {
			appender.setFile(_fileName);
		}
		_fileName = name;
		_logger.addAppender(appender);
	}

	/**
	 * With "logs/lqe.log" and name "query" this gives "logs/lqe-query.log"; a base path without
	 * ".log", such as "out.txt", gives "lqe-query.log".
	 */
	private void formatFileName(String baseFileName) {
		int index = baseFileName.indexOf(".log");
		if(index >= 0) {
			_fileName = new StringBuilder(baseFileName.substring(0, index)).append("-").append(_fileName).append(".log").toString();
		} else {
			_fileName = new StringBuilder("lqe-").append(_fileName).append(".log").toString();
		}
	}
}
