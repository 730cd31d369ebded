/*
 * Wraps a generic RDF ontology meta-model as an extension. The constructor takes the model's URI
 * and resolves its prefix from the common prefix table or, failing that, from the model's
 * metamodel type. After the base update, every type in the model is marked primary and hidden.
 * Only the scm ChangeSet type gets hidden properties; every other type gets an empty list.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common processing of RDF ontologies:
 *  - sets all types to primary
 *  - hides all types
 *
 */

public class RdfOntologyExtension extends AbstractLQEExtension {

	private String ontologyUri;
	private String ontologyPrefix;
	private MetaModel thisMetaModel;
	
	public RdfOntologyExtension(MetaModel metaModel) {
		this.ontologyUri = metaModel.getURI();
		Map<String,String> ontologyUriToPrefix = new HashMap<String, String>();
		Map<String,String> prefixToOntologyUri = new HashMap<String, String>();
		// Both maps start empty and are filled by addCommonPrefixes; only the URI-to-prefix
		// direction is read here.
		addCommonPrefixes(ontologyUriToPrefix, prefixToOntologyUri );
		this.ontologyPrefix = ontologyUriToPrefix.get(ontologyUri);

		// Fallback for URIs missing from the common table: the prefix is computed from the URL by
		// the model's metamodel type.
		if ( ontologyPrefix == null ) {
			this.ontologyPrefix = metaModel.getMetamodelType().computePrefixFromUrl(ontologyUri);
		}
		
		this.thisMetaModel = metaModel;
	}

	@Override
	public String getOntologyURI() {
		return this.ontologyUri;
	}

	@Override
	protected String getPrefix() {
		return ontologyPrefix;
	}
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService restService) {

		// The model is looked up before the base update; a missing entry for this URI makes
		// getTypes below throw a NullPointerException.
		IMetaModel metaModel = metaModels.get(getOntologyURI());		
		super.updateProgrammatically(metaModels, restService);
		
		for ( IMetaType type : metaModel.getTypes() ) {	
			type.setPrimary(true);
			type.setHidden(true);
		}

	}
	
	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		
		List<String> result = new ArrayList<String>();		
		// An exact URI match is required; for any other type a new empty list is returned.
		if ( metaType.getURI().equals("http://jazz.net/ns/scm#ChangeSet") ) {
			result.add("http://open-services.net/ns/core#shortTitle");
			result.add("http://purl.org/dc/terms/created");
			result.add("http://purl.org/dc/terms/description");
			result.add("http://purl.org/dc/terms/contributor");
			result.add("http://purl.org/dc/terms/subject");
		}
		return result;
	}	
}
