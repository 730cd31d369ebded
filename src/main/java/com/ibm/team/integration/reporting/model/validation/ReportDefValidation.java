/*
 * Adds report-definition rules on top of the shape-based validation in its base class. Each
 * instance is checked by the base rules and then by two extra rules, and it is valid only if all
 * of them pass. The report definition resource is found once in the model, and rule failures are
 * added as errors to the shared validation result.
 */
package com.ibm.team.integration.reporting.model.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

public class ReportDefValidation extends ReportValidationBasic {

	public ReportDefValidation(Model model) {
		super(model);
	}

	public ReportDefValidation(Model model, String resourceShapeFileUrl) {
		super(model, resourceShapeFileUrl);
	}

	
	/**
	 * Field initializers run after the super constructor returns, so the model is already set when
	 * the report definition subject is looked up.
	 */
	private final Resource repdefRes = FileUtils.getSubject(getModel(), SparqlReporting.ReportDefinition);
	protected Resource getRepdefRes() {
		return repdefRes;
	}

	@Override
	protected boolean validateShapeInstance(Resource instance, Resource shape) {
		// All three checks run before their results are combined, so every rule records its
		// messages even when an earlier one has already failed.
		boolean baseValid = super.validateShapeInstance(instance, shape);
		boolean ruleOneValid = checkRule_1(instance);
		boolean ruleTwoValid = checkRule_2(instance);
		
		if (!baseValid || !ruleOneValid || !ruleTwoValid)
			return false;
		else
		return true;
	}

	
	private boolean checkRule_1(Resource reportdataitem) {
		return true;  
	}
	/**
	 * Rule: for property sgs:dataItemPosition exact one exists
	 * Desc: data item may be referenced by either column or facet
	 */
	private boolean checkExactlyOneDataItemPosition(Resource reportdataitem) {
		
		StmtIterator iter = getModel().listStatements(reportdataitem,
				SparqlReporting.dataItemPosition, (RDFNode) null);

		int count = 0;
		while (iter.hasNext()) {
			iter.next();
			count++;
		}

		if (count==0) {
			String[] args = {reportdataitem.getLocalName(), SparqlReporting.dataItemPosition.toString()};
			String message = SGSMessages.getString("ValidationErrorMissingValue", args);
			getValidateResult().addError(message);
		}
		
		if (count == 1) {
			return true;
		}
		
		return false;
	}

	/**
	 * Rule: for sgs:ReportDefinition either property sgs:reportQuery ( URL reference)
	 * or sgs:reportQueryName (string) must exist
	 */
	
	private boolean checkRule_2(Resource instance) {

		// This rule concerns only the report definition resource; every other instance passes it.
		if (!instance.equals(getRepdefRes())) {
			return true;
		}

		if (getRepdefRes().hasProperty(SparqlReporting.reportQuery)
				|| getRepdefRes().hasProperty(SparqlReporting.reportQueryName)) {
			return true;
		}

		String prop = SparqlReporting.reportQuery.toString() + " or "
				+ SparqlReporting.reportQueryName.toString();

		String[] args ={instance.getLocalName(), prop.toString()
		};
		// getString localizes the message for the request passed to validate when there is one,
		// and otherwise uses the default messages.
		String message = getString("ValidationErrorMissingValue", args);
		getValidateResult().addError(message);
		
		return false;
	}

}
