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
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import java.util.Iterator;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import java.math.BigDecimal;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.jfs.app.ServletThreadContext;
import javax.servlet.http.HttpServletRequest;

public class QueryBuilderParser_SQL extends QueryBuilderParser {
	/**
	 * SELECT_ALL on a table makes the join to the next table in its path a left join and clears
	 * filterInnerJoin. SWITCH marks the old head of a reversed path, where an outer join flips
	 * direction. processTableJoins writes OPTIONAL back on tables reached through an outer join,
	 * and filters on such tables then also accept rows with no value. SELECT_ALL_FULL is only
	 * read: a reversed path whose old head has it keeps its join types untouched.
	 */
	private enum JoinType {
		SELECT_ALL, SELECT_ALL_FULL, SWITCH, OPTIONAL
	};

	private static Logger myLogger = Logger.getLogger(QueryBuilderParser_SQL.class.getName());

	/**
	 * Column name of the soft-delete flag. When soft-deleted records are hidden, it is qualified
	 * with a table alias and compared with 0: for the root table in WHERE, for joined tables in
	 * their ON clauses. It is used only when the table's metamodel type has the property.
	 */
	private static final String ISSOFTDELETED = "ISSOFTDELETED";
 //$NON-NLS-1$

	private int tableIndex;
	/**
	 * Keyed by table name, with one TableQueryInfo per label under which the table was registered,
	 * in registration order. The first entry is the default instance when a filter's label equals
	 * the bare table name. columnBelongsToUsedTable treats a name and label pair as used only if
	 * it appears here. resetCaches replaces the map before each select.
	 */
	private Map<String, List<TableQueryInfo>> tableNames;
	/**
	 * Counter behind the LT aliases of lookup tables. resetCaches leaves it alone, so lookup
	 * aliases keep rising across the selects of one parser, e.g. LT1 in the first select and LT2
	 * in the next.
	 */
	private int lookupTableIndex;
	/**
	 * Lookup tables created in the current select. getLookupTableQueryInfo scans this list and
	 * rejects, as a relationship used twice, the same lookup table between the same two aliases in
	 * either order.
	 */
	private List<LookupTableQueryInfo> lookupTableNames;
	/**
	 * One list per path, head table first. processPath appends to it, validateTablesForPaths
	 * reorders, reverses and trims the lists in place, and processTableJoins walks them to write
	 * the FROM clause. The first table of the first list is the root table of the select.
	 */
	private List<List<TableQueryInfo>> tablePaths;
	/**
	 * Path names in processing order; an unnamed path gets its 1-based position as its name.
	 */
	private List<String> pathNames;
	/**
	 * Maps "table*label*property" to the alias of the first custom table joined for that property.
	 * A second filter or column on the same property reuses that join instead of adding another
	 * one.
	 */
	private Map<String, String> customProperties;
	/**
	 * Null until the first implicit filter is added, and callers test for null to decide whether a
	 * separating AND is needed. processSelect appends the whole text to WHERE after the
	 * soft-delete test.
	 */
	private StringBuilder implicitFilters;

	/**
	 * SELECT expressions of columns without an aggregate modifier, in column order. If any
	 * modified column exists they form the GROUP BY list, and in a metrics union their last dotted
	 * segments become the ORDER BY over U1. The list is cleared before each select of a union, so
	 * only the last select's entries remain.
	 */
	private List<String> nonModifiedColumns = new ArrayList<String>();
	/**
	 * Set when any column of the current select uses an aggregate modifier or a custom modifier
	 * expression. Together with nonModifiedColumns it decides whether GROUP BY is written.
	 */
	private boolean modifiedColumnExists = false;

	/**
	 * One ORDER BY entry. propertyName is the expression used inside a single select, and
	 * variableName is the column alias used when sorting over the U1 sub-select. The two combine
	 * lists hold later columns that share this entry's custom label, so they are sorted as one
	 * concatenated value.
	 */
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

		/**
		 * Returns null when nothing is combined, which tells callers to sort by the plain column.
		 * Otherwise each extra column wraps the text so far in another CONCAT, each with exactly
		 * two arguments: base A with B and C gives CONCAT(CONCAT(COALESCE(A, ''),COALESCE(B,
		 * '')),COALESCE(C, '')).
		 */
		private String getCombinedColumnExpression(String unionTable) {
			if (combineWithColumnNames != null && !combineWithColumnNames.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				// Inner expressions are not visible outside a union sub-select. So with a union
				// table and a known alias, the base column is referenced as U1.alias; otherwise
				// the expression itself is used.
				String columnName =
						(unionTable == null || variableName == null ? propertyName :
								unionTable + '.' + variableName);
				sb.append(formatColumnValue(columnName));
				for (int i = 0; i < combineWithColumnNames.size(); i++) {
					columnName = combineWithColumnNames.get(i);
					String id = combineWithColumnIds.get(i);
					// An extra column without a recorded alias keeps its expression, even over the
					// union table.
					columnName = (unionTable == null || id == null ? columnName : unionTable + '.' + id);
					// The text built so far becomes the first argument of the new CONCAT, so the
					// buffer is read before it is cleared and rebuilt.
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

		/**
		 * In standard SQL, concatenating a null yields null. COALESCE substitutes an empty string,
		 * so one missing part does not blank out the whole sort key.
		 */
		private String formatColumnValue(String columnName) {
			StringBuffer sb = new StringBuffer();
			sb.append("COALESCE(").append(columnName).append(", '')"); //$NON-NLS-1$ //$NON-NLS-2$
			return sb.toString();

		}

		/**
		 * The two lists grow together, so index i of each describes the same column, and
		 * getCombinedColumnExpression relies on that pairing. The lists are created on first use;
		 * while they are absent, the entry has nothing combined.
		 */
		private void addCombineColumn(String variableIdentifier, String modifiedPropertyName) {
			if (combineWithColumnNames == null) {
				combineWithColumnNames = new ArrayList<>();
				combineWithColumnIds = new ArrayList<>();
			}
			combineWithColumnNames.add(modifiedPropertyName);
			combineWithColumnIds.add(variableIdentifier);
		}

	}

	/**
	 * Keyed by the source alias followed by the property URI; each value holds the target alias
	 * and the lookup alias of a relationship-as-attribute join. The map is created lazily and
	 * resetCaches does not clear it, so entries last for the parser's lifetime. Their keys contain
	 * aliases, and one parser never reuses an alias.
	 */
	private Map<String, String[]> addedFilterForRelationshipAsAttProp = null;
	/**
	 * Keyed by the source alias followed by the property URI; each value is the alias of the table
	 * joined for a query expression or a two-level tree filter. parseFilterEnumeration reads it
	 * back to find the second-level column.
	 */
	private Map<String, String> addedFilterForQueryExpressionWithJoin = null;
	/**
	 * Set by fromJsonToSql from the parsed tree. processSelect and parseFilterEnumeration read it,
	 * so they work only after fromJsonToSql has stored it.
	 */
	private ObjectNode queryBuilderNode = null;
	/**
	 * User part of the running user's URL. The current-user enumeration filter matches resource
	 * names against it.
	 */
	private String userName = null;
	/**
	 * True only for parsers built by getRuntimeQuery. When it is true, custom column expressions
	 * are wrapped in validate_off markers.
	 */
	private final boolean forRuntime;

	/**
	 * Constructor.
	 *
	 * @param endpoint   The model endpoint.
	 * @param locale     The locale.
	 */
	public QueryBuilderParser_SQL(EndpointBean endpoint, Locale locale) {
		// Builds a parser for design-time use, with forRuntime off.
		this(endpoint, locale, false);
	}

	/**
	 * Only getRuntimeQuery passes true here.
	 */
	private QueryBuilderParser_SQL(EndpointBean endpoint, Locale locale, boolean forRuntime) {
		super(endpoint, locale);
		this.forRuntime = forRuntime;
	}

	/**
	 * Alias of the sub-select that wraps a union. The outer SELECT list and any ORDER BY over a
	 * union qualify their columns with it.
	 */
	private static String UNION_TABLE = "U1";
 //$NON-NLS-1$
	static final String USERPATH = "users/";
 //$NON-NLS-1$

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
		// The metamodel manager is checked before anything else. The JSON is preprocessed with the
		// user and the filters before it is parsed, so every later step sees the preprocessed
		// text.
		checkMetaModel(metamodelManager);
		jsonStr = preprocessJson(jsonStr, userBean, filters);
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
		try {
			// Parse errors and I/O errors both become a ModelHandleException carrying the original
			// message.
			parser = factory.createJsonParser(new StringReader(jsonStr));
		
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}

		// The root must be a JSON object holding a queryBuilder object. Any other shape fails here
		// with a ClassCastException, or further on with a NullPointerException.
		ObjectNode root = (ObjectNode) rootNode;
		queryBuilderNode = (ObjectNode) root.get(QueryBuilderConstants.queryBuilder);

		String userRunningQuery;
		try {
			userRunningQuery = userBean.getUserURLDecoded();
		} catch (UnsupportedEncodingException e) {
			throw new ModelHandleException(e.getMessage());
		}
		// The user name is the text after the root URL plus "users/"; failing that, the text after
		// the last "users/"; failing that, the whole decoded value. So "<root>users/u1" gives
		// "u1", and a value with no "users/" segment is used as it is.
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
		// The top path group and its group node are required; if either is missing, a
		// NullPointerException is thrown here.
		JsonNode topPathGroup = queryBuilderNode.get(QueryBuilderConstants.topPathGroup).get(QueryBuilderConstants.group);

		//start with the condition that there are paths.
		int numberOfPathsGroups = 0;
		JsonNode pathsAndGroups = topPathGroup.get(QueryBuilderConstants.pathsAndGroups);
		// With no paths at all, the else branch at the end throws SaveQueryBuilder_Empty, so every
		// result comes from at least one path.
		if (pathsAndGroups != null && pathsAndGroups.size() != 0) {
			numberOfPathsGroups = pathsAndGroups.size();

			// Default columns replace a missing, non-array or empty column list. processSelect
			// makes the same choice again on its own.
			JsonNode columnsNode = queryBuilderNode.get(QueryBuilderConstants.resultColumns);
			if (columnsNode == null || !columnsNode.isArray() || ((ArrayNode) columnsNode).size() == 0) {
				columnsNode = createJsonNodeForDefaultColumns(jsonStr, metamodelManager);
			}

			// Visible columns that carry an aggregate modifier. For metrics queries they decide
			// which paths get their own select and whether the selects are wrapped in a union
			// sub-select.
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
            		// unionOfSelects only decides whether the outer U1 wrapper and U1-qualified
            		// sorting are used. Several selects can still be joined by UNION ALL when it
            		// is false, for example two qualifying paths with a single visible modifier
            		// column.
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
            			// numPaths++ > 0 is false only for the first select written, so UNION ALL
            			// goes between selects and never before the first one.
            			if (numPaths++ > 0) {
        					queryStr.append("\nUNION ALL\n"); //$NON-NLS-1$
            			}
            			// Each select starts from empty output lists and fresh caches. After the
            			// loop, variables, sort entries and grouping therefore describe only the
            			// last select written.
            			variables.clear();
            			nonModifiedColumns.clear();
            			sortInfoList.clear();
            			modifiedColumnExists = false;
    					resetCaches();
            			// Extra WHERE conditions produced while this select's joins are built;
            			// each select gets its own list.
            			List<String> moreJoinConditions = new ArrayList<>(2);
            			// forceUnassignedCheck is true because every path heads its own select
            			// here. Each root table therefore gets the unassigned id filter, not only
            			// the first path's.
            			processPath(node, i, numberOfPathsGroups, moreJoinConditions, true);
            			queryStr.append(processSelect(jsonStr, metamodelManager, variables, updatedJsonString, filters, factory, mapper, rootNode, sortInfoList, moreJoinConditions));
            		}
            	}
            } else {
				 JsonNode operationNode = topPathGroup.get(QueryBuilderConstants.operation);
				// A top OR over more than one path becomes one select per path joined by UNION
				// ALL. Each select is built as in the metrics loop, but every path is used without
				// the qualifying test.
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
	        		// With AND, or with a single path, all paths go into one select. Caches are
	        		// reset once, so tables with the same label share one alias across paths.
	        		pathNames = new ArrayList<>(numberOfPathsGroups);
	    			resetCaches();
	    			// Shared across all paths, so removeRedundantRelationships sees the conditions
	    			// of earlier paths while handling later ones.
	    			HashSet<JsonNode> allConditions = new HashSet<>();
        			List<String> moreJoinConditions = new ArrayList<>(2);
	    			for (int i = 0; i < numberOfPathsGroups; i++) {
		    			JsonNode node = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
						// Entries without a path node are skipped here, while both union branches
						// throw SaveQueryBuilder_Empty for them.
						if (node != null) {
							node = removeRedundantRelationships(allConditions, node, i);
	        				// forceUnassignedCheck is false, so only the first path's head table
	        				// gets the unassigned id filter.
	        				processPath(node, i, numberOfPathsGroups, moreJoinConditions, false);
						}
					}
						queryStr.append(processSelect(jsonStr, metamodelManager, variables, updatedJsonString, filters, factory, mapper, rootNode, sortInfoList, moreJoinConditions));
	        	}
            }

			// Use sub-select so that order by is applied after mixed domain query results
			if (unionOfSelects) {
				// The union becomes a sub-select named U1, so the ORDER BY appended below applies
				// to the combined rows.
				queryStr = buildOutsideSelect(queryStr, columnsNode);
				if (isMetricQuery && modifiedColumnExists && nonModifiedColumns.size() > 0) {
					queryStr.append(" ORDER BY "); //$NON-NLS-1$
						for (int i = 0; i < nonModifiedColumns.size(); i++) {
							String variableName = nonModifiedColumns.get(i);
							// Only the text after the last dot is kept, which matches the alias
							// the inner select gave the column: "T1.NAME" becomes "U1.NAME".
							variableName = variableName.substring(variableName.lastIndexOf(QueryBuilderConstants.dot) + 1, variableName.length());
							queryStr.append(UNION_TABLE + QueryBuilderConstants.dot + variableName);
	                        if (i < nonModifiedColumns.size() - 1) {
	                            queryStr.append(",\n         "); //$NON-NLS-1$
	                        }
						}
					}
		           }
			// Sorting is written only if the first ranked slot holds an entry; later null slots
			// are skipped inside the loop.
			if (!sortInfoList.isEmpty() && sortInfoList.get(0) != null) {
				queryStr.append(" ORDER BY "); //$NON-NLS-1$
				for (int i = 0; i < sortInfoList.size(); i++) {
					SortInfo sortInfo = sortInfoList.get(i);
					if (sortInfo != null) {
						if (unionOfSelects) {
							// Over a union every sort key must be a U1 column. A combined entry is
							// rebuilt from aliases, and a plain entry sorts by U1.alias.
							String propertyName = sortInfo.getCombinedColumnExpression(UNION_TABLE);
							if (propertyName == null) {
	                            propertyName = UNION_TABLE + QueryBuilderConstants.dot + sortInfo.variableName;
							}
							queryStr.append(propertyName);
						} else {
		                    // In a single select the sort key is the expression itself, combined
		                    // with CONCAT when several columns share a label.
		                    String propertyName = sortInfo.getCombinedColumnExpression(null);
		                    if (propertyName == null) {
		                        propertyName = sortInfo.propertyName;
		                    }
							queryStr.append(propertyName);
						}
						// sortType is written after the key exactly as the JSON gives it. Without
						// one, the database's default order applies to that key.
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

	/**
	 * Clears per-select state: table registrations, lookups, paths, custom joins and implicit
	 * filters. tableIndex, lookupTableIndex and the two added-filter maps are untouched, so
	 * aliases stay unique across the selects of one parser.
	 */
	private void resetCaches() {
		tableNames = new HashMap<>();
		lookupTableNames = new ArrayList<>();
		tablePaths = new ArrayList<>();
		customProperties = new HashMap<>();
		implicitFilters = null;
	}


	/**
	 * Only the first condition of the first path is checked, and a METRICS prefix on its id marks
	 * a metrics query. A missing node or a null id throws inside the try and counts as not
	 * metrics.
	 */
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

	/**
	 * Builds SELECT U1.a, U1.b over the non-hidden columns, then wraps the union text as FROM (
	 * ... ) U1. When the columns come from the query tree, processResultColumns has already stored
	 * each variableName in them, so these names match the inner aliases. Otherwise the id's last
	 * dotted segment is used.
	 */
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

	/**
	 * True when some condition's target domain equals the domain of a visible modifier column.
	 * Conditions are checked in order, and a condition without a target ends the check with false,
	 * even if a later condition would match.
	 */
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
		// Runs first because it checks and reorders tablePaths, which fixes the root table read
		// below. It also writes the join conditions of repeated tables into whereStr, each
		// prefixed with " AND ".
		validateTablesForPaths(whereStr);

		JsonNode projectsNode = queryBuilderNode.get(QueryBuilderConstants.projects);
		JsonNode filterNode = queryBuilderNode.get(QueryBuilderConstants.topFilterGroup).get(QueryBuilderConstants.group);

		List<String> extraJoins = new ArrayList<>();

		StringBuilder pathStr = new StringBuilder();
		// The root table is the head of the first path after reordering. An empty tablePaths
		// already throws here, so the size tests further down always hold.
		TableQueryInfo rootTableInfo = tablePaths.get(0).get(0);
		boolean filterInnerJoin;
		// Returns false when any path switches to left joins. Joins that filters add for query
		// expressions then become left outer joins, so optional rows are kept.
		filterInnerJoin = processTableJoins(whereStr, pathStr, projectsNode, filterNode, filters, rootTableInfo, moreJoinConditions);

		StringBuilder projectFilterStr = new StringBuilder();
		if (projectsNode != null && projectsNode.isArray() && tablePaths.size() > 0) {
			// Project limits on the root table go to WHERE; each joined table gets its own limit
			// inside its ON clause in processTableJoins.
			processProjectsFilter(projectsNode, rootTableInfo.tableName, rootTableInfo.shortTableName, projectFilterStr, filters);
		}

		StringBuilder filterStr = new StringBuilder();
		if (filterNode != null && filterNode.isObject()) {
			// The top filter group is written once per select. Joins that the filters need are
			// collected in extraJoins and written into FROM later.
			processFilterGroup((ObjectNode) filterNode, 0, filterStr, true, extraJoins, filterInnerJoin, rootTableInfo, moreJoinConditions);
		}

		// The parts are joined with AND in this order: conditions from validation, projects,
		// filters. For join text A, project P and filter F the result is "WHERE A AND\n  P
		// AND\nF"; with only P and F it is "WHERE P AND\nF".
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
			// The root type is looked up as metamodelId:tableName, and its soft-delete property as
			// the type URI plus ".ISSOFTDELETED".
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
				// Gives, for example, "T1.ISSOFTDELETED = 0" when the root alias is T1.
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

			// extraJoins already holds joins added by filters; column joins follow them. All of
			// them are written after the path joins, so filter joins come first in FROM.
			processResultColumns(columnsNode, columnsStr, sortInfo, groupByStr, variables, extraJoins, manualEdit, moreJoinConditions);
			for (String joinCondition : extraJoins) {
				pathStr.append(joinCondition);
			}
			if (groupByStr.length() > 0) {
				groupByStr.append(QueryBuilderConstants.newLine);
			}
		}
		// Without any column text, the select falls back to every column.
		if (columnsStr.length() == 0) {
			columnsStr.append("*"); //$NON-NLS-1$
		}

		// Implicit filters come from processPath's id tests and from custom relationship filters.
		// They follow the soft-delete test.
		if (implicitFilters != null) {
			if (whereStr.length() > 0) {
				whereStr.append(" AND\n"); //$NON-NLS-1$
			} else {
				whereStr.append("WHERE "); //$NON-NLS-1$
			}
			whereStr.append(implicitFilters);
		}
		// Conditions that getOneJoin gathered for columns shared by both joined tables go last,
		// each joined with AND.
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

		// Variable names in the tree are reconciled before the tree is written out, so the updated
		// JSON carries the final names.
		reconcileVariableNames(rootNode);
		// The caller gets the rewritten JSON only when it passed an array and the filters are
		// being built; otherwise updatedJsonString is left as it was.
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
		// The parts are joined in this order: SELECT [DISTINCT] columns, then FROM with its joins,
		// then WHERE, then GROUP BY. The caller appends UNION ALL or ORDER BY after this text.
		return concatenateStrings(selectStart, columnsStr.toString(), pathStr.toString(), whereStr.toString(), groupByStr.toString());
	}

    /**
     * Table related information
     *
     */
    private static class TableCoreInfo {
        /**
         * Full table name, as written in FROM and JOIN clauses.
         */
        String tableName;
        /**
         * Alias, such as T2 or LT1, by which conditions refer to the table.
         */
        String shortTableName;

        TableCoreInfo (String tableName, String shortTableName) {
            this.shortTableName = shortTableName;
            this.tableName = tableName;
        }

        /**
         * Gets the table's name.
         *
         * @return table's name.
         */
        String getTableName() {
            return tableName;
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return shortTableName;
        }

        /**
         * Gets table and short table name for use in joins.
         *
         * @return table and short table name joined.
         */
        String getCombinedTableName() {
            // This gives the name followed by the alias after one space, e.g. "TABLE T1".
            return tableName + " " + shortTableName;
        }
    }

    /**
     * Null entries are skipped and an empty list gives false.
     */
    private static boolean hasCombinedColumns(List<SortInfo> sortInfoList) {
        SortInfo si;
        for (Iterator iterator = sortInfoList.iterator(); iterator.hasNext();) {
            si = (SortInfo) iterator.next();
            if (si != null && si.combineWithColumnNames != null && !si.combineWithColumnNames.isEmpty()) {
                return true;
            }
        }

        return false;
    }


    /**
     * A null argument throws; no arguments or only empty strings give an empty string.
     */
    private String concatenateStrings(String... strs) {
        int totalLength = 0;
        for (String str: strs) {
            totalLength += str.length();
        }
        if (totalLength <= 0) {
            return ""; //$NON-NLS-1$
        }

        // The builder is sized to the exact total length, so it never grows while appending.
        StringBuilder builder = new StringBuilder(totalLength);
        for (String str: strs) {
            builder.append(str);
        }

        return builder.toString();
    }

    /**
     * Appends FROM and all joins for tablePaths to pathStr, starting at the root table, and resets
     * each table's join type to OPTIONAL or null. Returns false once any path uses a left join.
     * Throws when there are no paths.
     */
    private boolean processTableJoins(StringBuilder whereStr, StringBuilder pathStr, JsonNode projectsNode,
                                   JsonNode filterNode, ReportFilterItems filters, TableQueryInfo rootTableInfo, List<String> moreJoinConditions) throws ModelHandleException {
        // Starts true and turns false for good once any path enters left-join mode.
        boolean filterInnerJoin = true;

        if (tablePaths.size() > 0) {
            // Only the root table is named in FROM; every other table comes in through a join
            // below.
            pathStr.append("\nFROM ").append(rootTableInfo.tableName).append(" ").append(rootTableInfo.shortTableName).append(QueryBuilderConstants.newLine);

            for (List<TableQueryInfo> tablePath: tablePaths) {
                // leftJoin tracks whether the path is currently writing outer joins; that decides
                // how a SWITCH table flips the direction.
                boolean leftJoin = false;
                boolean rightJoin = false;
                String joinString = QueryBuilderConstants.innerJoinSql;

                // A head table marked SELECT_ALL starts the path with left joins.
                if (tablePath.get(0).getJoinType() == JoinType.SELECT_ALL) {
                    leftJoin = true;
                    filterInnerJoin = false;
                    joinString = QueryBuilderConstants.leftJoinSql;
                }


                // Index 0 is the head, already in the FROM clause or an earlier path, so joins
                // start at the second table.
                for (int i = 1; i < tablePath.size(); i++) {
                    // Join keyword used to reach this table. It is kept because joinString may
                    // change below, and the table's recorded join type depends on the old value.
                    String prevJoinString = joinString;


                    // Joins needed by filters on this table's join tables. They are written after
                    // the table's own joins.
                    List<String> extraJoins = new ArrayList<>();

                    TableQueryInfo tableQueryInfo = tablePath.get(i);

                    // join conditions with tables
                    int joinTablesSize = tableQueryInfo.getJoinTables().size();
                    // Holds the ON clause of the join that opens a nested group; it is written
                    // after the closing parenthesis, giving LEFT JOIN ( A a INNER JOIN B b ON ...
                    // ) ON ...
                    StringBuilder topJoinStr = new StringBuilder();
                    for (int j = 0; j < joinTablesSize; j++) {
                        TableCoreInfo joinTable = tableQueryInfo.getJoinTables().get(j);
                        // Each joined table gets its project limit inside its ON clause, so an
                        // outer join still keeps the rows of the tables before it.
                        StringBuilder projectFilterStr = new StringBuilder();
                        if (projectsNode != null && projectsNode.isArray()) {
                            processProjectsFilter(projectsNode, joinTable.getTableName(),  joinTable.getShortTableName(),
                                    projectFilterStr, filters);
                        }

                        StringBuilder joinFilterStr = new StringBuilder();
                        // AND filters on this table's label also go into the ON clause, with any
                        // joins they need collected in extraJoins.
                        processJoinFilter(joinTable.getTableName(), joinTable.getShortTableName(),
                                joinFilterStr, filterNode, extraJoins, rootTableInfo, moreJoinConditions);

                        // Count the table joins together with those added by the filters
                        int numberOfJoins = joinTablesSize + extraJoins.size();

                        // With more than one join, the first one opens a nested join
                        boolean nestJoins = (j == 0) && numberOfJoins > 1;

                        // Joins after the first one in a nested group are indented by two spaces.
                        if (!nestJoins && numberOfJoins > 1) {
                            addSpaces(pathStr, 2);
                        }

                        // The joins inside a nested join are inner joins
                        pathStr.append((nestJoins || numberOfJoins < 2) ? joinString : QueryBuilderConstants.innerJoinSql);
                        if (nestJoins) {
                            pathStr.append(" (");
                        }

                        // Written as "TABLE ALIAS", followed by a line break.
                        pathStr.append(" ").append(joinTable.getCombinedTableName()).append(QueryBuilderConstants.newLine);

                        // In a nested group, the ON text of the opening join waits in topJoinStr
                        // until the group's closing parenthesis. All other ON text goes straight
                        // into pathStr.
                        StringBuilder targetStr = nestJoins ? topJoinStr : pathStr;
                        if (!nestJoins && numberOfJoins > 1) {
                            addSpaces(targetStr, 2);
                        }
                        // The j-th ON condition belongs to the j-th join table; processPath fills
                        // both lists in the same order.
                        targetStr.append("ON ").append(tableQueryInfo.getJoinOnConditions().get(j));

                        if (projectFilterStr.length() > 0) {
                            targetStr.append(" AND ").append(projectFilterStr);
                        }

                        if (joinFilterStr.length() > 0) {
                            targetStr.append(" AND ").append(joinFilterStr);
                        }

                        // When soft-deleted records are hidden, a joined table whose metamodel
                        // type has ISSOFTDELETED gets alias.ISSOFTDELETED = 0 in its ON clause; if
                        // the type is not found the error is logged and no such filter is added.
                        if (!AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
                            List<TableQueryInfo> tableLabels = tableNames.get(joinTable.getTableName());
                            if (tableLabels != null && tableLabels.size() > 0) {
                                // check to see if we've got an isSoftDeleted attribute
                                IMetaType metaType = getMetaType(tableLabels.get(0).metamodelId + ":" +
                                        joinTable.getTableName(), metamodelManager);
                                IMetaProperty softDeleteProp = null;
                                if (metaType == null) {
                                    myLogger.error("Unable to get metamodel type for [" + tableLabels.get(
                                            0).metamodelId + ":" + joinTable.getTableName() + "].");
                                } else {
                                    softDeleteProp = metaType.getProperty(
                                            metaType.getURI() + QueryBuilderConstants.dot + "ISSOFTDELETED", //$NON-NLS-1$
                                            null, true);
                                }

                                if (softDeleteProp != null) {
                                    targetStr.append(" AND ").append(
                                            joinTable.getShortTableName() + QueryBuilderConstants.dot + "ISSOFTDELETED" + " = 0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                }
                            }
                        }

                        targetStr.append(QueryBuilderConstants.newLine);
                    }

                    if (extraJoins.size() > 0) {
                        for (String extraJoin : extraJoins) {
                            // Inside a nested join, indent the extra joins and make them inner joins
                            if (topJoinStr.length() > 0) {
                                addSpaces(pathStr, 2);
                                // Each line of the extra join is indented by two spaces, and left
                                // joins become inner joins like the other joins in the group.
                                extraJoin = StringUtils.join(extraJoin.split(QueryBuilderConstants.newLine), QueryBuilderConstants.newLine + " " + " ") + QueryBuilderConstants.newLine;
                                extraJoin = extraJoin.replace(QueryBuilderConstants.leftJoinSql, QueryBuilderConstants.innerJoinSql);
                            }
                            pathStr.append(extraJoin);
                        }
                    }

                    if (topJoinStr.length() > 0) {
                        pathStr.append(") ").append(topJoinStr);
                    }

                    // This table's join type sets the join for the next table, so the last table
                    // is skipped.
                    if (i < tablePath.size() - 1) {
                        // A SWITCH table met during an outer join reverses direction: left becomes
                        // right, anything else becomes left. Otherwise no type returns to inner
                        // joins, SELECT_ALL switches to left joins and other types leave the join
                        // unchanged.
                        if (!(leftJoin || rightJoin) || tableQueryInfo.getJoinType() != JoinType.SWITCH) {
                            if (tableQueryInfo.getJoinType() == null) {
                                leftJoin = false;
                                rightJoin = false;
                                joinString = QueryBuilderConstants.innerJoinSql;
                            } else if (tableQueryInfo.getJoinType() == JoinType.SELECT_ALL) {
                                leftJoin = true;
                                filterInnerJoin = false;
                                joinString = QueryBuilderConstants.leftJoinSql;
                            }
                        } else {
                            joinString = leftJoin ? QueryBuilderConstants.rightJoinSql : QueryBuilderConstants.leftJoinSql;
                        }
                    }


                    // Records how the table was reached: OPTIONAL after a left join, or after a
                    // right join except on the last table; null otherwise.
                    if (!prevJoinString.equals(QueryBuilderConstants.leftJoinSql) &&
                            (!prevJoinString.equals(QueryBuilderConstants.rightJoinSql) || i >= tablePath.size() - 1)) {
                        tableQueryInfo.setJoinType(null);
                    } else {
                        tableQueryInfo.setJoinType(JoinType.OPTIONAL);
                    }
                }

                // Mark the first table optional when the path ended with a full or right join
                if (joinString.equals(QueryBuilderConstants.fullJoinSql) || joinString.equals(QueryBuilderConstants.rightJoinSql)) {
                    tablePath.get(0).setJoinType(JoinType.OPTIONAL);
                } else {
                    tablePath.get(0).setJoinType(null);
                }

            }

            // Conditions moved to WHERE by validateTablesForPaths each start with " AND "; its
            // five characters are dropped so the clause does not open with AND.
            if (whereStr.length() > 0 && whereStr.indexOf(" AND ") == 0) {
                whereStr.delete(0, 5);
            }

        } else {
            // A select without any path is reported as an empty query.
            throw new ModelHandleException("SaveQueryBuilder_Empty"); //$NON-NLS-1$
        }

        return filterInnerJoin;
    }

    /**
     * Works on tablePaths in place: rejects a relationship used in two paths and a path sharing no
     * table label with earlier ones, reorders and reverses paths so each starts at an already
     * joined table, then moves joins of repeated tables into whereStr.
     */
    private void validateTablesForPaths(StringBuilder whereStr) throws ModelHandleException {
        // Check for duplicated relationships
        // check each TableQueryInfo in tablePaths against all other TableQueryInfos in the list
        for (int i = 0; i < tablePaths.size(); i++) {
            List<TableQueryInfo> tablePath = tablePaths.get(i);

            for (int j = 0; j < tablePath.size(); j++) {
                TableQueryInfo tableQueryInfo = tablePath.get(j);

                // If the table has no joins- ignore it
                if (tableQueryInfo.getJoinOnConditions() != null && tableQueryInfo.getJoinOnConditions().size() > 0 &&
                        tableQueryInfo.getJoinTables() != null && tableQueryInfo.getJoinTables().size() > 0) {
                    // check the later paths
                    for (int k = i + 1; k < tablePaths.size(); k++) {
                        List<TableQueryInfo> tablePath1 = tablePaths.get(k);
                        for (int l = 0; l < tablePath1.size(); l++) {
                            TableQueryInfo tableQueryInfo1 = tablePath1.get(l);

                            // equals compares name, label, join tables with their aliases, and ON
                            // text. Only the same relationship, written the same way in a later
                            // path, is rejected. Paths are compared only with the paths after
                            // them.
                            if (tableQueryInfo.equals(tableQueryInfo1)) {
                                // duplicate relationships
                                throw new ModelHandleException("SaveQueryBuilder_SameRelationshipTwice", //$NON-NLS-1$
                                        new String[]{tableQueryInfo.getTableLabel(), tableQueryInfo1.getTableLabel()});
                            }
                        }
                    }
                }
            }
        }

        // check for disconnected paths
        int mainIndex = 1;
        int checkConnectedPathsUpToPath = 1; // number of leading paths already known to be connected
        // Starts true so that one path, or none, ends the check without an error.
        boolean found = true;

        // Each pass either finishes or moves one connected path in front of a disconnected one and
        // resumes from that position.
        boolean doneCheckingOrder = false;
        while (!doneCheckingOrder) {
            int indexOfConnectedPath = -1;
            int indexOfNonConnectedPath = -1;
            boolean haveToReverse = false;
            boolean haveToReverseNow = false;

            // Walks the paths after those known to be connected, and stops early when a connected
            // path appears after a disconnected one.
            while ((mainIndex < tablePaths.size()) && (!haveToReverseNow)) {
                List<TableQueryInfo> tablePath = tablePaths.get(mainIndex);
                TableQueryInfo tableQueryInfo = null;
                found = false;
                int j;
                for (j = 0; j < tablePath.size() && !found; j++) {
                    tableQueryInfo = tablePath.get(j);
                    // A path counts as connected when any of its tables has the same label as a
                    // table in the paths already known to be connected; the search stops at the
                    // first such table.
                    for (int k = 0; k < checkConnectedPathsUpToPath && !found; k++) {
                        List<TableQueryInfo> tablePath1 = tablePaths.get(k);
                        for (int l = 0; l < tablePath1.size() && !found; l++) {
                            if (tableQueryInfo.equalLabels(tablePath1.get(l))) {
                                found = true;
                            }
                        }
                    }
                }

                if (!found) {
                    // If we're not connected, set this value only once
                    if (!haveToReverse) {
                        haveToReverse = true;
                        // Only the first disconnected path is remembered. The next connected path
                        // found will be moved in front of it.
                        indexOfNonConnectedPath = mainIndex;
                    }

                    mainIndex++;
                } else {
                    indexOfConnectedPath = mainIndex;

                    if (!haveToReverse) {
                        // One more leading path is now known to be connected, so the paths after
                        // it can search its tables too.
                        checkConnectedPathsUpToPath++;

                        // Reverse path and joins together
                        j--;   // index of the table that connects this path to the earlier ones
                        // When j is 0 the path already starts at the connecting table and is left
                        // as it is.
                        if (j > 0) {
                            // Decide if we need to keep the old join logic and reset things
                            if ((tablePath.get(0).getJoinType() != null || tablePath.get(1).getJoinType() != null) &&
                                    tablePath.get(0).getJoinType() != JoinType.SELECT_ALL_FULL) {
                                // The new head takes the opposite outer-join state. If the old
                                // head had no type, the connecting table gets SELECT_ALL;
                                // otherwise its type is cleared. The old head becomes SWITCH.
                                if (tablePath.get(0).getJoinType() == null) {
                                    tableQueryInfo.setJoinType(JoinType.SELECT_ALL);
                                } else {
                                    tableQueryInfo.setJoinType(null);
                                }

                                tablePath.get(0).setJoinType(JoinType.SWITCH);
                            }

                            // Reverse order of the labels.
                            List<TableQueryInfo> tempList = new ArrayList<>(j + 1);
                            // tempList takes the tables from the connecting one back to the old
                            // head, so a path t0, t1, t2 connecting at t2 becomes t2, t1, t0
                            // followed by any tables after t2.
                            TableQueryInfo rec = tableQueryInfo;
                            // The connecting table's own lists are captured before the loop
                            // overwrites the tables before it; each list moves one step back. For
                            // t0, t1, t2 connecting at t2, t1 takes t2's ON text and t0 takes
                            // t1's. The path t2, t1, t0 then reaches t1 by the old t1-t2 condition
                            // and t0 by the old t0-t1 one.
                            List<String> rec_joinOnCond = rec.joinOnConditions;
                            List<TableCoreInfo> rec_joinTables = rec.joinTables;
                            tempList.add(rec);

                            // Move the join conditions and join tables of each table to the one before it,
                            // so they stay in sync with the reversed order
                            for (int k = j - 1; k >= 0; k--) {
                                TableQueryInfo prev_rec = tablePath.get(k);
                                List<String> prev_rec_joinOnCond = prev_rec.joinOnConditions;
                                List<TableCoreInfo> prev_rec_joinTables = prev_rec.joinTables;
                                List<String> temp1 = new ArrayList<>(rec_joinOnCond.size());

                                // A table with two join conditions links through an intermediate
                                // table; walking the link the other way swaps the order of the two
                                // conditions.
                                if(rec_joinOnCond.size() > 1 && rec_joinOnCond.get(1) != null) {
                                    temp1.add(rec_joinOnCond.get(1));
                                    temp1.add(rec_joinOnCond.get(0));
                                } else {
                                    temp1.add(rec_joinOnCond.get(0));
                                }
                                prev_rec.joinOnConditions = temp1;

                                // For a lookup link, the target entry listed the lookup table
                                // first and then the target. After reversal, the previous table is
                                // reached through the same lookup table.
                                List<TableCoreInfo> temp2 = new ArrayList<>(rec_joinOnCond.size());
                                // we first have to check if we have a multi-link for rec
                                if (rec_joinTables.size() > 1) {
                                    // For such a link the intermediate table stays first, then the
                                    // table itself, taken as the last of its own join tables, or
                                    // built from its name when it had none, as the old head has.
                                    temp2.add(rec_joinTables.get(0));
                                }

                                // The previous table is named by the last of its own join tables,
                                // which after a lookup is the table itself. A head with no joins
                                // gets an entry built from its name and alias.
                                if (prev_rec_joinTables != null && prev_rec_joinTables.size() != 0) {
                                    temp2.add(prev_rec_joinTables.get(prev_rec_joinTables.size() - 1));
                                } else {
                                    temp2.add(new TableCoreInfo(prev_rec.getTableName(), prev_rec.getShortTableName()));
                                }
                                prev_rec.joinTables = temp2;

                                rec = prev_rec;
                                // rec keeps the untouched lists of prev_rec, so the next step
                                // moves them one table further back.
                                rec_joinOnCond = prev_rec_joinOnCond;
                                rec_joinTables = prev_rec_joinTables;
                                tempList.add(rec);
                            }

                            // The connecting table now heads the path and has no joins of its own
                            tableQueryInfo.joinOnConditions = null;
                            tableQueryInfo.joinTables = null;

                            // remove original data.
                            for (int k = 0; k <= j; k++) {
                                // The old head through the connecting table, j + 1 entries, are
                                // removed and replaced by their reversed versions. Tables after
                                // the connecting one stay at the end.
                                tablePath.remove(0);
                            }
                            // add reversed list
                            tablePath.addAll(0, tempList);
                        }

                        mainIndex++;
                    } else {
                        // A connected path found after a disconnected one is not reversed here; it
                        // is moved in front of the disconnected one and the pass restarts at that
                        // position.
                        haveToReverseNow = true;
                    }
                }
            }

            if (haveToReverseNow) {
                // move the connected path in front of the disconnected one
                List<TableQueryInfo> path = tablePaths.get(indexOfConnectedPath);
                // The connected path moves from its index to the disconnected path's index, which
                // pushes the disconnected path back by one. The pass resumes there, so the moved
                // path is reversed if needed.
                tablePaths.remove(indexOfConnectedPath);
                tablePaths.add(indexOfNonConnectedPath, path);
                mainIndex = indexOfNonConnectedPath;
            } else {
                // Reached only when the inner loop ran to the end, so mainIndex is already at or
                // past the size and the pass ends.
                mainIndex++;
            }

            // found is false only when the pass reached the end without any path after the first
            // disconnected one linking to the connected ones; the reported path number is 1-based.
            if (!found) {
                // a path is not connected to any of the previous paths and cannot be reordered
                throw new ModelHandleException("SaveQueryBuilder_DisconnectedPath",
                        new String[]{String.valueOf(indexOfNonConnectedPath + 1)}); //$NON-NLS-1$
            }

            // Reaching the end of the list ends the check. A restart resumes at the moved path's
            // index, which is below the size, so another pass follows.
            if (mainIndex >= tablePaths.size()) {
                doneCheckingOrder = true;
            }
        }

        /*  remove redundant tables
         *  Iterates over the tables of each path and looks for other instances of the same table
         *  in this or an earlier path; their join condition is moved to the WHERE clause
         */
        for (int i = tablePaths.size() - 1; i >= 0; i--) {
            List<TableQueryInfo> tablePath = tablePaths.get(i);
            List<TableQueryInfo> tableQueryInfosToRemove = new ArrayList<>();

            // j stops above 0 so the head of every path is kept.
            for (int j = tablePath.size() - 1; j > 0; j--) {
                TableQueryInfo tableQueryInfo = tablePath.get(j);

                // Only this path and earlier ones are searched, so the instance kept is the one
                // met first in path order.
                for (int k = 0; k <= i; k++) {
                    List<TableQueryInfo> tablePath1 = tablePaths.get(k);

                    for (int l = 0; l < tablePath1.size(); l++) {
                        // don't start with l =0 unless k=0 to keep at least 1st label.
                        if (!((l == 0) && (k != 0))) {
                            // don't compare the table with itself
                            if (!(k == i && l == j)) {
                                TableQueryInfo tableQueryInfo1 = tablePath1.get(l);

                                // A matching label means this table is already joined elsewhere,
                                // so its join condition becomes a WHERE restriction instead of a
                                // second join.
                                if (tableQueryInfo.equalLabels(tableQueryInfo1)) {
                                    //add restriction joining the same labels
                                    whereStr.append(" AND "); //$NON-NLS-1$

                                    // With two conditions only the second moves to WHERE and the
                                    // last join table is dropped, so the table stays joined
                                    // through the first; with one condition the table leaves the
                                    // path.
                                    if (tableQueryInfo.joinOnConditions.size() > 1) {
                                        whereStr.append(tableQueryInfo.joinOnConditions.get(1));
                                        tableQueryInfo.joinOnConditions.remove(1);
                                        tableQueryInfo.joinTables.remove(tableQueryInfo.joinTables.size() - 1);
                                    } else {
                                        whereStr.append(tableQueryInfo.joinOnConditions.get(0));
                                        tableQueryInfosToRemove.add(tableQueryInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Removal waits until the scan ends so the j and l indexes stay valid while comparing.
            for (TableQueryInfo tableQueryInfoToRemove: tableQueryInfosToRemove) {
                // remove(Object) finds the entry through TableQueryInfo.equals. The removed
                // tables' join conditions are already in whereStr.
                tablePath.remove(tableQueryInfoToRemove);
            }
        }
    }

    /**
     * Merges the joins of several link properties that go through the same table.
     *
     * @param metaProperties An array of metaProperties
     * @return the first join of each property followed by one join that combines the distinct
     *         last join conditions with OR, or null if the properties cannot be merged
     */
    private static List<String[]> getMultiLinkTypeJoins (IMetaProperty[] metaProperties){
        // The first joined table has to be the same for every property in order to continue
        List<String[]> firstJoins = metaProperties[0].getJoins();
        // The first property and its first join are read before the try, so an empty array or a
        // null first element throws instead of returning null.
        String tableName = firstJoins.get(0)[0];

        // Receives one copy of each property's first join, then a final join whose first column is
        // the OR of the distinct second-join columns and whose second column comes from the first
        // property.
        List<String[]> mergedJoins = new ArrayList<>();

        // The distinct last join conditions; a HashSet keeps each one only once
        HashSet<String> lastJoinIds = new HashSet<>();

        // A property with fewer than two joins throws inside here and gives a null result.
        try {
            for (IMetaProperty metaProperty : metaProperties) {
                if (metaProperty == null) {
                    return null;
                }

                List<String[]> joins = metaProperty.getJoins();

                // Check if we've got the same first joined table
                if (!tableName.equals(joins.get(0)[0])) {
                    return null;
                }
                // Each property adds a copy of its first join array, so editing the result leaves
                // the property's arrays alone.
                mergedJoins.add(joins.get(0).clone());
                // Only the first column of each second join is collected; duplicates collapse in
                // the set.
                lastJoinIds.add(joins.get(1)[0]);
            }

            //combine all of the distinct ids in one String
            Iterator<String> iterator = lastJoinIds.iterator();
            // The set is not empty here. HashSet order is not input order: conditions c1, c2, c1
            // from three properties give "c1 OR c2" or "c2 OR c1", and the result has four
            // entries.
            String lastJoinIdsString = iterator.next();
            while(iterator.hasNext()) {
                lastJoinIdsString += " OR " + iterator.next(); //$NON-NLS-1$
            }

            //the last join uses the combined conditions and the target of the first property
            mergedJoins.add(new String[] { lastJoinIdsString, firstJoins.get(1)[1] });

        } catch (Exception e) {
            return null;
        }

        return mergedJoins;
    }


	/**
	 * Turns one path of conditions into an ordered list of tables, with join ON text and required
	 * filters, and records the path's name. Each condition with an id adds its target table. The
	 * first such condition also adds its domain table first, so later conditions chain from the
	 * previous target.
	 */
	private void processPath(JsonNode node, int pathIdx, int numberOfPathsGroups, List<String> moreJoinConditions, boolean forceUnassignedCheck  ) throws ModelHandleException {
		
		JsonNode path = node;
		// Conditions must be present. Each entry holds a condition node.
		JsonNode conditions = path.get(QueryBuilderConstants.conditions);
		JsonNode pathNameNode = path.get(QueryBuilderConstants.name);
		if (pathNameNode != null) {
			this.pathNames.add(pathNameNode.textValue());
		} else {
			// Unnamed paths get a 1-based name, so pathIdx 0 becomes "1".
			this.pathNames.add(String.valueOf(pathIdx+1));
		}
		// Tables in join order: the first domain table, then one target per condition with an id,
		// or the condition's own table when it has no id.
		List<TableQueryInfo> tablePath = new ArrayList<>(); 
		for (int j = 0; j < conditions.size(); j++) {
			JsonNode condition = conditions.get(j).get(QueryBuilderConstants.condition);
			// Every condition needs a domain. For a condition without an id, the domain names the
			// table itself as metamodel:table.
			String domain = condition.get(QueryBuilderConstants.domain).textValue();
			if (condition.get(QueryBuilderConstants.id) != null) {
				String idString = condition.get(QueryBuilderConstants.id).textValue();
				// A null id gives an empty array, so neither branch runs and the null check
				// further down skips the condition.
				String[] propertyIds = (idString != null) ? idString.split(",") : new String[0];
				String domainTableName = null;
				String targetTableName = null;
				String targetTypeURI = null;
				List<String[]> listOfJoins = null;
				boolean multiTypeJoin = false;
				
				if (propertyIds.length == 1) {
					IMetaProperty metaProperty = getMetaProperty(domain, propertyIds[0]);
					if (metaProperty == null) {
						throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {idString});
					}
					// The owner URI gives the domain table, getTypeURI gives the target table
					// name, and the target type's URI gives its metamodel. Each is split at its
					// first slash below.
					domainTableName = metaProperty.getOwner().getURI();
					listOfJoins = metaProperty.getJoins();
					targetTableName = metaProperty.getTypeURI();
					targetTypeURI = metaProperty.getType().getURI();					
				} else 
				if (propertyIds.length > 1) {
					// The first property supplies the owner and target tables. The join list
					// merges all of the properties, and a null list means they cannot be joined
					// together.
					multiTypeJoin = true; // Property supports multiple relationship Types !!!
					IMetaProperty[] metaProperties = new IMetaProperty[propertyIds.length];
					for (int i = 0; i < propertyIds.length; i++) {
						metaProperties[i] = getMetaProperty(domain, propertyIds[i]);
					}
					// Only the first resolved property is checked here. A null among the others
					// makes getMultiLinkTypeJoins return null, which is reported as incompatible
					// relationships.
					if (metaProperties[0] == null) {
						throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {idString});
					}
					domainTableName = metaProperties[0].getOwner().getURI();
					targetTableName = metaProperties[0].getTypeURI();
					targetTypeURI = metaProperties[0].getType().getURI();
					listOfJoins = getMultiLinkTypeJoins(metaProperties);
					if (listOfJoins == null) {
						throw new ModelHandleException("SaveQueryBuilder_IncompatibleRelationships", new String[] {idString});
					}
				}
				if (domainTableName != null && listOfJoins != null) {
				
					// The owner URI must hold a "/". For example, "mm/Table" gives metamodel "mm"
					// and table "Table".
					String domainMetamodelId = domainTableName.substring(0, domainTableName.indexOf("/"));
					domainTableName = QueryBuilderConstants.fixOdsTableName(domainTableName.substring(domainTableName.indexOf("/")+1));
					// returnExisting is false here. A label already registered keeps its alias,
					// but this path gets a new TableQueryInfo, so each path carries its own join
					// lists while both refer to one alias. A new label gets the next T alias.
					TableQueryInfo domainTableQueryInfo = getTableQueryInfo(condition.get(QueryBuilderConstants.domainLabel).textValue(), domainTableName,  domainMetamodelId, false);
					String domainTableShortName = domainTableQueryInfo.getShortTableName();
					// Only the first condition adds its domain table. Later conditions start from
					// the previous target, which is already in the path.
					if (j == 0) {
						tablePath.add(domainTableQueryInfo);					}
					String targetMetamodelId = targetTypeURI.substring(0, targetTypeURI.indexOf("/"));
					targetTableName = QueryBuilderConstants.fixOdsTableName(targetTableName.substring(targetTableName.indexOf("/")+1));
					String targetTableLabel = condition.get(QueryBuilderConstants.targetLabel).textValue();
					// Registered the same way as the domain table. The target's join lists, filled
					// below, describe how this path reaches it.
					TableQueryInfo targetInfoRec = getTableQueryInfo(targetTableLabel, targetTableName, targetMetamodelId, false);
					String targetTableShortName = targetInfoRec.getShortTableName();
					tablePath.add(targetInfoRec);
					
					boolean isLookupJoin = false;
					boolean isDomainJoin = false;
					String joinedTable = null;
					String joinedTableShortName = null;
					String domainJoinStr = "";
					String targetJoinStr = "";
					// Each entry of listOfJoins pairs two qualified columns. Only the text before
					// the first " OR " on each side is used to find that side's table.
					for (int k = 0; k < listOfJoins.size(); k++) {
						String[] joins = listOfJoins.get(k);
						// Only the first alternative before " OR " is used to find the table name,
						// which is the text before the last dot. For example, "A.B.col" gives
						// "A.B".
						String joins1 = joins[0].split(" OR ")[0];
						String joinTable1 = joins1.substring(0, joins1.lastIndexOf(QueryBuilderConstants.dot)).trim();
						String joins2= joins[1].split(" OR ")[0];
						String joinTable2 = joins2.substring(0, joins2.lastIndexOf(QueryBuilderConstants.dot)).trim();
						LookupTableQueryInfo lookupTableQueryInfo = null;
						// The first join decides between a direct join and an intermediate lookup
						// table. Later joins reuse joinedTable and joinedTableShortName from it.
						if (k == 0) { // First join determines where tableShortNames are where the next joins may append to
							// The join is direct when it links domain and target in either order,
							// or when either side is an "_alias" table.
							if (((joinTable1.equals(domainTableName) && joinTable2.equals(targetTableName ))
							   ||(joinTable2.equals(domainTableName) && joinTable1.equals(targetTableName ))
							   || (joinTable1.endsWith("_alias") || joinTable2.endsWith("_alias")))) {
								joinedTable = targetTableName;
								joinedTableShortName = targetInfoRec.getShortTableName();							
							} else {
								// The join table is an intermediate table that we need to add to the FROM clause;
								// Create new short name accordingly.
								isLookupJoin = true;
								if (joinTable1.equals(domainTableName) || joinTable1.equals(targetTableName)) {
									joinedTable = joinTable2;
									// isDomainJoin tells whether this first condition links the
									// lookup table to the domain side rather than to the target
									// side.
									isDomainJoin = joinTable1.equals(domainTableName);
								} else {
									joinedTable = joinTable1;
									isDomainJoin = joinTable2.equals(domainTableName);
								}
								// Throws SaveQueryBuilder_SameRelationshipTwice if this select
								// already has a lookup on this table between the same two aliases.
								lookupTableQueryInfo = getLookupTableQueryInfo(joinedTable, domainTableShortName, targetTableShortName, domainTableQueryInfo.getTableLabel(), targetTableLabel);
								joinedTableShortName = lookupTableQueryInfo.getShortTableName();
							}
							// For a direct join this entry is the target itself. For a lookup join
							// it is the lookup table, and the target is added after the loop.
							targetInfoRec.addJoinTable(new TableCoreInfo(joinedTable, joinedTableShortName));

							String oneJoin = getOneJoin(joins, joinTable1, joinTable2, domainTableName,
									domainTableShortName, joinedTable, joinedTableShortName, targetTableName,
									targetTableShortName, targetInfoRec.metamodelId, moreJoinConditions);
							
							if (!isLookupJoin) {
								// A direct join stores its whole ON text as the single condition
								// of the target.
								targetInfoRec.addJoinOnCondition(oneJoin);
							} else {
								if (isDomainJoin) {
									domainJoinStr += oneJoin;
								} else {
									targetJoinStr += oneJoin;
								}
							}
						} else {
							String oneJoin = getOneJoin(joins, joinTable1, joinTable2, domainTableName,
									domainTableShortName, joinedTable, joinedTableShortName, targetTableName,
									targetTableShortName, targetInfoRec.metamodelId, moreJoinConditions);
							if (!isLookupJoin) {
								// Further conditions for a direct join are passed at position 0
								// with an AND prefix.
								targetInfoRec.addJoinOnCondition(0,"\n    AND " + oneJoin);  
							} else {
								// For a lookup join, each condition is sorted by whether it
								// touches the domain table.
								isDomainJoin = joinTable1.equals(domainTableName) || joinTable2.equals(domainTableName);
								if (isDomainJoin) {
									if (domainJoinStr.length() == 0) {
										domainJoinStr = oneJoin;
									} else {
										if (multiTypeJoin) {
											// With several relationship types, domain-side
											// conditions are joined with OR so that any type
											// matches. Target-side conditions are always joined
											// with AND.
											domainJoinStr += "\n    OR " + oneJoin;
										} else {
											domainJoinStr += "\n    AND " + oneJoin;
										}
									}
								} else {
									if (targetJoinStr.length() == 0) {
										targetJoinStr = oneJoin;
									} else {
										targetJoinStr += "\n    AND " + oneJoin;
									}
								}
							}

						}
					}
					// The order is needed: first the ON text linking the lookup table to the
					// domain, then the target table, then its ON text against the lookup table.
					if (isLookupJoin) {
							targetInfoRec.addJoinOnCondition(domainJoinStr);
							targetInfoRec.addJoinTable(new TableCoreInfo(targetTableName, targetTableShortName));
							targetInfoRec.addJoinOnCondition(targetJoinStr);
					}
					
				}
			
			} else {
				// A condition without an id names its table as "metamodel:table".
				String domainTable = QueryBuilderConstants.fixOdsTableName(domain.substring(domain.indexOf(":") + 1));
				// For "mm:TABLE" the metamodel is "mm", and the table is TABLE after
				// fixOdsTableName.
				TableQueryInfo tableQueryInfo = this.getTableQueryInfo(condition.get(QueryBuilderConstants.domainLabel).textValue(), domainTable, domain.substring(0, domain.indexOf(":")), false);
				tablePath.add(tableQueryInfo);			
			}
		}
		// A path in which no condition produced a table adds nothing to tablePaths.
		if (tablePath.size() > 0) {
			// The unassigned filter on the path's first table applies only to the first path,
			// unless forceUnassignedCheck is set.
			if (pathIdx == 0 || forceUnassignedCheck) { // For the first path we need to set the required filters to exclude unassigned items 
				this.addUnassignedFilterToRequiredProperty(tablePath.get(0).metamodelId, tablePath.get(0).tableName, tablePath.get(0).shortTableName, true, false);
			}
			
			// Table j+1 is the table reached through condition j, so each condition sets the join
			// type of the table before it.
			for (int j = 0; j < tablePath.size() -1; j++) { // Identify all joins other than the last one and check if they are NOT EXISTS, LEFT or INNER JOINS
				int conditionIndex = (j == tablePath.size()-1 ) ? tablePath.size()-2 : j;
				JsonNode condition = conditions.get(conditionIndex).get(QueryBuilderConstants.condition);
				
				
				// leftJoin on condition j makes table j SELECT_ALL, so processTableJoins reaches
				// table j+1 by a left join.
				if (condition.get(QueryBuilderConstants.leftJoin) != null) {
					tablePath.get(j).setJoinType(JoinType.SELECT_ALL); // Needs to be SELECT_ALl as the FILTER for unassigned will be placed in the WHERE clause
				} else if (condition.get(QueryBuilderConstants.notExists) != null) {
					// notExists also uses a left join. It then requires the target's id columns to
					// be unassigned, so only rows with no matching target remain.
					tablePath.get(j).setJoinType(JoinType.SELECT_ALL);
					TableQueryInfo tableQueryInfo = tablePath.get(j+1);
					
					this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, tableQueryInfo.getTableName(), tableQueryInfo.getShortTableName(), false, false);
					List<TableCoreInfo> joins = tableQueryInfo.getJoinTables();
					if (joins != null) {
						for (TableCoreInfo join : joins) {
							String shortTableName = join.getShortTableName();
							// Join tables that share the target's short name are skipped, since
							// the target already got its filter just above.
							if (shortTableName != null && !shortTableName.equals(tableQueryInfo.getShortTableName())) {
								// Join tables are looked up with checkUtilities set, so a lookup
								// table found only under the UTILITIES_ metamodel still gets its
								// filter.
								this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, join.getTableName(), shortTableName, false, true);
							}
						}						
					}
				} else if (condition.get(QueryBuilderConstants.innerJoin) != null) { // For inner joins we need to require linkage so that filters don't mix up results
					TableQueryInfo tableQueryInfo = tablePath.get(j+1);
					// innerJoin requires the target's id columns to hold assigned values, so rows
					// joined to placeholder ids are dropped.
					this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, tableQueryInfo.tableName, tableQueryInfo.shortTableName, true, false);
				}
				
				
			}
			this.tablePaths.add(tablePath);
		}
	}

	/**
	 * The shortTableName argument is not stored.
	 */
	private static class FilterTableInfo {
		 
		 public IMetaProperty metaProperty;
 
		FilterTableInfo(String shortTableName, IMetaProperty metaProperty) {

			this.metaProperty = metaProperty;
		}

	}
	

	
	/**
	 * Appends the SQL text of one filter group, with nested groups handled by recursion, to
	 * filterStr. Nothing is appended when no filter or subgroup produced output.
	 */
	private void processFilterGroup(ObjectNode group, int space, StringBuilder filterStr, boolean topGroup, List<String> extraJoins, boolean filterInnerJoin, TableQueryInfo  rootTableInfo, List<String> moreJoinConditions) throws ModelHandleException
	{
		// The operation is required; it picks the SQL connector and whether the contents are
		// negated.
		String operation = group.get(QueryBuilderConstants.operation).textValue();
		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		StringBuilder tempStr = new StringBuilder();
		if (filtersAndGroups != null)
		{
			int numberOfFiltersGroups = filtersAndGroups.size();
			// An empty list writes nothing, not even parentheses.
			if (numberOfFiltersGroups == 0) {
				return;
			}
			
			// A sub-group starts on a new line after its brace; the top group does not.
			tempStr.append(QueryBuilderConstants.openBrace);
			if (!topGroup) {
				tempStr.append('\n');
			}
			
			// Tells each filter whether something was already written, so connectors go between
			// items and never before the first one.
			boolean firstProcessed = false;
			boolean isNotOperation = false;
			// NOT operations wrap the contents in " NOT (", which is closed before the outer
			// brace.
			if (QueryBuilderConstants.AND_NOT.equals(operation) || QueryBuilderConstants.OR_NOT.equals(operation))
			{
				tempStr.append(" NOT (");
				isNotOperation = true;
			}
			
			for (int i = 0; i < numberOfFiltersGroups; i++)
			{

				// first find if filter or group exists
				JsonNode node = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				if (node != null) {					
					String label = getFilterDomainLabel(node);
					IMetaProperty metaProperty;
					if (label != null)
					{
						// A filter is left out only when it is in the top AND group, its label is
						// not the root table's, and it resolves to a non-custom property.
						if (!topGroup || !QueryBuilderConstants.AND.equals(operation) || rootTableInfo.getTableLabel().equals(label) || (metaProperty = getMetaProperty(node)) == null || metaProperty.isCustomProperty() ) {

							// Top AND filters on non-root labels are skipped above because
							// processTableJoins, through processJoinFilter, writes them into the
							// ON clause of the table with that label. Custom properties stay here
							// because processJoinFilter skips them.
							FilterTableInfo info = processIndividualFilterNode(node, 
									   extraJoins,
									   tempStr,
									   operation, 
									   firstProcessed,
									   false,
									   false,
									   filterInnerJoin,
									   false,
									   moreJoinConditions);
							
							if (info != null)
							{
								firstProcessed = true;
							}
						}
					}
				} else {
					node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
					if (node != null) // handle a group object down the tree
					{
						if (!isEmptyGroup(node)) {
							StringBuilder filterStrTemp = new StringBuilder();
							// Nested groups are written to their own buffer first, so an empty
							// result can be dropped without leaving a connector behind.
							processFilterGroup((ObjectNode) node, space, filterStrTemp, false, extraJoins, filterInnerJoin, rootTableInfo, moreJoinConditions);
							// A nested result of two characters or fewer counts as empty.
							if (filterStrTemp.length() > 2) {								
								// The operator is added only when something already precedes it
								// and the text does not end just after an opening parenthesis.
								if (tempStr.toString().trim().length() > 1 && tempStr.charAt(tempStr.length()-2) != '(') { 
									tempStr.append(" ").append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
								}
								tempStr.append(filterStrTemp);
								firstProcessed = true;
							}
						}
					}
				}
			}
			if (isNotOperation)
			{
				// Closes the NOT parenthesis before the group's own closing brace.
				tempStr.append(QueryBuilderConstants.closedBrace);
			}
			tempStr.append(QueryBuilderConstants.newLine);
			tempStr.append(QueryBuilderConstants.closedBrace);
			// If nothing was written, the whole group, including its parentheses, is dropped.
			if (firstProcessed) {				
				filterStr.append(tempStr);
			}
		}
	}
            
    /**
     * Writes one filter condition into filterStr and adds the joins it needs to extraJoins.
     * Returns null when the filter is skipped: its table is not used and reuse is off, or it is a
     * custom property and skipCustom is set. Otherwise returns a FilterTableInfo, even when an
     * empty value means no text was written. Throws ModelHandleException when the property cannot
     * be resolved.
     */
    private FilterTableInfo processIndividualFilterNode(JsonNode node, List<String> extraJoins, StringBuilder filterStr, String operation, boolean firstProcessed, boolean reuseTable, boolean forceRequired, boolean filterInnerJoin, boolean skipCustom, List<String> moreJoinConditions) throws ModelHandleException{
        // The domain and id fields are required. The label is optional and lets getMetaProperty
        // fall back to display names.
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

        // returnExisting returns the registered instance, so the join type that processTableJoins
        // set on it is visible here.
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
            // The operator decides whether a two-level tree filter needs a join.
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
            // For user types the stored column is compared directly, and the value-list branch
            // below matches it as a number.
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
            // processCustomProperty joins the custom table once per table, label and property, and
            // returns the alias that holds the filter column.
            shortTableName = processCustomProperty(tableName, tableLabel, shortTableName, propertyId, customTableName, metaProperty, extraJoins);
            tableName = customTableName;

        } else if (metaProperty.isRelationshipAsAttribute()) {
            if (!metaProperty.isCustomProperty()){ 
                // With addingFilter set, the call returns the lookup column and the lookup alias
                // instead of joining the target table.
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
                // The joins go to a scratch list first, so
                // processCustomRelationshipAsAttributeProperty edits only the entries it added
                // itself.
                String[] result = processCustomRelationshipAsAttributeProperty(metaProperty, tableName, shortTableName, true, tempExtraJoins, moreJoinConditions);
                shortTableName = result[0];
                extraJoins.addAll(tempExtraJoins);
                tableName = targetTableName;
            }
            
        } else if (metaProperty.isEnumerationProperty() && metaProperty.getIdEquivalentProperty() != null) {
            propertyName = metaProperty.getIdEquivalentProperty().getColumn();
            
            String operator  = node.get(QueryBuilderConstants.filterOperator).textValue();            
            if (isTreeFilterByTwoLevels(metaProperty, operator)) {
                // Only the join is wanted here and the returned expression is not used.
                // parseFilterEnumeration later finds the joined alias through
                // addedFilterForQueryExpressionWithJoin.
                processExpressionWithJoinOrTwoLevelFilter(tableName, shortTableName, propertyName,
                                metaProperty, extraJoins, false);
            }
           
        }
        // Only a leading "table." prefix is swapped for the alias. A column already qualified by
        // another table is left unchanged.
        if (propertyName.indexOf(tableName + QueryBuilderConstants.dot) == 0 && shortTableName != null) {
            propertyName = propertyName.replace(tableName + QueryBuilderConstants.dot, shortTableName + QueryBuilderConstants.dot);
        }
        
        // Backward-compatible string filters on enumerations take the text branch below instead of
        // the value-list branch.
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
            // A text value is used as it is; for an array, only its first element is read here.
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
            int operationStart = filterStr.length();
            if (firstProcessed) {
                filterStr.append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
            }
            
            // Strings, URIs and backward-compatible values go to the text branch. Other XSD ranges
            // are dispatched by their type.
            if (!range.equals("http://www.w3.org/2001/XMLSchema#string") && !range.equals("http://www.w3.org/2001/XMLSchema#anyURI") && !isBackwardCompatibleStr) { //$NON-NLS-1$ //$NON-NLS-2$
                if (isDate) {
                    JsonNode relativeDateOpNode = node.get(QueryBuilderConstants.filterRelativeDateOp);
                    String relativeDateOp = null;
                    if (relativeDateOpNode != null){
                        relativeDateOp=relativeDateOpNode.textValue();
                    }
                    // With neither a relative operator nor a value there is nothing to compare
                    // against. The operation appended above is removed again.
                    if ( relativeDateOp==null && valueStr == null) {
                        filterStr.setLength(operationStart);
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
                    // Boolean values compare the column with 1 or 0.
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
            // updateFilterNode runs before the value lists are read, so they are taken from the
            // updated node.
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
            
            // parseFilterEnumeration writes the connector itself when firstProcessed is set.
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
                String enumProp = metaProperty.getJoins().get(0)[1];
                customTableName = enumProp.substring(0, enumProp.lastIndexOf(QueryBuilderConstants.dot));
            }
           
            // get the custom join table short-name, must create custom join
            shortTableNameForCustom = getTableQueryInfo(null, customTableName, null, true, true).getShortTableName();
            
            // cache this custom join so it will not be redundantly created again
            customProperties.put(key, shortTableNameForCustom);
                      
            StringBuilder joinCondition = new StringBuilder();
            // Join 0 links the custom table to the domain alias with a left outer join, so rows
            // without a custom value stay.
            generateCustomJoin(customTableName, shortTableNameForCustom, metaProperty, tableName, shortTableName, shortTableName, "LEFT OUTER JOIN ", 0, joinCondition, false);
            joinCondition.append(" AND ");
           
            // join the two columns of the second join condition
            String joins[] = metaProperty.getJoins().get(1);
            // The side of the pair that starts with the custom table is the one renamed to its
            // alias. The other side is used as written.
            if (joins[0].indexOf(customTableName) == 0) {
                joinCondition.append(joins[0].replace(customTableName, shortTableNameForCustom));
                joinCondition.append("=").append(joins[1]);                    
            } else {
                joinCondition.append(joins[1].replace(customTableName, shortTableNameForCustom));
                joinCondition.append("=").append(joins[0]);
            }
           
            // With more than four joins the column sits two hops further away. Join 2 reaches a
            // second table as alias_2, join 3 reaches the column's table as alias_1 with the
            // multi-value check, and join 4 ties alias_1 to alias_2.
            if (metaProperty.getJoins().size() > 4) {
                String joins2[] = metaProperty.getJoins().get(2);
                String joins4[] = metaProperty.getJoins().get(4);
                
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
                
                // With three or four joins, join 2 reaches the column's table as alias_1, and join
                // 3, when present, adds another equality to its ON clause.
                String newShortTableNameForCustom = shortTableNameForCustom + "_1";
                joinCondition.append(QueryBuilderConstants.newLine);                                    
                generateCustomJoin(newCustomTableName, newShortTableNameForCustom, metaProperty, customTableName, shortTableNameForCustom, shortTableName, "LEFT OUTER JOIN ", 2, joinCondition, false);
                shortTableNameForCustom = newShortTableNameForCustom;                       
                if (metaProperty.getJoins().size() > 3) {
                    String[] joins3 = metaProperty.getJoins().get(3);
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
              
        // The first join pair is read first; its two table names decide whether it touches the
        // source table.
        String[] joins = metaProperty.getJoins().get(0);
        String joinTable1 = joins[0].substring(0, joins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
        String joinTable2 = joins[1].substring(0, joins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
        String[] targetJoins;
        // The pair that touches the source table leads to the lookup table. The other pair leads
        // on to the target table, so the two are swapped when the first pair does not touch the
        // source.
        if (joinTable1.equals(tableName) || joinTable2.equals(tableName)) {
            targetJoins = metaProperty.getJoins().get(1);
        } else {
            targetJoins = joins;
            joins = metaProperty.getJoins().get(1);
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
            
            // createNew is set, so the target gets a fresh alias every time a new lookup join is
            // built.
            TableQueryInfo tableQueryInfo = getTableQueryInfo(null, targetTableName, null, true, true);
            targetTableShortName = tableQueryInfo.getShortTableName();
         
            // Throws SaveQueryBuilder_SameRelationshipTwice if this select already has this lookup
            // between the source and target aliases.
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

        // The target join follows the lookup join, e.g. LEFT OUTER JOIN TARGET T6 ON LT2.X =
        // T6.ID.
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
    

    /**
     * Extends the joins from processRelationshipAsAttributeProperty with a condition from the
     * property's third join entry, and adds its fourth entry as an implicit filter. Nothing is
     * added when no join was produced.
     */
    private String[] processCustomRelationshipAsAttributeProperty(IMetaProperty metaProperty,
            String tableName, String shortTableName, boolean addingFilter, List<String> extraJoins,
            List<String> moreJoinConditions) throws ModelHandleException {
        // Only custom properties reach here, so result[0] is the target alias.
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

            // The fourth join entry holds a filter expression rather than a join; its first
            // element becomes an implicit filter over the aliased tables.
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
    
    
    /**
     * Joins the property's target table once per source alias and property, and returns the
     * expression with the target table name replaced by its alias. innerJoin picks INNER or LEFT
     * OUTER; a cached join keeps the type it was created with.
     */
    private String processExpressionWithJoinOrTwoLevelFilter(String tableName, String shortTableName, String queryExpression, IMetaProperty metaProperty,
            List<String> extraJoins, boolean innerJoin) {
        // Add a join to the target table once, then rewrite the expression with the joined table's short name
        String targetTableName;
        if (metaProperty.getType() != null) {
            // The target table comes from the property's type name when the property has a type.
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
            // createNew gives the target a fresh alias, so two source aliases that join the same
            // target table get separate copies of it.
            TableQueryInfo tableQueryInfo = getTableQueryInfo(null, targetTableName, null, true, true);
            targetTableShortName = tableQueryInfo.getShortTableName();

            StringBuilder joinCondition = new StringBuilder();
            // LEFT OUTER keeps source rows that have no matching target row.
            String joinType = innerJoin ? "INNER" : "LEFT OUTER";
            joinCondition.append(joinType + " JOIN ").append(targetTableName).append(" ").append(targetTableShortName);
            joinCondition.append(QueryBuilderConstants.newLine);            
            // Both sides of the first join pair are rewritten: source table to the source alias,
            // target table to the target alias. For example, "A.ID" and "B.A_ID" with aliases T1
            // and T7 give "ON T1.ID=T7.A_ID".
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
        // FQN properties also match descendants by path; for hierarchical properties, the operator
        // decides when that LIKE is added.
        boolean isFQNProperty= property.getIsFilterByFQN();
        
        boolean isTreeProperty= property.isHierarchicalProperty();

        if (firstProcessed){
            filterStr.append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
        }

        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        boolean isFilterByTwoValues = isTreeFilterByTwoLevels(property, operator);        
        
        int valueSize = values.size();
        // Several values are wrapped in one pair of parentheses, closed after the loop.
        if (valueSize > 1) {
            filterStr.append(QueryBuilderConstants.openBrace);
        }
        // if one of selected enumeration value is unassigned, no need to add unassigned values separately
        for (int j = 0; j < valueSize; j++) {
            // The scan stops at the first unassigned value. If one is selected, the optional-row
            // test below is already covered.
            String filterValue = values.get(j).textValue();
              if (filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
                isUnassigned = true;
                break;
            }
        }
        // For an optional table with no unassigned value selected, an outer parenthesis is opened
        // so the unassigned test can be OR-ed in at the end.
        if (filterIsOptional && !isUnassigned) {
            filterStr.append(QueryBuilderConstants.openBrace);
        }
        
        // Two values a and b with is-any-of on T1.C give "(T1.C = 'a' OR T1.C = 'b' ) ". With
        // is-not-any-of, <> and AND take the place of = and OR.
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

                // object is the column, already rewritten to its alias.
                filterStr.append(object);
                // On an integer column, the current-user placeholder is replaced by a sub-select
                // of the matching resource ids.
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
                    // Non-numeric values are quoted and prepared: the encoded apostrophe is
                    // decoded, single quotes are doubled, and the encoded double quote is decoded.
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
	                    // The prepared value is reused in the LIKE pattern, so quotes doubled
	                    // above stay doubled here.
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
                        // The alternate value is compared with the project id column of the
                        // filtered table's alias. appendFilterLiteral writes numbers bare and
                        // quotes any other text.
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
                    // The second-level column is compared with the raw value, because
                    // appendFilterLiteral prepares the text itself.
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

    /**
     * Writes numbers bare and any other text quoted after prepareStringFilterValue: 42 stays 42,
     * and a'b becomes 'a''b'.
     */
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
        // Pattern matches compare the lower-cased column with a lower-cased value, so they ignore
        // case.
        String lowerCaseObj = "LOWER(" + object + ")";
        // For is not and does not contain, the unassigned test is negated.
        if (valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
            isUnassigned = true;                        
            addUnassignedFilter(filterStr, object, false, operator.equals(QueryBuilderConstants.filterIsNot) || operator.equals(QueryBuilderConstants.filterDoesNotContain));

        } else {
            if (filterIsOptional) {
                filterStr.append(QueryBuilderConstants.openBrace);
            }
            // Each condition is wrapped in its own parentheses, inside an outer pair when the
            // table is optional.
            filterStr.append(QueryBuilderConstants.openBrace).append(" ");
            valueStr = prepareStringFilterValue(valueStr);
            boolean doEscape = false;
            // valueStr has its quotes doubled and its LIKE wildcards escaped for the patterns
            // built here. createTextFilterExpression gets rawValueStr instead and quotes it
            // itself.
            String valueStrEscaped = escapeString(valueStr);
            // contains and does-not-contain take the raw value, because createTextFilterExpression
            // splits comma-separated items and escapes each one itself.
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
                    // ends-with with a separator: "b" with "|" gives LOWER(col) LIKE '%b|%'.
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
                    // Without a separator, "is" compares each comma-separated item by equality, or
                    // by LIKE when the item holds a *.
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
                // Optional tables also keep rows whose value is missing, giving ((cond) OR
                // unassigned).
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
        // Items come from FilterUtil.parseCommaSeparatedItems, and each item yields one condition.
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
                // Quoted items are matched literally, with no wildcard or escape handling, and
                // contains adds no % around them.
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
                    // Plain equality keeps the value's case and compares the column itself, not
                    // its lower-cased form.
                    value = value.replace("'", "''");
                    filterStr.append(varName).append(not ? " <> '" : " = '").append(value).append("' ");
                } else { // we have a * or it's a contains
                    // Example: contains "*a_b*" gives "(LOWER(x) LIKE '%a\_b%' ESCAPE '\') ".
                    value = value.toLowerCase(locale);
                    // Escaping runs before * becomes %, so a % or _ typed by the user stays
                    // literal and only * acts as a wildcard.
                    String escapedValue = escapeString(value);
                    // escaped records whether escapeString changed anything, which decides whether
                    // the ESCAPE clause is written.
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
                    // Quotes are doubled last, after escaping and the wildcard conversion.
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
	
	/**
	 * Returns one date comparison. It is empty, or just parentheses, when the operator is unknown
	 * or neither an exact date nor a difference was computed.
	 */
	private String getDateCondition(String propertyName, IMetaProperty metaProperty, String operator, String relativeDateOp, String valueStr, boolean wrapInParenthesis) throws ModelHandleException {
		// Exact dates are parsed from the start of the value and written back as yyyy-MM-dd, so
		// any time part is dropped.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
		String exactDate = null;
		String exactNextDate = null;  		
		// Only the relative branches set this. For an exact date it stays -1, and the comparisons
		// use exactDate instead.
		int nrOfDaysBefore = -1;
		boolean isMonths = false;
		boolean isYears = false;
		String dateDiffString = null;
		
		// compute the number of days
		if (QueryBuilderConstants.filterDaysLater.equals(relativeDateOp) || QueryBuilderConstants.filterMonthsLater.equals(relativeDateOp) || QueryBuilderConstants.filteryearsLater.equals(relativeDateOp)) {
			// "Later" filters are turned into negative counts, since the difference is reference
			// minus column. "2 days later" becomes -2, which matches a column two days in the
			// future.
			valueStr = new StringBuilder("-").append(valueStr).toString(); //$NON-NLS-1$
		}
		
		if (relativeDateOp != null) {
			if (QueryBuilderConstants.filterYesterday.equals(relativeDateOp)) {
				// Yesterday is a difference of 1 day; today, further down, is a difference of 0.
				nrOfDaysBefore = 1;
				dateDiffString = getDateDifferenceString(propertyName, metaProperty, false, false, nrOfDaysBefore);
			}
			else if (QueryBuilderConstants.filterExactdate.equals(relativeDateOp)) {
				try {
					// SimpleDateFormat is lenient by default, so out-of-range fields roll over
					// instead of failing.
					Date date = dateformat.parse(valueStr);
					Calendar exactFilterDate = null;
					exactFilterDate = Calendar.getInstance();
					exactFilterDate.setTime(date);
					
					Calendar nextDate = Calendar.getInstance();
					nextDate.setTimeInMillis(exactFilterDate.getTimeInMillis());
					nextDate.add(Calendar.DATE, 1);
					
					// Oracle gets TO_DATE around the literal; other vendors get a quoted
					// yyyy-MM-dd string.
					if ("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
						exactDate = new StringBuilder("TO_DATE('").append(dateformat.format(exactFilterDate.getTime())).append("', 'YYYY-MM-DD')").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						exactNextDate = new StringBuilder("TO_DATE('").append(dateformat.format(nextDate.getTime())).append("', 'YYYY-MM-DD')").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						exactDate = new StringBuilder("'").append(dateformat.format(exactFilterDate.getTime())).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						exactNextDate = new StringBuilder("'").append(dateformat.format(nextDate.getTime())).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (ParseException e) {
					// A bad date is reported with the same message key as a bad number.
					throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
				}
			}
			else if (QueryBuilderConstants.filterToday.equals(relativeDateOp)) {
				nrOfDaysBefore = 0;
				dateDiffString = getDateDifferenceString(propertyName, metaProperty, false, false, nrOfDaysBefore);
			}
			else if (QueryBuilderConstants.filterAny.equals(relativeDateOp)) {
				// This always-true condition is returned without the optional parentheses,
				// whatever wrapInParenthesis says.
				return "1 = 1 "; //$NON-NLS-1$
			}
			else {
				try	{
					// Any other operator reads the value as a whole number of days, months or
					// years; negated "later" counts parse as negative numbers.
					nrOfDaysBefore = Integer.parseInt(valueStr);
				} catch (NumberFormatException e) {
					throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
				}
				
				if (QueryBuilderConstants.filterMonthsAgo.equals(relativeDateOp)) {
					isMonths = true;
				}
				else if (QueryBuilderConstants.filterYearsAgo.equals(relativeDateOp)) {
					isYears = true;
				}

				dateDiffString = getDateDifferenceString(propertyName, metaProperty, isMonths, isYears, nrOfDaysBefore);
			}
		}

		// The number of days only matters when compared against a day count. On Derby the
		// difference expression is itself a date, so the compared value is the cast column
		// instead. For example, "3 days ago" becomes CAST({fn TIMESTAMPADD(SQL_TSI_DAY, -3, ...)}
		// AS DATE) = CAST(col AS DATE).
		String compareStr = new StringBuilder().append(nrOfDaysBefore).toString();
		
		if ("derby".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			// This runs after dateDiffString is built, so the difference expression keeps the raw
			// column while every comparison below uses the cast one.
			propertyName = new StringBuilder("CAST(").append(propertyName).append(" AS DATE)").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			compareStr = propertyName;
		}

		StringBuilder dateCondition = new StringBuilder();
		if (wrapInParenthesis) {
			dateCondition.append(QueryBuilderConstants.openBrace);
		}
		
		if (operator.equals(QueryBuilderConstants.filterIs)) {
			if (exactDate != null) {
				// An exact date matches the half-open range [day, next day), so timestamps at any
				// time of that day are included.
				dateCondition.append(QueryBuilderConstants.openBrace).append(propertyName).append(" >= ").append(exactDate).append(" AND ").append(propertyName).append(" < ").append(exactNextDate).append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" = ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterIsNot)) {
			dateCondition.append(QueryBuilderConstants.openBrace);

			if (exactDate != null) {
				dateCondition.append(QueryBuilderConstants.openBrace).append(propertyName).append(" < ").append(exactDate).append(" OR ").append(propertyName).append(" >= ").append(exactNextDate).append(QueryBuilderConstants.closedBrace); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" <> ").append(compareStr); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// "Is not" also keeps rows with no date, which a plain comparison would drop.
			dateCondition.append(" OR ").append(propertyName).append(" IS NULL").append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else if (operator.equals(QueryBuilderConstants.filterAfter)) {
			if (exactDate != null) {
				// After an exact date starts at the next day, so the named day itself is excluded.
				dateCondition.append(propertyName).append(" >= ").append(exactNextDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				// Outside Derby, the difference is measured back from the reference, so a later
				// column has a smaller difference: "after 3 days ago" means a difference below 3.
				dateCondition.append(dateDiffString).append(" < ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterAfterIncluding)) {
			if (exactDate != null) {
				dateCondition.append(propertyName).append(" >= ").append(exactDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				// "After, including" allows a difference equal to the count.
				dateCondition.append(dateDiffString).append(" <= ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

		}
		else if (operator.equals(QueryBuilderConstants.filterBefore)) {
			if (exactDate != null) {
				// Before an exact date means before the first moment of that day.
				dateCondition.append(propertyName).append(" < ").append(exactDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				// "Before 3 days ago" means a difference greater than 3.
				dateCondition.append(dateDiffString).append(" > ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterBeforeIncluding)) {
			if (exactDate != null) {
				// "Before, including" an exact date covers that whole day, up to the start of the
				// next one.
				dateCondition.append(propertyName).append(" < ").append(exactNextDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" >= ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		if (wrapInParenthesis) {
			dateCondition.append(QueryBuilderConstants.closedBrace);
		}	
				
		return dateCondition.toString();
	}
	
	/**
	 * A filter marked unassigned becomes IS NULL, or IS NOT NULL for "is not", and returns true.
	 */
	private boolean parseFilterDate(JsonNode node, String object, IMetaProperty metaProperty, String valueStr, String range, String xsdSchema, 
			String relativeDateOp, String operatorEnd, String relativeDateOpEnd, String valueEnd, StringBuilder filterStr, 
			boolean filterIsOptional) throws ModelHandleException  {
		boolean isUnassigned = false;
		
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		if ((relativeDateOp != null) && (relativeDateOp.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))) {
			isUnassigned = true;
			// add check for null filter
			filterStr.append(object);
			if (operator.equals(QueryBuilderConstants.filterIsNot)) {
				filterStr.append(" IS NOT NULL "); //$NON-NLS-1$
			}
			else {
				filterStr.append(" IS NULL "); //$NON-NLS-1$
			}
		} else {
			// open the big brackets for OR IS NULL
			if (filterIsOptional) {
				filterStr.append(QueryBuilderConstants.openBrace);
			}
			
			// A literal "null" text counts as no end bound. With an end bound, both halves are
			// parenthesized and joined by AND.
			if ("null".equals(relativeDateOpEnd) || (relativeDateOpEnd == null) || (relativeDateOpEnd.isEmpty())) { //$NON-NLS-1$
				// A single bound is written without extra parentheses around its condition.
				filterStr.append(getDateCondition(object, metaProperty, operator, relativeDateOp, valueStr, false));
			} else {
				// A range gives (start condition) AND (end condition); each half uses its own
				// operator, relative operator and value.
				filterStr.append(getDateCondition(object, metaProperty, operator, relativeDateOp, valueStr, true)).append(" AND ").append(getDateCondition(object, metaProperty, operatorEnd, relativeDateOpEnd, valueEnd, true)); //$NON-NLS-1$
			}
			
			// close the big brackets for OR IS NULL
			if (filterIsOptional) {
				filterStr.append(" OR "); //$NON-NLS-1$
				filterStr.append(object).append(" IS NULL"); //$NON-NLS-1$
				filterStr.append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$
			}
		}		
		return isUnassigned;
	}
	
	/**
	 * Returns a vendor-specific expression for the distance from the reference date back to the
	 * column in days, months or years. Only the Derby branch uses nrOfDaysBefore.
	 */
	private String getDateDifferenceString(String object, IMetaProperty metaProperty, boolean isMonths, boolean isYears, int nrOfDaysBefore) {
		String result = null;
		// The reference point is the current timestamp unless the owning type has a metrics date
		// property.
		String currentDay = "CURRENT_TIMESTAMP"; //$NON-NLS-1$
		
		// check if there is a "metrics" date defined for the type
		IMetaType metaType = (IMetaType) metaProperty.getOwner();
		// The owner must be an IMetaType; otherwise this cast fails.
		IMetaProperty metricsDateProp = metaType.getMetricsDateProperty();
	
		// Filtering on the metrics date property itself still uses CURRENT_TIMESTAMP as its
		// reference.
		if ((metricsDateProp != null) && (metaProperty != metricsDateProp))  {
			// compute currentDay from the Metrics Date property
			String propertyName = metricsDateProp.getFilterQueryExpression();
			if (propertyName != null) {
				// The filter expression must contain a dot. It is split at the last one, e.g.
				// "T.COL" gives table "T" and column "COL".
				String tableName = propertyName.substring(0, propertyName.lastIndexOf(QueryBuilderConstants.dot));
				String propName = propertyName.substring(propertyName.lastIndexOf(QueryBuilderConstants.dot) + 1, propertyName.length());
	
				List<TableQueryInfo> tableQIList = tableNames.get(tableName);
				// If the table has no registered query info, the reference stays
				// CURRENT_TIMESTAMP. Otherwise the alias of the first entry is used.
				if ((tableQIList != null) && (tableQIList.size() > 0)) {
					TableQueryInfo tableQI = tableQIList.get(0);
					currentDay = new StringBuilder().append(tableQI.shortTableName).append(QueryBuilderConstants.dot).append(propName).toString();
				}
			}
			else {
				// Without a filter expression, the metrics column is assumed to be in the same
				// table as the filtered column, taken from its prefix.
				String tableName = object.substring(0, object.lastIndexOf(QueryBuilderConstants.dot));
				String propName = metricsDateProp.getName(); 
				propName = propName.substring(propName.lastIndexOf(QueryBuilderConstants.dot) + 1, propName.length()); 
				
				currentDay = new StringBuilder().append(tableName).append(QueryBuilderConstants.dot).append(propName).toString();
			}
		}
		
		if (("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
				("db2".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
				("db2i".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) || //$NON-NLS-1$
				("db2z".equalsIgnoreCase(getDataSource().getDatabaseVendorName()))) { //$NON-NLS-1$
			if ((isMonths == false) && (isYears == false)) {
				if (("db2".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
					("db2i".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) || //$NON-NLS-1$
					("db2z".equalsIgnoreCase(getDataSource().getDatabaseVendorName()))) {  //$NON-NLS-1$
					// DB2 family: DAYS(ref) - DAYS(col), so a column three days before the
					// reference gives 3.
					result = new StringBuilder().append("DAYS(").append(currentDay).append(") - DAYS(").append(object).append(")").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} else {
					// Oracle: subtracting two dates gives days, which are cast to an integer.
					result = new StringBuilder().append("CAST(CAST(").append(currentDay).append("  AS DATE) - CAST(").append(object).append(" AS DATE) AS INTEGER)").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} else { 
				// Oracle and DB2 share MONTHS_BETWEEN for months and years.
				result = new StringBuilder().append("MONTHS_BETWEEN(CAST(").append(currentDay).append(" AS DATE), CAST(").append(object).append(" AS DATE))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (isYears) {
					// Whole years come from months, e.g. 30 months gives FLOOR(30/12) = 2.
					result = new StringBuilder().append("FLOOR(").append(result).append("/12)").toString(); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
			} 
		}
		else if ("sqlserver".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			String day = "DAY"; //$NON-NLS-1$
			if (isMonths) {
				day = "MONTH"; //$NON-NLS-1$
			} else if (isYears) {
				day = "YYYY"; //$NON-NLS-1$
			}
			// SQL Server: DATEDIFF(unit, col, ref) counts unit boundaries from the column to the
			// reference, so a past column gives a positive number.
			result = new StringBuilder().append("DATEDIFF(").append(day).append(", ").append(object).append(", ").append(currentDay).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
		else if ("derby".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			String day = "SQL_TSI_DAY"; //$NON-NLS-1$
			if (isMonths) {
				day = "SQL_TSI_MONTH"; //$NON-NLS-1$
			} else if (isYears) {
				day = "SQL_TSI_YEAR"; //$NON-NLS-1$
			}
			// The reference point is shifted back by the count, e.g. 3 gives -3, and the result is
			// a DATE, not a number. Negated "later" counts shift it forward.
			result = new StringBuilder().append("CAST({fn TIMESTAMPADD(").append(day).append(", ").append(-1 * nrOfDaysBefore).append(", ").append(currentDay).append(")} AS DATE)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		else  {
			if (isMonths) {
				// This fallback measures from CURRENT_DATE for months and years, so the metrics
				// date reference only affects the day count here.
				result = new StringBuilder().append("YEAR(CURRENT_DATE - ").append(object).append(")*12 + MONTH(CURRENT_DATE - ").append(object).append(")").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else if (isYears) {
				result = new StringBuilder().append("YEAR(CURRENT_DATE - ").append(object).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				result = new StringBuilder().append("DAYS(").append(currentDay).append(") - DAYS(").append(object).append(")").toString();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		return result;
	}
	
	private boolean parseFilterBoolean(String object, String valueStr, StringBuilder filterStr, boolean filterIsOptional)  {
		boolean isUnassigned = false;
		// A true value appends "= 1" and returns false. A false value
		// appends "= 0" and is reported as unassigned.
		if (valueStr.equalsIgnoreCase(Boolean.TRUE.toString())) {
			// for true value, even if it "is optional" we use simple filtering (the check for null is useless)
			if (filterIsOptional) {
				filterStr.append(object).append(" = 1"); //$NON-NLS-1$
				return false;
			}
		
			filterStr.append(object).append(" = 1"); //$NON-NLS-1$
		} else {	//  filter value = false
			isUnassigned = true;	// in "normal" cases (not "optional" properties), then "false" is the same thing as "unassigned" filter
			// Any value other than true, ignoring case, is treated as false and compared with 0.
			filterStr.append(object).append(" = 0"); //$NON-NLS-1$
		}
		return isUnassigned;
	}
	
	private boolean parseFilterNumber(String object, String valueStr, String range, JsonNode node, String xsdSchema, 
			StringBuilder filterStr, boolean filterIsOptional) throws ModelHandleException {
		boolean isUnassigned = false;
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		if (valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
			// add check for null filter
			isUnassigned = true;
			
			// Only "is not" negates the unassigned test; every other operator matches missing
			// values.
			addUnassignedFilter(filterStr, object, true, operator.equals(QueryBuilderConstants.filterIsNot));
		} else {
			// check if the filter value is an integer or double or float
			try {
				// Parsing only validates the text, which is then appended exactly as typed. Ranges
				// that are not double, int, integer, long or nonNegativeInteger are checked as
				// float.
				if (range.equals(new StringBuilder().append(xsdSchema).append("double").toString())) { //$NON-NLS-1$
					Double.parseDouble(valueStr);
				} else if (range.equals(new StringBuilder().append(xsdSchema).append("integer").toString()) || range.equals(new StringBuilder().append(xsdSchema).append("int").toString())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Integer.parseInt(valueStr);
				} else if (range.equals(new StringBuilder().append(xsdSchema).append("long").toString()) || range.equals(new StringBuilder().append(xsdSchema).append("nonNegativeInteger").toString())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Long.parseLong(valueStr);
				} else {
					Float.parseFloat(valueStr);
				}
			} catch (NumberFormatException e) {
				throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
			}
			
			String op = null;
			if (operator.equals(QueryBuilderConstants.filterIs)) {
				op = "="; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterIsNot)) {
				op = "<>"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterGreaterThan)) {
				op = ">"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterGreaterThanOrEquals)) {
				op = ">="; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterLessThan)) {
				op = "<"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterLessThanOrEquals)) {
				op = "<="; //$NON-NLS-1$
			}
			
			// An operator not in the list above appends nothing.
			if (op != null) {
				// open the big brackets for OR IS NULL
				if (filterIsOptional) {
					filterStr.append(QueryBuilderConstants.openBrace);
				}
	
				// The value is written exactly as validated, e.g. "T1.SIZE >= 10 ".
				filterStr.append(object).append(" ").append(op).append(" ").append(valueStr).append(" ");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
				// close the big brackets for OR IS NULL
				if (filterIsOptional) {
					filterStr.append(" OR "); //$NON-NLS-1$
					addUnassignedFilter(filterStr, object, true, false);
					filterStr.append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$
				}
			}
		}
		return isUnassigned;
	}
	
	/**
	 * Arrays are judged by their first element only, e.g. ["", "x"] counts as empty. Non-text
	 * scalars such as numbers are never empty.
	 */
	private boolean isJsonNodeEmpty(JsonNode node) {
		if ((node == null) || (node.isNull())) {
			return true;
		}
		else if (node.isTextual()) {
			return node.textValue().isEmpty();
		}
		else if (node.isArray())  {
			if (node.elements().hasNext()) {
				return isJsonNodeEmpty(node.elements().next());
			} else {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Both the property's two-level tree setting and one of the two-level operators are required.
	 */
	private boolean isTreeFilterByTwoLevels(IMetaProperty metaProperty, String operator) {
		if ((metaProperty.getTreeFilterByTwoLevels() != null) && ((operator.equals(QueryBuilderConstants.filterIsInTwoLevels)) || (operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels)))) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Writes the SELECT list to resultColumnsStr, the GROUP BY text to groupByStr, ranked SortInfo
	 * entries to sortInfoList, and one VariableBean per written column to variables. Each column's
	 * final variableName and variableType are stored back into its JSON node. The method may also
	 * add joins to extraJoins and update modifiedColumnExists and nonModifiedColumns.
	 */
	private void processResultColumns(JsonNode allColumnsNode, StringBuilder resultColumnsStr, List<SortInfo> sortInfoList, 
			StringBuilder groupByStr, List<VariableBean> variables, List<String> extraJoins, boolean manualEdit, List<String> moreJoinConditions) throws ModelHandleException {
	
		// contains the json nodes for columns that display
		List<JsonNode> columnsNode = new ArrayList<JsonNode>();
		// Hidden columns are dropped first, so the index i used below and passed into each
		// VariableBean counts visible columns only.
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
		
		// One rank per sortable column or label group, sorted ascending below; the SortInfo array
		// has one slot per rank.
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
				// Consecutive columns that share a custom label are sorted as one combined key, so
				// only the first of them is counted.
				if (prevLabel == null || !prevLabel.equals(label)) {
					prevLabel = label;
					if (columnNode.get(QueryBuilderConstants.sortType) != null) {
						String sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();
						int order = 0;
						boolean okNumber = false;
						// A column with a sortType but no sortOrder counts with rank 0. A
						// sortOrder that is not a number leaves the column unranked.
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

		// Slots left null stay null in sortInfoList and are skipped when ORDER BY is written.
		SortInfo[] sortList = new SortInfo[0];
		if (sortOrder_Numbers.size() > 0) {
			sortList = new SortInfo[sortOrder_Numbers.size()];
		}

		// used for passing a custom column id if it is absolutely needed
		String variableIdentifier = null;
		
		// Alias of the last user or relationship table joined for a column. A hidden-id column
		// that follows reuses it to read the id from the same joined row.
		String hiddenIdShortTable = null;

		String prevColumnLabel = null;
		SortInfo lastSortInfo = null;
		// Main for-loop - iterates through all columns that are being returned/displayed
		for (int i = 0; i < columnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode)columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode == null) {
				continue;
			}
			// Hidden-id columns read the id behind a user, relationship or id-backed enumeration
			// column instead of its display value.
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
				// isCustom columns combine several variables, and each variable is resolved to its
				// own property.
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
						// A property missing from the live model is written like a manual column
						// and then reported.
						if (property.metaProperty == null) {
							isCustomColumnInManualMode = true;
							bModelMismatch = true;
						}
					}
					
					if (isCustomColumnInManualMode) {
						// manual query
						
						String variableName = JSONUtils.getString(columnNode, QueryBuilderConstants.variableName);
						// A manual column without a variable name is left out entirely.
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
						// The VariableBean's index is the column's position among the visible
						// columns.
						variables.add(new VariableBean(variableName, variableType, columnLabel, i));
						if (resultColumnsStr.length() > 0) resultColumnsStr.append(", ");
						// The upper-cased variable name is the whole select item; on Oracle it is
						// also cut to 30 characters.
						resultColumnsStr.append(validateColumnAlias(variableName.toUpperCase()));

						if (bModelMismatch) {
							// The column text is written before the error is raised; the caller
							// sees only the exception.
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
						// A non-empty label equal to the previous column's label marks a column to
						// be combined into the previous sort key.
						if (columnLabel.equals(prevColumnLabel)) {
							sameLabelAsPrevious = true;
						}
					}
					prevColumnLabel = columnLabel;
				}
				if (columnNode.get(QueryBuilderConstants.modifier) != null){
					// A column with a modifier never combines, and it breaks the chain for the
					// next column.
					modifier = columnNode.get(QueryBuilderConstants.modifier).textValue();
					sameLabelAsPrevious = false;
					prevColumnLabel = null;
				}
				
				// todo  note that we really should use metaProperty instead of doing string editing
				
				for (Property property: properties) {
					// Names drop the metamodel prefix up to the first colon: "mm:T.NAME" gives
					// "T.NAME".
					property.propertyName = property.propertyId.substring(property.propertyId.indexOf(":") + 1);				
					property.origPropertyName = property.propertyName;
					property.tableName = QueryBuilderConstants.fixOdsTableName(property.tableId.substring(property.tableId.indexOf(":") + 1));
	
					// drop a trailing "[...]" suffix from the table label
					int ind = property.tableLabel.lastIndexOf("[");  // Note that this will also strip off [User] ..e.g. Owner [User]	
					if (ind > 0) {
						// ind - 1 also drops the character before the bracket, so "Owner [User]"
						// becomes "Owner".
						property.tableLabel = property.tableLabel.substring(0, ind-1);
					}
				}
	
				String propertyColumnName = null;
				variableIdentifier = null;
	
				// note that this will be a combination of multiple selections for calculated properties.
				String modifiedPropertyName = properties.get(0).propertyName;
				
				if (resultColumnsStr.length() > 0) resultColumnsStr.append(", ");
				// Columns of tables the paths use are selected through their alias. Any other
				// column gets a null or placeholder value, which keeps its place in the list.
				if (columnBelongsToUsedTable(properties.get(0).tableName, properties.get(0).tableLabel)) {
				
					if (columnLabel == null) {
						// Without a custom label, the property's display name in the parser's
						// locale is used.
						columnLabel = properties.get(0).metaProperty.getDisplayName(this.getLocale());
					}
			
					for (Property property: properties) {
						// returnExisting gives the alias registered for this label.
						String shortTableName = getTableQueryInfo(property.tableLabel, property.tableName, null, true).getShortTableName();
	
						if (property.metaProperty.getQueryExpression() != null && !property.metaProperty.isCustomProperty()) {
							property.origPropertyName = property.propertyName;
							// A query expression replaces the column. Every mention of its table
							// name is rewritten to the alias, and joins the expression needs come
							// from processExpressionWithJoinOrTwoLevelFilter.
							property.propertyName = property.metaProperty.getQueryExpression();
							property.propertyName = property.propertyName.replace(property.tableName, shortTableName);
							if (property.metaProperty.getJoins() != null && !property.metaProperty.getJoins().isEmpty()) {			
								boolean innerjoin = true;
								// Optional properties get a left outer join, so rows without a
								// value stay.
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
								// Non-custom user types are shown from the resource table:
								// FULL_NAME through a new left join, or, for a hidden-id column,
								// RESOURCE_ID through the previous join's alias.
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
	
								// Custom properties are joined through processCustomProperty, and
								// a query expression on them is rewritten to the custom alias.
								shortTableNameForCustom = processCustomProperty(property.tableName, property.tableLabel, shortTableName, property.propertyId, customTableName, property.metaProperty, extraJoins);
	
								if (property.metaProperty.getQueryExpression() != null) {
									property.propertyName = property.metaProperty.getQueryExpression();
									property.propertyName = property.propertyName.replace(customTableName, shortTableNameForCustom);
								}
							}
							// From here on, the column is qualified by the custom table and its
							// alias.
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
									// A hidden-id column reads the target's first DB id property
									// through the alias of the preceding relationship join.
									shortTableName = hiddenIdShortTable;
								} else {
									// With addingFilter off, the call joins the lookup and target
									// tables and returns the target alias, which a following
									// hidden-id column reuses.
									shortTableName = processRelationshipAsAttributeProperty(property.metaProperty, property.tableName, shortTableName, false, extraJoins, moreJoinConditions)[0];
									// The target's name property is shown when the column is not a
									// hidden-id column.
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
								// The property id is rebuilt from the target property's URI, with
								// "/" turned into ":".
								property.propertyId = targetMetaProperty.getURI().replace("/", ":");
								property.metaProperty = targetMetaProperty;
							}else {
								List<String> tempExtraJoins = new ArrayList<String>();
								// Joins are collected separately, so the custom step edits only
								// its own entries. The column is then the property's custom column
								// on the target table.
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
							// A custom modifier takes its column text from buildCustomExpression.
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
								
								// MIN and MAX need a date or a number, and AVG and SUM need a
								// number; other modifiers are not checked here.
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
	
								// Without a filter value or relative date, the aggregate applies
								// to the column itself, and COUNT counts distinct values.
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
									// With a value, the column's own filter becomes a CASE
									// condition. reuseTable lets it bind even to tables outside
									// the paths, and forceRequired leaves out the optional-row
									// test.
									FilterTableInfo tableInfo = processIndividualFilterNode(columnNode, extraJoins, filterStrTemp, QueryBuilderConstants.AND,
											false, true, true, true, false, moreJoinConditions);
									IMetaType metaType = (IMetaType) tableInfo.metaProperty.getOwner();
									String idPropertyName = getGeneratedIDPropertyForMetaType(properties.get(0).tableLabel, metaType);
									if (modifier.equalsIgnoreCase(QueryBuilderConstants.count)) {
										// COUNT counts the distinct ids of rows passing the
										// filter, e.g. COUNT( DISTINCT CASE WHEN f THEN T1.ID END
										// ). The id is the type's first DB id property.
										modifiedPropertyName = modifier + QueryBuilderConstants.openBrace + "DISTINCT CASE WHEN " + filterStrTemp.toString() + " THEN "
												+ idPropertyName + " END " + QueryBuilderConstants.closedBrace;
									} else {
										// Other aggregates count 0 for rows that fail the filter.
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
										// A percentage divides by the same modifier applied to all
										// distinct ids, after casting both to DECIMAL. With COUNT,
										// 3 matching ids out of 12 give 0.25, and a zero total
										// gives 0.
										String countAll = modifier + QueryBuilderConstants.openBrace + " DISTINCT " + idPropertyName + QueryBuilderConstants.closedBrace;
										// we need to take care of the case where the CASE SUM IS divided by zero
										modifiedPropertyName = ("CASE WHEN (CAST(" + countAll + " AS DECIMAL)) > 0 THEN CAST(" + modifiedPropertyName + " AS DECIMAL) / " + "CAST(" + countAll +" AS DECIMAL) ELSE 0 END " );
									}
	
								}
								
								if (QueryBuilderConstants.avg.equalsIgnoreCase(modifier)) {
									// AVG is cast to DECIMAL(15, 2), so results carry two decimal
									// places.
									modifiedPropertyName = "CAST(" + modifiedPropertyName + " AS DECIMAL(15, 2))";
								}
							}
							
							resultColumnsStr.append(modifiedPropertyName);
						} else {
							// A blank modifier counts as none, so the column is written plainly
							// below.
							modifier = null;
						}
					}
					if (modifier == null) {
						if (selectedPropsIsExpression) {
							modifiedPropertyName = buildCustomExpression(columnNode, properties);
							// At runtime a custom expression is wrapped in validate_off markers
							// unless it already holds them.
							if (forRuntime && modifiedPropertyName != null && !modifiedPropertyName.contains("/*validate_off{*/")) {
								modifiedPropertyName = "(/*validate_off{*/ " + modifiedPropertyName + " " + "/*}*/" + ")";
							}
							nonModifiedColumns.add(modifiedPropertyName);
							resultColumnsStr.append(modifiedPropertyName);
						} else {
							// Unmodified columns are remembered for GROUP BY and for sorting a
							// metrics union.
							nonModifiedColumns.add(properties.get(0).propertyName);
							resultColumnsStr.append(properties.get(0).propertyName);
						}
					}			
				} else { // start if column does not belong to used table			
					propertyColumnName = properties.get(0).propertyName;
					// The alias is the text after the last dot of the property name.
					propertyColumnName = propertyColumnName.substring(propertyColumnName.lastIndexOf(QueryBuilderConstants.dot) + 1, propertyColumnName.length());
					String variableName = variableIdentifier;
					if (variableName == null) {
						variableName = propertyColumnName;
					}
					String variableType = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);
					String type = XSDTypeMap.typeWithoutPrefix(variableType);

					// if the column is of a numeric type use the -9999999 number instead of null
					if (XSDTypeMap.isNumericType(type) || columnNode.get(QueryBuilderConstants.modifier) != null) {						
						resultColumnsStr.append(QueryBuilderConstants.IGNORE_VALUE);
					}
					else {
						String dbVendor = getDataSource().getDatabaseVendorName().trim();
						if ("derby".equalsIgnoreCase(dbVendor)) {
							// Derby gets a typed null in the select list.
							resultColumnsStr.append("CAST(NULL AS CHAR)");							
						} else {
							resultColumnsStr.append("NULL");
						}
					}
				} // end if column does not belong to used table
	
				Property prop = properties.get(0);
	
				if (prop.metaProperty.getQueryExpression() != null) {
					// For expression columns the name comes from the original property name. The
					// text is cut before "_ID__ref", then only what follows the last underscore,
					// the last dot and "%5F" is kept, so "A_B_OWNER_ID__ref" gives "OWNER".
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
					// Otherwise the name is the last dotted segment: "T3.NAME" gives "NAME".
					propertyColumnName = prop.propertyName.substring(prop.propertyName.lastIndexOf(QueryBuilderConstants.dot) + 1);
				}
	
				if (modifier == null) {
					// a URL column gets its numbered URL alias, and the name column of the same property and domain
					// gets that alias with '_title' appended
					if (urlToNameMap.containsKey(prop.propertyId+prop.tableLabel)) {
						// The URL column itself is aliased with its numbered URL name.
						variableIdentifier = urlToNameMap.get(prop.propertyId+prop.tableLabel);
						resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
					}
					else if (propertyColumnName.toUpperCase(Locale.ENGLISH).equals(QueryBuilderConstants.nameColumn)) { 
						int index = prop.propertyId.toUpperCase(Locale.ENGLISH).indexOf(QueryBuilderConstants.nameColumn);
						if (index != -1) {
							// In the name column's id, the name part is replaced by the URL
							// column, which locates the numbered URL alias; the name column gets
							// that alias with "_title" appended.
							String correspondingUrlPropId = prop.propertyId.substring(0, index-1) + QueryBuilderConstants.dot + QueryBuilderConstants.urlColumn;
							if (urlToNameMap.containsKey(correspondingUrlPropId+prop.tableLabel)) {
								variableIdentifier = urlToNameMap.get(correspondingUrlPropId + prop.tableLabel) + "_title";
								resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
							}
						}
					}
				}
	
				if (variableIdentifier == null) {
					// Without a URL alias, the column name is the default alias.
					variableIdentifier = propertyColumnName;
					JsonNode variableNameObj = columnNode.get(QueryBuilderConstants.variableName);
					if (variableNameObj != null) {
						variableIdentifier = variableNameObj.textValue();
						// A user variable name containing a dot is ignored in favour of the column
						// name.
						if (variableIdentifier.lastIndexOf(QueryBuilderConstants.dot) != -1) {
							variableIdentifier = propertyColumnName;
						}
					}
	
					int intIndex = 1;
					Integer index = usedColumnNames.get(propertyColumnName);
					// A distinct user alias that is not yet used is written as it is. A trailing
					// number after the column name moves the next index past it: NAME_2 for column
					// NAME sets the next index to 3.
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
						// A clash with an alias already used is resolved by appending the next
						// free number, giving NAME, then NAME1, then NAME2. Expression columns add
						// an underscore first, e.g. OWNER_1.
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
						// Modified and expression columns, columns outside the used tables, and
						// custom expressions always get an explicit alias.
						if (modifier != null || prop.metaProperty.getQueryExpression() != null)
							forceAs = true;
						
						if (!columnBelongsToUsedTable(prop.tableName, prop.tableLabel))
							forceAs = true;
						
						if(selectedPropsIsExpression)
							forceAs = true;
						
						if (forceAs) {
							// An "ext_" alias gets the column position after "ext_": "x_ext_7" at
							// position 2 becomes "x_ext_2".
							if (variableIdentifier.indexOf("ext_") != -1) {
								variableIdentifier = variableIdentifier.split("ext_")[0] + "ext_" + i;
							}
							resultColumnsStr.append(" AS ").append(validateColumnAlias(variableIdentifier));
						}
	
					}
					// Stores the next number to try for this column name.
					usedColumnNames.put(propertyColumnName, intIndex);
					usedVariableNames.add(variableIdentifier);
				} else {
					// URL and title aliases are recorded without touching usedColumnNames.
					if (!usedVariableNames.contains(variableIdentifier)) {
						usedVariableNames.add(variableIdentifier);
					}
				}
	
				String type = null;
	
				String httpTypeString = "xsd:anyURI";
				// Custom expressions take their declared type, defaulting to xsd:string.
				if (selectedPropsIsExpression) {
					type = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);
					if (type == null) {
						type = "xsd:string";
					}
				} else if ("COUNT".equals(modifier)) {
					// Only the exact text COUNT sets an integer type, or a percentage type when
					// asPercentage is set.
					type = "xsd:integer";
					JsonNode asPercentageObj = columnNode.get(QueryBuilderConstants.asPercentage);
					if (asPercentageObj != null && asPercentageObj.booleanValue()) {
						type = "gw:percentage";
					}
				} else
					if (propertyColumnName.endsWith("URL")) {
						// A column name ending in URL is typed as a URI.
						type = httpTypeString;
					} else {
						type = prop.metaProperty.getTypeURI();
						if (type.indexOf("http://www.w3.org/2001/XMLSchema#") == 0) {
							// XSD types are shortened to the xsd: prefix, and the GW day, month
							// and quarter types get gw: names; any other URI is kept whole.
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
					// URL columns carry the metamodel URI of the owning type, without a trailing
					// slash.
					metamodelId = prop.metaProperty.getOwner().getOwner().getURI();
					if (metamodelId.endsWith("/")) {
						metamodelId = metamodelId.substring(0, metamodelId.length()-1);
					}
				}
	
				JsonNode hideGenerate = columnNode.get(QueryBuilderConstants.hideGenerate);
				variables.add(new VariableBean(variableIdentifier, type, columnLabel, i, metamodelId, hideGenerate == null ? false : hideGenerate.booleanValue()));
				// The final alias and type are written back into the column node, so the
				// serialized JSON and buildOutsideSelect use them.
				columnNode.put(QueryBuilderConstants.variableName, variableIdentifier);
				columnNode.put(QueryBuilderConstants.variableType, type);
	
				String sortType = null;
				if (columnNode.get(QueryBuilderConstants.sortType) != null) {
					sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();
				}
				// Columns combined into the previous label do not get their own sort slot.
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
						// The entry goes to the first free slot at or after the first position of
						// its rank, so ranks 1, 1, 2 fill slots 0, 1 and 2.
						for (int j = 0; j < sortOrder_Numbers.size(); j++) {
							if (sortOrder_Numbers.get(j) == order) {
								int pos = j;
								while (pos < sortList.length && sortList[pos] != null) {
									pos++;
								}
								// An expression column sorts by its alias instead of repeating the
								// expression.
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
						// The combined column's alias and expression are added to the previous
						// entry's sort key.
						lastSortInfo.addCombineColumn(variableIdentifier, modifiedPropertyName);
					}
				}
			}
		} // end main for-loop - iterates through all columns that are being returned/displayed

		if (modifiedColumnExists && nonModifiedColumns.size() > 0) {
			// GROUP BY lists every unmodified select expression, one per line.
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

	/**
	 * On Oracle, an alias of 30 or more characters is cut to exactly 30: the first two characters,
	 * an underscore, then the rest after dropping length − 29 characters. A 32-character alias
	 * loses its third to fifth characters.
	 */
	private String validateColumnAlias(String originalANAME) {
		String aName = originalANAME;
		if ("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) {
			int length = aName.length();
			if (length >= 30) {
				int numCharsToRemove = length - 29;
				aName = aName.substring(0, 2) + "_" + aName.substring(2 + numCharsToRemove);
			}
		}
		return aName;
	}

	/**
	 * Returns ID of the first DB_ID property for the requested new type and adds its table info to my native query list.
	 * @return the interesting DB_ID property or null
	 */
	private String getGeneratedIDPropertyForMetaType(String tableLabel, IMetaType metaType) {
		IMetaProperty[] dbIDs = metaType.getDbIDProperties();
		if (dbIDs == null || dbIDs.length == 0) {
			return null;
		}
		String dbIDTableName = QueryBuilderConstants.fixOdsTableName(metaType.getName());
		// The id column uses the alias registered for this label.
		TableQueryInfo dbIDtableInfo = getTableQueryInfo(tableLabel, dbIDTableName, null, true);
		String idPropertyName = dbIDs[0].getName();
		// The result is the alias plus the id property's last segment, e.g. "T2.ID".
		idPropertyName = dbIDtableInfo.shortTableName + QueryBuilderConstants.dot +
					  idPropertyName.substring(idPropertyName.lastIndexOf(QueryBuilderConstants.dot) + 1, idPropertyName.length());
		return idPropertyName;
	}

	/**
	 * Handle a filter to project from the project filter node and append
	 * 
	 * @param projectsNode
	 *            Node in the JSON passed by the wysiwyg query editor to
	 *            indicate the project constraints for a table.
	 * @param tableName
	 *            The mangled name of the table used in the table Map
	 * @param shortTableName
	 *            The short name of the table from this query
	 * @param projectsFilterStr
	 *            StringBuilder used to collect the resulting filter string
	 * @param filters
	 *            Params from the caller, used to get dynamic params
	 * @throws ModelHandleException 
	 */
	private void processProjectsFilter(JsonNode projectsNode, String tableName, String shortTableName,
			StringBuilder projectsFilterStr, ReportFilterItems filters) throws ModelHandleException {
		int numOfProjects = projectsNode.size();
		// While building, the global dynamic project filter collects types, fields and values. At
		// runtime, the ProjectIds values replace the JSON project list.
		boolean isConstructing = filters.isBuilding();
		LimitScopeFilterItem dynamicProjectFilter = filters.getGlobalDynamicProjectFilter();
		if (isConstructing == false) {
			ArrayList<String> projectIds = filters.getRuntimeValues("ProjectIds");
			if (projectIds != null && projectIds.size() > 0) {
				ArrayNode _projectsNode = (ArrayNode) projectsNode;
				// The project array in the query tree is overwritten in place, so later tables in
				// the same run use the runtime ids as well.
				_projectsNode.removeAll();
				for (String projectId : projectIds) {
					_projectsNode.add(projectId);
				}
				numOfProjects = projectIds.size();
			}
		}

		List<TableQueryInfo> tableLabels = tableNames.get(tableName);
		// Check whether the table has a project ID column, under either of its two possible property names.
		boolean hasProjectColumn = false;
		if (tableLabels != null && tableLabels.size() > 0) {
			IMetaType metaType = getMetaType(tableLabels.get(0).metamodelId + ":" + tableName, metamodelManager);
			if (metaType != null) {
				if (isConstructing && dynamicProjectFilter != null) {
					dynamicProjectFilter.addResourceType(metaType);
				}
				// The property is first looked up by its mangled name: dots become underscores,
				// and projectIdColumn plus "__ref" is appended, all under the metamodel prefix.
				// Failing that, it is looked up by the dotted table and column name.
				String propertyName = tableName.replace(QueryBuilderConstants.dot,
						QueryBuilderConstants.underscore)
						+ QueryBuilderConstants.underscore + QueryBuilderConstants.projectIdColumn + "__ref";
				hasProjectColumn = metaType.getProperty(
				              tableLabels.get(0).metamodelId + "/" + propertyName, null, true)  != null;
				if (!hasProjectColumn) {
					//Check also the local name
					propertyName = tableName + QueryBuilderConstants.dot + QueryBuilderConstants.projectIdColumn;
					hasProjectColumn = metaType.getProperty(
					              tableLabels.get(0).metamodelId + "/" + propertyName, null, true)  != null;
				}
			}
		}
		
		if (hasProjectColumn) {
			for (int i = 0; i < tableLabels.size(); i++) {
				TableQueryInfo tableQueryInfo = tableLabels.get(i);
				// Only the instance with this alias is filtered, so each label of a table gets its
				// own condition.
				if (tableQueryInfo.shortTableName.equals(shortTableName)) {
				String projectField = tableQueryInfo.shortTableName + QueryBuilderConstants.dot +
						QueryBuilderConstants.projectIdColumn;
				if (dynamicProjectFilter != null) {
					dynamicProjectFilter.addProjectField(projectField);
				}
				if (numOfProjects != 0) {
					if (numOfProjects != 1) {
						// Project ids are written without quotes: one id gives field = id, and
						// several give field IN (a, b).
						projectsFilterStr.append(projectField)
								.append(" IN (");
						for (int j = 0; j < numOfProjects; j++) {
							String projectId = projectsNode.get(j).textValue();
							projectsFilterStr.append(projectId);
							if (j < numOfProjects - 1) {
								projectsFilterStr.append(", ");
							} // combine values with ", "
							if (dynamicProjectFilter != null) {
								dynamicProjectFilter.addValue(projectId);
							}
						}
						projectsFilterStr.append(")");
					} else {
						String projectId = projectsNode.get(0).textValue();
						projectsFilterStr.append(projectField).append(" = ")
								.append(projectId);
						if (dynamicProjectFilter != null) {
							dynamicProjectFilter.addValue(projectId);
						}
					}
					// Each condition ends with a separator, which is trimmed after the loop.
					projectsFilterStr.append(" AND\n  ");
				}
			}
			}
		}

		if (projectsFilterStr.length() > 5) {
			projectsFilterStr.delete(projectsFilterStr.length() - 6,
					projectsFilterStr.length()); // remove the "and" part
		}
	}

	/**
	 * 
	 * @param tableName
	 *            the name of the table
	 * @param shortTableName
	 *            the short name of the table in this query
	 * @param filterStr
	 *            collects the filters that need no extra join
	 * @param group
	 *            the node in the filter section which represents a group of AND
	 *            and OR
	 * @param extraJoins
	 *            collects the joins generated for the filters
	 * @param rootTableInfo
	 *            the root table of the joins
	 * @param moreJoinConditions
	 *            additional join conditions
	 * @throws ModelHandleException 
	 */
	private void processJoinFilter(String tableName, String shortTableName,
			StringBuilder filterStr, JsonNode group, List<String> extraJoins, TableQueryInfo rootTableInfo,
			List<String> moreJoinConditions) throws ModelHandleException {
		String operation = group.get(QueryBuilderConstants.operation).textValue();

		// Only AND groups are handled.
		if (!QueryBuilderConstants.AND.equals(operation)) {
			return;
		}

		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups != null) {
			int numberOfFiltersGroups = filtersAndGroups.size();
			if (numberOfFiltersGroups == 0) {
				return;
			}
			// The table's label is the one registered with this alias. Without such a
			// registration, the table gets no filters here.
			List<TableQueryInfo> infos = tableNames.get(tableName);
			if (infos == null) {
				return;
			}
			String tableLabel = null;
			for (TableQueryInfo info :infos) {
				String s = info.getShortTableName();
				if (s != null && s.equals(shortTableName)) {
					tableLabel = info.getTableLabel();
				}
			}
			if (tableLabel == null) {
				return;
			}
			for (int i = 0; i < numberOfFiltersGroups; i++) {
				JsonNode filterNode = filtersAndGroups.get(i).get(
						QueryBuilderConstants.filter);

				if (filterNode != null) {
					String filterDomainLabel = getFilterDomainLabel(filterNode);
					// Only filters bound to this table's label are moved into the ON clause, and
					// never those on the root table; processFilterGroup leaves exactly these out.
					if (filterDomainLabel != null && 
						filterDomainLabel.equals(tableLabel) &&
						!rootTableInfo.getTableLabel().equals(tableLabel)) {
						List<String> newJoinFromFilter = new ArrayList<String>();
						StringBuilder newFilter = new StringBuilder();
						// skipCustom is set, so custom properties stay in WHERE, and
						// filterInnerJoin is passed as true.
						FilterTableInfo filterTableInfo = processIndividualFilterNode(
								filterNode, newJoinFromFilter, newFilter,
								operation, false, false, false, true, true,
								moreJoinConditions);
						if (filterTableInfo != null) {
							String filterStr1 = newFilter.toString();
							// The filter text is flattened to one line, without a trailing space.
							filterStr1 = filterStr1.replace("\n", " ");
							if (filterStr1.endsWith(" ")) {
								filterStr1 = filterStr1.substring(0,
										filterStr1.length() - 1);
							}
							// When the filter needed joins of its own, its text is appended, with
							// the operation, to the ON clause of the last of those joins, and
							// nothing goes to filterStr.
							if (!newJoinFromFilter.isEmpty()) {
								int size = newJoinFromFilter.size();
								int index = 0;
								for (String join : newJoinFromFilter) {
									if (index == size - 1) {
										if (join.endsWith("\n")) {
											join = join.substring(0,
													join.length() - 1);
										}
										extraJoins.add(join + ' ' + operation
												+ ' ' + filterStr1 + "\n");
									} else {
										extraJoins.add(join);
									}
									index++;
								}
							} else {
								if (filterStr.length() == 0) {
									filterStr.append(filterStr1);
								} else {
									// Filters without joins are AND-ed together, e.g. "a AND b",
									// and end up in this table's ON clause.
									filterStr.append(' ' + operation + ' ' + filterStr1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one join, "<joinType>TABLE ALIAS" then an ON clause, built from the join pair at
	 * joinIndex. The side starting with resTableName is rewritten to the joined alias, the other
	 * side from tableName to shortTableName, and rootShortTableName qualifies the optional key
	 * column.
	 */
	private void generateCustomJoin(String resTableName,
			String shortTableNameForResource, IMetaProperty metaProperty,
			String tableName, String shortTableName,
			String rootShortTableName,
			String joinType, int joinIndex, StringBuilder joinCondition, boolean checkMultiVal) {

		joinCondition.append(joinType).append(resTableName).append(
				" ").append(shortTableNameForResource).append(
				QueryBuilderConstants.newLine);

		joinCondition.append("ON ");
		String[] joins = metaProperty.getJoins().get(joinIndex);
		if (joins[0].indexOf(resTableName) == 0) {
			// A multi-value enumeration stores several names in one delimited column, so the join
			// looks for the name inside that column rather than testing equality.
			if (checkMultiVal && metaProperty.getEnumPropertyKind() == IMetaProperty.EnumPropertyKind.MULTI_VALUES) {
				String dbVendor = getDataSource().getDatabaseVendorName().trim();
				// On db2z each possible value is spelled out as col LIKE '%|name|%' AND label
				// column = 'label', and the values are OR-ed together.
				if ("db2z".equalsIgnoreCase(dbVendor)) {
					joinCondition.append("(");
					StringBuilder enumCondition = new StringBuilder();
					List<EnumerationValue> enumValues = metaProperty.getListOfPossibleValues(null, null, false, false,
																							 new BaseRestService());
					for (EnumerationValue enumVal : enumValues) {
						if (enumCondition.length() > 0) {
							enumCondition.append(" OR ").append(QueryBuilderConstants.newLine);
						}
						enumCondition.append(joins[1].replace(tableName, shortTableName));
						enumCondition.append(" LIKE '%|");
						enumCondition.append(enumVal.getProperties().get("name"));
						enumCondition.append("|%'");
						enumCondition.append(" AND ");
						enumCondition.append(metaProperty.getColumn().replace(resTableName, shortTableNameForResource));
						enumCondition.append("=");
						enumCondition.append("'" + enumVal.getLabel(null) + "'");
					}
					joinCondition.append(enumCondition.toString());
					joinCondition.append(")");
				} else {
					joinCondition.append(joins[1].replace(tableName, shortTableName));
					// Derby concatenates with ||, and other vendors with nested CONCAT; both test
					// that the column contains '|' + key + '|'.
					if ("derby".equalsIgnoreCase(dbVendor)) {
						joinCondition.append(" LIKE '%|' || ");
					} else {
						joinCondition.append(" LIKE CONCAT(CONCAT('%|',");
					}
					joinCondition.append(joins[0].replace(resTableName, shortTableNameForResource));
					if ("derby".equalsIgnoreCase(dbVendor)) {
						joinCondition.append(" || '|%'");
					} else {
						joinCondition.append("), '|%')");
					}
				}
			} else {
				joinCondition.append(joins[0].replace(resTableName, shortTableNameForResource));
				joinCondition.append("=");
				joinCondition.append(joins[1].replace(tableName, shortTableName));
			}
			if (joins.length > 2) {
				// Additional key condition against a column of the root table.
				joinCondition.append(" AND ");
				joinCondition.append(joins[2].replace(resTableName, shortTableNameForResource));
				joinCondition.append("=");
				joinCondition.append(rootShortTableName + "." + joins[3]);
			}
		} else {
			// When the pair lists the other table first, the sides are swapped: the joined alias
			// goes on the left and the other table's alias on the right.
			joinCondition.append(joins[1].replace(resTableName, shortTableNameForResource));
			joinCondition.append("=");
			joinCondition.append(joins[0].replace(tableName, shortTableName));
		}
	}

	/**
	 * True only for a table name and label registered through getTableQueryInfo in this select;
	 * registration, not presence in FROM, is what counts.
	 */
	private boolean columnBelongsToUsedTable(String tableName, String tableLabel) {
		List<TableQueryInfo> tableLabels = tableNames.get(tableName);
		if (tableLabels == null) {
			return false;
		}

		for (TableQueryInfo label : tableLabels) {
			if (label.getTableLabel().equals(tableLabel)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds or registers a table instance, without forcing a new alias.
	 */
	private TableQueryInfo getTableQueryInfo(String tableLabel, String origTableName, String metamodelId, boolean returnExisting) {
		return getTableQueryInfo(tableLabel, origTableName, metamodelId, false, returnExisting);
	}
	/**
	 * createNew always makes and registers a new T alias. Otherwise, a registered label returns
	 * its instance when returnExisting is set, or else a new unregistered instance sharing its
	 * alias. An unknown label gets the next T alias and is registered, and a null label takes the
	 * alias as its label.
	 */
	private TableQueryInfo getTableQueryInfo(String tableLabel, String origTableName, String metamodelId, boolean createNew,
			boolean returnExisting) {
		List<TableQueryInfo> labels = tableNames.get(origTableName);
		if (labels == null) {
			labels = new ArrayList<TableQueryInfo>();
			tableNames.put(origTableName, labels);
		}
		boolean exists = false;
		String thisTableLabelShortName = null;
		if (!createNew) {
			for (TableQueryInfo tableLabelShortName :labels) {
				if (tableLabelShortName.getTableLabel().equals(tableLabel)) {
					if (returnExisting) {
						return tableLabelShortName;
					}
					thisTableLabelShortName = tableLabelShortName.getShortTableName();
					exists = true;
					break;
				}
			}
		}

		if (thisTableLabelShortName == null) {
			// tableIndex is never reset, so T numbers keep rising across all selects of one
			// parser.
			++tableIndex;
			thisTableLabelShortName = "T" + tableIndex; // T1, T2, and so on
			exists = false;
		}

		if (tableLabel == null) {
			tableLabel = thisTableLabelShortName;
		}
		TableQueryInfo tableLabelShortName = new TableQueryInfo(tableLabel, origTableName,
				thisTableLabelShortName, metamodelId);
		if (!exists) {
			labels.add(tableLabelShortName);
		}

		return tableLabelShortName;
	}


	/**
	 * Creates the next LT alias for a lookup table between two aliases. The same lookup between
	 * the same two aliases, in either order, throws SaveQueryBuilder_SameRelationshipTwice, naming
	 * the two labels.
	 */
	private LookupTableQueryInfo getLookupTableQueryInfo(String lookupTableName, String joinTable1, String joinTable2,
			String domainTableName, String targetTableName) throws ModelHandleException {
		for(LookupTableQueryInfo lookupTableInfo : lookupTableNames) {
			if (lookupTableInfo.matches(lookupTableName, joinTable1, joinTable2)) {
				throw new ModelHandleException("SaveQueryBuilder_SameRelationshipTwice",
					new String[] { domainTableName, targetTableName });
			}
		}

		++lookupTableIndex;

		LookupTableQueryInfo lookupTableInfo =
		    new LookupTableQueryInfo(lookupTableName, joinTable1, joinTable2, lookupTableIndex);
		lookupTableNames.add(lookupTableInfo);
		return lookupTableInfo;
	}

	/**
	 * Looks the type up in the metamodel named by the part of the domain ID before the colon.
	 */
	@Override
	protected IMetaType getMetaType(String domainId, IMetaModelManager metaModelManager) throws ModelHandleException {
		IMetaType metaType = null;
		int colon = domainId.indexOf(":");
		// A domain with no colon, or one starting with a colon, gives null. "mm:T" looks up
		// metamodel "mm/" and type URI "mm/T".
		if(colon>0){
			IMetaModel metaModel = metaModelManager.getMetaModel(getDataSource(), 
					domainId.substring(0, colon) + "/");
			if(metaModel != null) {
				 metaType = metaModel.getTypeByURI(domainId.replace(":", "/"));
			}
		}
		return metaType;
	}



    /**
     * Calculate the target join value.
     *
     * @param joins the original join value.
     * @param joinTable1 first join table.
     * @param joinTable2 second join table.
     * @param domainTableName name of the domain table.
     * @param domainTableShortName short name of the domain table.
     * @param joinedTable name of the joined table.
     * @param joinedTableShortName short name of the joined table.
     * @param targetTableName name of the target table.
     * @param targetTableShortName short name of the target table.
     * @param metamodelId metamodel id.
     * @param moreJoinConditions collection receiving additional join conditions.
     * @return the join condition
     * @throws ModelHandleException if the metamodel conversion fails.
     */
    private String getOneJoin(String[] joins, String joinTable1, String joinTable2, String domainTableName,
        String domainTableShortName, String joinedTable, String joinedTableShortName, String targetTableName,
        String targetTableShortName, String metamodelId, List<String> moreJoinConditions) throws ModelHandleException {

        String oneJoin_partOne;
        String oneJoin_partTwo;
        String oneJoin_part3 = null;

        // Only the first two " OR " alternatives of each side are used, and any further ones are
        // ignored. The caller must pass at least two entries in joins: the two sides of the
        // equality.
        String[] joinPart1 = joins[0].split(" OR ");
        String[] joinPart2 = joins[1].split(" OR ");
        // An alias-suffixed table on the first side is resolved to the target alias. The suffix is
        // dropped, and the target name written with underscores for dots is replaced by the target
        // alias.
        if (joinTable1.endsWith(QueryBuilderConstants.alias)) {
            String tempTargetTableName = targetTableName.replace(QueryBuilderConstants.dot,
                QueryBuilderConstants.underscore);
            // the aliased condition refers to the target table by its name with dots replaced by underscores
            oneJoin_partOne = joinPart1[0].replace(QueryBuilderConstants.alias, "").replace(
                tempTargetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            oneJoin_partTwo = getShortNameForJoin(joinPart2[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart2.length > 1) {
                String oneJoin_partTwoOr = getShortNameForJoin(joinPart2[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                // The alternative from the second side is paired with the first side, giving e.g.
                // "(T1.A = T2.B OR T1.A = T2.C)" once it is wrapped.
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwoOr;
            }
        } else if (joinTable2.endsWith(QueryBuilderConstants.alias)) {
            // The same handling applies when the alias suffix is on the second side; there the
            // target may appear with underscores or with dots.
            String tempTargetTableName = targetTableName.replace(QueryBuilderConstants.dot,
                QueryBuilderConstants.underscore);
            // the aliased condition may refer to the target table by its name with dots replaced by underscores
            if (joins[1].contains(tempTargetTableName)) {
                oneJoin_partTwo = joinPart2[0].replace(QueryBuilderConstants.alias, "").replace(
                    tempTargetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            } else {
                oneJoin_partTwo = joinPart2[0].replace(QueryBuilderConstants.alias, "").replace(
                    targetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            }
            oneJoin_partOne = getShortNameForJoin(joinPart1[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart1.length > 1) {
                String oneJoin_partOneOr = getShortNameForJoin(joinPart1[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                // The OR text is added inside the final brace pair. Since "=" binds tighter than
                // OR, the result reads "(a = b OR c = d)", with the alternative taken from the
                // domain side.
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOneOr + " " + "=" + " " + oneJoin_partTwo;
            }
        } else {
            // Plain pairs: getShortNameForJoin replaces each side's table name with its alias.
            oneJoin_partOne = getShortNameForJoin(joinPart1[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            // This takes the column part after the last dot, e.g. "T1.PROJECT_ID" gives
            // "PROJECT_ID". Without a dot, lastIndexOf returns -1, so the whole string is kept.
            String domainProperty = oneJoin_partOne.substring(oneJoin_partOne.lastIndexOf(QueryBuilderConstants.dot)+1, oneJoin_partOne.length());
            oneJoin_partTwo = getShortNameForJoin(joinPart2[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart1.length > 1) {
                String oneJoin_partOneOr = getShortNameForJoin(joinPart1[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOneOr + " " + "=" + " " + oneJoin_partTwo;
            }
            if (joinPart2.length > 1) {
                String oneJoin_partTwoOr = getShortNameForJoin(joinPart2[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwoOr;
            }
            //where the joined property exists in both the domain and the target table, an extra condition filters null/inequality
            IMetaType domainType = getMetaType(metamodelId + ":" + domainTableName, metamodelManager);
            IMetaType targetType = getMetaType(metamodelId + ":" + targetTableName, metamodelManager);
            if(domainType!=null && targetType!=null) {
                //need to verify if the properties exist in both table types
                String propertyId1 = domainType.getURI() + QueryBuilderConstants.dot + domainProperty;
                IMetaProperty prop1 = domainType.getProperty(propertyId1, null, true);
                String propertyId2 = targetType.getURI() + QueryBuilderConstants.dot + domainProperty;
                // The target table is only looked up when the domain table has the property,
                // because the extra condition needs both.
                IMetaProperty prop2 = prop1 != null ? targetType.getProperty(propertyId2, null, true) : null;
                if(prop1!=null && prop2!=null) {
                    //condition added as follows:
                    //join: (deleg1 = deleg2) --> (deleg1 <> deleg2 OR deleg1 IS NULL OR deleg2 IS NULL)
                    String cond1 = domainTableShortName + QueryBuilderConstants.dot +domainProperty +" <> "+targetTableShortName+QueryBuilderConstants.dot+domainProperty;
                    String cond2 = domainTableShortName + QueryBuilderConstants.dot +domainProperty +" IS NULL OR "+targetTableShortName+QueryBuilderConstants.dot+domainProperty+" IS NULL";
                    moreJoinConditions.add(QueryBuilderConstants.openBrace + cond1 +" OR "+cond2+ QueryBuilderConstants.closedBrace);   //"( cond1 OR cond2 )"
                }
            }

            //unless soft deleted records are visible, the join excludes soft deleted records of the joined table
            if(!AppConfiguration.getInstance( ).softDeleteRecordsAreVisible( ) && metamodelId!=null && !metamodelId.contains("UTILITIES_")) {
                // The joined table is looked up under the UTILITIES_ metamodel; metamodel ids that
                // already contain UTILITIES_ skip this check.
                String qualifiedJoinedTable = "UTILITIES_"+metamodelId +":"+joinedTable;
                IMetaType joinedTableType = getMetaType(qualifiedJoinedTable, metamodelManager);
                if(joinedTableType!=null) {
                    String propertyId = qualifiedJoinedTable + QueryBuilderConstants.dot + "ISSOFTDELETED";
                    // Property ids are looked up with "/" in place of ":", as in getMetaProperty.
                    IMetaProperty softDeleteProp = joinedTableType.getProperty(propertyId.replace(":", "/"), null, true);
                    if(softDeleteProp!=null) {
                        //metamodel contains soft delete property. add a condition excluding soft deleted records
                        oneJoin_part3 = joinedTableShortName +QueryBuilderConstants.dot+ "ISSOFTDELETED" + " = 0";
                    }
                }
            }

        }
        // An example result is "(T1.A = T2.B) AND T2.ISSOFTDELETED = 0". Conditions collected in
        // moreJoinConditions are not part of this string; the caller receives them separately.
        String joinResult = QueryBuilderConstants.openBrace + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwo + QueryBuilderConstants.closedBrace;
        if(oneJoin_part3 != null){
            joinResult = joinResult + " " + QueryBuilderConstants.AND + " "+ oneJoin_part3;
        }
        //an additional match condition, when given, is appended as an equality
        if (joins.length == 4 && joins[2] != null && joins[3] != null) {
            String oneJoin_part4 = getShortNameForJoin(joins[2], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            String oneJoin_part5 = getShortNameForJoin(joins[3], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            joinResult = joinResult + " " + QueryBuilderConstants.AND + " " + oneJoin_part4 + " " + "=" + " "
                + oneJoin_part5;
        }
        return joinResult;
    }

    /**
     * Each table name must match as a prefix including its dot, so "PROJECT." does not match
     * "PROJECTAREA.X". Tables are tried in argument order and the first prefix match wins.
     * String.replace then rewrites every occurrence of that prefix, not just the leading one. Text
     * matching no table is returned unchanged.
     */
    private String getShortNameForJoin(String fullName, String table1Name, String table1ShortName, String table2Name,
        String table2ShortName, String table3Name, String table3ShortName) {
        if (fullName.indexOf(table1Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table1Name+QueryBuilderConstants.dot, table1ShortName+QueryBuilderConstants.dot);
        } else if (fullName.indexOf(table2Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table2Name+QueryBuilderConstants.dot, table2ShortName+QueryBuilderConstants.dot);
        } else if (fullName.indexOf(table3Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table3Name+QueryBuilderConstants.dot, table3ShortName+QueryBuilderConstants.dot);
        } else {
            return fullName;
        }
    }

    /**
     * Returns the MetaProperty corresponding to the propertyId given under the metamodel domain.
     *
     * @param domain metamodel domain.
     * @param propertyId the metamodel propertyId to be retrieved.
     * @return IMetaProperty corresponding to the propertyId given under the metamodel domain.
     * @throws ModelHandleException when the metamodel is not retrieved properly.
     */
    @Override
    protected IMetaProperty getMetaProperty(String domain, String propertyId) throws ModelHandleException {
        return getMetaProperty(domain, propertyId, null);
    }
    /**
     * Returns the MetaProperty corresponding to the propertyId given under the metamodel domain.
     *
     * @param domain metamodel domain.
     * @param propertyId the metamodel propertyId to be retrieved.
     * @param propertyLabel property display name, used as a fallback when the propertyId is not found
     * @return IMetaProperty corresponding to the propertyId given under the metamodel domain.
     * @throws ModelHandleException when the metamodel is not retrieved properly.
     */
    protected IMetaProperty getMetaProperty(String domain, String propertyId, String propertyLabel)
        throws ModelHandleException {
        IMetaType metaType = getMetaType(domain, metamodelManager);
        if (metaType != null) {
            // An exact id match takes precedence. The label fallback is tried only when the id is
            // not found and a label was supplied.
            IMetaProperty property = metaType.getProperty(propertyId.replace(":", "/"), null, true);
            if (property == null && propertyLabel != null) {
                //fall back to an exact display name match, then to a display name that starts the label
                Iterator iterator = metaType.getAllProperties(null, true).iterator();
                while (iterator.hasNext()) {
                    IMetaProperty p = (IMetaProperty) iterator.next();
                    String name = p.getDisplayName(null);
                    if (name != null && propertyLabel.equals(name)) {
                        return p;
                    }
                }
                // A second full pass is needed so that an exact display name match anywhere beats
                // a prefix match. In this pass, the first property in iteration order whose
                // display name begins the label wins; for example, the label "Owner Name" matches
                // the display name "Owner".
                iterator = metaType.getAllProperties(null, true).iterator();
                while (iterator.hasNext()) {
                    IMetaProperty p = (IMetaProperty) iterator.next();
                    String name = p.getDisplayName(null);
                    if (name != null && propertyLabel.startsWith(name)) {
                        return p;
                    }
                }
                // Null is returned when neither an exact nor a prefix display name match exists.
                return null;
            }
            return property;
        }
        return null;
    }



    /**
     * Returns the IMetaproperty associated with the (domain : propertyId) values stored as properties of the given JsonNode.  Additionally looks up the
     * property, if present, based on the property's label if the reference property (with internal name) cannot be found
     * @param node JsonNode that contains the domain and propertyId and optional propertyLabel properties
     * @return IMetaProperty
     * @throws ModelHandleException
     */
    protected IMetaProperty getMetaProperty(JsonNode node) throws ModelHandleException{
        //get the domain, propertyId and propertyLabel from the JsonNode
        String tableId = node.get(QueryBuilderConstants.domain).textValue();
        // The domain and id fields must be present: Jackson's get returns null for a missing
        // field, and textValue would then throw. The label is optional.
        String propertyId = node.get(QueryBuilderConstants.id).textValue();
        String propertyLabel = JSONUtils.getString(node, QueryBuilderConstants.label);
        return getMetaProperty(tableId, propertyId, propertyLabel);
    }

    /**
     * Adds the empty space/spaces required for building the hierarchical SQL query
     *
     * @param sqlQuery original sql query.
     * @param space number of spaces to be added.
     */
    private void addSpaces(StringBuilder sqlQuery, int space) {
        for (int i = 0; i < space; i++) {
            sqlQuery.append(" ");
        }
    }

    /**
     * Get the SQL operator (filter combination function).
     *
     * @param booleanOperator the boolean operator.
     * @return the SQL operator.
     */
    private String getSqlOperation(String booleanOperator) {
        // Any other value, including null, AND_NOT or an unknown string, combines with AND.
        // Negation is not expressed here.
        String sqlOperator = "AND";
        if (QueryBuilderConstants.OR.equals(booleanOperator) || QueryBuilderConstants.OR_NOT.equals(booleanOperator)) {
            sqlOperator = "OR";
        }
        return sqlOperator;
    }

    /**
     * Adds the filter conditions to exclude the unassigned records in the report result set.
     *
     * @param filterStr the filter string
     * @param object object to be filtered out.
     * @param isInt is the object an integer number.
     * @param isNotUnassigned evaluate the inverse condition.
     */
    private void addUnassignedFilter(StringBuilder filterStr, String object, boolean isInt, boolean isNotUnassigned) {
        // The string form yields "(X='Info not available' OR X='Unassigned' OR X=' ' OR X IS
        // NULL)". The inverse form yields "(X <> 'Info not available' AND X <> 'Unassigned' AND X
        // <> ' ' AND X IS NOT NULL)". For integers only -1 and NULL are tested, e.g. "(X=-1 OR X
        // IS NULL)".
        filterStr.append(QueryBuilderConstants.openBrace).append(object);
        if (isNotUnassigned) {
            filterStr.append(" <> ");
        } else {
            filterStr.append("=");
        }
        if (isInt) {
            filterStr.append("-1");
        } else {
            filterStr.append("'Info not available'");
            if (isNotUnassigned) {
                filterStr.append(" AND " + object + " <> ");
            } else {
                filterStr.append(" OR " + object + "=");
            }
            filterStr.append("'Unassigned'");
            if (isNotUnassigned) {
                filterStr.append(" AND " + object + " <> ");
            } else {
                filterStr.append(" OR " + object + "=");
            }
            filterStr.append("' '");
        }
        if (isNotUnassigned) {
            filterStr.append(" AND " + object + " IS NOT NULL");
        } else {
            filterStr.append(" OR " + object + " IS NULL");
        }
        filterStr.append(QueryBuilderConstants.closedBrace);
    }

    /**
     * Adds unassigned-value filters on the DB id properties of a table to the implicit filters.
     *
     * @param metamodelId metamodel AUID.
     * @param tableName name of the table.
     * @param shortTableName table's short label in the query.
     * @param isNotUnassigned evaluate the inverse condition.
     * @param checkUtilities if not found, try th UTILITIES version also
     * @throws ModelHandleException if the metamodel conversion fails.
     */
    private void addUnassignedFilterToRequiredProperty(String metamodelId, String tableName, String shortTableName,
        boolean isNotUnassigned, boolean checkUtilities) throws ModelHandleException {
        // The UTILITIES_ variant is only tried when checkUtilities is set. If no type is found,
        // the error is logged and implicitFilters is left unchanged.
        IMetaType type = getMetaType(metamodelId+":"+tableName, metamodelManager);
        if (type == null){
            if (checkUtilities) {
                type = getMetaType("UTILITIES_"+metamodelId+":"+tableName, metamodelManager);
                if (type == null){
                    myLogger.error("Unable to get metamodeal type for [UTILITIES_" + metamodelId +":"+tableName + "].");
                    return;
                }
            }
            if (type == null){
                myLogger.error("Unable to get metamodeal type for [" + metamodelId +":"+tableName + "].");
                return;
            }
        }
        // Each non-date DB id column of the type gets an unassigned test, e.g. "(T2.ID=-1 OR T2.ID
        // IS NULL)", or the inverse form when isNotUnassigned is set.
        IMetaProperty[] requiredProps = type.getDbIDProperties();
        // The buffer is created on first use, so the first table's group gets no leading " AND\n".
        // Each later table's group is separated by " AND\n".
        if (implicitFilters == null){
            implicitFilters = new StringBuilder();
        } else{
            implicitFilters.append(" AND\n");
        }
        if (requiredProps != null){
            for(int i = 0; i < requiredProps.length; i++){
                IMetaProperty requiredProp = requiredProps[i];
                // Date-typed id properties get no unassigned filter.
                if (XSDTypeMap.isDateType( requiredProp.getTypeURI( ) ))
                    continue;
                if (i > 0) {
                    implicitFilters.append(" AND ");
                }

                // The column is the short table name plus the last dot-separated segment of the
                // property name, e.g. "T2." plus "ID".
                String requiredPropName = shortTableName+QueryBuilderConstants.dot+requiredProp.getName().substring(requiredProp.getName().lastIndexOf(QueryBuilderConstants.dot)+1);
                // This assumes the type URI starts with the XML Schema namespace. The substring is
                // the local type name, e.g. "...#int" gives "int", which is then looked up in the
                // numeric type set.
                boolean isInt = XSDTypeMap.NUMBER_DATA_TYPES.contains(requiredProp.getTypeURI().substring("http://www.w3.org/2001/XMLSchema#".length()));
                addUnassignedFilter(implicitFilters, requiredPropName, isInt, isNotUnassigned);
            }
        }
    }

    /**
     * Table info used while building the query: its alias, the tables joined to it, their ON
     * conditions, and the join type.
     */
    private static class TableQueryInfo {
        /**
         * Table name as used in SQL.
         */
        String tableName;
        /**
         * Label the user gave this instance. Together with the table name, it identifies the
         * instance for equalLabels.
         */
        String tableLabel;
        String metamodelId;
        /**
         * Alias in SQL. Several TableQueryInfo objects of one label can share it.
         */
        String shortTableName;
        /**
         * Join tables and ON conditions are kept in matching order. A path head has none, and
         * validateTablesForPaths sets both lists to null on a reversed path's new head.
         */
        List<TableCoreInfo> joinTables = new ArrayList<TableCoreInfo>(2);
        List<String> joinOnConditions = new ArrayList<String>(2);
        /**
         * Set by processPath and validateTablesForPaths, then overwritten by processTableJoins
         * with OPTIONAL or null.
         */
        JoinType joinType;

        /**
         * Representing the table info.
         *
         * @param tableLabel table label name.
         * @param tableName full table name with domain.
         * @param shortTableName short table name.
         * @param metamodelId containing metamodel domain AUID.
         */
        TableQueryInfo(String tableLabel, String tableName, String shortTableName, String metamodelId) {
            this.tableLabel = tableLabel;
            this.shortTableName = shortTableName;
            this.tableName = tableName;
            this.metamodelId = metamodelId;
        }

        /**
         * Gets the table's name.
         *
         * @return table's name.
         */
        String getTableName() {
            return tableName;
        }

        /**
         * Gets the table's label.
         *
         * @return table's label name.
         */
        String getTableLabel() {
            return tableLabel;
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return shortTableName;
        }

        /**
         * Gets the tables to be joined to this one.
         *
         * @return the joined tables.
         */
        List<TableCoreInfo> getJoinTables() {
            return joinTables;
        }

        /**
         * Adds a join table.
         *
         * @param joinTable joined table to be added.
         */
        void addJoinTable(TableCoreInfo joinTable) {
            joinTables.add(joinTable);
        }

        /**
         * Gets the join on condition strings.
         *
         * @return join on conditions
         */
        List<String> getJoinOnConditions() {
            return joinOnConditions;
        }

        /**
         * Adds to the join condition string
         * @param condition condition to be added.
         */
        void addJoinOnCondition(String condition) {
            joinOnConditions.add(condition);
        }

        /**
         * Appends text to an existing join condition.
         *
         * @param index index of the join condition.
         * @param condition text to be appended.
         */
        void addJoinOnCondition(int index, String condition) {
            // The text is appended in place, so the condition keeps its position in the list. The
            // index must already exist.
            String newCondition = joinOnConditions.get(index) + condition;
            joinOnConditions.remove(index);
            joinOnConditions.add(index, newCondition);
        }

        /**
         * Returns the join type to be used in this join.
         *
         * @return JoinType type of join.
         */
        JoinType getJoinType() {
            return joinType;
        }

        // setter for joinType
        void setJoinType(JoinType joinType) {
            this.joinType = joinType;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares the table name and label, the joined tables in order (by name and
            // short name only), and the join conditions in order as strings. The join type,
            // metamodel id and this table's short name are ignored.
            if (!(obj instanceof TableQueryInfo)) {
                return false;
            }

            TableQueryInfo rec = (TableQueryInfo) obj;
            boolean equalJoins = false;

            // The joins are comparable only when both sides have the same null-ness for each of
            // the two lists. Since the lists are created at construction, both are normally
            // non-null.
            if (((joinTables == null) && (rec.joinTables == null) || (joinTables != null) && (rec.joinTables != null))
                && ((joinOnConditions == null) && (rec.joinOnConditions == null)
                || (joinOnConditions != null) && (rec.joinOnConditions != null))) {
                equalJoins = true;
            }

            if (equalJoins) {
                if ((joinTables != null) && (rec.joinTables != null)) {
                    if (joinTables.size() != rec.joinTables.size()) {
                        return false;
                    }
                    for (int i=0; i<joinTables.size(); i++) {
                        if (!joinTables.get(i).tableName.equals(rec.joinTables.get(i).tableName)) {
                            return false;
                        }
                        if (!joinTables.get(i).shortTableName.equals(rec.joinTables.get(i).shortTableName)) {
                            return false;
                        }
                    }
                }
                if ((joinOnConditions != null) && (rec.joinOnConditions != null)) {
                    if (joinOnConditions.size() != rec.joinOnConditions.size()) {
                        return false;
                    }
                    for (int i=0; i<joinOnConditions.size(); i++) {
                        if (!joinOnConditions.get(i).equals(rec.joinOnConditions.get(i))) {
                            return false;
                        }
                    }
                }
            }
            if (equalJoins && this.equalLabels(rec)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The hash depends only on the label. This is consistent with equals, because equal
            // objects always have equal labels.
            return this.getTableLabel().hashCode()*13 +this.getTableLabel().hashCode();
        }

        /**
         * Compares table name and label with another table info.
         *
         * @param rec the table info to compare with
         * @return true if both name and label are equal
         */
        boolean equalLabels(TableQueryInfo rec) {
            if (getTableName().equals(rec.getTableName()) && getTableLabel().equals(rec.getTableLabel())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Lookup Table related information
     */
    private static class LookupTableQueryInfo {
        /**
         * Lookup table name, as used in SQL.
         */
        String lookupTableName;
        /**
         * Aliases of the two tables the lookup connects; matches accepts them in either order.
         */
        String joinedTableShortName1;
        String joinedTableShortName2;
        String lookupTableShortName;

        LookupTableQueryInfo(String lookupTableName, String joinedTableShortName1, String joinedTableShortName2, int index) {
            this.lookupTableName = lookupTableName;
            this.joinedTableShortName1 = joinedTableShortName1;
            this.joinedTableShortName2 = joinedTableShortName2;
            // The alias comes from the index, e.g. index 3 gives "LT3". Callers must pass distinct
            // indexes to keep the aliases unique.
            this.lookupTableShortName = new StringBuilder("LT").append(index).toString();
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return lookupTableShortName;
        }

        /**
         * The match is symmetric in the two joined short names, so a lookup between T1 and T2 is
         * reused for T2 and T1.
         */
        boolean matches(String lookupTableName, String joinedTableShortName1, String joinedTableShortName2) {
            if (this.lookupTableName.equals(lookupTableName) &&
                ((this.joinedTableShortName1.equals(joinedTableShortName1) && this.joinedTableShortName2.equals(joinedTableShortName2)) ||
                (this.joinedTableShortName1.equals(joinedTableShortName2) && this.joinedTableShortName2.equals(joinedTableShortName1)))) {
                return true;
            }
            return false;
        }
    }

    /**
     * This must run on a servlet thread, because the locale and the "metamodel" context attribute
     * come from the current request.
     */
    public static String getRuntimeQuery(QueryBean qry, UserAccountBean userAccount, Map<String, String[]> params) throws ModelHandleException, SPARQLRuntimeException {
        HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
        IMetaModelManager metamodel = (IMetaModelManager) request.getServletContext().getAttribute("metamodel");
        Locale locale = request.getLocale();

        // forRuntime is set, so custom expressions get the runtime wrapping.
        QueryBuilderParser_SQL parser = new QueryBuilderParser_SQL(qry.getEndpoint(), locale, true);
        String jsonStr = qry.getQueryBuilderOutput();
        // A one-element array serves as an out-parameter for the updated JSON, which is dropped
        // here.
        String[] updatedJsonString = new String[1];
        List<VariableBean> dataTypes = new ArrayList<VariableBean>();
        ReportFilterItems filters = new ReportFilterItems();
        // The request parameters become the runtime filter values, such as the ProjectIds list
        // that processProjectsFilter reads.
        filters.setRuntimeValues(params);

        return parser.fromJsonToSql(jsonStr, metamodel, userAccount, dataTypes, updatedJsonString, filters);
    }

    @Override
    protected NodeFilterType getNodeFilterType(JsonNode node) {
        String propertyId = node.get(QueryBuilderConstants.id).textValue();
        String propertyLabel = JSONUtils.getString(node, QueryBuilderConstants.label);
        try {
            if (node != null) {
                String tableId = node.get(QueryBuilderConstants.domain).textValue();
                // The type is looked up from the node's domain. A null type throws inside the try,
                // and the result is then Unknown.
                IMetaType metaType = getMetaType(tableId, metamodelManager);

                //If the property is the project name property from the JSON query, return Project filter type
                IMetaProperty projectNameProperty = metaType.getProjectNameProperty();
                // The project-name check runs before any property lookup, so that column is always
                // classed as Projects, even if it is also a user or enumeration property. The ID
                // match ignores case.
                if (projectNameProperty != null && projectNameProperty.getShortID().equalsIgnoreCase(propertyId)) {
                    return NodeFilterType.Projects;
                }

                IMetaProperty metaProperty = getMetaProperty(tableId, propertyId, propertyLabel);
                // A backward-compatible string property skips the Enumeration branch and is
                // classed as Text, whatever its XSD range.
                boolean isBackwardCompatibleStr = BackwardCompatibility_SQL.isBackwardCompatibleString(metaProperty, node);

                // User types take precedence over every check below; only the project-name match
                // comes before them.
                boolean isUserType = metaProperty.isOfUserType();
                if (isUserType) {
                    return NodeFilterType.User;
                }
                String propertyName = metaProperty.getColumn();
                // A column whose name ends with the URL suffix is classed as URI before its type
                // is read, so a string-typed URL column never becomes Text.
                if (propertyName.endsWith(QueryBuilderConstants.urlColumn)) {
                    return NodeFilterType.URI;
                } else if (metaProperty.isEnumerationProperty() && !isBackwardCompatibleStr) {
                    return NodeFilterType.Enumeration;
                }

                String range = metaProperty.getTypeURI();
                boolean isDate = (range.equals("http://www.w3.org/2001/XMLSchema#" + "date") || range.equals("http://www.w3.org/2001/XMLSchema#" + "dateTime"));
                if (range.equals("http://www.w3.org/2001/XMLSchema#" + "string") || range.equals("http://www.w3.org/2001/XMLSchema#" + "anyURI") || isBackwardCompatibleStr) {
                    return NodeFilterType.Text;
                } else if (isDate) {
                    return NodeFilterType.Date;
                } else if (range.equals("http://www.w3.org/2001/XMLSchema#" + "boolean")) {
                    return NodeFilterType.Boolean;
                } else if ("http://www.w3.org/2001/XMLSchema#".length() < range.length()) {
                    String range1 = range.substring("http://www.w3.org/2001/XMLSchema#".length());
                    if (XSDTypeMap.NUMBER_DATA_TYPES.contains(range1)) {
                        return NodeFilterType.Number;
                    }
                }
            }
        } catch (Exception e) {
        }
        // This is reached when no rule matches, and also when any lookup throws.
        return NodeFilterType.Unknown;
    }

    @Override
    protected String sanitizeValue(String value, SanitizeUtil.SanitizeValueType valueType) {
        // Values are escaped with the SQL rules rather than the base parser's.
        return SanitizeUtil.sanitizeSqlValue(value, valueType);
    }

}
