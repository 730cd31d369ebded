/*
 * Static path and folder helpers built on java.io.File, with directory deletion handed to Commons
 * IO.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for unpacking the document generator home from the deployment archive.
 */
public class FileUtils {

	/**
	 * Turns an archive location, which may still carry a "file:" scheme, into an absolute file
	 * system path. A null path gives null.
	 */
	public static String getAbsolutePath(String path) {
		if (path == null) {
			return null;
		}
		// Only the scheme prefix is removed: "file:/opt/x.zip" becomes "/opt/x.zip", and a
		// relative remainder is resolved against the working folder.
		if (path.startsWith("file:")) { //$NON-NLS-1$
			path = path.substring("file:".length()); //$NON-NLS-1$
		}
		return new File(path).getAbsolutePath();
	}

	/**
	 * The system temporary folder, always ending with a separator.
	 */
	public static String getTempDirectory() {
		String tmp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		// The separator is added only when missing, so callers can append a file name directly.
		return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
	}

	/**
	 * Creates the missing parent folders of the given path.
	 */
	public static void createFileParent(String path) {
		// The path is made absolute first so that a bare file name still has a parent. A failing
		// mkdirs is not reported.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	public static void deleteDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(directory);
	}

	public static boolean deleteFile(String path) {
		// Returns false instead of throwing when the file is missing or cannot be deleted.
		return new File(path).delete();
	}
}
