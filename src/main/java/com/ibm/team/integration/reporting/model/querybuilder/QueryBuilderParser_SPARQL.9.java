package com.ibm.team.integration.reporting.model.querybuilder;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

	/**
	 * Matches any string that contains a '#'.
	 */
	private static String REGEX_INVALID_PROPERTY_ID_CHARS = ".*[#].*";
	private Map<String, String> prefixes = new HashMap<String, String>();
	private FilterKind filterKind = null;
	private LogicalGroup rootPathGroup;
	private FilterGroup rootFilterGroup = null;

	/**
	 * A leaf of the filter tree. It holds the rendered expression and the values its variable may
	 * take, which are used by getVarValuesTables.
	 */
	private class FilterExpression extends FilterGroup {
		protected String variableName;
		protected String expression;
		protected List<String> varValues;

		public FilterExpression(String variableName, String expression, List<String> varValues) {
			super(false);
			this.variableName = variableName;
			this.expression = expression;
			this.varValues = varValues;
		}
		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(variableName)).append('(').append(varValues.size()).append(" values) = ")
					.append(expression).toString();
		}
	}

	@SuppressWarnings("serial")
	private static class VarValuesTable extends HashMap<String, Set<String>> {
		// just a HashMap
	}

	private class FilterGroup {
		protected List<FilterGroup> members = new ArrayList<FilterGroup>();
		protected boolean isOrOperator = false;
		private FilterGroup parentGroup = null;
		protected boolean isUnaryNot = false;

		public FilterGroup(boolean isOrOperator) {
			this.isOrOperator = isOrOperator;
		}
		public FilterGroup(boolean isOrOperator, boolean isUnaryNot) {
			this.isOrOperator = isOrOperator;
			this.isUnaryNot = isUnaryNot;
		}
		/**
		 * This is the only place parentGroup is set. A group never added stays a root, and only a
		 * root writes the FILTER ( ... ) wrapper.
		 */
		public void addMember(FilterGroup filterGroup) {
			members.add(filterGroup);
			filterGroup.parentGroup = this;
		}
		/**
		 * True if this group or any group above it is an OR group.
		 */
		public boolean inOrGroup() {
			if (isOrOperator) {
				return true;
			}
			if (parentGroup != null) {
				return parentGroup.inOrGroup();
			}
			return false;
		}
		public void appendStatements(StringBuilder query, int indent) {
			// The operator carries its own closing and opening parentheses, so members render as
			// (a) || (b) between the outer '(' and ')'.
			String groupOperator = (isOrOperator) ? ") || (" : ") && (";
			if (members.size() > 0) {
				if (parentGroup == null) {
					appendNewline(query, indent);
					query.append("FILTER (");
				}
				if (isUnaryNot) {
					query.append("!(");
				}
				// A root holding a single expression is written directly, as FILTER (expr),
				// without the extra bracketed block.
				if (parentGroup == null && (members.size() == 1 && members.get(0) instanceof FilterExpression)) {
					query.append(((FilterExpression)members.get(0)).expression);
				} else {
					indent += 2;
					appendNewline(query, indent);
					query.append('(');
					for (int i=0; i<members.size(); i++) {
						FilterGroup member = members.get(i);
						if (member instanceof FilterExpression) {
							appendNewline(query, indent+2);
							query.append(((FilterExpression)member).expression);
						} else {
							member.appendStatements(query, indent);
						}
						if (i+1 < members.size()) {
							appendNewline(query, indent);
							query.append(groupOperator);
						}
					}
					appendNewline(query, indent);
					query.append(')');
					indent -= 2;
				}
				if (isUnaryNot) {
					query.append(")");
				}
				if (parentGroup == null) {
					appendNewline(query, indent);
					query.append(")");
				}
			}
		}

		/**
		 * Returns null, not an empty list, when the group has no members. Otherwise it starts from
		 * one empty table.
		 */
		public List<VarValuesTable> getVarValuesTables() {
			List<VarValuesTable> outTables = null;
			if (members.size() > 0) {
				List<VarValuesTable> inTables = new ArrayList<VarValuesTable>();
				inTables.add(new VarValuesTable());
				outTables = addMembersToTables(inTables);
			}
			return outTables;
		}

		/**
		 * An AND group threads the same tables through every member, so each expression adds its
		 * values to every table. An OR group gives each member its own new tables built from the
		 * entries of the input tables, so each branch yields separate tables. For example, with
		 * one empty input table, OR(?a in {1}, ?b in {2}) gives {a:[1]} and {b:[2]}, while AND of
		 * the same gives {a:[1], b:[2]}.
		 */
		private List<VarValuesTable>  addMembersToTables(List<VarValuesTable> inTables) {
			List<VarValuesTable> outTables = new ArrayList<VarValuesTable>();
			List<VarValuesTable> useTables = new ArrayList<VarValuesTable>();
			if ( ! isOrOperator) {
				useTables.addAll(inTables);
			}
			for (FilterGroup member : members) {
				if (isOrOperator) {
					useTables.clear();
					for (VarValuesTable inTable : inTables) {
						VarValuesTable useTable = new VarValuesTable();
						useTable.putAll(inTable);
						useTables.add(useTable);
						outTables.add(useTable);
					}
				}
				if (member instanceof FilterExpression) {
					String variableName = ((FilterExpression)member).variableName;
					List<String> varValues = ((FilterExpression)member).varValues;
					for (VarValuesTable varValuesTable : useTables) {
						Set<String> existingValues = varValuesTable.get(variableName);
						if (existingValues == null) {
							varValuesTable.put(variableName, new HashSet<String>(varValues));
						} else {
							existingValues.addAll(varValues);
						}
					}
				} else {
					// A nested group's result replaces useTables for the following members. Under
					// an OR parent, only a nested OR group's returned tables are added here,
					// because line 137 has already collected the per-member copies.
					useTables = member.addMembersToTables(useTables);
					if (isOrOperator && member.isOrOperator) {
						outTables.addAll(useTables);
					}
				}
			}
			if ( ! isOrOperator) {
				outTables.addAll(useTables);
			}
			return outTables;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			String operator = (isOrOperator) ? " OR " : " AND ";
			if (isUnaryNot) {
				str.append("NOT (");
			}
			for (int i=0; i<members.size(); i++) {
				str.append('(').append(members.get(i)).append(')');
				if (i+1 < members.size()) {
					str.append(operator);
				}
			}
			if (isUnaryNot) {
				str.append(")");
			}
			return str.toString();
		}
	}

	private enum FilterKind {
		ONE_FILTER,
		AFTER_PROPERTY,
		USE_VALUES
	}

	private enum GraphInsertPosition {
		Start,
		AfterStart,
		Compute,
		Append
	}

	private abstract class Group {

		/**
		 * Retries run only when the previous attempt matched nothing. For example, "My%20Type" is
		 * tried as is, then as "MyType", then as "My_20Type". The domain label must always match
		 * exactly.
		 */
		public List<Resource> findResource(String domainId, String domainLabel) {
			List<Resource> resourceList = new ArrayList<Resource>();
			findResourceInGroup(this, domainId, domainLabel, resourceList);
			if (resourceList.isEmpty()) {
				findResourceInGroup(this, domainId.replace("%20", ""), domainLabel, resourceList);
			}
			if (resourceList.isEmpty()) {
				findResourceInGroup(this, domainId.replace("%20", "_20"), domainLabel, resourceList);
			}
			return resourceList;
		}

		private void findResourceInGroup(Group group, String domainId, String domainLabel, List<Resource> resourceList) {
			if (group instanceof ResourceGroup) {
				List<Resource> resources = ((ResourceGroup)group).getResources();
				for (Resource resource : resources) {
					if (domainId.equals(resource.getDomainId()) && domainLabel.equals(resource.getDomainLabel())) {
						resourceList.add(resource);
					}
				}
			} else if (group instanceof LogicalGroup) {
				List<Group> members = ((LogicalGroup)group).getMembers();
				for (Group member : members) {
					findResourceInGroup(member, domainId, domainLabel, resourceList);
				}
			}
		}

		/**
		 * Depth-first search that stops at the first MetricResource found.
		 */
		public boolean containsMetricResource()
		{
			return containsMetricResource(this);
		}

		private boolean containsMetricResource(Group group)
		{
			if (group instanceof ResourceGroup) {
				List<Resource> resources = ((ResourceGroup)group).getResources();
				for (Resource resource : resources) {
					if (resource instanceof MetricResource)
						return true;
				}
			} else if (group instanceof LogicalGroup) {
				List<Group> members = ((LogicalGroup)group).getMembers();
				for (Group member : members) {
					if (containsMetricResource(member))
						return true;
				}
			}
			return false;
		}

		public void addResourceProjectFiltering(Map<String, IProject> projectUris, ReportFilterItems dynamicFilters) {
			addResourceProjectFiltering(this, projectUris, dynamicFilters);
		}

		private void addResourceProjectFiltering(Group group, Map<String, IProject> projectUris, ReportFilterItems dynamicFilters) {
			if (group instanceof ResourceGroup) {
				List<Resource> resources = ((ResourceGroup)group).getResources();
				for (Resource resource : resources) {
					// skip resource types that are never associated with project areas
					if ( ! resource.getMetaType().isNeverAssociatedWithProjectAreas()) {
						resource.addProjectFilteringStatements(projectUris, dynamicFilters);
					}
				}
			} else if (group instanceof LogicalGroup) {
				List<Group> members = ((LogicalGroup)group).getMembers();
				for (Group member : members) {
					addResourceProjectFiltering(member, projectUris, dynamicFilters);
				}
			}
		}

		private void resetResourceAddGraphsToQuery(Group group) {
			if (group instanceof ResourceGroup) {
				List<Resource> resources = ((ResourceGroup)group).getResources();
				for (Resource resource : resources) {
					resource.addGraphStatementsToQuery = true;
				}
			} else if (group instanceof LogicalGroup) {
				List<Group> members = ((LogicalGroup)group).getMembers();
				for (Group member : members) {
					resetResourceAddGraphsToQuery(member);
				}
			}
		}

		public void appendStatements(StringBuilder query, int indent, List<Resource> specificResources) {
			// Every rendering first sets the flag to true on all resources in the tree.
			resetResourceAddGraphsToQuery(this);
			if (includeGroup(this, specificResources)) {
				appendGroupStatements(this, query, indent, specificResources);
			}
		}

		/**
		 * A null or empty specificResources includes every group. Otherwise a group is included
		 * only if it, or a group below it, holds one of those resources.
		 */
		private boolean includeGroup(Group group, List<Resource> specificResources) {
			boolean includeGroup = true;
			if (specificResources != null && specificResources.size() > 0) {
				includeGroup = false;
				if (group instanceof ResourceGroup) {
					List<Resource> resources = ((ResourceGroup)group).getResources();
					for (Resource resource : resources) {
						if (specificResources.contains(resource))
							return true;
					}
				} else if (group instanceof LogicalGroup) {
					List<Group> members = ((LogicalGroup)group).getMembers();
					for (Group member : members) {
						if (includeGroup(member, specificResources))
							return true;
					}
				}
			}
			return includeGroup;
		}

		private void appendGroupStatements(Group group, StringBuilder query, int indent, List<Resource> specificResources) {
			if (group instanceof ResourceGroup) {
				List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
				// Binds are gathered from getAllResources but written after the resources' own
				// statements. This keeps them behind the patterns whose variables they read.
				for (Resource resource : ((ResourceGroup)group).getAllResources()) {
					bindStatements.addAll(resource.getBindStatements());
				}
				for (Resource resource : ((ResourceGroup)group).getResources()) {
					resource.appendStatements(query, indent);
				}
				for (QueryStatement bindStatement : bindStatements) {
					bindStatement.appendStatement(query, indent);
				}
			} else if (group instanceof LogicalGroup) {
				List<Group> childGroups = new ArrayList<Group>();
				for (Group childGroup : ((LogicalGroup)group).getMembers()) {
					if (includeGroup(childGroup, specificResources)) {
						childGroups.add(childGroup);
					}
				}
				// An OR group with at most one included child is written inline, without braces or
				// UNION.
				boolean isOrGroup = ( ((LogicalGroup)group).isOrGroup() && childGroups.size() > 1 );
				int childNum = 0; 
				if (isOrGroup) {
					appendNewline(query, indent);
					query.append("{");
					indent += 2;
				}
				for (Group childGroup : childGroups) {
					childNum += 1;
					if (isOrGroup && childNum > 1) {
						// The UNION separator goes two columns left so it lines up with the
						// opening brace.
						appendNewline(query, indent-2);
						query.append("} UNION {");
					}
					appendGroupStatements(childGroup, query, indent, specificResources);
					if (isOrGroup) {
						// In a UNION, the group's binds are repeated inside every branch.
						// Otherwise they are written once after all children.
						for (QueryStatement bindStatement : ((LogicalGroup)group).getBindStatements()) {
							bindStatement.appendStatement(query, indent);
						}
					}
				}
				if ( ! isOrGroup) {
					for (QueryStatement bindStatement : ((LogicalGroup)group).getBindStatements()) {
						bindStatement.appendStatement(query, indent);
					}
				}
				if (isOrGroup) {
					indent -= 2;
					appendNewline(query, indent);
					query.append("}");
				}
			}
		}

		public String toString() {
			StringBuilder result = new StringBuilder();
			appendStatements(result, 0, null);
			return result.toString();
		}
	}

	private class LogicalGroup extends Group {
		private boolean isOrGroup = false;
		private List<Group> members = new ArrayList<Group>();
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();

		public LogicalGroup(boolean isOrGroup) {
			this.isOrGroup = isOrGroup;
		}

		public void addMember(Group member) {
			members.add(member);
		}
		public List<Group> getMembers() {
			return members;
		}
		public boolean isOrGroup() {
			return isOrGroup;
		}
		/**
		 * Null statements and statements equal in text and kind to one already held are ignored.
		 */
		public void addBindStatement(QueryStatement statement) {
			if (statement == null)
				return;
			if (bindStatements.contains(statement))
				return;
			bindStatements.add(statement);
		}
		public List<QueryStatement> getBindStatements() {
			return bindStatements;
		}
	}

	/**
	 * Metrics add no version statements and find their project area through the metric projectArea
	 * property.
	 */
	private class MetricResource extends Resource {
		public MetricResource(String domainId, String domainLabel, IMetaType metaType) {
			super(domainId, domainLabel, metaType);
		}
		/**
		 * Return query statement to extract the parent project area
		 */
		@Override
		protected QueryStatement getProjectExtractStatement(QueryElementKind projectExtractKind, String projectAreaVar) {
			// The project area is reached in two hops: concept, then the indirect property, then a
			// nested object, then the projectArea property. Returns null when either property
			// cannot be resolved.
			IMetaProperty projectProperty = getMetaType().getProperty("http://jazz.net/ns/lqe/metric#projectArea", null);
			if (projectProperty != null) {
				String indirectPropertyId = QueryBuilderParser_SPARQL.this.getIndirectPropertyId(getMetaType(), projectProperty);
				if (indirectPropertyId != null) {
					CompoundStatement statement = new CompoundStatement(projectExtractKind);
					String nestedObjectVar = computePropertyVariable(indirectPropertyId);
					statement.add(new RdfTriple(getConceptUriVariable(), indirectPropertyId, nestedObjectVar));
					statement.add(new RdfTriple(nestedObjectVar, projectProperty.getShortID(), projectAreaVar));
					return (QueryStatement)statement;
				}
			}
			return null;
		}
		@Override
		protected void addVersionStatements() {
			// no version statements for metrics
		}
	}

	private class ModifierSelectStatement extends SelectStatement {
		private List<Resource> modifierResources = null;
		private List<Resource> modifierRefResources = null;
		private Map<Resource, List<QueryStatement>> statementsByResource = new HashMap<Resource, List<QueryStatement>>();

		/**
		 * modifierRefResources stays null when there are no modifier resources. Then
		 * addModifierReferencedResources does nothing, and appendStatements gets null, so the
		 * whole path tree is written.
		 */
		public ModifierSelectStatement(List<Resource> resources) {
			super();
			this.modifierResources = resources;
			if (resources != null && resources.size() > 0) {
				this.modifierRefResources = new ArrayList<Resource>();
				this.modifierRefResources.addAll(resources);
			}
		}
		public void addModifierReferencedResources(List<Resource> resources) {
			if (this.modifierRefResources == null || resources == null) {
				return;
			}
			for (Resource resource : resources) {
				if ( ! this.modifierRefResources.contains(resource)) {
					this.modifierRefResources.add(resource);
				}
			}
		}
		/**
		 * Each statement is kept both per resource, for containsStatement and the temporary
		 * attachment, and in the flat statements list.
		 */
		public void add(QueryStatement statement, Resource resource) {
			List<QueryStatement> statementsList = statementsByResource.get(resource);
			if (statementsList == null) {
				statementsList = new ArrayList<QueryStatement>();
				statementsByResource.put(resource, statementsList);
			}
			statementsList.add(statement);
			statements.add(statement);
		}
		public boolean containsStatement(QueryStatement statement, Resource resource) {
			List<QueryStatement> statementsList = statementsByResource.get(resource);
			if (statementsList != null) {
				return statementsList.contains(statement);
			}
			return false;
		}
		@Override
		protected boolean isModifierSubquery() {
			// A modifier subquery needs at least one modifier resource and at least one statement.
			if (modifierResources == null || modifierResources.size() == 0 || statements.size() == 0)
				return false;
			return true;
		}
		@Override
		protected void appendResourceStatements(StringBuilder query, int indent) {
			if ( ! isModifierSubquery()) {
				// plain select of the referenced resources
				rootPathGroup.appendStatements(query, indent, modifierRefResources);
				// The root filter group is written here only in ONE_FILTER mode.
				if (filterKind == FilterKind.ONE_FILTER && rootFilterGroup != null) {
					rootFilterGroup.appendStatements(query, indent);
				}
			} else {
				// temporarily attach the statements added by modifiers to their resources
				for (Resource resource : modifierResources) {
					List<QueryStatement> statementsList = statementsByResource.get(resource);
					if (statementsList == null) {
						continue;
					}
					CompoundStatement modifierStatement = new CompoundStatement(QueryElementKind.Required);
					for (QueryStatement statement : statementsList) {
						modifierStatement.add(statement);
					}
					resource.setTempGraphStatement(modifierStatement);
				}
				rootPathGroup.appendStatements(query, indent, modifierRefResources);
				if (filterKind == FilterKind.ONE_FILTER && rootFilterGroup != null) {
					rootFilterGroup.appendStatements(query, indent);
				}
				// The temporary statements are cleared after rendering so later renderings of the
				// path tree do not include them.
				for (Resource resource : modifierResources) {
					resource.setTempGraphStatement(null);
				}
			}
		}
	}

	private enum QueryElementKind {
		Required,
		Optional,
		NotExists
	}

	/**
	 * QueryStatement holds statement text and whether it is required, optional or must not exist
	 */
	private class QueryStatement {
		private String statement;
		private QueryElementKind kind;

		public QueryStatement(String statement) {
			this(statement, QueryElementKind.Required);
		}
		public QueryStatement(String statement, QueryElementKind kind) {
			setStatement(statement);
			this.kind = kind;
		}
		public void setStatement(String statement) {
			this.statement = statement;
		}
		public QueryElementKind getStatementKind() {
			return this.kind;
		}
		protected void setStatementKind(QueryElementKind newKind) {
			kind = newKind;
		}
		/**
		 * Equality uses text and kind only. addBindStatement and containsStatement depend on this
		 * to detect duplicates.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof QueryStatement) {
				QueryStatement that = (QueryStatement)obj;
				if (this.statement.equals(that.statement) && this.kind == that.kind) {
					return true;
				} 
			}
			return false;
		}
		@Override
		public int hashCode() {
			return statement.hashCode() * 13 + kind.hashCode();
		}
		/**
		 * A Required statement is written bare. A NotExists statement becomes FILTER NOT EXISTS
		 * {s}. Any other kind becomes OPTIONAL {s}.
		 */
		public void appendStatement(StringBuilder query, int indent) {
			appendNewline(query, indent);
			if (kind == QueryElementKind.Required) {
				query.append(statement);
			} else if (kind == QueryElementKind.NotExists) {
				query.append("FILTER NOT EXISTS {")
						.append(statement)
						.append("}");
			} else {
				query.append("OPTIONAL {")
						.append(statement)
						.append("}");
			}
		}
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			appendStatement(result, 0);
			return result.toString();
		}
	}

	private class RdfTriple extends QueryStatement {
		String subject;
		String propertyId;
		String object;

		public RdfTriple(String subject, String propertyId, String object) {
			this(subject, propertyId, object, QueryElementKind.Required);
		}
		public RdfTriple(String subject, String propertyId, String object, QueryElementKind kind) {
			// The default text is "subject propertyId object." For example, "?x dc:title ?t."
			super(new StringBuilder(String.valueOf(subject)).append(' ').append(propertyId).append(' ').append(object).append('.').toString(), kind);
			this.subject = subject;
			this.propertyId = propertyId;
			this.object = object;
			// Only a non-empty prefix before the first colon is registered. An id with no colon,
			// or one starting with a colon, is left as written.
			int colonInd = propertyId.indexOf(":");
			if (colonInd > 0) {
				String prefix = propertyId.substring(0, colonInd);
				addPrefix(prefix);
				String postfix = propertyId.substring(colonInd + 1);
				// When the local part contains '#', the predicate is rewritten as a full IRI in
				// angle brackets. It joins the namespace held in prefixes for that prefix with the
				// local part. For example, "ex:a#b" becomes "<" + namespace + "a#b>".
				if (postfix.matches( REGEX_INVALID_PROPERTY_ID_CHARS )) {
					StringBuilder predicate = new StringBuilder(String.valueOf(prefixes.get(prefix))).append(postfix);
					setStatement(new StringBuilder(String.valueOf(subject)).append(" <").append(predicate).append("> ")
							.append(object).append('.').toString());
				}
			}
		}
	}
}
