package com.ibm.team.integration.reporting.model.querybuilder;

import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

	private enum QueryElementKind {
		Required,
		Optional,
		NotExists
	}

	private FilterKind filterKind = null;
	private Map<String,IProject> projectFilterUris = new HashMap<String,IProject>();
	private Map<String,QueryStatement> projectFilterValues = new HashMap<String,QueryStatement>();
	private ReportFilterItems param_dynamicFilters;
	private LogicalGroup rootPathGroup;
	private FilterGroup rootFilterGroup = null;
	
	private static enum FilterKind {
		ONE_FILTER,
		AFTER_PROPERTY,
		USE_VALUES
	}
	
	private class SelectStatement extends CompoundStatement {
		
		protected List<String> selectVariables;
		protected List<String> groupByVariables;
		protected List<SortInfo> orderByVariables;
		
		public SelectStatement() {
			super(QueryElementKind.Required);
			selectVariables = new ArrayList<String>();
			groupByVariables = new ArrayList<String>();
			orderByVariables = new ArrayList<>();
		}
		
		/**
		 * Variables keep their call order and duplicates are not removed.
		 */
		public void addSelectVariable(String... variableList) {
			for (String variable : variableList) {
				selectVariables.add(variable);
			}
		}
		
		public void addGroupByVariable(String... variableList) {
			for (String variable : variableList) {
				groupByVariables.add(variable);
			}
		}
		
		public void addOrderByVariable(SortInfo... variableList) {
			for (SortInfo variable : variableList) {
				orderByVariables.add(variable);
			}
		}
		
		public boolean containsStatement(QueryStatement statement) {
			return this.statements.contains(statement);
		}
		
		/**
		 * Without child statements (or for a modifier subquery) the body is built from the
		 * project filters, the resource path group and the root filter group; otherwise the
		 * child statements are written, nested selects wrapped in braces.
		 */
		@Override
		public void appendStatement(StringBuilder query, int indent) {
			
			appendNewline(query, indent);
			query.append("SELECT DISTINCT");
			indent += 2;
			for (String variable : this.selectVariables) {
				appendNewline(query, indent);
				query.append(variable);
			}
			indent -= 2;
			
			appendNewline(query, indent);
			query.append("WHERE{");
			indent += 2;
			
			if (this.statements.size() == 0 || isModifierSubquery()) {
				
				// With USE_VALUES the VALUES clause goes first in the body, before the project
				// filters and resource patterns.
				if (filterKind == QueryBuilderParser_SPARQL.FilterKind.USE_VALUES
						&& rootFilterGroup != null) {
					appendValuesClause(query, indent);
				}
				
				rootPathGroup.addResourceProjectFiltering(projectFilterUris, param_dynamicFilters);
				// HashMap iteration order is not defined, so these statements may appear in any
				// order.
				for (QueryStatement statement : projectFilterValues.values()) {
					statement.appendStatement(query, indent);
				}
				appendResourceStatements(query, indent);

				// ONE_FILTER writes the root filter group after all resource patterns;
				// AFTER_PROPERTY writes neither the VALUES clause nor the filter group here.
				if (filterKind == QueryBuilderParser_SPARQL.FilterKind.ONE_FILTER
						&& rootFilterGroup != null) {
					rootFilterGroup.appendStatements(query, indent);
				}
			}
			else {
				for (QueryStatement statement : this.statements) {
					// A nested SELECT must be wrapped in braces to be a valid subquery inside
					// WHERE.
					if (statement instanceof SelectStatement) {
						appendNewline(query, indent);
						query.append("{");
						indent += 2;
						
						statement.appendStatement(query, indent);
						
						indent -= 2;
						appendNewline(query, indent);
						query.append("}");
					}
					else {
						statement.appendStatement(query, indent);
					}
				}
			}
			// The indent is back at its starting value, so GROUP BY and ORDER BY line up with
			// SELECT.
			indent -= 2;
			appendNewline(query, indent);
			query.append("}");
			
			if (groupByVariables.size() > 0) {
				appendNewline(query, indent);
				query.append("GROUP BY");
				for (String variable : this.groupByVariables) {
					query.append(' ' + variable);
				}
			}
			
			if (orderByVariables.size() > 0) {
				appendNewline(query, indent);
				query.append("ORDER BY");
				for (SortInfo variable : this.orderByVariables) {
					String expression = variable.getCombinedColumnExpression();
					if (expression == null) expression = variable.variableName;
					// Gives e.g. ASC(?v), or for combined columns the CONCAT expression in the
					// sort type's braces.
					String sortExpression = variable.sortType + QueryBuilderConstants.openBrace + expression
							+ QueryBuilderConstants.closedBrace;
					query.append(' ' + sortExpression);
				}
			}
		}

		/**
		 * Subclasses return true so the body is built from the filters and path group even when
		 * child statements exist.
		 */
		protected boolean isModifierSubquery() {
			return false;
		}

		protected void appendResourceStatements(StringBuilder query, int indent) {
			rootPathGroup.appendStatements(query, indent, null);
		}
	}

	/**
	 * SERVICE <endpoint>
	 * {
	 *    ?anotherVariable ...
	 * }
	 */
	private class ServiceQuery extends CompoundStatement {
		
		private final String endpoint;

		public ServiceQuery(QueryElementKind kind, String endpoint) {
			super(kind);
			this.endpoint = endpoint;
		}

		@Override
		public void appendStatement(StringBuilder query, int indent) {
			appendNewline(query, indent);
			query.append("SERVICE <" + this.endpoint + ">");
			indent += 2;
			appendNewline(query, indent);
			query.append("{");
			for (QueryStatement statement : this.statements) {
				statement.appendStatement(query, indent);
			}
			indent -= 2;
			appendNewline(query, indent);
			query.append("}");
		}
	}
	
	private static class SortInfo {
		String variableName;
		String sortType;
		String columnLabel;
		List<String> combineWithColumnNames;
		
		public SortInfo(String variableName, String sortType, String columnLabel) {
			this.variableName = variableName;
			this.sortType = sortType;
			this.columnLabel = columnLabel;
		}
		
		private String getCombinedColumnExpression() {
			// Null tells the caller to sort on the plain variable name.
			if (combineWithColumnNames == null || combineWithColumnNames.isEmpty()) {
				return null;
			}
			
			// CONCAT(COALESCE(str(?v), ''),COALESCE(str(?v2), ''))
			
			StringBuffer sb = new StringBuffer("CONCAT(");
			sb.append(formatColumnValue(variableName));
			for (String columnName : combineWithColumnNames) {
				sb.append(',').append(formatColumnValue(columnName));
			}
			sb.append(')');
			return sb.toString();
		}
		
		private String formatColumnValue(String columnName) {
			StringBuffer sb = new StringBuffer();
			sb.append("COALESCE(str(").append(columnName).append("), '')");
			return sb.toString();
		}
	}
	
	private class UnionStatement extends CompoundStatement {
		
		public UnionStatement() {
			super(QueryElementKind.Required);
		}
		
		public UnionStatement(QueryElementKind statementKind) {
			super(statementKind);
		}
		
		@Override
		public void appendStatement(StringBuilder query, int indent) {
			// Required adds no wrapper, Optional becomes OPTIONAL { ... } and NotExists becomes
			// FILTER NOT EXISTS { ... }.
			QueryElementKind kind = getStatementKind();
			if (kind == QueryElementKind.Optional) {
				appendNewline(query, indent);
				query.append("OPTIONAL {");
				indent += 2;
			}
			else if (kind == QueryElementKind.NotExists) {
				appendNewline(query, indent);
				query.append("FILTER NOT EXISTS {");
				indent += 2;
			}
			int numSections = this.statements.size();
			// A single section needs no braces, and with no sections only the OPTIONAL or FILTER
			// NOT EXISTS wrapper, if any, is written.
			if (numSections > 1) {
				appendNewline(query, indent);
				query.append("{");
				indent += 2;
			}

			int count = 0;
			for (QueryStatement statement : statements) {
				statement.appendStatement(query, indent);
				count++;
				// The UNION separator is written at the outer brace's level and only between
				// sections, so three sections give "{ s1 } UNION { s2 } UNION { s3 }".
				if (count < numSections) {
					appendNewline(query, indent-2);
					query.append("} UNION {");
				}
			}
			if (numSections > 1) {
				indent -= 2;
				appendNewline(query, indent);
				query.append("}");
			}
			if (kind == QueryElementKind.Optional || kind == QueryElementKind.NotExists) {
				indent -= 2;
				appendNewline(query, indent);
				query.append("}");
			}
		}
		
	}
	
	private static class VarValuesTable extends HashMap<String, Set<String>> {
	}
}
