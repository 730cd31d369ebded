/*
 * Records one metamodel computation run: a random id, a start time taken at construction, an end
 * time set by recordEnd, and one endpoint status per endpoint URL. getJson writes the run to JSON,
 * and the JSON constructor rebuilds it from that form. getJson leaves out the end time while it is
 * 0 and leaves out the endpoint array while no endpoint has been added. Equality and hash code use
 * only the id.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The status of the computation of a MetaModel.
 */
public class MetaModelComputationStatus {
	/**
	 * The constructor reads these keys and getJson writes them, so renaming one stops older JSON
	 * from loading.
	 */
	private static final String idProperty = "id";
	private static final String startTimeMillisProperty = "startTimeMillis";
	public static final String endTimeMillisProperty = "endTimeMillis";
	private static final String endpointCompletionStatusProperty = "endpointCompletionStatus";
	
	private String id;
	private long startTimeMillis;
	/**
	 * 0 means the run has not ended yet; getJson and getDurationMillis both rely on this value.
	 */
	private long endTimeMillis;
	
	/**
	 * Insertion order is kept, so the JSON array lists endpoints in the order they were added. A
	 * put with an existing URL replaces the earlier status but keeps its position.
	 */
	private Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUrl = new LinkedHashMap<String, EndpointComputationStatus>();

	public MetaModelComputationStatus() {
		startTimeMillis = System.currentTimeMillis();
		id = UUID.randomUUID().toString();
	}

	/**
	 * A missing id or start time throws IllegalArgumentException. A missing end time leaves it at
	 * 0, which means the run is unfinished. A value of the wrong JSON type fails its cast with
	 * ClassCastException.
	 */
	public MetaModelComputationStatus(JSONObject metaModelComputationStatus) {
		id = (String) metaModelComputationStatus.get(idProperty);
		if (id == null)
			throw new IllegalArgumentException("Missing " + idProperty + " json property");
		
		// The Number cast accepts any numeric JSON value, and longValue drops any fraction.
		Number startTime = (Number) metaModelComputationStatus.get(startTimeMillisProperty);
		if (startTime == null)
			throw new IllegalArgumentException("Missing " + startTimeMillisProperty + " json property");
		startTimeMillis = startTime.longValue();
		
		Number endTime = (Number) metaModelComputationStatus.get(endTimeMillisProperty);
		if (endTime != null)
			endTimeMillis = endTime.longValue();
		
		JSONArray endpointComputationsJson = (JSONArray) metaModelComputationStatus.get(endpointCompletionStatusProperty);
		if (endpointComputationsJson != null) {
			for (int index = 0; index < endpointComputationsJson.size(); index++) {
				EndpointComputationStatus computationStatus = new EndpointComputationStatus((JSONObject) endpointComputationsJson.get(index));
				// Entries are keyed by each status's own URL, so a later duplicate URL in the
				// array replaces an earlier one.
				endpointComputationStatusForEndpointUrl.put(computationStatus.getEndpointURL(), computationStatus);
			}
		}	
	}

	public void addMetamodelType(MetamodelType metamodelType) {
		EndpointComputationStatus endpointComputationStatus = metamodelType.getEndpointComputationStatus();
		endpointComputationStatusForEndpointUrl.put(endpointComputationStatus.getEndpointURL(), endpointComputationStatus);
	}


	/**
	 * A null URL or null status is ignored. getJson writes only the status, so after a JSON round
	 * trip the entry is keyed by the status's getEndpointURL rather than by endPointUrl.
	 */
	public void addEndPointComputationStatus(String endPointUrl, EndpointComputationStatus endpointComputationStatus) {
		if ((endpointComputationStatus != null) && (endPointUrl != null))
			endpointComputationStatusForEndpointUrl.put(endPointUrl, endpointComputationStatus);
	}

	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		json.put(idProperty, id);
		json.put(startTimeMillisProperty, startTimeMillis);
		if (endTimeMillis != 0)
			json.put(endTimeMillisProperty, endTimeMillis);
		
		if (!endpointComputationStatusForEndpointUrl.isEmpty()) {
			JSONArray endpointsJson = new JSONArray();
			for (EndpointComputationStatus endpointComputationStatus : endpointComputationStatusForEndpointUrl.values()) {
				endpointsJson.add(endpointComputationStatus.getJson());
			}
			json.put(endpointCompletionStatusProperty, endpointsJson);
		}
		
		return json;
	}
	
	public String getId(){
		return id;
	}
	
	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	/**
	 * @return the time when the refresh ended or 0 if it is still refreshing.
	 */
	public long getEndTimeMillis() {
		return endTimeMillis;
	}

	/**
	 * @return the duration of the current computation, even if it was not finished yet.
	 */
	public long getDurationMillis() {
		// Example: with start 1000 and no end, at 4000 the result is 3000; after recordEnd at 5000
		// it stays 4000.
		if (endTimeMillis == 0)
			return System.currentTimeMillis() - startTimeMillis;
		else
			return endTimeMillis - startTimeMillis;
	}

	public Map<String, EndpointComputationStatus>  getEndpointComputationStatuses() {
		// A read-only view that still shows later additions.
		return Collections.unmodifiableMap(endpointComputationStatusForEndpointUrl);
	}
	
	public EndpointComputationStatus getEndpointComputationStatus(
			String endpointURL) {
		if(endpointURL == null)
			return null;
		return endpointComputationStatusForEndpointUrl.get(endpointURL);
	}
	
	
	
	/**
	 * Adds up the size of every endpoint's query-error list.
	 */
	public int getNumberOfErrors() {
		int errorCount = 0;
		
		for (EndpointComputationStatus endpointStatus : Collections.synchronizedCollection(endpointComputationStatusForEndpointUrl.values())) {
			errorCount += endpointStatus.getQueryErrors().size();
		}
			
		return errorCount;
	}

	public void recordEnd() {
		// Each call overwrites the end time, so the last call wins.
		endTimeMillis = System.currentTimeMillis();
	}

	@Override
	public int hashCode() {
		// id is never null here: the default constructor sets a UUID and the JSON constructor
		// rejects a missing id.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MetaModelComputationStatus)
			return id.equals(((MetaModelComputationStatus) other).id);
		else
			return false;
	}
	
}
