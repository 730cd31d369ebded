/*
 * doUpgrade needs a JDBC data source and the legacy table, and does nothing but report its unit
 * when either is absent. update selects the config store's rows whose key matches the appconfig
 * pattern and deserializes each value into an RDF model wrapped by AppConfigEntity. It then asks
 * withAuthType whether the properties need the auth type. Changed models are collected by key and
 * written back in a second pass of UPDATE statements, followed by one commit. withAuthType is
 * static and touches no store. Store, SQL and Jena errors all become UpgradeException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreTable;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AppConfigEntity;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.http.Consts;

/**
 * Records the inbound authentication type in the legacy app config of the blob config table: an
 * app config that holds JTS consumer credentials but names no authentication type is marked as
 * using JTS authentication, the only kind that release knew.
 */
public class AuthConfig2001Handler implements IUpgradeHandler {

	/**
	 * Name of the legacy table, used both for the existence check and in the UPDATE statement.
	 */
	static final String LEGACY_TABLE = "LQE_BLOB_CONFIG"; //$NON-NLS-1$

	/**
	 * Property name whose non-empty value marks an app config as holding JTS consumer credentials.
	 */
	static final String JTS_CONSUMER_KEY = "jts.consumerKey"; //$NON-NLS-1$

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("AuthConfig2001Handler.title")); //$NON-NLS-1$
		monitor.setMessage(Messages.getServerString("AuthConfig2001Handler.searching")); //$NON-NLS-1$
		DataSource ds = provider.getJDBCDataSource();
		try {
			// A null data source or a missing table means there is nothing to convert; the work
			// unit is still reported.
			if (ds != null && KeyValueStoreTable.exists(ds, LEGACY_TABLE)) {
				update(ds);
			}
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (SQLException e) {
			throw new UpgradeException(e);
		} catch (JenaException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	/**
	 * Returns the changed properties, or null when props need no change.
	 */
	static Map<String, String> withAuthType(Map<String, String> props) {
		// Storage key under which the auth type is kept, resolved from the LQE_AUTH_TYPE property
		// definition.
		String authTypeKey = ConfigPropertyFactory.FACTORY.getProperty(IInboundAuthConfig.LQE_AUTH_TYPE.toString()).getStorageKey();
		String consumerKey = props.get(JTS_CONSUMER_KEY);
		// Example: {jts.consumerKey="abc"} with no auth-type key yields a copy with auth type JTS
		// added. An absent or empty consumer key yields null, and so does any auth type already
		// present, even a different one.
		if (consumerKey == null || consumerKey.isEmpty() || props.containsKey(authTypeKey)) {
			return null;
		}
		// The copy leaves the caller's map untouched. Being a LinkedHashMap, it keeps the original
		// key order and puts the new key last.
		Map<String, String> changed = new LinkedHashMap<String, String>(props);
		changed.put(authTypeKey, IInboundAuthConfig.AuthType.JTS.toString());
		return changed;
	}

	private void update(DataSource ds) throws KeyValueStoreException, SQLException {
		String storeName = StoreIdFactory.Config.getName();
		// Select without a version column; its two parameters are set below to the store name and
		// the key pattern.
		String select = SqlProviderFactory.createProvider(LEGACY_TABLE, ds).generateNoVersionSelectAllPairsSql();
		Connection conn = null;
		// Every statement and result set opened is tracked so that the finally block can close
		// them all, whether or not an exception occurs.
		List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
		List<ResultSet> resultSets = new ArrayList<ResultSet>();
		try {
			conn = JDBCUtilities.getConnection(ds);
			PreparedStatement query = conn.prepareStatement(select);
			statements.add(query);
			query.setString(1, storeName);
			// LIKE pattern that keeps only keys starting with appconfig.
			query.setString(2, "appconfig%"); //$NON-NLS-1$
			ResultSet rs = query.executeQuery();
			resultSets.add(rs);
			// Changes are collected by key in read order and written only after the whole scan has
			// finished.
			Map<String, byte[]> updates = new LinkedHashMap<String, byte[]>();
			boolean isString = false;
			while (rs.next()) {
				// Column 3 is the value column. A VARCHAR column is read as text and encoded as
				// UTF-8; any other type is read as a blob. The flag keeps the last row's result,
				// which decides how every update is bound; with no rows it stays false.
				isString = rs.getMetaData().getColumnType(3) == Types.VARCHAR;
				byte[] value;
				if (isString) {
					value = rs.getString("avalue").getBytes(Consts.UTF_8); //$NON-NLS-1$
				} else {
					Blob b = rs.getBlob("avalue"); //$NON-NLS-1$
					// Blob positions start at 1, so the whole length is read into one array.
					value = b.getBytes(1, (int) b.length());
				}
				Model model = ModelUtil.deserializeModel(new ByteArrayInputStream(value));
				AppConfigEntity entity = new AppConfigEntity(model);
				Map<String, String> changed = withAuthType(entity.getProperties());
				if (changed != null) {
					entity.setProperties(changed);
					// The model, not the entity, is serialized, so the written value is the whole
					// RDF model the entity was built from.
					updates.put(rs.getString("akey"), ModelUtil.serializeModel(model)); //$NON-NLS-1$
				}
			}
			for (Map.Entry<String, byte[]> e : updates.entrySet()) {
				// The key is matched together with the store name in aname, so only the config
				// store's row is changed.
				PreparedStatement update = conn.prepareStatement("UPDATE " + LEGACY_TABLE + " SET avalue=? WHERE aname=? AND akey=?"); //$NON-NLS-1$ //$NON-NLS-2$
				statements.add(update);
				if (isString) {
					update.setString(1, new String(e.getValue(), Consts.UTF_8));
				} else {
					update.setBytes(1, e.getValue());
				}
				update.setString(2, storeName);
				update.setString(3, e.getKey());
				update.executeUpdate();
			}
			// Single commit, made after all collected updates have been executed.
			conn.commit();
		} finally {
			// Closes the connection, result sets and statements, also when an exception is thrown.
			JDBCUtilities.close(conn, resultSets, statements);
		}
	}
}
