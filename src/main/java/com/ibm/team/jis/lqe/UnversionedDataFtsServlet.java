/*
 * Turns on full-text search for the unversioned SPARQL servlet by answering true to isFTSEnabled.
 */
package com.ibm.team.jis.lqe;

public class UnversionedDataFtsServlet extends UnversionedDataSparqlServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isFTSEnabled() {
        return true;
    }

}
