package com.ibm.team.integration.reporting.model.beans;

import com.ibm.team.json.JSONObject;

import java.util.UUID;

/**
 * Bean describing an error that occurred when a client attempted to run a query
 * registered on the server side.
 */
public class QueryError {

	/** JSON property for the unique ID of the instance */
	private static final String idProperty = "id"; //$NON-NLS-1$
	/**
	 * JSON property for the time in milliseconds since January 1, 1970 when the
	 * error occurred
	 */
	private static final String timeProperty = "time"; //$NON-NLS-1$

	/** JSON property for the name of the query whose execution failed */
	private static final String queryNameProperty = "queryName"; //$NON-NLS-1$

	/**
	 * JSON property for the error message generated when the query's execution
	 * failed
	 */
	private static final String errorMessageProperty = "errorMessage"; //$NON-NLS-1$

	/** The unique ID for the instance */
	private final String id;

	/**
	 * The time in milliseconds since January 1, 1970 when the error occurred
	 */
	private final long time;

	/**
	 * The name of the query whose execution failed
	 */
	private final String queryName;

	/**
	 * The error message generated when the query's execution failed.
	 */
	private final String errorMessage;

	/**
	 * Constructs a description of an execution failure for the specified query
	 * at the current system time with the specified error message.
	 * 
	 * @param queryName
	 *            The name of the query whose execution failed. This may not be
	 *            <code>null</code>.
	 * @param errorMessage
	 *            The error message generated when the query's execution failed.
	 *            This may not be <code>null</code>.
	 */
	public QueryError(String queryName, String errorMessage) {

		/* Validate input */
		if (queryName == null) {
			// Both arguments are checked before any field is assigned, so no instance exists if
			// either is null.
			throw new NullPointerException("null queryName"); //$NON-NLS-1$
		} else if (errorMessage == null) {
			throw new NullPointerException("null errorMessage"); //$NON-NLS-1$
		}

		/* Initialize properties */
		this.id = UUID.randomUUID().toString();
		// Wall-clock time of construction. Identity comes from id, not from this value.
		this.time = System.currentTimeMillis();
		this.queryName = queryName;
		this.errorMessage = errorMessage;
	}

	/**
	 * Constructs a description for an instance represented by the specified
	 * JSON.
	 * 
	 * @param json
	 *            The JSON representing the instance. This may not be
	 *            <code>null</code> and must contain all necessary properties.
	 */
	public QueryError(JSONObject json) {

		/* Get id */
		this.id = (String) json.get(QueryError.idProperty);
		// A property of the wrong type fails earlier with ClassCastException from the cast, not
		// with this message.
		if (this.id == null) {
			throw new IllegalArgumentException(
					"Missing id JSON property"); //$NON-NLS-1$
		}

		/* Get the request time */
		Number timeValue = (Number) json.get(QueryError.timeProperty);
		if (timeValue == null) {
			throw new IllegalArgumentException(
					"Missing time JSON property"); //$NON-NLS-1$
		}
		// Any numeric type the JSON parser produced is accepted. longValue truncates a fractional
		// value, so 1500.7 becomes 1500.
		this.time = timeValue.longValue();

		/* Get the name of the query that failed to execute */
		this.queryName = (String) json.get(QueryError.queryNameProperty);
		if (this.queryName == null) {
			throw new IllegalArgumentException(
					"Missing queryName JSON property"); //$NON-NLS-1$
		}

		/* Get the error message generated when the query failed */
		this.errorMessage = (String) json
				.get(QueryError.errorMessageProperty);
		if (this.errorMessage == null) {
			throw new IllegalArgumentException(
					"Missing errorMessage JSON property"); //$NON-NLS-1$
		}
	}

	/**
	 * @return A JSON describing an instance.
	 */
	public JSONObject getJson() {

		/* Serialize all properties */
		JSONObject json = new JSONObject();
		json.put(QueryError.idProperty, this.id);
		// Written as a long, which the JSON constructor reads back through Number.
		json.put(QueryError.timeProperty, this.time);
		json.put(QueryError.queryNameProperty, this.queryName);
		json.put(QueryError.errorMessageProperty, this.errorMessage);

		return json;
	}

	/**
	 * @return The time in milliseconds since January 1, 1970 when the query
	 *         failed
	 */
	public long getTimeMillis() {
		return this.time;
	}

	/**
	 * @return The name of the query whose execution failed
	 */
	public String getQueryName() {
		return this.queryName;
	}

	/**
	 * @return The message generated when the query's execution failed
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only id. Two errors with the same query and message but different
		// ids are distinct, while a copy rebuilt from getJson equals its source.
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object other) {

		if (other instanceof QueryError) {
			return this.id.equals(((QueryError) other).id);
		}

		return false;
	}

	@Override
	public String toString() {
		// The id and time are left out.
		return this.getClass().getSimpleName() + '(' + this.queryName + ", " //$NON-NLS-1$
				+ this.errorMessage + ')';
	}
}
