/*
 * Emits a two-branch UNION for an external URI. The first branch matches values that are
 * owl:sameAs the URI. The second branch binds the URI itself to the same variable, so the variable
 * is bound to the URI even when no sameAs triple exists.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.text.MessageFormat;

public class Sparql_ExternalUri extends QB_ExternalUri {

	private static final String External_Uri_Query_Format =  "{0} owl:sameAs {1}.";

	public Sparql_ExternalUri(QB_GlobalData globalData) {
		super(globalData);
	}
	
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_Variable predicateVar = getPredicateListVar();
		// Angle brackets turn the raw URI text into a SPARQL IRI reference.
		String externalUri = "<" + getExternalUri() + '>';

		// MessageFormat inserts the variable's string form. For ?p and <u>, the output is { ?p
		// owl:sameAs <u>. } UNION { BIND(<u> as ?p) }.
		String sparqlQuery = MessageFormat.format(External_Uri_Query_Format, predicateVar, externalUri);
	    String sparqlBind = MessageFormat.format(Sparql_Constants.BIND_ONE_VALUE, externalUri, predicateVar);
	    
	    appendNewline(query, indent);
	    query.append(Sparql_Constants.SECTION_START);
	    appendNewline(query, indent+1);
	    query.append(sparqlQuery);
	    appendNewline(query, indent);
	    query.append(Sparql_Constants.SECTION_UNION);
	    appendNewline(query, indent+1);
	    query.append(sparqlBind);
	    appendNewline(query, indent);
	    query.append(Sparql_Constants.SECTION_END);
	}
}
