package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses the JSON query definition and produces the SPARQL query
 * 
 */
public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

   
    /**
     * Leaf of the filter tree: one filter's SPARQL expression, the variable it tests and the
     * values it collected.
     */
    private class FilterExpression extends FilterGroup
	{
		protected String variableName;
		protected String expression;
		protected List<String> varValues;
		
		public FilterExpression(String variableName, String expression, List<String> varValues)
		{
			super(false);
			this.variableName = variableName;
			this.expression = expression;
			this.varValues = varValues;
		}
		
		@Override
		public String toString()
		{
			// Readable form only, e.g. "?v(2 values) = ?v IN (1 , 2)".
			return variableName + "(" + varValues.size() + " values) = " + expression; 
		}
	}
    
    private enum FilterKind
	{
		ONE_FILTER, 
		AFTER_PROPERTY,
		USE_VALUES
	}
    /**
     * Stays null unless set elsewhere; only AFTER_PROPERTY changes what processFilterGroup emits.
     */
    private FilterKind filterKind = null;
    private FilterGroup rootFilterGroup = null;

	private enum GraphInsertPosition
	{
		Start,
		AfterStart,
		Compute,
		Append
	}

	private class LogicalGroup extends Group
	{

		private boolean isOrGroup = false;
		private List<Group> members = new ArrayList();
		
		private List<QueryStatement> bindStatements = new ArrayList();
		
		public LogicalGroup(boolean isOrGroup)
		{
			this.isOrGroup = isOrGroup;
		}
		
		public void addMember(Group member)
		{
			members.add(member);
		}
		
		public List<Group> getMembers()
		{
			return members;
		}

		public boolean isOrGroup()
		{
			return isOrGroup;
		}
		

		/**
		 * Null and already-present statements are ignored, so each bind statement is kept once, in
		 * first-added order.
		 */
		public void addBindStatement(QueryStatement statement) 
		{
			if(statement == null)
				return;
			if(bindStatements.contains(statement))
				return;
			bindStatements.add(statement);
		}

		public List<QueryStatement> getBindStatements() 
		{
			return bindStatements;
		}
	}

	private enum QueryElementKind { Required, Optional, NotExists };
	
	/**
	 * Adds one required branch to the union that joins source version, link-validity record and
	 * target version. The shared hash variables make the record match only when its validated
	 * source and target hashes equal the current content hashes of both resources.
	 */
	private void processLinkValidityResource(Resource sourceResource, String relationshipPredicate, Resource targetResource, 
												Resource linkValidityResource, UnionStatement linkValidityUnionStatement)
	{
		CompoundStatement linkValidityStatements = new CompoundStatement(QueryElementKind.Required);
		
		// source hash version
		String sourceContentHashVariable = sourceResource.computePropertyVariable("contentHash");
		String sourceHashVersionVariable = sourceResource.computePropertyVariable("contentHashVersion");
		linkValidityStatements.add(new RdfTriple(sourceHashVersionVariable, "dcterms:isVersionOf", sourceResource.getConceptUriVariable()));
		linkValidityStatements.add(new RdfTriple(sourceHashVersionVariable, "ns_validity_:contentHash", sourceContentHashVariable));

		// relationship or link data
		String linkValidityVariable = linkValidityResource.getConceptUriVariable();
		// Same variable as the source version's contentHash triple above, which is what joins the
		// two.
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "ns_validity_:validateSourceHash", sourceContentHashVariable));
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "dcterms:type", relationshipPredicate));
		
		// target hash version
		String targetContentHashVariable = targetResource.computePropertyVariable("contentHash");
		String targetHashVersionVariable = targetResource.computePropertyVariable("contentHashVersion");
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "ns_validity_:validateTargetHash", targetContentHashVariable));
		linkValidityStatements.add(new RdfTriple(targetHashVersionVariable, "ns_validity_:contentHash", targetContentHashVariable));
		linkValidityStatements.add(new RdfTriple(targetHashVersionVariable, "dcterms:isVersionOf", targetResource.getConceptUriVariable()));

		
		linkValidityUnionStatement.add(linkValidityStatements);

	}

	/**
	 * Builds the FilterGroup tree for one JSON group and recurses into nested groups. A null
	 * parent marks the top-level call, whose group replaces rootFilterGroup.
	 */
	private void processFilterGroup(ObjectNode filterGroupNode, LogicalGroup rootPathGroup, UserAccountBean user,  FilterGroup parentFilterGroup) throws ModelHandleException
	{
		//Calculate Group Operation for all children (AND, OR, NOT)
		String operator = filterGroupNode.get(QueryBuilderConstants.operation).textValue();
		// Taken from the path group, not from this filter group's operator.
		boolean isOr = rootPathGroup.isOrGroup();
		// OR and OR_NOT set the first flag; AND_NOT and OR_NOT set the second.
		FilterGroup thisFilterGroup = new FilterGroup(operator.equals(QueryBuilderConstants.OR) || operator.equals(QueryBuilderConstants.OR_NOT), operator.equals(QueryBuilderConstants.AND_NOT) || operator.equals(QueryBuilderConstants.OR_NOT));
		
		// The group is attached before its children are read, so an empty group still appears in
		// the tree.
		if(parentFilterGroup == null)
			rootFilterGroup = thisFilterGroup;
		else
			parentFilterGroup.addMember(thisFilterGroup);
		
		//Exit condition for no children
		JsonNode filtersAndGroups = filterGroupNode.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups != null)
		{
			int numberOfFiltersGroups = filtersAndGroups.size();
			if (numberOfFiltersGroups == 0)
			{
				return;
			}
			
			//Create the SPARQL filter for each individual filter
			for(int i = 0; i < numberOfFiltersGroups; i++)
			{
				JsonNode filterNode = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				
				if (filterNode != null)
				{
					//If filterNode is not null then we create 1 resource & possibly zero to many property nodes
					StringBuilder expression = new StringBuilder();
					List<String> varValues = new ArrayList();
					String propertyValueVar = null;
					
					String domainId = filterNode.get(QueryBuilderConstants.domain).textValue();
					String domainLabel = getFilterDomainLabel(filterNode);
					IMetaType metaType = getMetaType(domainId, metamodelManager);
					//If we can't find a resource with this domainId then 
					//We should fail the query parsing , something changed
					List<Resource> resources = rootPathGroup.findResource(domainId, domainLabel);
					// A filter whose domain no longer maps to a query resource fails the whole
					// parse rather than being dropped.
					if(resources == null || resources.size() == 0)
					{
						throw new ModelHandleException(
								"SaveQueryBuilder_IrrelvantFilter",
								new String[] { domainLabel });
					}
	
					//TODO we should verify all the resources have the same required / optional kind
					String resourceConceptUri = resources.get(0).getConceptUriVariable();
	
					String propertyId = filterNode.get(QueryBuilderConstants.id).textValue();
					IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);
					if(metaProperty == null)
					{
						throw new ModelHandleException(
								"SaveQueryBuilder_MissingProperty",
								new String[] { propertyId });
					}
	
					boolean resourceIsOptional = false;
		            
					//if all resources are "not exists" ones the filter only checks that the resource is unbound
					boolean notExists = true;
	
		            for(Resource resource : resources)
		            {
		            	QueryElementKind kind = resource.getResourceKind();
		                // A link-validity resource never counts as "not exists", so any such
		                // resource forces the normal value filter.
		                if (!(kind == QueryElementKind.NotExists && !resource.isLinkValidity))
		                {
		                	notExists = false;
		                }
		                if (kind == QueryElementKind.Optional )
		                {
		                	resourceIsOptional = true;
		                }
	                    
		            }
		            
		            // Resources that must not exist have no property to test; the filter only
		            // requires the resource variable to stay unbound.
		            if(notExists)
		            {
		            	propertyValueVar = resourceConceptUri;
		            	expression.append("!bound(").append(propertyValueVar).append(") ");
		            }
		            else
		            {
				    	//For each filter, calculate the property SPARQL and capture in a separate variable
				    	String range = metaProperty.getTypeURI();
		    	        boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
	
		    			String filterNodeOperation = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
		    			
		                //If we are unassigned then we must make the property linked to resource as optional
		    			boolean isOptional =  (isFilterUnassigned(filterNode, isDate)
		                			|| thisFilterGroup.inOrGroup()
		                			|| QueryBuilderConstants.filterDoesNotContain.equals(filterNodeOperation)
		                			|| QueryBuilderConstants.filterIsNot.equals(filterNodeOperation)
		                			|| QueryBuilderConstants.filterIsNotAnyOf.equals(filterNodeOperation));
		    			
		                //For URI type property then the resource is equal to the value
		    			if(propertyId.equals("xsd:anyURI"))
		    			{
		    				propertyValueVar = resourceConceptUri;
		    			}
		    			else
		    			{
		                	propertyValueVar = addGraphTripleForFilterOrColumn(resources, propertyId, filterNode, isOptional, null, isOr);
		    			}
		                
		                // Rows where the optional resource is absent pass the filter: "(!bound(?v)
		                // || <expr>)".
		                if(resourceIsOptional)
		    			{
		    				//Add a null check to the filter for values that don't exist
		    				//FILTER (!BOUND(?pUnitMultOpt2) || ?pUnitMultOpt2 = 1000000)
		    				expression.append(QueryBuilderConstants.openBrace).append("!bound(").append(propertyValueVar).append(") || ");
		    			}
		    			
		    			String filterExpression = calculateFilterNodeExpression(filterNode, metaProperty, propertyValueVar, resourceConceptUri, user, varValues);
		    			// An empty expression skips this filter: no FilterExpression is added and
		    			// no FILTER statement is emitted.
		    			if(filterExpression == null || filterExpression.length() == 0)
		    				continue;
		    			expression.append(filterExpression);
		                
		                if(resourceIsOptional)
		    			{
		    				expression.append(QueryBuilderConstants.closedBrace);
		    			}
		            }
	
					FilterGroup variableFilter = new FilterExpression(propertyValueVar, expression.toString(), varValues);
					thisFilterGroup.addMember(variableFilter);
					
					// This mode also places the same FILTER after the property in each resource's
					// graph, except in not-exists link-validity resources.
					if(filterKind == FilterKind.AFTER_PROPERTY)
					{
						QueryStatement propFilter = new QueryStatement("FILTER(" + expression.toString() + ")");
						for(Resource resource : resources)
						{
							if(!(resource.isLinkValidity && resource.getResourceKind() == QueryElementKind.NotExists))
								resource.addGraphStatement(propFilter, GraphInsertPosition.Append, null);
						}
					}
				}
				else
				{
					JsonNode groupNode = filtersAndGroups.get(i).get(QueryBuilderConstants.group); 
					if (groupNode != null)
					{
						// Empty groups are skipped so they add no empty member to the tree.
						if(!isEmptyGroup(groupNode))
						{
							processFilterGroup((ObjectNode)groupNode, rootPathGroup, user, thisFilterGroup);
						}
				    }
				}
				
			}
		}
	}
	
	/**
	 * Returns the SPARQL condition for one filter and fills varValues. Null or an empty string
	 * tells the caller to ignore the filter, including for ranges not handled below.
	 */
	private String calculateFilterNodeExpression(JsonNode filterNode, IMetaProperty metaProperty, String propertyValueVar, String resourceConceptUri, UserAccountBean user, List<String> varValues) throws ModelHandleException
	{
    	StringBuilder expression = new StringBuilder();

    	String range = metaProperty.getTypeURI();

	    boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
	    boolean isDateOnly = range.equals("http://www.w3.org/2001/XMLSchema#date");

		String multiValueSeparator = metaProperty.getMultiValueStringSeparator();    			
		
		if(metaProperty.isEnumerationProperty() || metaProperty.isOfUserType())
		{
			List<EnumerationValue> possibleValues = null; 
			// Only these shape kinds supply a list of possible values; otherwise null is passed
			// on.
			if(metaProperty.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape || 
				metaProperty.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape)
			{
				possibleValues = metaProperty.getListOfPossibleValues(null, null, false, false, null) ;
			}
			JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
			
			if (values == null || values.size() == 0)
			{
				//ignore a filter if no values are specified in the filter
				return null;
			} 
		
			parseFilterEnumeration(filterNode, values, possibleValues, 
										propertyValueVar,
										metaProperty.isOfUserType() ? user : null, 
										expression, varValues);
		}
	    else
	    {
	    	//value is a textbox (string, URL, Date, Time, Numeric, Boolean) 
	        JsonNode value = filterNode.get(QueryBuilderConstants.filterValue);
	        String valueStr = null;
	        // Dates may arrive without a value because a relative date operator can stand alone.
	        if (!isDate && (value == null || value.get(0) == null))
	        {    
	        	//ignore a filter if no values are specified
	        	return null;
	        }
	        
	        if (value != null)
	        {
		        // An array uses its first element. A plain text node has no element 0, so its own
		        // text is used.
		        if (value.get(0) != null)
		        {
		            valueStr = value.get(0).textValue();
		        }
		        else
		        {
		            valueStr = value.textValue();
		        }
	        }
	    	if(range.equals("http://www.w3.org/2001/XMLSchema#string"))
	        {
	    		parseFilterString(filterNode, propertyValueVar, valueStr,
	    				expression, varValues, multiValueSeparator, false);
	        }
	    	else if (range.equals("http://www.w3.org/2001/XMLSchema#anyURI"))
			{
	    		// URI ranges test the resource variable rather than the property variable.
	    		parseFilterString(filterNode, resourceConceptUri, valueStr,
	    				expression, varValues, multiValueSeparator, true);
	        }
	        else if (isDate) 
	        {
	            //a relative date filter may come without a filter value
	            JsonNode relativeDateOpNode = filterNode.get(QueryBuilderConstants.filterRelativeDateOp);
	            String relativeDateOp = null;
	            if (relativeDateOpNode != null)
	            {
	                relativeDateOp = relativeDateOpNode.textValue();
	            }
	            if (relativeDateOp == null && valueStr == null)
	            {
	            	//ignore a filter if no values are specified in the filter
	            	return null;
	            }
	            
	            parseFilterDate(filterNode, propertyValueVar, expression, varValues, 
	            				valueStr, isDateOnly);
	        }
	        else if (range.equals("http://www.w3.org/2001/XMLSchema#boolean")) 
	        {
	        	parseFilterBoolean(propertyValueVar, valueStr, expression, varValues);
	        }
	        else if (range.equals("http://www.w3.org/2001/XMLSchema#double")
					|| range.equals("http://www.w3.org/2001/XMLSchema#float")
					|| range.equals("http://www.w3.org/2001/XMLSchema#decimal")
					|| range.equals("http://www.w3.org/2001/XMLSchema#int")
					|| range.equals("http://www.w3.org/2001/XMLSchema#integer")
					|| range.equals("http://www.w3.org/2001/XMLSchema#long")
					|| range.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger"))
	        {

	    		// Several numeric values become one "IN" list. A single-element array falls
	    		// through to parseFilterNumber with that element.
	    		if(value instanceof ArrayNode && ((ArrayNode)value).size() > 1)
	    		{
	    			boolean hasUnassigned = false;
	    			ArrayNode array = (ArrayNode)value;
	    			List<String> numericValues = new ArrayList();
	    			for(int i = 0; i < array.size(); i++)
	    			{
	    				String val = array.get(i).textValue();
	    				// The unassigned marker is matched case-insensitively and is never written
	    				// as a number.
	    				if(QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(val))
	    					hasUnassigned = true;
	    				else if(val != null)
	    				{
	    					//only plain numbers are written into the query
	    					try
	    					{
	    						// Used only to reject text that is not a plain number; the trimmed
	    						// text is written unchanged. For example, "x" is dropped and " 5"
	    						// becomes "5".
	    						new java.math.BigDecimal(val.trim());
	    						numericValues.add(val.trim());
	    					}
	    					catch(NumberFormatException e)
	    					{
	    						// not a number, skipped
	    					}
	    				}
	    			}
    				if(hasUnassigned)
    				{
    					//unassigned values
						parseFilterNumber(propertyValueVar, QueryBuilderConstants.filterUnassigned, range, filterNode, "http://www.w3.org/2001/XMLSchema#", expression, varValues);
    				}
    				if(numericValues.size() > 0)
    				{
    					boolean addLastParenthesis = false;
    					//extend the unassigned check "(...)" with the value list inside the same parenthesis
    					if(hasUnassigned && expression.length() > 1 && expression.charAt(0) == '(' && expression.charAt(expression.length()-1) == ')')
    					{
    						addLastParenthesis = true;
    						expression.setLength(expression.length()-1);
    						expression.append(" || ");
    					}
    					expression.append(propertyValueVar).append(" IN (");
    					for(int i = 0; i < numericValues.size(); i++)
    					{
    						String val = (String)numericValues.get(i);
    						if(i>0)
    							expression.append(" , ");
							expression.append(val);
    					}
    					expression.append(')');
    					if(addLastParenthesis)
    						expression.append(')');
    				}
	    			
	    			// If every value was rejected and none was unassigned, this is empty and the
	    			// filter is ignored.
	    			return expression.toString();
	    		}
	    		
	    		parseFilterNumber(propertyValueVar, valueStr, range, filterNode, "http://www.w3.org/2001/XMLSchema#", expression, varValues);
	        }
	    }
		return expression.toString();
	}
	
	
	
}
