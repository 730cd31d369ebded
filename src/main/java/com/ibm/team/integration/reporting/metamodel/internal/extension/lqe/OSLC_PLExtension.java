/*
 * Names the planning vocabulary for the shared extension base, with its namespace URI, display
 * name and the prefix oslc_pl; everything else is inherited.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

/**
 * Defines OSLC Planning (PL) specific extensions to the LQE generated meta model: its ontology
 * name and prefix.
 */
public class OSLC_PLExtension extends AbstractLQEExtension {

	@Override
	public String getOntologyURI() {
		return "http://open-services.net/ns/pl#"; //$NON-NLS-1$
	}

	@Override
	public String getOntologyName() {
		return "The OSLC Planning(PL) Vocabulary"; //$NON-NLS-1$
	}

	@Override
	protected String getPrefix() {
		return "oslc_pl"; //$NON-NLS-1$
	}
}
