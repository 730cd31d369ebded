/*
 * Builds and parses the storage key of one access context error from three parts: TRS URL, error
 * type and resource URL. toString writes them in that order under the parameter names "trsUrl",
 * "errorType" and "resourceUrl", with TYPE as the key type. fromKey reads back those same three
 * names, so both sides must keep them in step.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of an access context error of a TRS. The type is "acsynch" or "acl"; any part may be
 * "%" to build a LIKE pattern.
 */
public class AccessContextErrorKey {

	public static final String TYPE = "accesscontexterror"; //$NON-NLS-1$

	private final String trsUrl;
	private final String type;
	private final String resourceUrl;

	public static AccessContextErrorKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new AccessContextErrorKey(StorageKeyFactory.getParamFromKey(key, "trsUrl"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "errorType"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "resourceUrl")); //$NON-NLS-1$
	}

	public AccessContextErrorKey(String trsUrl, String type, String resourceUrl) {
		this.trsUrl = trsUrl;
		this.type = type;
		this.resourceUrl = resourceUrl;
	}

	public String getTrsUrl() {
		return trsUrl;
	}

	public String getType() {
		return type;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("trsUrl", trsUrl); //$NON-NLS-1$
		// The field is called type but is stored under "errorType", which is the name fromKey
		// looks up.
		params.put("errorType", type); //$NON-NLS-1$
		params.put("resourceUrl", resourceUrl); //$NON-NLS-1$
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}
}
