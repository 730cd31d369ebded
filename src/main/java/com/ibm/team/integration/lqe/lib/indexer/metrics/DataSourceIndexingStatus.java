/*
 * Holds a data source's indexing status as an immutable value and turns any
 * IDataSourceIndexingStatus into a JSON object. The constructor checks the status string against
 * six accepted values. On a mismatch it only logs a warning and keeps whatever was passed.
 * Required actions are stored as enum values and exposed as their names, which toJson writes out
 * as a JSON array.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DataSourceIndexingStatus implements IDataSourceIndexingStatus {

	private static final Log logger = LogFactory.getLog(DataSourceIndexingStatus.class);

	public static final String STATUS = "status"; //$NON-NLS-1$
	public static final String TITLE = "title"; //$NON-NLS-1$
	public static final String DETAILS = "details"; //$NON-NLS-1$
	public static final String REQUIRED_ACTIONS = "requiredActions"; //$NON-NLS-1$

	private final String status;
	private final String title;
	private final String details;
	private final List<Action> requiredActions;

	public DataSourceIndexingStatus(String status, String title, String details, Action[] requiredActions) {

		// Accepted values are failed, INPROGRESS, success, warnings, SCHEDULED and unknown,
		// compared case-sensitively; a null status also fails every check and is logged.
		if (!"failed".equals(status) && !"INPROGRESS".equals(status) && !"success".equals(status) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			&& !"warnings".equals(status) && !"SCHEDULED".equals(status) && !"unknown".equals(status)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			logger
				.warn("Invalid status assigned to data source. Must be one of [STATUS_FAILED, STATUS_INPROGRESS, STATUS_SUCCESS, STATUS_WARNINGS, STATUS_SCHEDULED]"); //$NON-NLS-1$
		}

		this.status = status;
		this.title = title;
		this.details = details;
		// A null array becomes an empty list; otherwise Arrays.asList gives a fixed-size list view
		// over the caller's array rather than a separate copy.
		this.requiredActions = requiredActions == null ? new ArrayList<Action>() : Arrays.asList(requiredActions);
	}

	public String getStatus() {
		return status.toString();
	}

	public String getTitle() {
		return title;
	}

	public String getDetails() {
		return details;
	}

	public List<String> getRequiredActions() {
		// Builds a new list on every call holding each action's enum name, for example [REINDEX,
		// CLEANUP]; with no actions the list is empty.
		List<String> stringActions = null;
		if (requiredActions != null) {
			stringActions = new ArrayList<String>();
			for (Action action : requiredActions) {
				stringActions.add(action.toString());
			}
			return stringActions;
		}
		return stringActions;
	}

	/**
	 * A null status yields an empty object; otherwise all four keys are written, and
	 * requiredActions is always an array, empty when the list is null or empty, while a
	 * JSONException surfaces as IllegalArgumentException.
	 */
	public static JSONObject toJson(IDataSourceIndexingStatus status) {
		JSONObject json = new JSONObject();

		if (status != null) {
			try {
				json.put(TITLE, status.getTitle());
				json.put(DETAILS, status.getDetails());
				json.put(STATUS, status.getStatus());

				JSONArray ra = new JSONArray();
				List<String> raList = status.getRequiredActions();
				if (raList != null && raList.size() > 0) {
					ra.addAll(raList);
				}
				json.put(REQUIRED_ACTIONS, ra);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return json;
	}

}
