/*
 * Declares what a meta-model extension contribution supplies: its ontology URI and name, its
 * meta-types and meta-properties as strings, enumeration values, the types and per-type properties
 * to hide, prefix mappings, and a hook that updates the loaded meta-models through a REST service.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension;

import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.List;
import java.util.Map;

public interface IMetamodelExtensionDefinition {

	String getOntologyURI();
	
	String getMetaTypes();
	
	String getMetaProperties();
	
	String getOntologyName();
	
	List<EnumerationValue> getListOfPossibleValues();
	
	void updateProgrammatically(Map<String,IMetaModel> metaModels, BaseRestService restService);
	
	List<String> getHiddenTypes();
	
	List<String> getHiddenProperties(IMetaType type);
	
	void setUpPrefix(Map<String,String> shortNamesToPrefix, Map<String,String> uriToPrefix );
}
