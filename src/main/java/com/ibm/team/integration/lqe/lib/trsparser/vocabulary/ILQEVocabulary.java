/*
 * Names the LQE namespace terms for query service endpoints, diagnostics, access context lists,
 * title, type and version. Each term appears first as a URI string and then as a Jena Property or
 * Resource built from that string. Interface fields are implicitly public static final, so the
 * explicit modifiers on a few lines change nothing.
 */
package com.ibm.team.integration.lqe.lib.trsparser.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public interface ILQEVocabulary {

	String NS = "http://jazz.net/ns/lqe#";

	// properties
	String ACCESS_CONTEXT_LIST = NS + "accessContextList";
	String DIAGNOSTIC = NS + "diagnostic";
	String FTS_ENDPOINT = NS + "ftsEndpoint";
	String SHAPE_ENDPOINT = NS + "shapeEndpoint";
	String HISTORY_ENDPOINT = NS + "historyEndpoint";
	String VARIABLE_CONFIG_HISTORY_ENDPOINT = NS + "variableConfigHistoryEndpoint";
	String UNVERSIONED_SPARQL_ENDPOINT = NS + "unversionedSparqlEndpoint";
	String UNVERSIONED_FTS_ENDPOINT = NS + "unversionedFtsEndpoint";
	String VARIABLE_CONFIG_SPARQL_ENDPOINT = NS + "variableConfigSparqlEndpoint";
	String VARIABLE_CONFIG_FTS_ENDPOINT = NS + "variableConfigFtsEndpoint";
	String GREMLIN_ENDPOINT = NS + "gremlinEndpoint";
	/**
	 * This term has a capitalised local name and is turned into a Resource rather than a Property
	 * below.
	 */
	String UNVERSIONED_SCOPE = NS + "UnversionedScope";
	String VARIABLE_CONFIG_SHAPE_ENDPOINT = NS + "variableConfigShapeEndpoint";
	/**
	 * TYPE, TITLE and VERSION live in the LQE namespace, so they do not match rdf:type or any
	 * other vocabulary's title or version term in a model.
	 */
	String TYPE = NS + "type";
	String TITLE = NS + "title";
	String VERSION = NS + "version";

	// properties
	Property ACCESS_CONTEXT_LIST_PROPERTY = ResourceFactory.createProperty(ACCESS_CONTEXT_LIST);
	Property DIAGNOSTC_PROPERTY = ResourceFactory.createProperty(DIAGNOSTIC);
	Property FTS_ENDPOINT_PROPERTY = ResourceFactory.createProperty(FTS_ENDPOINT);
	Property SHAPE_ENDPOINT_PROPERTY = ResourceFactory.createProperty(SHAPE_ENDPOINT);
	Property HISTORY_ENDPOINT_PROPERTY = ResourceFactory.createProperty(HISTORY_ENDPOINT);
	Property VARIABLE_CONFIG_HISTORY_ENDPOINT_PROPERTY = ResourceFactory.createProperty(VARIABLE_CONFIG_HISTORY_ENDPOINT);
	Property UNVERSIONED_SPARQL_ENDPOINT_PROPERTY = ResourceFactory.createProperty(UNVERSIONED_SPARQL_ENDPOINT);
	Property UNVERSIONED_FTS_ENDPOINT_PROPERTY = ResourceFactory.createProperty(UNVERSIONED_FTS_ENDPOINT);
	Property VARIABLE_CONFIG_SPARQL_ENDPOINT_PROPERTY = ResourceFactory.createProperty(VARIABLE_CONFIG_SPARQL_ENDPOINT);
	Property VARIABLE_CONFIG_FTS_ENDPOINT_PROPERTY = ResourceFactory.createProperty(VARIABLE_CONFIG_FTS_ENDPOINT);
	Property GREMLIN_ENDPOINT_PROPERTY = ResourceFactory.createProperty(GREMLIN_ENDPOINT);
	/**
	 * This is the only constant here created as a Resource, so it fits as a subject or object
	 * value rather than as a predicate.
	 */
	public static final Resource UNVERSIONED_SCOPE_INDIVIDUAL = ResourceFactory.createResource(UNVERSIONED_SCOPE);

	public Property VARIABLE_CONFIG_SHAPE_ENDPOINT_PROPERTY = ResourceFactory.createProperty(VARIABLE_CONFIG_SHAPE_ENDPOINT);
	Property TYPE_PROPERTY = ResourceFactory.createProperty(TYPE);
	Property TITLE_PROPERTY = ResourceFactory.createProperty(TITLE);
	Property VERSION_PROPERTY = ResourceFactory.createProperty(VERSION);
}
