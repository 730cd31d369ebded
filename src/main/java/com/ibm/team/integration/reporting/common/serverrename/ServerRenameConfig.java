/*
 * Reads a rename configuration file into an ordered list of URL prefix mappings and works out the
 * places a rewrite of the TDB store needs. The constructor loads and checks the file, then finds
 * the store directory through app.properties. updateUrlMappings can widen the mappings before they
 * are used. setupOldDir moves the current store to a backup directory named with the identifier
 * and leaves an empty directory for the rewritten store. The two dump files sit in the
 * configuration folder, and cleanupWorkSpace removes them afterwards.
 */
package com.ibm.team.integration.reporting.common.serverrename;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One server rename: the URL mappings (old URL prefix to new one) of a mapping event, read from a
 * rename configuration file, and the work places used to rewrite the application's TDB store.
 * <p>
 * The file holds {@code mappingEventID}, an optional {@code identifier} (the mapping event ID by
 * default) and the pairs {@code source.N} / {@code target.N} for N = 1, 2, ... The store is the
 * {@code DBLocation} of the application's app.properties in the configuration folder, or its
 * {@code db} sub-folder.
 */
public class ServerRenameConfig {

	private final String mappingEventID;
	private final String identifier;
	private final UrlPrefixMap urlMappingMap = new UrlPrefixMap();
	private final File configDir;
	private final File dbDir;

	public ServerRenameConfig(String configDir, String renameConfigFile) throws FileNotFoundException, IOException, ConfigurationException {
		this.configDir = new File(configDir);
		Properties props = load(new File(renameConfigFile));
		mappingEventID = props.getProperty("mappingEventID"); //$NON-NLS-1$
		// A blank or missing event ID fails the whole load, because the identifier defaults to it
		// and every work file name is built from the identifier.
		if (mappingEventID == null || mappingEventID.trim().length() == 0) {
			throw new ConfigurationException("ServerRenameConfig_missingProperty", renameConfigFile, "mappingEventID"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A blank identifier property is kept as an empty string; only a missing one falls back to
		// the event ID.
		identifier = props.getProperty("identifier", mappingEventID).trim(); //$NON-NLS-1$
		// Pairs are read from 1 upward until the first missing source.N, so a gap ends the list:
		// with source.1, source.2 and source.4, only the first two are read.
		for (int n = 1; props.getProperty("source." + n) != null; n++) { //$NON-NLS-1$
			String source = props.getProperty("source." + n).trim(); //$NON-NLS-1$
			String target = props.getProperty("target." + n); //$NON-NLS-1$
			// Every source needs its target. A missing one fails the load, naming the exact key
			// such as target.2.
			if (target == null) {
				throw new ConfigurationException("ServerRenameConfig_missingProperty", renameConfigFile, "target." + n); //$NON-NLS-1$ //$NON-NLS-2$
			}
			urlMappingMap.append(source, target.trim());
		}
		// A file with no source.1 has no mappings at all and is rejected.
		if (urlMappingMap.isEmpty()) {
			throw new ConfigurationException("ServerRenameConfig_missingProperty", renameConfigFile, "source.1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		File appProperties = new File(this.configDir, "app.properties"); //$NON-NLS-1$
		// A DBLocation that is present and not blank wins. Otherwise, or when app.properties is
		// absent, the store is the db folder under the configuration directory.
		String dbLocation = appProperties.isFile() ? load(appProperties).getProperty(AppConfiguration.DBLOCATION_KEY) : null;
		dbDir = (dbLocation != null && dbLocation.trim().length() > 0) ? new File(dbLocation.trim()) : new File(this.configDir, "db"); //$NON-NLS-1$
	}

	/**
	 * The stream is closed in the finally block even when parsing fails.
	 */
	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	public String getMappingEventID() {
		return mappingEventID;
	}

	public String getIdentifier() {
		return identifier;
	}

	public UrlPrefixMap getUrlMappingMap() {
		return urlMappingMap;
	}

	/**
	 * Adds, for each mapping, the same pair with a trailing slash on both sides when the source
	 * has none, so that both spellings of a server URL are rewritten.
	 */
	public void updateUrlMappings() {
		// Additions are gathered in a separate map and appended after the loop, so the loop walks
		// only the mappings read from the file.
		UrlPrefixMap extra = new UrlPrefixMap();
		for (String source : urlMappingMap.keySet()) {
			String target = urlMappingMap.get(source);
			// A source "A/jts" mapped to "B/jts" also gains "A/jts/" mapped to "B/jts/". A pair
			// where either side already ends in '/' gains nothing.
			if (!source.endsWith("/") && !target.endsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
				extra.put(source + '/', target + '/');
			}
		}
		for (String source : extra.keySet()) {
			// A slashed source already in the file keeps its own target.
			if (!urlMappingMap.containsKey(source)) {
				urlMappingMap.append(source, extra.get(source));
			}
		}
	}

	/** The store as it was before the rename; it is read and then kept as a backup. */
	public String getDb_old_dir_name() {
		// A store at /data/db with identifier ev1 gives /data/db_old_ev1, so each rename event
		// keeps its own backup.
		return dbDir.getAbsolutePath() + "_old_" + identifier; //$NON-NLS-1$
	}

	/** The store rebuilt with the new URLs, in the store's usual place. */
	public String getDb_new_dir_name() {
		return dbDir.getAbsolutePath();
	}

	public String getOldDbDumpFileName() {
		return new File(configDir, "serverRename_" + identifier + "_old.nq").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getNewDbDumpFileName() {
		return new File(configDir, "serverRename_" + identifier + "_new.nq").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Moves the store aside to the old directory, leaving an empty place for the rewritten one.
	 *
	 * @return false when there is no store to rewrite, or the old directory already exists (this
	 *         rename was done before)
	 */
	public boolean setupOldDir() throws IOException {
		File oldDir = new File(getDb_old_dir_name());
		// An existing backup directory stops a second move, so a rerun of the same event leaves
		// the earlier backup untouched.
		if (!dbDir.isDirectory() || oldDir.exists()) {
			return false;
		}
		// The store is renamed first and then recreated empty. Either step failing throws, and a
		// failed mkdirs leaves the store already moved.
		if (!dbDir.renameTo(oldDir)) {
			throw new IOException("Cannot move " + dbDir + " to " + oldDir); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!dbDir.mkdirs()) {
			throw new IOException("Cannot create " + dbDir); //$NON-NLS-1$
		}
		return true;
	}

	/** Deletes the dump files; the old store stays as a backup. */
	public void cleanupWorkSpace() {
		// The delete results are ignored, so missing dump files are not an error.
		new File(getOldDbDumpFileName()).delete();
		new File(getNewDbDumpFileName()).delete();
	}
}
