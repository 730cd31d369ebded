/*
 * Runs as a Callable. It copies the log files matching one encoded TRS URL from every directory
 * that a log4j file appender writes to into a private work directory, zips that directory, and
 * returns the zip. The work directory is always removed afterwards, while the zip stays in zipDir
 * for the caller to use and delete.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Collects the log files written for one data source (the change log and validation logs, whose
 * names hold the URL-encoded TRS URL, with their rolled-over copies) into a zip file in the given
 * directory, and returns that file.
 */
public class TrsLogDownloadTask implements Callable<File> {

	private final String encodedTrsUrl;
	private final File zipDir;

	/**
	 * @param encodedTrsUrl the TRS URL, URL-encoded as in the log file names
	 * @param zipDir the directory the zip file is written to
	 */
	public TrsLogDownloadTask(String encodedTrsUrl, File zipDir) {
		if (encodedTrsUrl == null || encodedTrsUrl.isEmpty()) {
			throw new IllegalArgumentException("encodedTrsUrl must not be empty"); //$NON-NLS-1$
		}
		if (zipDir == null) {
			throw new IllegalArgumentException("zipDir must not be null"); //$NON-NLS-1$
		}
		this.encodedTrsUrl = encodedTrsUrl;
		this.zipDir = zipDir;
	}

	@Override
	public File call() throws IOException {
		// The nanoTime suffix gives each run its own work directory under zipDir.
		final File workDir = new File(zipDir, "trslogs-" + System.nanoTime()); //$NON-NLS-1$
		final File logsDir = new File(workDir, "logs"); //$NON-NLS-1$
		// mkdirs also creates workDir. It returns false when logsDir already exists, so a leftover
		// directory aborts the run instead of mixing in old files.
		if (!logsDir.mkdirs()) {
			throw new IOException("Could not create: " + logsDir); //$NON-NLS-1$
		}
		try {
			for (File dir : getLogDirectories()) {
				final File[] files = dir.listFiles();
				// listFiles returns null for a missing or unreadable directory, and such
				// directories are skipped.
				if (files == null) {
					continue;
				}
				for (File file : files) {
					// This is a substring match, so rolled-over copies such as name.log.1 are
					// collected too.
					if (file.isFile() && file.getName().contains(encodedTrsUrl)) {
						FileUtils.copyFileToDirectory(file, logsDir);
					}
				}
			}
			// The zip gets a unique name directly in zipDir, outside workDir, so the cleanup in
			// finally keeps it.
			final File zip = File.createTempFile("trslogs-", ".zip", zipDir); //$NON-NLS-1$ //$NON-NLS-2$
			ZipUtils.zip(logsDir, zip, "logs"); //$NON-NLS-1$
			return zip;
		} finally {
			// Runs on success and on failure alike, so the copied files never outlive the call.
			FileUtils.deleteQuietly(workDir);
		}
	}

	/**
	 * The directories of the log files of the root logger and of the change log task (each data source's TRS
	 * log is written beside the latter's file), and the default "logs" directory.
	 */
	private static Set<File> getLogDirectories() {
		// The LinkedHashSet drops a directory shared by several appenders, so its files are not
		// copied twice, and it keeps discovery order.
		final Set<File> dirs = new LinkedHashSet<File>();
		@SuppressWarnings("unchecked")
		final List<Appender> appenders = Collections.list(Logger.getRootLogger().getAllAppenders());
		// In log4j, getAllAppenders returns only the appenders attached to that logger, not
		// inherited ones, which is why this logger is queried separately.
		appenders.addAll(Collections.list(Logger.getLogger(ChangeLogTask.class).getAllAppenders()));
		for (Appender appender : appenders) {
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				// A relative appender path resolves against the working directory. getAbsoluteFile
				// ensures that a bare name such as trs.log still has a parent.
				final File parent = new File(((FileAppender) appender).getFile()).getAbsoluteFile().getParentFile();
				if (parent != null) {
					dirs.add(parent);
				}
			}
		}
		// Resolved against the working directory and added only when it exists as a directory.
		final File logs = new File("logs").getAbsoluteFile(); //$NON-NLS-1$
		if (logs.isDirectory()) {
			dirs.add(logs);
		}
		return dirs;
	}
}
