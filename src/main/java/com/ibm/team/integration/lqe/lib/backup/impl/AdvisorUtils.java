/*
 * Backs up a model's key-value stores and database tables into a directory described by a JSON
 * manifest, restores them from such a directory, and packs a backup into a zip file. An advisor
 * supplies the stores, tables, data source and, on restore, the stores to clear and the node ids
 * to substitute; this class only walks what it is given. Each store becomes a directory named
 * PREFIX plus the store name, and each table becomes a CSV file named TABLE plus the table name.
 * Those prefixed names are also the manifest keys, so backup and restore must use the same
 * prefixes. export calls backup inside a fresh timestamped directory and zips the result.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import com.ibm.team.integration.lqe.lib.backup.IBackupAdvisor;
import com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor;
import com.ibm.team.integration.lqe.lib.backup.RestoreTableData;
import com.ibm.team.integration.lqe.lib.backup.nls.Messages;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Uses advisors to go over the stores and tables of a model to support exporting
 * and importing different models.
 */
public final class AdvisorUtils {

	private static final Log logger = LogFactory.getLog(AdvisorUtils.class);
	/*
	 * This value is used to create store directories in the backup. 
	 */
	private static final String PREFIX = "STORE";
	/**
	 * Prefix for table manifest keys and CSV file names; a table FOO becomes key TABLEFOO and file
	 * TABLEFOO.csv.
	 */
	private static final String TABLE = "TABLE";
	/*
	 * This value is used to name the directory inside of the zip file that would
	 * have the contents of the backup.
	 */
	private static final String DUMPDIR = "lqe_metadata_export_";
	
	/*
	 * This value is used to add a time stamp of the point at which the backup exists
	 */
	private static final String TSTAMP = "yyyyMMddHHmmssS";
	
	
	/**
	 * Writes the stores and tables named by the advisor into the backup directory,
	 * together with a manifest describing them.
	 * 
	 * @param backupDirectory
	 * @param manifestFileName
	 * @param advisor
	 * @return the manifest contents
	 * @throws BackupException
	 */
	final static JSONObject backup(File backupDirectory, String manifestFileName,
			IBackupAdvisor advisor) throws BackupException {
		if (backupDirectory == null) {
			throw new IllegalArgumentException("directory can not be null");
		}
		if (advisor == null) {
			throw new IllegalArgumentException("advisor can not be null");
		}
		if (manifestFileName == null || manifestFileName.isEmpty()) {
			throw new IllegalArgumentException("manifestFileName must be provided");
		}
		 
		final File manifestFile = new File(backupDirectory, manifestFileName);
		// An existing manifest means the directory already holds a backup, so the call stops
		// before touching any store.
		if (manifestFile.exists()) {
			throw new BackupException(BackupException.Reason.MANIFEST_EXISTS,
					MessageFormat.format(Messages
							.getServerString("BackupTask.fileExists"), manifestFile
							.getPath())); //$NON-NLS-1$ 
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Starting backup. Location: "
					+ backupDirectory.getAbsolutePath());
		}
		
		JSONObject json = new JSONObject();
		
		
		// Each map value is the list of strings the exporter receives for that store.
		final Map<IKeyValueStore, List<String>> stores = advisor.getStoresToBackup();
		if (stores == null) {
			throw new IllegalArgumentException("stores can not be null");
		}
		for (Entry<IKeyValueStore, List<String>> entry : stores.entrySet()) {
			final IKeyValueStore<?> store = entry.getKey();
			final String storeName = store.getName();
			if (storeName == null) {
				throw new IllegalArgumentException("Can not backup store with a null name");
			}
			// For a store named config, the directory and the manifest key are both STOREconfig.
			final String name = PREFIX + storeName;
			final File destination = new File(backupDirectory, name);
			// mkdirs returns false when the directory already exists, so a leftover directory or
			// two stores with the same name abort the backup.
			if (!destination.mkdirs()) {
				throw new BackupException(BackupException.Reason.DIR_CREATE,
						destination.getAbsolutePath());
			}
			try {
				JSONObject configJson = null;
				// The metrics store uses its own exporter with an extra numeric argument, and
				// every other store goes through the generic key-value exporter; both return the
				// JSON that restore later reads back from the manifest.
				if (store.getStoreId().equals(StoreIdFactory.Metrics)) {
					configJson = StoreUtils.exportMetricStore(store, entry.getValue(), destination, 1000L);
				} else {
					configJson = StoreUtils.exportKeyValueStore(store, entry.getValue(), destination);
				}

				// A null result leaves the store out of the manifest, so a later restore only logs
				// a warning for it.
				if (configJson != null) {
					try {
						json.put(name, configJson);
					} catch (JSONException e) {
						// JSON failures here, and JSON and SQL failures in the table step, are
						// wrapped in IOException so that one catch turns them all into a META
						// BackupException.
						throw new IOException(e);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Store, " + name + ", backed up.");
					}
				}
			} catch (IOException e) {
				throw new BackupException(BackupException.Reason.META, e);
			}
		}
		
		final DataSource ds = advisor.getDataSource();
		final Map<String, String[]> tables = advisor.getTablesToBackup();
		final Map<String, String[]> keys = advisor.getTablePrimaryKeys();
		// Tables are exported only when there is a data source and both maps are non-empty;
		// otherwise the table step is skipped without error.
		if (ds != null && tables != null && !tables.isEmpty() && !keys.isEmpty()) {
			for (String table : tables.keySet()) {
				final String name = TABLE + table;
				final String fileName = name + ".csv";
				final File destination = new File(backupDirectory, fileName);
				try {
					try {
						TableUtils.exportTableToFile(table, tables.get(table), ds,
								destination, keys.get(table));
						// The manifest maps TABLE plus the table name to the CSV file name
						// relative to the backup directory, which restore resolves against its own
						// directory.
						json.put(name, fileName);
					} catch (JSONException e) {
						throw new IOException(e);
					} catch (SQLException e) {
						throw new IOException(e);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Table, " + name + ", backed up.");
					}
				} catch (IOException e) {
					throw new BackupException(BackupException.Reason.META, e);
				}
			}
		}

		

		
		// The manifest is written last, only after every store and table has been exported, so a
		// failed backup leaves store directories behind but no manifest.
		try {
			FileUtils.writeStringToFile(manifestFile, json.toString(true), "UTF-8"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new BackupException(BackupException.Reason.MANIFEST_CREATE, e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Created manifest file: "
					+ manifestFile.getAbsolutePath());
		}
		return json;
	}

	/**
	 * Rebuilds stores and tables from a directory written by backup. The manifest is parsed first,
	 * so a missing or unparsable manifest fails before any data is deleted. After that come the
	 * advisor's clears, then the store imports, then the table imports.
	 */
	public final static void restore(File backupDirectory, String manifestFileName, IRestoreAdvisor advisor)
			throws IOException, RestoreException {
		if (backupDirectory == null) {
			throw new IllegalArgumentException("directory can not be null");
		}
		if (advisor == null) {
			throw new IllegalArgumentException("advisor can not be null");
		}
		if (manifestFileName == null || manifestFileName.isEmpty()) {
			throw new IllegalArgumentException("manifestFileName must be provided");
		}
		
		final File manifestFile = new File(backupDirectory, manifestFileName);
		if (!manifestFile.exists()) {
			throw new RestoreException(MessageFormat.format("Can not restore because manifest, {0}, does not exist", manifestFileName));
		}


		String jsonString = FileUtils.readFileToString(manifestFile, "UTF-8");
		JSONObject manifest = null;
		try {
			manifest = new JSONObject(jsonString);
		} catch (JSONException e) {
			throw new RestoreException("Could not parse manifest file.", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Found manifest file: "
					+ manifestFile.getAbsolutePath());
		}
		
		// Clearing happens before any import and applies to every listed key pattern, whether or
		// not the backup holds data for that store.
		final Map<IKeyValueStore, List<String>> clears = advisor.getStoresToClear();
		if (clears == null) {
			throw new IllegalArgumentException("stores to clear can not be null");
		}
		for (Entry<IKeyValueStore, List<String>> entry : clears.entrySet()) {
			final IKeyValueStore<?> store = entry.getKey();
			final String storeName = store.getName();
			if (storeName == null) {
				throw new IllegalArgumentException("Can not restore store with a null name");
			}
			for (String keyLike : entry.getValue()) {
				logger.debug(MessageFormat.format("Clearing store ({0}) with keyLike ({1})", storeName, keyLike));
				store.deleteAll(keyLike, 0);
			}
		}
		 
		final Map<IKeyValueStore, List<String>> stores = advisor.getStoresToRestore();
		// The substitution map is passed unchanged to every store importer.
		final Map<String, String> nodeReplaces = advisor.getNodeIdsToSubstitute();
		if (stores == null) {
			throw new IllegalArgumentException("stores to restore can not be null");
		}
		for (Entry<IKeyValueStore, List<String>> entry : stores.entrySet()) {
			final IKeyValueStore<?> store = entry.getKey();
			final String storeName = store.getName();
			if (storeName == null) {
				throw new IllegalArgumentException("Can not restore store with a null name");
			}
			final String dirName = PREFIX + storeName;
			logger.debug(MessageFormat.format("Restoring store ({0})", store.getName()));
			try {
				// get throws JSONException when the key is absent, and the catch below turns that
				// into a warning, so a store missing from the backup is skipped rather than
				// failing the restore.
				JSONObject configManifest = (JSONObject) manifest.get(dirName);
				final File configDir = new File(backupDirectory, dirName);
				// A manifest entry without its STORE directory is treated as a broken backup and
				// aborts the restore.
				if (!configDir.exists() || !configDir.isDirectory()) {
					throw new RestoreException(
							"The config in the manifest must have a corresponding directory");
				}
				if (store.getStoreId().equals(StoreIdFactory.Metrics)) {
					StoreUtils.importMetricStore(configManifest, entry.getValue(),
							nodeReplaces, configDir, store);
				} else {
					StoreUtils.importKeyValueStore(configManifest, entry.getValue(),
							nodeReplaces, configDir, store);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Restored store: " + storeName);
				}
			} catch (JSONException e) {
				/*
				 * The store is missing from the manifest
				 */
				logger.warn(MessageFormat.format(Messages
						.getServerString("AdvisorUtils.store.missing"), storeName)); //$NON-NLS-1$
			}
		}
		
		final DataSource ds = advisor.getDataSource();
		final Collection<RestoreTableData> tables = advisor.getTablesToRestore();
		if (ds != null && tables != null && !tables.isEmpty()) {
			for (RestoreTableData tableData : tables) {
				String fileName = null;
				// Names are tried in order and the first one with a manifest entry wins, so a
				// table can be found under any of several names.
				for (String nameOption : tableData.getPossibleNamesInBackup()) {
					if (logger.isDebugEnabled()) {
						logger.debug(MessageFormat.format("Checking for table ({0})", nameOption));
					}
					final String manifestKey = TABLE + nameOption;
					fileName = manifest.optString(manifestKey);
					if (fileName != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(MessageFormat.format("Table {0} found", nameOption));
						}
						break;
					}
				}
				if (fileName == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(MessageFormat.format("No table found from the following options: {0}", tableData.getPossibleNamesInBackup().toString()));
					}
					throw new RestoreException(
							"One of the expected tables was not found in the backup manifest.");
				}
				try {
					final File csv = new File(backupDirectory, fileName);
					if (!csv.exists() || !csv.isFile()) {
						throw new RestoreException(
								"The table in the manifest must have a corresponding csv file");
					}
					// Existing rows are removed before the import, so the table ends up holding
					// only the rows from the CSV file.
					TableUtils.clearTable(tableData.getNameInDatabase(), ds);
					TableUtils.importTableFromFile(tableData.getNameInDatabase(), ds, csv);
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Creates a directory named DUMPDIR plus a timestamp under location and runs backup into its
	 * metadata subdirectory, using the manifest name config_manifest.json. It then zips that
	 * subdirectory into a sibling file with the same name plus .zip and returns the zip file.
	 */
	public final static File export(String location, IBackupAdvisor advisor)
			throws BackupException, IOException {
		if (location == null) {
			throw new IllegalArgumentException("Location can not be null");
		}
		File temp = new File(location);
		if (!temp.exists()) {
			throw new IllegalArgumentException("temp location must exist");
		}

		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);
		// The timestamp runs from year down to milliseconds, so two exports in the same
		// millisecond get the same name and the second fails at mkdirs.
		final String leaf = DUMPDIR + sdf.format(now);

		File dumpDir = new File(temp, leaf);
		File zip = new File(temp, leaf + ".zip"); //$NON-NLS-1$
		try {
			if (!dumpDir.mkdirs()) {
				throw new IOException("Could not create: " + dumpDir.getCanonicalPath());
			}
			File metaDir = new File(dumpDir, "metadata");
			if (!metaDir.mkdirs()) {
				throw new IOException("Could not create: " + metaDir.getCanonicalPath());
			}
			AdvisorUtils.backup(metaDir, "config_manifest.json", advisor);
			ZipUtils.zip(metaDir, zip, leaf);

		} finally {
			// The working directory is removed whether or not the backup succeeded, and the zip is
			// only marked for deletion at JVM exit, so callers must copy or send it before the
			// process ends.
			FileUtils.deleteDirectory(dumpDir);
			if (zip.exists()) {
				zip.deleteOnExit();
			}
		}

		return zip;
	}
}
