/*
 * Immutable value for one vocabulary that round-trips through JSON: the JSON constructor reads the
 * three members, and toJson writes them back, leaving out any that are null. Equality and hashing
 * use only the URI, so two entries with different titles collapse into one in a set.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * One vocabulary of the JSON vocabulary manifest: its URI, title and local (bundled) path.
 * Entries are equal when their URIs are equal.
 */
public class VocabularyJsonEntity {

	private static final String URI = "uri"; //$NON-NLS-1$
	private static final String TITLE = "title"; //$NON-NLS-1$
	private static final String LOCAL_PATH = "localPath"; //$NON-NLS-1$

	private final String uri;
	private final String title;
	private final String localPath;

	public VocabularyJsonEntity(String uri, String title, String localPath) {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		this.uri = uri;
		this.title = title;
		this.localPath = localPath;
	}

	public VocabularyJsonEntity(JSONObject json) throws JSONException {
		// title and localPath use optString with a null default, so absent members become null
		// rather than causing a failure.
		this(json.getString(URI), json.optString(TITLE, null), json.optString(LOCAL_PATH, null));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(URI, uri);
		// Leaving out null members lets the JSON constructor restore the same nulls.
		if (title != null) {
			json.put(TITLE, title);
		}
		if (localPath != null) {
			json.put(LOCAL_PATH, localPath);
		}
		return json;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getLocalPath() {
		return localPath;
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VocabularyJsonEntity && uri.equals(((VocabularyJsonEntity) obj).uri);
	}
}
