/*
 * A member error storage key that adds an HTTP status to the node id, TRS URL, error type and
 * resource URL held by MemberErrorKey. toString writes all five values as parameters of a
 * "membererror" key, and fromKey_2 reads them back under the same parameter names. The status is
 * kept as a string in both directions.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

public class HttpMemberErrorKey extends MemberErrorKey{

	private final String httpStatus;
	
	public static HttpMemberErrorKey fromKey_2(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null");
		}

		// Parameter names must match those written in toString, or values read back will not match
		// the original key.
		return new HttpMemberErrorKey(StorageKeyFactory.getParamFromKey(key, "nodeId"),
				StorageKeyFactory.getParamFromKey(key, "trsUrl"),
				StorageKeyFactory.getParamFromKey(key, "errorType"),
				StorageKeyFactory.getParamFromKey(key, "resourceUrl"),
				StorageKeyFactory.getParamFromKey(key, "httpStatus")
				);
	}
	
	public HttpMemberErrorKey(String nodeId, String trsUrl, String type, String resourceUrl, int httpStatus) {
		super(nodeId, trsUrl, type, resourceUrl);
		// Stored as text so that it matches the string form read back from a key; for example 404
		// becomes "404".
		this.httpStatus =  Integer.toString(httpStatus);
	}

	public HttpMemberErrorKey(String nodeId, String trsUrl, String type, String resourceUrl, String httpStatus) {
		super(nodeId, trsUrl, type, resourceUrl);
		this.httpStatus =  httpStatus;
	}
	
	public String getHttpStatus() {
		return httpStatus;
	}


	/**
	 * Creates a storage key.
	 * 
	 */
	public String toString() {
		// A LinkedHashMap keeps the parameters in this insertion order when StorageKeyFactory
		// builds the key.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("nodeId", getNodeId());
		params.put("trsUrl", getTrsUrl());
		params.put("errorType", getType());
		params.put("resourceUrl", getResourceUrl());
		params.put("httpStatus", getHttpStatus());
		return StorageKeyFactory.createStorageKey("membererror", params);
	}

	/**
	 * Delegates to fromKey_2, so the result is always an HttpMemberErrorKey.
	 */
	public static HttpMemberErrorKey fromKey(String key) {
		return fromKey_2(key);
	}

}
