/*
 * Shared RDF vocabulary constants: Jena Property objects built once through ResourceFactory, plus
 * the namespace and predicate strings some of them are derived from.
 */
package com.ibm.team.integration.lqe.lib.model.util;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class ModelConstants {

	// Property uris
	public static final Property RDF_TYPE = ResourceFactory.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"); //$NON-NLS-1$

	public static final String LQENS = "http://jazz.net/ns/lqe#"; //$NON-NLS-1$

	public static final String TRS_RESOURCE_ETAG_LOCALNAME = "eTag"; //$NON-NLS-1$

	/**
	 * Built from LQENS plus the local name, so changing either constant changes this property's
	 * URI.
	 */
	public static final Property TRS_ETAG_PROPERTY = ResourceFactory.createProperty(LQENS, TRS_RESOURCE_ETAG_LOCALNAME);

	public static final Property TRS_PROVIDER_PROPERTY = ResourceFactory.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"); //$NON-NLS-1$

	public static final Property LQE_VERSION_PROPERTY = ResourceFactory.createProperty(LQENS, "version"); //$NON-NLS-1$

	/**
	 * Kept as a plain string, not a Property like the other predicates here.
	 */
	public static final String PRED_OSLC_CONFIG_SELECTS = "http://open-services.net/ns/config#selects"; //$NON-NLS-1$
}
