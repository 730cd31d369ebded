/*
 * Adds one hidden internal type and its two properties to the meta model, written as lines of
 * subject, predicate and object, each statement ending in " .\n". getMetaTypes declares the type
 * with its label, getMetaProperties gives each property a domain, a range and a label, and
 * getHiddenTypes keeps the type out of what is offered to users.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines OSLC Core specific extensions to the LQE generated meta model: the report builder's
 * internal type, which holds the properties that the other extensions copy onto their types
 * (the version skew column and the description of the component property).
 */
public class OSLC_CoreExtension extends AbstractLQEExtension {

	/**
	 * Public so other code can refer to the internal type; the value must match the subject in
	 * getMetaTypes and the domain in getMetaProperties, or the properties attach to a different
	 * type.
	 */
	public static final String TypeUri_RbInternalType = "http://open-services.net/ns/core#RbInternalType"; //$NON-NLS-1$

	@Override
	public String getOntologyURI() {
		return "http://open-services.net/ns/core#"; //$NON-NLS-1$
	}

	@Override
	public String getOntologyName() {
		return "The OSLC Core Vocabulary"; //$NON-NLS-1$
	}

	@Override
	public String getMetaTypes() {
		// A single statement whose label is a single-quoted literal, the same form the property
		// labels use.
		return "<http://open-services.net/ns/core#RbInternalType><http://www.w3.org/2000/01/rdf-schema#label>'Report Builder Internal Type' .\n"; //$NON-NLS-1$
	}

	@Override
	public String getMetaProperties() {
		// The properties of the internal type: jrs:versionSkew counts the versions of a resource,
		// jrs:component carries the component property's descriptions.
		return "<http://jazz.net/ns/jrs#versionSkew><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/core#RbInternalType> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/jrs#versionSkew><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#integer> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/jrs#versionSkew><http://www.w3.org/2000/01/rdf-schema#label>'Version Skew' .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/jrs#component><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/core#RbInternalType> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/jrs#component><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/config#Component> .\n" //$NON-NLS-1$
				+ "<http://jazz.net/ns/jrs#component><http://www.w3.org/2000/01/rdf-schema#label>'Component' .\n"; //$NON-NLS-1$
	}

	/**
	 * The internal type only carries properties for other types; it is never offered itself.
	 */
	@Override
	public List<String> getHiddenTypes() {
		// A new list on each call, so a caller may change it without affecting later calls;
		// capacity 1 fits the single entry.
		List<String> result = new ArrayList<String>(1);
		result.add(TypeUri_RbInternalType);
		return result;
	}

	@Override
	protected String getPrefix() {
		return "oslc"; //$NON-NLS-1$
	}
}
