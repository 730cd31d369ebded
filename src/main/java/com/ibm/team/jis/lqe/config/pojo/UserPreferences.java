/*
 * Keeps a set of trsUri strings to ignore and converts it to and from a JSON object whose
 * "ignoreList" key holds a string array. The byte-array constructor parses what toBytes writes,
 * and equality depends only on the contents of the set.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class UserPreferences implements IUserPreferences{

	/**
	 * A set, so adding the same string twice keeps one entry; never null after either constructor.
	 */
	private final Set<String> ignoreList;
	
	public UserPreferences() {
		ignoreList = new HashSet<String>();
	}
	
	public UserPreferences(final byte[] serialized) throws JSONException {
		if (serialized == null){
			throw new IllegalArgumentException("serialized must not be null");
		}
		
		final LqeJsonObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		ignoreList = new HashSet<String>();
		// A missing "ignoreList" key leaves the set empty instead of failing; duplicates in the
		// array collapse into one entry.
		final JSONArray arr = json.optJSONArray("ignoreList");
		if (arr != null){
			for (int i = 0; i < arr.length(); i++){
				addToIgnoreList(arr.getString(i));
			}
		}
	}

	@Override
	public void addToIgnoreList(final String trsUri) {
		ignoreList.add(trsUri);
		
	}

	@Override
	public void removeFromIgnoreList(final String trsUri) {
		ignoreList.remove(trsUri);
	}

	@Override
	public boolean isInIgnoreList(final String trsUri) {
		return ignoreList.contains(trsUri);
	}

	@Override
	public Set<String> getIgnoreList() {
		// Read-only view of the live set, so later adds and removes show through it.
		return Collections.unmodifiableSet(ignoreList);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ignoreList == null) ? 0 : ignoreList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserPreferences other = (UserPreferences) obj;
		if (ignoreList == null) {
			if (other.ignoreList != null)
				return false;
		}
		else if (!ignoreList.equals(other.ignoreList))
			return false;
		return true;
	}

	public byte[] toBytes() throws JSONException {
		final JSONObject json = new JSONObject();
		final JSONArray arr = new JSONArray(ignoreList.size());
		
		for (String key : ignoreList){
			arr.add(key);
		}
		json.put("ignoreList", arr);
		// Element order follows HashSet iteration order, which is unspecified; getBytes without a
		// charset uses the platform default.
		return json.toString(false).getBytes();
	}
	
	
}
