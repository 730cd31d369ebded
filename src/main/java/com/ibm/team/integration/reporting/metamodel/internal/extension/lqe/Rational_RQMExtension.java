/*
 * Extends the meta-model for the jazz.net qm/rqm ontology under the "rqm" prefix. It contributes
 * inverse labels for three QM relationship properties as triple text, one statement per line. It
 * reports oslc shortId as an integer identifier and hides the Category type. It chooses hidden
 * properties per type URI. After the base update it adds a single-valued dc:relation attribute to
 * each type in this ontology's model and hides each of those types.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Rational_RQMExtension extends AbstractLQEExtension {

	@Override
	public String getOntologyURI() {
		return "http://jazz.net/ns/qm/rqm#";
	}

	@Override
	protected String getPrefix() {
		return "rqm";
	}	
	
	@Override
	public String getMetaProperties() {
		// Inverse labels for QM relationship properties
		String propertyTriples = 
			"<http://open-services.net/ns/qm#reportsOnTestPlan><http://open-services.net/ns/core#inverseLabel>'Reported By' .\n" +
			"<http://jazz.net/ns/qm/rqm#reportsOnTestSuite><http://open-services.net/ns/core#inverseLabel>'Reported By' .\n" +
			"<http://jazz.net/ns/qm/rqm#runsTestSuite><http://open-services.net/ns/core#inverseLabel>'Run By' .\n";
		return propertyTriples;
	}
	
	@Override
	protected MetaProperty getIdentifierProperty() {
		// Overrides the identifier property with oslc shortId, built by the ownerless-property
		// helper with an xsd:integer range.
		return createOwnerlessProperty(ResourceFactory.createProperty("http://open-services.net/ns/core#shortId"), "http://www.w3.org/2001/XMLSchema#integer");
	}	
	
	@Override
	public List<String> getHiddenTypes() {
		List<String> result = new ArrayList<String>(1);		
		result.add("http://jazz.net/ns/qm/rqm#Category");
		return result;
	}

	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {

		// Each branch compares the type URI by equality, so at most one type-specific branch runs.
		// Five common entries are then appended. For example, TestEnvironment gets 3 + 5 = 8
		// entries and Keyword gets 1 + 5 = 6, while an unlisted type gets only the five.
		List<String> result = new ArrayList<String>();
		if ( metaType.getURI().equals("http://jazz.net/ns/qm/rqm#Keyword")) {
			result.add("http://purl.org/dc/terms/created");
		} 
		else if ( metaType.getURI().equals("http://jazz.net/ns/qm/rqm#TestData") 
				  || metaType.getURI().equals("http://jazz.net/ns/qm/rqm#TestScriptStep")) {
			result.add("http://open-services.net/ns/core#shortId");
			result.add("http://purl.org/dc/terms/creator");
			result.add("http://purl.org/dc/terms/created");
			result.add("http://purl.org/dc/terms/contributor");
		}
		else if ( metaType.getURI().equals("http://jazz.net/ns/qm/rqm#TestEnvironment")) {		
			result.add("http://purl.org/dc/terms/creator");
			result.add("http://purl.org/dc/terms/created");
			result.add("http://purl.org/dc/terms/contributor");
		}
		else if ( metaType.getURI().equals("http://jazz.net/ns/qm/rqm#TestScriptStepResult")) {		
			result.add("http://open-services.net/ns/core#shortId");
			result.add("http://purl.org/dc/terms/creator");
		}
		// These five are added for every type, whichever branch ran or if none did; none of them
		// repeats a branch entry.
		result.add("http://purl.org/dc/terms/identifier");
		result.add("http://open-services.net/ns/qm#status");
		result.add("http://open-services.net/ns/core#shortTitle");
		result.add("http://purl.org/dc/terms/subject");
		result.add("http://jazz.net/ns/qm/rqm#verdict");
		
		return result;
	}
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService restService) {

		super.updateProgrammatically(metaModels, restService);		
		
		// Add a single-valued dc:relation attribute to every type and hide the type
		MetaProperty dcRelationProperty = createOwnerlessProperty(DCTerms.relation, "http://www.w3.org/2001/XMLSchema#anyURI");
		// One property object is built once and passed to every type's createProperty. It is an
		// attribute with an upper bound of 1, so it holds a single value.
		dcRelationProperty.setIsAttribute(true);
		dcRelationProperty.setUpperBound(1);
		// The base update has already run, so this loop sees the types as that update left them. A
		// missing map entry for this URI makes getTypes throw a NullPointerException.
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		for (IMetaType metaType: metaModel.getTypes()) {
			metaType.createProperty(dcRelationProperty, null);
			metaType.setHidden(true);
		}
	}
	
}
