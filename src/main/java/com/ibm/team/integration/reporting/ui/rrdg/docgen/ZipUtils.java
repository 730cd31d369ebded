/*
 * Static helpers that recognise a zip archive by its first four bytes and extract its entries into
 * a folder through a buffered copy.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip helpers for unpacking the document generator home from the deployment archive.
 */
public class ZipUtils {

	private static final int ZIP_MAGIC = 0x504B0304;

	/**
	 * True for an existing plain file that starts with the zip local header signature.
	 */
	public static boolean isZipFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			int magic = 0;
			for (int i = 0; i < 4; i++) {
				int b = in.read();
				if (b < 0) {
					return false;
				}
				// The first four bytes are packed big-endian, first byte highest, for comparison
				// with ZIP_MAGIC; a file shorter than four bytes is not treated as a zip.
				magic = (magic << 8) | b;
			}
			return magic == ZIP_MAGIC;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Extracts every entry of the archive below the target folder. Entries that would land outside
	 * the target folder are skipped.
	 */
	public static void unpack(File archive, File targetFolder) throws IOException {
		targetFolder.mkdirs();
		// Canonical target plus a trailing separator, so that a sibling folder whose name merely
		// starts with the target's name fails the prefix check.
		String targetPath = targetFolder.getCanonicalPath() + File.separator;
		byte[] buffer = new byte[8192];
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(targetFolder, entry.getName());
				if (!out.getCanonicalPath().startsWith(targetPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created because an archive need not list directory entries
				// before the files in them.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					int n;
					// read returns -1 at the end of the current entry, which ends the copy for
					// that entry only.
					while ((n = zin.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				}
			}
		}
	}
}
