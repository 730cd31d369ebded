/*
 * A metamodel filter item for the "possibleValues" operation. It adds the JSON node's domain and
 * id, URL-encoded, as the type and property query parameters.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EnumerationFilterItem extends MetamodelQueryFilterItem
{
	private String domainName;
	private String domainProp;

	/**
	 * The node must contain both the domain and id fields, because their textValue is read
	 * directly. The useQuotes argument is not read here.
	 */
	public EnumerationFilterItem(JsonNode node, boolean useQuotes) {
		super(node, "possibleValues");
		domainName = node.get(QueryBuilderConstants.domain).textValue();
		domainProp = node.get(QueryBuilderConstants.id).textValue();
	}

	/**
	 * Adds "&type=<domain>&property=<id>" to the base URL. If UTF-8 encoding fails, the stack
	 * trace is printed and null is returned.
	 */
	protected String getMetamodelQueryUrl() 
	{
		try {
			StringBuilder url = new StringBuilder(super.getMetamodelQueryUrl());
			url.append("&type=").append(URLEncoder.encode(domainName, "UTF-8"))
				.append("&property=").append(URLEncoder.encode(domainProp, "UTF-8"))
				;
			return url.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;

	}
}
