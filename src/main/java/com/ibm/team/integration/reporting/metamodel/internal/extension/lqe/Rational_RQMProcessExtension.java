/*
 * Extends the rqm process ontology meta-model under the "rqm_process" prefix. It gives each type
 * in that model a single-valued dc:title string attribute and then hides the whole model. It does
 * not call the superclass updateProgrammatically, so base processing is not applied in this
 * update.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;

import java.util.Map;

public class Rational_RQMProcessExtension extends AbstractLQEExtension {

	private static final String RDF_ONTOLOGY_URL = "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/";

	@Override
	public String getOntologyURI() {
		return RDF_ONTOLOGY_URL;
	}
	
	@Override
	protected String getPrefix() {
		return "rqm_process";
	}	
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService restService) {

		// Add a single-valued dc:title attribute to every process type
		MetaProperty dcTitleProperty = createOwnerlessProperty(DCTerms.title, "http://www.w3.org/2001/XMLSchema#string");
		// One shared property object, made by the ownerless helper, is handed to every type. The
		// upper bound of 1 makes the title single-valued.
		dcTitleProperty.setIsAttribute(true);
		dcTitleProperty.setUpperBound(1);
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		for (IMetaType metaType: metaModel.getTypes()) {
			metaType.createProperty(dcTitleProperty, null);
		}
			
		metaModel.setHidden(true);
	}	
}
