/*
 * Maps a user id to and from the preferences storage key, held under the single "userId" parameter
 * with type TYPE; fromKey reads that parameter back.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the preferences (IUserPreferences) of one user.
 */
public class UserPreferencesKey {

	public static final String TYPE = "userpreferences"; //$NON-NLS-1$

	private static final String PARAM = "userId"; //$NON-NLS-1$

	private final String userId;

	public static UserPreferencesKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new UserPreferencesKey(StorageKeyFactory.getParamFromKey(key, PARAM));
	}

	public UserPreferencesKey(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Creates a storage key.
	 */
	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM, userId);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	/**
	 * Equality and hash look only at userId, with null counted as a value of its own (hash 0,
	 * equal only to another null id). So two keys for the same user are equal and fall into the
	 * same hash bucket.
	 */
	@Override
	public int hashCode() {
		return (userId == null) ? 0 : userId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserPreferencesKey other = (UserPreferencesKey) obj;
		return (userId == null) ? other.userId == null : userId.equals(other.userId);
	}
}
