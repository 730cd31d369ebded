package com.ibm.team.integration.lqe.lib.usergroup;

import org.apache.wink.json4j.JSONObject;

/**
 * This object contains the searchable fields of a {@link UserQuery} 
 * 
 */
public class UserQuery
{
	/**
	 * Defaults: 20-second timeout and 100 results unless the setters change them.
	 */
	private static final int DEFAULT_SEARCH_TIMEOUT_SECS = 20;
	private static final int DEFAULT_SEARCH_MAX_RESULTS = 100;
	private String userPattern;
	private int maxResults;
	private int timeoutSecs = DEFAULT_SEARCH_TIMEOUT_SECS;
	

	/** Constructor 
	 */
	public UserQuery()
	{
		this.maxResults = DEFAULT_SEARCH_MAX_RESULTS;
	}
	
	public synchronized String getUserPattern()
	{
		return this.userPattern;
	}
	
	public synchronized void setUserPattern(String userPattern)
	{
		this.userPattern = userPattern;
	}
	
	public synchronized int getMaxResults()
	{
		return this.maxResults;
	}
	
	public synchronized void setMaxResults(int max)
	{
		this.maxResults = max;
	}

	public synchronized int getSearchTimeoutSecs()
	{
		return this.timeoutSecs;
	}
	
	public synchronized void setTimeoutSecs(int secs)
	{
		this.timeoutSecs = secs;
	}

	/**
	 * Create a UserQuery from json 
	 * 
	 * @param json 
	 * @return {@link UserQuery} - object created from json 
	 */
	public static UserQuery fromJson(JSONObject json)
	{
		// Only userPattern is read from JSON, defaulting to "" when absent; maxResults and the
		// timeout keep their defaults.
		UserQuery query = new UserQuery();
		query.userPattern = json.optString("userPattern", "");
		return query;
	}
	
}
