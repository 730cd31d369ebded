package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.jfs.app.ServletThreadContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

	private static String REGEX_INVALID_VAR_CHARS = "[#%:.！-｠￠-￦-]";
	
	private Map<String, List<String>> resourceLabels = new HashMap<String, List<String>>();

	private FilterGroup rootFilterGroup = null;

	/**
	 * Represents an AND- or OR- group of member groups, plus the bind statements that follow them.
	 */
	private class LogicalGroup extends Group {

		private boolean isOrGroup = false;
		private List<Group> members = new ArrayList<Group>();
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();

		public LogicalGroup(boolean isOrGroup) {
			super();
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
		 * Null and duplicate statements are ignored, so each bind is kept once, in insertion
		 * order.
		 */
		public void addBindStatement(QueryStatement statement) {
			if (statement == null) {
				return;
			}
			
			if (bindStatements.contains(statement)) {
				return;
			}

			bindStatements.add(statement);
		}

		public List<QueryStatement> getBindStatements() {
			return bindStatements;
		}
	}

	private enum QueryElementKind {
		Required,
		Optional,
		NotExists
	}

	private enum ReversibleLinkType {
		BIDIRECTIONAL,
		SRC_INCOMING,
		SRC_OUTGOING,
		REV_INCOMING,
		REV_OUTGOING
	}
	
	/**
	 * Maps a query variable to the set of values it may take in the VALUES clause.
	 */
	private static class VarValuesTable extends HashMap<String, Set<String>> {
	};

	private void appendValuesClause(StringBuilder query, int indent) {

		// rootFilterGroup must be set before this runs. The column order built here is also the
		// order used for every row, so columns and values stay aligned.
		List<VarValuesTable> varValuesTables = rootFilterGroup.getVarValuesTables();
		if (varValuesTables != null && varValuesTables.size() > 0) {
			// collect every variable used by any of the tables, in order of first appearance
			List<String> variables = new ArrayList<String>();
			for (VarValuesTable filterValues : varValuesTables) {
				for (String variable : filterValues.keySet()) {
					if (!variables.contains(variable)) {
						variables.add(variable);
					}
				}
			}
			List<String> valuesEntries = generateValuesClauseRows(variables, varValuesTables);

			appendNewline(query, indent);
			query.append("VALUES (");
			for (String variable : variables) {
				query.append(' ').append(variable);
			}
			query.append(" )");
			appendNewline(query, indent);
			query.append("{");
			indent += 2;
			for (String entry : valuesEntries) {
				appendNewline(query, indent);
				query.append(entry);
			}
			indent -= 2;
			appendNewline(query, indent);
			query.append("}");
		}
	}

	private List<String> generateValuesClauseRows(List<String> variables, List<VarValuesTable> varValuesTables) {

		List<String> valuesClauseRows = new ArrayList<String>();
		List<String> initialGroupEntry = new ArrayList<String>(1);
		initialGroupEntry.add("(");
		for (VarValuesTable varValuesTable : varValuesTables) {
			// Empty tables add no rows. If every table is empty, the VALUES header is still
			// written with an empty body.
			if (varValuesTable.size() > 0) {
				List<String> tableRows = processFilterValuesTable(variables, initialGroupEntry, varValuesTable);
				for (String entry : tableRows) {
					valuesClauseRows.add(entry + " )");
				}
			}
		}
		return valuesClauseRows;
	}

	/**
	 * Expands a values table into rows holding every combination of its variable values;
	 * variables missing from the table match any value (UNDEF).
	 */
	private List<String> processFilterValuesTable(List<String> variables, List<String> initialValues,
			VarValuesTable varValuesTable) {

		// Copies initialValues, so the shared seed list passed by the caller is never modified.
		List<String> valuesClauseRows = new ArrayList<String>(initialValues);
		Set<String> matchAnyValue = new HashSet<String>(1);
		matchAnyValue.add("UNDEF");
		for (String variable : variables) {
			Set<String> varValues = varValuesTable.get(variable);
			if (varValues == null) {
				varValues = matchAnyValue;
			}
			// Builds the cartesian product of all value sets. For variables (?a ?b ?c) and a table
			// {?a: {1, 2}, ?b: {x}}, this gives "( 1 x UNDEF" and "( 2 x UNDEF", and the caller
			// closes each row with " )". A variable mapped to an empty set yields no rows for the
			// whole table.
			List<String> updatedRows = new ArrayList<String>(valuesClauseRows.size() * varValues.size());
			for (String varValue : varValues) {
				for (String valuesEntry : valuesClauseRows) {
					updatedRows.add(valuesEntry + ' ' + varValue);
				}
			}
			valuesClauseRows = updatedRows;
		}
		return valuesClauseRows;
	}

	/**
	 * Finds the resource for the node's domain and label in the resource group (or, for an AND group,
	 * in the enclosing group), creating and registering a new one if none exists.
	 */
	private Resource getResourceInGroup(JsonNode node, String domainIdField, String domainLabelField,
			LogicalGroup group, ResourceGroup resGroup) throws ModelHandleException {

		Resource resource = null;
		// The domain id field must be present, or this throws NullPointerException. A missing
		// label field falls back to the type's name.
		String domainId = node.get(domainIdField).textValue();
		IMetaType metaType = getMetaType(domainId, metamodelManager);
		if (metaType == null) {
			throw new ModelHandleException("SaveQueryBuilder_MissingType", new String[]{domainId});
		}
		JsonNode labelNode = node.get(domainLabelField);
		String domainLabel = labelNode != null ? labelNode.textValue() : metaType.getName();

		List<Resource> resourceList = resGroup.findResource(domainId, domainLabel);
		// In an AND group, a resource already known to the enclosing group is reused and also
		// registered here, so later lookups in resGroup find it. OR-group members never share
		// resources this way.
		if (!group.isOrGroup && resourceList.size() == 0) {
			resourceList = group.findResource(domainId, domainLabel);
			if (resourceList.size() > 0) {
				resGroup.addResource(resourceList.get(0));
			}
		}
		if (resourceList != null && resourceList.size() >= 1) {
			resource = resourceList.get(0);
		}
		else {
			// Metric shapes get a MetricResource; every other kind gets a plain Resource.
			if (metaType.getMetaModelKind().equals(IMetaModel.MetaModelKind.LQE_MetricShape)) {
				resource = new MetricResource(domainId, domainLabel, metaType);
			}
			else {
				resource = new Resource(domainId, domainLabel, metaType);
			}
			resGroup.addResource(resource);
		}
		return resource;
	}

	/**
	 * Labels are numbered per domain id from 1, in first-seen order, and the same label always
	 * gets the same number. For "wi:Defect" with labels "A" then "B", this gives ?wi_Defect1 and
	 * ?wi_Defect2. A null label is not registered and gets no suffix.
	 */
	private String computeResourceVariable(String domainId, String domainLabel) {
		
		List<String> labels = null;
		int labelIndex = -1;
		if (domainLabel != null) {
			labels = resourceLabels.get(domainId);
			if (labels == null) {
				labels = new ArrayList<String>();
				resourceLabels.put(domainId, labels);
			}
			if (labels.contains(domainLabel)) {
				labelIndex = labels.indexOf(domainLabel);
			}
			else {
				labels.add(domainLabel);
				labelIndex = labels.size() - 1;
			}
		}
		
		StringBuilder result = new StringBuilder("?");
		// Characters matched by REGEX_INVALID_VAR_CHARS, including ':', '.', '#', '%' and '-',
		// become '_'.
		result.append(domainId.replaceAll(REGEX_INVALID_VAR_CHARS, "_"));
		if (domainLabel != null && labelIndex > -1) {
			result.append((labelIndex + 1));
		}
		return result.toString();
	}
	
	public static String getRuntimeQuery(QueryBean qry, UserAccountBean userAccount, Map<String, String[]> params) 
			throws ModelHandleException, SPARQLRuntimeException {
		
		// Needs a servlet request bound to the current thread, and a "metamodel" attribute on its
		// servlet context.
		HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
		IMetaModelManager metamodel = (IMetaModelManager) (request.getServletContext().getAttribute("metamodel"));
		Locale locale = request.getLocale();
		QueryBuilderParser_SPARQL parser = new QueryBuilderParser_SPARQL(qry.getEndpoint(), locale);
		
		String jsonStr = qry.getQueryBuilderOutput();
		String[] updatedJsonString = new String[1];
		List<VariableBean> dataTypes = new ArrayList<VariableBean>();
		ReportFilterItems filters = new ReportFilterItems();
		filters.setRuntimeValues(params);
		String runtimeQuery;
		// Manual queries return the stored string as is, and runtime filter values are not applied
		// to them. dataTypes and updatedJsonString only receive parser output, which is discarded
		// here.
		if (qry.isManual()) {
			runtimeQuery = qry.getQueryString();
		} else {
			runtimeQuery = parser.fromJsonToSparql(jsonStr, metamodel, userAccount, dataTypes, updatedJsonString, filters);
		}

		return runtimeQuery;
	}

	@Override
	protected QueryBuilderParser.NodeFilterType getNodeFilterType(JsonNode node) {

		String domainId = node.get(QueryBuilderConstants.domain).textValue();
		String propertyId = node.get(QueryBuilderConstants.id).textValue();
		try {
			IMetaType metaType = getMetaType(domainId, metamodelManager);
			IMetaProperty projectNameProperty = metaType.getProjectNameProperty();
			// The project-name property is matched case-insensitively and wins over all other
			// checks.
			if (projectNameProperty != null && projectNameProperty.getShortID().equalsIgnoreCase(propertyId)) {
				return QueryBuilderParser.NodeFilterType.Projects;
			}
			IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);
			if (metaProperty == null) {
				return QueryBuilderParser.NodeFilterType.Unknown;
			}
			String range = metaProperty.getTypeURI();
			// User and enumeration properties are classified before their range type is inspected.
			if (metaProperty.isOfUserType()) {
				return QueryBuilderParser.NodeFilterType.User;
			}
			if (metaProperty.isEnumerationProperty()) {
				return QueryBuilderParser.NodeFilterType.Enumeration;
			}
			boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date")
					|| range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
			if (range.equals("http://www.w3.org/2001/XMLSchema#string")) {
				return QueryBuilderParser.NodeFilterType.Text;
			}
			if (range.equals("http://www.w3.org/2001/XMLSchema#anyURI")) {
				return QueryBuilderParser.NodeFilterType.URI;
			}
			if (isDate) {
				return QueryBuilderParser.NodeFilterType.Date;
			}
			if (range.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
				return QueryBuilderParser.NodeFilterType.Boolean;
			}
			if (range.equals("http://www.w3.org/2001/XMLSchema#double")
					|| range.equals("http://www.w3.org/2001/XMLSchema#float")
					|| range.equals("http://www.w3.org/2001/XMLSchema#decimal")
					|| range.equals("http://www.w3.org/2001/XMLSchema#int")
					|| range.equals("http://www.w3.org/2001/XMLSchema#integer")
					|| range.equals("http://www.w3.org/2001/XMLSchema#long")
					|| range.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger")) {
				return QueryBuilderParser.NodeFilterType.Number;
			}
		} catch (Exception e) {
		}
		return QueryBuilderParser.NodeFilterType.Unknown;
	}

	/**
	 * A statement made of nested statements, emitted as a plain, OPTIONAL or FILTER NOT EXISTS block,
	 * followed by its bind statements.
	 */
	private class CompoundStatement extends QueryStatement {

		protected List<QueryStatement> statements = new ArrayList<QueryStatement>();
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();

		public CompoundStatement(QueryElementKind kind) {
			super(null, kind);
		}

		public void add(QueryStatement statement) {
			if (statement != null) {
				statements.add(statement);
			}
		}

		public boolean containsBindStatement(QueryStatement statement) {
			if (statement == null) {
				return false;
			}
			if (bindStatements.contains(statement)) {
				return true;
			}
			// Only Required blocks look into nested Required blocks. The exact class check means
			// subclasses of CompoundStatement are not searched.
			if (getStatementKind().equals(QueryElementKind.Required)) {
				// required blocks also expose the bind statements of their required sub-blocks
				for (QueryStatement s : statements) {
					if (s.getClass().equals(CompoundStatement.class)) {
						CompoundStatement compoundStatement = (CompoundStatement) s;
						if (compoundStatement.getStatementKind().equals(QueryElementKind.Required)
								&& compoundStatement.containsBindStatement(statement)) {
							return true;
						}
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * Skips a statement that is already bound here, on the resource, or inside any compound
		 * statement in the resource's graph, so each bind is emitted only once.
		 */
		public void addBindStatement(Resource resource, QueryStatement statement) {
			if (statement == null) {
				return;
			}
			if (bindStatements.contains(statement)) {
				return;
			}
			if (resource != null) {
				if (resource.getBindStatements().contains(statement)) {
					return;
				}
				List<QueryStatement> statements = resource.getGraphStatements(true);
				for (QueryStatement s : statements) {
					if (s.getClass().equals(CompoundStatement.class)) {
						CompoundStatement compoundStatement = (CompoundStatement) s;
						if (compoundStatement.containsBindStatement(statement)) {
							return;
						}
					}
				}
			}
			bindStatements.add(statement);
		}

		public boolean isEmpty() {
			return statements.isEmpty();
		}

		@Override
		public boolean equals(Object obj) {
			boolean isEqual = false;
			if (obj instanceof CompoundStatement) {
				CompoundStatement that = (CompoundStatement) obj;
				isEqual = getStatementKind() == that.getStatementKind() && statements.size() == that.statements.size()
						&& bindStatements.size() == that.bindStatements.size();
				for (int i = 0; isEqual && i < statements.size(); i++) {
					isEqual = statements.get(i).equals(that.statements.get(i));
				}
				for (int i = 0; isEqual && i < bindStatements.size(); i++) {
					isEqual = bindStatements.get(i).equals(that.bindStatements.get(i));
				}
			}
			return isEqual;
		}

		/**
		 * Uses only kind and size, which equal instances always share, so it stays consistent with
		 * equals.
		 */
		@Override
		public int hashCode() {
			return getStatementKind().hashCode() * 13 + statements.size();
		}

		@Override
		public void appendStatement(StringBuilder query, int indent) {
			QueryElementKind kind = getStatementKind();
			if (kind == QueryElementKind.Optional) {
				QueryBuilderParser_SPARQL.this.appendNewline(query, indent);
				query.append("OPTIONAL {");
				indent += 2;
			}
			else if (kind == QueryElementKind.NotExists) {
				QueryBuilderParser_SPARQL.this.appendNewline(query, indent);
				query.append("FILTER NOT EXISTS {");
				indent += 2;
			}
			for (QueryStatement statement : statements) {
				statement.appendStatement(query, indent);
			}
			if (kind == QueryElementKind.Optional || kind == QueryElementKind.NotExists) {
				indent -= 2;
				QueryBuilderParser_SPARQL.this.appendNewline(query, indent);
				query.append("}");
			}
			// Binds are written after the closing brace at the outer indent, so they sit outside
			// any OPTIONAL or FILTER NOT EXISTS block.
			for (QueryStatement statement : bindStatements) {
				statement.appendStatement(query, indent);
			}
		}
	}
	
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
			// varValues must not be null. A null variableName prints as "null".
			return new StringBuilder(String.valueOf(variableName))
				.append('(').append(varValues.size()).append(" values) = ")
				.append(expression)
				.toString();
		}
	}
}
