/*
 * Adapts the OSLC Change Management vocabulary for the LQE meta model by handing fixed data to the
 * base extension class: namespace URI, display name, prefix, a block of RDF statements, an
 * identifier property and lists of hidden types and properties. The RDF block states which
 * properties belong to a change request, what each one points to, and the labels and inverse
 * properties used when a link is read from its target's side. Model updates pass unchanged to the
 * base class, so this class adds no update steps of its own. The hidden lists and the identifier
 * override decide which of the described properties and types stay visible.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Defines OSLC CM specific extensions to the LQE generated meta model
 * 
 */
public class OSLC_CMExtension extends AbstractLQEExtension {

	/**
	 * Matches the namespace that prefixes the cm URIs in getMetaProperties, getHiddenProperties
	 * and getHiddenTypes.
	 */
	@Override
	public String getOntologyURI() {
		return "http://open-services.net/ns/cm#"; //$NON-NLS-1$
	}
	
	@Override
	public String getOntologyName() {
		return "The OSLC Change Management(CM)"; //$NON-NLS-1$
	}
	
	/**
	 * Returns one string of RDF statements. Each line holds a subject, predicate and object, with
	 * URIs in angle brackets and literal objects such as labels in single quotes, and ends with a
	 * space, a dot and a newline. The dcterms identifier statements give that property a change
	 * request domain, an xsd:string range and the label 'Old Identifier'.
	 */
	@Override
	public String getMetaProperties() {
		// The first 21 statements make cm ChangeRequest the rdfs domain of each listed cm
		// property. The next 18 give ranges: 11 link properties point to types in the rm, qm and
		// scm namespaces, six flags such as approved and closed are xsd:boolean, and closeDate is
		// xsd:dateTime. affectedByDefect, affectsPlanItem and relatedChangeRequest get a domain
		// here but no range.
		String triples = "<http://open-services.net/ns/cm#affectedByDefect><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#affectsPlanItem><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#affectsRequirement><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#approved><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#closeDate><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#closed><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#fixed><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#implementsRequirement><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#inprogress><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedChangeRequest><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestScript><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#reviewed><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#tracksChangeSet><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#tracksRequirement><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#verified><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#testedByTestCase><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#affectsTestResult><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#blocksTestExecutionRecord><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#relatedTestExecutionRecord><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#relatedTestCase><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#relatedTestPlan><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#affectsRequirement><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> .\n"+ 
		 "<http://open-services.net/ns/cm#affectsTestResult><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestResult> .\n"+ 
		 "<http://open-services.net/ns/cm#blocksTestExecutionRecord><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestExecutionRecord> .\n"+ 
		 "<http://open-services.net/ns/cm#implementsRequirement><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestCase><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestCase> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestExecutionRecord><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestExecutionRecord> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestPlan><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestPlan> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestScript><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestScript> .\n"+ 
		 "<http://open-services.net/ns/cm#testedByTestCase><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestCase> .\n"+
		 "<http://open-services.net/ns/cm#tracksChangeSet><http://www.w3.org/2000/01/rdf-schema#range><http://jazz.net/ns/scm#ChangeSet> .\n"+ 
		 "<http://open-services.net/ns/cm#tracksRequirement><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> .\n"+ 
		 "<http://open-services.net/ns/cm#approved><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+ 
		 "<http://open-services.net/ns/cm#closed><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+ 
		 "<http://open-services.net/ns/cm#inprogress><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+ 
		 "<http://open-services.net/ns/cm#fixed><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+ 
		 "<http://open-services.net/ns/cm#reviewed><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+ 
		 "<http://open-services.net/ns/cm#verified><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#boolean> .\n"+
		 "<http://open-services.net/ns/cm#closeDate><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#dateTime> .\n"+ 
		 "<http://purl.org/dc/terms/identifier><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/cm#ChangeRequest> .\n"+ 
		 "<http://purl.org/dc/terms/identifier><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> .\n"+ 
		 "<http://purl.org/dc/terms/identifier><http://www.w3.org/2000/01/rdf-schema#label>'Old Identifier' .\n"+ 
		 "<http://open-services.net/ns/cm#affectsRequirement><http://open-services.net/ns/core#inverseLabel>'Affected By' .\n"+ 
		 "<http://open-services.net/ns/cm#affectsRequirement><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#affectedBy> .\n"+ 
		 "<http://open-services.net/ns/cm#implementsRequirement><http://open-services.net/ns/core#inverseLabel>'Implemented By' .\n"+ 
		 "<http://open-services.net/ns/cm#implementsRequirement><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#implementedBy> .\n"+ 
		 "<http://open-services.net/ns/cm#tracksRequirement><http://open-services.net/ns/core#inverseLabel>'Tracked By' .\n"+ 
		 "<http://open-services.net/ns/cm#tracksRequirement><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#trackedBy> .\n"+ 
		 "<http://open-services.net/ns/cm#affectsTestResult><http://open-services.net/ns/core#inverseLabel>'Affected By Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#affectsTestResult><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#affectedByChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#blocksTestExecutionRecord><http://open-services.net/ns/core#inverseLabel>'Blocked By Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#blocksTestExecutionRecord><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#blockedByChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestCase><http://open-services.net/ns/core#inverseLabel>'Related Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestCase><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#relatedChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestExecutionRecord><http://open-services.net/ns/core#inverseLabel>'Related Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestExecutionRecord><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#relatedChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#relatedTestPlan><http://open-services.net/ns/core#inverseLabel>'Related Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestPlan><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#relatedChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestScript><http://open-services.net/ns/core#inverseLabel>'Related Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#relatedTestScript><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#relatedChangeRequest> .\n"+
		 "<http://open-services.net/ns/cm#testedByTestCase><http://open-services.net/ns/core#inverseLabel>'Tests Change Request' .\n"+ 
		 "<http://open-services.net/ns/cm#testedByTestCase><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#testsChangeRequest> .\n"+ 
		 "<http://open-services.net/ns/cm#tracksChangeSet><http://open-services.net/ns/core#inverseLabel>'Associated Work Item' .\n"; 
		 // Ten link properties each get a pair of statements: an oslc inverseLabel naming the link
		 // as seen from its target, and a jrs inversePropertyDefinition naming the matching rm or
		 // qm property. For example, affectsRequirement pairs 'Affected By' with rm affectedBy.
		 // relatedTestCase, relatedTestExecutionRecord, relatedTestPlan and relatedTestScript all
		 // map to the same qm relatedChangeRequest. tracksChangeSet is the only link given an
		 // inverse label ('Associated Work Item') without an inverse property definition.
		 return triples;
		} 
	
	/**
	 * Overrides the base identifier with oslc shortId, typed xsd:string. The dcterms identifier,
	 * labelled 'Old Identifier' in getMetaProperties, is listed by getHiddenProperties.
	 */
	@Override
	protected MetaProperty getIdentifierProperty() {
		return super.createOwnerlessProperty(ResourceFactory.createProperty("http://open-services.net/ns/core#shortId"), "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-2$
	}
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		// Only delegates to the base class, so the behaviour is the same as having no override
		// here.
		super.updateProgrammatically(metaModels, service);
	}
	
	/**
	 * The type argument is ignored, so every type gets the same two hidden URIs. A new list is
	 * built on each call, so a caller that changes the returned list does not affect later calls.
	 */
	@Override
	public List<String> getHiddenProperties(IMetaType type) {
		List<String> result = new ArrayList<String>(2);
		// Hidden even though getMetaProperties gives it a domain, range and label;
		// getIdentifierProperty supplies oslc shortId as the identifier in its place.
		result.add("http://purl.org/dc/terms/identifier"); //$NON-NLS-1$
		// cm closed is given an xsd:boolean range in getMetaProperties but is still hidden for
		// every type.
		result.add("http://open-services.net/ns/cm#closed"); //$NON-NLS-1$
		return result;
	}
	
	@Override
	public List<String> getHiddenTypes() {
		// cm ChangeRequest is the domain of every cm property in getMetaProperties, yet the type
		// itself is listed as hidden. The list is fixed and does not depend on the model passed to
		// updates.
		List<String> result = new ArrayList<String>(1);
		result.add("http://open-services.net/ns/cm#ChangeRequest"); //$NON-NLS-1$
		return result;
	}
	
	@Override
	protected String getPrefix() {
		// Short prefix paired with the namespace returned by getOntologyURI.
		return "oslc_cm"; //$NON-NLS-1$
	}
}
