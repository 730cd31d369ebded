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
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Turns a JSON query description into a SPARQL query string.
 */
public class QueryBuilderParser_SPARQL extends QueryBuilderParser{

	private enum FilterKind {
		ONE_FILTER, AFTER_PROPERTY, USE_VALUES
	}

	/**
	 * An AND or OR group of member groups plus the bind() statements collected for it.
	 */
	private class LogicalGroup extends Group {
		private boolean isOrGroup = false;
		//A group may be an "AND" or "OR" group
		private List<Group> members = new ArrayList<Group>();
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
	
		public LogicalGroup(boolean isOrGroup) {
			super();
			this.isOrGroup = isOrGroup;
		}
		
		public void addMember(Group member) {
			this.members.add(member);
		}
		
		public List<Group> getMembers() {
			return members;
		}
		
		public boolean isOrGroup() {
			return isOrGroup;
		}
		
		/**
		 * Records the bind() statement once in this group; null and
		 * duplicate statements are ignored.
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
	// Hack for RTC  
    public static final String HACK_RTC_TIME_SPENT_ID = "rtc_cm:timeSpent";
    public static final String HACK_RTC_ESTIMATE = "rtc_cm:estimate";
    public static final String HACK_RTC_CORRECTION_ESTIMATE = "rtc_cm:correctedEstimate";
    // Hack for RQM
    public static final String HACK_RQM_ESTIMATE = "rqm:estimate";
    public static final String HACK_RQM_TIME_SPENT_ID = "rqm:timeSpent";

    
    private static final String CONFIGURATION_ID="oslc_config:Configuration";
    private IMetaType configuration = null;
 
    
	private static final String OSLC_VERSION_RES_ID="oslc_config:VersionResource";
	private static final String OSLC_REFERENCE_ID = "oslc:Reference";
	private static final String OSLC_RESOURCE_ID = "oslc:Resource";
	
	public static final String ValidatedByUri = "http://open-services.net/ns/rm#validatedBy";
	
	public static final String ValidatedByTestPlanUri = "http://open-services.net/ns/rm#validatedByTestPlan";
	
	
	public static final String ConfigUriMarker = "?oslc_config.context=";

	/**
	 * Characters replaced in variable names: '#', '%', ':', '.', the full-width ranges FF01-FF60
	 * and FFE0-FFE6, and a literal '-' (last in the class).
	 */
	private static String REGEX_INVALID_VAR_CHARS = "[#%:.\uFF01-\uFF60\uFFE0-\uFFE6-]";
	
	private static String MIN_DATE = "xsd:dateTime(\"1582-10-15T00:00:00.000Z\")";  // Minimum date accepted by Gregorian		
	private static String EMPTY_STRING="\"\"";
	private static String REGEX_INVALID_PROPERTY_ID_CHARS = ".*[#].*";
	
	private static String drillDownPropertyVariableName = "ddVariableName";
	
	private final static String SECTION_START = "{";
	private final static String SECTION_END = "}";
	private final static String OPTIONAL = "OPTIONAL {";
	private final static String NOT_EXISTS = "FILTER NOT EXISTS {" ;
	private final static String RDF_TYPE = "rdf:type";
	private final static String OSLC_SHAPE = "oslc:instanceShape";
	private final static String PROCESS_PROJECT_AREA = "process:projectArea";

	
	private static final String ENUM_PARENT_PREDICATE = "skos:broader";
	
	private static final String CONTAINER_VALUE = "_container";
	private static final String IGNORE_VALUE = "_ignore";
	private static final String TMP_PROP_VALUE = "_tmp";
	private static final String ENUM_SAME_AS = "_enumSameAs";
	
	private static final String ENUM_VALUE = "_enumValue";
	private static final String ENUM_VALUE_NONE = "_none";
	private static final String ENUM_NAME = "_enumName";
	private static final String ENUM_FILTER = "_enumFilterValue";
	private static final String ENUM_PARENT = "_enumParent";
	private static final String ENUM_PARENT_URI = "_enumParentUri";
	
	/**
	 * In MessageFormat patterns a quoted '{' or '}' is a literal brace. With ?x and ?n this gives
	 * "{?x rdfs:label ?n} UNION {?x dcterms:title ?n}".
	 */
	private static final String ENUM_NAME_UNION = "'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'";
	private static final String BIND_NO_VALUE = "BIND( \"\" as {0})";
	private static final String BIND_ONE_VALUE = "BIND({0} as {1})";
	private static final String BIND_COALESCE = "BIND( COALESCE({0}, {1}) as {2})";
	/**
	 * Takes the first bound of {0} and {1}, otherwise the empty string.
	 */
	private static final String BIND_ENUM_NAME = "BIND( IF(bound({0}), {0}, IF(bound({1}), {1}, \"\")) as {2})";
	/**
	 * With the parent bound this gives "parent/child", for example "A/B". Otherwise it gives the
	 * child alone, or "" if neither is bound.
	 */
	private static final String BIND_TREE_NAME = "BIND( IF(bound({1}), concat(str({1}),  \"/\", str({0})), IF(bound({0}), {0}, \"\")) as {2})";
	/**
	 * Unbound values count as "1", so all rows without a version add a single distinct value.
	 */
	private static final String VERSION_COUNT = "COUNT(DISTINCT COALESCE({0}, \"1\"))";

	private static final String SELECT_MODIFIER_FILTER_VAR = "_filtered";
	private static final String SELECT_MODIFIER_SIMPLE = "{0}({1})";
	/**
	 * Rows failing the condition get ?ignoreResource in place of the value.
	 */
	private static final String SELECT_MODIFIER_FILTER_BIND = "BIND( IF({0}, {1}, ?ignoreResource) AS {2})";
	private static final String SELECT_MODIFIER_COUNT_DISTINCT = "COUNT(DISTINCT {0})";
	private static final String SELECT_MODIFIER_PERCENTAGE = "({0} / {1})";
	private static final String SELECT_MODIFIER_ITEM = "({0} AS {1})";
	private static final String FILTER_MODIFIER = "COALESCE({0} , {1})";

	private static final String CUSTOM_COLUMN_SUFFIX = new StringBuilder().append('_').append(QueryBuilderConstants.custom).toString();
	private static final String CUSTOM_COLUMN_MODIFIER_SUFFIX = new StringBuilder().append('_').append(QueryBuilderConstants.custom).append("_CALC").toString();


	/**
	 * Suffixes marking a variable that holds a modifier (aggregate or custom calculation) result.
	 */
	private static final String[] modifierVariableSuffixes = {
		new StringBuilder().append('_').append(QueryBuilderConstants.avg).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.count).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.min).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.max).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.sum).toString(),
		CUSTOM_COLUMN_MODIFIER_SUFFIX
	};


	private static HashMap<String, String[]> extractVariableSuffixes = new HashMap<String, String[]>();
	
	static {
		//For Count, we have to test old suffix. For example: SEL_01_count_Finished_rtc_cm_state
		extractVariableSuffixes.put(QueryBuilderConstants.count, new String[]{
				new StringBuilder().append(ENUM_FILTER).append('_').append(QueryBuilderConstants.count).toString(),
				new StringBuilder().append('_').append(QueryBuilderConstants.count).toString()
		});
		extractVariableSuffixes.put(QueryBuilderConstants.avg, new String[]{new StringBuilder().append('_').append(QueryBuilderConstants.avg).toString()});
		extractVariableSuffixes.put(QueryBuilderConstants.min, new String[]{new StringBuilder().append('_').append(QueryBuilderConstants.min).toString()});
		extractVariableSuffixes.put(QueryBuilderConstants.max, new String[]{new StringBuilder().append('_').append(QueryBuilderConstants.max).toString()});
		extractVariableSuffixes.put(QueryBuilderConstants.sum, new String[]{new StringBuilder().append('_').append(QueryBuilderConstants.sum).toString()});
		extractVariableSuffixes.put(QueryBuilderConstants.custom, new String[]{CUSTOM_COLUMN_SUFFIX});
	}
	private static final int IndentLevel = 2;

	private static final String CONCEPT_URI = "_uri";
	private static final String VERSION_URI = "_ver";
	private static final String PROJECT_AREA_URI = "_paUri";

	private Map<String, String> prefixes = new HashMap<String, String>();
	private Map<String, List<String>> resourceLabels = new HashMap<String, List<String>>();
	private FilterKind filterKind = null;
	private boolean optimizeFilters = true;
	
	private static final String OPTIMIZE_DISABLE = "optimize=false";
	private Map<String, IProject> projectFilterUris = new HashMap<String, IProject>();
	private Map<String, QueryStatement> projectFilterValues = new HashMap<String, QueryStatement>();

	/**
	 * Predicate indirection statements - enum properties, title properties, etc.
	 */
	private Map<String, QueryStatement> predicateIndirectionStatements = new HashMap<String, QueryStatement>();
	private List<VariableBean> param_variables;
	private ReportFilterItems param_dynamicFilters;
	private LogicalGroup rootPathGroup;
	private FilterGroup rootFilterGroup = null;

	// Placeholder for any value in a VALUES table
	private final static String AnyValue = "UNDEF";
	// ValuesTable Format Definitions
	private final static String ValuesTableBooleanFormat = "\"{0}\"^^xsd:boolean";
	private final static String ValuesTableStringFormat = "\"{0}\"^^xsd:string";
	private final static String ValuesTableFloatFormat = "\"{0}\"^^xsd:float";
	private final static String ValuesTableUrlFormat = "<{0}>";
	
	private final static String validityPrefix = "ns_validity_";

	private static Set<String> compactRenderingAppIds;
	private static final Logger logger;

	static {
		compactRenderingAppIds = new HashSet<String>();
		compactRenderingAppIds.add("cm");
		compactRenderingAppIds.add("qm");
		compactRenderingAppIds.add("rm");
		compactRenderingAppIds.add("config");
		logger = Logger.getLogger(QueryBuilderParser_SPARQL.class.getName());
	}
	
	
	public QueryBuilderParser_SPARQL(EndpointBean dataSource, Locale locale) {
		super(dataSource, locale);
		String description = dataSource.getDescription();
		// Optimization stays on for a null description. It is turned off only if the description
		// contains "optimize=false" in any case. Lowercasing uses the ENGLISH locale so the match
		// does not depend on the server's default locale.
		optimizeFilters = description == null
				|| description.toLowerCase(Locale.ENGLISH).indexOf(
						OPTIMIZE_DISABLE) < 0;
	}
	/**
	 * Each prefix is resolved against the endpoint only once; later calls reuse the stored URI.
	 */
	private void addPrefix(String prefix) {
		if (!prefixes.keySet().contains(prefix)) {
			String metaModelUri = metamodelManager.getURLForPrefix(
					getEndpointUrlFromDataSource(), prefix);
			prefixes.put(prefix, metaModelUri);
		}
	}
	
	/**
	 * Fixed function namespaces for custom expressions. Existing entries are kept.
	 */
	private void addCustomExpressionPrefixes() {
		if (!prefixes.keySet().contains("fn")) {
			prefixes.put("fn", "http://www.w3.org/2005/xpath-functions#");
		}
		if (!prefixes.keySet().contains("lqe_fn")) {
			prefixes.put("lqe_fn", "http://jazz.net/ns/lqe/function/");
		}
	}

	@Override
	protected IMetaType getMetaType(String domainId,
			IMetaModelManager metaModelManager) throws ModelHandleException {
		IMetaType metaType = null;
		
		// Only a domainId containing ":" names a type
		int colon = domainId.indexOf(":");
		// A domainId without ":" or starting with it names no type, so null is returned.
		if (colon > 0) {
			metaType = metaModelManager.getTypeForShortId(getDataSource(), domainId);
		}
		
		return metaType;
	}
	

	@Override
	protected IMetaProperty getMetaProperty(String domainId, String propertyId)
			throws ModelHandleException {
		// No meta type means no property, and null is returned.
		IMetaType metaType = getMetaType(domainId, metamodelManager);
		if (metaType != null) {
			return metaType.getPropertyForShortId(propertyId, null);
		}
		return null;
	}
	

	@Override
	protected String sanitizeValue(String value, SanitizeUtil.SanitizeValueType valueType) {
		// Unassigned support:  integer or decimal values == filterUnassigned returns filterUnassigned 
		if ((valueType == SanitizeUtil.SanitizeValueType.Integer || valueType == SanitizeUtil.SanitizeValueType.Decimal)
				&& value != null && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(value.trim()) ) {
			// Numeric values matching filterUnassigned, case-insensitively after trimming, return
			// the constant itself instead of being sanitized.
			return QueryBuilderConstants.filterUnassigned;
		} else {
			return SanitizeUtil.sanitizeSparqlValue(value, valueType);
		}
	}
	
	public String fromJsonToSparql(String jsonStr,
			IMetaModelManager metamodelManager, UserAccountBean userAccount, List<VariableBean> variables, String[] updatedJsonString,
			ReportFilterItems dynamicFilters) throws ModelHandleException {
		
		// Debug output is pretty-printed when the input parses. Otherwise the raw string is
		// logged, and no failure here stops the conversion.
		if (logger.isDebugEnabled()) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				Object json = mapper.readValue(jsonStr, Object.class);
				logger.debug(
						new StringBuilder().append("jsonStr:\n")
								.append(mapper.writerWithDefaultPrettyPrinter()
										.writeValueAsString(json)).toString());
			} catch (Throwable e) {
				logger.debug(
						new StringBuilder().append("jsonStr:\n").append(jsonStr)
								.toString());
			}
		}
		
		checkMetaModel(metamodelManager);
		
		// Everything below, including the re-serialized JSON, works on the preprocessed string.
		jsonStr = preprocessJson(jsonStr, userAccount, dynamicFilters);
	
		// Null when the endpoint has no configuration type.
		this.configuration = getMetaType(CONFIGURATION_ID, metamodelManager);
	
		this.param_variables = variables;
		this.param_dynamicFilters = dynamicFilters;
		
		SelectStatement mainSelect = new SelectStatement(); // The main SELECT
															// query
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
	
		// Parse JSON into a tree data structure
		try {
			parser = factory.createJsonParser(new StringReader(jsonStr));
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}
	
		// The root must be an object holding a "QueryBuilder" object.
		ObjectNode root = (ObjectNode) rootNode;
		ObjectNode topNode = (ObjectNode) root.get("QueryBuilder");
		JsonNode manualEditNode = topNode.get(QueryBuilderConstants.manualEdit);
		// Only the text "true" counts. A JSON boolean true has no textValue, so it leaves
		// manualEdit false.
		boolean manualEdit = (manualEditNode != null && "true"
				.equals(manualEditNode.textValue()));
	
		JsonNode projectsNode = topNode.get(QueryBuilderConstants.projects);
		if (projectsNode != null && projectsNode.isArray()) {
			processProjectsFilter(projectsNode, userAccount, dynamicFilters);
		}
	
		JsonNode queryGenFlagsNode = topNode
				.get(QueryBuilderConstants.queryGenFlags);
		// A flags node that is not numeric yields 0 from intValue, the same as an absent node.
		int queryGenFlags = (queryGenFlagsNode != null) ? queryGenFlagsNode
				.intValue() : 0;
	
		// topPathGroup and its group member must be present. An empty path group aborts with
		// "SaveQueryBuilder_Empty".
		rootPathGroup = processPathGroup(topNode.get(
				QueryBuilderConstants.topPathGroup).get(
				QueryBuilderConstants.group), dynamicFilters, queryGenFlags);
		if (rootPathGroup == null)
			throw new ModelHandleException("SaveQueryBuilder_Empty");
	
		JsonNode columnsNode = topNode.get(QueryBuilderConstants.resultColumns);
		if (columnsNode != null && columnsNode.isArray()) {
			// Saved variable names are recorded on the resources before the filter and column
			// steps run.
			extractColumnVariables(rootPathGroup, columnsNode);
		}
		JsonNode node = topNode.get(QueryBuilderConstants.topFilterGroup).get(
				QueryBuilderConstants.group);
		if (node != null && node.isObject()) {
			// filterKind is set before processFilterGroup runs and stays at its last value if
			// there is no filter group object.
			filterKind = computeFilterKind((ObjectNode) node, rootPathGroup);
			processFilterGroup((ObjectNode) node, rootPathGroup, userAccount,
					null);
		}
		// Default columns are used for a missing, non-array or empty result column list. In that
		// case no saved column variables were extracted.
		if (columnsNode == null || !columnsNode.isArray()
				|| ((ArrayNode) columnsNode).size() == 0) {
			columnsNode = createJsonNodeForDefaultColumns(jsonStr,
					metamodelManager);
		}
		processResultColumns(columnsNode, rootPathGroup, mainSelect,
				userAccount, manualEdit);
	
		int indent = 0;
		StringBuilder query = new StringBuilder();
		// PREFIX lines are written only after every processing step has run, so each prefix added
		// along the way is declared. HashMap iteration gives no fixed prefix order.
		for (String prefix : prefixes.keySet()) {
			String metaModelUri = prefixes.get(prefix);
			query.append("PREFIX ").append(prefix).append(":");
			query.append(" <").append(metaModelUri).append(">\n");
		}
		appendNewline(query, indent);
	
		mainSelect.appendStatement(query, indent);
	
		// This runs after the query text is built and before the tree is re-serialized, so the
		// updated JSON carries the reconciled variable names.
		reconcileVariableNames(rootNode);
	
		// The updated JSON is produced only when a holder array is passed and dynamicFilters
		// reports building. The result goes into element 0.
		if (updatedJsonString != null && dynamicFilters.isBuilding()) {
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
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("Generated SPARQL:\n").append(query.toString()).toString());
			// When debug logging is on, variables must not be null.
			if (!variables.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				builder.append("variables:\n");
				for (VariableBean variable : variables) {
					builder.append(variable).append('\n');
				}
				logger.debug(builder.toString());
			}
		}
	
		return query.toString();
	}
	private void extractColumnVariables(LogicalGroup rootPathGroup,
			JsonNode columnsNode) {
		// For metric resources no column variables are extracted.
		boolean isMetric = rootPathGroup.containsMetricResource();

		if (!isMetric) {
			for (int i = 0, n = columnsNode.size(); i < n; i++) {
				ObjectNode columnNode = (ObjectNode) columnsNode.get(i).get(
						QueryBuilderConstants.resultColumn);
				if (columnNode != null) {
					String domainId = columnNode.get(
							QueryBuilderConstants.domain).textValue();
					String domainLabel = columnNode.get(
							QueryBuilderConstants.domainLabel).textValue();
					String propertyId = columnNode.get(
							QueryBuilderConstants.id).textValue();
					String variableName = JSONUtils.getString(columnNode,
							QueryBuilderConstants.variableName);
					List<Resource> resources = rootPathGroup.findResource(
							domainId, domainLabel);
					// Columns without a variable name, property id or matching resource are
					// skipped. The domain and domainLabel fields must still be present.
					if (variableName == null || resources == null
							|| propertyId == null) {
						continue; // No data
					}
					// Strip the modifier suffix from the variable name
					for (String modifierSuffix : getPossibleSuffixes(columnNode)) {
						int modifierIndex = variableName
								.lastIndexOf(modifierSuffix);
						// A suffix found at index 0 is not stripped, so the name never becomes
						// empty. lastIndexOf is used, and everything from the suffix onward is
						// dropped. For example, "SEL_01_count_Finished_rtc_cm_state" with "_count"
						// becomes "SEL_01". Only the first matching suffix applies.
						if (modifierIndex > 0) {
							variableName = variableName.substring(0,
									modifierIndex);
							break;
						}
					}

					// The same variable name is saved on every resource matching the domain.
					for (Resource resource : resources) {
						resource.savePropertyVariable(propertyId,
								variableName);
					}
				}
			}
		}
	}

	/**
	 * Precedence is the dashboard modifier, then the custom-column flag, then the drill-down
	 * modifier. The first non-empty one decides. With none present the result is an empty array,
	 * so nothing is stripped.
	 */
	private static String[] getPossibleSuffixes(ObjectNode columnNode) {
		// Dashboard Modifier field 
		JsonNode node =columnNode.get(QueryBuilderConstants.modifier);
				if (node != null) {
					String modifier = node.textValue();
					if (modifier != null && modifier.length() > 0) {
						return extractVariableSuffixes.get(modifier.trim());
					}
				}

		// CUSTOM Column Expression 
				node = columnNode.get(QueryBuilderConstants.isCustom);
				if (node != null) {
					if(node.booleanValue()){
						return extractVariableSuffixes.get(QueryBuilderConstants.custom);
					}
				}

		//REPORTING MODIFIER
		node =columnNode.get(QueryBuilderConstants.drillDownModifier);
		if (node != null ){
			String modifier = node.textValue();
			if(modifier != null && modifier.length() > 0){
				return extractVariableSuffixes.get(modifier.trim());
			}
		}
		return new String[0];
	}

}
