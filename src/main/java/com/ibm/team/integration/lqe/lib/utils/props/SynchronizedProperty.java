/*
 * Immutable pair of a value and a flag telling whether it came from a synchronizer, serializable
 * to JSON under the VALUE and FROM_SYNCHRONIZER keys.
 */
package com.ibm.team.integration.lqe.lib.utils.props;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SynchronizedProperty<T> {
	public static final String VALUE = "value"; //$NON-NLS-1$
	public static final String FROM_SYNCHRONIZER = "fromSynchronizer"; //$NON-NLS-1$
	
	
	
	private final T value;
	private final boolean fromSynchronizer;
	
	public SynchronizedProperty(T value, boolean fromSynchronizer) {
		this.value = value;
		this.fromSynchronizer = fromSynchronizer;
	}

	public T getValue() {
		return value;
	}
	
	public boolean isFromSynchronizer() {
		return fromSynchronizer;
	}
	
	/**
	 * JSONException is rethrown as an IllegalStateException, so callers handle no checked
	 * exception.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(VALUE, value);
			json.put(FROM_SYNCHRONIZER, fromSynchronizer);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
