/*
 * Stores LDAP connection definitions as JSON bytes in a key-value config store. Each connection
 * sits under a StorageKey of type LDAP_CONNECTION plus its resource id. The primary connection is
 * recorded as a separate PRIMARY_LDAP_CONNECTION key whose resource id is the primary connection's
 * id and whose value is empty. Reads turn the stored bytes into an LqeJsonObject, rebuild the
 * connection with the deserializer, and attach the entry's version and timestamp as VersionInfo;
 * callers pass that version back into update and remove for optimistic locking. Store and JSON
 * failures are rethrown as UserGroupException subtypes.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupDuplicateKeyException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupStaleDataException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupStorageException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LDAPConnectionStore implements ILDAPConnectionStore {

	/**
	 * Each trace call sits inside an isTraceEnabled check, so the message strings are only built
	 * when tracing is on.
	 */
	private final static Log logger = LogFactory.getLog(ILDAPConnectionStore.class);

	/**
	 * Holds both the connection entries and the primary-connection marker key.
	 */
	private final IKeyValueStore<ConfigStoreId> kvStore;

	/**
	 * Used by both read paths to rebuild ILDAPConnection objects from stored JSON; callers can get
	 * it back through getDeserializer.
	 */
	private final ILDAPConnectionDeserializer deserializer;

	/**
	 * Uses the default LDAPConnectionDeserializer.
	 */
	public LDAPConnectionStore(IKeyValueStore<ConfigStoreId> kvStore) {
		this.kvStore = kvStore;
		this.deserializer = new LDAPConnectionDeserializer();
	}

	/**
	 * Lets the caller choose how stored JSON becomes ILDAPConnection objects.
	 */
	public LDAPConnectionStore(IKeyValueStore<ConfigStoreId> kvStore, ILDAPConnectionDeserializer deserializer) {
		this.kvStore = kvStore;
		this.deserializer = deserializer;
	}

	@Override
	public RestSet<ILDAPConnection> getAllConnections() throws UserGroupStorageException {
		// Declared outside the try block so a JSON parse error can name the connection whose key
		// was parsed last; it is still null if the failure happens before any key is parsed.
		String connId = null;
		try {
			// The match pattern is the LDAP_CONNECTION key-type text followed by '%', so the query
			// is limited to connection keys and primary markers are left out.
			List<KeyValuePair> connData = kvStore.find(StorageKey.KeyType.LDAP_CONNECTION + "%", null, null);

			Set<ILDAPConnection> conns = new HashSet<>();
			for (KeyValuePair kvp : connData) {
				connId = StorageKey.parse(kvp.key, StorageKey.KeyType.LDAP_CONNECTION).getResourceId();
				JSONObject jsonConn = new LqeJsonObject(new ByteArrayInputStream(kvp.value));

				// The store's version and timestamp come from the entry itself, not from the JSON,
				// so they are attached after deserializing.
				VersionInfo vInfo = new VersionInfo(kvp.version, kvp.timestamp);
				ILDAPConnection conn = deserializer.restoreExisting(jsonConn);
				conn.setVersionInfo(vInfo);
				conns.add(conn);
			}
			return new RestSet<>(conns, null);
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_JSON_ERROR, connId);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public ILDAPConnection getConnectionById(String connId)
			throws UserGroupStorageException, UserGroupResourceNotFoundException {
		try {
			StorageKey key = new StorageKey(StorageKey.KeyType.LDAP_CONNECTION, connId);
			KeyValuePair kvp = kvStore.get(key.toString());
			JSONObject jsonConn = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
			VersionInfo vInfo = new VersionInfo(kvp.version, kvp.timestamp);

			ILDAPConnection conn = deserializer.restoreExisting(jsonConn);
			conn.setVersionInfo(vInfo);
			return conn;
		} catch (KeyNotFoundException e) {
			// A missing key becomes a not-found error that names the requested id.
			throw new UserGroupResourceNotFoundException(MsgKey.LDAP_CONNECTION_NOT_FOUND, connId);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_JSON_ERROR, connId);
		}
	}

	@Override
	public String getPrimaryConnection() throws UserGroupStorageException {
		if (logger.isTraceEnabled()) {
			logger.trace("getPrimaryConnection");
		}

		try {
			// Returns the resource id of the first marker key found. setPrimaryConnection removes
			// older markers before adding a new one, so normally there is at most one.
			List<KeyValuePair> kvps = kvStore.find(StorageKey.KeyType.PRIMARY_LDAP_CONNECTION + "%", null, null);
			for (KeyValuePair kvp : kvps) {
				StorageKey key = StorageKey.parse(kvp.key, StorageKey.KeyType.PRIMARY_LDAP_CONNECTION);
				return key.getResourceId();
			}
			// No marker stored means no primary connection; the caller gets null.
			return null;
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public void setPrimaryConnection(String primaryId) throws UserGroupStorageException {
		if (logger.isTraceEnabled()) {
			logger.trace("setPrimaryConnection: " + primaryId);
		}

		try {
			// Old markers are removed first so that only the new primary is left when the call
			// completes.
			kvStore.deleteAll(StorageKey.KeyType.PRIMARY_LDAP_CONNECTION + "%", null);
			// A null or empty id only clears the primary; no new marker is written.
			if ((primaryId != null) && !primaryId.isEmpty()) {
				StorageKey connKey = new StorageKey(StorageKey.KeyType.PRIMARY_LDAP_CONNECTION, primaryId);
				// The marker's key carries all the information, so the stored value is empty.
				byte[] noBytes = new byte[0];
				kvStore.forceAdd(connKey.toString(), noBytes);
			}
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public synchronized ILDAPConnection addConnection(ILDAPConnection conn)
			throws UserGroupStorageException, UserGroupDuplicateKeyException, UserGroupInvalidInputException {
		// The name is read before the duplicate-name check so every error message below can refer
		// to it.
		String name = conn.getName();
		if (logger.isTraceEnabled()) {
			logger.trace("addConnection: " + name);
		}

		// check duplicate resource names
		UserGroupUtil.checkForDuplicateNames(conn, getAllConnections().resources());

		// This point is reached only after the duplicate-name check against every stored
		// connection has passed; that check can itself throw a storage or invalid-input error.
		try {
			StorageKey connKey = new StorageKey(StorageKey.KeyType.LDAP_CONNECTION, conn.getResourceId());
			Timestamp tsNow = new Timestamp(System.currentTimeMillis());
			kvStore.add(connKey.toString(), conn.toJsonBytes(), tsNow);
			// The entry is read back so the returned object carries the version and timestamp the
			// store just assigned.
			return getConnectionById(conn.getResourceId());
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_JSON_ERROR, name);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		} catch (KeyAlreadyExistsException e) {
			throw new UserGroupDuplicateKeyException(e, MsgKey.LDAP_CONNECTION_ALREADY_EXISTS, name);
		} catch (UserGroupResourceNotFoundException e) {
			// If the entry cannot be found right after it was added, the caller gets a storage
			// error, not a not-found error.
			throw new UserGroupStorageException(MsgKey.LDAP_CONNECTION_NOT_FOUND, name);
		}
	}

	@Override
	public synchronized ILDAPConnection updateConnection(ILDAPConnection conn, long currentVersion)
			throws UserGroupStorageException, UserGroupInvalidInputException,
			UserGroupResourceNotFoundException, UserGroupStaleDataException {
		if (logger.isTraceEnabled()) {
			logger.trace("updateConnection: " + conn);
		}

		// check duplicate resource names
		UserGroupUtil.checkForDuplicateNames(conn, getAllConnections().resources());

		String name = conn.getName();
		try {
			StorageKey connKey = new StorageKey(StorageKey.KeyType.LDAP_CONNECTION, conn.getResourceId());
			// The write succeeds only if the stored version equals currentVersion; a different
			// version becomes a stale-data error, and a missing key becomes a not-found error.
			kvStore.set(connKey.toString(), conn.toJsonBytes(), currentVersion);
			return getConnectionById(conn.getResourceId());
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_JSON_ERROR, name);
		} catch (KeyValueStoreException e) {
			// Unlike the other methods, a general store failure here uses the update-specific
			// message and the connection name.
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_UPDATE_ERROR, name);
		} catch (VersionMismatchException e) {
			throw new UserGroupStaleDataException(MsgKey.LDAP_CONNECTION_STALE_DATA, name);
		} catch (KeyNotFoundException e) {
			throw new UserGroupResourceNotFoundException(MsgKey.LDAP_CONNECTION_NOT_FOUND, name);
		}
	}

	@Override
	public synchronized void removeConnection(String connId, long expectedVersion)
			throws UserGroupStorageException, UserGroupResourceNotFoundException, UserGroupStaleDataException {
		if (logger.isTraceEnabled()) {
			logger.trace("removeConnection: " + connId);
		}

		try {
			StorageKey connKey = new StorageKey(StorageKey.KeyType.LDAP_CONNECTION, connId);
			// Deletes only when the stored version matches expectedVersion, so a caller holding an
			// older copy gets a stale-data error.
			kvStore.delete(connKey.toString(), expectedVersion);

			// If the deleted connection was the primary, the marker is cleared. For example,
			// removing the primary "c1" makes getPrimaryConnection return null afterwards.
			if (connId.equals(getPrimaryConnection())) {
				setPrimaryConnection(null);
			}
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.LDAP_CONNECTION_DELETE_ERROR, connId);
		} catch (KeyNotFoundException e) {
			throw new UserGroupResourceNotFoundException(MsgKey.LDAP_CONNECTION_NOT_FOUND, connId);
		} catch (VersionMismatchException e) {
			throw new UserGroupStaleDataException(MsgKey.LDAP_CONNECTION_STALE_DATA, connId);
		}
	}

	@Override
	public ILDAPConnectionDeserializer getDeserializer() {
		return deserializer;
	}

}
