/*
 * Writes the pattern and FILTER that restrict a resource to project areas. It reads the resource,
 * its project property, an optional intermediate property and the scoping type from the base
 * class. It writes nothing when the scoping is None or the resource has no project property.
 * Otherwise it links the concept variable to a new "_paUri" variable, going through a "_paRelated"
 * variable when a related property is set, and wraps the pattern in OPTIONAL for optional
 * expressions. A filter chosen by scoping type and project URI list follows. Project URIs pass
 * through encodeIriRef before being placed between angle brackets.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_ProjectScope;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.text.MessageFormat;
import java.util.List;

public class Sparql_ProjectScope extends QB_ProjectScope {
	/**
	 * The quoted '{' and '}' are MessageFormat escapes for literal braces. The filter keeps rows
	 * whose project variable is unbound, or whose project is not marked archived.
	 */
	static final private String ARCHIVED_PROJECT_FILTER_format = "FILTER( !bound({0}) || NOT EXISTS'{' {0} oslc:archived true. '}')";
	static final private String IGNORE_PROJECT_FILTER_format = "FILTER( !bound({0}) )";
	/**
	 * {1} receives the project URI already percent-encoded.
	 */
	static final private String ONE_PROJECT_FILTER_format = "FILTER( {0} =<{1}> )";
	/**
	 * Only the opening of the filter; the IN terms and the closing ") )" are appended by the loop
	 * below.
	 */
	static final private String MANY_PROJECT_FILTER_format = "FILTER( {0} IN(";

    public Sparql_ProjectScope(QB_GlobalData globalData) {
        super(globalData);
    }
    
	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
	    QB_Resource resource = getResource();
	    IMetaProperty resourceProperty = getResourceProperty();
	    IMetaProperty relatedProperty = getRelatedResourceProperty();
	    ProjectScopingType scopingType = getScopingType();
	    		
	    if (scopingType == ProjectScopingType.None) return;
	    
	    // Only scope when the resource has a project property
		if (resourceProperty != null) {
	    	QB_Variable resourceVar = resource.getResourceVar();
	    	QB_Variable projectUriVar = createVariable(resourceVar.getRawName() + "_paUri");
	    	List<String> validProjectUris = getProjectURIs();
	    	
	        appendNewline(query, indent);
	        
	        if (getExpressionType() == QB_Expression.QB_ExpressionType.Optional) {
	        	query.append("OPTIONAL { ");
	        }
        	        
	        query.append(resource.getConceptVar());
	        query.append(' ');
	        query.append(resourceProperty.getShortID());
	        query.append(' ');
	        if (relatedProperty != null) {
	        	QB_Variable relatedResVar = createVariable(resourceVar.getRawName() + "_paRelated");
	        	query.append(relatedResVar);
	        	query.append(". ");
	        	query.append(relatedResVar);
	        	query.append(' ');
	            query.append(relatedProperty.getShortID());
	            query.append(' ');
	        }
	        query.append(projectUriVar);
	        query.append(". ");
	        
	        if (getExpressionType() == QB_Expression.QB_ExpressionType.Optional) {
	        	query.append('}');
	        }
	        	        
	    	// Branches are checked in order: Archived, NoProjects, one URI, several URIs. Archived
	    	// and NoProjects ignore the URI list. With any other scoping type and an empty list,
	    	// no FILTER is written and only the pattern remains.
	    	if (scopingType == ProjectScopingType.Archived) {
	            	// If the resource statement is OPTIONAL, then force the project to not be archived only when we actually bind a project URI.  Otherwise, ignore this criterion
	                appendNewline(query, indent);
	    			query.append(MessageFormat.format(ARCHIVED_PROJECT_FILTER_format, projectUriVar));	    			
	    	} else if (scopingType == ProjectScopingType.NoProjects) {
	    		// Filter when the resource does not have a project
	    		appendNewline(query, indent);		            
	    		query.append(MessageFormat.format(IGNORE_PROJECT_FILTER_format, projectUriVar));		            
	    	} else if (validProjectUris.size() == 1) {
	    		// Only a single possible value
	    		appendNewline(query, indent);
	    		query.append(MessageFormat.format(ONE_PROJECT_FILTER_format, projectUriVar, encodeIriRef(validProjectUris.get(0))));
	    	} else if(validProjectUris.size() > 1) {
	    		// Multiple possible values
	    		appendNewline(query, indent);
	    		query.append(MessageFormat.format(MANY_PROJECT_FILTER_format, projectUriVar));
	    		// Terms after the first begin on a new line at indent+3. Two URIs a and b give
	    		// FILTER( ?x_paUri IN(<a>, then <b>) ) on the next line.
	    		for (int i=0; i<validProjectUris.size(); i++) {
	    			// Generate a single term of the IN list
		    		if (i>0) {
		    			query.append(',');
		    			appendNewline(query, indent+3);
		    		}
		    		query.append("<" + encodeIriRef(validProjectUris.get(i)) +  ">");
	    		}
	    		
	    		// Close the filter statement
	    		query.append(") )");
	    	}
		}
	}

	/**
	 * Spaces, control characters and the characters that end or break an IRI reference become %XX.
	 */
	private static String encodeIriRef(String iri) {
		// Initial capacity equals the input length; each escaped character grows the result by
		// two.
		StringBuilder sb = new StringBuilder(iri.length());
		for (char c : iri.toCharArray()) {
			// Each matching character becomes % plus two uppercase hex digits of its code. A space
			// becomes %20, '<' becomes %3C, '"' becomes %22, and a newline becomes %0A. Characters
			// above 0x20 that are not in the list, including non-ASCII ones, are copied unchanged.
			sb.append(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
		}
		return sb.toString();
	}
}
