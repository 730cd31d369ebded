/*
 * Value object that serializes a vocabulary's title and local path to UTF-8 JSON bytes and reads
 * them back. Both constructors turn a missing local path into an empty string, so getLocalPath
 * never returns null, while the title may be null.
 */
package com.ibm.team.jis.lqe.vocab;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Title and local (bundled) path of a vocabulary, stored under its VocabularyMetadataKey. A null
 * local path is kept as "".
 */
public class VocabularyMetadata {

	private static final String TITLE = "title"; //$NON-NLS-1$
	private static final String LOCAL_PATH = "localPath"; //$NON-NLS-1$

	private final String title;
	private final String localPath;

	public VocabularyMetadata(String title, String localPath) {
		this.title = title;
		this.localPath = localPath == null ? "" : localPath; //$NON-NLS-1$
	}

	public VocabularyMetadata(byte[] serialized) throws JSONException {
		if (serialized == null) {
			// Null bytes are rejected up front rather than handed to the JSON parser.
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		// A missing title stays null, while a missing localPath becomes "", matching the other
		// constructor.
		this.title = json.optString(TITLE, null);
		this.localPath = json.optString(LOCAL_PATH, ""); //$NON-NLS-1$
	}

	public String getTitle() {
		return title;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Writes an object with the title and localPath keys, the same keys the byte[] constructor
	 * reads.
	 */
	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(TITLE, title);
		json.put(LOCAL_PATH, localPath);
		return json.toString().getBytes(Consts.UTF_8);
	}
}
