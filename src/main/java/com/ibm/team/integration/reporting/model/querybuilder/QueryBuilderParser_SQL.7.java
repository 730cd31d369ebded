package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QueryBuilderParser_SQL extends QueryBuilderParser {

	private List<String> nonModifiedColumns = new ArrayList<String>();
	private boolean modifiedColumnExists = false;
	private final boolean forRuntime;

	
	private void processResultColumns(JsonNode allColumnsNode, StringBuilder resultColumnsStr, List<SortInfo> sortInfoList, 
			StringBuilder groupByStr, List<VariableBean> variables, List<String> extraJoins, boolean manualEdit, List<String> moreJoinConditions) throws ModelHandleException {
	
		// contains the json nodes for columns that display
		List<JsonNode> columnsNode = new ArrayList<JsonNode>();
		for (int i = 0; i < allColumnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode)allColumnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode!= null && columnNode.get(QueryBuilderConstants.hide) == null) {
				columnsNode.add(allColumnsNode.get(i));
			}
		}
		
		// contains the original name of a column and the next index to use for it
		Map<String,Integer> usedColumnNames  = new HashMap<String,Integer>(columnsNode.size());
		// contains the final name of a column (including variable name selected by the user) that is used to differentiate between selected columns.
		Set<String> usedVariableNames = new HashSet<String>(columnsNode.size());
		// maps the id and domain label of each URL column to a numbered URL alias; used to give the matching name column a _title alias
		Map<String,String> urlToNameMap = new HashMap<String,String>();
		
		List<Integer> sortOrder_Numbers = new ArrayList<Integer>();
		
		int nrOfUrlColumns = 0;
		String prevLabel = null;
		for (int i = 0; i < columnsNode.size(); i++) {
			
			ObjectNode columnNode = (ObjectNode)columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode != null) {
				String propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
				
				// update map of URL columns since we reached a URL column
				if (propertyId.toUpperCase(Locale.ENGLISH).endsWith(QueryBuilderConstants.urlColumn)) {
					nrOfUrlColumns++;
					urlToNameMap.put(propertyId +columnNode.get(QueryBuilderConstants.domainLabel).textValue(), QueryBuilderConstants.urlColumn + nrOfUrlColumns);
				}
				
				// check and record sortOrder
				String label = null;
				JsonNode labelNode = columnNode.get(QueryBuilderConstants.customLabel);
				if (labelNode != null) {
					label = labelNode.textValue();
				}
				if (prevLabel == null || !prevLabel.equals(label)) {
					prevLabel = label;
					if (columnNode.get(QueryBuilderConstants.sortType) != null) {
						String sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();
						int order = 0;
						boolean okNumber = false;
						if (columnNode.get(QueryBuilderConstants.sortOrder) != null) {
							try {
								order = Integer.parseInt(columnNode.get(QueryBuilderConstants.sortOrder).textValue());
								okNumber = true;
							}catch (NumberFormatException  e){
							}
						}else if (sortType != null && sortType.length() > 0){						
							okNumber = true;
						}
						if (okNumber) {
							sortOrder_Numbers.add(order);
						}
					}
				}
			}
		}
		if (sortOrder_Numbers.size() > 1) {
			// Sort the sorting order numbers
			Collections.sort(sortOrder_Numbers, new Comparator <Integer>() {
				public int compare(Integer o1, Integer o2) {
					return o1 > o2 ? 1 : o1 ==o2 ? 0 : -1;
				}});
		}

		SortInfo[] sortList = new SortInfo[0];
		if (sortOrder_Numbers.size() > 0) {
			sortList = new SortInfo[sortOrder_Numbers.size()];
		}

		// used for passing a custom column id if it is absolutely needed
		String variableIdentifier = null;
		
		String hiddenIdShortTable = null;

		String prevColumnLabel = null;
		SortInfo lastSortInfo = null;
		// Main for-loop - iterates through all columns that are being returned/displayed
		for (int i = 0; i < columnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode)columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode == null) {
				continue;
			}
			boolean hiddenIdColumn = (columnNode.get("hidden-id") != null);
			
			boolean selectedPropsIsExpression = false;
			
			// propertyName: the column name as used in a sql statement
			// propertyColumnName: the column name as used internally
			// propertyId: id as know in the metamodel
			// propertyLabel: label as known in the metamodel
			// metaProperty: user for getting the type, the db column name etc

			class Property extends QueryBuilderParser.Property{
				String propertyId;
				String propertyLabel;
				String tableId; // domain
				String tableLabel; // domainLabel
				IMetaProperty metaProperty = null;
				String origPropertyName;
				String tableName;
			}
			ArrayList<Property> properties = new ArrayList<Property>();
			{			
				// selectedPropsIsExpression is true when the column is a custom expression over several variables
				
				JsonNode node = columnNode.get(QueryBuilderConstants.isCustom);
				selectedPropsIsExpression = node != null ? node.booleanValue() : false;
			
				if (selectedPropsIsExpression) { // when properties selected in rowNode is an expression
					JsonNode allVariables = columnNode.get(QueryBuilderConstants.variables);
					for (JsonNode varNode: allVariables) {
						Property property = new Property();
						property.variableName = varNode.get(QueryBuilderConstants.varName).textValue();
						property.propertyId = varNode.get(QueryBuilderConstants.id).textValue();
						property.propertyLabel = JSONUtils.getString(varNode, QueryBuilderConstants.label);
						property.tableId = varNode.get(QueryBuilderConstants.domain).textValue();
						property.tableLabel = varNode.get(QueryBuilderConstants.domainLabel).textValue();
			            property.metaProperty = getMetaProperty(property.tableId, property.propertyId, property.propertyLabel);
			            properties.add(property);
					}
				} else { // when properties selected is not an expression
					Property property = new Property();
					property.propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
					property.propertyLabel = JSONUtils.getString(columnNode, QueryBuilderConstants.label);
					property.tableId = columnNode.get(QueryBuilderConstants.domain).textValue();
					property.tableLabel = columnNode.get(QueryBuilderConstants.domainLabel).textValue();					
					properties.add(property);
	
					boolean isCustomColumnInManualMode = false;
					boolean bModelMismatch = false;

					// this is a column from the old Manual mode.
					if (property.propertyId.equals(QueryBuilderConstants.CustomColumnId) || QueryBuilderConstants.CustomDomain.equals(property.tableId) || manualEdit) {
						isCustomColumnInManualMode = true;
					}

					// this is a column from the old query that was built in the query builder
					else {
						// there could be situations where a property is not found anymore in the live model
						property.metaProperty = getMetaProperty(property.tableId, property.propertyId, property.propertyLabel);
						if (property.metaProperty == null) {
							isCustomColumnInManualMode = true;
							bModelMismatch = true;
						}
					}
					
					if (isCustomColumnInManualMode) {
						// manual query
						
						String variableName = JSONUtils.getString(columnNode, QueryBuilderConstants.variableName);
						if (variableName == null) {
							continue;
						}
						String columnLabel = JSONUtils.getString(columnNode, QueryBuilderConstants.customLabel);
						String variableType = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);

						if (columnLabel == null) {
							columnLabel = variableName;
						}
						if (variableType == null) {
							variableType = "xsd:string";
						}
						variables.add(new VariableBean(variableName, variableType, columnLabel, i));
						resultColumnsStr.append(validateColumnAlias(variableName.toUpperCase()));

						if (bModelMismatch) {
							throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {columnLabel});
						}
						continue;
					}
				}
	
				String columnLabel = null;
				String modifier = null;
				
				// to determine if properties need to be combined
				boolean sameLabelAsPrevious = false;
				if (columnNode.get(QueryBuilderConstants.customLabel) != null) {
					columnLabel = columnNode.get(QueryBuilderConstants.customLabel).textValue();
					if (columnLabel != null && columnLabel.length() > 0) {
						if (columnLabel.equals(prevColumnLabel)) {
							sameLabelAsPrevious = true;
						}
					}
					prevColumnLabel = columnLabel;
				}
				if (columnNode.get(QueryBuilderConstants.modifier) != null){
					modifier = columnNode.get(QueryBuilderConstants.modifier).textValue();
					sameLabelAsPrevious = false;
					prevColumnLabel = null;
				}
				
				// todo  note that we really should use metaProperty instead of doing string editing
				
				for (Property property: properties) {
					property.propertyName = property.propertyId.substring(property.propertyId.indexOf(":") + 1);				
					property.origPropertyName = property.propertyName;
					property.tableName = QueryBuilderConstants.fixOdsTableName(property.tableId.substring(property.tableId.indexOf(":") + 1));
	
					// drop a trailing "[...]" suffix from the table label
					int ind = property.tableLabel.lastIndexOf("[");  // Note that this will also strip off [User] ..e.g. Owner [User]	
					if (ind > 0) {
						property.tableLabel = property.tableLabel.substring(0, ind-1);
					}
				}
	
				String propertyColumnName = null;
				variableIdentifier = null;
	
				// note that this will be a combination of multiple selections for calculated properties.
				String modifiedPropertyName = properties.get(0).propertyName;
				
				if (columnBelongsToUsedTable(properties.get(0).tableName, properties.get(0).tableLabel)) {
				
					if (columnLabel == null) {
						columnLabel = properties.get(0).metaProperty.getDisplayName(this.getLocale());
					}
			
					for (Property property: properties) {
						String shortTableName = getTableQueryInfo(property.tableLabel, property.tableName, null, true).getShortTableName();
	
						if (property.metaProperty.getQueryExpression() != null && !property.metaProperty.isCustomProperty()) {
							property.origPropertyName = property.propertyName;
							property.propertyName = property.metaProperty.getQueryExpression();
							property.propertyName = property.propertyName.replace(property.tableName, shortTableName);
							if (property.metaProperty.getJoins() != null && !property.metaProperty.getJoins().isEmpty()) {			
								boolean innerjoin = true;
								if (property.metaProperty.getLowerBound() == 0) {
									innerjoin = false;
								}
								property.propertyName = processExpressionWithJoinOrTwoLevelFilter(property.tableName, shortTableName, property.propertyName, property.metaProperty, extraJoins, innerjoin);
							}
						} else if (property.metaProperty.getJoins() != null && property.metaProperty.getJoins().size() > 0 &&
								(property.metaProperty.isOfUserType()|| (property.metaProperty.isCustomProperty() && !property.metaProperty.isRelationshipAsAttribute()))) {
							String customTableName = null;
							String shortTableNameForCustom = null;
							if (property.metaProperty.isOfUserType() && !property.metaProperty.isCustomProperty() ){
								property.tableId = "Common:RIDW.VW_RESOURCE";
								customTableName = property.tableId.substring(property.tableId.indexOf(":")+1);
								if (hiddenIdColumn) {
									property.metaProperty = getMetaProperty(property.tableId, "Common:RIDW.VW_RESOURCE.RESOURCE_ID");
									shortTableNameForCustom = hiddenIdShortTable;
									property.propertyId = "Common:RIDW.VW_RESOURCE.RESOURCE_ID";
									property.propertyName = "RIDW.VW_RESOURCE.RESOURCE_ID";
								} else {									
									property.propertyId = "Common:RIDW.VW_RESOURCE.FULL_NAME";
									property.propertyName = "RIDW.VW_RESOURCE.FULL_NAME";
									shortTableNameForCustom = getTableQueryInfo(null, customTableName, null, true, true).getShortTableName();									
									StringBuilder joinCondition = new StringBuilder();
									generateCustomJoin(customTableName, shortTableNameForCustom, property.metaProperty, property.tableName, shortTableName, shortTableName,
											"LEFT OUTER JOIN ", 0, joinCondition, false);
									extraJoins.add(joinCondition.append(QueryBuilderConstants.newLine).toString());
									// to be used in case duplicate column shows up so that it can use RIDW.VW_RESOURCE.RESOURCE_ID
									hiddenIdShortTable = shortTableNameForCustom;
								}
								property.metaProperty = getMetaProperty(property.tableId, property.propertyId);
							} else if (property.metaProperty.isCustomProperty() && property.metaProperty.getJoins().size() >= 2) {
								property.propertyName = property.metaProperty.getColumn();
								customTableName = property.propertyName.substring(0, property.propertyName.lastIndexOf(QueryBuilderConstants.dot));
	
								shortTableNameForCustom = processCustomProperty(property.tableName, property.tableLabel, shortTableName, property.propertyId, customTableName, property.metaProperty, extraJoins);
	
								if (property.metaProperty.getQueryExpression() != null) {
									property.propertyName = property.metaProperty.getQueryExpression();
									property.propertyName = property.propertyName.replace(customTableName, shortTableNameForCustom);
								}
							}
							property.tableName = customTableName;
							shortTableName = shortTableNameForCustom;
						} else if (property.metaProperty.isRelationshipAsAttribute()) {
							if (!property.metaProperty.isCustomProperty()) {
								IMetaProperty targetMetaProperty = null;
								if (hiddenIdColumn) {
									IMetaProperty[] idProps = property.metaProperty.getType().getDbIDProperties();
									if (idProps != null && idProps.length > 0) {
										targetMetaProperty = idProps[0];
									}
									shortTableName = hiddenIdShortTable;
								} else {
									shortTableName = processRelationshipAsAttributeProperty(property.metaProperty, property.tableName, shortTableName, false, extraJoins, moreJoinConditions)[0];
									targetMetaProperty = property.metaProperty.getType().getNameProperty();
									hiddenIdShortTable = shortTableName;
								}
								property.tableName = QueryBuilderConstants.fixOdsTableName(property.metaProperty.getType().getName());
		
								if (targetMetaProperty.getQueryExpression() != null) {
									property.origPropertyName = property.propertyName;
									property.propertyName = targetMetaProperty.getQueryExpression();
									property.propertyName = property.propertyName.replace(property.tableName, shortTableName);
								} else {
									property.propertyName = targetMetaProperty.getName();
								}
								property.propertyId = targetMetaProperty.getURI().replace("/", ":");
								property.metaProperty = targetMetaProperty;
							}else {
								List<String> tempExtraJoins = new ArrayList<String>();
								shortTableName = processCustomRelationshipAsAttributeProperty(property.metaProperty, property.tableName, shortTableName, false, tempExtraJoins, moreJoinConditions)[0];
								extraJoins.addAll(tempExtraJoins);
								// get the propertyName and entityTable from the column
								property.propertyName = property.metaProperty.getColumn();
								property.tableName = property.propertyName.substring(0, property.propertyName.lastIndexOf(QueryBuilderConstants.dot));
							}
						} else if (property.metaProperty.getIdEquivalentProperty() != null && hiddenIdColumn) {
							// a hidden-id column uses the id equivalent property
							property.metaProperty = property.metaProperty.getIdEquivalentProperty();
							property.propertyName = property.metaProperty.getColumn();
						}
	
						// change table prefixes to short names
						if (property.propertyName.indexOf(property.tableName + QueryBuilderConstants.dot) == 0 && shortTableName != null) {
							property.propertyName = property.propertyName.replace(property.tableName + QueryBuilderConstants.dot, shortTableName + QueryBuilderConstants.dot);
						}
					}
					
					// todo would it be better to have the modifiedPropertyName embedded in the property?
					modifiedPropertyName = properties.get(0).propertyName;
	
					// for giving a modifier to a metaProperty that is actually a calculated/expression property
					if (modifier != null) {
						modifier = columnNode.get(QueryBuilderConstants.modifier).textValue();
						if (modifier.trim().length() > 0) {
							if (QueryBuilderConstants.custom.equalsIgnoreCase(modifier)) {
								modifiedPropertyName = buildCustomExpression(columnNode, properties);
								modifiedColumnExists = true;
							} else {
								modifiedPropertyName = properties.get(0).propertyName;
								
								String range = properties.get(0).metaProperty.getTypeURI();
								boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
								
								String xsdLocalName = (range.length() > "http://www.w3.org/2001/XMLSchema#".length()) ? 
										range.substring("http://www.w3.org/2001/XMLSchema#".length()) :
										"";
								boolean isNumber = XSDTypeMap.NUMBER_DATA_TYPES.contains(xsdLocalName);
								
								if (modifier.equalsIgnoreCase(QueryBuilderConstants.min) || modifier.equalsIgnoreCase(QueryBuilderConstants.max)) {								
									if (!isDate && !isNumber){
										throw new ModelHandleException("SaveQueryBuilder_InvalidModifierMIN_MAX", new String[]{columnLabel});
									}
								} else if (modifier.equalsIgnoreCase(QueryBuilderConstants.avg) || modifier.equalsIgnoreCase(QueryBuilderConstants.sum)) {
									if (!isNumber) {
										throw new ModelHandleException("SaveQueryBuilder_InvalidModifierAVG_SUM", new String[]{columnLabel});							
									}
								}
								
								modifiedColumnExists = true;
	
								JsonNode modifierValObj = columnNode.get(QueryBuilderConstants.filterValue);
								JsonNode relativeDateOp = columnNode.get(QueryBuilderConstants.filterRelativeDateOp);
	
								if (isJsonNodeEmpty(modifierValObj) && isJsonNodeEmpty(relativeDateOp)) {												
									if (QueryBuilderConstants.count.equalsIgnoreCase(modifier)) {
										modifiedPropertyName = modifier + QueryBuilderConstants.openBrace + " DISTINCT " + properties.get(0).propertyName + QueryBuilderConstants.closedBrace;
									} else {
										IMetaType metaType = (IMetaType) properties.get(0).metaProperty.getOwner();
										String idPropertyName = getGeneratedIDPropertyForMetaType(properties.get(0).tableLabel, metaType);
										StringBuilder noIDFilterStr = new StringBuilder();
										this.addUnassignedFilter(noIDFilterStr, idPropertyName, true, true);
										modifiedPropertyName = modifier + QueryBuilderConstants.openBrace + properties.get(0).propertyName + QueryBuilderConstants.closedBrace;
									}
								} else {
									StringBuilder filterStrTemp = new StringBuilder();
									FilterTableInfo tableInfo = processIndividualFilterNode(columnNode, extraJoins, filterStrTemp, QueryBuilderConstants.AND,
											false, true, true, true, false, moreJoinConditions);
									IMetaType metaType = (IMetaType) tableInfo.metaProperty.getOwner();
									String idPropertyName = getGeneratedIDPropertyForMetaType(properties.get(0).tableLabel, metaType);
									if (modifier.equalsIgnoreCase(QueryBuilderConstants.count)) {
										modifiedPropertyName = modifier + QueryBuilderConstants.openBrace + "DISTINCT CASE WHEN " + filterStrTemp.toString() + " THEN "
												+ idPropertyName + " END " + QueryBuilderConstants.closedBrace;
									} else {
										modifiedPropertyName = modifier + QueryBuilderConstants.openBrace + "CASE WHEN " + filterStrTemp.toString() + " THEN "
												+ properties.get(0).propertyName + " ELSE 0 END " + QueryBuilderConstants.closedBrace;
									}
									boolean asPercentage = false; 
									{
										JsonNode asPercentageObj = columnNode.get(QueryBuilderConstants.asPercentage);
										if (asPercentageObj != null) {
											asPercentage = asPercentageObj.booleanValue();
										}
									}
									if (asPercentage) {
										String countAll = modifier + QueryBuilderConstants.openBrace + " DISTINCT " + idPropertyName + QueryBuilderConstants.closedBrace;
										// we need to take care of the case where the CASE SUM IS divided by zero
										modifiedPropertyName = ("CASE WHEN (CAST(" + countAll + " AS DECIMAL)) > 0 THEN CAST(" + modifiedPropertyName + " AS DECIMAL) / " + "CAST(" + countAll +" AS DECIMAL) ELSE 0 END " );
									}
	
								}
								
								if (QueryBuilderConstants.avg.equalsIgnoreCase(modifier)) {
									modifiedPropertyName = "CAST(" + modifiedPropertyName + " AS DECIMAL(15, 2))";
								}
							}
							
							resultColumnsStr.append(modifiedPropertyName);
						} else {
							modifier = null;
						}
					}
					if (modifier == null) {
						if (selectedPropsIsExpression) {
							modifiedPropertyName = buildCustomExpression(columnNode, properties);
							if (forRuntime && modifiedPropertyName != null && !modifiedPropertyName.contains("/*validate_off{*/")) {
								modifiedPropertyName = "(/*validate_off{*/ " + modifiedPropertyName + " " + "/*}*/" + ")";
							}
							nonModifiedColumns.add(modifiedPropertyName);
							resultColumnsStr.append(modifiedPropertyName);
						} else {
							nonModifiedColumns.add(properties.get(0).propertyName);
							resultColumnsStr.append(properties.get(0).propertyName);
						}
					}			
				} else { // start if column does not belong to used table			
					propertyColumnName = properties.get(0).propertyName;
					propertyColumnName = propertyColumnName.substring(propertyColumnName.lastIndexOf(QueryBuilderConstants.dot) + 1, propertyColumnName.length());
					String variableName = variableIdentifier;
					if (variableName == null) {
						variableName = propertyColumnName;
					}
					String variableType = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);
					String type = XSDTypeMap.typeWithoutPrefix(variableType);

					// if the column is of a numeric type use the -9999999 number instead of null
					if (XSDTypeMap.isNumericType(type) || columnNode.get(QueryBuilderConstants.modifier) != null) {						
						resultColumnsStr.append(-9999999.0);
					}
					else {
						String dbVendor = getDataSource().getDatabaseVendorName().trim();
						if ("derby".equalsIgnoreCase(dbVendor)) {
							resultColumnsStr.append("CAST(NULL AS CHAR)");							
						} else {
							resultColumnsStr.append("NULL");
						}
					}
				} // end if column does not belong to used table
	
				Property prop = properties.get(0);
	
				if (prop.metaProperty.getQueryExpression() != null) {
					propertyColumnName = prop.origPropertyName;
					int idx1 = propertyColumnName.indexOf("_ID__ref");
					if (idx1 != -1) {
						propertyColumnName = propertyColumnName.substring(0, idx1);
					}
					idx1 = propertyColumnName.lastIndexOf(QueryBuilderConstants.underscore);
					if (idx1 != -1) {
						propertyColumnName = propertyColumnName.substring(idx1+1);
					}	
	
					idx1 = propertyColumnName.lastIndexOf(QueryBuilderConstants.dot);
					if (idx1 != -1) {
						propertyColumnName = propertyColumnName.substring(idx1+1);
					}
					idx1 = propertyColumnName.toUpperCase(Locale.ENGLISH).lastIndexOf("%5F");
					if (idx1 != -1) {
						propertyColumnName = propertyColumnName.substring(idx1+3);
					}						
				} else {
					propertyColumnName = prop.propertyName.substring(prop.propertyName.lastIndexOf(QueryBuilderConstants.dot) + 1);
				}
	
				if (modifier == null) {
					// a URL column gets its numbered URL alias, and the name column of the same property and domain
					// gets that alias with '_title' appended
					if (urlToNameMap.containsKey(prop.propertyId+prop.tableLabel)) {
						variableIdentifier = urlToNameMap.get(prop.propertyId+prop.tableLabel);
						resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
					}
					else if (propertyColumnName.toUpperCase(Locale.ENGLISH).equals(QueryBuilderConstants.nameColumn)) { 
						int index = prop.propertyId.toUpperCase(Locale.ENGLISH).indexOf(QueryBuilderConstants.nameColumn);
						if (index != -1) {
							String correspondingUrlPropId = prop.propertyId.substring(0, index-1) + QueryBuilderConstants.dot + QueryBuilderConstants.urlColumn;
							if (urlToNameMap.containsKey(correspondingUrlPropId+prop.tableLabel)) {
								variableIdentifier = urlToNameMap.get(correspondingUrlPropId + prop.tableLabel) + "_title";
								resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
							}
						}
					}
				}
	
				if (variableIdentifier == null) {
					variableIdentifier = propertyColumnName;
					JsonNode variableNameObj = columnNode.get(QueryBuilderConstants.variableName);
					if (variableNameObj != null) {
						variableIdentifier = variableNameObj.textValue();
						if (variableIdentifier.lastIndexOf(QueryBuilderConstants.dot) != -1) {
							variableIdentifier = propertyColumnName;
						}
					}
	
					int intIndex = 1;
					Integer index = usedColumnNames.get(propertyColumnName);
					if (!variableIdentifier.equals(propertyColumnName) && !usedVariableNames.contains(variableIdentifier)) {
						resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
						try {
							if (variableIdentifier.length() > propertyColumnName.length()) {
								String num = variableIdentifier.substring(propertyColumnName.length());
								if (num.startsWith(QueryBuilderConstants.underscore)) {
									num = num.substring(1);
								}
								intIndex = Integer.parseInt(num) + 1;
							}
						} catch (Exception e) {
						}
					} else {
						boolean forceAs = false;
						if (index != null && usedVariableNames.contains(variableIdentifier)) {
							variableIdentifier = propertyColumnName;
							if (prop.metaProperty.getQueryExpression() != null) {
								variableIdentifier += QueryBuilderConstants.underscore;
							}
							// manage case where there's already a "propertyName" and also "propertyName_2"
							int nextIndex = index;
							String uniqueID = variableIdentifier  + nextIndex;
							while (usedVariableNames.contains(uniqueID)) {
								nextIndex++;
								uniqueID = variableIdentifier  + nextIndex; 
							}
							variableIdentifier = uniqueID;
							intIndex = nextIndex + 1;
							forceAs = true;
						}
						if (modifier != null || prop.metaProperty.getQueryExpression() != null)
							forceAs = true;
						
						if (!columnBelongsToUsedTable(prop.tableName, prop.tableLabel))
							forceAs = true;
						
						if(selectedPropsIsExpression)
							forceAs = true;
						
						if (forceAs) {
							if (variableIdentifier.indexOf("ext_") != -1) {
								variableIdentifier = variableIdentifier.split("ext_")[0] + "ext_" + i;
							}
							resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
						}
	
					}
					usedColumnNames.put(propertyColumnName, intIndex);
					usedVariableNames.add(variableIdentifier);
				} else {
					if (!usedVariableNames.contains(variableIdentifier)) {
						usedVariableNames.add(variableIdentifier);
					}
				}
	
				String type = null;
	
				String httpTypeString = "xsd:anyURI";
				if (selectedPropsIsExpression) {
					type = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);
					if (type == null) {
						type = "xsd:string";
					}
				} else if ("COUNT".equals(modifier)) {
					type = "xsd:integer";
					JsonNode asPercentageObj = columnNode.get(QueryBuilderConstants.asPercentage);
					if (asPercentageObj != null && asPercentageObj.booleanValue()) {
						type = "gw:percentage";
					}
				} else
					if (propertyColumnName.endsWith("URL")) {
						type = httpTypeString;
					} else {
						type = prop.metaProperty.getTypeURI();
						if (type.indexOf("http://www.w3.org/2001/XMLSchema#") == 0) {
							type = type.replace("http://www.w3.org/2001/XMLSchema#", "xsd:");
						} else
							if (GW.dayOfWeek.getURI().equals(type)) {
								type = "gw:dayOfWeek";
							} else
								if (GW.monthOfYear.getURI().equals(type)) {
									type = "gw:monthOfYear";
								} else
									if (GW.quarterOfYear.getURI().equals(type)) {
										type = "gw:quarterOfYear";
									}
					}
	
	
				String metamodelId = null;
				if (type.equals(httpTypeString)) {
					metamodelId = prop.metaProperty.getOwner().getOwner().getURI();
					if (metamodelId.endsWith("/")) {
						metamodelId = metamodelId.substring(0, metamodelId.length()-1);
					}
				}
	
				JsonNode hideGenerate = columnNode.get(QueryBuilderConstants.hideGenerate);
				variables.add(new VariableBean(variableIdentifier, type, columnLabel, i, metamodelId, hideGenerate == null ? false : hideGenerate.booleanValue()));
				columnNode.put(QueryBuilderConstants.variableName, variableIdentifier);
				columnNode.put(QueryBuilderConstants.variableType, type);
	
				String sortType = null;
				if (columnNode.get(QueryBuilderConstants.sortType) != null) {
					sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();
				}
				if (sortType != null && !sameLabelAsPrevious) {
					int order = 0;
					boolean okNumber = false;
					if (columnNode.get(QueryBuilderConstants.sortOrder) !=null)  {
						try {
							order = Integer.parseInt(columnNode.get(QueryBuilderConstants.sortOrder).textValue());
							okNumber = true;
						}catch (NumberFormatException  e){
						}
					}else {
						okNumber = true;
					}
					if (okNumber) {
						for (int j = 0; j < sortOrder_Numbers.size(); j++) {
							if (sortOrder_Numbers.get(j) == order) {
								int pos = j;
								while (pos < sortList.length && sortList[pos] != null) {
									pos++;
								}
								if (modifiedPropertyName.equals(prop.propertyName) && prop.metaProperty.getQueryExpression() != null) {
									modifiedPropertyName = variableIdentifier;
								}								
								sortList[pos] = lastSortInfo = new SortInfo(modifiedPropertyName, variableIdentifier, sortType, columnLabel);
								break;
							}
						}
					}
				} else if (sameLabelAsPrevious && lastSortInfo != null) {
					if (columnLabel != null && columnLabel.equals(lastSortInfo.columnLabel)) {
						lastSortInfo.addCombineColumn(variableIdentifier, modifiedPropertyName);
					}
				}
			}
		} // end main for-loop - iterates through all columns that are being returned/displayed

		if (modifiedColumnExists && nonModifiedColumns.size() > 0) {
			groupByStr.append("GROUP BY ");
			for (int g=0; g < nonModifiedColumns.size(); g++) {
				groupByStr.append( nonModifiedColumns.get(g));
				if (g < nonModifiedColumns.size() -1) {
					groupByStr.append(",\n         ");
				}
			}
		}
	
		// transfer sortList to sortInfoList
		for (int s = 0; s < sortList.length; s++) {
			sortInfoList.add(s, sortList[s]);
		}
	}

	
	private static class FilterTableInfo {
		public IMetaProperty metaProperty;
		
		// the short table name is not kept; callers only use the metaProperty
	    FilterTableInfo(String shortTableName, IMetaProperty metaProperty) {
			this.metaProperty = metaProperty;
		}
		
	}	
}
