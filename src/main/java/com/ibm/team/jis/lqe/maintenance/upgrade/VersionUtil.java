/*
 * Finds the two versions the upgrade logic compares: the application's own, from a properties
 * resource beside this class, and the data's, from the config key-value store or, for older
 * installs, from a legacy SQL config table. getVersionDuringStartup also seeds the store with a
 * default when no version is stored, coping with another node seeding it at the same time.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreTable;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;
import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.TransformException;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.VersionTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;

/**
 * Reads the version of the running application and the version of the stored data.
 */
public class VersionUtil {

	private static final Log logger = LogFactory.getLog(VersionUtil.class);

	/**
	 * The version file of the application, with the keys release, milestone and buildid.
	 */
	static final String VERSION_FILE = "version.properties"; //$NON-NLS-1$

	/**
	 * Returns the version of the running application from its version file, or Version.CURRENT
	 * when the file is absent or names no release.
	 */
	public static IVersion getVersionFromFile() throws IOException {
		// A relative resource name resolves against this class's package, so the file must sit in
		// the same package on the classpath.
		InputStream in = VersionUtil.class.getResourceAsStream(VERSION_FILE);
		if (in == null) {
			return Version.CURRENT;
		}
		Properties props = new Properties();
		try {
			// The stream is closed in finally even if loading fails; Properties.load reads it as
			// ISO-8859-1.
			props.load(in);
		} finally {
			in.close();
		}
		// Missing keys default to empty and values are trimmed; an empty release is handled like
		// an absent file.
		String release = props.getProperty("release", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (release.isEmpty()) {
			return Version.CURRENT;
		}
		return new Version(release, props.getProperty("milestone", "").trim(), props.getProperty("buildid", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Returns the data version held in the config store.
	 * 
	 * @throws KeyNotFoundException when no version is stored
	 */
	public static IVersion getVersionFromStore(IKeyValueStore<ConfigStoreId> configStore)
			throws KeyValueStoreException, KeyNotFoundException, JSONException {
		if (configStore == null) {
			throw new IllegalArgumentException("configStore can not be null"); //$NON-NLS-1$
		}
		return new Version(configStore.get(IVersion.KEY).value);
	}

	/**
	 * Returns the data version held in the config store at startup. A store without a version
	 * (a new install, or data from before the key-value stores) is given defaultVersion, which is
	 * stored so later upgrade steps can update it.
	 */
	public static IVersion getVersionDuringStartup(IKVStoreReader<ConfigStoreId> configReader, IVersion defaultVersion)
			throws KeyValueStoreException, JSONException {
		if (configReader == null) {
			throw new IllegalArgumentException("configReader can not be null"); //$NON-NLS-1$
		}
		if (defaultVersion == null) {
			throw new IllegalArgumentException("defaultVersion can not be null"); //$NON-NLS-1$
		}
		KeyValuePair kvp = configReader.get(IVersion.KEY);
		// A null pair means no version key is stored yet, so the default is written next.
		if (kvp != null) {
			return new Version(kvp.value);
		}
		IKeyValueStore<ConfigStoreId> store = configReader.getKeyValueStore();
		try {
			// add fails instead of overwriting when the key already exists; the reader's cache is
			// refreshed only after a successful add so its later reads see the new key.
			store.add(IVersion.KEY, defaultVersion.toBytes());
			configReader.refreshCache();
			return defaultVersion;
		} catch (KeyAlreadyExistsException e) {
			// another node stored it first
			try {
				// After losing the race the version is read straight from the store rather than
				// through the reader, whose cache may not hold the other node's write; if it is
				// still missing, IllegalStateException is thrown.
				return getVersionFromStore(store);
			} catch (KeyNotFoundException e1) {
				throw new IllegalStateException("The data version can be neither retrieved nor created"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the data version stored in the legacy config table, or null when that table does
	 * not exist or holds no version.
	 */
	public static IVersion getVersionFromLegacyStorage(DataSource ds, String legacyTableName)
			throws KeyValueStoreException, SQLException, TransformException, JSONException {
		if (ds == null) {
			throw new IllegalArgumentException("ds can not be null"); //$NON-NLS-1$
		}
		// Checking for the table first makes an install without the legacy table yield null
		// instead of an SQL error.
		if (!KeyValueStoreTable.exists(ds, legacyTableName)) {
			return null;
		}
		String sql = SqlProviderFactory.createProvider(legacyTableName, ds).generateNoVersionSelectAllPairsSql();
		String storeName = StoreIdFactory.Config.getName();
		// The logged arguments match the two bound below: the config store name and the version
		// type followed by %.
		JDBCUtilities.logStart(sql, storeName, IVersion.TYPE + "%"); //$NON-NLS-1$
		long start = System.currentTimeMillis();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = JDBCUtilities.getConnection(ds);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, storeName);
			pstmt.setString(2, IVersion.TYPE + "%"); //$NON-NLS-1$
			rs = pstmt.executeQuery();
			// Only the first matching row is used; no row gives null, as a missing table does.
			if (!rs.next()) {
				return null;
			}
			byte[] value;
			// Column 3 holds the value; a VARCHAR is converted to UTF-8 bytes, anything else is
			// read as a Blob from position 1, the first byte in JDBC numbering.
			if (rs.getMetaData().getColumnType(3) == Types.VARCHAR) {
				value = rs.getString("avalue").getBytes(Consts.UTF_8); //$NON-NLS-1$
			} else {
				Blob b = rs.getBlob("avalue"); //$NON-NLS-1$
				value = b.getBytes(1, (int) b.length());
			}
			String key = rs.getString("akey"); //$NON-NLS-1$
			// VersionTransformer turns the legacy bytes, with the store name and row key, into the
			// value the Version constructor takes.
			return new Version(new VersionTransformer().transformValue(null, storeName, key, new ByteArrayInputStream(value)));
		} finally {
			// logEnd and JDBCUtilities.close run in finally, so timing is logged and the
			// connection, statement and result set are handed back on every exit, including the
			// early null return.
			JDBCUtilities.logEnd(start);
			JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
		}
	}

	/**
	 * Formats a version for people: release, then milestone and build id when present, e.g.
	 * "7.0 RC1" or "6.0.1 LQE_6.0.1-I20160118-0000". A null version gives "".
	 */
	public static String toDisplayString(IVersion version) {
		if (version == null) {
			return ""; //$NON-NLS-1$
		}
		// A null release starts from empty text; milestone and build id are each added after a
		// space only when non-null and non-empty, so release 7.0 with an empty milestone prints
		// just "7.0".
		StringBuilder sb = new StringBuilder(version.getRelease() == null ? "" : version.getRelease()); //$NON-NLS-1$
		if (version.getMilestone() != null && !version.getMilestone().isEmpty()) {
			sb.append(' ').append(version.getMilestone());
		}
		if (version.getBuildId() != null && !version.getBuildId().isEmpty()) {
			sb.append(' ').append(version.getBuildId());
		}
		return sb.toString();
	}
}
