/*
 * Writes the graph patterns that link a source resource to a target resource through a property.
 * Nothing is written unless the property, source and target are all set. When a related property
 * is given, the source first hops to an intermediate variable and the related property continues
 * from there. Predicates come from the formatter, but an external URI expression replaces one with
 * its predicate-list variable and writes its own patterns before the triple that uses it. Without
 * a reversible property a single forward triple is written. With one, the link type picks
 * direction and predicate. A NotExists expression type wraps everything, plus the target's type
 * pattern, in FILTER NOT EXISTS.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.ILqeMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Relationship;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Sparql_Relationship extends QB_Relationship {
	
    public Sparql_Relationship(QB_GlobalData globalData) {
        super(globalData);
    }
    
	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
	    QB_Formatter formatter = getFormatter();
	    
	    QB_Resource sourceResource = getSourceResource();
	    QB_Resource targetResource = getTargetResource();
	    IMetaProperty resourceProperty = getResourceProperty();
	    IMetaProperty relatedProperty = getRelatedResourceProperty();
	    IMetaProperty reversibleProperty = getReversibleProperty();
	    ReversibleLinkType linkType = getRelationLinkType();
	    		
	    // Returning here leaves the builder untouched.
	    if (resourceProperty == null || sourceResource == null || targetResource == null) return;

	    // We are generating a relationship between 2 potentially different resources
	    QB_Variable sourceUriVar = sourceResource.getConceptVar();

	    // Generate a statement connecting the source relationship to the target resource
	    appendNewline(query, indent);
    	IMetaProperty extractProperty = resourceProperty;
    	if (relatedProperty != null) {
        	// Writes ?source pred ?intermediate, where the variable is computed by the source
        	// resource from the property's short ID. Reassigning sourceUriVar below makes every
        	// later triple start from that intermediate variable.
        	QB_Variable relatedUriVar = sourceResource.computePropertyVariable(resourceProperty.getShortID());
			String predicate = formatShortId(formatter.getPropertyId(resourceProperty));
            query.append(sourceUriVar);
            query.append(' ');
            query.append(predicate);
            query.append(' ');
            query.append(relatedUriVar);            		
            query.append('.');
            appendNewline(query, indent);

            extractProperty = relatedProperty;
            sourceUriVar = relatedUriVar;
    	}

    	QB_Variable targetUriVar = targetResource.getConceptVar();
    	
    	// Built from extractProperty, so from the related property when one exists.
    	String srcPredicate = formatShortId(formatter.getPropertyId(extractProperty));
    	// Use an external URI when there is one
    	QB_ExternalUri sourceExternalUriExpression = getSourceExternalUri();
    	// An external URI puts a variable in the predicate slot instead of the formatter's
    	// predicate ID.
    	if (sourceExternalUriExpression != null) srcPredicate = sourceExternalUriExpression.getPredicateListVar().toString();
    	
    	String revPredicate = null;
    	// Use an external URI when there is one
    	QB_ExternalUri reverseExternalUriExpression = getReversibleExternalUri();
    	// The reverse external URI is looked up unconditionally but only takes effect when a
    	// reversible property exists.
    	if (reversibleProperty != null) {
			revPredicate = formatShortId(formatter.getPropertyId(reversibleProperty));
	    	// Use an external URI when there is one
			if (reverseExternalUriExpression != null) revPredicate = reverseExternalUriExpression.getPredicateListVar().toString();
	    }
    	
        // Generate a statement connecting the source relationship to the target resource
        boolean notExists = getExpressionType() == QB_Expression.QB_ExpressionType.NotExists;
        // Indent is raised so the inner patterns sit inside the braces. It is lowered again before
        // the closing brace at the end of the method.
        if (notExists) {
        	query.append("FILTER NOT EXISTS {");
        	++indent;
            appendNewline(query, indent);
        }
	    if (revPredicate == null) {
	    	// Generate an external URI statement if needed
	    	if (sourceExternalUriExpression != null) {
	    		sourceExternalUriExpression.generateQuery(query, indent);
	    		appendNewline(query, indent);
	    	}
	    	
            // extractProperty must implement ILqeMetaProperty here, or the cast throws
            // ClassCastException.
            if (((ILqeMetaProperty)extractProperty).valuesResideInContainer()) {
            	// The container pattern is ?source pred ?p_container. ?p_container ?p_ignore
            	// ?target. The variable predicate in the second triple matches any link from the
            	// container to the target.
            	QB_Variable propertyVar = sourceResource.computePropertyVariable(extractProperty.getShortID());
            	QB_Variable containerVar = createVariable(propertyVar.getRawName() + "_container");
            	QB_Variable ignorePredicate = createVariable(propertyVar.getRawName() + "_ignore");
            	
                // Assume the resource owns the relationship
	            query.append(sourceUriVar);
	            query.append(' ');
	            query.append(srcPredicate);
	            query.append(' ');
	            query.append(containerVar);
	            query.append('.');
	            appendNewline(query, indent);
	            query.append(containerVar);
	            query.append(' ');
	            query.append(ignorePredicate);
	            query.append(' ');
	            query.append(targetUriVar);
	            query.append('.');	            
            } else {		        	
                query.append(sourceUriVar);
                query.append(' ');
                query.append(srcPredicate);
                query.append(' ');
                query.append(targetUriVar);
                query.append('.');
            }
            
	} else {
		// Only this switch reads the link type. An unlisted type falls to default and writes no
		// triple, though a NOT EXISTS wrapper is still opened and closed.
		switch (linkType) {
			case BIDIRECTIONAL:
		    	// Generate an external URI statement if needed
				if (sourceExternalUriExpression != null) {
		    		sourceExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}

		    	// Generate an external URI statement if needed
				if (reverseExternalUriExpression != null) {
		    		reverseExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}

				// Filter where the relationship can be in either direction
				query.append("{");
				appendNewline(query, indent+1);
                query.append(sourceUriVar);
                query.append(' ');
                query.append(srcPredicate);
                query.append(' ');
                query.append(targetUriVar);
                query.append('.');
				appendNewline(query, indent);
				// The bidirectional link matches either direction: { ?s src ?t. } UNION { ?t rev
				// ?s. }. Both external URI expressions are written first, so either branch can use
				// its variable.
				query.append("} UNION {");
				appendNewline(query, indent+1);
                query.append(targetUriVar);
                query.append(' ');
                query.append(revPredicate);
                query.append(' ');
                query.append(sourceUriVar);
                query.append('.');
				appendNewline(query, indent);
				query.append("}");
				break;
				
			case SRC_INCOMING:
		    	// Generate an external URI statement if needed
				if (reverseExternalUriExpression != null) {
		    		reverseExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}
				
                // SRC_INCOMING writes ?target rev ?source and uses only the reverse external URI.
                query.append(targetUriVar);
                query.append(' ');
                query.append(revPredicate);
                query.append(' ');
                query.append(sourceUriVar);
                query.append('.');
				break;
				
			case SRC_OUTGOING:
		    	// Generate an external URI statement if needed
				if (reverseExternalUriExpression != null) {
		    		reverseExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}
				
                // SRC_OUTGOING keeps the source as subject but uses the reverse predicate.
                query.append(sourceUriVar);
                query.append(' ');
                query.append(revPredicate);
                query.append(' ');
                query.append(targetUriVar);
                query.append('.');
				break;
				
			case REV_INCOMING:
		    	// Generate an external URI statement if needed
		    	if (sourceExternalUriExpression != null) {
		    		sourceExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}

                // REV_INCOMING writes the plain forward triple with the source predicate and the
                // source external URI.
                query.append(sourceUriVar);
                query.append(' ');
                query.append(srcPredicate);
                query.append(' ');
                query.append(targetUriVar);
                query.append('.');
				break;
				
			case REV_OUTGOING:
		    	// Generate an external URI statement if needed
		    	if (sourceExternalUriExpression != null) {
		    		sourceExternalUriExpression.generateQuery(query, indent);
		    		appendNewline(query, indent);
		    	}

                // REV_OUTGOING swaps subject and object while keeping the source predicate.
                query.append(targetUriVar);
                query.append(' ');
                query.append(srcPredicate);
                query.append(' ');
                query.append(sourceUriVar);
                query.append('.');				
				break;

			default:
				break;
		}		
	}
    
    // Generate the NOT EXISTS expression for this relationship by filtering out relationships to this type of resource
    if (notExists) {
    	// The target's type pattern goes inside NOT EXISTS. A row is excluded only when it links
    	// to a resource of that type.
    	QB_ResourceType targetTypeExpression = targetResource.getTypeExpression();
        if (targetTypeExpression != null) {
            targetTypeExpression.generateQuery(query, indent);
        }

        --indent;
        appendNewline(query, indent);
        query.append("}");
    }
               
	}
}
