/*
 * Holds one resource fetch error as an IResourceError. The URL, status code and description are
 * fixed at construction. The error id, retry count and timestamp are set afterwards and stay null
 * until their setters run.
 */
package com.ibm.team.integration.lqe.lib.indexer;

public class BasicResourceError implements IResourceError {
    private final String url;

    private final Integer statusCode;

    private final String description;

    private Integer errorId;

    private Integer afterRetries;

    private Long timestamp;
    
    public BasicResourceError(String url, Integer statusCode, String description) {
        this.url = url;
        this.statusCode = statusCode;
        this.description = description;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Integer getStatusCode() {
        return statusCode;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Integer getErrorId() {
        return errorId;
    }

    /**
     * A null id is stored as 0, so once this setter has run, getErrorId never returns null.
     */
    public void setErrorId(Integer id) {
        if(id == null){
            this.errorId = 0;
        } else {
            this.errorId = id;
        }
    }

    @Override
    public Integer getAfterRetries() {
        return afterRetries;
    }

    /**
     * Follows the same null-to-0 rule as setErrorId; setTimestamp, by contrast, stores a null as
     * given.
     */
    public void setAfterRetries(Integer afterRetries) {
        if(afterRetries == null){
            this.afterRetries = 0;
        } else {
            this.afterRetries = afterRetries;
        }
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
