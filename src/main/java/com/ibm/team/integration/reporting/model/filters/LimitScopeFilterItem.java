/*
 * The project-scope filter for the "userProjects" metamodel operation. It gathers resource type
 * short IDs through addResourceType and sends them as a comma-joined, URL-encoded resource
 * parameter. Its runtime variable name also lets isResourceLimitScopeParameter find such a
 * parameter again in a stored report definition.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class LimitScopeFilterItem extends MetamodelQueryFilterItem
{
	public static final String RUNTIME_VARIABLE_NAME = "ProjectIds";
    
	private boolean filterProjects = true;
	
	/**
	 * Passes no JSON node to the superclass. The variable name and the localized title are set
	 * here instead.
	 */
	public LimitScopeFilterItem(Locale locale, boolean filterProjects)
	{
		super(null, "userProjects");
		setDynamicVarName(RUNTIME_VARIABLE_NAME);
		resourceTypes = new HashSet<String>();
		projectFields = new ArrayList<String>();
		
		//set display title
		setTitle(SGSMessages.getClientString("WebUI_Projects_Title", locale));
		this.filterProjects = filterProjects;
	}
	
	public void addResourceType(IMetaType metaType)
	{
		resourceTypes.add(metaType.getShortID());
	}
	
	public void addProjectField(String projectField)
	{
		projectFields.add(projectField);
	}
	
	/**
	 * Returns true only when the resource has a reportQueryVariable whose string is exactly
	 * RUNTIME_VARIABLE_NAME. If that property is missing, it returns false.
	 */
	public static boolean isResourceLimitScopeParameter(Resource resource)
	{
		Statement statement = resource.getProperty(SparqlReporting.reportQueryVariable);
		if(statement == null)
		{
			return false;
		}
		String value = statement.getString();
		if(value == null)
		{
			return false;
		}
		return value.equals(RUNTIME_VARIABLE_NAME);
	}
	/**
	 * Builds the base URL, then "&showAllProjects=true" only when projects are not filtered, then
	 * "&resource=" and the encoded type list. The set does not fix the order of the types, so it
	 * can differ between calls.
	 */
	protected String getMetamodelQueryUrl()
	{
		try {
			String url = super.getMetamodelQueryUrl();
			
			//ask for all projects when projects are not filtered
			if (!filterProjects) {
				url += "&showAllProjects=true";
			}
			
			url += "&resource=";

			//comma separated list of the resource types
			ArrayList<String> resourceTypesAsArray = new ArrayList<String>(resourceTypes); 
			String resources = StringUtils.join(resourceTypesAsArray, QueryBuilderConstants.comma);
			url += URLEncoder.encode(resources, "UTF-8");
			
			return url;
		} catch (UnsupportedEncodingException e) {
			//should be impossible since we're using UTF-8 encoding
		}
		return null;
	}
	
	protected String getQuerySubjectVariable()
	{
		return "Project:@id";
	}
	
	//fields
	//this is the list of resource types
	private HashSet<String> resourceTypes;

	//this is the list of project fields
	private ArrayList<String> projectFields;

}
