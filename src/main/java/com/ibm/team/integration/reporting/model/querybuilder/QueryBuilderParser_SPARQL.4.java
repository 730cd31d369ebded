package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

	// JSON key of a result column holding the drill down variable name
	private static String drillDownPropertyVariableName = "ddVariableName";

	// suffixes that identify custom column variables
	private static final String CUSTOM_COLUMN_SUFFIX = "_" + QueryBuilderConstants.custom;
	private static final String CUSTOM_COLUMN_MODIFIER_SUFFIX = "_" + QueryBuilderConstants.custom + "_CALC";

	private List<VariableBean> param_variables;

	// this class presents a group node in the path graph
	private class LogicalGroup extends Group {

		// true if all members combined via OR, false if combined via AND
		private boolean isOrGroup = false;

		// a list of members, each of which is either a Resource or a LogicalGroup
		private List<Group> members = new ArrayList<Group>();

		// a list of QueryStatements containing BIND expressions associated with this logical group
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

	// this class represents a column sort specification
	private static class SortInfo {
		String variableName;
		String sortType;
		String columnLabel;

		// If non-null list of column variables that should be concatenated with this variable on that property
		List<String> combineWithColumnNames;

		public SortInfo(String variableName, String sortType, String columnLabel) {
			this.variableName = variableName;
			this.sortType = sortType;
			this.columnLabel = columnLabel;
		}

		private String getCombinedColumnExpression() {
			if (combineWithColumnNames == null || combineWithColumnNames.isEmpty())
				return null;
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
			// unbound values are replaced by an empty string
			sb.append("COALESCE(str(").append(columnName).append("), '')");
			return sb.toString();
		}
	}

	/*
	 * Result columns are query graph nodes intended to be returned to the caller of the query.
	 * Each result column refers to the values of the graph by a property of some resource on the path, or, with
	 * the modifier COUNT, it returns the list of distinct resources instead.
	 *
	 * At this point, the path has been parsed and the pathGroup has been initialized and is ready to use.
	 * This method extracts the result columns from the JSON and associates them with the bound variables
	 * of the rootPathGroup.
	 */
	private void processResultColumns(JsonNode allColumnsNode, LogicalGroup rootPathGroup, SelectStatement mainSelect,
			UserAccountBean user, boolean manualEdit) throws ModelHandleException {
		// remove "hide" columns
		List<JsonNode> columnsNode = new ArrayList<JsonNode>();
		for (int i = 0; i < allColumnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode) allColumnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode == null)
				continue;

			if (columnNode.get(QueryBuilderConstants.hide) != null)
				continue;

			columnsNode.add(allColumnsNode.get(i));
		}

		// process order demand in defined result columns
		List<Integer> sortOrder_Numbers = new ArrayList<Integer>();

		List<ModifierSelectStatement> modifierSubqueries = new ArrayList<ModifierSelectStatement>();
		boolean isMetric = rootPathGroup.containsMetricResource();
		boolean isOr = rootPathGroup.isOrGroup();
		boolean hasVersionSkewColumns = false;

		// For "OR" path segments we place the resource content into a union so that either the left
		// or the right path can match (but of course not both).
		UnionStatement union = null;
		if (isOr) {
			union = new UnionStatement();
		}

		// variable names used on group by xyz
		Set<String> modifierColumns = new HashSet<String>();

		// Convenience class to retrieve property information per column.
		class Property extends QueryBuilderParser.Property {
			// the user selection in the query builder UI:
			String propertyId; // a property from the resource metadata
			String domainId; // identifies the resource of interest
			String domainLabel; // a human friendly name for the option of interest

			// the extracted metadata for the selected entity and property of interest
			String resourceConceptUri;
			IMetaProperty metaProperty = null;
			IMetaType metaType = null;

			// the resources found for this property
			List<Resource> resources = null;

			// a column to count distinct versions of specified resources (jrs:versionSkew)
			boolean isVersionSkewColumn = false;
		}

		// Retrieve the lexical information from each column (this is not the metamodel information!) and store
		// it in the 'Property' objects for later processing. By doing this in a separate step we guarantee that
		// the union, if required, is full populated with needed resources before we create modifier subqueries
		HashMap<ObjectNode, ArrayList<Property>> columnProperties = new HashMap<ObjectNode, ArrayList<Property>>(
				columnsNode.size());
		for (int i = 0; i < columnsNode.size(); i++) {
			ObjectNode columnNode = (ObjectNode) columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode == null)
				continue;

			// check for a custom expression column
			JsonNode node = columnNode.get(QueryBuilderConstants.isCustom);
			boolean isCustomExpression = (node != null) ? node.booleanValue() : false;

			// remember the column number
			columnNode.put(QueryBuilderConstants.columnNumber, i);

			// To support custom expressions in result columns, we now allow multiple properties per column.
			// So when handling property extraction we need to accommodate this. In the case of a non-custom
			// column, we rely on the node naming conventions to create a single entry in the list. In the
			// case of a custom node, we iterate over the list of variables supported by the expression, and
			// create one property entry per item.
			ArrayList<Property> properties = new ArrayList<Property>();
			columnProperties.put(columnNode, properties);

			// temporary list of resources
			List<Resource> allResources = new ArrayList<Resource>();
			if (isCustomExpression) {
				JsonNode allVariables = columnNode.get(QueryBuilderConstants.variables);
				if (allVariables != null) {

					for (int j = 0; j < allVariables.size(); j++) {
						ObjectNode varNode = (ObjectNode) allVariables.get(j);

						// process each property individually
						Property property = new Property();
						properties.add(property);

						property.variableName = varNode.get(QueryBuilderConstants.varName).textValue();
						property.propertyId = varNode.get(QueryBuilderConstants.id).textValue();
						property.domainId = varNode.get(QueryBuilderConstants.domain).textValue();
						property.domainLabel = varNode.get(QueryBuilderConstants.domainLabel).textValue();

						// find or create the attached resource. The 'findResource' method ensures
						// that the resource is added into the graph specified by 'rootPathGroup' as
						// a side-effect :-)
						allResources.addAll(rootPathGroup.findResource(property.domainId, property.domainLabel));
					}
				}
			} else {
				Property property = new Property();
				properties.add(property);

				property.propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
				property.domainId = columnNode.get(QueryBuilderConstants.domain).textValue();
				property.domainLabel = columnNode.get(QueryBuilderConstants.domainLabel).textValue();

				// find or create the attached resource. The 'findResource' method ensures
				// that the resource is added into the graph specified by 'rootPathGroup' as
				// a side-effect :-)
				allResources.addAll(rootPathGroup.findResource(property.domainId, property.domainLabel));
			}

			// What modifier is applied, if any?
			String modifier = (columnNode.get(QueryBuilderConstants.modifier) != null) ? columnNode.get(
					QueryBuilderConstants.modifier).textValue().trim() : null;

			if (modifier != null && modifier.length() > 0) {
				// create a subquery for the modifier join group of attached graph pattern
				ModifierSelectStatement modifierSubquery = new ModifierSelectStatement(allResources);
				modifierSubqueries.add(modifierSubquery);

				// Is it a UNION case?
				if (union == null)
					mainSelect.add(modifierSubquery);
				else {
					union.add(modifierSubquery);
				}

				// group by join group for all properties including modifier
				String propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
				modifierColumns.add(properties.get(0).domainLabel + properties.get(0).domainId + propertyId);
			}

			// remember whether any version skew column exists
			String propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
			if ("jrs:versionSkew".equals(propertyId)) {
				hasVersionSkewColumns = true;
			}

			// order demand in defined result columns
			if (columnNode.get(QueryBuilderConstants.sortType) != null) {
				String sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();

				int order = 0;
				boolean okNumber = false;
				if (columnNode.get(QueryBuilderConstants.sortOrder) != null) {
					try {
						order = Integer.parseInt(columnNode.get(QueryBuilderConstants.sortOrder).textValue());
						okNumber = true;
					} catch (NumberFormatException e) {
						// Ignore
					}
				} else {
					// if no sort order is specified, a sort type alone counts with order 0
					if (sortType != null && sortType.length() > 0) {
						okNumber = true;
					}
				}

				if (okNumber) {
					sortOrder_Numbers.add(order);
				}
			}
		}

		if (union != null && !union.isEmpty()) {
			mainSelect.add(union);
		}

		// sort the requested order numbers ascending
		if (sortOrder_Numbers.size() > 1) {
			Collections.sort(sortOrder_Numbers, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o1.intValue() > o2.intValue() ? 1 : o1 == o2 ? 0 : -1;
				}
			});
		}

		// add select variables for each column
		SortInfo[] sortList = null;
		if (sortOrder_Numbers.size() > 0) {
			sortList = new SortInfo[sortOrder_Numbers.size()];
		}
		int nextModifierSubquery = 0;
		Set<String> modifierVariables = new HashSet<String>();
		String prevColumnLabel = null;
		SortInfo lastSortInfo = null;
		for (int columnIndex = 0; columnIndex < columnsNode.size(); columnIndex++) {
			ObjectNode columnNode = (ObjectNode) columnsNode.get(columnIndex).get(QueryBuilderConstants.resultColumn);
			if (columnNode == null)
				// should never happen, since we caught this before
				continue;

			// Check if this is a custom expression column
			JsonNode node = columnNode.get(QueryBuilderConstants.isCustom);
			boolean isCustomExpression = (node != null) ? node.booleanValue() : false;

			// Retrieve the list of properties associated with this column. In the case of a non-custom expression
			// column, this list will contain a single entry to retain JSON binding compatibility with older query
			// implementations. In the case of a custom expression column, there will be one entry per variable
			// in the list.
			ArrayList<Property> properties = columnProperties.get(columnNode);

			if (!isCustomExpression) {
				// is it a special case?
				boolean handleSpecialCase = false;
				// is it a column about custom data?
				if (!properties.get(0).propertyId.equals(QueryBuilderConstants.CustomColumnId)
						&& !QueryBuilderConstants.CustomDomain.equals(properties.get(0).domainId) && !manualEdit) {
					// some properties aren't given by the metamodel
					properties.get(0).metaProperty = getMetaProperty(properties.get(0).domainId,
							properties.get(0).propertyId);
					if (properties.get(0).metaProperty == null)
						handleSpecialCase = true;
				} else {
					handleSpecialCase = true;
				}

				if (handleSpecialCase) {
					// in this case the SPARQL query has some dynamic variables as result which are
					// attached to a property.
					JsonNode variableNameObj = columnNode.get(QueryBuilderConstants.variableName);
					if (variableNameObj == null) {
						// no variable -> no column data
						continue;
					}

					String variableName = variableNameObj.textValue();
					// the given column label is our variable label
					String columnLabel = JSONUtils.getString(columnNode, QueryBuilderConstants.customLabel);
					// the result value type
					String variableType = columnNode.get(QueryBuilderConstants.variableType).textValue();
					// without a label the variable name is used
					if (columnLabel == null || columnLabel.length() == 0) {
						columnLabel = variableName;
					}
					param_variables.add(new VariableBean(variableName, variableType, columnLabel, columnIndex));
					continue;
				}
			}

			// Remove a trailing "[...]" addition from the domain label of each property.
			for (Property property : properties) {
				property.metaType = getMetaType(property.domainId, metamodelManager);
				int ind = property.domainLabel.lastIndexOf("[");
				if (ind > 0)
					property.domainLabel = property.domainLabel.substring(0, ind - 1);
			}

			// if the column is defined as successor of a previous one with the same label
			// we prevent sorting, since the combined variable takes the sorting demand
			boolean sameLabelAsPrevious = false;

			String columnLabel = null;
			if (columnNode.get(QueryBuilderConstants.customLabel) != null) {
				columnLabel = columnNode.get(QueryBuilderConstants.customLabel).textValue();
				if (columnLabel != null && columnLabel.length() > 0) {
					if (columnLabel.equals(prevColumnLabel)) {
						sameLabelAsPrevious = true;
					}
				}
				prevColumnLabel = columnLabel;
			}

			// Retrieve the resources that we will use for queries.
			for (Property property : properties) {
				property.resources = rootPathGroup.findResource(property.domainId, property.domainLabel);
				if (property.resources == null || property.resources.size() == 0) {
					throw new ModelHandleException(
							"SaveQueryBuilder_IrrelvantResultColumn", new String[] {columnLabel, property.domainLabel});
				}
				property.resourceConceptUri = property.resources.get(0).getConceptUriVariable();
				property.isVersionSkewColumn = "jrs:versionSkew".equals(property.propertyId);

			}

			String modifier = null;
			ModifierSelectStatement modifierSubquery = null;

			modifier = (columnNode.get(QueryBuilderConstants.modifier) != null) ? columnNode.get(
					QueryBuilderConstants.modifier).textValue().trim() : null;

			if (modifier != null && modifier.length() == 0)
				modifier = null;

			// a modifier column uses its own subquery
			if (modifier != null) {
				modifierSubquery = modifierSubqueries.get(nextModifierSubquery++);

				sameLabelAsPrevious = false; // a modifier column requires its own new sorting
				prevColumnLabel = null; // a modifier column breaks the chain
			}

			////////////////////////////////////////////////////////////////////
			// create and add filter conditions if any
			////////////////////////////////////////////////////////////////////

			boolean isOptional = (modifier == null);

			// optional column name or already created name by javaScript
			String existingVariableName = null;
			JsonNode columnVariableNode = columnNode.get(QueryBuilderConstants.variableName);
			if (columnVariableNode != null) {
				if (columnVariableNode.textValue().length() > 0)
					existingVariableName = '?' + columnVariableNode.textValue();
			}

			// compatibility: a "?title..." variable refers to the title of the URL resource
			if (existingVariableName != null) {
				if (existingVariableName.startsWith("?title") && existingVariableName.length() > 6)
					existingVariableName = "?URL" + existingVariableName.substring(6) + "_title";
			}

			// optional drill down property variable name
			String ddPropertyVariable = null;
			JsonNode ddColumnVariable = columnNode.get(drillDownPropertyVariableName);
			if (ddColumnVariable != null && ddColumnVariable.textValue().length() > 0) {
				ddPropertyVariable = '?' + ddColumnVariable.textValue();
			} else if (modifierSubqueries.size() == 0 && existingVariableName != null) {
				// compatibility: use an existing modifier variable name as ddVariableName when there is no modifier
				// column
				node = columnNode.get(QueryBuilderConstants.drillDownModifier);
				if (node != null) {
					String drilldownModifier = node.textValue();
					if (!drilldownModifier.isEmpty()) {
						for (String modifierVariableSuffix : modifierVariableSuffixes) {
							if (existingVariableName.indexOf(modifierVariableSuffix) > 0) {
								ddPropertyVariable = existingVariableName;
								break;
							}
						}
					}
				}
			}
			if (ddPropertyVariable != null) {
				// store the drill down variable name in the column
				columnNode.put(drillDownPropertyVariableName, ddPropertyVariable.substring(1));
			}

			// modifier for count with filter is handled later, but takes into account only the valid resources,
			// which have the right property value in the OPTIONAL column select 
			String modifierFilterExpression = null;

			JsonNode dateFilter = columnNode.get(QueryBuilderConstants.filterRelativeDateOp);

			// If the user requests a date range filter, we always add that filter to this column. If the
			// user *also* specifies a filter along with one or more values, we add those values as well.
			boolean hasDateFilter = dateFilter != null && dateFilter.textValue().length() > 0;
			JsonNode values = columnNode.get(QueryBuilderConstants.filterValue);
			boolean hasValuesFilter = values != null && values.size() > 0
					&& (values.size() > 1 || !values.get(0).isNull()); // must not be [null]
			boolean addColumnAsFilter = hasDateFilter || hasValuesFilter;

			// Apply filter calculations where needed.
			for (Property property : properties) {
				property.metaProperty = property.metaType.getPropertyForShortId(property.propertyId, null);

				if (property.propertyId.equals("xsd:anyURI")) {
					// no need to add a special filter or specific precondition -> the variable of the
					// resource itself is used
					property.propertyName = property.resources.get(0).getVariableName();
					if (ddPropertyVariable != null) {
						String bindDdPropertyVariable = MessageFormat.format("BIND({0} as {1})",
								property.resourceConceptUri, ddPropertyVariable);

						// For resources with drill down column variable name ... add a BIND statement to each
						// resource of the property alias
						for (Resource resource : property.resources)
							resource.addBindStatement(new QueryStatement(bindDdPropertyVariable));
					}
					continue;
				} else if (!addColumnAsFilter) {
					if (property.isVersionSkewColumn) {
						property.propertyName = property.resources.get(0).computePropertyVariable(property.propertyId);
					} else if (modifier == null
							&& modifierColumns.contains(property.domainLabel + property.domainId + property.propertyId)) {
						// if the modifier-subquery is already handled, we only need to take care
						// of the variable info for the select part
						property.propertyName = property.resources.get(0).computePropertyVariable(property.propertyId);
					} else {
						// enumeration properties of a custom modifier column are made optional
						isOptional = (isOptional)
								|| (modifier != null && modifier.equals(QueryBuilderConstants.custom) && property.metaProperty
										.isEnumerationProperty());
						property.propertyName = addGraphTripleForFilterOrColumn(property.resources, property.propertyId, null,
								isOptional, modifierSubquery, isOr);
					}
				} else {
					// handle filter condition and modifier precondition expression for the modifier subquery
					property.propertyName = addGraphTripleForFilterOrColumn(property.resources, property.propertyId, columnNode,
							true, modifierSubquery, isOr);

					if (modifierSubquery != null) {
						List<String> varValues = new ArrayList<String>();
						modifierFilterExpression = calculateFilterNodeExpression(columnNode, property.metaProperty,
								property.propertyName, property.resourceConceptUri, user, varValues);
					}
				}

				if (ddPropertyVariable != null) {
					String extractedValueVariable = property.propertyName;
					property.propertyName = property.resources.get(0).computePropertyVariable(property.propertyId);

					String bindDdPropertyVariable = MessageFormat.format("BIND({0} as {1})", extractedValueVariable,
							ddPropertyVariable);

					// For resources with drill down column variable name ... add a BIND statement to each
					// resource of the property alias
					for (Resource resource : property.resources)
						resource.addBindStatement(new QueryStatement(bindDdPropertyVariable));
				}
			}

			// What label will this column have in the final query output?
			if (columnLabel == null)
				columnLabel = properties.get(0).metaProperty.getDisplayName(null);

			String columnVariable = null;
			boolean asPercentage = false;
			if (modifier == null) {
				// Column without aggregation.

				if (isCustomExpression) {
					// column label and variable name come from custom expression
					String expression = buildCustomExpression(columnNode, properties);

					if (existingVariableName != null && !existingVariableName.contains(CUSTOM_COLUMN_MODIFIER_SUFFIX)
							&& (existingVariableName.contains(CUSTOM_COLUMN_SUFFIX)))
						columnVariable = existingVariableName;
					else {
						columnVariable = properties.get(0).propertyName + CUSTOM_COLUMN_SUFFIX;
					}

					// need to make sure that we do not have duplicate names (and are not already used)
					columnVariable = generateUniqueColumnVariable(modifierVariables, columnVariable);
					// remember this for later checks
					modifierVariables.add(columnVariable);

					String bindCustomExpression = MessageFormat.format("BIND({0} as {1})", expression, columnVariable);
					rootPathGroup.addBindStatement(new QueryStatement(bindCustomExpression));

					// need to add any required prefixes
					addCustomExpressionPrefixes();

					mainSelect.addSelectVariable(columnVariable);
				} else {
					columnVariable = (existingVariableName != null && ddPropertyVariable == null) ? existingVariableName
							: properties.get(0).propertyName;
					if (properties.get(0).isVersionSkewColumn) {
						String countVersions = MessageFormat.format("COUNT(DISTINCT COALESCE({0}, \"1\"))",
								properties.get(0).resources.get(0).getVersionUriVariable());
						mainSelect.addSelectVariable(MessageFormat.format("({0} AS {1})", countVersions,
								properties.get(0).propertyName));
					} else if (columnVariable.equals(properties.get(0).propertyName)) {
						mainSelect.addSelectVariable(columnVariable);
						if (hasVersionSkewColumns) {
							mainSelect.addGroupByVariable(columnVariable);
						}
					} else {
						mainSelect.addSelectVariable(MessageFormat.format("({0} AS {1})", properties.get(0).propertyName,
								columnVariable));
						// With a version skew column, the other columns are grouped by explicitly.
						if (hasVersionSkewColumns) {
							mainSelect.addGroupByVariable(columnVariable);
						}
					}
				}

				// add in modifier select area for group by expressions
				for (ModifierSelectStatement modifierSelect : modifierSubqueries) {

					String variable = (isCustomExpression) ? columnVariable : properties.get(0).propertyName;
					modifierSelect.addSelectVariable(variable);
					for (Property property : properties) {
						// date range resources are not referenced by the modifier subquery
						if (property.domainId.startsWith("metric_shapes:Date"))
							continue;

						modifierSelect.addModifierReferencedResources(property.resources);
					}

					// For the join between the inner and outer (modifier) clauses, we always need to
					// join on the variable name as selected. This can be a property name associated with
					// the resource URI in the main graph, or it can be an extended variable.
					modifierSelect.addGroupByVariable(variable);
				}
			} else {
				// Column with aggregation.

				if (isCustomExpression) {
					// column label and variable name come from custom expression
					if (existingVariableName != null && existingVariableName.contains(CUSTOM_COLUMN_MODIFIER_SUFFIX)) {
						columnVariable = existingVariableName;
					} else {
						columnVariable = properties.get(0).propertyName + CUSTOM_COLUMN_MODIFIER_SUFFIX;
					}
				} else {

					// check that the property type fits the given aggregation operator
					String range = properties.get(0).metaProperty.getTypeURI();
					boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date")
							|| range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
					String xsdType = range.startsWith("http://www.w3.org/2001/XMLSchema#")
							? range.substring("http://www.w3.org/2001/XMLSchema#".length()) : range;
					boolean isNumber = XSDTypeMap.NUMBER_DATA_TYPES.contains(xsdType);

					if (modifier.equalsIgnoreCase(QueryBuilderConstants.min)
							|| modifier.equalsIgnoreCase(QueryBuilderConstants.max)) {
						// only dates and numbers are allowed for MIN/MAX
						if (!isDate && !isNumber) {
							throw new ModelHandleException("SaveQueryBuilder_InvalidModifierMIN_MAX", new String[] {columnLabel});
						}
					} else if (modifier.equalsIgnoreCase(QueryBuilderConstants.avg)
							|| modifier.equalsIgnoreCase(QueryBuilderConstants.sum)) {

						if (!isNumber)
							throw new ModelHandleException("SaveQueryBuilder_InvalidModifierAVG_SUM", new String[] {columnLabel});
					}

					if (existingVariableName != null) {
						columnVariable = existingVariableName;
					} else {
						columnVariable = properties.get(0).propertyName + '_' + modifier;
					}
				}

				// We need to make sure that we do not have duplicate names (and are not already used)
				columnVariable = generateUniqueColumnVariable(modifierVariables, columnVariable);
				// Remember this for later checks
				modifierVariables.add(columnVariable);

				String modifierExpression = null;

				boolean filteredCount = modifier.equalsIgnoreCase(QueryBuilderConstants.count) && modifierFilterExpression != null;

				JsonNode asPercentageObj = columnNode.get(QueryBuilderConstants.asPercentage);
				asPercentage = asPercentageObj != null ? asPercentageObj.booleanValue() : false;

				if (!filteredCount) {
					// apply modifier (case insensitive)
					if (modifier.equalsIgnoreCase(QueryBuilderConstants.count)) {
						modifierExpression = MessageFormat.format("COUNT(DISTINCT {0})", properties.get(0).propertyName);
					} else {
						// Special case for custom expressions.
						if (QueryBuilderConstants.custom.equalsIgnoreCase(modifier)) {
							modifierExpression = buildCustomExpression(columnNode, properties);
							addCustomExpressionPrefixes();
						} else {
							modifierExpression = MessageFormat.format("{0}({1})", modifier, properties.get(0).propertyName);
						}
					}
				} else {
					// 1. Create a BIND statement to test filter condition and restrict it to the only resource we
					// need.
					String modifierFilterVar = columnVariable + "_filtered";
					modifierSubquery.add(new QueryStatement(MessageFormat.format(
							"BIND( IF({0}, {1}, ?ignoreResource) AS {2})", modifierFilterExpression,
							properties.get(0).resourceConceptUri, modifierFilterVar)), properties.get(0).resources.get(0));

					// 2. Count the distinct filtered resources
					modifierExpression = MessageFormat.format("COUNT(DISTINCT {0})", modifierFilterVar);
				}

				// For the percentage version, the value is divided by the count of all distinct resources
				if (asPercentage) {
					String totalCount = MessageFormat.format("COUNT(DISTINCT {0})", properties.get(0).resourceConceptUri);
					modifierExpression = MessageFormat.format("({0} / {1})", modifierExpression, totalCount);
				}

				// add to modifier select element its property as relation again via the resource variable
				String subquerySelectVariable = MessageFormat.format("({0} AS {1})", modifierExpression, columnVariable);
				modifierSubquery.addSelectVariable(subquerySelectVariable);

				// Don't forget to add this new variable to the right select statements.
				mainSelect.addSelectVariable(columnVariable);

				// For metric columns we now add a default value for this column in all other modifier statements.
				if (isMetric) {
					for (SelectStatement otherModifierSubquery : modifierSubqueries) {
						if (otherModifierSubquery.equals(modifierSubquery))
							continue;

						String placeholderSelect = MessageFormat.format("({0} AS {1})", Double.toString(-9999999),
								columnVariable);
						otherModifierSubquery.addSelectVariable(placeholderSelect);
					}
				}
			}

			// add the new defined column variable to the client call parameter and take the given column label from
			// metamodel
			String type = null;
			String httpTypeString = "xsd:anyURI";
			if (isCustomExpression) {
				type = JSONUtils.getString(columnNode, QueryBuilderConstants.variableType);
				if (type == null) {
					// probably old model
					type = "xsd:string";
				}
			} else if (QueryBuilderConstants.count.equals(modifier)) {
				type = "xsd:integer";
				// a count shown as percentage gets its own type
				if (asPercentage)
					type = "gw:percentage";
			} else if (properties.get(0).propertyName.endsWith("URL")) {
				type = httpTypeString;
			} else {
				type = properties.get(0).metaProperty.getTypeURI();
				// change XSD type to alias type in query
				if (type.indexOf("http://www.w3.org/2001/XMLSchema#") == 0)
					type = type.replace("http://www.w3.org/2001/XMLSchema#", "xsd:");
			}

			String metamodelId = properties.get(0).propertyId;
			if (type.equals(httpTypeString)) {
				metamodelId = getApplicationForCompactRendering(properties.get(0).metaType);
			}
			param_variables.add(new VariableBean(columnVariable.substring(1), type, columnLabel, columnIndex, metamodelId));

			// removed question mark for the variable name in the query builder response
			columnNode.put(QueryBuilderConstants.variableName, columnVariable.substring(1));
			// column variable type is needed for rendering in the browser via JS
			columnNode.put(QueryBuilderConstants.variableType, type);

			String sortType = null;
			if (columnNode.get(QueryBuilderConstants.sortType) != null) {
				sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();
			}

			if (sortType != null && !sameLabelAsPrevious) {
				int order = 0;
				boolean okNumber = false;
				if (columnNode.get(QueryBuilderConstants.sortOrder) != null) {
					try {
						order = Integer.parseInt(columnNode.get(QueryBuilderConstants.sortOrder).textValue());
						okNumber = true;
					} catch (NumberFormatException e) {
						// ignore
					}
				} else {
					if (sortType.length() > 0)
						okNumber = true;
				}

				// place the column at the position of its order number; equal numbers take the next free slot
				if (okNumber) {
					for (int j = 0; j < sortOrder_Numbers.size(); j++) {
						if (sortOrder_Numbers.get(j) == order) {
							int pos = j;
							while (sortList[pos] != null && pos < sortList.length)
								pos++;
							sortList[pos] = lastSortInfo = new SortInfo(columnVariable, sortType, columnLabel);
							break;
						}
					}
				}
			} else if (sameLabelAsPrevious) {
				if (lastSortInfo != null && columnLabel != null && columnLabel.equals(lastSortInfo.columnLabel)) {
					if (lastSortInfo.combineWithColumnNames == null)
						lastSortInfo.combineWithColumnNames = new ArrayList<String>();
					lastSortInfo.combineWithColumnNames.add(columnVariable);
				}
			}
		}

		if (sortList != null) {
			for (int i = 0; i < sortList.length; i++) {
				if (sortList[i] != null) {
					mainSelect.addOrderByVariable(sortList[i]);
				}
			}
		}
	}
}
