/*
 * Derives the deployed archive path from a class resource path, unpacks that archive into a new
 * temporary directory, keeps only one named top-level directory, and returns its path.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import com.ibm.rational.rpe.common.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.UUID;

public class WebAppUtils {

	private static String getDeploymentArchivePath(String className) {

		try {
			String archivePath = className;
			// Cuts at the last WEB-INF and drops the separator before it, so
			// /srv/app.war!/WEB-INF/classes/X.class gives /srv/app.war!, and the trailing ! is
			// removed below; WEB-INF at position 0, or a path trimmed to empty, throws and yields
			// null.
			int pos = archivePath.lastIndexOf("WEB-INF");
			if (pos >= 0) {
				archivePath = archivePath.substring(0, pos - 1);
			}

			archivePath = removeTrailingCharacter(archivePath, '/');
			archivePath = removeTrailingCharacter(archivePath, '\\');
			archivePath = removeTrailingCharacter(archivePath, '!');
			// Only %20 is decoded, back to a space; other escapes stay encoded.
			archivePath = archivePath.replaceAll("%20", " ");

			return archivePath;
		} catch (Exception e) {
			return null;
		}
	}

	public static String extractFromWar(String className, String retainDirectoryName) throws URISyntaxException,
			IOException {
		String archivePath = getDeploymentArchivePath(className);

		archivePath = FileUtils.getAbsolutePath(archivePath);
		// Returns null for an unresolvable path or a non-zip file, so callers must handle a null
		// home.
		if (CommonUtils.isNullOrEmpty(archivePath) || !ZipUtils.isZipFile(new File(archivePath))) {
			return null;
		}
		String tempPath = FileUtils.getTempDirectory() + UUID.randomUUID().toString();
		FileUtils.createFileParent(tempPath);
		ZipUtils.unpack(new File(archivePath), new File(tempPath));
		File[] tempFiles = new File(tempPath).listFiles();

		// keep only the requested directory from the unpacked archive
		if (tempFiles != null) {
			for (File f : tempFiles) {
				if (f.isDirectory()) {
					// Every other top-level entry is deleted; the returned path is built even if
					// the retained folder is absent.
					if (!retainDirectoryName.equals(f.getName())) {
						FileUtils.deleteDirectory(f);
					}
				} else {
					FileUtils.deleteFile(f.getAbsolutePath());
				}
			}
		}
		return new File(tempPath, retainDirectoryName).getAbsolutePath();
	}

	private static String removeTrailingCharacter(String path, char trailingCharacter) {
		// Strips repeated trailing characters; an empty string makes charAt throw.
		while (path.charAt(path.length() - 1) == trailingCharacter) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

}
