/*
 * Signals that access to a query was refused, passing a message, a cause or both unchanged to the
 * QueryProviderException constructors.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

public class QueryAccessForbidden extends QueryProviderException {
    
    private static final long serialVersionUID = 1L;

    public QueryAccessForbidden(String message) {
        super(message);
    }

    public QueryAccessForbidden(Throwable cause) {
        super(cause);
    }

    public QueryAccessForbidden(String message, Throwable cause) {
        super(message, cause);
    }
}
