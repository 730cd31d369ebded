/*
 * Holds the vocabulary manifest as a set of VocabularyJsonEntity and converts it to and from the
 * JSON bytes stored under KEY. Those bytes hold an object whose single member is an array of
 * entries. Because the set is a HashSet keyed by URI, duplicates in the input collapse, and
 * toBytes writes entries in no fixed order.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The legacy vocabulary (namespace) manifest in JSON form, kept in the config store under KEY
 * between the copy of the legacy table (VocabTransformer) and the move of the vocabularies into
 * the vocabulary store (VocabDbHandler), which deletes it.
 */
public class VocabularyManifestJsonEntity {

	public static final String TYPE = "vocabularymanifest"; //$NON-NLS-1$

	/**
	 * A storage key with the manifest type and no parameters, computed once when the class loads.
	 */
	public static final String KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());

	private static final String VOCABULARIES = "vocabularies"; //$NON-NLS-1$

	private final Set<VocabularyJsonEntity> vocabularies;

	public VocabularyManifestJsonEntity(Set<VocabularyJsonEntity> vocabularies) {
		// Copies the caller's set, so later changes to it do not reach the manifest.
		this.vocabularies = new HashSet<VocabularyJsonEntity>(vocabularies);
	}

	public VocabularyManifestJsonEntity(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.vocabularies = new HashSet<VocabularyJsonEntity>();
		// A missing vocabularies member gives an empty manifest. For a repeated URI the first
		// entry read is kept, because HashSet.add does not replace an equal element.
		JSONArray arr = json.optJSONArray(VOCABULARIES);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				vocabularies.add(new VocabularyJsonEntity(arr.getJSONObject(i)));
			}
		}
	}

	/**
	 * Returns the live set, so anything added here is written by toBytes.
	 */
	public Set<VocabularyJsonEntity> getVocabularies() {
		return vocabularies;
	}

	public byte[] toBytes() throws JSONException {
		JSONArray arr = new JSONArray();
		for (VocabularyJsonEntity v : vocabularies) {
			arr.add(v.toJson());
		}
		JSONObject json = new JSONObject();
		json.put(VOCABULARIES, arr);
		return json.toString().getBytes(Consts.UTF_8);
	}
}
