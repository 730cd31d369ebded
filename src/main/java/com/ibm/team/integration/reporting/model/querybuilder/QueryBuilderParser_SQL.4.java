package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns query builder filter nodes into SQL filter text and the extra join clauses they need.
 */
public class QueryBuilderParser_SQL extends QueryBuilderParser {
    /**
     * Result of a processed filter. It holds the meta property of the filtered column and is
     * returned even when no filter text was appended.
     */
    private static class FilterTableInfo {
        public IMetaProperty metaProperty;
        FilterTableInfo(String shortTableName, IMetaProperty metaProperty) {
            this.metaProperty = metaProperty;
        }
    }
    
    /**
     * Only OPTIONAL is checked in this class. A filter on a table joined that way is written as
     * optional unless the caller forces it to be required.
     */
    private enum JoinType {
        SELECT_ALL,
        SELECT_ALL_FULL,
        SWITCH,
        OPTIONAL // filters on a table joined this way are optional
    }
    
    private Map<String, List<TableQueryInfo>> tableNames;
    private Map<String, String> customProperties;
    
    /**
     * key = (shortTableName + metaprop URI) so we won't create an extra join for relationship as attribute
     * value = short names of the target table and of the joined lookup table added for relationshipAsAttribute
     * So we won't add extra tables we are already using
     */
    private Map<String, String[]> addedFilterForRelationshipAsAttProp = null;
            
    /**
     * Writes one filter condition into filterStr and adds the joins it needs to extraJoins.
     * Returns null when the filter is skipped: its table is not used and reuse is off, or it is a
     * custom property and skipCustom is set. Otherwise returns a FilterTableInfo, even when an
     * empty value means no text was written. Throws ModelHandleException when the property cannot
     * be resolved.
     */
    private FilterTableInfo processIndividualFilterNode(JsonNode node, List<String> extraJoins, StringBuilder filterStr, String operation, boolean firstProcessed, boolean reuseTable, boolean forceRequired, boolean filterInnerJoin, boolean skipCustom, List<String> moreJoinConditions) throws ModelHandleException{
        String tableId = node.get(QueryBuilderConstants.domain).textValue();
        String propertyId= node.get(QueryBuilderConstants.id).textValue();
        String propertyLabel = JSONUtils.getString(node, QueryBuilderConstants.label);
        
        // The prefix up to the first colon is dropped, so "ns:prop" becomes "prop". With no colon,
        // indexOf gives -1 and the whole id is kept.
        String propertyName = propertyId.substring(propertyId.indexOf(":")+1);
        String tableName = QueryBuilderConstants.fixOdsTableName(tableId.substring(tableId.indexOf(":")+1));
        String tableLabel = getFilterDomainLabel( node);
        
        // A label equal to the table name means no instance was picked. The label of the first
        // registered instance of that table is used, so the filter binds to that alias.
        if (tableName.equals(tableLabel)) {
            List<TableQueryInfo> tableLabels = tableNames.get(tableName);
            if (tableLabels != null && !tableLabels.isEmpty()) {
                tableLabel = tableLabels.get(0).tableLabel;
            }
        }

        // skip filters on tables the query does not use, unless the table may be reused
        if (!reuseTable && !columnBelongsToUsedTable(tableName, tableLabel)) {
            return null;
        }

        TableQueryInfo tableInfo = getTableQueryInfo(tableLabel, tableName, null, true);
        String shortTableName = tableInfo.getShortTableName();
        boolean filterIsOptional = false;
        // forceRequired wins over an OPTIONAL join type, so the filter is then always written as
        // required.
        if (!forceRequired && tableInfo.getJoinType() != null) {
            filterIsOptional = tableInfo.getJoinType().equals(JoinType.OPTIONAL);
        }
             
        IMetaProperty metaProperty = getMetaProperty(tableId, propertyId, propertyLabel);
        if (metaProperty == null) {
            throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[]{propertyId}); //$NON-NLS-1$
        }
        if (skipCustom && metaProperty.isCustomProperty()) {
            return null;
        }
        
        if (metaProperty.getFilterQueryExpression() != null) {
            propertyName = metaProperty.getFilterQueryExpression();
            // Table names in the filter expression are rewritten to the alias, so the expression
            // refers to the joined instance and not the bare table.
            propertyName = propertyName.replace(tableName, shortTableName);
            String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
            boolean isFilterByTwoValues = isTreeFilterByTwoLevels(metaProperty, operator);
                        
            //Create extra join for properties that need a special query expression to filter
            if (isFilterByTwoValues || 
                    (metaProperty.getFilterQueryExpression().equals(metaProperty.getQueryExpression()) &&                    
                    metaProperty.getJoins() != null && !metaProperty.getJoins().isEmpty())) {
                boolean innerJoin = filterInnerJoin;
                if (metaProperty.getLowerBound() == 0) { //optional property, so the join must be an outer one
                    innerJoin = false;
                }
                propertyName =   processExpressionWithJoinOrTwoLevelFilter(tableName, shortTableName, propertyName,                        
                        metaProperty, extraJoins, innerJoin);
            }           
        } else if (metaProperty.isOfUserType() && !metaProperty.isCustomProperty()) {
            propertyName = metaProperty.getColumn();
        } else if (metaProperty.isCustomProperty() && metaProperty.getJoins().size() >= 2 && !metaProperty.isRelationshipAsAttribute()) {       
            
            if (metaProperty.getIdEquivalentProperty() != null) {//custom enumeration
                propertyName = metaProperty.getIdEquivalentProperty().getColumn();
            } else {
                propertyName = metaProperty.getColumn();
            }
   
            // The custom table is the column name up to its last dot, so "S.TBL.COL" gives
            // "S.TBL".
            String customTableName = propertyName.substring(0, propertyName.lastIndexOf(QueryBuilderConstants.dot));
            shortTableName = processCustomProperty(tableName, tableLabel, shortTableName, propertyId, customTableName, metaProperty, extraJoins);
            tableName = customTableName;

        } else if (metaProperty.isRelationshipAsAttribute()) {
            if (!metaProperty.isCustomProperty()){ 
                String[] result = processRelationshipAsAttributeProperty(metaProperty, tableName, shortTableName, true, extraJoins, moreJoinConditions);
                // result[0] is a qualified column on the lookup table, and the table name is taken
                // from it in the same way.
                propertyName = result[0];
                tableName = propertyName.substring(0, propertyName.lastIndexOf(QueryBuilderConstants.dot));
                shortTableName = result[1];
            } else {
                propertyName = metaProperty.getColumn();
                String targetTableName = propertyName.substring(0, propertyName.lastIndexOf(QueryBuilderConstants.dot));
                List<String> tempExtraJoins = new ArrayList<String>();
                String[] result = processCustomRelationshipAsAttributeProperty(metaProperty, tableName, shortTableName, true, tempExtraJoins, moreJoinConditions);
                shortTableName = result[0];
                extraJoins.addAll(tempExtraJoins);
                tableName = targetTableName;
            }
            
        } else if (metaProperty.isEnumerationProperty() && metaProperty.getIdEquivalentProperty() != null) {
            propertyName = metaProperty.getIdEquivalentProperty().getColumn();
            
            String operator  = node.get(QueryBuilderConstants.filterOperator).textValue();            
            if (isTreeFilterByTwoLevels(metaProperty, operator)) {
                processExpressionWithJoinOrTwoLevelFilter(tableName, shortTableName, propertyName,
                                metaProperty, extraJoins, false);
            }
           
        }
        // Only a leading "table." prefix is swapped for the alias. A column already qualified by
        // another table is left unchanged.
        if (propertyName.indexOf(tableName + QueryBuilderConstants.dot) == 0 && shortTableName != null) {
            propertyName = propertyName.replace(tableName + QueryBuilderConstants.dot, shortTableName + QueryBuilderConstants.dot);
        }
        
        boolean isBackwardCompatibleStr = BackwardCompatibility_SQL.isBackwardCompatibleString(metaProperty, node);
        
        // Enumerations that are not backward compatible, and user types, are filtered by their
        // list of values in the else branch below.
        if ((!metaProperty.isEnumerationProperty() || isBackwardCompatibleStr) && !metaProperty.isOfUserType()) {
            //If it is backward compatible, we use the original filterValue instead of the alternativeValue
            
            String range = metaProperty.getTypeURI();
            JsonNode value = node.get(QueryBuilderConstants.filterValue);
            String valueStr = null;
            String rawValueStr = null; //non-escaped version of valueStr
            // Dates may come without a value because a relative date operator can stand in for it.
            // For that reason they skip the early return below.
            boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
            // An empty value writes nothing, not even the AND/OR joining it to earlier filters.
            // That keeps the filter text from ending with a dangling operator. For a text node
            // get(0) is null, so a plain empty string value also lands here.
            if ( !isDate && (value == null || (value.textValue() == null && value.get(0) ==null))) {
                return  new FilterTableInfo(shortTableName, metaProperty);
            }
            if (value != null) {
                if(value.textValue() != null) {
                    rawValueStr = value.textValue();
                    // Double quotes are escaped for the generated text. rawValueStr keeps the
                    // original for parseFilterString.
                    valueStr = rawValueStr.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
                }else if (value.get(0).textValue() != null) {
                    rawValueStr = value.get(0).textValue();
                    valueStr = rawValueStr.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            
            // firstProcessed means an earlier filter has already been written, so this one must be
            // joined to it by the operation.
            if (firstProcessed) {
                filterStr.append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
            }
            
            if (!range.equals("http://www.w3.org/2001/XMLSchema#string") && !range.equals("http://www.w3.org/2001/XMLSchema#anyURI") && !isBackwardCompatibleStr) { //$NON-NLS-1$ //$NON-NLS-2$
                if (isDate) {
                    JsonNode relativeDateOpNode = node.get(QueryBuilderConstants.filterRelativeDateOp);
                    String relativeDateOp = null;
                    if (relativeDateOpNode != null){
                        relativeDateOp=relativeDateOpNode.textValue();
                    }
                    // With neither a relative operator nor a value there is nothing to compare
                    // against. The operation has already been appended by this point.
                    if ( relativeDateOp==null && valueStr == null) {
                        return  new FilterTableInfo(shortTableName, metaProperty);
                    }
                    JsonNode relativeDateOpEndNode = node.get(QueryBuilderConstants.filterRelativeDateOpEnd);
                    String relativeDateOpEnd = null;
                    if (relativeDateOpEndNode != null){
                        relativeDateOpEnd=relativeDateOpEndNode.textValue();
                    }
                    
                    JsonNode operatorEndNode = node.get(QueryBuilderConstants.filterOperatorEnd);
                    String operatorEnd = null;
                    if (operatorEndNode != null){
                        operatorEnd=operatorEndNode.textValue();
                    }
                    JsonNode valueEndNode = node.get(QueryBuilderConstants.filterValueEnd);
                    String valueEnd = null;
                    if(valueEndNode != null) {
                        
                        if (valueEndNode.textValue() != null) {
                            valueEnd = valueEndNode.textValue();
                            valueEnd = valueEnd.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        else if (valueEndNode.get(0).textValue() != null){
                            valueEnd = valueEndNode.get(0).textValue();
                            valueEnd = valueEnd.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }                   
                    parseFilterDate(node, propertyName, metaProperty, valueStr, range, "http://www.w3.org/2001/XMLSchema#", relativeDateOp,operatorEnd, relativeDateOpEnd, valueEnd, filterStr, filterIsOptional); //$NON-NLS-1$
                } else if(range.equals("http://www.w3.org/2001/XMLSchema#boolean")) { //$NON-NLS-1$
                    parseFilterBoolean(propertyName, valueStr, filterStr, filterIsOptional);
                } else if (range.startsWith("http://www.w3.org/2001/XMLSchema#")) { //$NON-NLS-1$
                    //If property is a property other than the picklists that need to get values of valueLabel,
                    //then the range is based on xsd type
                    String range1 = range.substring("http://www.w3.org/2001/XMLSchema#".length()); //$NON-NLS-1$

                     if(XSDTypeMap.NUMBER_DATA_TYPES.contains(range1)) {
                        // A single number, or an array of one, goes through parseFilterNumber so
                        // it can use its own operator. Only two or more values become an IN list.
                        if (value instanceof ArrayNode && ((ArrayNode)value).size() > 1) {
                            //In case there are multiple values, throw those values in an IN statement.
                            //If there is only one value, we can use the regular logic to check for = or !=.
                            
                            ArrayNode array = (ArrayNode)value;
                            
                            filterStr.append(propertyName).append(" IN ("); //$NON-NLS-1$
                            
                            //building the values of the string in array
                            for (int i = 0 ; i < array.size() ; i++){
                                // Each element must be a text node holding a number. A non-numeric
                                // string makes toNumberLiteral throw NumberFormatException.
                                String val = array.get(i).textValue(); 
                                if (i > 0){
                                    filterStr.append(" , "); //$NON-NLS-1$
                                }
                                filterStr.append(toNumberLiteral(val));
                            }
                            
                            filterStr.append(')');
                        } else {
                            parseFilterNumber(propertyName, valueStr, range, node, "http://www.w3.org/2001/XMLSchema#", filterStr, filterIsOptional); //$NON-NLS-1$
                        }                          
                    }
                }            
            } else {
                // Strings, anyURI values and backward-compatible values are all matched as
                // strings, with both the escaped and the raw value passed in.
                parseFilterString(node, propertyName, valueStr, filterStr, filterIsOptional, metaProperty.getMultiValueStringSeparator(), rawValueStr);
            }
        } 
//Enumerations and user types are filtered by their list of values
        else {                 
            BackwardCompatibility_SQL.updateFilterNode(node);           
            JsonNode values = node.get(QueryBuilderConstants.filterValue);
            JsonNode altValues = node.get(QueryBuilderConstants.filterAltValue);
            
            // A missing or empty value list writes no filter text for this node.
            if (values == null || values.size() == 0) {
                return  new FilterTableInfo(shortTableName, metaProperty);
            }
            String range = null;
            String typeUri = metaProperty.getTypeURI();
            if ( typeUri.contains("http://www.w3.org/2001/XMLSchema#")) { //$NON-NLS-1$
                range = typeUri.substring("http://www.w3.org/2001/XMLSchema#".length()); //$NON-NLS-1$
            } 
            boolean isInteger = false; 
            // User types, id-backed enumerations, non-custom relationship attributes and numeric
            // XSD types are compared as numbers, so their values are not quoted.
            if (metaProperty.isOfUserType() || (metaProperty.isEnumerationProperty() && metaProperty.getIdEquivalentProperty() != null) 
                    || (metaProperty.isRelationshipAsAttribute()&& !metaProperty.isCustomProperty()) 
                    || (range != null && XSDTypeMap.NUMBER_DATA_TYPES.contains(range))) {
                //Int Datatype
                isInteger= true;
            }
            
            parseFilterEnumeration(node, values, altValues, propertyName, firstProcessed, operation, isInteger, filterStr, filterIsOptional, metaProperty, shortTableName);               
        }
        
       return  new FilterTableInfo(shortTableName, metaProperty);
    }
    
    /**
     * Returns the numeric SQL literal for the given filter value; a value that is not a number is rejected.
     */
    private static String toNumberLiteral(String val) {
        // BigDecimal parses the trimmed text, so only numbers reach the SQL. toPlainString avoids
        // exponent form: " 1E+3 " gives "1000", and "1.50" stays "1.50".
        return val == null ? null : new BigDecimal(val.trim()).toPlainString();
    }
    
    /**
     * Creates the joins for a custom property if they have not been created yet for this table, label and property,
     * or reuses the ones already created, and returns the short name of the table to filter on.
     */
    private String processCustomProperty(String tableName, String tableLabel, String shortTableName, String propertyName, String customTableName, IMetaProperty metaProperty, List<String> extraJoins){
        // key = <domain table name>*<domain table label>*<filter property>
        String key = tableName + "*" + tableLabel + "*" + propertyName;
        // The cache stores the base alias of the first joined custom table. A repeat filter on the
        // same table, label and property reuses it and adds no joins.
        String shortTableNameForCustom = customProperties.get(key);
        if (shortTableNameForCustom == null) {
            // custom join table has not been added for this domainTable,tableLabel,and filter column.
            
            // get the real custom join table name
            String newCustomTableName = customTableName;
            // With more than two joins, the table joined first is the one named by the second
            // column of the first join pair.
            if (metaProperty.getJoins().size() > 2) {
                String enumProp = ((String[]) metaProperty.getJoins().get(0))[1];
                customTableName = enumProp.substring(0, enumProp.lastIndexOf(QueryBuilderConstants.dot));
            }
           
            // get the custom join table short-name, must create custom join
            shortTableNameForCustom = getTableQueryInfo(null, customTableName, null, true, true).getShortTableName();
            
            // cache this custom join so it will not be redundantly created again
            customProperties.put(key, shortTableNameForCustom);
                      
            StringBuilder joinCondition = new StringBuilder();
            generateCustomJoin(customTableName, shortTableNameForCustom, metaProperty, tableName, shortTableName, shortTableName, "LEFT OUTER JOIN ", 0, joinCondition, false);
            joinCondition.append(" AND ");
           
            // join the two columns of the second join condition
            String joins[] = (String[]) metaProperty.getJoins().get(1);
            // The side of the pair that starts with the custom table is the one renamed to its
            // alias. The other side is used as written.
            if (joins[0].indexOf(customTableName) == 0) {
                joinCondition.append(joins[0].replace(customTableName, shortTableNameForCustom));
                joinCondition.append("=").append(joins[1]);                    
            } else {
                joinCondition.append(joins[1].replace(customTableName, shortTableNameForCustom));
                joinCondition.append("=").append(joins[0]);
            }
           
            if (metaProperty.getJoins().size() > 4) {
                String joins2[] = (String[]) metaProperty.getJoins().get(2);
                String joins4[] = (String[]) metaProperty.getJoins().get(4);
                
                // Aliases for the extra hops are derived from the base alias: "X" gives "X_1" and
                // "X_2". Line 348 relies on the "_1" suffix.
                String newShortTableNameForCustom = shortTableNameForCustom + "_1"; //$NON-NLS-1$
                String newShortTableNameForCustom2 = shortTableNameForCustom + "_2"; //$NON-NLS-1$
                
                joinCondition.append(QueryBuilderConstants.newLine);
                String prop = joins2[0];
                String newCustomTableName2 = prop.substring(0, prop.lastIndexOf(QueryBuilderConstants.dot));
                generateCustomJoin(newCustomTableName2, newShortTableNameForCustom2, metaProperty, tableName, shortTableName, shortTableNameForCustom, "LEFT OUTER JOIN ", 2, joinCondition, false); //$NON-NLS-1$
                joinCondition.append(QueryBuilderConstants.newLine);
                generateCustomJoin(newCustomTableName, newShortTableNameForCustom, metaProperty, customTableName, shortTableNameForCustom, shortTableName, "LEFT OUTER JOIN ", 3, joinCondition, true); //$NON-NLS-1$
                
                // From here on the filter column lives on the "_1" table joined at index 3.
                shortTableNameForCustom = newShortTableNameForCustom;
                joinCondition.append(" AND ");
                joinCondition.append(joins4[0].replace(newCustomTableName, newShortTableNameForCustom));
                joinCondition.append("=").append(joins4[1].replace(newCustomTableName2, newShortTableNameForCustom2));
            } else if (metaProperty.getJoins().size() > 2) {
                
                String newShortTableNameForCustom = shortTableNameForCustom + "_1";
                joinCondition.append(QueryBuilderConstants.newLine);                                    
                generateCustomJoin(newCustomTableName, newShortTableNameForCustom, metaProperty, customTableName, shortTableNameForCustom, shortTableName, "LEFT OUTER JOIN ", 2, joinCondition, false);
                shortTableNameForCustom = newShortTableNameForCustom;                       
                if (metaProperty.getJoins().size() > 3) {
                    String[] joins3 = (String[]) metaProperty.getJoins().get(3);
                    joinCondition.append(" AND ");
                    if (joins3[0].indexOf(newCustomTableName) == 0) {
                        joinCondition.append(joins3[0].replace(newCustomTableName, shortTableNameForCustom));
                        joinCondition.append("=").append(joins3[1]);                    
                    } else {
                        joinCondition.append(joins3[1].replace(newCustomTableName, shortTableNameForCustom));
                        joinCondition.append("=").append(joins3[0]);
                    }                                       
                }
            }
            // All join text for one custom property goes into a single entry.
            extraJoins.add(joinCondition.append(QueryBuilderConstants.newLine).toString());
        } else if (metaProperty.getJoins().size() > 2) {
            // On a cache hit the filter column is on the "_1" alias created above, not on the base
            // alias stored in the cache.
            shortTableNameForCustom = shortTableNameForCustom + "_1";
        }
        return shortTableNameForCustom;
    }
    
    /**
     * Adds the lookup-table join and, when needed, the target-table join for a relationship held
     * as an attribute. A non-custom property being filtered gets two elements back: the
     * lookup-table column to filter on and the lookup alias. Otherwise one element comes back: the
     * target alias. Expects at least two join pairs, each pair holding two qualified columns.
     */
    private String[] processRelationshipAsAttributeProperty(IMetaProperty metaProperty, String tableName, String shortTableName, boolean addingFilter, List<String> extraJoins, List<String> moreJoinConditions) throws ModelHandleException{
        String targetTableName = QueryBuilderConstants.fixOdsTableName(metaProperty.getTypeURI());
        // Everything up to the first slash of the fixed type URI is dropped, leaving the target
        // table name.
        targetTableName = targetTableName.substring(targetTableName.indexOf("/")+1);
        // If the relationship as attribute is a filter for custom table, we don't create another 
        // table for it, we use the table we already created for the custom join for this relationship as attribute
     
        if (metaProperty.isCustomProperty() && addedFilterForRelationshipAsAttProp != null && addedFilterForRelationshipAsAttProp.containsKey(shortTableName+metaProperty.getURI())) {
            String[] result = new String[1];
            result[0] = addedFilterForRelationshipAsAttProp.get(shortTableName+metaProperty.getURI())[0];
            return result;                    
        }
              
        String[] joins = (String[]) metaProperty.getJoins().get(0);
        String joinTable1 = joins[0].substring(0, joins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
        String joinTable2 = joins[1].substring(0, joins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
        String[] targetJoins;
        // The pair that touches the source table leads to the lookup table. The other pair leads
        // on to the target table, so the two are swapped when the first pair does not touch the
        // source.
        if (joinTable1.equals(tableName) || joinTable2.equals(tableName)) {
            targetJoins = (String[]) metaProperty.getJoins().get(1);
        } else {
            targetJoins = joins;
            joins = (String[]) metaProperty.getJoins().get(1);
            joinTable1 = joins[0].substring(0, joins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
            joinTable2 = joins[1].substring(0, joins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
        }
        
        String targetTableShortName = null;
        String joinedTableShortName = null;
        
        // addingFilter always builds a new lookup join. Otherwise one is built only when none is
        // cached for this alias and property.
        if (addingFilter || addedFilterForRelationshipAsAttProp == null || !addedFilterForRelationshipAsAttProp.containsKey(shortTableName+metaProperty.getURI())) {
                        
            String joinedTable = null;        
            // The lookup table is whichever side of the pair is neither the source table nor the
            // target table.
            if (joinTable1.equals(tableName) || joinTable1.equals(targetTableName)) {
                joinedTable = joinTable2; 
            } else {
                joinedTable = joinTable1;
            }
            
            TableQueryInfo tableQueryInfo = getTableQueryInfo(null, targetTableName, null, true, true);
            targetTableShortName = tableQueryInfo.getShortTableName();
         
            LookupTableQueryInfo lookupTableQueryInfo = getLookupTableQueryInfo(joinedTable, shortTableName, targetTableShortName, null, null);
            joinedTableShortName = lookupTableQueryInfo.getShortTableName();
            
            
            StringBuilder joinCondition = new StringBuilder();

            joinCondition.append("LEFT OUTER JOIN ").append(joinedTable).append(" ").append(joinedTableShortName);
            joinCondition.append(QueryBuilderConstants.newLine);
            
            String oneJoin = getOneJoin(joins, joinTable1, joinTable2, tableName, shortTableName, joinedTable, joinedTableShortName, targetTableName, targetTableShortName, tableQueryInfo.metamodelId, moreJoinConditions);
            
            joinCondition.append("ON ").append(oneJoin).append(QueryBuilderConstants.newLine);
            
            extraJoins.add(joinCondition.toString());
            
            if (addingFilter){ // we need to get the property in the target table so it can be used in the filter
                if (addedFilterForRelationshipAsAttProp == null){
                    addedFilterForRelationshipAsAttProp = new HashMap<String, String[]>();
                }
                
                // to avoid multijoin problems, remember this relationship was added so we don't add it again for custom filtering
                addedFilterForRelationshipAsAttProp.put(shortTableName+metaProperty.getURI(), new String[]{targetTableShortName,joinedTableShortName});
                
                if (!metaProperty.isCustomProperty()) { // custom properties will be handled separately further below
                    String[] result = new String[2];
                    String propertyInLookupTable = null;
                    String targetJoinTable1 = targetJoins[0].substring(0, targetJoins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
                    if (!targetJoinTable1.equals(targetTableName)) {
                        // filter should be on the lookup table
                        propertyInLookupTable= targetJoins[0];
                    } else {
                        // filter should be on the other table
                        propertyInLookupTable =  targetJoins[1];
                    }
                    
                    result[0] = propertyInLookupTable;
                    result[1] = joinedTableShortName; 
                    return result;
                }                    
            }           
        }
        
        // Still null only when the lookup join was skipped, so the cached names must exist here.
        if (targetTableShortName == null) {
            // table has already been created, extract names
            targetTableShortName = addedFilterForRelationshipAsAttProp.get(shortTableName+metaProperty.getURI())[0];
            joinedTableShortName = addedFilterForRelationshipAsAttProp.get(shortTableName+metaProperty.getURI())[1];
        }
        
        StringBuilder joinCondition = new StringBuilder();

        joinCondition.append("LEFT OUTER JOIN ").append(targetTableName).append(" ").append(targetTableShortName);
        joinCondition.append(QueryBuilderConstants.newLine);
        joinCondition.append("ON ");
        joinTable1 = targetJoins[0].substring(0, targetJoins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
        joinTable2 = targetJoins[1].substring(0, targetJoins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
        // Each side of the target pair is rewritten to an alias. The target-table column gets the
        // target alias and the other column gets the lookup alias.
        if (joinTable1.equals(tableName) || joinTable1.equals(targetTableName)) {
            joinCondition.append(targetJoins[1].replace(joinTable2, joinedTableShortName)).append(" ")
                                 .append("=").append(" ")
                                 .append(targetJoins[0].replace(joinTable1, targetTableShortName));
        } else {
            joinCondition.append(targetJoins[0].replace(joinTable1, joinedTableShortName)).append(" ")
                .append("=").append(" ")
                .append(targetJoins[1].replace(joinTable2, targetTableShortName));
                
        }
        joinCondition.append(QueryBuilderConstants.newLine);
        extraJoins.add(joinCondition.toString());

        String result[] = new String[1];
        result[0] = targetTableShortName;
        return result;
    }

}
