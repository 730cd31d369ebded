/*
 * A GremlinServlet that reports the fixed "lqe.configScope.unversioned" key as its global config
 * scope, the same key UnversionedDataSparqlServlet uses.
 */
package com.ibm.team.jis.lqe;

import javax.servlet.http.HttpServletRequest;

public class UnversionedGremlinServlet extends GremlinServlet {

    private static final long serialVersionUID = -8959605045936620018L;

    @Override
    protected String getGlobalConfigScope(HttpServletRequest request) {
        return "lqe.configScope.unversioned";
    }

}
