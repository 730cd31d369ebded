/*
 * Describes the OSLC Quality Management vocabulary to the reporting metamodel through the
 * AbstractLQEExtension hooks. These cover the namespace, name and prefix, a string of RDF
 * statements, the identifier property, hidden properties and a post-processing step.
 * getMetaProperties mainly supplies inverse labels and inverse property definitions that link qm
 * properties to cm and rm counterparts, plus a string-typed projectArea attribute on TestCase and
 * TestPlan. updateProgrammatically lets the base update run first, then gives each type in the qm
 * model a single-valued dcterms:relation attribute and marks the type hidden.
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

public class OSLC_RQMExtension extends AbstractLQEExtension {
	
	public static final String ONTOLOGY_URI = "http://open-services.net/ns/qm#"; //$NON-NLS-1$
	public static final String VALIDATES_REQUIREMENT = ONTOLOGY_URI + "validatesRequirement"; //$NON-NLS-1$
	
	@Override
	public String getOntologyURI() {
		return ONTOLOGY_URI;
	}

	@Override
	public String getOntologyName() {
		return "The OSLC Quality Management(QM)";
	}

	@Override
	public String getMetaProperties() {
			// Uses the same notation as the RM extension: angle-bracketed URIs, single-quoted
			// literals and a period terminator. Most qm properties get an oslc:inverseLabel plus
			// one jrs:inversePropertyDefinition. relatedChangeRequest names four cm inverses, one
			// for each test artifact kind. The group starting at executesTestScript carries labels
			// only.
			String propertyTriples = 
						"<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/qm#TestCase> ."
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/qm#TestPlan> ."
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> ."
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#label>'Project Area' ."

					+"\n<http://open-services.net/ns/qm#affectedByChangeRequest><http://open-services.net/ns/core#inverseLabel>'Affects Test Result' ."
					+"\n<http://open-services.net/ns/qm#affectedByChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#affectsTestResult> ."
					+"\n<http://open-services.net/ns/qm#blockedByChangeRequest><http://open-services.net/ns/core#inverseLabel>'Blocks TER' ."
					+"\n<http://open-services.net/ns/qm#blockedByChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#blocksTestExecutionRecord> ."
					+"\n<http://open-services.net/ns/qm#relatedChangeRequest><http://open-services.net/ns/core#inverseLabel>'Related Test Artifact' ."
					+"\n<http://open-services.net/ns/qm#relatedChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#relatedTestCase> ."
					+"\n<http://open-services.net/ns/qm#relatedChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#relatedTestExecutionRecord> ."
					+"\n<http://open-services.net/ns/qm#relatedChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#relatedTestPlan> ."
					+"\n<http://open-services.net/ns/qm#relatedChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#relatedTestScript> ."
					+"\n<http://open-services.net/ns/qm#testsChangeRequest><http://open-services.net/ns/core#inverseLabel>'Tested By Test Case' ."
					+"\n<http://open-services.net/ns/qm#testsChangeRequest><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#testedByTestCase> ."
					+"\n<http://open-services.net/ns/qm#validatesRequirement><http://open-services.net/ns/core#inverseLabel>'Validated By' ."
					+"\n<http://open-services.net/ns/qm#validatesRequirement><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#validatedBy> ."
					+"\n<http://open-services.net/ns/qm#validatesRequirementCollection><http://open-services.net/ns/core#inverseLabel>'xxx' ."
					+"\n<http://open-services.net/ns/qm#validatesRequirementCollection><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#validatedBy> ."

					+"\n<http://open-services.net/ns/qm#executesTestScript><http://open-services.net/ns/core#inverseLabel>'Executed By' ."
					+"\n<http://open-services.net/ns/qm#reportsOnTestCase><http://open-services.net/ns/core#inverseLabel>'Reported By' ."
					+"\n<http://open-services.net/ns/qm#reportsOnTestPlan><http://open-services.net/ns/core#inverseLabel>'Reported By' ."			
					+"\n<http://open-services.net/ns/qm#runsTestCase><http://open-services.net/ns/core#inverseLabel>'Run By' ."
					+"\n<http://open-services.net/ns/qm#usesTestCase><http://open-services.net/ns/core#inverseLabel>'Used By' ."
					+"\n<http://open-services.net/ns/qm#usesTestScript><http://open-services.net/ns/core#inverseLabel>'Used By' ."
					+"\n<http://jazz.net/ns/qm/rqm#runsTestScript><http://open-services.net/ns/core#inverseLabel>'Run By' ."
					+"\n<http://jazz.net/ns/qm/rqm#hasChildPlan><http://open-services.net/ns/core#inverseLabel>'Parent Plan' .\n"

				  	;
									
					return propertyTriples;
	}
	
	/**
	 * The range is xsd:integer, so the identifier is typed as a number. Like the relation
	 * attribute below, it is built by the base helper createOwnerlessProperty.
	 */
	@Override
	protected MetaProperty getIdentifierProperty() {
		// QM identifies artifacts by oslc:shortId rather than dcterms:identifier
		return createOwnerlessProperty(ResourceFactory.createProperty ("http://open-services.net/ns/core#shortId"),"http://www.w3.org/2001/XMLSchema#integer");
	}

	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels,
			BaseRestService service) {

		// Runs before the additions below, so the loop works on the types as they stand after the
		// base update.
		super.updateProgrammatically(metaModels, service);
		
		// Add a single-valued dc:relation attribute to every QM type and hide the type
		MetaProperty relationProperty = createOwnerlessProperty(DCTerms.relation, "http://www.w3.org/2001/XMLSchema#anyURI");
		// As an attribute with an upper bound of 1, the relation holds at most one anyURI value
		// per artifact. This single MetaProperty instance is then passed to every type in the
		// loop.
		relationProperty.setIsAttribute(true);
		relationProperty.setUpperBound(1);
		
		// Looks up the qm model by this extension's own ontology URI. The map must contain that
		// key, because getTypes is called on the result without a null check.
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		// Every type in the model receives the relation property and is hidden, so no qm type
		// stays visible after this step. A model with no types is left unchanged.
		for(IMetaType metaType : metaModel.getTypes()) {
			metaType.createProperty(relationProperty, null);
			metaType.setHidden(true);
		}
	}
	
	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		// Returns the same five URIs for every type, because metaType is not read. dcterms
		// identifier is hidden since getIdentifierProperty uses oslc:shortId; the other four are
		// qm status, oslc shortTitle, dcterms subject and the rqm verdict.
		List<String> result = new ArrayList<String>(6);
		result.add("http://purl.org/dc/terms/identifier");
		result.add("http://open-services.net/ns/qm#status");
		result.add("http://open-services.net/ns/core#shortTitle");
		result.add("http://purl.org/dc/terms/subject");
		result.add("http://jazz.net/ns/qm/rqm#verdict");
		return result;
	}

	@Override
	protected String getPrefix() {
		// Short prefix for the qm namespace, parallel to oslc_rm in the RM extension.
		return "oslc_qm";
	}
}
