package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.model.messages.SGSMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

//this class implements a safely unzip function

public class SaferUnzipper {

	final static int BUFFER = 512;
	/**
	 * 10485760 is 10 * 1024 * 1024. The limit counts uncompressed bytes written across all
	 * entries.
	 */
	final static long MAXBYTES = 10485760L; // restrict total unzipped data to
											// 10MB
	final static int MAXENTRIES = 3000; // restrict number of zip entries to 3000
	final static boolean NESTEDFOLDERS = true;

	private String filename;
	private String unzipDirectory;
	private OverwriteOption overwrite;
	private int buffSize = BUFFER;
	private long maxBytes = MAXBYTES;
	private int maxEntries = MAXENTRIES;
	private boolean nestedFolders = NESTEDFOLDERS;

	private ArrayList<String> undoList = null; //list of extracted files/folders

	private Logger logger;
	private Locale locale;

	public enum OverwriteOption {
		SKIP, REPLACE, THROW
	}

	// Construct a SaferUnzipper: checks that the zip file is readable
	// and initializes member values.
	public SaferUnzipper(String zipname, String unzipDir, OverwriteOption overwrite, Logger logger, Locale locale) throws IOException {
		File f = new File(zipname);
		if ( !f.canRead() )
			throw new FileNotFoundException(SGSMessages.getClientString("SaferUnzipperFileNotFound",locale));
		filename = zipname;
		// Stored in canonical form so validateFilename and the subfolder length check compare like
		// with like.
		unzipDirectory = new File(unzipDir).getCanonicalPath();
		this.overwrite = overwrite;
		this.logger = logger;
		this.locale = locale;
	}

	// You can call any of these set functions before calling unzip(),
	// otherwise you can accept the default values.
	public void setBufferSize(int b) {
		buffSize = b;
	}

	public void setMaxEntries(int e) {
		maxEntries = e;
	}

	public void setMaxBytes(long b) {
		maxBytes = b;
	}

	public void setNestedFolders(boolean flag) {
		nestedFolders = flag;
	}

	// Getters for the current settings.
	public int getBufferSize() {
		return buffSize;
	}

	public long getMaxBytes() {
		return maxBytes;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public boolean isNestedFolders() {
		return nestedFolders;
	}

	// Accessors for the settings used by this object.
	public String zipFilename() {
		return filename;
	}

	public String unzipDirectory() {
		return unzipDirectory;
	}

	public OverwriteOption overwriteOption() {
		return overwrite;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public Locale getLocale() {
		return locale;
	}

	//
	// Helper functions
	//
	private String validateFilename(String filename, String intendedDir) throws IOException {
		java.io.File f = new java.io.File(intendedDir, filename);
		// Canonicalizing resolves ".." segments, so an entry such as "../x" is compared by where
		// it really lands.
		String canonicalPath = f.getCanonicalPath();

		String canonicalID = new File(intendedDir).getCanonicalPath();

		getLogger().debug("Validating canonical path '" + canonicalPath + "' against '" + canonicalID + "'");

		// require a separator after the target dir so sibling dirs sharing its prefix are rejected
		if (canonicalPath.equals(canonicalID) || canonicalPath.startsWith(canonicalID.endsWith(File.separator)
				? canonicalID : canonicalID + File.separator)) {
			return canonicalPath;
		} else {
			throw new IllegalStateException(SGSMessages.getClientString("SaferUnzipperFileOutsideTarget", getLocale()));
		}
	}

	// Recursively creates missing directories, counting each against
	// maxEntries and adding it to the undo list.
	private int makeDirs(File f, int count) {
		getLogger().debug("md " + f +", "+ count);
		// Directories that already exist are not counted and never go on the undo list.
		if (f.exists()) {
			return count;
		}

		File parent = f.getParentFile();

		if (parent != null) {
			if (!parent.exists()) {
				// Parents are created first, so the undo list holds each parent before its
				// children and undo's reverse walk removes children first.
				count = makeDirs(parent, count);
			}
		}

		if (!f.exists()) {
			// The limit is checked before creating, so the directory count never passes
			// maxEntries.
			if (count + 1 > this.maxEntries) {
				throw new IllegalStateException(SGSMessages.getClientString("SaferUnzipperTooManyFiles",
						getLocale()));
			}
			// A failed mkdir is neither counted nor recorded.
			if (f.mkdir()) {
				String path = f.getPath();
				undoList.add(path);
				getLogger().debug("Created & added to undo list directory " + path);
				return count + 1;
			}
		}
		return count;
	}

	private int makeDirs(String path, int entryCount) {
		getLogger().debug("makeDirs called with " + path +", "+entryCount);
		File dir = new File(path);
		// Returns entryCount plus only the directories newly created for this path.
		int count = entryCount;
		if (!dir.exists()) {
			getLogger().debug("Creating directory path " + dir);
			count = makeDirs(dir, count);
		}
		getLogger().debug("returning " + count);
		return count;
	}

	private String pathInfo(String filename) {
		int i = filename.lastIndexOf(java.io.File.separatorChar);
		if (i == -1) {
			return null;
		}
		return filename.substring(0, i);
	}

	public int extractedCount() {
		if (undoList == null) {
			return 0;
		} else {
			return undoList.size();
		}
	}

	public final void unzip() throws IOException {
		FileInputStream fis = new FileInputStream(filename);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		int entryCount = 0;
		long byteTotal = 0;
		byte[] data = new byte[buffSize];
		BufferedOutputStream dest = null;
		FileOutputStream fos = null;
		boolean delIncompleteFile = false;
		String name = null;
		// Each call starts a new undo list, so files from an earlier unzip can no longer be
		// undone.
		undoList = new ArrayList<String>();

		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				name = entry.getName();
				// From here on name is the canonical absolute path, and every file operation uses
				// it.
				name = validateFilename(name, unzipDirectory);
				File f = new File(name);

				// Overwrite rules apply to files only. REPLACE falls through to default, and the
				// existing file is rewritten.
				if (f.exists() && !entry.isDirectory()) {
					switch (overwrite) {
						case SKIP:
							getLogger().debug("File " + name + " exists. Skipping.");
							continue;
						case THROW:
							getLogger().debug("File " + name + " exists, but overwriting is not allowed.");
							throw
								new IllegalStateException(
									SGSMessages.getClientString("SaferUnzipperFileAlreadyExists", getLocale()));
						default:
							break;
					}
				}

				// Directory entries never count bytes. When nested folders are off they are never
				// created, whether or not they exist.
				if (entry.isDirectory()) {
					if (nestedFolders) {
						entryCount = makeDirs(name, entryCount);
					} else {
						// Directory entries are not extracted when
						// nested folders are turned off.
						if (!f.exists()) {
							getLogger().debug(
									"No nested folders, so skipping creation of directory entry: " + name);
							continue;
						}
					}
					continue;
				}

				String path = pathInfo(name);
				if (path != null) {
					// reject files inside subfolders when folders are not
					// allowed, otherwise create the missing parent path.
					if (!nestedFolders) {
						// path is already inside unzipDirectory, so a longer path means a
						// subfolder. With "/tmp/x", "/tmp/x/a/b.txt" is rejected and
						// "/tmp/x/b.txt" is allowed.
						if (path.length() > unzipDirectory.length()) {
							getLogger().debug(
									"File contains path '" + path + "', but folders are not allowed.");
							throw
								new IllegalStateException(SGSMessages.getClientString("SaferUnzipperContainsNestedFolders",
										getLocale()));
						}
					}
					entryCount = makeDirs(path, entryCount);
				}

				// A file counts as one entry, after any parent directories it needed.
				entryCount++;

				if (entryCount > maxEntries) {
					throw new IllegalStateException(SGSMessages.getClientString("SaferUnzipperTooManyFiles", getLocale()));
				}

				getLogger().debug("Extracting: " + name + " (zip entry: '" + entry + "')");

				fos = new FileOutputStream(name);
				dest = new BufferedOutputStream(fos, buffSize);

				int count = zis.read(data, 0, buffSize);
				boolean newFile = true;
				while (count != -1) {
					// byteTotal spans all entries and is checked before writing, so at most
					// maxBytes are ever written.
					if (byteTotal + count > maxBytes) {
						getLogger().debug(
								"Oops! Data exceeding max bytes limit. File left incomplete.");
						// The catch block's undo runs while this file is still open, so finally
						// closes the streams first and then deletes it.
						delIncompleteFile = true;
						throw new IllegalStateException(SGSMessages.getClientString("SaferUnzipperExceedsDataLimit",
								getLocale()));
					}

					dest.write(data, 0, count);

					if (newFile) {
						getLogger().debug("Adding to undo list: " + name);
						undoList.add(name);
						newFile = false;
					}
					byteTotal += count;
					count = zis.read(data, 0, buffSize);
				}

				dest.flush();
				dest.close();
				// Cleared so finally does not close this stream a second time.
				dest = null;
				zis.closeEntry();
			}
		}
		catch (IllegalStateException i) {
			// Taken before undo shrinks the list, so cnt - left is the number removed.
			int cnt = extractedCount();
			int left = undo().size();
			getLogger().debug("\n" +
				(cnt - left) + " of " +
				cnt + " entries removed after incident.");
			// Only IllegalStateException rolls back. An IOException propagates and leaves
			// extracted files in place.
			throw i;
		}
		finally {
			if ( dest != null) {
				dest.flush();
				dest.close();
				dest = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}
			if (delIncompleteFile) {
				getLogger().debug(
						"Deleting final incomplete file and removing from undo list: " + name);
				undoList.remove(name);
				File f = new File(name);
				f.delete(); // remove the dangling last-extracted file
			}

			zis.close();
			fis.close();
		}

	}


	// This function issues a very simple undo that merely
	// deletes the files and directories we created. There
	// is no transactional integrity. If a file or directory
	// cannot be deleted, it is left in the returned list.
	public final ArrayList<String> undo() {
		// Before any unzip there is nothing to undo.
		if (undoList == null)
			return new ArrayList<String>();
		int listCount = undoList.size();
		// Repeated passes, up to one per entry, let a directory be deleted once the files inside
		// it are gone. The loop stops early when the list empties.
		for (int k = 0; k < listCount && undoList.size() > 0; k++) {

			// Get a list iterator that points beyond the last
			// item in the list, so we can step backwards.
			ListIterator<String> i = undoList.listIterator(undoList.size());
			while (i.hasPrevious()) {
				File f = new File(i.previous());
				if (f.delete()) {
					getLogger().debug("Undoing file/directory " + f.toString());
					i.remove();
				} else {
					getLogger().debug("Waiting to undo: " + f.toString());
				}
			}
		}
		// Return a copy of the remaining entries, as the member list
		// is altered by each unzip call.
		ArrayList<String> clone = new ArrayList<String>(undoList);
		return clone;
	}
}
