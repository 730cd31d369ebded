package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class QueryBuilderParser_SQL extends QueryBuilderParser {
	private enum JoinType {
		SELECT_ALL, SELECT_ALL_FULL, SWITCH, OPTIONAL
	};

	private static Logger myLogger = Logger.getLogger(QueryBuilderParser_SQL.class.getName());

	private static final String ISSOFTDELETED = "ISSOFTDELETED"; //$NON-NLS-1$

	private int tableIndex;
	private Map<String, List<TableQueryInfo>> tableNames;
	private int lookupTableIndex;
	private List<LookupTableQueryInfo> lookupTableNames;
	private List<List<TableQueryInfo>> tablePaths;
	private List<String> pathNames;
	private Map<String, String> customProperties;
	private StringBuilder implicitFilters;
	private List<String> nonModifiedColumns = new ArrayList<>();
	private boolean modifiedColumnExists = false;

	private static class SortInfo {
		String propertyName;
		String variableName;
		String sortType;
		String columnLabel;
		List<String> combineWithColumnNames;
		List<String> combineWithColumnIds;

		public SortInfo(String propertyName, String variableName, String sortType, String columnLabel) {
			this.propertyName = propertyName;
			this.variableName = variableName;
			this.sortType = sortType;
			this.columnLabel = columnLabel;
		}

		private String getCombinedColumnExpression(String unionTable) {
			if (combineWithColumnNames != null && !combineWithColumnNames.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				String columnName =
						(unionTable == null || variableName == null ? propertyName :
								unionTable + '.' + variableName);
				sb.append(formatColumnValue(columnName));
				for (int i = 0; i < combineWithColumnNames.size(); i++) {
					columnName = combineWithColumnNames.get(i);
					String id = combineWithColumnIds.get(i);
					columnName = (unionTable == null || id == null ? columnName : unionTable + '.' + id);
					String param1 = sb.toString();
					String param2 = formatColumnValue(columnName);
					sb.setLength(0);
					sb.append("CONCAT(").append(param1).append(','); //$NON-NLS-1$
					sb.append(param2).append(')');
				}
				return sb.toString();
			}
			return null;
		}

		private String formatColumnValue(String columnName) {
			StringBuffer sb = new StringBuffer();
			sb.append("COALESCE(").append(columnName).append(", '')"); //$NON-NLS-1$ //$NON-NLS-2$
			return sb.toString();

		}

		private void addCombineColumn(String variableIdentifier, String modifiedPropertyName) {
			if (combineWithColumnNames == null) {
				combineWithColumnNames = new ArrayList<>();
				combineWithColumnIds = new ArrayList<>();
			}
			combineWithColumnNames.add(modifiedPropertyName);
			combineWithColumnIds.add(variableIdentifier);
		}

	}

	private Map<String, String[]> addedFilterForRelationshipAsAttProp = null;
	private Map<String, String> addedFilterForQueryExpressionWithJoin = null;
	private ObjectNode queryBuilderNode = null;
	private String userName = null;
	private final boolean forRuntime;

	/**
	 * Constructor.
	 *
	 * @param endpoint   The model endpoint.
	 * @param locale     The locale.
	 */
	public QueryBuilderParser_SQL(EndpointBean endpoint, Locale locale) {
		this(endpoint, locale, false);
	}

	private QueryBuilderParser_SQL(EndpointBean endpoint, Locale locale, boolean forRuntime) {
		super(endpoint, locale);
		this.forRuntime = forRuntime;
	}

	private static String UNION_TABLE = "U1"; //$NON-NLS-1$
	static final String USERPATH = "users/"; //$NON-NLS-1$

	/**
	 * Transform the specified JSON string into a SQL query string.
	 *
	 * @param jsonStr          The JSON string to transform.
	 * @param metamodelManager The metamodel manager containing the scheme.
	 * @param variables        Output parameter; a list of VariableBeans indicating the SELECT columns.
	 * @return The resulting SQL query string.
	 * @throws ModelHandleException on error.
	 */
	public String fromJsonToSql(String jsonStr, IMetaModelManager metamodelManager, UserAccountBean userBean, List<VariableBean> variables, String[] updatedJsonString, ReportFilterItems filters) throws ModelHandleException {
		checkMetaModel(metamodelManager);
		jsonStr = preprocessJson(jsonStr, userBean, filters);
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
		try {
			parser = factory.createJsonParser(new StringReader(jsonStr));
		
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}

		ObjectNode root = (ObjectNode) rootNode;
		queryBuilderNode = (ObjectNode) root.get(QueryBuilderConstants.queryBuilder);

		String userRunningQuery;
		try {
			userRunningQuery = userBean.getUserURLDecoded();
		} catch (UnsupportedEncodingException e) {
			throw new ModelHandleException(e.getMessage());
		}
		String userPath = AppConfiguration.getInstance().getJTSRootURL() + USERPATH;
		int index = userRunningQuery.indexOf(userPath);
		if (index == -1) {
			index = userRunningQuery.lastIndexOf(USERPATH);
			if (index == -1) {
				userName = userRunningQuery;
			} else {
				userName = userRunningQuery.substring(index + USERPATH.length(), userRunningQuery.length());
			}
		} else {
			userName = userRunningQuery.substring(index + userPath.length(), userRunningQuery.length());
		}
		JsonNode topPathGroup = queryBuilderNode.get(QueryBuilderConstants.topPathGroup).get(QueryBuilderConstants.group);

		//start with the condition that there are paths.
		int numberOfPathsGroups = 0;
		JsonNode pathsAndGroups = topPathGroup.get(QueryBuilderConstants.pathsAndGroups);
		if (pathsAndGroups != null && pathsAndGroups.size() != 0) {
			numberOfPathsGroups = pathsAndGroups.size();

			JsonNode columnsNode = queryBuilderNode.get(QueryBuilderConstants.resultColumns);
			if (columnsNode == null || !columnsNode.isArray() || ((ArrayNode) columnsNode).size() == 0) {
				columnsNode = createJsonNodeForDefaultColumns(jsonStr, metamodelManager);
			}

			List<ObjectNode> visibleModifierColumns = new ArrayList<>();
			for (int i = 0; i < columnsNode.size(); i++) {
				ObjectNode columnNode = (ObjectNode) columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
				if (columnNode.get(QueryBuilderConstants.hide) == null && columnNode.get(QueryBuilderConstants.modifier) != null) {
					visibleModifierColumns.add(columnNode);
				}
			}

			StringBuilder queryStr = new StringBuilder();
			boolean unionOfSelects = false;
			List<SortInfo> sortInfoList = new ArrayList<>();
            boolean isMetricQuery = isMetricsQuery(pathsAndGroups);
            if (isMetricQuery) {
            		unionOfSelects = (numberOfPathsGroups > 1 && visibleModifierColumns.size() > 1);
        			pathNames = new ArrayList<>(numberOfPathsGroups);
				//When querying metrics data, a select is built only for paths with a visible modifier column
        		 //from their domain; the last path is used when no other path qualified
        		int numPaths = 0;
            	for (int i = 0; i < numberOfPathsGroups; i++) {
        			JsonNode node = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
        			if (node == null) {
        				throw new ModelHandleException("SaveQueryBuilder_Empty"); //$NON-NLS-1$
        			}
        			
            		if (numberOfPathsGroups == 1 || (i == numberOfPathsGroups - 1 && numPaths == 0) || selectIsValid(visibleModifierColumns, node)) {
            			if (numPaths++ > 0) {
        					queryStr.append("\nUNION ALL\n"); //$NON-NLS-1$
            			}
            			variables.clear();
            			nonModifiedColumns.clear();
            			sortInfoList.clear();
            			modifiedColumnExists = false;
    					resetCaches();
            			List<String> moreJoinConditions = new ArrayList<>(2);
            			processPath(node, i, numberOfPathsGroups, moreJoinConditions, true);
            			queryStr.append(processSelect(jsonStr, metamodelManager, variables, updatedJsonString, filters, factory, mapper, rootNode, sortInfoList, moreJoinConditions));
            		}
            	}
            } else {
				 JsonNode operationNode = topPathGroup.get(QueryBuilderConstants.operation);
				if (operationNode != null && QueryBuilderConstants.OR.equals(operationNode.textValue()) && numberOfPathsGroups > 1) {
            		unionOfSelects = true;
            		pathNames = new ArrayList<>(numberOfPathsGroups);
            		int numPaths = 0;
	            	for (int i = 0; i < numberOfPathsGroups; i++) {
		    			JsonNode node = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
		    			if (node == null) {
		    				throw new ModelHandleException("SaveQueryBuilder_Empty"); //$NON-NLS-1$
		    			}
		    			
	        			if (numPaths++ > 0) {
            				queryStr.append("\nUNION ALL\n"); //$NON-NLS-1$
	        			}
		    			variables.clear();
	        			nonModifiedColumns.clear();
		    			sortInfoList.clear();
	        			modifiedColumnExists = false;
            			resetCaches();
	        			List<String> moreJoinConditions = new ArrayList<>(2);
		    			processPath(node, i, numberOfPathsGroups, moreJoinConditions, true);
		    			queryStr.append(processSelect(jsonStr, metamodelManager, variables, updatedJsonString, filters, factory, mapper, rootNode, sortInfoList, moreJoinConditions));
	            	}
				} else {
	        		pathNames = new ArrayList<>(numberOfPathsGroups);
	    			resetCaches();
	    			HashSet<JsonNode> allConditions = new HashSet<>();
        			List<String> moreJoinConditions = new ArrayList<>(2);
	    			for (int i = 0; i < numberOfPathsGroups; i++) {
		    			JsonNode node = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
						if (node != null) {
							node = removeRedundantRelationships(allConditions, node, i);
	        				processPath(node, i, numberOfPathsGroups, moreJoinConditions, false);
						}
					}
						queryStr.append(processSelect(jsonStr, metamodelManager, variables, updatedJsonString, filters, factory, mapper, rootNode, sortInfoList, moreJoinConditions));
	        	}
            }

			// Use sub-select so that order by is applied after mixed domain query results
			if (unionOfSelects) {
				queryStr = buildOutsideSelect(queryStr, columnsNode);
				if (isMetricQuery && modifiedColumnExists && nonModifiedColumns.size() > 0) {
					queryStr.append(" ORDER BY "); //$NON-NLS-1$
						for (int i = 0; i < nonModifiedColumns.size(); i++) {
							String variableName = nonModifiedColumns.get(i);
							variableName = variableName.substring(variableName.lastIndexOf(QueryBuilderConstants.dot) + 1, variableName.length());
							queryStr.append(UNION_TABLE + QueryBuilderConstants.dot + variableName);
	                        if (i < nonModifiedColumns.size() - 1) {
	                            queryStr.append(",\n         "); //$NON-NLS-1$
	                        }
						}
					}
		           }
			if (!sortInfoList.isEmpty() && sortInfoList.get(0) != null) {
				queryStr.append(" ORDER BY "); //$NON-NLS-1$
				for (int i = 0; i < sortInfoList.size(); i++) {
					SortInfo sortInfo = sortInfoList.get(i);
					if (sortInfo != null) {
						if (unionOfSelects) {
							String propertyName = sortInfo.getCombinedColumnExpression(UNION_TABLE);
							if (propertyName == null) {
	                            propertyName = UNION_TABLE + QueryBuilderConstants.dot + sortInfo.variableName;
							}
							queryStr.append(propertyName);
						} else {
		                    String propertyName = sortInfo.getCombinedColumnExpression(null);
		                    if (propertyName == null) {
		                        propertyName = sortInfo.propertyName;
		                    }
							queryStr.append(propertyName);
						}
						if (sortInfo.sortType != null) {
							queryStr.append(new StringBuilder(" ").append(sortInfo.sortType)); //$NON-NLS-1$
						}
						if (i < sortInfoList.size() - 1) {
                            queryStr.append(",\n         "); //$NON-NLS-1$
						}
					}
				}
			}
			return queryStr.toString();
		} else {
			throw new ModelHandleException("SaveQueryBuilder_Empty"); //$NON-NLS-1$
		}
	}

	private void resetCaches() {
		tableNames = new HashMap<>();
		lookupTableNames = new ArrayList<>();
		tablePaths = new ArrayList<>();
		customProperties = new HashMap<>();
		implicitFilters = null;
	}


	private static boolean isMetricsQuery(JsonNode pathsAndGroups) {
		try {
			String conditionId = pathsAndGroups.get(0).get(QueryBuilderConstants.path).get(QueryBuilderConstants.conditions).get(0).get(QueryBuilderConstants.condition).get(QueryBuilderConstants.id).textValue();
			if (!(conditionId.startsWith("METRICS"))) //$NON-NLS-1$
				return false;
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	private static StringBuilder buildOutsideSelect(StringBuilder innerQueryStr, JsonNode columnsNode) {
		StringBuilder unionSelect = new StringBuilder("SELECT "); //$NON-NLS-1$
		int varCount = 0;
		for (int i=0; i < columnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode) columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode.get(QueryBuilderConstants.hide) == null) {
				String variableName = JSONUtils.getString(columnNode, QueryBuilderConstants.variableName);
				if (variableName == null) {
					variableName = columnNode.get(QueryBuilderConstants.id).textValue();
					variableName = variableName.substring(variableName.lastIndexOf(QueryBuilderConstants.dot)+1, variableName.length());
				}
				if (varCount++ > 0)
					unionSelect.append(", "); //$NON-NLS-1$
				unionSelect.append(UNION_TABLE + QueryBuilderConstants.dot + variableName);
			}
		}
		unionSelect.append("\n FROM (\n"); //$NON-NLS-1$
		unionSelect.append(innerQueryStr);
		unionSelect.append("\n") //$NON-NLS-1$
				.append(") ").append(UNION_TABLE); //$NON-NLS-1$
		return unionSelect;
}

	private static boolean selectIsValid(List<ObjectNode> visibleColumns, JsonNode node) {
		JsonNode conditions = node.get(QueryBuilderConstants.conditions);
		for (int j = 0; j < conditions.size(); j++) {
			JsonNode condition = conditions.get(j).get(QueryBuilderConstants.condition);
			JsonNode targetNode = condition.get(QueryBuilderConstants.target);
			if (targetNode == null) {
				return false;
			}
			String domain = targetNode.textValue();
			for (ObjectNode column : visibleColumns) {
				String columnDomain = column.get(QueryBuilderConstants.domain).textValue();
				if (domain.equals(columnDomain)) {
					return true;
				}
			}
		}
		return false;
	}

	private String processSelect(String jsonStr, IMetaModelManager metamodelManager, List<VariableBean> variables,
			String[] updatedJsonString, ReportFilterItems filters, JsonFactory factory, ObjectMapper mapper,
			JsonNode rootNode, List<SortInfo> sortInfo, List<String> moreJoinConditions) throws ModelHandleException {

		StringBuilder whereStr = new StringBuilder();
		validateTablesForPaths(whereStr);

		JsonNode projectsNode = queryBuilderNode.get(QueryBuilderConstants.projects);
		JsonNode filterNode = queryBuilderNode.get(QueryBuilderConstants.topFilterGroup).get(QueryBuilderConstants.group);

		List<String> extraJoins = new ArrayList<>();

		StringBuilder pathStr = new StringBuilder();
		TableQueryInfo rootTableInfo = tablePaths.get(0).get(0);
		boolean filterInnerJoin;
		filterInnerJoin = processTableJoins(whereStr, pathStr, projectsNode, filterNode, filters, rootTableInfo, moreJoinConditions);

		StringBuilder projectFilterStr = new StringBuilder();
		if (projectsNode != null && projectsNode.isArray() && tablePaths.size() > 0) {
			processProjectsFilter(projectsNode, rootTableInfo.tableName, rootTableInfo.shortTableName, projectFilterStr, filters);
		}

		StringBuilder filterStr = new StringBuilder();
		if (filterNode != null && filterNode.isObject()) {
			processFilterGroup((ObjectNode) filterNode, 0, filterStr, true, extraJoins, filterInnerJoin, rootTableInfo, moreJoinConditions);
		}

		if (whereStr.length() > 0 || projectFilterStr.length() > 0 || filterStr.length() > 0) {
			if (whereStr.length() > 0) {
				if (projectFilterStr.length() > 0 || filterStr.length() > 0) {
					whereStr.append(" AND\n"); //$NON-NLS-1$
					if (projectFilterStr.length() > 0) {
						whereStr.append("  "); //$NON-NLS-1$
					}
				} else {
					whereStr.append(QueryBuilderConstants.newLine);
				}
			}
			if (projectFilterStr.length() > 0) {
				if (filterStr.length() > 0) {
					projectFilterStr.append(" AND\n"); //$NON-NLS-1$
				} else {
					projectFilterStr.append(QueryBuilderConstants.newLine);
				}
			}
			whereStr.insert(0, "WHERE "); //$NON-NLS-1$
		}
		whereStr.append(projectFilterStr).append(filterStr);

		if (!AppConfiguration.getInstance().softDeleteRecordsAreVisible() && tablePaths.size() > 0) {
			IMetaType metaType = getMetaType(rootTableInfo.metamodelId + ":" + rootTableInfo.getTableName(), //$NON-NLS-1$
					metamodelManager);
			IMetaProperty softDeleteProp = null;
			if (metaType == null) {
				myLogger.error("Unable to get metamodel type for [" + rootTableInfo.metamodelId + ":" + //$NON-NLS-1$ //$NON-NLS-2$
						rootTableInfo.getTableName() + "]."); //$NON-NLS-1$
			} else {
				softDeleteProp = metaType
						.getProperty(metaType.getURI() + QueryBuilderConstants.dot + ISSOFTDELETED, null, true);
			}
			if (softDeleteProp != null) {
				if (whereStr.length() > 0) {
					whereStr.append(" AND\n"); //$NON-NLS-1$
				} else {
					whereStr.append("WHERE "); //$NON-NLS-1$
				}
				whereStr.append(rootTableInfo.shortTableName + QueryBuilderConstants.dot + ISSOFTDELETED + " = 0"); //$NON-NLS-1$
			}
		}
		JsonNode columnsNode = queryBuilderNode.get(QueryBuilderConstants.resultColumns);
		if (columnsNode == null || !columnsNode.isArray() || ((ArrayNode) columnsNode).size() == 0) {
			columnsNode = createJsonNodeForDefaultColumns(jsonStr, metamodelManager);
		}
		StringBuilder columnsStr = new StringBuilder();
		StringBuilder groupByStr = new StringBuilder();
		if (columnsNode != null && columnsNode.isArray()) {
			boolean manualEdit = false;
			if (queryBuilderNode != null) {
				JsonNode manualEditNode = queryBuilderNode.get(QueryBuilderConstants.manualEdit);
				manualEdit = manualEditNode != null && "true".equals(manualEditNode.textValue()); //$NON-NLS-1$
			}

			processResultColumns(columnsNode, columnsStr, sortInfo, groupByStr, variables, extraJoins, manualEdit, moreJoinConditions);
			for (String joinCondition : extraJoins) {
				pathStr.append(joinCondition);
			}
			if (groupByStr.length() > 0) {
				groupByStr.append(QueryBuilderConstants.newLine);
			}
		}
		if (columnsStr.length() == 0) {
			columnsStr.append("*"); //$NON-NLS-1$
		}

		if (implicitFilters != null) {
			if (whereStr.length() > 0) {
				whereStr.append(" AND\n"); //$NON-NLS-1$
			} else {
				whereStr.append("WHERE "); //$NON-NLS-1$
			}
			whereStr.append(implicitFilters);
		}
		if (!moreJoinConditions.isEmpty()) {
			for (String joinCondition : moreJoinConditions) {
				if (whereStr.length() > 0) {
					whereStr.append(" AND\n"); //$NON-NLS-1$
				} else {
					whereStr.append("WHERE "); //$NON-NLS-1$
				}
				whereStr.append(joinCondition);
			}
			whereStr.append(' ');
		}

		reconcileVariableNames(rootNode);
		if (updatedJsonString != null && filters.isBuilding()) {
			try {
				StringWriter w = new StringWriter();
				JsonGenerator generator = factory.createJsonGenerator(w);
				mapper.writeTree(generator, rootNode);
				updatedJsonString[0] = w.toString();
			} catch (JsonParseException e) {
				throw new ModelHandleException(e.getMessage());
			} catch (IOException e) {
				throw new ModelHandleException(e.getMessage());
			}
		}

		String selectStart = "SELECT "; //$NON-NLS-1$
		// Use 'SELECT DISTINCT' when the result is not grouped and has no combined sort columns
		if ((groupByStr == null || groupByStr.length() == 0) && !hasCombinedColumns(sortInfo)) {
			selectStart += "DISTINCT "; //$NON-NLS-1$
		}
		return concatenateStrings(selectStart, columnsStr.toString(), pathStr.toString(), whereStr.toString(), groupByStr.toString());
	}

}
