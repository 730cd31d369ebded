/*
 * Interface fields are implicitly public static final; this defines the fts namespace and its
 * textMatch and endpoint properties, and textMatch is the IRI expected by FTS_QUERY_PATTERN.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public interface IFTSVocabulary
{
	static final String NS = "http://jazz.net/ns/fts#";
	static final String TEXT_MATCH_LOCALNAME = "textMatch";
	static final String ENDPOINT_LOCALNAME = "endpoint";
	static final Property TEXT_MATCH_PROPERTY = ResourceFactory.createProperty(NS, TEXT_MATCH_LOCALNAME);
	static final Property ENDPOINT_PROPERTY = ResourceFactory.createProperty(NS, ENDPOINT_LOCALNAME);
}
