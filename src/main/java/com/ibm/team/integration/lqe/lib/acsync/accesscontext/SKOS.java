/*
 * Defines the one SKOS term the access context code needs, as a model-independent Jena property
 * built from the SKOS namespace string.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The terms of the SKOS vocabulary that access context lists use.
 */
public class SKOS {

	/**
	 * Terms are created by appending a local name, so the namespace keeps its trailing '#'.
	 */
	public static final String NS = "http://www.w3.org/2004/02/skos/core#"; //$NON-NLS-1$

	public static final Resource NAMESPACE = ResourceFactory.createResource(NS);

	/** A broader concept: the access context that contains this one. */
	public static final Property broader = ResourceFactory.createProperty(NS, "broader"); //$NON-NLS-1$
}
