/*
 * Holds one access context failure and moves it to and from the JSON bytes kept in storage. The
 * byte constructor parses the bytes as a JSON object and reads url, contextName, description and
 * timestamp, each falling back to null when absent. toJson writes the same four key names through
 * ConfigUtil.put with null as the default, and toBytes encodes that JSON text, so the reading and
 * writing sides share one set of key names.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.IAccessError;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Record of one access context failure. Every field is a boxed type, so null means absent.
 */
public class AccessError implements IAccessError {

	private static final String URL = "url"; //$NON-NLS-1$
	private static final String CONTEXT_NAME = "contextName"; //$NON-NLS-1$
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$

	private String url;
	private String contextName;
	private String description;
	private Long timestamp;

	public AccessError() {
	}

	public AccessError(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.url = ConfigUtil.getString(json, URL, null);
		this.contextName = ConfigUtil.getString(json, CONTEXT_NAME, null);
		this.description = ConfigUtil.getString(json, DESCRIPTION, null);
		// timestamp is read as a boxed Long, so a missing timestamp stays null rather than turning
		// into 0.
		this.timestamp = ConfigUtil.getLong(json, TIMESTAMP, null);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, URL, this.url, null);
		ConfigUtil.put(json, CONTEXT_NAME, this.contextName, null);
		ConfigUtil.put(json, DESCRIPTION, this.description, null);
		ConfigUtil.put(json, TIMESTAMP, this.timestamp, null);
		return json;
	}

	public byte[] toBytes() throws JSONException {
		// The encoding is fixed to UTF-8 and does not depend on the platform default charset.
		return toJson().toString().getBytes(Consts.UTF_8);
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
