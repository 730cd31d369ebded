package com.ibm.team.integration.lqe.lib.dataset.query;

/**
 * Thrown when the text query input is not in valid format.
 */
public class InvalidTextQuerySyntax extends QueryParseException {
    /**
     * Adds no state of its own; only the type marks this parse failure.
     */
    private static final long serialVersionUID = 1L;
}
