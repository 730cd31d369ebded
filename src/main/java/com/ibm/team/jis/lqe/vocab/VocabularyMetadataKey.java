/*
 * Builds and parses the store key string for one vocabulary's metadata record. toString encodes
 * the URL as the only parameter under TYPE, and fromKey extracts it again, so fromKey(new
 * VocabularyMetadataKey(u).toString()).getUrl() is u.
 */
package com.ibm.team.jis.lqe.vocab;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the metadata (title and local path) of one vocabulary in the vocabulary store, identified by the
 * vocabulary URL ("%" matches all).
 */
public class VocabularyMetadataKey {

	/**
	 * Differs from the model and state key types, so the keys for one URL do not collide.
	 */
	public static final String TYPE = "vocabmetadata"; //$NON-NLS-1$

	private static final String URL = "url"; //$NON-NLS-1$

	private final String url;

	public static VocabularyMetadataKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		// Throws only for a null key; a key without a url parameter gives whatever getParamFromKey
		// returns for it.
		return new VocabularyMetadataKey(StorageKeyFactory.getParamFromKey(key, URL));
	}

	public VocabularyMetadataKey(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(URL, url);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}
}
