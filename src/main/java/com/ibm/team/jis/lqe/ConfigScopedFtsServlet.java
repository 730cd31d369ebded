/*
 * The config-scoped SPARQL servlet, with full-text search switched on.
 */
package com.ibm.team.jis.lqe;

public class ConfigScopedFtsServlet extends ConfigScopedSparqlServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isFTSEnabled() {
		return true;
	}
}
