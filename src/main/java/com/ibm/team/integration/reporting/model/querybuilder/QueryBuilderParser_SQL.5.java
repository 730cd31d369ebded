package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds SQL text for query-builder filters and the joins they need. Implicit filters and join
 * aliases build up on the instance across calls.
 */
public class QueryBuilderParser_SQL extends QueryBuilderParser {
    private StringBuilder implicitFilters; // Mainly for relationship(attribute)

    /**
     * Alias of the table joined for each source alias and property URI. Null until the first such
     * join.
     */
    private Map<String, String> addedFilterForQueryExpressionWithJoin = null;

    private ObjectNode queryBuilderNode = null;
    private String userName = null;    

    /**
     * Extends the joins from processRelationshipAsAttributeProperty with a condition from the
     * property's third join entry, and adds its fourth entry as an implicit filter. Nothing is
     * added when no join was produced.
     */
    private String[] processCustomRelationshipAsAttributeProperty(IMetaProperty metaProperty,
            String tableName, String shortTableName, boolean addingFilter, List<String> extraJoins,
            List<String> moreJoinConditions) throws ModelHandleException {
        String result[] = processRelationshipAsAttributeProperty(metaProperty, tableName, shortTableName, addingFilter, extraJoins, moreJoinConditions);
        
        if (!extraJoins.isEmpty()) {
            String targetTableName = metaProperty.getTypeURI();
            targetTableName = targetTableName.substring(targetTableName.indexOf("/") + 1);
            String targetTableShortName = result[0];
            
            // Picks the first added join when the target table name followed by a space appears in
            // it after its first character, otherwise the second. When the first does not match,
            // at least two joins must have been added.
            int index = (extraJoins.get(0).indexOf(targetTableName + " ") > 0 ) ? 0 : 1 ;
            
            StringBuilder additionToJoin = new StringBuilder(" AND ");
            String joins[] = (metaProperty.getJoins()).get(2);
            // The property's third join pair links the target table to another column. Whichever
            // side starts with the target table name is rewritten to the target's alias and
            // written first.
            if ( joins[0].indexOf(targetTableName) == 0 ) {
                
                additionToJoin.append(joins[0].replace(targetTableName, targetTableShortName));
                additionToJoin.append("=");
                additionToJoin.append(joins[1]);
            } else {
                additionToJoin.append(joins[1].replace(targetTableName, targetTableShortName));
                additionToJoin.append("=");
                additionToJoin.append(joins[0]);
            }
            
            // Drops the last character of the chosen join, its line end, so the extra equality
            // extends the same ON clause, then ends the line again with "\n".
            extraJoins.set(index, extraJoins.get(index).substring(0, extraJoins.get(index).length()-1) + additionToJoin + "\n");

            String filter = (metaProperty.getJoins()).get(3)[0];
            // Only the first mention of the target table is rewritten to its alias, while every
            // mention of the source table is rewritten.
            filter = filter.replaceFirst(targetTableName+QueryBuilderConstants.dot, targetTableShortName+QueryBuilderConstants.dot).replace(tableName+QueryBuilderConstants.dot, shortTableName+QueryBuilderConstants.dot);
            // Filters build up across calls as "(f1) AND\n(f2)". The null check marks the first
            // one.
            if (implicitFilters == null) {
                implicitFilters = new StringBuilder(QueryBuilderConstants.openBrace);
            } else {
                implicitFilters.append(" AND\n(");
            }
            implicitFilters.append(filter)
                           .append(QueryBuilderConstants.closedBrace);
        }
        
        return result;
    }    
    
    private String processExpressionWithJoinOrTwoLevelFilter(String tableName, String shortTableName, String queryExpression, IMetaProperty metaProperty,
            List<String> extraJoins, boolean innerJoin) {
        // Add a join to the target table once, then rewrite the expression with the joined table's short name
        String targetTableName;
        if (metaProperty.getType() != null) {
            targetTableName = QueryBuilderConstants.fixOdsTableName(metaProperty.getType().getName());
        } else {
            // Without a type, the target is the side of the first join pair not qualified with the
            // source table, cut at its last dot. For example, "RIDW.VW_X.ID" gives "RIDW.VW_X".
            String targetPropertyName;              
            if ((metaProperty.getJoins().get(0))[0].startsWith(tableName+QueryBuilderConstants.dot)) {
                targetPropertyName = (metaProperty.getJoins().get(0))[1];
            } else {
                targetPropertyName = (metaProperty.getJoins().get(0))[0];
            }                       
            
            targetTableName = targetPropertyName.substring(0, targetPropertyName.lastIndexOf(QueryBuilderConstants.dot));
        }        
        
        String targetTableShortName = null;
        // One join per source alias and property. parseFilterEnumeration rebuilds this same key to
        // find the joined alias, so both places must keep this format.
        String key = shortTableName + metaProperty.getURI();
        
        if (addedFilterForQueryExpressionWithJoin != null && addedFilterForQueryExpressionWithJoin.get(key) != null) {
            targetTableShortName = addedFilterForQueryExpressionWithJoin.get(key);            
        } else {            
            TableQueryInfo tableQueryInfo = getTableQueryInfo(null, targetTableName, null, true, true);
            targetTableShortName = tableQueryInfo.getShortTableName();

            StringBuilder joinCondition = new StringBuilder();
            // LEFT OUTER keeps source rows that have no matching target row.
            String joinType = innerJoin ? "INNER" : "LEFT OUTER";
            joinCondition.append(joinType + " JOIN ").append(targetTableName).append(" ").append(targetTableShortName);
            joinCondition.append(QueryBuilderConstants.newLine);            
            String join1 = (metaProperty.getJoins().get(0))[0].replace(tableName, shortTableName).replace(targetTableName, targetTableShortName);
            String join2 = (metaProperty.getJoins().get(0))[1].replace(tableName, shortTableName).replace(targetTableName, targetTableShortName);
            joinCondition.append("ON ").append(join1).append("=").append(join2).append(QueryBuilderConstants.newLine);
            
            extraJoins.add(joinCondition.toString());
            
            if (addedFilterForQueryExpressionWithJoin == null) {
                addedFilterForQueryExpressionWithJoin = new HashMap<String, String>();
            }
            addedFilterForQueryExpressionWithJoin.put(key, targetTableShortName);            
        }
        
        // Every occurrence of the target table name is replaced, also when the join was reused.
        return queryExpression.replace(targetTableName, targetTableShortName);           
    }
    
    /**
     * Appends one enumeration filter and returns whether any selected value was unassigned.
     */
    private boolean parseFilterEnumeration(JsonNode node, JsonNode values, JsonNode altValues, String object,
            boolean firstProcessed, String operation, boolean isInteger, StringBuilder filterStr, boolean filterIsOptional, IMetaProperty property, String shortTableName) {
        boolean isUnassigned = false;
        boolean isFQNProperty= property.getIsFilterByFQN();
        
        boolean isTreeProperty= property.isHierarchicalProperty();

        if (firstProcessed){
            filterStr.append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
        }

        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        boolean isFilterByTwoValues = isTreeFilterByTwoLevels(property, operator);        
        
        int valueSize = values.size();
        if (valueSize > 1) {
            filterStr.append(QueryBuilderConstants.openBrace);
        }
        // if one of selected enumeration value is unassigned, no need to add unassigned values separately
        for (int j = 0; j < valueSize; j++) {
            String filterValue = values.get(j).textValue();
              if (filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
                isUnassigned = true;
                break;
            }
        }
        if (filterIsOptional && !isUnassigned) {
            filterStr.append(QueryBuilderConstants.openBrace);
        }
        
        for (int j = 0; j < valueSize; j++) {
            if (j > 0) {
                // Negative operators combine values with AND, so "is not a or b" becomes x <> a
                // AND x <> b.
                if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
                        || operator.equals(QueryBuilderConstants.filterIsNot)
                        || operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
                        || operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels) 
			    ) {
                    filterStr.append("AND ");
                } else {
                    filterStr.append("OR ");
                }
            }
            String filterValue = values.get(j).textValue();
            // Alternate values are used only when there is exactly one per value. Otherwise none
            // is used.
            String filterAltValue = (altValues != null && altValues.size() == values.size()) ? altValues.get(j).textValue()
                                  : "";
            if (filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
                boolean isNotUnassigned = operator.equals(QueryBuilderConstants.filterIsNot) 
						|| operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
						|| operator.equals(QueryBuilderConstants.filterIsNotInSubtree) 
						|| operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels);

                if (isInteger) {
                    addUnassignedFilter(filterStr, object, true, isNotUnassigned);
                } else {
                    addUnassignedFilter(filterStr, object, false, isNotUnassigned);
                }
            } else {
                /**
                 * For a tree property with a report version, the LIKE expression is only added for
                 * 'filterIsInSubtree' and 'filterIsNotInSubtree'.
                 */
                JsonNode reportVersionNode = queryBuilderNode.get(QueryBuilderConstants.reportVersion);
                // For a tree property in a query with a report version, the descendant LIKE is
                // added only for the in-subtree and not-in-subtree operators. In every other case
                // it is added. queryBuilderNode must be set before this runs.
                boolean addLikeExpression = (isTreeProperty) && (reportVersionNode != null) ? ((operator.equals(QueryBuilderConstants.filterIsInSubtree) || operator.equals(QueryBuilderConstants.filterIsNotInSubtree)) ? true : false) : true; 

                // Opens one brace for FQN and two-level matching, and a second one for an FQN
                // value with an alternate value. They close at the end of the FQN branch, after
                // the project test, or after the second-level test.
                if (isFQNProperty || isFilterByTwoValues) {
                    filterStr.append(QueryBuilderConstants.openBrace);	                    
                    if (!filterAltValue.isEmpty() && isFQNProperty) {
                        filterStr.append(QueryBuilderConstants.openBrace);
                    }
                }

                filterStr.append(object);
                if (isInteger && filterValue.equals(QueryBuilderConstants.filterCurrentuser)) {
                    if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
                            || operator.equals(QueryBuilderConstants.filterIsNot)
                            || operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
                            || operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels) 
			    ) {
                        filterStr.append(" NOT IN ");
                    } else
                        filterStr.append(" IN ");

                    // For the current user on integer columns, this matches resource ids whose
                    // name equals userName, with single quotes doubled.
                    StringBuilder sql = new StringBuilder("(SELECT RIDW.VW_RESOURCE.RESOURCE_ID AS resourceid ");
                    sql.append("FROM RIDW.VW_RESOURCE");                            
                    sql.append("\nWHERE RIDW.VW_RESOURCE.NAME = '").append(userName != null ? userName.replace("'", "''") : null).append("')");
                    filterStr.append(sql);                    
                } else {
                    if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
                            || operator.equals(QueryBuilderConstants.filterIsNot)
                            || operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
                            || operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels) 
			    ) {
                        filterStr.append(" <> ");
                    } else {
                        filterStr.append(" ").append("=").append(" ");
                    }
                    
                    // Only integer columns may take an unquoted value, and only if it parses as an
                    // int or a double. "12" and "1.5" are written bare, "abc" as 'abc'.
                    boolean validNumeric = isInteger;
                    if (validNumeric && filterValue!=null) {
                    	try {
                    		Integer.parseInt(filterValue);
                    		validNumeric = true;
                    	}
                    	catch(Exception e){
                    		try {
                    			Double.parseDouble(filterValue);
                    			validNumeric = true;
                    		}
                    		catch(Exception e1){
                    			validNumeric = false;
                    		}
                    	}
                    }                    
                    if (!validNumeric) {
                    	filterStr.append("'");
                    	filterValue = prepareStringFilterValue(filterValue);
                    }                    
                    filterStr.append(filterValue);
                    if (!validNumeric) {
                        filterStr.append("'");	                        
                    }
                }
                
                // For FQN, descendants are matched by path as well. Value "A/B" yields object =
                // 'A/B' OR object LIKE 'A/B/%', with NOT LIKE and AND for negative operators.
                if (isFQNProperty) {                	
                	if (addLikeExpression) {
	                    filterStr.append(" ");
	                    if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
								|| operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
	                            || operator.equals(QueryBuilderConstants.filterIsNot)) {
	                        filterStr.append("AND ");
	                    } else {
	                        filterStr.append("OR ");
	                    }
	
	                    filterStr.append(object);
	                    if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
								|| operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
	                            || operator.equals(QueryBuilderConstants.filterIsNot)) {
	                        filterStr.append(" NOT LIKE ");
	                    } else {
	                        filterStr.append(" LIKE ");
	                    }
	                    filterStr.append("'");
	                    filterStr.append(filterValue);
	                    filterStr.append("/%");
	                    filterStr.append("'");
                	}
                    
                    filterStr.append(QueryBuilderConstants.closedBrace);

                    // An alternate value ties the match to the project id column. Positive
                    // operators add AND column = value, negative ones add OR column <> value.
                    if (!filterAltValue.isEmpty()) {
                        String comparator = " = ";
                        if (operator.equals(QueryBuilderConstants.filterIsNotAnyOf)
							|| operator.equals(QueryBuilderConstants.filterIsNotInSubtree)
                            || operator.equals(QueryBuilderConstants.filterIsNot)) {
                            filterStr.append(" OR ");
                            comparator = " <> ";
                        } else {
                            filterStr.append(" AND ");
                        }

                        filterStr.append(QueryBuilderConstants.openBrace);
                        filterStr.append(shortTableName + QueryBuilderConstants.dot + QueryBuilderConstants.projectIdColumn +comparator);
                        appendFilterLiteral(filterStr, filterAltValue);
                        filterStr.append(QueryBuilderConstants.closedBrace);
                        filterStr.append(QueryBuilderConstants.closedBrace);
                    }
                } else if (isFilterByTwoValues) {
                    filterStr.append(" ");
                    if (operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels)) {
                        filterStr.append("AND ");
                    } else {
                        filterStr.append("OR ");
                    }
                    
                    String defaultTableName = object.substring(0, object.indexOf(QueryBuilderConstants.dot));
                    // The alias is read back with the key
                    // processExpressionWithJoinOrTwoLevelFilter stores: the source alias followed
                    // by the property URI. The text before the first dot of object must be that
                    // same alias, otherwise the unjoined table name is used. For "T1.NAME" the key
                    // is "T1" plus the URI.
                    String targetTableShortName = addedFilterForQueryExpressionWithJoin != null ? addedFilterForQueryExpressionWithJoin.get(defaultTableName + property.getURI()) : null;
                    String object1 = (targetTableShortName == null ? defaultTableName : targetTableShortName) + QueryBuilderConstants.dot + property.getTreeFilterByTwoLevels();
                    filterStr.append(object1);
                    if (operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels)) {
                    	filterStr.append(" <> ");
                    } else
                    	filterStr.append(" = ");
                    appendFilterLiteral(filterStr, values.get(j).textValue());
                    filterStr.append(QueryBuilderConstants.closedBrace);
                }
            }
            filterStr.append(" ");
        }
        if (valueSize > 1) {
            filterStr.append(") ");
        }
        // An optional filter also keeps rows with no value, giving (... OR unassigned).
        if (filterIsOptional && !isUnassigned) {
            filterStr.append(" OR ");
            if (isInteger) {
                addUnassignedFilter(filterStr, object, true, false);
            } else {
                addUnassignedFilter(filterStr, object, false, false);
            }
            filterStr.append(QueryBuilderConstants.closedBrace).append(" ");
        }
        return isUnassigned;
    }

    /**
     * The encoded apostrophe is decoded before quotes are doubled, so it gets doubled too:
     * "O&#39;Neil" becomes "O''Neil".
     */
    private String prepareStringFilterValue(String filterValue) {
        return filterValue.replace("&#39;", "'")
                          .replace("'", "''")
                          .replace("&quot;", "\"");
    }

    private void appendFilterLiteral(StringBuilder filterStr, String value) {
        if (isNumericLiteral(value)) {
            filterStr.append(value);
        } else {
            filterStr.append("'").append(prepareStringFilterValue(value)).append("'");
        }
    }

    /**
     * Any text BigDecimal accepts, such as "-0.5" or "1E3", is written unquoted. Anything else is
     * quoted.
     */
    private static boolean isNumericLiteral(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean parseFilterString(JsonNode node, String object, String valueStr, StringBuilder filterStr,
            boolean filterIsOptional, String multiValueSeparator, String rawValueStr) {

        boolean isUnassigned = false;

        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        String lowerCaseObj = "LOWER(" + object + ")";
        // For is not and does not contain, the unassigned test is negated.
        if (valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
            isUnassigned = true;                        
            addUnassignedFilter(filterStr, object, false, operator.equals(QueryBuilderConstants.filterIsNot) || operator.equals(QueryBuilderConstants.filterDoesNotContain));

        } else {
            if (filterIsOptional) {
                filterStr.append(QueryBuilderConstants.openBrace);
            }
            filterStr.append(QueryBuilderConstants.openBrace).append(" ");
            valueStr = prepareStringFilterValue(valueStr);
            boolean doEscape = false;
            // valueStr has its quotes doubled and its LIKE wildcards escaped for the patterns
            // built here. createTextFilterExpression gets rawValueStr instead and quotes it
            // itself.
            String valueStrEscaped = escapeString(valueStr);
            if (operator.equals(QueryBuilderConstants.filterContains)) {
                filterStr.append(createTextFilterExpression(object, rawValueStr, getLocale(), true, false));
            } else if (operator.equals(QueryBuilderConstants.filterDoesNotContain)) {
                filterStr.append(createTextFilterExpression(object, rawValueStr, getLocale(), true, true));
            } else if (operator.equals(QueryBuilderConstants.filterStartWith)) {
                // With a separator the column holds a delimited list, so the value is matched next
                // to a separator anywhere in it. For example, is "b" with "|" gives LOWER(col)
                // LIKE '%|b|%'.
                if (multiValueSeparator != null) {
                    filterStr.append(lowerCaseObj).append(" LIKE '%").append(multiValueSeparator + valueStrEscaped.toLowerCase(getLocale())).append("%' ");
                } else {
                    filterStr.append(lowerCaseObj).append(" LIKE '").append(valueStrEscaped.toLowerCase(getLocale())).append("%' ");
                }
                doEscape = true;
            } else if (operator.equals(QueryBuilderConstants.filterEndsWith)) {
                if (multiValueSeparator != null) {
                    filterStr.append(lowerCaseObj).append(" LIKE '%").append(valueStrEscaped.toLowerCase(getLocale()) + multiValueSeparator).append("%' ");
                } else {
                    filterStr.append(lowerCaseObj).append(" LIKE '%").append(valueStrEscaped.toLowerCase(getLocale())).append("' ");
                }
                doEscape = true;
            } else if (operator.equals(QueryBuilderConstants.filterIs)) {
                if (multiValueSeparator != null) {
                    filterStr.append(lowerCaseObj).append(" LIKE '%").append(multiValueSeparator + valueStrEscaped.toLowerCase(getLocale()) + multiValueSeparator)
                            .append("%' ");
                    doEscape = true;
                } else {
                    filterStr.append(createTextFilterExpression(object, rawValueStr, getLocale(), false, false));
                }
            } else if (operator.equals(QueryBuilderConstants.filterIsNot)) {
                if (multiValueSeparator != null) {
                    filterStr.append(lowerCaseObj).append(" NOT LIKE '%").append(multiValueSeparator + valueStrEscaped.toLowerCase(getLocale()) + multiValueSeparator)
                            .append("%' ");
                    doEscape = true;
                } else {
                    filterStr.append(createTextFilterExpression(object, rawValueStr, getLocale(), false, true));
                }
            }

            // Every LIKE built in this method uses backslash as its escape character, to match
            // escapeString.
            if (doEscape) {
                filterStr.append(" ESCAPE '\\'");
            }
            filterStr.append(QueryBuilderConstants.closedBrace).append(" ");
            if (filterIsOptional) {
                filterStr.append(" OR ");                
                addUnassignedFilter(filterStr, object, false, false);
                filterStr.append(QueryBuilderConstants.closedBrace).append(" ");
            }
        }
        return isUnassigned;
    }

    /**
     * Builds a condition from a comma-separated list. If all items are blank the result is 1=1,
     * which matches every row. Items are joined with OR, or with AND when negated.
     */
    private static String createTextFilterExpression(String varName, String valueStr, Locale locale, boolean contains, boolean not) {
        StringBuffer filterStr = new StringBuffer();
        List<String> multiValues = FilterUtil.parseCommaSeparatedItems(valueStr);

        // check if all the values are empty
        boolean valuesExist = false;
        for (String v : multiValues) {
            if (v != null && v.trim().length() != 0) {
                valuesExist = true;
                break;
            }
        }
        if (!valuesExist) {
            return "1=1";
        }

        String lowerCaseVarName = "LOWER(" + varName + ")";
        for (int i = 0; i < multiValues.size(); i++) {
            if (i > 0) {
                filterStr.append(not ? " AND " : " OR ");
            }
            String value = multiValues.get(i);
            // enclosed by quotes: use the quoted text as is, only doubling single quotes
            if (isBeginAndEndWithQuote(value)) {
                value = value.substring(1, value.length() - 1).replace("'", "''");
                if (contains) {
                    filterStr.append(lowerCaseVarName).append(not ? " NOT LIKE '" : " LIKE '").append(value.toLowerCase(locale)).append("' ");
                } else {
                    filterStr.append(varName).append(not ? " <> '" : " = '").append(value).append("' ");
                }
            } else {
                boolean wildcard = value.indexOf('*') != -1;
                // it's a equals, without wildcards
                if (!contains && !wildcard) {
                    value = value.replace("'", "''");
                    filterStr.append(varName).append(not ? " <> '" : " = '").append(value).append("' ");
                } else { // we have a * or it's a contains
                    value = value.toLowerCase(locale);
                    // Escaping runs before * becomes %, so a % or _ typed by the user stays
                    // literal and only * acts as a wildcard.
                    String escapedValue = escapeString(value);
                    boolean escaped = !escapedValue.equals(value);
                    // For contains, "*ab*c*" becomes 'ab%c', giving LOWER(x) LIKE '%ab%c%'. Outer
                    // stars are dropped because % is added on both sides anyway.
                    if (wildcard) {
                        if (contains) { // we don't want to bother about starting/ending wildcards for contains
                            if (escapedValue.startsWith("*")) {
                                escapedValue = escapedValue.substring(1);
                            }
                            if (escapedValue.endsWith("*")) {
                                escapedValue = escapedValue.substring(0, escapedValue.length() - 1);
                            }
                        }
                        escapedValue = escapedValue.replace("*", "%");
                    }
                    escapedValue = escapedValue.replace("'", "''");
                    // wrap in parentheses with an ESCAPE clause if the value was escaped
                    filterStr.append(escaped ? "(" : "").append(lowerCaseVarName)
                                                 .append(not ? " NOT LIKE '" : " LIKE '").append(contains ? "%" : "")
                             .append(escapedValue).append(contains ? "%" : "").append("'")
                                                 .append(escaped ? " ESCAPE '\\') " : " ");
                }
            }
        }
        return filterStr.toString();
    }

    private static boolean isBeginAndEndWithQuote(String text) {
        // Both ends must hold the same quote character. 'abc' and "abc" match; 'abc" and a lone
        // quote do not.
        if (text.length() >= 2) {
            char ch1 = text.charAt(0);
            char ch2 = text.charAt(text.length() - 1);
            if (ch1 == ch2 && ((ch1 == '\'') || (ch1 == '"'))) {
                return true;
            }
        }
        return false;
    }

    private static String escapeString(String valueStr) {
        // Backslashes are doubled first, so existing ones stay literal and the ones added for %
        // and _ are not doubled: a_b\c becomes a\_b\\c. Text with neither % nor _ is returned
        // unchanged.
        if (valueStr.indexOf('%') > -1 || valueStr.indexOf('_') > -1) {
            valueStr = valueStr.replace("\\", "\\\\");
            valueStr = valueStr.replace("%", "\\%");
            valueStr = valueStr.replace("_", "\\_");
        }
        return valueStr;
    }
}
