/*
 * Renders a query variable's name as its raw name prefixed with '?', the SPARQL variable syntax.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Sparql_Variable extends QB_Variable {

	public Sparql_Variable(QB_GlobalData data) {
		super(data);
	}
	
	@Override
	public String getVariableName() {
		return '?' + getRawName();
	}

}
