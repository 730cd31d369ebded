/*
 * Builds the storage key for one user's token on one TRS, writing userId and then trsUrl under the
 * parameter names "userId" and "trsUrl" with type TYPE; fromKey reads both back by the same names.
 * Unlike several of the other key classes, it defines no equals or hashCode, so two instances
 * compare by identity.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the access token a user holds for one data source (TRS URL).
 */
public class AccessTokenKey {

	public static final String TYPE = "accesstoken"; //$NON-NLS-1$

	private final String userId;
	private final String trsUrl;

	public static AccessTokenKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new AccessTokenKey(StorageKeyFactory.getParamFromKey(key, "userId"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "trsUrl")); //$NON-NLS-1$
	}

	public AccessTokenKey(String userId, String trsUrl) {
		this.userId = userId;
		this.trsUrl = trsUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getTrsUrl() {
		return trsUrl;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", userId); //$NON-NLS-1$
		params.put("trsUrl", trsUrl); //$NON-NLS-1$
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}
}
