// Stand-in for the document generator's (RPE) file helper; not the real library.
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * A new, empty temporary folder whose name starts with the prefix.
	 */
	public static String getTempFileName(String prefix) throws IOException {
		File file = File.createTempFile(prefix, ""); //$NON-NLS-1$
		file.delete();
		file.mkdirs();
		return file.getAbsolutePath();
	}

	/**
	 * The path of name plus extension in the folder, which is created if missing.
	 */
	public static String getTempFileName(String folder, String name, String extension) {
		File dir = new File(folder);
		dir.mkdirs();
		return new File(dir, name + extension).getAbsolutePath();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}
}
