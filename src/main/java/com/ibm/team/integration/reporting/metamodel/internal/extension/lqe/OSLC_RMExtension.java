/*
 * Describes the OSLC Requirements Management vocabulary to the reporting metamodel by overriding
 * the hooks of AbstractLQEExtension. It supplies the ontology URI, display name and short prefix,
 * and a block of RDF statements that give properties domains, ranges, labels and inverse links. It
 * also returns lists of types and properties to hide. The two type URIs held in the constants are
 * the same ones named as domains and ranges in those statements and returned by getHiddenTypes.
 * Every method returns fixed data built on each call, and the class keeps no mutable state.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaType;

import java.util.ArrayList;
import java.util.List;

public class OSLC_RMExtension extends AbstractLQEExtension {
	
	
	/**
	 * The full type URI is the value of getOntologyURI followed by a local name; this constant and
	 * the next are the two entries getHiddenTypes returns.
	 */
	public final static String TypeUri_Requirement = "http://open-services.net/ns/rm#Requirement";
	public final static String TypeUri_RequirementCollection = "http://open-services.net/ns/rm#RequirementCollection";

	
	@Override
	public String getOntologyURI() {
		// Ends in '#', so appending a local name such as Requirement yields the type URIs in the
		// constants above; the rm property URIs in getMetaProperties share this namespace.
		return "http://open-services.net/ns/rm#";
	}

	@Override
	public String getOntologyName() {
		return "The OSLC Requirements Management(RM) Vocabulary";
	}

	@Override
	public String getMetaProperties() {
			// Statements are written as subject, predicate and object in angle brackets, with
			// single-quoted literals and a period terminator. They fall into groups: rdfs:domain
			// for the rm link properties, rdfs:range, rdfs:label, and the uses property. Next come
			// four attributes from the process, jrs, config and jazz rm namespaces, each typed as
			// xsd:string on both types. Last come oslc:inverseLabel and
			// jrs:inversePropertyDefinition pairs. Most link properties get a domain on both
			// Requirement and RequirementCollection, but validatedBy gets only Requirement and
			// validatedByTestPlan only RequirementCollection.
			String propertyTriples = 
							"<http://open-services.net/ns/rm#affectedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#affectedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#constrainedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#constrainedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#decomposedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#decomposedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#elaboratedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#elaboratedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#satisfiedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#satisfiedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#specifiedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#specifiedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#validatedBy><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> . "
					+"\n<http://open-services.net/ns/rm#validatedByTestPlan><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> . "

					+"<http://open-services.net/ns/rm#affectedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/cm#ChangeRequest> ."
					+"\n<http://open-services.net/ns/rm#constrainedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#constrainedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#decomposedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#decomposedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#elaboratedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#elaboratedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/cm#ChangeRequest> ."
					+"\n<http://open-services.net/ns/rm#satisfiedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#satisfiedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#specifiedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/core#Resource> ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/cm#ChangeRequest> ."
					+"\n<http://open-services.net/ns/rm#validatedBy><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestCase> . "
					+"\n<http://open-services.net/ns/rm#validatedByTestPlan><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/qm#TestPlan> . "
					
					+"\n<http://open-services.net/ns/rm#affectedBy><http://www.w3.org/2000/01/rdf-schema#label>'Affected By' ."
					+"\n<http://open-services.net/ns/rm#constrainedBy><http://www.w3.org/2000/01/rdf-schema#label>'Constrained By' ."
					+"\n<http://open-services.net/ns/rm#decomposedBy><http://www.w3.org/2000/01/rdf-schema#label>'Decomposed By' ."
					+"\n<http://open-services.net/ns/rm#elaboratedBy><http://www.w3.org/2000/01/rdf-schema#label>'Elaborated By' ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://www.w3.org/2000/01/rdf-schema#label>'Implemented By' ."
					+"\n<http://open-services.net/ns/rm#satisfiedBy><http://www.w3.org/2000/01/rdf-schema#label>'Satisfied By' ."
					+"\n<http://open-services.net/ns/rm#specifiedBy><http://www.w3.org/2000/01/rdf-schema#label>'Specified By' ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://www.w3.org/2000/01/rdf-schema#label>'Tracked By' ."
					+"\n<http://open-services.net/ns/rm#validatedBy><http://www.w3.org/2000/01/rdf-schema#label>'Validated By' ."
					+"\n<http://open-services.net/ns/rm#validatedByTestPlan><http://www.w3.org/2000/01/rdf-schema#label>'Validated By' ."

					+"\n<http://open-services.net/ns/rm#uses><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/rm#uses><http://www.w3.org/2000/01/rdf-schema#range><http://open-services.net/ns/rm#Requirement> ."
					+"\n<http://open-services.net/ns/rm#uses><http://www.w3.org/2000/01/rdf-schema#label>'Uses' ."
					
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."	
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> ."
					+"\n<http://jazz.net/ns/process#projectArea><http://www.w3.org/2000/01/rdf-schema#label>'Project Area' ."

					+"\n<http://jazz.net/ns/jrs#type><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."	
					+"\n<http://jazz.net/ns/jrs#type><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://jazz.net/ns/jrs#type><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> ."
					+"\n<http://jazz.net/ns/jrs#type><http://www.w3.org/2000/01/rdf-schema#label>'Type' ."

					+"\n<http://open-services.net/ns/config#component><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."	
					+"\n<http://open-services.net/ns/config#component><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://open-services.net/ns/config#component><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> ."
					+"\n<http://open-services.net/ns/config#component><http://www.w3.org/2000/01/rdf-schema#label>'Component' ."
					
					+"\n<http://jazz.net/ns/rm#primaryText><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#Requirement> ."	
					+"\n<http://jazz.net/ns/rm#primaryText><http://www.w3.org/2000/01/rdf-schema#domain><http://open-services.net/ns/rm#RequirementCollection> ."
					+"\n<http://jazz.net/ns/rm#primaryText><http://www.w3.org/2000/01/rdf-schema#range><http://www.w3.org/2001/XMLSchema#string> ."
					+"\n<http://jazz.net/ns/rm#primaryText><http://www.w3.org/2000/01/rdf-schema#label>'Primary Text' ."

					+"\n<http://open-services.net/ns/rm#affectedBy><http://open-services.net/ns/core#inverseLabel>'>Affects Requirement' ."
					+"\n<http://open-services.net/ns/rm#affectedBy><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#affectsRequirement> ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://open-services.net/ns/core#inverseLabel>'Implements Requirement' ."
					+"\n<http://open-services.net/ns/rm#implementedBy><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#implementsRequirement> ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://open-services.net/ns/core#inverseLabel>'Tracks Requirement' ."
					+"\n<http://open-services.net/ns/rm#trackedBy><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/cm#tracksRequirement> ."


					+"\n<http://open-services.net/ns/rm#validatedBy><http://open-services.net/ns/core#inverseLabel>'Validates' ."
					+"\n<http://open-services.net/ns/rm#validatedBy><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#validatesRequirement> ."
					+"\n<http://open-services.net/ns/rm#validatedBy><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/qm#validatesRequirementCollection> ."

					+"\n<http://open-services.net/ns/rm#elaborates><http://open-services.net/ns/core#inverseLabel>'Elaborated By' ."
					+"\n<http://open-services.net/ns/rm#elaborates><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#elaboratedBy> ."				
					+"\n<http://open-services.net/ns/rm#satisfies><http://open-services.net/ns/core#inverseLabel>'Satisfied By' ."
					+"\n<http://open-services.net/ns/rm#satisfies><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#satisfiedBy> ."
					+"\n<http://open-services.net/ns/rm#specifies><http://open-services.net/ns/core#inverseLabel>'Specified By' ."
					+"\n<http://open-services.net/ns/rm#specifies><http://jazz.net/ns/jrs#inversePropertyDefinition><http://open-services.net/ns/rm#specifiedBy> ."
					+"\n<http://open-services.net/ns/rm#uses><http://open-services.net/ns/core#inverseLabel>'Used By' .\n"

				  	;
									
					// Nothing is added conditionally, so every call returns the same text. Inverse
					// definitions tie this vocabulary to others. For example, rm#validatedBy lists
					// qm#validatesRequirement and qm#validatesRequirementCollection as inverses,
					// and the QM extension declares rm#validatedBy as the inverse of each of those
					// two.
					return propertyTriples;
	}

	@Override
	protected String getPrefix() {
		// Short prefix for the rm namespace, following the oslc_ pattern the QM extension also
		// uses with oslc_qm.
		return "oslc_rm";
	}
	


	@Override
	public List<String> getHiddenTypes() {
		// A new list is built on every call, sized for its two entries, so a caller that changes
		// the returned list does not affect later calls. Both RM types are returned whatever the
		// model holds.
		List<String> result = new ArrayList<String>(2);
		result.add(TypeUri_Requirement);
		result.add(TypeUri_RequirementCollection);
		return result;
	}


	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		// The metaType argument is not read, so every type receives the same three URIs: rm
		// satisfies, rm satisfiedBy and dcterms subject. satisfiedBy still gets domain, range and
		// label statements in getMetaProperties, because hiding is kept in this separate list.
		List<String> result = new ArrayList<String>(4);
		result.add("http://open-services.net/ns/rm#satisfies");
		result.add("http://open-services.net/ns/rm#satisfiedBy");
		result.add("http://purl.org/dc/terms/subject");
		return result;
	}
	
	

}
