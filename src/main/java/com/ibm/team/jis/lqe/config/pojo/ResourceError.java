/*
 * Records one resource error with six nullable fields: URL, HTTP-style status code, description,
 * error id, retry count and timestamp. It converts to and from JSON bytes using the same key names
 * in both directions, so toBytes output can be parsed back by the byte-array constructor.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ResourceError implements IResourceError{

	/**
	 * JSON key names shared by the parsing constructor and toBytes; a rename must be made in one
	 * place so both sides stay in step.
	 */
	private static final String URL = "url"; //$NON-NLS-1$
	private static final String STATUS_CODE = "statusCode"; //$NON-NLS-1$
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String ERROR_ID = "errorId"; //$NON-NLS-1$
	private static final String AFTER_RETRIES = "afterRetries"; //$NON-NLS-1$
	private static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$

	/**
	 * Boxed types so an absent value is null rather than zero.
	 */
	private String url;
	private Integer statusCode;
	private String description;
	private Integer errorId;
	private Integer afterRetries;
	private Long timestamp;

	public ResourceError() {
	}

	/**
	 * Each field takes a null default, so a key missing from the document leaves that field null
	 * instead of failing.
	 */
	public ResourceError(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.url = ConfigUtil.getString(json, URL, null);
		this.statusCode = ConfigUtil.getInteger(json, STATUS_CODE, null);
		this.description = ConfigUtil.getString(json, DESCRIPTION, null);
		this.errorId = ConfigUtil.getInteger(json, ERROR_ID, null);
		this.afterRetries = ConfigUtil.getInteger(json, AFTER_RETRIES, null);
		this.timestamp = ConfigUtil.getLong(json, TIMESTAMP, null);
	}

	/**
	 * Each field is passed to ConfigUtil.put with a null default. The text is encoded as UTF-8
	 * explicitly, so output does not depend on the platform charset.
	 */
	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, URL, this.url, null);
		ConfigUtil.put(json, STATUS_CODE, this.statusCode, null);
		ConfigUtil.put(json, DESCRIPTION, this.description, null);
		ConfigUtil.put(json, ERROR_ID, this.errorId, null);
		ConfigUtil.put(json, AFTER_RETRIES, this.afterRetries, null);
		ConfigUtil.put(json, TIMESTAMP, this.timestamp, null);
		return json.toString().getBytes(Consts.UTF_8);
	}

	@Override
	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Integer getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getErrorId() {
		return this.errorId;
	}

	public void setErrorId(Integer errorId) {
		this.errorId = errorId;
	}

	@Override
	public Integer getAfterRetries() {
		return this.afterRetries;
	}

	public void setAfterRetries(Integer afterRetries) {
		this.afterRetries = afterRetries;
	}

	@Override
	public Long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

}
