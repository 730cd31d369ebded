/*
 * Wraps a json4j JSONObject as the base for metric types, passing each typed put, get and opt call
 * straight to it. The copy constructor builds a new JSONObject from the source metric using all of
 * its keys. toJSONObject and the toString methods expose the live inner object, so changes made
 * through the returned object show up in the metric.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.util.Arrays;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public abstract class JSONMetric {
	protected final JSONObject json;

	protected JSONMetric() {
		json = new JSONObject();
	}

	protected JSONMetric(final JSONMetric metric) throws JSONException {
		// All keys of the source are turned into a String array sized to its entry count and
		// passed to the JSONObject constructor together with the source, so every key is carried
		// over.
		json = new JSONObject(metric.json, Arrays.asList(metric.json.keySet().toArray()).toArray(new String[metric.json.size()]));
	}

	public JSONObject toJSONObject() {
		return json;
	}

	public String toString(boolean verbose) {
		return json.toString(verbose);
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public void put(String key, boolean value) throws JSONException {
		json.put(key, value);
	}

	public void put(String key, int value) throws JSONException {
		json.put(key, value);
	}

	public void put(String key, long value) throws JSONException {
		json.put(key, value);
	}

	public void put(String key, double value) throws JSONException {
		json.put(key, value);
	}

	public void put(String key, Object value) throws JSONException {
		json.put(key, value);
	}

	public boolean getBoolean(String key) throws JSONException {
		return json.getBoolean(key);
	}

	public int getInt(String key) throws JSONException {
		return json.getInt(key);
	}

	public long getLong(String key) throws JSONException {
		return json.getLong(key);
	}

	public double getDouble(String key) throws JSONException {
		return json.getDouble(key);
	}

	public Object get(String key) throws JSONException {
		return json.get(key);
	}

	/**
	 * The opt variants give a default for a missing key, where the get variants above throw
	 * JSONException.
	 */
	public boolean optBoolean(String key) throws JSONException {
		return json.optBoolean(key);
	}

	public int optInt(String key) throws JSONException {
		return json.optInt(key);
	}

	public long optLong(String key) throws JSONException {
		return json.optLong(key);
	}

	public double optDouble(String key) throws JSONException {
		return json.optDouble(key);
	}

	public String optString(String key) {
		return json.optString(key);
	}

	public Object opt(String key) {
		return json.opt(key);
	}

	/**
	 * A String argument picks get(String) by overload resolution, so this version runs only when
	 * the key's static type is Object.
	 */
	public Object get(Object key) {
		return json.get(key);
	}

	public Set keySet() {
		return json.keySet();
	}

	public int length() {
		return json.length();
	}

	public int size() {
		return json.size();
	}
}
