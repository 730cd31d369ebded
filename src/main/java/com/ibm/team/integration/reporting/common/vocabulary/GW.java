/*
 * Holds the namespace URI of the gateway RDF vocabulary; getURI returns the same constant as NS.
 */
package com.ibm.team.integration.reporting.common.vocabulary;

/**
 * The application's own RDF vocabulary (gateway resources such as lists, owners and errors); the same namespace as model.vocabulary.GW.
 */
public class GW {

	/** The namespace of the vocabulary. */
	public static final String NS = "http://jazz.net/ns/reporting/gateway#"; //$NON-NLS-1$

	public static String getURI() {
		return NS;
	}
}
