/*
 * Supplies the meta-model extension for the jazz.net rm ontology under the "rrc" prefix. It hides
 * three diagram and storyboard types, and it hides the dc:terms subject property on every type. It
 * contributes no extra property or type triples. It hides the whole model after the base update
 * has run.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Rational_RMExtension extends AbstractLQEExtension {

	
	@Override
	public String getOntologyURI() {
		return "http://jazz.net/ns/rm#";
	}

	@Override
	protected String getPrefix() {
		return "rrc";
	}	
	
	@Override
	public List<String> getHiddenTypes() {
		List<String> result = new ArrayList<String>();		
		result.add("http://jazz.net/ns/rm#BusinessProcessDiagram");
		result.add("http://jazz.net/ns/rm#StoryBoard");
		result.add("http://jazz.net/ns/rm#UseCaseDiagram");
		return result;
	}	
	
	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		List<String> result = new ArrayList<String>(1);
		result.add("http://purl.org/dc/terms/subject");
		return result;
	}

	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService restService) {

	    // The model is fetched before the base update runs. If the map has no entry for this
	    // ontology URI, metaModel is null and the setHidden call below throws a
	    // NullPointerException.
	    IMetaModel metaModel = metaModels.get(getOntologyURI());
		super.updateProgrammatically(metaModels, restService);
	    
	    metaModel.setHidden(true);

	}


	@Override
	public String getMetaProperties() {
		return null;  
	}

	@Override
	public String getMetaTypes() {
		return null;
	}

}
