/*
 * Writes the Gremlin step that gives a resource's URL to the URL variable. It uses choose() with
 * three arguments: a test, a branch for when the test matches, and a branch for when it does not.
 * If the vertex's instanceOf target has an incoming isVersionOf edge from a VersionResource, the
 * version's url is labelled as the version variable and the result is the resource url with the
 * version parameter added. Otherwise the version variable is labelled with an empty string and the
 * plain url is used.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceUrl;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

/**
 * QB_ResourceUrl implementation for Gremlin queries.
 */
public class Gremlin_ResourceUrl extends QB_ResourceUrl
{
	public Gremlin_ResourceUrl(QB_GlobalData globalData)
	{
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		QB_Resource resource = getResource();
		QB_Variable urlVariable = getVariable();
		String urlParam = getVersionUrlParameter();
				
		appendNewline(query, indent);
		query.append("select(").append(resource.getVertexVar()).append(").choose(");
		// The branch lines are indented one more level; the decrement below brings the closing ")"
		// back in line with select().
		indent++;
		appendNewline(query, indent);

		query.append("outE(\"instanceOf\").inV().inE(dcterms+\"isVersionOf\").outV()");
		query.append(".has(rdf+\"type.string\", oslc_config+\"VersionResource\"),");
		appendNewline(query, indent);
		
		query.append("outE(\"instanceOf\").inV().inE(dcterms+\"isVersionOf\").outV()");
		query.append(".has(rdf+\"type.string\", oslc_config+\"VersionResource\").");
		appendNewline(query, indent + 1);
	
		query.append("values(\"url\").as(").append(resource.getVersionVar()).append(").");
		appendNewline(query, indent + 1);
		query.append("select(").append(resource.getVertexVar()).append(").");
		// The closure adds the text of urlParam to the url string. For example, a url ending in
		// "/res/1" and a parameter "?v=2" give "/res/1?v=2".
		query.append("values(\"url\").map { it.get() + \"").append(urlParam).append("\" },");
		appendNewline(query, indent);
		
		query.append("constant(\"\").as(").append(resource.getVersionVar()).append(").");
		query.append("select(").append(resource.getVertexVar()).append(").values(\"url\")");
		indent--;
		appendNewline(query, indent);
		query.append(").");
		
		query.append("as(").append(urlVariable).append(").");
	}

}
