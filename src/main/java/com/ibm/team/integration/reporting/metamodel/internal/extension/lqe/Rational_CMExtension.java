/*
 * Supplies only a namespace URI, a display name and a prefix to the shared extension base; meta
 * types, properties and hidden types are whatever that base provides. This URI ends in a slash
 * rather than a hash.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

/**
 * Defines the Rational Team Concert change management specific extensions to the LQE generated
 * meta model: its ontology name and prefix. Its work item type is the super type of the RTC
 * shape types (see AbstractLQEExtension.updateProgrammatically).
 */
public class Rational_CMExtension extends AbstractLQEExtension {

	@Override
	public String getOntologyURI() {
		return "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$
	}

	@Override
	public String getOntologyName() {
		return "Rational Team Concert Change Management"; //$NON-NLS-1$
	}

	@Override
	protected String getPrefix() {
		return "rtc_cm"; //$NON-NLS-1$
	}
}
