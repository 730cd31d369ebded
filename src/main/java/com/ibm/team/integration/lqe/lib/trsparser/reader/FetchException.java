/*
 * Checked exception for a failed fetch, carrying the cause, the URL reported for the failure and
 * how many retries were made before giving up.
 */
package com.ibm.team.integration.lqe.lib.trsparser.reader;

public class FetchException extends Exception {

    private static final long serialVersionUID = -3736791888559609991L;
    
    private final String _url;
    private final int _afterRetries;
    
    public FetchException(String url, Integer afterRetries, Throwable cause) {
        super(cause);
        _url = url;
        // A null retry count is stored as 0, so the getter never has to handle null.
        if (afterRetries != null) {
            _afterRetries = afterRetries;
        } else {
            _afterRetries = 0;
        }
    }
    
    public String getUrl() {
        return _url;
    }

    public int getAfterRetries() {
        return _afterRetries;
    }
    
}
