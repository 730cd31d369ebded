package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.client.HttpResponseException;
import org.apache.http.util.TextUtils;

/**
 * Subclasses fix the status code and pass their message as the reason phrase, which getMessage
 * returns when it is not blank.
 */
public abstract class AbstractHttpResponseException extends HttpResponseException {
    private static final long serialVersionUID = 804581046692834606L;
    
    public AbstractHttpResponseException(int statusCode, String reasonPhrase) {
        super(statusCode, reasonPhrase);
    }
    
    /**
     * Returns the reason phrase, or the message of {@link HttpResponseException#getMessage()} if the reason phrase is
     * blank.
     */
    @Override
    public String getMessage() {
        String msg = super.getReasonPhrase();
        // A null, empty or whitespace-only reason phrase falls back to the message built by
        // HttpResponseException instead of a blank string.
        if (TextUtils.isBlank(msg)) {
            msg = super.getMessage();
        }
        return msg;
    }
}
