package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

/**
 * Signals that the query service is unavailable.
 */
public class QueryServiceUnavailable extends QueryProviderException {
    
    /**
     * No constructors are declared, so only the no-argument form is available.
     */
    private static final long serialVersionUID = 1L;

}
