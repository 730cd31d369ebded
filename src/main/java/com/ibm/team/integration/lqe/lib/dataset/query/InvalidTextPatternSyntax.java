/*
 * A QueryParseException subtype that adds no fields or constructors of its own.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

public class InvalidTextPatternSyntax extends QueryParseException {

    private static final long serialVersionUID = 1L;

}
