package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class BackwardCompatibility_SQL {
	
	/**
	 * This runs only when version is null; any non-null version returns false at once. After a
	 * change, the whole rewritten JSON goes into updatedJsonString[0], so the caller must pass an
	 * array of at least one element. Without a change, that slot is left as it was.
	 */
	public static boolean checkQueryBuilderOutputForUpdates(String jsonStr, String [] updatedJsonString, String version) throws ModelHandleException {
		if ( version != null ) {
			return false;
		}
		boolean updated = false;
		// Do BW compatibility Updates Here
		
		// Parse the JSON string into a tree
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null; // The streaming parser
		ObjectMapper mapper = null; // Use Jackson object mapper to convert json string to Java Object.
		JsonNode rootNode = null; // The root node of the POJO (object model)
		
		// Let's open the JSON input...
		try {
			parser = factory.createJsonParser(new StringReader(jsonStr));
			mapper = new ObjectMapper(factory); // use <factory>
		
			rootNode = mapper.readTree(parser); // Don't advance, use readTree() to populate the ObjectNode tree.
			
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}
		// The input must be a JSON object whose QueryBuilder member is an object holding
		// topFilterGroup; other shapes fail in these casts and lookups. Only the tree under
		// topFilterGroup.group is inspected.
		ObjectNode root = (ObjectNode) rootNode;
		ObjectNode topNode = (ObjectNode) root.get(QueryBuilderConstants.queryBuilder);
		JsonNode node = topNode.get(QueryBuilderConstants.topFilterGroup).get(QueryBuilderConstants.group);
		if ( (node != null) && node.isObject() )	
			updated = checkFilters(node);
		
		// The edits were made in place on rootNode, so writing the whole tree back carries them
		// into the output string.
		if ( updated ) {
			try {
				StringWriter w = new StringWriter();
				JsonGenerator generator = factory.createJsonGenerator(w);
				mapper.writeTree(generator, rootNode); // write json tree, using <generator>
				updatedJsonString[0] = w.toString();
			} catch (JsonParseException e) {
				throw new ModelHandleException(e.getMessage());
			} catch (IOException e) {
				throw new ModelHandleException(e.getMessage());
			};			
		}
		return updated;
	}
	
	/**
	 * This walks filtersAndGroups depth-first. An entry holding a filter is handled as a filter,
	 * and only an entry without one is searched for a nested group.
	 */
	private static boolean checkFilters(JsonNode group) {
		boolean updated = false;
		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		if ( filtersAndGroups != null ) {
			for ( int i = 0; i < filtersAndGroups.size(); ++i ) {
				JsonNode node = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				// The update call sits before "|| updated" so that it runs on every filter. With
				// the operands swapped, short-circuiting would skip every filter after the first
				// change.
				if ( node != null ) {
					// Backwards compatibility update
					updated = updateFilterNode(node) || updated;
				}
				else {
					node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
					if ( node != null )
						updated = checkFilters(node) || updated;
				}
			}
		}
		return updated;
	}

	/**
	 * Checks for the Open/InProgress status, and changes to the new "Unresolved" value.
	 * 
	 * @param node the filter object node
	 * @return <code>true</code> if a change has been made to the model object according to these instructions
	 */
	public static boolean updateFilterNode(JsonNode node) {
		// For example, values ["Open", "InProgress", "New"] become ["Unresolved", "New"], and
		// ["Closed", "Open"] becomes ["Resolved", "Unresolved"]. Mapped values come first, in
		// order of first appearance, and untouched values follow in their old order. The filter
		// must carry a textual id.
		boolean updated = false;
		if ( node.get(QueryBuilderConstants.id).textValue().equals("CM:RIDW.VW_REQUEST.REQUEST_STATUS") ) {
			JsonNode oldValues = node.get(QueryBuilderConstants.filterValue);
			if ( (oldValues != null) && (oldValues instanceof ArrayNode) ) {
				List<String> encounteredValues = new ArrayList<String>();
				// Any mention of Open, In Progress, and Closed means we have to clean it up.
				int oldValuesSize = oldValues.size();
				for ( int j = 0; j < oldValuesSize; ++j ) {
					String filterValue =  oldValues.get(j).textValue();
					// Change "Open", or "InProgress" to "Unresolved"
					if ( "Open".equals(filterValue) || "InProgress".equals(filterValue) ) {
						if ( !encounteredValues.contains("Unresolved") ) {
							encounteredValues.add("Unresolved");
						}
					} 
					// Change "Closed" to "Resolved"
					else if ( "Closed".equals(filterValue) ){
						if ( !encounteredValues.contains("Resolved") )							
							encounteredValues.add("Resolved");
					}					
				}
				// The list is non-empty only if some status was mapped. A filter without Open,
				// InProgress or Closed therefore keeps its values, and the method returns false.
				if ( !encounteredValues.isEmpty() ) {
					// Copy over the other untouched Values
					for ( int j = 0; j < oldValuesSize; ++j ) {
						String filterValue =  oldValues.get(j).textValue();
						if ( !( "Open".equals(filterValue) || "InProgress".equals(filterValue) || "Closed".equals(filterValue) ) ) {
							encounteredValues.add(filterValue);
						}
					}
				}
				if ( !encounteredValues.isEmpty() ) {
					updated = true;
					((ArrayNode) oldValues).removeAll();
					// Labels are replaced by the values themselves, so any earlier display text in
					// labels is dropped.
					JsonNode labelValues = node.get(QueryBuilderConstants.labels);
					if ( (labelValues != null) && (labelValues instanceof ArrayNode) ) {
						((ArrayNode) labelValues).removeAll();
					}
					else {
						// This is set to null so that the loop below writes only into a labels
						// array, never into a labels member of another kind.
						labelValues = null;
					}
					for ( String val: encounteredValues ) {
						((ArrayNode) oldValues).add(val);
						if ( labelValues != null )
							((ArrayNode) labelValues).add(val);
					}
					// Remove array condition
					if ( ( oldValuesSize > 1) && encounteredValues.size() == 1) {
						// We no longer have to honor the array condition in the operation!
						// As such we need to update the condition operator ("is any of" to "is" and "is not any of" to "is not")
						JsonNode operatorNode = node.get(QueryBuilderConstants.filterOperator);
						// For example, ["Open", "InProgress"] under "is any of" collapses to
						// ["Unresolved"], so the operator becomes "is". A filter that held only
						// one value to begin with keeps its operator.
						if ( operatorNode != null ) {
							String operator = operatorNode.textValue();
							if ( operator != null ) {
								if ( node instanceof ObjectNode ) {
									if ( operator.equals(QueryBuilderConstants.filterIsAnyOf) ) {
										((ObjectNode) node).put(QueryBuilderConstants.filterOperator, QueryBuilderConstants.filterIs);
									} else if ( operator.equals(QueryBuilderConstants.filterIsNotAnyOf) ) {
										((ObjectNode) node).put(QueryBuilderConstants.filterOperator, QueryBuilderConstants.filterIsNot);
									}
								}
							}
						}
					}					
				}				
			}
		}
		return updated;
	}

	/**
	 * Returns <code>true</code> if the given <code>node</code> is a string value, and the given <code>metaProperty</code> is
	 * an enumeration property.
	 * 
	 * @param metaProperty the meta property that has to be checked
	 * @param node the JSON node object that is supposed to contain string enumeration content
	 * @return <code>true</code> if the given <code>node</code> is a string value, and the given <code>metaProperty</code> is
	 * an enumeration property.
	 */	
	public static boolean isBackwardCompatibleString(IMetaProperty metaProperty, JsonNode node) {
		// This returns false when "type" is missing or not text, since textValue() is null for
		// non-textual nodes. The check ignores case, so "string" and "String" also match.
		if ( metaProperty.isEnumerationProperty() ) { // metaProperty was upgraded to an enumeration
			if ( node.get("type") != null && node.get("type").textValue() != null ) {
				if (  node.get("type").textValue().equalsIgnoreCase("STRING") ) {
					return true;
				}
			}
		}		
		return false;
	}
	

}
