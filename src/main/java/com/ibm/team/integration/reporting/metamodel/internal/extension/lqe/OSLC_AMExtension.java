/*
 * Supplies fixed data for the OSLC Architecture Management vocabulary to the shared LQE extension
 * base class: its namespace URI, display name, short prefix and two type URIs to hide. Model
 * updates pass unchanged to the base class, so this class adds no update steps of its own.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Defines OSLC AM specific extensions to the LQE generated meta model
 * 
 */
public class OSLC_AMExtension extends AbstractLQEExtension {

	@Override
	public String getOntologyURI() {
		return "http://open-services.net/ns/am#"; //$NON-NLS-1$
	}
	
	@Override
	public String getOntologyName() {
		return "The OSLC Architecture Management(AM) Vocabulary"; //$NON-NLS-1$
	}
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		super.updateProgrammatically(metaModels, service);
	}
	
	@Override
	public List<String> getHiddenTypes() {
		// The starting capacity of 1 is only a size hint; the list grows to hold both hidden
		// types.
		List<String> result = new ArrayList<String>(1);
		result.add("http://open-services.net/ns/am#Resource"); //$NON-NLS-1$
		result.add("http://open-services.net/ns/am#LinkType"); //$NON-NLS-1$
		return result;
	}
	
	@Override
	protected String getPrefix() {
		return "oslc_am"; //$NON-NLS-1$
	}
}
