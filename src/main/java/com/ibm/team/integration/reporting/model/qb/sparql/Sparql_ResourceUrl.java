/*
 * Adds an OPTIONAL pattern that binds a version resource of the resource. It also hands the
 * resource a BIND that computes the resource URL, which is not written by this method. When a
 * version is bound, the URL is the concept URI with the version URL parameter appended; otherwise
 * it is the concept itself. For concept ?c, version ?v and parameter p the expression is
 * IF(bound(?v), concat(str(?c), "p"), ?c).
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_GenericExpression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceUrl;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.text.MessageFormat;

public class Sparql_ResourceUrl extends QB_ResourceUrl {
    /**
     * {0} is the concept variable, {1} the version variable and {2} the URL parameter text placed
     * inside a string literal.
     */
    static final private String VERSION_BIND_format = "IF(bound({1}), concat(str({0}), \"{2}\"), {0})";

    public Sparql_ResourceUrl(QB_GlobalData globalData) {
        super(globalData);
    }

    @Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		QB_Resource resource = getResource();
	    QB_Variable resourceVar = getVariable();
	    QB_Variable versionVar = resource.getVersionVar();
	    String urlParam = getVersionUrlParameter();
	    
	    // Generate an OPTIONAL statement to bind the version resource
        appendNewline(query, indent);
        query.append("OPTIONAL {").append(versionVar).append(" dcterms:isVersionOf ").append(resource.getConceptVar());
        query.append("; rdf:type oslc_config:VersionResource. }");
    
        // Generate the expression to compute the resource URL
        String conceptUri = resource.getConceptVar().toString();
        String versionUri = versionVar.toString();
                    
        // Generate a BIND clause at the bottom of the resource expression    
        QB_GenericExpression bindContent = createAbstractionInstance(QB_GenericExpression.class);
        bindContent.initialize(MessageFormat.format(VERSION_BIND_format, conceptUri, versionUri, urlParam));
        
        QB_Bind resourceUrlBind = createAbstractionInstance(QB_Bind.class);
        resourceUrlBind.initialize(bindContent, resourceVar);
        resource.addBindExpression(resourceUrlBind);
		}
}
