package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

import java.text.MessageFormat;

public class Gremlin_ExternalUri extends QB_ExternalUri {
	
	private static final String	External_Uri_Declare_Format	= "{0} = [\"{1}\"]";
	private static final String	External_Uri_Edge_Query_Format	= "{0}.addAll(g.V().has(\"url\", \"{1}\").inE(owl+\"sameAs\").outV().values(\"url\"))";
	/**
	 * The quoted '{' and '}' make MessageFormat emit literal braces, so the output holds a Groovy
	 * closure that appends the data type suffix to each matched URL.
	 */
	private static final String	External_Uri_Prop_Query_Format	= "{0}.addAll(g.V().has(\"url\", \"{1}\").inE(owl+\"sameAs\").outV().values(\"url\").map'{'it.get()+\"{2}\"'}')";	
	
	public Gremlin_ExternalUri(QB_GlobalData global) {
		super(global);
	}
	
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_Formatter formatter =  this.getFormatter();
		// Check if the given jazz identifier is a property or an edge
		boolean isEdge = formatter.propertyIsReference(getProperty());
		// If it is not an edge then we need the property data type for query restrictions otherwise set to null
		String dataType = null;
		if (!isEdge) {
			String jazzProp = formatter.getPropertyId(getProperty());
			int index = jazzProp.lastIndexOf('.');
			// The suffix keeps the dot, so an id "a.b.string" gives ".string".
			dataType = jazzProp.substring(index);
		}
		// Construct the external uri assertion for this additional value condition
		String predicateList = getPredicateListVar().getRawName();
		String externalUri = escapeStringLiteral(getExternalUri());
		String declareStatement = MessageFormat.format(External_Uri_Declare_Format, predicateList, externalUri);
		// Construct the filter to match values with the external URI
		String expression;
		if (isEdge)
			expression = MessageFormat.format(External_Uri_Edge_Query_Format, predicateList, externalUri);
		else
			expression = MessageFormat.format(External_Uri_Prop_Query_Format, predicateList, externalUri, escapeStringLiteral(dataType));
		// The declaration must be written first because the expression adds to the list it
		// creates.
		appendNewline(query, indent);
		query.append(declareStatement);
		appendNewline(query, indent);
		query.append(expression);
	}
	
	/**
	 * Escapes the characters that would end or alter a Groovy double-quoted string, including '$',
	 * which would start interpolation. Null is returned unchanged.
	 */
	private static String escapeStringLiteral(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '$': sb.append("\\$"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
