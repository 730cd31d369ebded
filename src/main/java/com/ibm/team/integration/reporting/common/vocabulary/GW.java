package com.ibm.team.integration.reporting.common.vocabulary;

/**
 * The application's own RDF vocabulary (gateway resources such as lists, owners and errors).
 */
public class GW {

	/** The namespace of the vocabulary. */
	public static final String NS = "http://jazz.net/ns/reporting/sparqlgateway#"; //$NON-NLS-1$

	public static String getURI() {
		return NS;
	}
}
