/*
 * Keeps sync task state for each access context as one JSON object in a key-value store, keyed by
 * the context URI and context id. Every getter and setter goes through getCurrentState, which
 * loads the stored JSON and its store version on first use and caches both. Setters only change
 * the cached object, so nothing is written until saveState is called. saveState then adds the
 * entry if no version is cached, or otherwise sets it against the cached version, so a concurrent
 * change shows up as a version mismatch.
 */
package com.ibm.team.jis.lqe.acsync;

import com.ibm.team.integration.lqe.lib.acsync.ISyncTaskState;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContext;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.AcsyncTaskStateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.usergroup.VersionInfo;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SyncTaskStateKV implements ISyncTaskState {
	private final static String STORAGE_KEY_TYPE = "SYNCTASK";
	private final static String MODIFICATION_TIME_KEY = "modificationTime";
	private final static String USER_GROUP_MEMBERS_VERSION_KEY = "userGroupMemberVersion"; 
	private final static Log logger = LogFactory.getLog(SyncTaskStateKV.class);

	private final IKeyValueStore<AcsyncTaskStateStoreId> kvStore;
	/**
	 * Parsed state for each storage key. Setters change these objects in place, and this class
	 * never removes entries, so later reads see changes that are not yet saved.
	 */
	private final Map<String, JSONObject> stateValueCache;
	/**
	 * Store version last read or written for each storage key. If there is no entry, the state was
	 * never stored and saveState must add it rather than set it.
	 */
	private final Map<String, Long> stateVersionCache;
	
	public SyncTaskStateKV(final IKeyValueStore<AcsyncTaskStateStoreId> kvStore) {
		this.kvStore = kvStore;
		this.stateValueCache = new HashMap<String,JSONObject>();
		this.stateVersionCache = new HashMap<String,Long>();
	}
	
	@Override
	public Long getContextModificationTime(AccessContext ac) {
		try {
			Object obj = getValueForKey(ac, MODIFICATION_TIME_KEY);
			// A missing key gives null. A value that is not a Long makes the cast fail, which is
			// logged below and also returns null.
			return (Long)obj;
		}
		catch (Exception e) {
			logger.warn(MessageFormat.format(Messages.getServerString("SyncTaskKVStore.warningFetchModTime"), ac.getUri()), e); //$NON-NLS-1$
			return null;
		}
	}
	
	@Override
	public void setContextModificationTime(AccessContext ac, long modificationTime) throws IOException {
		try {
			setValueForKey(ac, MODIFICATION_TIME_KEY, modificationTime);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public long getUserGroupMemberVersion(AccessContext ac) {
		try {
			Object obj = getValueForKey(ac, USER_GROUP_MEMBERS_VERSION_KEY);
			// The version may be stored as a number, as setUserGroupMembersVersion writes it, or
			// as a string matching the version-info pattern, whose first group is parsed as the
			// number. Anything else, including a missing key, gives -1.
			if (obj instanceof Number) {
				return ((Number)obj).longValue();
			}
			if (!(obj instanceof String)) {
				return -1L;
			}
			Matcher matcher = VersionInfo.VERSION_INFO_PATTERN.matcher((String)obj);
			if (!matcher.matches()) {
				return -1L;
			}
			return Long.valueOf(matcher.group(1));
		}
		catch (Exception e) {
			logger.warn(MessageFormat.format(Messages.getServerString("SyncTaskKVStore.warningFetchModTime"), ac.getUri()), e); //$NON-NLS-1$
			return -1L;
		}
	}

	@Override
	public void setUserGroupMembersVersion(AccessContext ac, long version) throws IOException {
		try {
			setValueForKey(ac, USER_GROUP_MEMBERS_VERSION_KEY, version);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void saveState(AccessContext ac) throws IOException {
		final String storageKey = getStorageKey(ac);
		try {
			JSONObject value = getCurrentState(storageKey);
			// Writes whatever is cached for this context, loading it first if nothing was read
			// yet. Any store failure, including a version mismatch, is rethrown wrapped in
			// IOException.
			saveState(storageKey, value);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	private Object getValueForKey(AccessContext ac, String valueKey) throws KeyValueStoreException, JSONException {
		final String storageKey = getStorageKey(ac);
		final JSONObject value = getCurrentState(storageKey);
		if (value != null) {
			if (value.containsKey(valueKey)) {
				return value.get(valueKey);
			}
		}
		return null;
	}

	private JSONObject getCurrentState(String storageKey) throws KeyValueStoreException, JSONException {
		// The store is read only on a cache miss. A missing entry is cached as an empty object
		// with no version, so a later save adds it. A null pair caches nothing and returns null.
		JSONObject value = stateValueCache.get(storageKey);
		if (value == null) {
			KeyValuePair kvp;
			try {
				kvp = kvStore.get(storageKey);
				if (kvp != null) {
					value = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
					stateValueCache.put(storageKey, value);
					stateVersionCache.put(storageKey, kvp.version);
				}
			} catch (KeyNotFoundException e) {
				value = new JSONObject();
				stateValueCache.put(storageKey, value);
			}
		}
		return value;
	}

	private void setValueForKey(AccessContext ac, String valueKey, Object value) throws KeyValueStoreException, JSONException {
		final String storageKey = getStorageKey(ac);
		final JSONObject state = getCurrentState(storageKey);
		state.put(valueKey, value);
	}

	/**
	 * @param storageKey
	 * @param state
	 * @throws KeyValueStoreException
	 * @throws KeyAlreadyExistsException
	 * @throws UnsupportedEncodingException
	 * @throws KeyNotFoundException
	 * @throws VersionMismatchException
	 */
	private void saveState(final String storageKey, final JSONObject state)
			throws KeyValueStoreException, KeyAlreadyExistsException,
			UnsupportedEncodingException, KeyNotFoundException,
			VersionMismatchException {
		
		// Example: the first save after a missing key finds no version and calls add. The returned
		// version is cached, so the next save calls set with it as the expected version.
		Long version = stateVersionCache.get(storageKey);
		if (version == null) {
			version = kvStore.add(storageKey, state.toString().getBytes("UTF-8")); //$NON-NLS-1$
		}
		else {
			version = kvStore.set(storageKey, state.toString().getBytes("UTF-8"), version); //$NON-NLS-1$
		}
		
		stateVersionCache.put(storageKey, version);
	}

	static String getStorageKey(AccessContext ac) {
		// The LinkedHashMap keeps acUrl before acContextId, so the same context always produces
		// the same key.
		final LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
		keyParams.put("acUrl", ac.getUri()); //$NON-NLS-1$
		keyParams.put("acContextId", ac.getContextId()); //$NON-NLS-1$
		return StorageKeyFactory.createStorageKey(STORAGE_KEY_TYPE, keyParams);
	}
}
