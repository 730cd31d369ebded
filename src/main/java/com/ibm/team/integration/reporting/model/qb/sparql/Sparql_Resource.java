/*
 * Writes every pattern for one resource in a path, at most once per cleared "addExpressions" state
 * flag. Required and Optional resources write their scope, type, URL, attached expressions and
 * temporary expression in that order. They then continue into the next resource in the path while
 * that resource's flag is still set. Optional resources wrap all of this in OPTIONAL, so path
 * resources that follow land inside the same optional block. Other expression types write nothing
 * but still clear the flag.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_ProjectScope;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceUrl;

import java.util.List;

public class Sparql_Resource extends QB_Resource {

    public Sparql_Resource(QB_GlobalData globalData) {
        super(globalData);
    }

    @Override
	public void doGenerateQuery(StringBuilder query, int indent) {		 	
		// Generate the resource expressions only once
        if (!getState("addExpressions")) {
        	return;
        }
        // Cleared before any output, so re-entering this resource during the same pass returns at
        // once.
        setState("addExpressions", false);
        
    	// Generate OPTIONAL statements and regular statements
        boolean isOptional = getExpressionType() == QB_Expression.QB_ExpressionType.Optional;
        if (getExpressionType() == QB_Expression.QB_ExpressionType.Required || isOptional) {
	        if (isOptional) {
	            appendNewline(query, indent);
	            query.append("OPTIONAL {");
	            ++indent;
                appendNewline(query, indent);
	        }
	    
	    	// Write resource scoping statements
            QB_ProjectScope scopeExpr = getScopeExpression();
	    	// Scope, type and URL patterns come before the other expressions. Any of them may be
	    	// null and is then skipped.
	    	if (scopeExpr != null) scopeExpr.generateQuery(query, indent);
	    	
	    	// Generate a resource type statement
	    	QB_ResourceType typeExpr = getTypeExpression();
		    if (typeExpr != null) typeExpr.generateQuery(query, indent);	    
	
	    	// Write resource URL statements
	    	QB_ResourceUrl urlExpr = getUrlExpression();
		    if (urlExpr != null) urlExpr.generateQuery(query, indent);	    
	
	        // Generate any other expressions attached to the resource
	        List<QB_Expression> expressions = getExpressions();
	        for (QB_Expression expression : expressions) {
	        	expression.generateQuery(query, indent);
	        }
			
			// Generate the temporary expression if there is one
			QB_Expression tempExpression = getTemporaryExpression();
 			if (tempExpression != null) tempExpression.generateQuery(query, indent);
 			
			QB_Resource nextResource = getNextResourceInPath();
			// The next resource is generated at the current indent, so it lands inside this
			// OPTIONAL block when this resource is optional. It is skipped if its flag was already
			// cleared.
			if (nextResource != null && (Boolean) nextResource.getState("addExpressions")) nextResource.generateQuery(query, indent);	    	
			
	    	if (isOptional) {
	    		--indent;
                appendNewline(query, indent);
		    	query.append("}");
	        }
	        
        }
	}

}
