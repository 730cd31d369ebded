/*
 * Collects the dynamic filter items of one report and turns them into report parameters.
 * addFilterItem gives each item a unique runtime variable name, and computeCascading links User
 * and Enumeration filters to a same-domain project filter or to the limit-scope filter.
 * writeReportParameters reads column labels from the query builder output, drops column filters
 * whose columns are not visible, retitles the remaining filters and gathers their default values
 * into a gadget-defaults JSON object. writeParameterResources then writes RDF ReportParameter
 * resources parents-first and attaches the defaults. Runtime values stay null until
 * setRuntimeValues is called, and isBuilding reports that state.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Contains the list of dynamic query variables used in this report.
 *
 */
public class ReportFilterItems {

	/**
	 * Only these two types are project dependent, so computeCascading gives only these filters a
	 * project or limit-scope parent.
	 */
	private static List<QueryBuilderParser.NodeFilterType> projectDependentTypes = Arrays.asList(new QueryBuilderParser.NodeFilterType[] { QueryBuilderParser.NodeFilterType.User,
			QueryBuilderParser.NodeFilterType.Enumeration });
	/**
	 * Joins the hashed parts in getVariableName and also separates the numeric suffix that is
	 * added when names clash.
	 */
	private static String SEPARATOR = ".";

	/**
	 * One dynamic filter read from a query builder JSON node; runtimeVar is assigned later by
	 * addFilterItem, and addParentFilter keeps parent and dependent links in both directions.
	 */
	public static class _FilterItem {
		/**
		 * Appended to the report definition URI together with an index, e.g. index 2 gives
		 * "<uri>#reportparameter-2".
		 */
		public static final String REPORT_PARAMETER_FRAGMENT = "#reportparameter-";
		private String id = null;
		private String queryVar = null;
		private String domainKey = null;
		private String columnId = null;
		/**
		 * sortFilters orders ascending, so an item never given a sort order (-1) comes before
		 * items set to 0 or higher.
		 */
		private int sortOrder = -1;
		private String filterTitle;
		private String runtimeVar;
		private boolean isColumnFilter = false;
		private boolean locked = false;
		private boolean required = false;
		private QueryBuilderParser.NodeFilterType filterType = QueryBuilderParser.NodeFilterType.Unknown;
		/**
		 * Sets, so linking the same parent object twice records it once on each side.
		 */
		private HashSet<_FilterItem> parentFilters = new HashSet<_FilterItem>();
		private HashSet<_FilterItem> dependents = new HashSet<_FilterItem>();

		/**
		 * Default values that addToJson writes into the gadget defaults under runtimeVar.
		 */
		private ArrayList<String> values = new ArrayList<String>();

		public boolean isLocked() {
			return locked;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}

		public boolean isColumnFilter() {
			return isColumnFilter;
		}

		public void setColumnFilter(boolean flag) {
			this.isColumnFilter = flag;
		}

		// variable filter
		public boolean matchesPropertyOf(String propertyName) {
			// propertyName is a public field that this class never assigns, so an item matches
			// only after a caller sets it.
			if (this.propertyName == null) {
				return false;
			}
			return this.propertyName.equals(propertyName);
		}

		public String propertyName;

		/**
		 * A null node leaves every field at its default. domainKey joins the domain value and the
		 * filter domain label with QueryBuilderConstants.underscore; a missing domain value
		 * concatenates as the text "null".
		 */
		public _FilterItem(JsonNode node) {
			if (node != null) {

				// The returned array is indexed in the order the keys are passed, which the three
				// assignments below rely on.
				final String[] values = JSONUtils.getStrings(node, QueryBuilderConstants.id,
						QueryBuilderConstants.variableName, QueryBuilderConstants.domain);
				this.id = values[0];
				this.queryVar = values[1];
				this.filterTitle = extractTitle(node);
				this.locked = isLocked(node);
				this.required = isRequired(node);
				this.columnId = computeColumnId(node);
				this.domainKey = values[2] + QueryBuilderConstants.underscore + QueryBuilderParser.getFilterDomainLabel(node);
			}
		}

		public Resource writeParameterResource(ReportDefinitionBean report, int index) {
			Resource reportParam = createReportParameterResource(report, index);
			reportParam.addProperty(SparqlReporting.reportQueryVariable, getDynamicVarName())
					.addProperty(SparqlReporting.reportQueryVariableKind, SparqlReporting.stringTemplateKind)
					.addProperty(DCTerms.title, getTitle());
			// The required flag is written only when true, so a missing property means the
			// parameter is not required.
			if (isRequired())
				reportParam.addProperty(SparqlReporting.required, Boolean.toString(isRequired()));
			return reportParam;
		}

		public void setSortOrder(int i) {
			sortOrder = i;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public void addValue(String value) {
			values.add(value);
		}

		public void addValues(ArrayList<String> values) {

			this.values.addAll(values);
		}

		/**
		 * Array elements are added only when they are non-empty text; non-text elements have a
		 * null textValue and are skipped.
		 */
		public void addValues(JsonNode filterNode) {
			final JsonNode nodeObj = filterNode.get(QueryBuilderConstants.filterValue);
			if (nodeObj instanceof ArrayNode) {
				ArrayNode valuesNode = (ArrayNode) filterNode.get(QueryBuilderConstants.filterValue);
				if (valuesNode != null) {
					for (int v = 0; v < valuesNode.size(); v++) {
						final JsonNode valueNode = valuesNode.get(v);
						if (valueNode != null) {
							String text = valueNode.textValue();
							if (text != null && text.length() > 0) {
								this.addValue(valueNode.textValue());
							}
						}
					}
				}
			} else if (nodeObj instanceof TextNode) {
				TextNode textNode = (TextNode) nodeObj;
				// A single string is added as it is, even when empty, unlike the elements in the
				// array branch.
				this.addValue(textNode.textValue());
			}
		}

		public String getQueryVariable() {
			return queryVar;
		}

		public String getDynamicVarName() {
			return runtimeVar;
		}

		public String getId() {
			return id;
		}

		public String getDomainKey() {
			return domainKey;
		}

		public String getColumnId() {
			return columnId;
		}

		public void setDynamicVarName(String name) {
			runtimeVar = name;
		}

		public String getTitle() {
			return filterTitle;
		}

		public void setTitle(String title) {
			this.filterTitle = title;
		}

		public QueryBuilderParser.NodeFilterType getFilterType() {
			return filterType;
		}

		public void setFilterType(QueryBuilderParser.NodeFilterType filterType) {
			this.filterType = filterType;
		}

		/**
		 * The base item answers false; TextFilterItem overrides this to answer true.
		 */
		public boolean getVariableId() {
			return false;
		}

		public void addParentFilter(_FilterItem parent) {
			parentFilters.add(parent);
			// The back link makes the parent's hasChildren true, and writeReportParameters never
			// removes a filter that has children.
			parent.dependents.add(this);
		}

		public boolean hasChildren() {
			if (dependents.size() > 0) {
				return true;
			}
			return false;
		}

		public _FilterItem[] getParentFilters() {
			// Array order follows HashSet iteration, not the order in which parents were added.
			return parentFilters.toArray(new _FilterItem[] {});
		}

		public boolean hasParents() {
			if (parentFilters.size() > 0) {
				return true;
			}
			return false;

		}

		/**
		 * Example: values ["a","b"] with runtimeVar "v1" adds "v1": ["a","b"] to o.
		 */
		public void addToJson(JSONObject o) {
			final JSONArray list = new JSONArray();
			list.addAll(values);
			o.put(runtimeVar, list);
		}

		protected Resource createReportParameterResource(ReportDefinitionBean report, final int index) {
			final Resource reportDefinition = report.getReportDefinition();
			final String reportDefinitionUrl = reportDefinition.getURI();
			final Model reportModel = report.getReportDefinitionModel();
			// A report without a definition model yields null instead of a resource.
			if (reportModel == null) {
				return null;
			}
			final Resource reportParam = reportModel.createResource((reportDefinitionUrl + REPORT_PARAMETER_FRAGMENT + index));
			reportParam.addProperty(RDF.type, SparqlReporting.ReportParameter);
			return reportParam;
		}

		public static String extractTitle(JsonNode node) {
			final JsonNode labelNode = node.get(QueryBuilderConstants.filterLabel);
			if (labelNode == null) {
				// A missing label gives an empty title; a non-text label gives null.
				return "";
			}
			return labelNode.textValue();
		}

		/**
		 * Result columns are keyed with this same function in writeReportParameters, so a filter
		 * finds its column label when the id, domain and domain label agree. Example: "a", "b",
		 * "c" joined with "_" gives "a_b_c".
		 */
		public static String computeColumnId(JsonNode filterNode) {
			String[] values = JSONUtils.getStrings(filterNode, QueryBuilderConstants.id, QueryBuilderConstants.domain,
					QueryBuilderConstants.domainLabel);
			if (values[2] == null)
				values[2] = QueryBuilderParser.getFilterDomainLabel(filterNode);
			return StringUtils.join(values, "_");
		}

		public static boolean isLocked(JsonNode filterNode) {
			final JsonNode lockedNode = filterNode.get(QueryBuilderConstants.filterLocked);
			if (lockedNode == null) {
				return false;
			}
			final String value = lockedNode.textValue();

			if (value == null) {
				return false;
			}
			// Only a text value that parses as true locks the filter; a JSON boolean has a null
			// textValue and so counts as unlocked.
			return Boolean.parseBoolean(value);
		}

		public static boolean isRequired(JsonNode filterNode) {
			final JsonNode requiredNode = filterNode.get(QueryBuilderConstants.filterRequired);
			if (requiredNode == null) {
				return false;
			}
			final String value = requiredNode.textValue();

			if (value == null) {
				return false;
			}
			// Same rule as isLocked: a JSON boolean true is read as not required, because only
			// text values are parsed.
			return Boolean.parseBoolean(value);
		}

		public static boolean isNodeType(JsonNode node, String type) {
			final JsonNode typeNode = node.get(QueryBuilderConstants.filterType);
			if (typeNode == null) {
				return false;
			}
			final String nodeType = typeNode.textValue();
			if (nodeType == null) {
				return false;
			}
			// Exact, case-sensitive match; a missing or non-text type never matches.
			return nodeType.equals(type);
		}

	}

	/**
	 * A container class for column information parsed from a query
	 * builder output block
	 *
	 */
	private class ColumnInfo {
		/**
		 * Keyed by computeColumnId of the result column; label is that column's custom label.
		 */
		String id;
		String label;
	}

	/**
	 * Created once by enableLimitScopeFilter; computeCascading uses it as the fallback parent.
	 */
	private LimitScopeFilterItem limitScopeProjectFilter = null;

	public LimitScopeFilterItem getGlobalDynamicProjectFilter() {
		return limitScopeProjectFilter;
	}

	public LimitScopeFilterItem enableLimitScopeFilter(Locale locale, int sortOrder, boolean filterProjects) {
		// Later calls ignore their locale, sortOrder and filterProjects arguments and return the
		// first instance.
		if (limitScopeProjectFilter == null) {
			limitScopeProjectFilter = new LimitScopeFilterItem(locale, filterProjects);
			limitScopeProjectFilter.setSortOrder(sortOrder);
			addFilterItem(limitScopeProjectFilter);
		}
		return limitScopeProjectFilter;
	}


	private List<_FilterItem> filterItems = new ArrayList<_FilterItem>();

	/**
	 * Null until setRuntimeValues is called; isBuilding and getRuntimeValues both depend on this.
	 */
	private Map<String, ArrayList<String>> runtimeValues = null;

	/**
	 * Filled by addFilterItem with Projects-type items; computeCascading indexes them by domain
	 * key.
	 */
	private List<_FilterItem> projectFilters = new ArrayList<_FilterItem>();

	/**
	 * Sets the runtime values for the dynamic filter variables
	 *
	 * @param params
	 * @throws SPARQLRuntimeException
	 */
	public void setRuntimeValues(Map<String, String[]> params) throws SPARQLRuntimeException {
		this.runtimeValues = Utils.getRuntimeVarsFromParameterMap(params, true, false);
	}

	/**
	 * Retrieves the runtime values for a given dynamic filter variable name Note
	 * that a filter variable may take multiple values
	 *
	 * @param name
	 * @return
	 */
	public ArrayList<String> getRuntimeValues(String name) {
		// Returns null both before runtime values are set and when the name has no entry.
		if (runtimeValues == null) {
			return null;
		}
		return runtimeValues.get(name);
	}

	public boolean isBuilding() {
		if (runtimeValues == null) {
			return true;
		}
		return false;
	}

	/**
	 * Writes out the dynamic query parameters as ReportParameter resources, with
	 * their required metadata for use by the report gadget
	 *
	 * @param report
	 * @param query
	 */
	public void writeReportParameters(ReportDefinitionBean report, QueryBean query) {
		/** maintain a map of column ids to column labels **/
		Hashtable<String, ColumnInfo> columnInfos = new Hashtable<String, ColumnInfo>();
		// Maps a result column's variable name to its custom label; only the manual-query path
		// uses it, to relabel data types.
		Map<String, String> nameToLabelMap = new HashMap<String, String>();

		// A null query returns before anything is written, so the report gets neither parameters
		// nor defaults.
		if (query == null) {
			return;
		}

		/** process result column outputs to obtain the column labels **/
		try {
			// Any failure here, such as unparsable JSON or a missing key, is swallowed by the
			// catch below; labels collected before the failure are kept, and the remaining filters
			// keep their titles.
			final String qboSrc = query.getQueryBuilderOutput();
			final ObjectMapper mapper = new ObjectMapper();
			final JsonNode qbo = mapper.readTree(qboSrc);
			final JsonNode queryBuilder = qbo.get(QueryBuilderConstants.queryBuilder);
			final JsonNode columnsNode = queryBuilder.get(QueryBuilderConstants.resultColumns);

			if (columnsNode.isArray()) {
				/**
				 * Two passes through the columns are made; the first pass handles the
				 * aggregate and calculated columns and the second pass processes the
				 * remaining columns, overwriting values with the same column id
				 */
				List<JsonNode> normalColumns = new ArrayList<>(columnsNode.size());
				/** A first pass creates a list that excludes aggregate and calculated columns **/
				for (int c = 0; c < columnsNode.size(); c++) {

					final JsonNode node = columnsNode.get(c);
					if (node != null) {
						final JsonNode column = node.get(QueryBuilderConstants.resultColumn);
						if (column != null) {
							// Aggregate and calculated columns (with a modifier or isCustom) are
							// stored first, so a normal column with the same id overwrites their
							// label in the second pass.
							if (column.get(QueryBuilderConstants.modifier) != null
									|| column.get(QueryBuilderConstants.isCustom) != null) {
								final ColumnInfo info = new ColumnInfo();
								info.id = _FilterItem.computeColumnId(column);
								// A column without customLabel throws here, which stops label
								// collection for every later column.
								info.label = column.get(QueryBuilderConstants.customLabel).textValue();
								columnInfos.put(info.id, info);
								String name = JSONUtils.getString(column, QueryBuilderConstants.variableName);
								if (name != null && info.label != null) {
									nameToLabelMap.put(name, info.label);
								}
							} else {
								normalColumns.add(node);
							}
						}
					}
				}

				/** The second pass processes the remaining columns **/
				for (JsonNode node : normalColumns) {
					final JsonNode column = node.get(QueryBuilderConstants.resultColumn);
					final ColumnInfo info = new ColumnInfo();
					info.id = _FilterItem.computeColumnId(column);
					info.label = column.get(QueryBuilderConstants.customLabel).textValue();
					columnInfos.put(info.id, info);
					String name = JSONUtils.getString(column, QueryBuilderConstants.variableName);
					if (name != null && info.label != null) {
						nameToLabelMap.put(name, info.label);
					}
				}
			}
		} catch (Exception e) {
			// fall back to the original filter titles
		}

		// Each kept filter adds its defaults to the "values" object; the whole object becomes the
		// report's reportDefaults string at the end.
		final JSONObject gadgetDefaults = new JSONObject();
		gadgetDefaults.put("version", "2.0");
		final JSONObject values = new JSONObject();
		gadgetDefaults.put("values", values);

		// Names of the query's result variables, used to decide whether a column filter is still
		// shown.
		List<VariableBean> queryVar = query.getDataTypes();
		ArrayList<String> visibleColumns = new ArrayList<String>();
		if (visibleColumns != null) {
			for (final VariableBean var : queryVar) {
				visibleColumns.add(var.getName());
			}
		}

		if (query.isManual()) {
			// For a manual query, filters are rebuilt from the query text, and the visibility
			// pruning and retitling below are skipped.
			this.filterItems = createManualQueryReportParameters(query, nameToLabelMap, values);
			writeParameterResources(report, gadgetDefaults);
			return;
		}

		/** A third pass overwrites the labels **/
		List<_FilterItem> filtersToRemove = new ArrayList<_FilterItem>();
		final int itemCount = this.filterItems.size();
		for (int i = 0; i < itemCount; i++) {

			final _FilterItem filter = this.filterItems.get(i);
			// Filters that other filters depend on are kept even when their column is hidden.
			if (!filter.hasChildren()) {
				/** remove filters that are not available **/
				if (filter.isColumnFilter()) {
					String varName = filter.getQueryVariable();
					if (varName != null) {
						/**
						 * The dynamic filter is derived from a query column selector, but it is not
						 * currently enabled, so the filter item gets removed
						 **/
						if (visibleColumns.indexOf(varName) == -1) {
							// Test for last dot-delimited token
							int dotIndex = filter.id.lastIndexOf('.');
							if (filter.domainKey.startsWith("metric_shapes:Date")) {
								dotIndex = filter.id.indexOf(':');
							}
							if (dotIndex > 0 && dotIndex < filter.id.length()) {
								String tableColumnName = filter.id.substring(dotIndex + 1);
								if (visibleColumns.indexOf(tableColumnName) == -1) {
									filtersToRemove.add(filter);
									// A removed filter gets no title change and contributes no
									// default values.
									continue;
								}
							}
						}
					}
				}
			}
			/** Use the table column label as the filter title **/
			String columnId = filter.getColumnId();
			if (columnId != null) {
				ColumnInfo info = columnInfos.get(columnId);
				if (info != null && info.label != null) {
					filter.setTitle(info.label);
				}
			}
			// Locked filters still contribute default values here, although
			// writeParameterResources writes no resource for them.
			filter.addToJson(values);
		}
		for (_FilterItem filter : filtersToRemove) {
			this.filterItems.remove(filter);
		}
		writeParameterResources(report, gadgetDefaults);
	}

	/**
	 * Used to display filter options for the dynamic query parameters in case of a
	 * manually edited query;
	 *
	 * @param query
	 * @param varNameToLabelMap
	 * @param filterInitialValues
	 * @return
	 */
	private List<_FilterItem> createManualQueryReportParameters(QueryBean query, Map<String, String> varNameToLabelMap,
			JSONObject filterInitialValues) {
		String s = query.getQueryString2();
		// A blank query string returns the current filter list unchanged, without relabeling any
		// data types.
		if (s == null || s.trim().length() == 0) {
			return filterItems;
		}

		// Column labels are copied onto the query's data types before createFilters runs.
		for (final VariableBean var : query.getDataTypes()) {
			String label = varNameToLabelMap.get(var.getName());
			if (label != null && label.length() > 0) {
				var.setLabel(label);
			}
		}

		List<_FilterItem> filters = FilterUtil.createFilters(query, filterInitialValues);
		// The list is replaced; each new filter goes through addFilterItem to get a runtime name,
		// and a null result leaves it empty with no cascading.
		this.filterItems = new ArrayList<_FilterItem>();
		if (filters != null) {
			for (final _FilterItem filter : filters) {
				addFilterItem(filter);
			}
			computeCascading();
		}
		return filterItems;
	}

	/**
	 * Returns the number of filter items under consideration for a given report
	 *
	 * @return
	 */
	public int size() {
		return filterItems.size();
	}

	public void addFilterItem(_FilterItem filterItem) {

		// Projects-type filters are also tracked separately for computeCascading.
		if (QueryBuilderParser.NodeFilterType.Projects == filterItem.getFilterType()) {
			projectFilters.add(filterItem);
		}
		final String varName = filterItem.getDynamicVarName();
		// An existing name is kept; uniqueness is checked only against items already in
		// filterItems.
		if (varName == null) {
			filterItem.setDynamicVarName(getVariableName(filterItem));
		}
		filterItems.add(filterItem);
	}

	/**
	 * Computes a unique name for a dynamic variable
	 *
	 * @param filterItem
	 * @return
	 */
	public String getVariableName(_FilterItem filterItem) {
		// Base name is the MD5 hex of domainKey.columnId.id.title. Later title changes through
		// setTitle do not rename the variable.
		final String runTimeVarBase = DigestUtils
				.md5Hex(filterItem.getDomainKey() + SEPARATOR + filterItem.getColumnId() + SEPARATOR + filterItem.getId() + SEPARATOR
						+ filterItem.getTitle());
		boolean done = false;
		int index = 0;
		String runTimeVar = runTimeVarBase;
		// On each clash the suffix grows and the scan restarts. Example: if base "h" and "h.1" are
		// both taken, the result is "h.2".
		while (!done) {
			done = true;
			for (_FilterItem f : filterItems) {
				String v = f.getDynamicVarName();
				if (runTimeVar.equals(v)) {
					index++;
					runTimeVar = runTimeVarBase + SEPARATOR + index;
					done = false;
					break;
				}
			}
		}
		return runTimeVar;
	}

	/**
	 * Retrieves a filter item corresponding to a given Metamodel property name
	 *
	 * @param propertyName
	 * @return
	 */
	public _FilterItem findFilterByPropertyName(String propertyName) {
		// The first matching filter in list order is returned.
		for (final _FilterItem filter : filterItems) {
			if (filter.matchesPropertyOf(propertyName)) {
				return filter;
			}
		}
		return null;
	}

	public boolean isProjectDependent(_FilterItem filter) {
		return projectDependentTypes.contains(filter.getFilterType());
	}

	/**
	 * Computes a dependency hierarchy so that child values can be listed according
	 * to optional chosen parent values
	 */
	public void computeCascading() {
		// Keyed by domain key; when two project filters share a key, the later one wins.
		Map<String, _FilterItem> projectFiltersByDomain = new HashMap<String, _FilterItem>();

		/**
		 * Make the limit scope filter a parent of any project-specific entity filter
		 **/
		for (final _FilterItem filter : projectFilters) {
			// Each project filter gets the limit-scope filter as parent, if one exists.
			projectFiltersByDomain.put(filter.getDomainKey(), filter);
			if (limitScopeProjectFilter != null) {
				filter.addParentFilter(limitScopeProjectFilter);
			}
		}
		/**
		 * Make the limit scope filter a parent of any filter that does not have a
		 * matching project filter
		 **/
		for (final _FilterItem filter : filterItems) {
			if (isProjectDependent(filter)) {
				final String filterDomainKey = filter.getDomainKey();
				// A dependent filter with no same-domain project filter falls back to the
				// limit-scope filter, and gets no parent if that is null too.
				_FilterItem projectFilter = projectFiltersByDomain.get(filterDomainKey);
				if (projectFilter == null) {
					projectFilter = limitScopeProjectFilter;
				}
				if (projectFilter != null) {
					filter.addParentFilter(projectFilter);
				}
			}
		}
	}

	/**
	 * Writes the defaults and report parameter resources for this report item The
	 * report item may be dependent on other report items, so this processing must
	 * traverse a dependency hierarchy
	 *
	 * @param report
	 * @param defaults
	 */
	private void writeParameterResources(ReportDefinitionBean report, JSONObject defaults) {

		// Sorting first makes the parameter indexes follow sort order among the items that can be
		// written.
		sortFilters();
		Model reportModel = report.getReportDefinitionModel();
		Resource reportResource = reportModel.getResource(report.getReportDefinitionURL());
		HashMap<_FilterItem, Resource> filterToUriMap = new HashMap<_FilterItem, Resource>();
		int index = 0;
		// Repeated passes until every filter has an entry. A filter waits until each parent that
		// is in filterItems has one, and parents outside the list are ignored. Parent links inside
		// the list must not form a cycle, or no pass makes progress.
		while (filterToUriMap.size() < filterItems.size()) {
			for (_FilterItem filter : filterItems) {
				if (!filterToUriMap.containsKey(filter)) {
					boolean okayToWrite = false;
					_FilterItem[] parentFilters = filter.getParentFilters();
					if (parentFilters.length == 0) {
						okayToWrite = true;
					} else {
						okayToWrite = true;
						for (_FilterItem p : parentFilters) {
							/**
							 * If the parent filter is not written yet, but the filter is in this collection
							 * of dynamic filters, we do not write this item out yet, since it has to
							 * refer to the parent
							 **/
							if (!filterToUriMap.containsKey(p) && filterItems.contains(p)) {
								okayToWrite = false;
								break;
							}
						}
					}
					if (okayToWrite) {
						Resource reportParam = null;

						// A locked filter is recorded with a null resource: it counts as handled
						// but gets no parameter, uses no index, and gives its dependents no link.
						if (!filter.isLocked()) {
							reportParam = filter.writeParameterResource(report, index);
						}
						filterToUriMap.put(filter, reportParam);
						if (reportParam != null) {
							report.addReportParameter(reportParam);
							for (_FilterItem p : parentFilters) {
								Resource parentFilterRes = filterToUriMap.get(p);
								if (parentFilterRes != null) {
									// Links are added only to parents that produced a resource,
									// and each link also records the "@projects" query variable.
									reportParam.addProperty(SparqlReporting.dependsOnParameter, parentFilterRes);
									reportParam.addProperty(SparqlReporting.dependsOnParameterQueryVariable, "@projects");
								}
							}
							// The index advances only for resources actually written, so URIs run
							// #reportparameter-0, -1, -2 without gaps.
							index++;
						}
					}
				}
			}
		}
		reportResource.addProperty(SparqlReporting.reportDefaults, defaults.toString(false));
	}

	private void sortFilters() {
		Collections.sort(filterItems, new Comparator<_FilterItem>() {
			@Override
			public int compare(_FilterItem object1, _FilterItem object2) {
				// Ascending by sortOrder; Collections.sort is stable, so items with equal orders
				// keep their insertion order.
				return object1.getSortOrder() - object2.getSortOrder();
			}
		});
	}

}
