package com.ibm.team.integration.lqe.lib.indexer;

/**
 * Represents an internal error experienced while fetching a resource.
 */
public interface IResourceError {

    /**
     * The identifier of the resource with an error response code, eg 404 or 500.
     * 
     * @return the URL of the resource
     */
    String getUrl();

    /**
     * Returns the status code for the error response.
     * 
     * @return an HTTP status code
     */
    Integer getStatusCode();
    
	public String getDescription();
	
	/**
	 * In BasicResourceError this is null until set and never null afterwards, because null is
	 * stored as 0.
	 */
	public Integer getErrorId();
	
	public Integer getAfterRetries();
	
	public Long getTimestamp();

}
