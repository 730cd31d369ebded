/*
 * Translates a query-builder JSON description into a SPARQL SELECT string. fromJsonToSparql parses
 * the JSON and builds a tree of LogicalGroup, ResourceGroup and Resource objects from the paths.
 * It then builds a FilterGroup tree from the filters and fills a SelectStatement with result
 * columns, aggregate subqueries, grouping and sorting. Each Resource keeps its own ordered graph
 * statements, binds and following path resources, and the query text comes from recursive
 * appendStatement calls. Prefixes, variable counters, filterKind, the root groups and project
 * scope sit in instance fields that are never reset, so each query needs a fresh parser, as
 * getRuntimeQuery creates.
 */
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
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.ILqeMetaProperty;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.jfs.app.ServletThreadContext;
import javax.servlet.http.HttpServletRequest;
import java.util.LinkedHashSet;

/**
 * Turns a JSON query description into a SPARQL query string.
 */
public class QueryBuilderParser_SPARQL extends QueryBuilderParser{

	/**
	 * The three ways the filter tree can be rendered. ONE_FILTER writes a single FILTER after the
	 * whole pattern. AFTER_PROPERTY appends each filter expression to its resources right after
	 * their property patterns. USE_VALUES emits a VALUES table built from the collected filter
	 * values. computeFilterKind combines nested groups by taking the smallest ordinal, so the
	 * declaration order ranks ONE_FILTER as the most restrictive choice; reordering the constants
	 * would change that result.
	 */
	private enum FilterKind {
		ONE_FILTER, AFTER_PROPERTY, USE_VALUES
	}
	
	//**************************************************************************************************************/
	// Groups containing logical Groups in Logical representation
	private class LogicalGroup extends Group {
		private boolean isOrGroup = false;
		private List<Group> members = new ArrayList<Group>();
		/**
		 * Binds attached to the whole group, such as the BIND of a non-aggregated custom column
		 * expression that processResultColumns adds to the root group.
		 */
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
		
		/*
		 * Constructor
		 * @param isOrGroup true if the group is an OR group
		 */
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

		public void addBindStatement( QueryStatement genuineConstraints ) {
			// Because the method is called multiple times with the same patterns, it left duplicates
			// therefor we need this protection against duplications
			if( genuineConstraints == null  ) {return;}
			// Duplicates are detected with QueryStatement.equals, which compares both the
			// statement text and its kind, so the same BIND text with a different kind would still
			// be added.
			if ( bindStatements.contains(genuineConstraints) ) { return; }

			bindStatements.add(genuineConstraints);
		}

		public List<QueryStatement> getBindStatements() {
			return bindStatements;
		}

	}
	// Hack for RTC  
    public static final String HACK_RTC_TIME_SPENT_ID = "rtc_cm:timeSpent";
    /**
     * Numeric filters on these ids are entered in minutes and converted to milliseconds by
     * parseFilterNumber, which compares the ids as equal string literals rather than through these
     * constants.
     */
    public static final String HACK_RTC_ESTIMATE = "rtc_cm:estimate";
    public static final String HACK_RTC_CORRECTION_ESTIMATE = "rtc_cm:correctedEstimate";
    // Hack for RQM
    public static final String HACK_RQM_ESTIMATE = "rqm:estimate";
    public static final String HACK_RQM_TIME_SPENT_ID = "rqm:timeSpent";

    
    /**
     * Short id of the configuration type. fromJsonToSparql resolves it once into the configuration
     * field, which is null when the endpoint metamodel does not know the type.
     */
    private static final String CONFIGURATION_ID="oslc_config:Configuration";
    /**
     * Read by getApplicationForCompactRendering and Resource.addProjectFilteringStatements to
     * recognise configuration resources, including subtypes found through getAllSuperTypes.
     */
    private IMetaType configuration = null;
 
    
	private static final String OSLC_VERSION_RES_ID="oslc_config:VersionResource";
	private static final String OSLC_REFERENCE_ID = "oslc:Reference";
	private static final String OSLC_RESOURCE_ID = "oslc:Resource";
	
	public static final String ValidatedByUri = "http://open-services.net/ns/rm#validatedBy";
	
	/**
	 * convertShortId matches this same URI as a literal and cuts the short id before "TestPlan",
	 * so the query uses the plain validatedBy predicate for it.
	 */
	public static final String ValidatedByTestPlanUri = "http://open-services.net/ns/rm#validatedByTestPlan";
	
	
	/**
	 * The same marker text is concatenated in Resource.VERSION_BIND_format to build the resource
	 * variable of a versioned resource from its concept URI.
	 */
	public static final String ConfigUriMarker = "?oslc_config.context=";
	
	/**
	 * Characters that cannot appear in a SPARQL variable name: '#', '%', ':', '.', '-' and two
	 * fullwidth ranges. Each is replaced by one underscore, which keeps the string length
	 * unchanged; for example "rtc_cm:WorkItem" becomes "rtc_cm_WorkItem". computePropertyVariable
	 * relies on the unchanged length when it cuts the cleaned id at an index found in the original
	 * id.
	 */
	private static String REGEX_INVALID_VAR_CHARS="[#%:.\uff01-\uff60\uffe0-\uffe6-]";
	
	/**
	 * Used as the COALESCE fallback in "Is Not" date filters, so an unbound date compares as a
	 * very early date and lands in the "before the day" branch instead of making the comparison
	 * fail.
	 */
	private static String MIN_DATE = "xsd:dateTime(\"1582-10-15T00:00:00.000Z\")";
  // Minimum date accepted by Gregorian		
	private static String EMPTY_STRING="\"\"";
	/**
	 * Matches a local name that contains '#'. Such a name cannot be written as a prefixed name, so
	 * RdfTriple writes the full namespace plus local part in angle brackets instead.
	 */
	private static String REGEX_INVALID_PROPERTY_ID_CHARS = ".*[#].*";
	
	/**
	 * JSON field of a result column that names its drill-down variable; processResultColumns reads
	 * it and writes the chosen name back without the leading '?'.
	 */
	private static String drillDownPropertyVariableName = "ddVariableName";
	
	private final static String SECTION_START = "{";
	private final static String SECTION_END = "}";
	private final static String OPTIONAL = "OPTIONAL {";
	private final static String NOT_EXISTS = "FILTER NOT EXISTS {" ;
	private final static String RDF_TYPE = "rdf:type";
	private final static String OSLC_SHAPE = "oslc:instanceShape";
	private final static String PROCESS_PROJECT_AREA = "process:projectArea";

	
	private static final String ENUM_PARENT_PREDICATE = "skos:broader";
	
	/**
	 * Variable name suffixes. The methods below build the same names from string literals, for
	 * example propertyValueVar + "_enumValue", so editing these constants alone does not rename
	 * anything.
	 */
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
	 * MessageFormat treats text in single quotes as literal, so '{' and '}' become real braces
	 * here. With {0} as the value variable and {1} as the name variable the result is "{?v
	 * rdfs:label ?n} UNION {?v dcterms:title ?n}".
	 */
	private static final String ENUM_NAME_UNION = "'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'";
	private static final String BIND_NO_VALUE = "BIND( \"\" as {0})";
	private static final String BIND_ONE_VALUE = "BIND({0} as {1})";
	private static final String BIND_COALESCE = "BIND( COALESCE({0}, {1}) as {2})";
	/**
	 * The shown name prefers the label in {0}, otherwise the raw value in {1}, otherwise an empty
	 * string, so the column variable {2} is always bound.
	 */
	private static final String BIND_ENUM_NAME = "BIND( IF(bound({0}), {0}, IF(bound({1}), {1}, \"\")) as {2})";
	/**
	 * Builds "parent/child" when a parent label {1} is bound, else the child label {0}, else an
	 * empty string.
	 */
	private static final String BIND_TREE_NAME = "BIND( IF(bound({1}), concat(str({1}),  \"/\", str({0})), IF(bound({0}), {0}, \"\")) as {2})";
	/**
	 * Counts distinct versions; an unbound version variable becomes the constant "1", so all
	 * unversioned matches count together as a single version.
	 */
	private static final String VERSION_COUNT = "COUNT(DISTINCT COALESCE({0}, \"1\"))";

	private static final String SELECT_MODIFIER_FILTER_VAR = "_filtered";
	private static final String SELECT_MODIFIER_SIMPLE = "{0}({1})";
	/**
	 * Binds the resource only when the filter condition holds, otherwise a variable that nothing
	 * in this class binds, so the result stays unbound and COUNT(DISTINCT ...) skips that row.
	 */
	private static final String SELECT_MODIFIER_FILTER_BIND = "BIND( IF({0}, {1}, ?ignoreResource) AS {2})";
	private static final String SELECT_MODIFIER_COUNT_DISTINCT = "COUNT(DISTINCT {0})";
	private static final String SELECT_MODIFIER_PERCENTAGE = "({0} / {1})";
	private static final String SELECT_MODIFIER_ITEM = "({0} AS {1})";
	private static final String FILTER_MODIFIER = "COALESCE({0} , {1})";

	// suffixes that identify custom column variables
	private static final String CUSTOM_COLUMN_SUFFIX = "_" + QueryBuilderConstants.custom;
	private static final String CUSTOM_COLUMN_MODIFIER_SUFFIX = "_" + QueryBuilderConstants.custom + "_CALC";


	/**
	 * Suffixes of aggregated column variables; processResultColumns uses them to recognise a
	 * stored column variable as a modifier result and reuse it as the drill-down variable.
	 */
	private static final String[] modifierVariableSuffixes = {
		new StringBuilder().append('_').append(QueryBuilderConstants.avg).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.count).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.min).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.max).toString(),
		new StringBuilder().append('_').append(QueryBuilderConstants.sum).toString(),
		CUSTOM_COLUMN_MODIFIER_SUFFIX
	};


	/**
	 * Modifier name to the suffixes stripped from a stored column variable. The suffixes for count
	 * are tried in order and the loop stops at the first hit, so the longer
	 * "_enumFilterValue_count" must come first; otherwise "x_enumFilterValue_count" would leave
	 * "x_enumFilterValue" instead of "x".
	 */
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

	/**
	 * Prefix to namespace URI, filled lazily by addPrefix whenever a triple or Resource is
	 * created, then written as PREFIX lines. Being a HashMap, the printed order is not fixed.
	 */
	private Map<String, String> prefixes = new HashMap<String, String>();
	/**
	 * Per domain id, the labels seen in order; computeResourceVariable turns a label's position
	 * plus one into the number in the resource variable.
	 */
	private Map<String, List<String>> resourceLabels = new HashMap<String, List<String>>();
	/**
	 * Decided once for the root filter group before filters are processed; stays null when the
	 * JSON has no filter group object, in which case none of the filter rendering branches apply.
	 */
	private FilterKind filterKind = null;
	/**
	 * Turned off by the endpoint description; when false computeFilterKind always answers
	 * ONE_FILTER.
	 */
	private boolean optimizeFilters = true;
	
	private static final String OPTIMIZE_DISABLE = "optimize=false";
	/**
	 * Project URI to the matching project of the user, or null when the URI is not among the
	 * user's projects or they could not be loaded.
	 */
	private Map<String, IProject> projectFilterUris = new HashMap<String, IProject>();
	/**
	 * Statements written at the top of every WHERE body that is built from the path group.
	 */
	private Map<String, QueryStatement> projectFilterValues = new HashMap<String, QueryStatement>();

	/**
	 * Predicate indirection statements - enum properties, title properties, etc.
	 */
	private Map<String, QueryStatement> predicateIndirectionStatements = new HashMap<String, QueryStatement>();
	/**
	 * Caller's list of result column descriptions; processResultColumns appends one VariableBean
	 * per emitted column, in column order.
	 */
	private List<VariableBean> param_variables;
	private ReportFilterItems param_dynamicFilters;
	/**
	 * Root of the path tree; every Resource used by columns and filters must be reachable from
	 * here through findResource.
	 */
	private LogicalGroup rootPathGroup;
	/**
	 * Root of the filter tree, created by processFilterGroup; stays null without a filter group.
	 */
	private FilterGroup rootFilterGroup = null;

	// Placeholder for any value in a VALUES table
	private final static String AnyValue = "UNDEF";
	// ValuesTable Format Definitions
	private final static String ValuesTableBooleanFormat = "\"{0}\"^^xsd:boolean";
	private final static String ValuesTableStringFormat = "\"{0}\"^^xsd:string";
	private final static String ValuesTableFloatFormat = "\"{0}\"^^xsd:float";
	private final static String ValuesTableUrlFormat = "<{0}>";
	
	/**
	 * Namespace prefix of the link validity terms; every Resource registers it through addPrefix.
	 */
	private final static String validityPrefix = "ns_validity_";

	/**
	 * Application ids for which getApplicationForCompactRendering returns a value; any other id
	 * yields null.
	 */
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
		// Optimisation stays on unless the description contains "optimize=false" in any letter
		// case; for example a description ending in "OPTIMIZE=false" forces ONE_FILTER rendering.
		optimizeFilters = description == null
				|| description.toLowerCase(Locale.ENGLISH).indexOf(
						OPTIMIZE_DISABLE) < 0;
	}
	/**
	 * Resolves the namespace against the endpoint only on the first use of a prefix; later calls
	 * are no-ops, so the map holds exactly the prefixes the generated statements referred to.
	 */
	private void addPrefix(String prefix) {
		if (!prefixes.keySet().contains(prefix)) {
			String metaModelUri = metamodelManager.getURLForPrefix(
					getEndpointUrlFromDataSource(), prefix);
			prefixes.put(prefix, metaModelUri);
		}
	}
	
	/**
	 * Custom expressions may call functions in these two namespaces; their URIs are fixed here
	 * instead of being looked up in the metamodel.
	 */
	private void addCustomExpressionPrefixes() {
		if (!prefixes.keySet().contains("fn")) {
			prefixes.put("fn", "http://www.w3.org/2005/xpath-functions#");
		}
		if (!prefixes.keySet().contains("lqe_fn")) {
			prefixes.put("lqe_fn", "http://jazz.net/ns/lqe/function/");
		}
	}

	/**
	 * Only ids with a colon after the first character are looked up, so ids like "undefined" or
	 * ":x" give null and every caller has to cope with a null type.
	 */
	@Override
	protected IMetaType getMetaType(String domainId,
			IMetaModelManager metaModelManager) throws ModelHandleException {
		IMetaType metaType = null;
		
		// Only a domainId containing ":" names a type
		int colon = domainId.indexOf(":");
		if (colon > 0) {
			metaType = metaModelManager.getTypeForShortId(getDataSource(), domainId);
		}
		
		return metaType;
	}
	

	/**
	 * Returns null when either the type or the property is unknown; processResultColumns treats
	 * that as a column whose data does not come from the metamodel.
	 */
	@Override
	protected IMetaProperty getMetaProperty(String domainId, String propertyId)
			throws ModelHandleException {
		IMetaType metaType = getMetaType(domainId, metamodelManager);
		if (metaType != null) {
			return metaType.getPropertyForShortId(propertyId, null);
		}
		return null;
	}
	

	/**
	 * "unassigned" (trimmed, any case) passes through numeric sanitising unchanged, so the filter
	 * code can later turn it into a bound() check instead of a number comparison.
	 */
	@Override
	protected String sanitizeValue(String value, SanitizeUtil.SanitizeValueType valueType) {
		// Unassigned support:  integer or decimal values == filterUnassigned returns filterUnassigned 
		if ((valueType == SanitizeUtil.SanitizeValueType.Integer || valueType == SanitizeUtil.SanitizeValueType.Decimal)
				&& value != null && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(value.trim()) ) {
			return QueryBuilderConstants.filterUnassigned;
		} else {
			return SanitizeUtil.sanitizeSparqlValue(value, valueType);
		}
	}
	
	/**
	 * Entry point. The order of steps matters: project scope, then paths, then saved column names,
	 * then filter kind and filters, and only then result columns, because each step reads state
	 * written by the earlier ones. The SPARQL text is built last from the collected prefixes and
	 * the main select.
	 */
	public String fromJsonToSparql(String jsonStr,
			IMetaModelManager metamodelManager, UserAccountBean userAccount, List<VariableBean> variables, String[] updatedJsonString,
			ReportFilterItems dynamicFilters) throws ModelHandleException {
		
		// Pretty prints the input for debugging; if the text is not valid JSON the raw string is
		// logged instead and parsing below reports the error.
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
		
		jsonStr = preprocessJson(jsonStr, userAccount, dynamicFilters);
	
		// Resolved before any Resource exists, because project filtering and compact rendering
		// compare resource types against it.
		this.configuration = getMetaType(CONFIGURATION_ID, metamodelManager);
	
		// Kept in fields because processResultColumns appends to the variables and SelectStatement
		// passes the dynamic filters to project filtering while rendering.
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
	
		// The input must be a JSON object whose QueryBuilder member is an object holding the path
		// group, filter group and column sections read below.
		ObjectNode root = (ObjectNode) rootNode;
		ObjectNode topNode = (ObjectNode) root.get("QueryBuilder");
		JsonNode manualEditNode = topNode.get(QueryBuilderConstants.manualEdit);
		boolean manualEdit = (manualEditNode != null && "true"
				.equals(manualEditNode.textValue()));
	
		JsonNode projectsNode = topNode.get(QueryBuilderConstants.projects);
		if (projectsNode != null && projectsNode.isArray()) {
			processProjectsFilter(projectsNode, userAccount, dynamicFilters);
		}
	
		JsonNode queryGenFlagsNode = topNode
				.get(QueryBuilderConstants.queryGenFlags);
		// Flag bits steer statement placement; bit 1 is read by processPathGroup.
		int queryGenFlags = (queryGenFlagsNode != null) ? queryGenFlagsNode
				.intValue() : 0;
	
		rootPathGroup = processPathGroup(topNode.get(
				QueryBuilderConstants.topPathGroup).get(
				QueryBuilderConstants.group), dynamicFilters, queryGenFlags);
		// A query with no paths has no resources to select from and is rejected with this message
		// key.
		if (rootPathGroup == null)
			throw new ModelHandleException("SaveQueryBuilder_Empty");
	
		JsonNode columnsNode = topNode.get(QueryBuilderConstants.resultColumns);
		if (columnsNode != null && columnsNode.isArray()) {
			// Runs before filters and columns create property variables, so
			// computePropertyVariable returns the names already stored in the JSON and the
			// regenerated query keeps its column variable names.
			extractColumnVariables(rootPathGroup, columnsNode);
		}
		JsonNode node = topNode.get(QueryBuilderConstants.topFilterGroup).get(
				QueryBuilderConstants.group);
		if (node != null && node.isObject()) {
			// Computed before processFilterGroup because that method and
			// addGraphTripleForFilterOrColumn read filterKind while building statements.
			filterKind = computeFilterKind((ObjectNode) node, rootPathGroup);
			processFilterGroup((ObjectNode) node, rootPathGroup, userAccount,
					null);
		}
		if (columnsNode == null || !columnsNode.isArray()
				|| ((ArrayNode) columnsNode).size() == 0) {
			// Without columns the query would select nothing, so a default column list is
			// generated.
			columnsNode = createJsonNodeForDefaultColumns(jsonStr,
					metamodelManager);
		}
		processResultColumns(columnsNode, rootPathGroup, mainSelect,
				userAccount, manualEdit);
	
		int indent = 0;
		StringBuilder query = new StringBuilder();
		// One PREFIX line per collected prefix, written ahead of the SELECT.
		for (String prefix : prefixes.keySet()) {
			String metaModelUri = prefixes.get(prefix);
			query.append("PREFIX ").append(prefix).append(":");
			query.append(" <").append(metaModelUri).append(">\n");
		}
		appendNewline(query, indent);
	
		mainSelect.appendStatement(query, indent);
	
		reconcileVariableNames(rootNode);
	
		// Only while building, the JSON tree, now holding the variable names, types, column
		// numbers and drill-down names written by processResultColumns, is serialised back for the
		// caller.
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
	/**
	 * For non-metric paths, records each column's stored variable name, minus its modifier suffix,
	 * on every resource the column refers to, so later calls to computePropertyVariable reuse it.
	 * For example "WI1_state_count" with modifier count becomes "WI1_state" and is saved as
	 * "?WI1_state" for that property.
	 */
	private void extractColumnVariables(LogicalGroup rootPathGroup,
			JsonNode columnsNode) {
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
					// Columns without a stored name or property are skipped; they get generated
					// names later.
					if (variableName == null || resources == null
							|| propertyId == null) {
						continue; // No data
					}
					// Strip the modifier suffix from the variable name
					for (String modifierSuffix : getPossibleSuffixes(columnNode)) {
						int modifierIndex = variableName
								.lastIndexOf(modifierSuffix);
						// A match at position zero would leave an empty name, so only a suffix
						// after at least one character is stripped.
						if (modifierIndex > 0) {
							variableName = variableName.substring(0,
									modifierIndex);
							break;
						}
					}

					for (Resource resource : resources) {
						resource.savePropertyVariable(propertyId,
								variableName);
					}
				}
			}
		}
	}

	/**
	 * Suffix candidates come from the aggregation modifier first, then the custom flag, then the
	 * drill-down modifier; the first present source wins and an empty array means nothing is
	 * stripped.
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

	// Assign a position in istructions graph for a statement
	private enum GraphInsertPosition {
        Start,
        AfterStart,
        Compute,
        Append
    }
		
	/*****************************************************************************************************************/
	/* Code for processing the projects from query builder json                                                       /
	/*****************************************************************************************************************/

	
	/*
	 * Project nodes from the json builder are parsed to create a map of project uris
	 * to the project objects of the user
	 * @param projectsNode  json representation of project nodes
	 * @param userAccount login details of user
	 * @param dynamicFilters aggregated dynamic filter
	 */
	private void processProjectsFilter(JsonNode projectsNode, UserAccountBean userAccount, ReportFilterItems dynamicFilters) {

		Map<String, IProject> userProjects = new HashMap<String, IProject>();
		String dataSourceURL = Utils.indexToEndpointUrl(getDataSource().getIndex());

		// Get user projects from the data source
		try {
			BaseRestService service = AppConfiguration.getInstance().getRestService();
			List<IProject> projects = metamodelManager.getEndpointUserProjects( dataSourceURL, userAccount, false, null, false, service);
			for (IProject project : projects) {
				userProjects.put(project.getId(), project);
			}
		} catch (Exception e) {
		}
		
		// While building, every project URI of the query is also recorded in the global dynamic
		// project filter.
		LimitScopeFilterItem dynamicProjectFilter = dynamicFilters.isBuilding() ? dynamicFilters.getGlobalDynamicProjectFilter() : null;
		
		// Populate the projectFilterUris map with mapping of project uri with corresponding project objects
		int numOfProjects = projectsNode.size();
		for (int i = 0; i < numOfProjects; i++) {
			String projectUri = projectsNode.get(i).textValue();
			projectFilterUris.put(projectUri, userProjects.get(projectUri));
			
			// If building, add project id to the dynamic filter
			if( dynamicProjectFilter != null )
				dynamicProjectFilter.addValue(projectUri);
		}
		
		// If running dynamic configuration (and not building), we should see if new project uris were supplied as a dynamic filter
		if( !dynamicFilters.isBuilding() ) {
			List<String> projectUris = dynamicFilters.getRuntimeValues("ProjectIds");
			if( projectUris != null && projectUris.size() > 0 ) {
				projectFilterUris.clear();
				for( String projectUri : projectUris )
					projectFilterUris.put(projectUri, userProjects.get(projectUri));
			}
		}
	
	}
	
	/*****************************************************************************************************************/
	/* Code for processing the Path and Groups portion of the JSON                                                    /
	/*****************************************************************************************************************/


	// Enumeration to describe kind of relationship: optional, required, notExists
	private enum QueryElementKind {
		/**
		 * Whether a pattern must match, may be missing (OPTIONAL) or must not exist (FILTER NOT
		 * EXISTS).
		 */
		Required,
		Optional,
		NotExists
	}

	private enum ReversibleLinkType {
		BIDIRECTIONAL,		// Neither id is marked as inverse
		SRC_INCOMING,		// source id contains _inv
		SRC_OUTGOING,		// source id contains _inv_out
		REV_INCOMING,		// reversible id contains _inv
		REV_OUTGOING		// reversible id contains _inv_out
	}
	
	/*
	 * Determines the link type from the inverse markers in the source and reversible property ids
	 * @param srcPropertyId source property id
	 * @param revPropertyId reversible property id
	 * @return link type
	 */
	private ReversibleLinkType getReversibleLinkType(String srcPropertyId, String revPropertyId) {
		ReversibleLinkType linkType = ReversibleLinkType.BIDIRECTIONAL;
		if (srcPropertyId.indexOf("_inv_out") > 0) {
			linkType = ReversibleLinkType.SRC_OUTGOING;
		} else if (srcPropertyId.indexOf("_inv") > 0) {
			linkType = ReversibleLinkType.SRC_INCOMING;
		} else if (revPropertyId.indexOf("_inv_out") > 0) {
			linkType = ReversibleLinkType.REV_OUTGOING;
		} else if (revPropertyId.indexOf("_inv") > 0) {
			linkType = ReversibleLinkType.REV_INCOMING;
		}
		return linkType;
	}
	
	/*
	 * Processes path and groups from the json builder object
	 * Modifies the logical group representation of the path in groups
	 * @param groupNode 	 json representation of a group of path nodes and/or sub-groups
	 * @param filters	 The filters object
	 * @param queryGenFlags from query builder
	 * @return logical group containing path and groups of query objects
	 * @throws ModelHandleException 
	 */
	private LogicalGroup processPathGroup( JsonNode groupNode, ReportFilterItems filters, int queryGenFlags  ) throws ModelHandleException {

		LogicalGroup group = null;
		// Populate the paths and groups of the query builder
		JsonNode pathsAndGroups = groupNode.get(QueryBuilderConstants.pathsAndGroups);
		if (pathsAndGroups == null || pathsAndGroups.size() <= 0)
			return group;
	
		String operation = groupNode.get(QueryBuilderConstants.operation).textValue();
		group = new LogicalGroup(operation.equals(QueryBuilderConstants.OR));
		int numberOfPathsGroups = pathsAndGroups.size();
		// Shared across the paths of this group so removeRedundantRelationships can compare each
		// path with the conditions already seen.
		HashSet<JsonNode> allConditions = new HashSet<JsonNode>();
		// for each path or group in the node
		Set<String> allResourceLabels = new HashSet<String>();
		for (int i = 0; i < numberOfPathsGroups; i++) {
			JsonNode pathNode = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
			JsonNode subgroupNode = pathsAndGroups.get(i).get(QueryBuilderConstants.group);
			// This is a subgroup, because the node contains a group node
			if (subgroupNode != null) {
				Group subgroup = processPathGroup( subgroupNode, filters, queryGenFlags );
				if( subgroup != null )
					group.addMember(subgroup);
			} else if (pathNode != null) {
				if (operation.equals(QueryBuilderConstants.AND)) {
					pathNode = removeRedundantRelationships(allConditions, pathNode, i);
				}

				ResourceGroup resGroup = new ResourceGroup();
				group.addMember(resGroup);

				JsonNode conditions = pathNode.get(QueryBuilderConstants.conditions);
				// The path-level kind defaults to Required; a condition can override it, and the
				// override carries over to the following conditions of the same path, except that
				// a NotExists path is never overridden.
				QueryElementKind relationKind = getQueryElementKind(pathNode, QueryElementKind.Required);

				Set<String> resourceLabels = new HashSet<String>();

				for (int pathNodeNum = 0; pathNodeNum < conditions.size(); pathNodeNum++) {
					JsonNode condition = conditions.get(pathNodeNum).get(QueryBuilderConstants.condition);
					Resource sourceResource = getResourceInGroup( condition, QueryBuilderConstants.domain, QueryBuilderConstants.domainLabel, group, resGroup );
			
					Resource targetResource = null;
					if (condition.get(QueryBuilderConstants.id)!=null){				
						if (relationKind!=QueryElementKind.NotExists){
							QueryElementKind conditionQueryElementKind = getQueryElementKind(condition, null);
							if (conditionQueryElementKind!=null){
								relationKind = conditionQueryElementKind;
							}
						}
						
						// A linkValidity node adds a resource describing link validity data; each
						// relationship alternative contributes one branch to its union through
						// processLinkValidityResource.
						JsonNode linkValidityNode = condition.get("linkValidity");
						Resource linkValidityResource = null;
						UnionStatement linkValidityUnionStatement = null;
						if (linkValidityNode!=null){
							linkValidityResource = getResourceInGroup( linkValidityNode, QueryBuilderConstants.target, QueryBuilderConstants.targetLabel, group, resGroup );
							linkValidityResource.setIsLinkValidity(true);
							linkValidityResource.setResourceKind(getQueryElementKind(linkValidityNode, QueryElementKind.Required));
							linkValidityUnionStatement = new UnionStatement();
							linkValidityResource.addGraphStatement(linkValidityUnionStatement, GraphInsertPosition.Compute, null);
						}
			
						String targetDomainId = condition.get(QueryBuilderConstants.target).textValue();

						boolean targetUndefined = targetDomainId.equals(QueryBuilderConstants.undefined);
						IMetaType targetType = null;
						if(!targetUndefined){
							targetType = getMetaType(targetDomainId, metamodelManager);
						}
						
						String idString = condition.get(QueryBuilderConstants.id).textValue();
						// A comma-separated id lists alternative properties; each adds its own
						// alternative to the relation union, for example "a:p,a:q" matches a link
						// through either property.
						String[] sourcePropertyIds = idString != null ? idString.split(",") : new String[0];
						if(targetUndefined){
							targetResource = new Resource("x","unknown", null);
							resGroup.addResource(targetResource);
						}else{
							targetResource =  getResourceInGroup( condition, QueryBuilderConstants.target, QueryBuilderConstants.targetLabel, group, resGroup );
							// Chaining the target after the source makes the source's rendering
							// also write the target, nested inside the source's OPTIONAL or NOT
							// EXISTS block when the source has one.
							sourceResource.addNextResourceInPath(targetResource);
						}
			
			
						CompoundStatement relationStatements = new UnionStatement();
						for (String sourcePropertyId : sourcePropertyIds) {
							getRelationshipStatements(sourcePropertyId, relationKind, sourceResource, targetResource, targetType, relationStatements, sourcePropertyIds.length > 1, 
									linkValidityResource, linkValidityUnionStatement);
						}
			
						if (!relationStatements.isEmpty()) {
							// Placement depends on the kind. Required relations join near the
							// start of the source, or of the target when flag bit 1 is set.
							// Optional relations go first in the target, which becomes optional,
							// so the link sits inside the target's OPTIONAL block. NotExists wraps
							// the relation and the target's type triple into a FILTER NOT EXISTS
							// on the source.
							if (relationKind == QueryElementKind.Required) {
								// Flag bit 1 selects joining from the target resource
								if( (queryGenFlags & 1) == 1 ) {
									targetResource.addGraphStatement(relationStatements, GraphInsertPosition.Start, null);
								} else {
									sourceResource.addGraphStatement(relationStatements, GraphInsertPosition.AfterStart, null);
								}
							} else if (relationKind == QueryElementKind.Optional) {
								targetResource.addGraphStatement(relationStatements, GraphInsertPosition.Start, null);
								targetResource.setResourceKind(QueryElementKind.Optional);
							} else if (relationKind == QueryElementKind.NotExists) {
								targetResource.setResourceKind(QueryElementKind.NotExists);
								CompoundStatement compound = new CompoundStatement(QueryElementKind.NotExists);
								compound.add(relationStatements);
								compound.add(targetResource.getRdfTypeTriple());
								sourceResource.addGraphStatement(compound, GraphInsertPosition.Compute, null);
							}
						}
			
					}

					// Collect resource labels only per AND Group
					if (operation.equals(QueryBuilderConstants.AND)) {
						if (sourceResource!=null)
							resourceLabels.add(sourceResource.getDomainLabel());
						if (targetResource!=null)
							resourceLabels.add(targetResource.getDomainLabel());
					}
				}
				// Connectivity check for AND groups. For example paths {A,B} then {C,D} share no
				// label, so the second path is reported with its one-based position 2.
				if (operation.equals(QueryBuilderConstants.AND) && resourceLabels.size() > 0) {
					if (!allResourceLabels.isEmpty()){
						boolean found = false;
						for (String label : resourceLabels) {
							if (allResourceLabels.contains(label)){
								found=true;
								break;
							}
						}
						if (!found){
							throw new ModelHandleException("SaveQueryBuilder_DisconnectedPath", new String[]{String.valueOf(i+1)});
						}
						
					}
					allResourceLabels.addAll(resourceLabels);
				}
			}
		}
		return group;
	}

	/*
	 * Returns query element kind:  required/optional/notExists
	 * @param jsonNode from query builder
	 * @param defaultQueryElementKind returned when no kind is set in the node
	 * @return query element kind
	 */
	private QueryElementKind getQueryElementKind(JsonNode jsonNode, QueryElementKind defaultQueryElementKind) {
		if (jsonNode.get(QueryBuilderConstants.required) != null)
			return QueryElementKind.Required;
		if (jsonNode.get(QueryBuilderConstants.optional) != null)
			return QueryElementKind.Optional;
		if (jsonNode.get(QueryBuilderConstants.notExists) != null)
			return QueryElementKind.NotExists;
		return defaultQueryElementKind;
	}


	// Builds the statements linking source and target resource through the given property and adds them to relationStatements
	private void getRelationshipStatements(String sourcePropertyId, QueryElementKind relationKind,
			Resource sourceResource, Resource targetResource, IMetaType targetType, CompoundStatement relationStatements, boolean inUnion, Resource linkValidityResource, UnionStatement linkValidityUnionStatement) {
		QueryStatement relationship = null;

		IMetaProperty sourceProperty = sourceResource.getMetaType().getPropertyForShortId(sourcePropertyId, null);

		QueryStatement[] sourcePredicateStatement = new QueryStatement[1];

		sourcePropertyId = convertShortId(sourcePropertyId, sourceProperty, sourcePredicateStatement);
		String indirectPropertyId = getIndirectPropertyId(sourceResource.getMetaType(), sourceProperty);

		// The reversible property depends on the target type, so the same source property can be
		// followed in opposite directions for different targets.
		IMetaProperty reversibleProperty =  sourceProperty != null ? sourceProperty.getReversibleProperty(targetType) : null;
		String reversiblePropertyId = null;
		QueryStatement[] reversiblePredicateStatement = new QueryStatement[1];
		if (reversibleProperty != null) {
			// When the reverse property is the same predicate, its id and the missing predicate
			// statement are reused instead of computing a second indirection.
			if(reversibleProperty.getURI().equals(sourceProperty.getURI())){
				reversiblePropertyId = sourcePropertyId;
				reversiblePredicateStatement[0] = null;
			}else{
				reversiblePropertyId = reversibleProperty.getShortID();
				reversiblePropertyId = convertShortId(reversiblePropertyId, reversibleProperty, reversiblePredicateStatement);
			}
		}

		// This default makes the final Optional wrapping pick the source predicate statement when
		// there is no reversible property.
		ReversibleLinkType linkType = ReversibleLinkType.REV_INCOMING;

		if (reversiblePropertyId == null) {
			if (indirectPropertyId != null) {
				CompoundStatement compound = new CompoundStatement(relationKind);
				String nestedObjectVar = sourceResource.computePropertyVariable( indirectPropertyId );
				compound.add(new RdfTriple(sourceResource.getConceptUriVariable(), indirectPropertyId, nestedObjectVar));
				compound.add(new RdfTriple(nestedObjectVar, sourcePropertyId, targetResource.getConceptUriVariable()));
				relationship = compound;
			} else if( sourceProperty instanceof ILqeMetaProperty && ((ILqeMetaProperty)sourceProperty).valuesResideInContainer() ) {
				CompoundStatement compound = new CompoundStatement(relationKind);
				// Create predicate for this path
				String propertyVar = sourceResource.computePropertyVariable( sourceProperty.getShortID() );
				// Values residing in a container are reached in two hops; the second triple uses a
				// predicate variable, so any predicate from the container to the target matches.
				String containerVar = propertyVar + "_container";
				String ignorePredicate = propertyVar + "_ignore";
				compound.add( new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, containerVar) );
				compound.add( new RdfTriple(containerVar, ignorePredicate, targetResource.getConceptUriVariable()) );
				relationship = compound;
			} else {
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), relationKind);
			}
			
			if (linkValidityResource!=null){
				processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
			}
			// Only Required and NotExists are wrapped here; the Optional case is wrapped once at
			// the end of the method for all branches.
			if (relationKind == QueryElementKind.Required) {
					CompoundStatement compound = new CompoundStatement(relationKind);
					compound.add(sourcePredicateStatement[0]);			
					compound.add(relationship);
					relationStatements.add(compound);
			} else if (relationKind == QueryElementKind.NotExists) {
				// Inside a NOT EXISTS block the relation itself must be a plain required pattern;
				// the negation comes from the surrounding compound the caller builds.
				relationship.setStatementKind(QueryElementKind.Required);
				if (sourcePredicateStatement[0] == null) {  
					relationStatements.add(relationship);
				} else {
					CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
					compound.add(sourcePredicateStatement[0]);			
					compound.add(relationship);
					relationStatements.add(compound);
				}
			}
		} else {
			
			linkType = getReversibleLinkType(sourcePropertyId, reversiblePropertyId);

			switch (linkType) {
			case BIDIRECTIONAL:
				// Either direction may be stored, so both triples are offered as UNION
				// alternatives, each required within its branch.
				UnionStatement union2 = new UnionStatement(QueryElementKind.Required);
				union2.add( new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), QueryElementKind.Required));
				union2.add( new RdfTriple(targetResource.getConceptUriVariable(), reversiblePropertyId, sourceResource.getConceptUriVariable(), QueryElementKind.Required));
				relationship = union2;
				if (relationKind == QueryElementKind.Required) {					
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(reversiblePredicateStatement[0]);	
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
					processLinkValidityResource(targetResource, reversiblePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case SRC_INCOMING:
				relationship = new RdfTriple(targetResource.getConceptUriVariable(), reversiblePropertyId, sourceResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {					
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(reversiblePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(targetResource, reversiblePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case SRC_OUTGOING:
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), reversiblePropertyId, targetResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(reversiblePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(sourceResource, reversiblePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case REV_INCOMING:
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case REV_OUTGOING:
				relationship = new RdfTriple(targetResource.getConceptUriVariable(), sourcePropertyId, sourceResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(targetResource, sourcePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			}
			// Same as for the single-direction case: NOT EXISTS content is required inside,
			// together with the predicate statements that the chosen direction uses.
			if (relationKind == QueryElementKind.NotExists) {
				relationship.setStatementKind(QueryElementKind.Required);
				CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
				switch(linkType) {
				case BIDIRECTIONAL:
					compound.add(sourcePredicateStatement[0]);			
					compound.add(reversiblePredicateStatement[0]);			
					break;
				case SRC_INCOMING:
				case SRC_OUTGOING:
					compound.add(reversiblePredicateStatement[0]);			
					break;
				case REV_INCOMING:
				case REV_OUTGOING:
					compound.add(sourcePredicateStatement[0]);			
				}
				compound.add(relationship);
				relationStatements.add(compound);
			}
		}
		// Optional links become a required compound; the optionality comes from the target
		// resource, which the caller has marked Optional, so the whole link lives inside the
		// target's OPTIONAL block.
		if (relationKind == QueryElementKind.Optional) {
			relationship.setStatementKind(QueryElementKind.Required);
			CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
			switch(linkType) {
			case BIDIRECTIONAL:
				compound.add(sourcePredicateStatement[0]);			
				compound.add(reversiblePredicateStatement[0]);			
				break;
			case SRC_INCOMING:
			case SRC_OUTGOING:
				compound.add(reversiblePredicateStatement[0]);			
				break;
			case REV_INCOMING:
			case REV_OUTGOING:
				compound.add(sourcePredicateStatement[0]);			
			}
			compound.add(relationship);
			relationStatements.add(compound);
		}
	}

	/**
	 * Leaf of the filter tree: the variable that was filtered, its finished SPARQL expression, and
	 * the value terms used for a VALUES table.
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
	
	/**
	 * Appends one alternative to the link validity union. It joins the source's version content
	 * hash and the target's version content hash to a validity resource through validateSourceHash
	 * and validateTargetHash, and ties the validity resource to the relationship predicate through
	 * dcterms:type. The shared hash variables make all seven triples match as one pattern.
	 */
	private void processLinkValidityResource(Resource sourceResource, String relationshipPredicate, Resource targetResource, 
												Resource linkValidityResource, UnionStatement linkValidityUnionStatement)
	{
		CompoundStatement linkValidityStatements = new CompoundStatement(QueryElementKind.Required);
		
		// source hash version
		String sourceContentHashVariable = sourceResource.computePropertyVariable("contentHash");
		String sourceHashVersionVariable = sourceResource.computePropertyVariable("contentHashVersion");
		linkValidityStatements.add(new RdfTriple(sourceHashVersionVariable, "dcterms:isVersionOf", sourceResource.getConceptUriVariable()));
		linkValidityStatements.add(new RdfTriple(sourceHashVersionVariable, "ns_validity_:contentHash", sourceContentHashVariable));

		// relationship or link data
		String linkValidityVariable = linkValidityResource.getConceptUriVariable();
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "ns_validity_:validateSourceHash", sourceContentHashVariable));
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "dcterms:type", relationshipPredicate));
		
		// target hash version
		String targetContentHashVariable = targetResource.computePropertyVariable("contentHash");
		String targetHashVersionVariable = targetResource.computePropertyVariable("contentHashVersion");
		linkValidityStatements.add(new RdfTriple(linkValidityVariable, "ns_validity_:validateTargetHash", targetContentHashVariable));
		linkValidityStatements.add(new RdfTriple(targetHashVersionVariable, "ns_validity_:contentHash", targetContentHashVariable));
		linkValidityStatements.add(new RdfTriple(targetHashVersionVariable, "dcterms:isVersionOf", targetResource.getConceptUriVariable()));

		
		linkValidityUnionStatement.add(linkValidityStatements);

	}

	/**
	 * Builds the FilterGroup tree for one JSON group and attaches it to its parent, or makes it
	 * the root. OR and OR_NOT make an OR group, and AND_NOT and OR_NOT make it negated. For each
	 * filter it finds the resources, creates the property variable through
	 * addGraphTripleForFilterOrColumn and stores the expression as a FilterExpression. With
	 * AFTER_PROPERTY it also appends the expression as a FILTER to each resource.
	 */
	private void processFilterGroup(ObjectNode filterGroupNode, LogicalGroup rootPathGroup, UserAccountBean user,  FilterGroup parentFilterGroup) throws ModelHandleException
	{
		//Calculate Group Operation for all children (AND, OR, NOT)
		String operator = filterGroupNode.get(QueryBuilderConstants.operation).textValue();
		boolean isOr = rootPathGroup.isOrGroup();
		FilterGroup thisFilterGroup = new FilterGroup(operator.equals(QueryBuilderConstants.OR) || operator.equals(QueryBuilderConstants.OR_NOT), operator.equals(QueryBuilderConstants.AND_NOT) || operator.equals(QueryBuilderConstants.OR_NOT));
		
		if(parentFilterGroup == null)
			rootFilterGroup = thisFilterGroup;
		else
			parentFilterGroup.addMember(thisFilterGroup);
		
		//Exit condition for no children
		JsonNode filtersAndGroups = filterGroupNode.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups != null)
		{
			int numberOfFiltersGroups = filtersAndGroups.size();
			// An empty list returns after the group has been attached; an empty group writes
			// nothing when rendered.
			if (numberOfFiltersGroups == 0)
			{
				return;
			}
			
			//Create the SPARQL filter for each individual filter
			for(int i = 0; i < numberOfFiltersGroups; i++)
			{
				JsonNode filterNode = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				
				if (filterNode != null)
				{
					//If filterNode is not null then we create 1 resource & possibly zero to many property nodes
					StringBuilder expression = new StringBuilder();
					List<String> varValues = new ArrayList();
					String propertyValueVar = null;
					
					String domainId = filterNode.get(QueryBuilderConstants.domain).textValue();
					String domainLabel = getFilterDomainLabel(filterNode);
					IMetaType metaType = getMetaType(domainId, metamodelManager);
					//If we can't find a resource with this domainId then 
					//We should fail the query parsing , something changed
					List<Resource> resources = rootPathGroup.findResource(domainId, domainLabel);
					// A filter on a resource that no path contains cannot be expressed, so the
					// query is rejected with the domain label.
					if(resources == null || resources.size() == 0)
					{
						throw new ModelHandleException(
								"SaveQueryBuilder_IrrelvantFilter",
								new String[] { domainLabel });
					}
	
					//TODO we should verify all the resources have the same required / optional kind
					String resourceConceptUri = resources.get(0).getConceptUriVariable();
	
					String propertyId = filterNode.get(QueryBuilderConstants.id).textValue();
					IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);
					if(metaProperty == null)
					{
						throw new ModelHandleException(
								"SaveQueryBuilder_MissingProperty",
								new String[] { propertyId });
					}
	
					boolean resourceIsOptional = false;
		            
					//if all resources are "not exists" ones the filter only checks that the resource is unbound
					boolean notExists = true;
	
		            for(Resource resource : resources)
		            {
		            	QueryElementKind kind = resource.getResourceKind();
		                // When every resource is a NOT EXISTS one (not link validity), no value
		                // can be read, and the filter only asks that the resource is unbound.
		                if (!(kind == QueryElementKind.NotExists && !resource.isLinkValidity))
		                {
		                	notExists = false;
		                }
		                if (kind == QueryElementKind.Optional )
		                {
		                	resourceIsOptional = true;
		                }
	                    
		            }
		            
		            if(notExists)
		            {
		            	propertyValueVar = resourceConceptUri;
		            	expression.append("!bound(").append(propertyValueVar).append(") ");
		            }
		            else
		            {
				    	//For each filter, calculate the property SPARQL and capture in a separate variable
				    	String range = metaProperty.getTypeURI();
		    	        boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
	
		    			String filterNodeOperation = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
		    			
		                //If we are unassigned then we must make the property linked to resource as optional
		    			boolean isOptional =  (isFilterUnassigned(filterNode, isDate)
		                			|| thisFilterGroup.inOrGroup()
		                			|| QueryBuilderConstants.filterDoesNotContain.equals(filterNodeOperation)
		                			|| QueryBuilderConstants.filterIsNot.equals(filterNodeOperation)
		                			|| QueryBuilderConstants.filterIsNotAnyOf.equals(filterNodeOperation));
		    			
		                //For URI type property then the resource is equal to the value
		    			if(propertyId.equals("xsd:anyURI"))
		    			{
		    				propertyValueVar = resourceConceptUri;
		    			}
		    			else
		    			{
		                	propertyValueVar = addGraphTripleForFilterOrColumn(resources, propertyId, filterNode, isOptional, null, isOr);
		    			}
		                
		                if(resourceIsOptional)
		    			{
		    				//Add a null check to the filter for values that don't exist
		    				//FILTER (!BOUND(?pUnitMultOpt2) || ?pUnitMultOpt2 = 1000000)
		    				expression.append(QueryBuilderConstants.openBrace).append("!bound(").append(propertyValueVar).append(") || ");
		    			}
		    			
		    			String filterExpression = calculateFilterNodeExpression(filterNode, metaProperty, propertyValueVar, resourceConceptUri, user, varValues);
		    			// A filter without values adds nothing to the tree, though its property
		    			// pattern has already been added.
		    			if(filterExpression == null || filterExpression.length() == 0)
		    				continue;
		    			expression.append(filterExpression);
		                
		                if(resourceIsOptional)
		    			{
		    				expression.append(QueryBuilderConstants.closedBrace);
		    			}
		            }
	
					FilterGroup variableFilter = new FilterExpression(propertyValueVar, expression.toString(), varValues);
					thisFilterGroup.addMember(variableFilter);
					
					if(filterKind == FilterKind.AFTER_PROPERTY)
					{
						// With AFTER_PROPERTY the same FILTER is appended after the property
						// patterns of every resource, skipping NOT EXISTS link validity resources,
						// whose blocks are written separately.
						QueryStatement propFilter = new QueryStatement("FILTER(" + expression.toString() + ")");
						for(Resource resource : resources)
						{
							if(!(resource.isLinkValidity && resource.getResourceKind() == QueryElementKind.NotExists))
								resource.addGraphStatement(propFilter, GraphInsertPosition.Append, null);
						}
					}
				}
				else
				{
					JsonNode groupNode = filtersAndGroups.get(i).get(QueryBuilderConstants.group); 
					if (groupNode != null)
					{
						if(!isEmptyGroup(groupNode))
						{
							processFilterGroup((ObjectNode)groupNode, rootPathGroup, user, thisFilterGroup);
						}
				    }
				}
				
			}
		}
	}
	
	/**
	 * Chooses the expression builder from the property type. Enumerations and user-typed
	 * properties come first, whatever their range, then string, URI, date, boolean and numeric
	 * ranges. Returns null when the filter has no values, which makes the caller drop it; other
	 * ranges give an empty string. Value terms for a VALUES table are appended to varValues.
	 */
	private String calculateFilterNodeExpression(JsonNode filterNode, IMetaProperty metaProperty, String propertyValueVar, String resourceConceptUri, UserAccountBean user, List<String> varValues) throws ModelHandleException
	{
    	StringBuilder expression = new StringBuilder();

    	String range = metaProperty.getTypeURI();

	    boolean isDate = range.equals("http://www.w3.org/2001/XMLSchema#date") || range.equals("http://www.w3.org/2001/XMLSchema#dateTime");
	    boolean isDateOnly = range.equals("http://www.w3.org/2001/XMLSchema#date");

		String multiValueSeparator = metaProperty.getMultiValueStringSeparator();    			
		
		if(metaProperty.isEnumerationProperty() || metaProperty.isOfUserType())
		{
			List<EnumerationValue> possibleValues = null; 
			// Only resource-shape models list possible values; parseFilterEnumeration uses them to
			// replace a value id with its value.
			if(metaProperty.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape || 
				metaProperty.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape)
			{
				possibleValues = metaProperty.getListOfPossibleValues(null, null, false, false, null) ;
			}
			JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
			
			if (values == null || values.size() == 0)
			{
				//ignore a filter if no values are specified in the filter
				return null;
			} 
		
			parseFilterEnumeration(filterNode, values, possibleValues, 
										propertyValueVar,
										metaProperty.isOfUserType() ? user : null, 
										expression, varValues);
		}
	    else
	    {
	    	//value is a textbox (string, URL, Date, Time, Numeric, Boolean) 
	        JsonNode value = filterNode.get(QueryBuilderConstants.filterValue);
	        String valueStr = null;
	        // Date filters may carry only a relative operator such as Today, so a missing value is
	        // checked later for them.
	        if (!isDate && (value == null || value.get(0) == null))
	        {    
	        	//ignore a filter if no values are specified
	        	return null;
	        }
	        
	        if (value != null)
	        {
		        // The value may be an array, whose first element is used here, or a single text
		        // node.
		        if (value.get(0) != null)
		        {
		            valueStr = value.get(0).textValue();
		        }
		        else
		        {
		            valueStr = value.textValue();
		        }
	        }
	    	if(range.equals("http://www.w3.org/2001/XMLSchema#string"))
	        {
	    		parseFilterString(filterNode, propertyValueVar, valueStr,
	    				expression, varValues, multiValueSeparator, false);
	        }
	    	else if (range.equals("http://www.w3.org/2001/XMLSchema#anyURI"))
			{
	    		parseFilterString(filterNode, resourceConceptUri, valueStr,
	    				expression, varValues, multiValueSeparator, true);
	        }
	        else if (isDate) 
	        {
	            //a relative date filter may come without a filter value
	            JsonNode relativeDateOpNode = filterNode.get(QueryBuilderConstants.filterRelativeDateOp);
	            String relativeDateOp = null;
	            if (relativeDateOpNode != null)
	            {
	                relativeDateOp = relativeDateOpNode.textValue();
	            }
	            if (relativeDateOp == null && valueStr == null)
	            {
	            	//ignore a filter if no values are specified in the filter
	            	return null;
	            }
	            
	            parseFilterDate(filterNode, propertyValueVar, expression, varValues, 
	            				valueStr, isDateOnly);
	        }
	        else if (range.equals("http://www.w3.org/2001/XMLSchema#boolean")) 
	        {
	        	parseFilterBoolean(propertyValueVar, valueStr, expression, varValues);
	        }
	        else if (range.equals("http://www.w3.org/2001/XMLSchema#double")
					|| range.equals("http://www.w3.org/2001/XMLSchema#float")
					|| range.equals("http://www.w3.org/2001/XMLSchema#decimal")
					|| range.equals("http://www.w3.org/2001/XMLSchema#int")
					|| range.equals("http://www.w3.org/2001/XMLSchema#integer")
					|| range.equals("http://www.w3.org/2001/XMLSchema#long")
					|| range.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger"))
	        {

	    		// Several numeric values form one IN test and the operator is not applied. For
	    		// example ["unassigned","3","abc","5"] gives "(!bound(?v) || str(?v)= \"\")" from
	    		// parseFilterNumber; its closing parenthesis is removed and " || ?v IN (3 , 5))"
	    		// appended. "abc" is dropped because only text BigDecimal accepts is written into
	    		// the query.
	    		if(value instanceof ArrayNode && ((ArrayNode)value).size() > 1)
	    		{
	    			boolean hasUnassigned = false;
	    			ArrayNode array = (ArrayNode)value;
	    			List<String> numericValues = new ArrayList();
	    			for(int i = 0; i < array.size(); i++)
	    			{
	    				String val = array.get(i).textValue();
	    				if(QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(val))
	    					hasUnassigned = true;
	    				else if(val != null)
	    				{
	    					//only plain numbers are written into the query
	    					try
	    					{
	    						new java.math.BigDecimal(val.trim());
	    						numericValues.add(val.trim());
	    					}
	    					catch(NumberFormatException e)
	    					{
	    						// not a number, skipped
	    					}
	    				}
	    			}
    				if(hasUnassigned)
    				{
    					//unassigned values
						parseFilterNumber(propertyValueVar, QueryBuilderConstants.filterUnassigned, range, filterNode, "http://www.w3.org/2001/XMLSchema#", expression, varValues);
    				}
    				if(numericValues.size() > 0)
    				{
    					boolean addLastParenthesis = false;
    					//extend the unassigned check "(...)" with the value list inside the same parenthesis
    					if(hasUnassigned && expression.length() > 1 && expression.charAt(0) == '(' && expression.charAt(expression.length()-1) == ')')
    					{
    						addLastParenthesis = true;
    						expression.setLength(expression.length()-1);
    						expression.append(" || ");
    					}
    					expression.append(propertyValueVar).append(" IN (");
    					for(int i = 0; i < numericValues.size(); i++)
    					{
    						String val = numericValues.get(i);
    						if(i>0)
    							expression.append(" , ");
							expression.append(val);
    					}
    					expression.append(')');
    					if(addLastParenthesis)
    						expression.append(')');
    				}
	    			
	    			return expression.toString();
	    		}
	    		
	    		parseFilterNumber(propertyValueVar, valueStr, range, filterNode, "http://www.w3.org/2001/XMLSchema#", expression, varValues);
	        }
	    }
		return expression.toString();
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

		/**
		 * For example ?a combined with ?b gives CONCAT(COALESCE(str(?a), ''),COALESCE(str(?b),
		 * '')); returns null when nothing is combined, and the caller then sorts by the plain
		 * variable.
		 */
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
		// Hidden columns are dropped before numbering, so column indexes and columnNumber count
		// visible columns only.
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
		// For an OR root every aggregate subquery becomes one UNION branch instead of a direct
		// child of the main select.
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
			// Known before the second pass so that every plain column can be grouped when an
			// aggregate of versions is present.
			if ("jrs:versionSkew".equals(propertyId)) {
				hasVersionSkewColumns = true;
			}

			// order demand in defined result columns
			if (columnNode.get(QueryBuilderConstants.sortType) != null) {
				String sortType = columnNode.get(QueryBuilderConstants.sortType).textValue();

				// A sort entry needs a parsable sortOrder, or no sortOrder and a non-empty
				// sortType, which counts as order 0; anything else is not sorted and takes no slot
				// in sortList.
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
			// Ascending order numbers; the second pass places each column at the index of its
			// number.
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
			// One slot per sortable column counted in the first pass.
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

			// Custom data columns, manual edits and properties missing from the metamodel are
			// passed through with their stored variable name, type and label; no pattern is
			// generated, so the variable must already exist in the query.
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
				// Cuts a trailing "[...]" together with the character before it; for example "Work
				// Item [1]" has '[' at index 10 and becomes "Work Item".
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
				// Consecutive columns with the same custom label are sorted together through the
				// first one's SortInfo.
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
					// Every column property must belong to a resource on the paths; otherwise the
					// column label and domain label are reported.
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
				// Stored names of the form "?title..." refer to the URL resource title; for
				// example "?title1" becomes "?URL1_title".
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
			// A filter value list holding a single JSON null does not count as a values filter.
			boolean hasValuesFilter = values != null && values.size() > 0
					&& (values.size() > 1 || !values.get(0).isNull()); // must not be [null]
			boolean addColumnAsFilter = hasDateFilter || hasValuesFilter;

			// Apply filter calculations where needed.
			for (Property property : properties) {
				property.metaProperty = property.metaType.getPropertyForShortId(property.propertyId, null);

				// The resource URI is the value, so no triple is added; a drill-down variable is
				// bound straight from the concept URI variable.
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
					// Version skew has no property triple; the name is only used as the alias of
					// the version count.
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
						// Enumeration values of a custom aggregate are optional so the expression
						// still sees rows without a value.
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
					// The filtered or extracted variable is copied into the drill-down variable by
					// a BIND on each resource, and the column then selects the property's plain
					// variable.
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
					// A stored name differing from the generated one is kept through "(generated
					// AS stored)"; a drill-down column always uses the generated name.
					columnVariable = (existingVariableName != null && ddPropertyVariable == null) ? existingVariableName
							: properties.get(0).propertyName;
					if (properties.get(0).isVersionSkewColumn) {
						// Version skew counts distinct version URIs of the column's first
						// resource.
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
					// MIN and MAX need a date or number type, and AVG and SUM a number type; a
					// mismatch is reported with the column label.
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
						// For example "?WI1_estimate" with modifier sum gives "?WI1_estimate_sum".
						columnVariable = properties.get(0).propertyName + '_' + modifier;
					}
				}

				// We need to make sure that we do not have duplicate names (and are not already used)
				columnVariable = generateUniqueColumnVariable(modifierVariables, columnVariable);
				// Remember this for later checks
				modifierVariables.add(columnVariable);

				String modifierExpression = null;

				// A count with its own column filter counts only resources that pass the filter.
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
					// The percentage divides the aggregate by the count of all distinct resources
					// in the subquery; a count of 3 among 12 resources gives 3 / 12.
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
					// For metric queries every other aggregate subquery selects a constant
					// placeholder for this column.
					for (SelectStatement otherModifierSubquery : modifierSubqueries) {
						if (otherModifierSubquery.equals(modifierSubquery))
							continue;

						String placeholderSelect = MessageFormat.format("({0} AS {1})", Double.toString(QueryBuilderConstants.IGNORE_VALUE),
								columnVariable);
						otherModifierSubquery.addSelectVariable(placeholderSelect);
					}
				}
			}

			// add the new defined column variable to the client call parameter and take the given column label from
			// metamodel
			String type = null;
			// Type sent to the client: the stored type for custom columns, or xsd:string when
			// absent; integer, or a percentage type, for a count modifier spelled exactly as the
			// constant; anyURI for names ending in "URL"; otherwise the metamodel type with the
			// XSD namespace shortened to "xsd:".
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
				// For URI columns the metamodel id is replaced by an application id, or null, used
				// for compact rendering.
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
					// The column goes to the slot of the first equal order number, or the next
					// free slot after it. For example orders 2, 0, 2 sort to [0,2,2]; the first
					// column takes slot 1, the second slot 0 and the third slot 2.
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
				// A follower column adds its variable to the last SortInfo only when the labels
				// really match.
				if (lastSortInfo != null && columnLabel != null && columnLabel.equals(lastSortInfo.columnLabel)) {
					if (lastSortInfo.combineWithColumnNames == null)
						lastSortInfo.combineWithColumnNames = new ArrayList<String>();
					lastSortInfo.combineWithColumnNames.add(columnVariable);
				}
			}
		}

		if (sortList != null) {
			// Slots left empty, such as those of skipped columns, are passed over.
			for (int i = 0; i < sortList.length; i++) {
				if (sortList[i] != null) {
					mainSelect.addOrderByVariable(sortList[i]);
				}
			}
		}
	}

    /**
     * Appends 1, 2, ... until the name is free; for example "?a_sum" already used gives "?a_sum1",
     * and if that is used too, "?a_sum2".
     */
    private String generateUniqueColumnVariable(Set<String> modifierVariables, String columnVariable) {
        //check for duplicates in variable names
        if (modifierVariables.contains(columnVariable)) {
            int suffix = 1;
            String newModifierVariable = columnVariable + (suffix++);
            while (modifierVariables.contains(newModifierVariable)) {
                newModifierVariable = columnVariable + (suffix++);
            }
            columnVariable = newModifierVariable;
        }
        return columnVariable;
    }

    /**
     * Adds to each resource the pattern that reads one property and returns the variable to select
     * or filter on. Dereferenced values, such as enumerations and users, read the raw value into
     * an "_enumValue" variable and bind a display name. With a filter, a separate
     * "_enumFilterValue" variable holds the stable URI, merge shape or mailbox to compare against.
     * All resources share the variable name computed on the first resource.
     */
    private String addGraphTripleForFilterOrColumn(List<Resource> resources, String propertyId, JsonNode filterNode, boolean isOptional,
            ModifierSelectStatement modifierSubquery, boolean inUnion) throws ModelHandleException {
        // A dcterms:title pattern is never made optional by this parameter.
        QueryElementKind kind = isOptional && !propertyId.equals("dcterms:title") ? QueryElementKind.Optional : QueryElementKind.Required;
        String propertyValueVar = resources.get(0).computePropertyVariable(propertyId);
        IMetaType metaType = resources.get(0).getMetaType();
        IMetaProperty property = metaType.getPropertyForShortId(propertyId, null);
        if (property == null) {
            throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {propertyId});
        }
        
        QueryStatement[] predicateStatement = new QueryStatement[1];
        String propertyIdOrVar = convertShortId(propertyId, property, predicateStatement);
        // Users are always dereferenced, which reads their name and, for mailbox filters, their
        // mailbox.
        boolean valueIsUser = FOAF.Person.getURI().equals(property.getTypeURI());
        IMetaProperty.EnumPropertyKind enumKind = valueIsUser ? IMetaProperty.EnumPropertyKind.DEREF_VALUES : property.getEnumPropertyKind();
        String predicateValueVar = enumKind != IMetaProperty.EnumPropertyKind.DEREF_VALUES && enumKind != IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES ?
                propertyValueVar : propertyValueVar + "_enumValue";
        
        boolean userFilterIsMbox = false;
        boolean userFilterIsNot = false;
        if (valueIsUser && filterNode != null && filterNode.get(QueryBuilderConstants.filterValue) != null) {
            JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
            if (values.size() > 0) {
                String userFilterValue = values.get(0).textValue();
                String filterOperator = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
                // A first filter value not starting with "http" is taken as a mailbox; the negated
                // operators make the mailbox pattern optional so users without one are kept.
                boolean isUrl = userFilterValue.indexOf("http") == 0;
                userFilterIsMbox = !isUrl;
                userFilterIsNot = filterOperator.equals(QueryBuilderConstants.filterIsNot) || filterOperator.equals(QueryBuilderConstants.filterIsNotAnyOf);
            }
        }
        String filterValueVar = predicateValueVar;
        boolean lookForStabeUri = false;
        boolean enumIsMergedShapeUri = false;
        if (filterNode != null && (enumKind == IMetaProperty.EnumPropertyKind.DEREF_VALUES || enumKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES)) {
            filterValueVar = propertyValueVar + "_enumFilterValue";
            // For jrs:type stored as oslc:instanceShape the filter compares the merge shape; other
            // dereferenced filters compare the owl:sameAs URI or the value itself.
            if (propertyId.equals("jrs:type") && propertyIdOrVar.equals("oslc:instanceShape")) {
                enumIsMergedShapeUri = true;
            } else {
                lookForStabeUri = true;
            }
        }

        // With a VALUES table, an optional filtered property becomes a UNION of the value pattern
        // and a branch binding "" when the property is absent, so a VALUES row can match missing
        // values.
        boolean useUnion = filterNode != null && isOptional && filterKind == FilterKind.USE_VALUES;
        String indirectPropertyId = getIndirectPropertyId(metaType, property);
        for (Resource resource : resources) {
            QueryStatement graphStatement = findExistingPropertyStatement(resource, propertyIdOrVar, indirectPropertyId);
            // An existing pattern for the property is reused for columns; with a filter a pattern
            // is still added unless the existing one already binds the filter variable.
            boolean addStatements = graphStatement == null || filterNode != null;
            if (graphStatement != null && filterNode != null) {
                if (graphStatement.toString().indexOf(filterValueVar) > 0) {
                    addStatements = false;
                }
            }
            if (addStatements) {
                boolean requiredTitleMayNotBeDefined = false;
                // oslc:Resource may lack a title, so the title is read optionally into a temporary
                // variable and later coalesced with the resource URI.
                if (propertyIdOrVar.equals("dcterms:title") && resource.getDomainId().equals(("oslc:Resource"))) {
                    requiredTitleMayNotBeDefined = true;
                    predicateValueVar = propertyValueVar + "_tmp";
                    kind = QueryElementKind.Optional;
                }
                CompoundStatement unionNoValue = null;
                if (useUnion) {
                    //if this is a UNION, mark the property required within, ie, not OPTIONAL, explicitly handle empty value outside of the union
                    kind = QueryElementKind.Required;
                    unionNoValue = new CompoundStatement(kind);
                    String noValueBind = MessageFormat.format("BIND( \"\" as {0})", predicateValueVar);
                    unionNoValue.add(new QueryStatement(noValueBind));
                    unionNoValue.add(predicateStatement[0]);
                    unionNoValue.add(new RdfTriple(resource.getConceptUriVariable(), propertyIdOrVar, predicateValueVar + "_none", QueryElementKind.NotExists));
                }
                String enumParentPredicate = "skos:broader";
                // Iterations form their tree through parentIteration instead of skos:broader.
                if ("process:iteration".equals(propertyIdOrVar)) {
                    //Iteration in an iteration tree is treated differently, not as a skos:broader hierarchy
                    enumParentPredicate = "process:parentIteration";
                }
                String enumName = propertyValueVar + "_enumName";
                String enumParent = propertyValueVar + "_enumParent";
                String enumParentUri = propertyValueVar + "_enumParentUri";
                QueryStatement bindValueName = new QueryStatement("");
                CompoundStatement extractValueCompound = new CompoundStatement(kind);
                QueryStatement extractValue = null;
                if (indirectPropertyId != null) {
                    // the indirect property case, where we have to find where the indirectPropertyId has propertyId set
                    extractValue = new CompoundStatement(QueryElementKind.Required);
                    String nestedObjectVar = resource.computePropertyVariable(indirectPropertyId);
                    ((CompoundStatement)extractValue).add(new RdfTriple(resource.getConceptUriVariable(), indirectPropertyId, nestedObjectVar));
                    ((CompoundStatement)extractValue).add(new RdfTriple(nestedObjectVar, propertyIdOrVar, predicateValueVar));
                } else {
                    String nonAsciiDecodedStr ="";
                    try {
                        // The predicate may hold percent-encoded characters, which are decoded
                        // before the triple is written.
                        nonAsciiDecodedStr = URLDecoder.decode(propertyIdOrVar, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // should not happen
                        throw new IllegalStateException(e);
                    }
                    extractValue = new RdfTriple(resource.getConceptUriVariable(), nonAsciiDecodedStr, predicateValueVar);
                }
                extractValueCompound.add(predicateStatement[0]);
                extractValueCompound.add(extractValue);
                CompoundStatement extractParentCompound = new CompoundStatement(QueryElementKind.Optional); // used for hierarchical values
                UnionStatement union = new UnionStatement();
                switch (enumKind) {
                case UNKNOWN:
                case MULTI_VALUES:
                    //no additional properties needed
                    if (modifierSubquery != null) {
                        // In an aggregate subquery the pattern is added once per resource, checked
                        // through the subquery's per-resource list.
                        if (!modifierSubquery.containsStatement(extractValueCompound, resource)) {
                            modifierSubquery.add(extractValueCompound, resource);
                        }
                    } else if (useUnion) {
                        union.add(extractValueCompound);
                        union.add(unionNoValue);
                        resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                    } else {
                        resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                    }
                    if (requiredTitleMayNotBeDefined) {
                        String nameBind = MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})", predicateValueVar, resource.getConceptUriVariable(), propertyValueVar);
                        bindValueName = new QueryStatement(nameBind);
                        resource.addBindStatement(bindValueName);
                    }
                    break;
                case DEREF_VALUES:
                    // dereferenced values
                    if (userFilterIsMbox) {
                        QueryElementKind mboxKind = userFilterIsNot ? QueryElementKind.Optional : QueryElementKind.Required;
                        extractValueCompound.add(new RdfTriple(predicateValueVar, "foaf:mbox", filterValueVar, mboxKind));
                    } else if (lookForStabeUri) {
                        CompoundStatement stableUriCompound = new CompoundStatement(QueryElementKind.Required);
                        String sameAsVar = propertyValueVar + "_enumSameAs";
                        stableUriCompound.add(new RdfTriple(predicateValueVar, "owl:sameAs", sameAsVar, QueryElementKind.Optional));
                        // The stable URI is the owl:sameAs target when present, otherwise the
                        // value itself.
                        extractValueCompound.addBindStatement(resource, new QueryStatement(MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})",  sameAsVar, predicateValueVar, filterValueVar)));
                        extractValueCompound.add(stableUriCompound);
                    } else if (enumIsMergedShapeUri) {
                        RdfTriple extractMergedShapeUri = new RdfTriple(predicateValueVar, "merge:mergeShape", filterValueVar);
                        extractValueCompound.add(extractMergedShapeUri);
                    }
                    QueryStatement extractEnumName;
                    if (valueIsUser) {
                        extractEnumName = new RdfTriple(predicateValueVar, "foaf:name", enumName, QueryElementKind.Optional);
                    } else {
                        String statement = MessageFormat.format("'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'",
                                predicateValueVar, enumName);
                        extractEnumName = new QueryStatement(statement, QueryElementKind.Optional);
                    }
                    extractValueCompound.add(extractEnumName);
                {
                        // Plain columns write the pattern and then bind the name on the resource;
                        // in subqueries and unions the bind travels inside the compound so it is
                        // written in the same scope as the pattern.
                        String nameBind = MessageFormat.format("BIND( IF(bound({0}), {0}, IF(bound({1}), {1}, \"\")) as {2})", enumName, predicateValueVar, propertyValueVar);
                        bindValueName = new QueryStatement(nameBind);
                        if (modifierSubquery != null) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            if (!modifierSubquery.containsStatement(extractValueCompound, resource)) {
                                modifierSubquery.add(extractValueCompound, resource);
                            }
                        } else if (useUnion) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            union.add(extractValueCompound);
                            union.add(unionNoValue);
                            resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                        } else {
                            resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                            resource.addBindStatement(bindValueName);
                        }
                    }
                    break;
                case DEREF_TREE_VALUES:
                    // dereferenced values in a tree
                    if (lookForStabeUri) {
                        String filterOperator = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
                        // "In subtree" matches the value or any of its ancestors through the
                        // parent path, comparing either the node or its sameAs URI with the filter
                        // value.
                        if (QueryBuilderConstants.filterIsInSubtree.equals(filterOperator) ) {
                            UnionStatement stableUriUnion = new UnionStatement();
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*/owl:sameAs", filterValueVar));
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*", filterValueVar));
                            extractValueCompound.add(stableUriUnion);
                        } else if (QueryBuilderConstants.filterIsNotInSubtree.equals(filterOperator) ) {
                            // "Not in subtree" rejects rows in which any ancestor equals one of
                            // the filter values, then binds the value as the filter variable.
                            CompoundStatement filterNotExists = new CompoundStatement(QueryElementKind.NotExists);
                            String tmpFilterValue = filterValueVar + "_tmp";
                            UnionStatement stableUriUnion = new UnionStatement();
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*", tmpFilterValue));
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*/owl:sameAs", tmpFilterValue));
                            filterNotExists.add(stableUriUnion);                            
                            JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
                            StringBuilder subtreeFilter = new StringBuilder("FILTER(");
                            for (int j = 0; j < values.size(); j++) {
                                if (j > 0) {
                                    subtreeFilter.append(" || ");
                                }
                                subtreeFilter.append(tmpFilterValue + " = <" + encodeIriRef(values.get(j).textValue()) + ">");
                            }
                            subtreeFilter.append(')');
                            filterNotExists.add(new QueryStatement(subtreeFilter.toString()));
                            CompoundStatement notInSubtreeCompound = new CompoundStatement(QueryElementKind.Required);
                            notInSubtreeCompound.add(filterNotExists);
                            String bindFilterValue = MessageFormat.format("BIND({0} as {1})", predicateValueVar, filterValueVar);
                            notInSubtreeCompound.addBindStatement(resource, new QueryStatement(bindFilterValue));
                            extractValueCompound.add(notInSubtreeCompound);
                        } else {
                            CompoundStatement stableUriCompound = new CompoundStatement(QueryElementKind.Required);
                            String sameAsVar = propertyValueVar + "_enumSameAs";
                            stableUriCompound.add(new RdfTriple(predicateValueVar, "owl:sameAs", sameAsVar, QueryElementKind.Optional));
                            extractValueCompound.addBindStatement(resource, new QueryStatement(MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})",  sameAsVar, predicateValueVar, filterValueVar)));
                            extractValueCompound.add(stableUriCompound);                            
                        }
                    }
                    if (valueIsUser) {
                        extractEnumName = new RdfTriple(predicateValueVar, "foaf:name", enumName, QueryElementKind.Optional);
                    } else {
                        String statement = MessageFormat.format("'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'",
                                predicateValueVar, enumName);
                        extractEnumName = new QueryStatement(statement, QueryElementKind.Optional);
                    }
                    extractParentCompound.add(new RdfTriple(predicateValueVar, enumParentPredicate, enumParentUri));
                    extractParentCompound.add(new RdfTriple(enumParentUri, "dcterms:title", enumParent));
                    // The parent label is only read when the parent has a parent itself. For
                    // example C under B under the root A gets the name "B/C", while B directly
                    // under A gets just "B".
                    if ("skos:broader".equals(enumParentPredicate)) {
                        extractParentCompound.add(new RdfTriple(enumParentUri, enumParentPredicate, enumParentUri + "_ignore"));
                    }
                    
                    extractValueCompound.add(extractEnumName);
                    extractValueCompound.add(extractParentCompound);
                    
                    {
                        String treeNameBind = MessageFormat.format("BIND( IF(bound({1}), concat(str({1}),  \"/\", str({0})), IF(bound({0}), {0}, \"\")) as {2})", enumName, enumParent,
                                propertyValueVar);
                        bindValueName = new QueryStatement(treeNameBind);
                        if (modifierSubquery != null) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            if (!modifierSubquery.containsStatement(extractValueCompound, resource)) {
                                modifierSubquery.add(extractValueCompound, resource);
                            }
                        } else if (useUnion) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            union.add(extractValueCompound);
                            union.add(unionNoValue);
                            resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                        } else {
                            resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                            resource.addBindStatement(bindValueName);
                        }
                    }
                    break;
                default:
                }
            }
        }
        // A filter compares against the filter variable, and a column selects the property
        // variable.
        return filterNode != null ? filterValueVar : propertyValueVar;
    }

    /**
     * Percent-encodes characters not allowed inside a SPARQL IRI: controls, space and <>"{}|^`\.
     * For example a space becomes "%20"; null is returned unchanged.
     */
    private static String encodeIriRef(String iri) {
        if (iri == null) {
            return iri;
        }
        StringBuilder sb = new StringBuilder(iri.length());
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A property owned by a type other than the resource type or one of its direct supertypes is
     * reached through the single property of the resource type holding that owner; with zero or
     * several candidates there is no indirection and null is returned.
     */
    private String getIndirectPropertyId(IMetaType metaType, IMetaProperty property) {
        String indirectPropertyId = null;

        if (property != null && property.getOwner() != null && !property.getOwner().equals(metaType) && !metaType.getSuperTypes().contains(property.getOwner())) {
            List<IMetaProperty> owningProperties = metaType.getPropertiesForType(null, property.getOwner().getURI());
            if (owningProperties.size() == 1) {
                indirectPropertyId = owningProperties.get(0).getShortID();
            }
        }
        return indirectPropertyId;
    }

    /**
     * Searches only the non-kept statements, so the version pattern at the end is never treated as
     * a property pattern.
     */
    private QueryStatement findExistingPropertyStatement(Resource graph, String propertyId, String nestingPropertyId) {
        Iterator iterator = graph.getGraphStatements(false).iterator();
        while (iterator.hasNext()) {
            QueryStatement graphStatement = (QueryStatement) iterator.next();
            QueryStatement propStatement = findNestedPropertyStatement(graphStatement, graph.getConceptUriVariable(), propertyId, nestingPropertyId);
            if (propStatement != null) {
                return propStatement;
            }
        }
        return null;
    }

    /**
     * A triple matches on predicate and subject. Unions are searched member by member. For a
     * compound with an indirection, a two-triple pattern whose first triple reaches the owning
     * object and whose second reads the property matches as a whole. Otherwise the enclosing
     * compound is returned when any member matches.
     */
    private QueryStatement findNestedPropertyStatement(QueryStatement statement, String conceptUri, String propertyId, String indirectPropertyId) {
        if (statement instanceof RdfTriple) {
            RdfTriple triple = (RdfTriple) statement;
            if (triple.propertyId.equals(propertyId) && triple.subject.equals(conceptUri)) {
                return triple;
            }
        } else if (statement instanceof UnionStatement) {
            UnionStatement union = (UnionStatement)statement;
            Iterator iterator = union.statements.iterator();
            while (iterator.hasNext()) {
                QueryStatement s = (QueryStatement) iterator.next();
                QueryStatement propStatement = findNestedPropertyStatement(s, conceptUri, propertyId, indirectPropertyId);
                if (propStatement != null) {
                    return propStatement;
                }
            }
        } else if (statement instanceof CompoundStatement) {
            CompoundStatement compound = (CompoundStatement)statement;
            if (indirectPropertyId != null) {
                if (compound.statements.size() == 2 && compound.statements.get(0) instanceof RdfTriple && compound.statements.get(1) instanceof RdfTriple) {
                    if (findNestedPropertyStatement(compound.statements.get(0), conceptUri, indirectPropertyId, null) != null) {
                        RdfTriple nestedProperty = (RdfTriple)compound.statements.get(0);
                        if (findNestedPropertyStatement(compound, nestedProperty.object, propertyId, null) != null) {
                            return compound;
                        }
                    }
                }
            }
            Iterator iterator = compound.statements.iterator();
            while (iterator.hasNext()) {
                QueryStatement s = (QueryStatement) iterator.next();
                QueryStatement propStatement = findNestedPropertyStatement(s, conceptUri, propertyId, indirectPropertyId);
                if (propStatement != null) {
                    return compound;
                }
            }
        }
        return null;
    }
    
	/**
	 * Returns the predicate text for a short id. Properties read indirectly get a fresh numbered
	 * predicate variable, for example "?rm_foo1", bound by a UNION of an owl:sameAs triple and a
	 * BIND of the property URI; that union comes back through predicateStatement. jrs:type maps to
	 * oslc:instanceShape or rdf:type, and resource-shape ids are rebuilt from the property URI.
	 */
	private String convertShortId(String shortId, IMetaData metaData, QueryStatement[] predicateStatement){
		// Passing null for predicateStatement skips the indirection, as getRdfTypeTriple does for
		// types.
		if(metaData instanceof IMetaProperty &&((IMetaProperty)metaData).obtainValueIndirectly() &&predicateStatement!=null){
			String predicateVar = new StringBuilder("?").append(shortId.replaceAll(REGEX_INVALID_VAR_CHARS,"_")).toString();
			String newPredicateVar;
			int i = 1;
			for(newPredicateVar = new StringBuilder(predicateVar).append(i++).toString(); predicateIndirectionStatements.get(newPredicateVar) !=null; newPredicateVar = new StringBuilder(predicateVar).append(i++).toString()){}
			predicateVar = newPredicateVar;
			
			String externalUri = new StringBuilder(String.valueOf('<')).append(metaData.getURI()).append('>').toString();
			QueryStatement  computePredicateStatement;
			UnionStatement union = new UnionStatement();
			union.add(new RdfTriple(predicateVar,"owl:sameAs", externalUri));
			String bindExternalUri = MessageFormat.format("BIND({0} as {1})", externalUri, predicateVar);
			union.add(new QueryStatement(bindExternalUri));
            computePredicateStatement = union;
            
			predicateIndirectionStatements.put(predicateVar,computePredicateStatement);
			shortId = predicateVar;
			predicateStatement[0] = computePredicateStatement;
		}else if("jrs:type".equals(shortId) && metaData instanceof IMetaProperty){
			IMetaType propertyOwner = (IMetaType)metaData.getOwner();
			// An owner without supertypes is matched through its shape, and others through
			// rdf:type.
			if(propertyOwner.getAllSuperTypes().size()==0){
				shortId = "oslc:instanceShape";
			}else{
				shortId = "rdf:type";
			}
		}else{
			  // for resource shape metamodels, rebuild the short id from the full URI using the short id's prefix
			if(metaData!=null && (metaData.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_ResourceShape || metaData.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_MergedShape)){
				IMetaModel metaModel=metaData.getMetaModel();
				String metaModelUri = metaModel.getURI();
				String metaDataUri = metaData.getURI();
				// The short id keeps its prefix and the rest of the URI after the model URI; for
				// example model URI "…ns#" and property URI "…ns#a.b" turn "ex:ab" into "ex:a.b".
				if(metaDataUri.startsWith(metaModelUri)){
					String metaModelPrefix = shortId.substring(0,shortId.indexOf(":")+1);
					shortId = metaDataUri.replace(metaModelUri, metaModelPrefix); 
				}
				
			}
			if(metaData!=null && "http://open-services.net/ns/rm#validatedByTestPlan".equals(metaData.getURI())){
	        	int index = shortId.indexOf("TestPlan");
				if(index>0){
					shortId = shortId.substring(0,index);
				}				
			}
		}
		return shortId;
	}
	
	/**
	 * Check whether the given filter node is configured as Unassigned
	 * @param node the filter node
	 * @param isDate true if this is a date filter, false if this is an enumeration filter
	 * @return true if the filter specifies a filterUnassigned value
	 */
	private boolean isFilterUnassigned(JsonNode node, boolean isDate){		
		String filterValue = null;
		
		if (isDate) {
			JsonNode relativeDateOpNode = node.get(QueryBuilderConstants.filterRelativeDateOp);
			if (relativeDateOpNode != null) {
				filterValue = relativeDateOpNode.textValue();
			}
			else {
				return false;
			}
		}
		else {
			JsonNode values = node.get(QueryBuilderConstants.filterValue);
			if (values != null) {
				if (values instanceof ArrayNode) {
					ArrayNode valueArray = (ArrayNode) values;
					for (int i = 0; i < valueArray.size(); i++) {
						String v = valueArray.get(i).textValue();
						if (v != null && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(v.trim())) {
							return true;
						}
					}
					return false;
				} else {
					filterValue = values.textValue();
				}
			}
			else {
				return false;
			}
		}
				
		if(filterValue != null && filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Parses values chosen in an enumeration filter and applies to the filter string
	 * @param node the JSON node that contains the filter information
	 * @param values the selected values 
	 * @param possibleValues possible values for the property
	 * @param propertyVariable the property variable (NOT NULL)
	 * @param user the user bean if the property gets current user value
	 * @param filterStr the filter string that we add additional filter to
	 * @param valueliList collects the values used in the filter
	 */
	private void parseFilterEnumeration(
			JsonNode node, 
			JsonNode values, 
			List<EnumerationValue> possibleValues, 
			String propertyVariable,
			UserAccountBean user,
			StringBuilder filterStr,
			List<String> valueliList)
	{
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		// "is not in subtree" counts as negated for each comparison, although values are still
		// joined with ||.
		boolean operatorIsNot = operator.equals(QueryBuilderConstants.filterIsNotAnyOf) || operator.equals(QueryBuilderConstants.filterIsNotInSubtree) || operator.equals(QueryBuilderConstants.filterIsNot);
		int valueSize = values.size();
		if(valueSize > 1) 
		{
			filterStr.append(QueryBuilderConstants.openBrace);
		}
		boolean propertyValueISNOTModifierAdded = false;
		for(int j = 0; j < valueSize; j++)
		{
			if(j>0) 
			{
				if(operator.equals(QueryBuilderConstants.filterIsNotAnyOf) || operator.equals(QueryBuilderConstants.filterIsNot)) 
				{
					filterStr.append(" && ");
				}
				else 
				{
					filterStr.append(" || ");
				}
			}
			
			String filterValue = values.get(j).textValue();
			// A value id is replaced by its value when the possible values list contains it.
			if(possibleValues!=null){
				for(EnumerationValue enumValue: possibleValues){
					if(enumValue.getId().equals(filterValue)){
						filterValue = enumValue.getValue();
						break;
					}
				}
			}
			if(filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))
			{
				if(operatorIsNot) 
				{
					filterStr.append("bound(").append(propertyVariable).append(QueryBuilderConstants.closedBrace);
				}
				else 
				{
					filterStr.append("!bound(").append(propertyVariable).append(QueryBuilderConstants.closedBrace);
				}
			}
			else 
			{
				// use regex in the filter to handle a special case where user selects a value
				// for a rich text property with a regular expression represented by matchesRegex()
				// either filtered by matchesRegex() or matchesRegex() || matchesRegex() 
				// User displayName format: matchesRegex(<UIValue>) || matchesRegex(<UIValue>)
				// Cast it to a filter value format: EnumerationRegex<Value1>||<Vaue2>
				if(filterValue.startsWith(QueryBuilderConstants.EnumerationRegex)) 
				{
					// Text after the regex marker may hold two alternatives separated by "||",
					// each becoming its own regex test.
					String regexValue = filterValue.substring(QueryBuilderConstants.EnumerationRegex.length());
					// based on the case the filterValue can contain ||
					int orSep = regexValue.indexOf("||");
					String altRegexValue=null;
					if (orSep > 0) {
						altRegexValue = regexValue.substring(orSep + 2);
						regexValue = regexValue.substring(0,orSep);
					}
					
					regexValue = escapeQuote(regexValue);
					if (altRegexValue != null) {
						altRegexValue = escapeQuote(altRegexValue);
					}
					if(operatorIsNot) 
					{
						filterStr.append("!");
					}
					if (altRegexValue == null) {
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(regexValue).append("\")");					
					}else {
						filterStr.append("(");
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(regexValue).append("\")");
						filterStr.append(" || ");
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(altRegexValue).append("\")");
						filterStr.append(")");
					}
				} 
				else 
				{
					// if the property value is a resource it's a URL, that is starting with http 
					boolean isUrl = filterValue.indexOf("http")==0;
					// Non-user values and URLs compare the term itself; for negation the variable
					// is wrapped in COALESCE once and stays wrapped for the following values, so
					// "is not any of" with two URIs gives "(COALESCE(?v , \"\")!=<a> &&
					// COALESCE(?v , \"\")!=<b>)".
					if(user==null || isUrl){
						if(operatorIsNot &&!propertyValueISNOTModifierAdded){
							propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
							propertyValueISNOTModifierAdded=true;
						}
						filterStr.append(propertyVariable);
					}else{
						// User mailboxes compare as strings; negated, an unbound user passes
						// through "(!bound(?v) || ...)".
						if(operatorIsNot){
							filterStr.append("(!bound(").append(propertyVariable).append(") || ");
						}
						filterStr.append("str(").append(propertyVariable).append(')');
					}
					if(operatorIsNot) 
					{
						filterStr.append("!");
					}
					filterStr.append("=");
					if(filterValue.equals(QueryBuilderConstants.filterCurrentuser)){
						String userMbox = user.getUserMbox();
						// The current user's mailbox is given the "mailto:" prefix when it lacks
						// one.
						if(userMbox.indexOf("mailto:")!=0){
							userMbox = new StringBuilder("mailto:").append(userMbox).toString();
						}
						String userValue = new StringBuilder("\"").append(escapeQuote(userMbox)).append("\"").toString(); 
						filterStr.append(userValue);	
						valueliList.add(userValue);
					}else{
						String literalValue = isUrl ? escapeIri(filterValue) : escapeQuote(filterValue);
						String oneValue = new StringBuilder(String.valueOf(isUrl==true?'<':'\"')).append(literalValue).append(isUrl==true?'>':'\"').toString();
						filterStr.append(oneValue);
						if(isUrl){
							valueliList.add(MessageFormat.format("<{0}>", literalValue));
						}else{
							valueliList.add(MessageFormat.format("\"{0}\"^^xsd:string", literalValue));
						}
						
					}
					if(user!=null && !isUrl && operatorIsNot){
						filterStr.append(')');
					}
				}
			}
		}
		
		// match the open brace
		if(valueSize > 1) 
		{
			filterStr.append(QueryBuilderConstants.closedBrace);
		}
	}

	/**
	 * Parsing string properties, plain text and rich text, for the filter expression based on the filter node.
	 * @param node the filter node
	 * @param propertyVariable the property variable name parsed for string property 
	 * NOT NULL
	 * @param valueStr the filter value
	 * @param filterStr the string buffer that accumulates filter expression for the string property
	 * @param valueliList holds the extracted according to the node and property variable
	 * @param multiValueSeparator for property which is id of resource which is displayed as plain text, the separator between multiple values
	 * @param isUrl true if the value is added as a resource URI
	 */
	private void parseFilterString(
			JsonNode node, 
			String propertyVariable, 
			String valueStr,
			StringBuilder filterStr,
			List<String> valueliList,
			String multiValueSeparator,
			boolean isUrl)
	{
		String customMultipleFilterStr=valueStr;
		Boolean entitiesPresent= Boolean.valueOf(false);
		// "&" must be encoded first so the entities added below are not encoded again. A value
		// that already held "&quot;" is restored to a quote and then encoded back.
		if(valueStr.indexOf("&")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("&", "&amp;");
		}
		if(valueStr.indexOf("&")!=-1 && valueStr.indexOf("&amp;quot;")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("&amp;quot;", "\"");
		}
		if(valueStr.indexOf("<")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("<", "&lt;");
		}
		if(valueStr.indexOf(">")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll(">", "&gt;");
		}
		if(valueStr.indexOf("\"")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("\"", "&quot;");
		}
		// When anything was encoded, the original text is appended after ", ", so the value
		// matches either stored form. For example "a<b" becomes "a&lt;b, a<b".
		if(entitiesPresent){
			if(customMultipleFilterStr.indexOf("\"")!=-1){
				customMultipleFilterStr=customMultipleFilterStr.replaceAll("\"", "\\\\\"");
			}
			if(customMultipleFilterStr.indexOf("&quot;")!=-1){
				customMultipleFilterStr=customMultipleFilterStr.replaceAll("&quot;", "\\\\\"");
			}
			valueStr=valueStr.concat(new StringBuilder(", ").append(customMultipleFilterStr).toString());
		}
		// Lowercasing follows the parser locale, with English as fallback.
		Locale locale = getLocale() == null ? Locale.ENGLISH : getLocale();
		
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		String lowerValue = escapeQuote(valueStr.toLowerCase(locale));
		// Unassigned means unbound or empty; the negated operators ask for a bound, non-empty
		// value.
		if(valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))
		{
			if(operator.equals(QueryBuilderConstants.filterIsNot) || operator.equals(QueryBuilderConstants.filterDoesNotContain)) 
			{
				filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");
			}
			else 
			{
				filterStr.append("(!bound(").append(propertyVariable).append(") || str(").append(propertyVariable).append(")= \"\")");
			}
		}
		else 
		{
			if(operator.equals(QueryBuilderConstants.filterContains)) 
			{
				
				filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, true, false));
			}
			else if(operator.equals(QueryBuilderConstants.filterDoesNotContain)) 
			{
				propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
				filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, true, true));
				
			}
			else if(operator.equals(QueryBuilderConstants.filterStartWith)) 
			{
				filterStr.append("strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append("\")");
				if(multiValueSeparator!=null){
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
					append("\"").append(multiValueSeparator).append(lowerValue).append("\")");
				}
	
				
			}
			else if(operator.equals(QueryBuilderConstants.filterEndsWith)) 
			{
				filterStr.append("strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append("\")");
				if(multiValueSeparator!=null){
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
					append("\"").append(lowerValue).append(multiValueSeparator).append("\")");
				}
				
			}
			else if(operator.equals(QueryBuilderConstants.filterIs)) 
			{
				// With a multi-value separator ";" and value "x", the value must be the whole
				// text, begin with "x;", contain ";x;" or end with ";x".
				if(multiValueSeparator==null){
					filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, false, false));
				}else{
					filterStr.append("lcase(str(").append(propertyVariable).append("))=\"").append(lowerValue).append("\" "); //$NON-NLS-1$
					filterStr.append("|| strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
						append("\"").append(multiValueSeparator).append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("|| strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(multiValueSeparator).append(lowerValue).append("\")"); //$NON-NLS-1$
	
				}
				
			}
			else if(operator.equals(QueryBuilderConstants.filterIsNot)) 
			{
				propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
				if(multiValueSeparator==null){
					filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, false, true));
				}else{
					filterStr.append("lcase(str(").append(propertyVariable).append("))!=\"").append(lowerValue).append("\" "); //$NON-NLS-1$
					filterStr.append("&& !strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("&& !contains(lcase(str(").append(propertyVariable).append(")), ").
						append("\"").append(multiValueSeparator).append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("&& !strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(multiValueSeparator).append(lowerValue).append("\")"); //$NON-NLS-1$
				}
				
			}				
		}

		// The encoded text, including any appended original, is what goes into the VALUES table.
		if (isUrl) {
			valueliList.add(MessageFormat.format("<{0}>", escapeIri(valueStr)));
		} else {
			valueliList.add(MessageFormat.format("\"{0}\"^^xsd:string", escapeQuote(valueStr)));				
		}		
	}
	
	/**
	 * Create a text filter expression with given original string value.
	 * 
	 * The value is split into comma separated items whose expressions are joined
	 * with || (or with && when negated). An item wrapped in quotes is matched as is;
	 * for a contains expression, an item holding * wildcards and otherwise only
	 * letters, digits and white space becomes a case-insensitive regex.
	 */
	private static String createTextFilterExpression(String variable, String originalStr, Locale locale, boolean isContainsExpression, boolean isNot){
		StringBuffer filterStr = new StringBuffer();
		List<String> results = FilterUtil.parseCommaSeparatedItems(originalStr);
		int rCount = results.size();
		for(int index= 0; index< rCount; index++){
			String orignalStr = results.get(index);
			if(index> 0){
				if(isNot){
					filterStr.append(" && ");
				}else{
					filterStr.append(" || ");
				}
			}
			// Items of at least two characters wrapped in matching quotes are unwrapped,
			// lowercased and used without wildcard handling.
			if(orignalStr.length()>=2){// at least 2 quotes for preserving empty string
				boolean doneFlag= false;
				for(String quote: new String[]{"'", "\"", "\\'", "\\\""}){
					if(orignalStr.startsWith(quote) && orignalStr.endsWith(quote)){ //$NON-NLS-1$
						// removing preceding and trailing quotes strip out quotes in the original filter string
						if(orignalStr.length()> quote.length()){
							orignalStr = orignalStr.substring(quote.length(), orignalStr.length()-quote.length());
						}
						orignalStr = escapeQuote(orignalStr.toLowerCase(locale));
						if(isContainsExpression){
							if(isNot){
								filterStr.append('!');
							}
							filterStr.append("contains(lcase(str(").append(variable).append(")), ").append("\"").append(orignalStr).append("\")"); //$NON-NLS-1$
						}else{
							if(isNot){
								filterStr.append("str(").append(variable).append(")!=\"").append(orignalStr).append("\" "); //$NON-NLS-1$
							}else{
								filterStr.append("str(").append(variable).append(")=\"").append(orignalStr).append("\" "); //$NON-NLS-1$
							}
						}
						doneFlag= true;
						break;
					}
				}	
				if(doneFlag){
					continue;
				}
			}
			
			// count the kinds of characters in the value
			int numericCharCount= 0;
			int wildcardCharCount= 0;
			int compatibleCharCount= 0;//	alphabetic and white space
			int strLen= orignalStr.length();
			for(int i=0; i< strLen; i++){
		    	char c = orignalStr.charAt(i);		    
		        if (Character.isDigit(c)) {
		        	numericCharCount++;
		        } else if (Character.isLetter(c) || Character.isWhitespace(c)) {
		        	compatibleCharCount++;
		        }else if(c== '*'){
		        	wildcardCharCount++;
		        }
			}
			// Any character other than a digit, letter, white space or '*' disables the regex
			// path.
			int incompatibleCharCount= strLen- numericCharCount- compatibleCharCount- wildcardCharCount;
			
			// wildcard value: build a regex
			if(isContainsExpression && wildcardCharCount> 0 && incompatibleCharCount== 0){
				boolean onlyNumericNWildcard= false;
				if(numericCharCount+ wildcardCharCount== strLen){
					onlyNumericNWildcard= true;
				}
				StringBuffer stringBuffer= new StringBuffer();
				for(int i=0; i< strLen; i++){
					char c = orignalStr.charAt(i);	
					boolean isLastChar= false;
					if(i+ 1== strLen){
						isLastChar= true;
					}
					if(c== '*'){
						if(!isLastChar){
							stringBuffer.append(".*");
						}
					}else{
						if(i== 0){
							if(onlyNumericNWildcard){
								stringBuffer.append('^');
							}else{
								stringBuffer.append(".*");
							}
						}
						stringBuffer.append('[').append(c).append(']');
						if(isLastChar){
							if(onlyNumericNWildcard){
								stringBuffer.append('$');
							}
						}
					}
				}
				if(isNot){
					filterStr.append('!');
				}
				filterStr.append("regex(str(").append(variable).append("), ").append("\"").append(escapeQuote(stringBuffer.toString().toLowerCase(locale))).append("\",\"i\")"); //$NON-NLS-1$
			}else{
				if(isContainsExpression){
					if(isNot){
						filterStr.append('!');
					}
					filterStr.append("contains(lcase(str(").append(variable).append(")), ").
				  		append("\"").append(escapeQuote(orignalStr.toLowerCase(locale))).append("\")"); //$NON-NLS-1$
				}else{
					if(isNot){
						filterStr.append("str(").append(variable).append(")!=\"").append(escapeQuote(orignalStr)).append("\" "); //$NON-NLS-1$
					}else{
						filterStr.append("str(").append(variable).append(")=\"").append(escapeQuote(orignalStr)).append("\" "); //$NON-NLS-1$
					}
				}				
					
			}
		}
		return filterStr.toString();
	}
	
	/**
	 * Escapes text for a SPARQL string literal. Existing escapes (\t \b \n \r \f \" \' \\) are
	 * kept as they are, any other backslash is doubled, and quotes and line breaks are escaped.
	 * For example `a\qb"` becomes `a\\qb\"`.
	 */
	private static String escapeQuote(String s){
		int len= s.length();
		StringBuilder sb= new StringBuilder(len);
		for(int i=0; i< len; i++){
			char c= s.charAt(i);
			if(c== '\\'){
				if(i+ 1< len && "tbnrf\"'\\".indexOf(s.charAt(i+ 1))>= 0){
					sb.append(c).append(s.charAt(++i));
				}else{
					sb.append("\\\\");
				}
			}else if(c== '\'' || c== '\"'){
				sb.append('\\').append(c);
			}else if(c== '\n'){
				sb.append("\\n");
			}else if(c== '\r'){
				sb.append("\\r");
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * The same character set as encodeIriRef; every encoded character is ASCII, so "%02X" always
	 * yields two hex digits.
	 */
	private static String escapeIri(String s){
		StringBuilder sb= new StringBuilder(s.length());
		for(int i=0; i< s.length(); i++){
			char c= s.charAt(i);
			if(c<= ' ' || "<>\"{}|^`\\".indexOf(c)>= 0){
				sb.append('%').append(String.format("%02X", Integer.valueOf(c)));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

    /**
     * Builds one comparison against a reference day. The start of today in UTC is shifted by
     * tzDelta to local midnight, moved by N days, months or years for relative operators, or
     * replaced by the parsed exact day. Each operator then compares against that day start or the
     * start of the next day. For example "Days ago" 7 with "After" gives ?v >= (today - P7D +
     * P1D).
     */
    private String computeDateFilterExpression( String propertyVariable, String tzDelta, int offsetHrs, int offsetMin, String operator, String relativeDateOp, String valueStr, boolean isDateOnly) throws ModelHandleException {
        // operator values are: Is, Is Not, After, After including, Before and Before including
        // relativeDateOp values are: Today, Yesterday, Days ago, Days later, Months ago, Months later, Years ago, Years later, Exact date, No filter
        // We always compute the date values relative to the zulu time zone

        StringBuffer expr = new StringBuffer();
        // Default filter is the start of today, shifted by the time zone delta
        String currentDate = new StringBuilder("(xsd:dateTime(strbefore(xsd:string(now()),\"T\")+\"T00:00:00.000Z\")" ).append( tzDelta).append(")").toString();
        String variableDate = null;
        if(isDateOnly) {
            // Date-only values are turned into midnight timestamps so they compare with the
            // dateTime reference.
            variableDate = new StringBuilder("xsd:dateTime(xsd:string(").append(propertyVariable).append(")+\"T00:00:00.000Z\")").toString();
        } else {
            variableDate = propertyVariable;
        }
        int delta = 0;
        char deltaType = 'D';
        String exactFilterDate = null; // user set date
        String userSetDuration = null;
        if ( relativeDateOp != null ) {
            // Pieces needed:
            // 1) delta - Right hand side (rhs) offset from today. Rhs is always today minus/plus a duration.
            // 2) duration - The duration (deltaType + delta) that is added to the rhs, i.e. days, Months or Years.
            // 3) exactFilterDate - exact date selected plus the offset for the local timezone

            // Compute item #1
            if ( QueryBuilderConstants.filterYesterday.equals( relativeDateOp ) ) {
                delta = 1;
            } else if ( QueryBuilderConstants.filterExactdate.equals( relativeDateOp ) ) {
                // Parse the exact date and shift it by the local time zone offset.
                try {
                    SimpleDateFormat dateformat = new SimpleDateFormat ("yyyy-MM-dd");
                    Date date = dateformat.parse(valueStr);
                    // place the time in the local time zone of the user
                    Calendar fixedDate = GregorianCalendar.getInstance();
                    fixedDate.setTime(date);
                    fixedDate.add(Calendar.HOUR_OF_DAY, offsetHrs); // Add offset
                    fixedDate.add(Calendar.MINUTE, offsetMin); // Add offset
                    SimpleDateFormat printFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    exactFilterDate = new StringBuilder("xsd:dateTime(\"").append( printFormat.format(fixedDate.getTime() )).append("\")").toString();
                } catch (ParseException e) {
                    throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
                }
            } else if ( QueryBuilderConstants.filterAny.equals( relativeDateOp ) ) {
                // "Any" gives no operator branch below, so the expression stays empty and
                // parseFilterDate adds nothing.
                operator = "ignore"; // This is a custom operator, we apply no constraint on this value
            } else if ( QueryBuilderConstants.filterToday.equals( relativeDateOp ) ) {
                // delta == 0, no duration.
            } else {  // Arbitrary N days ago or later, months or years
                int number = 1;
                try {
                    // A non-numeric count of days, months or years is reported with the invalid
                    // number key.
                    number = Integer.parseInt(valueStr);
                } catch( NumberFormatException nfe ) {
                    throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
                }
                if (QueryBuilderConstants.filterDaysAgo.equals( relativeDateOp ) || QueryBuilderConstants.filterDaysLater.equals( relativeDateOp )) { // Days ago or Days later
                    delta = number;
                    deltaType = 'D';
                } else if (QueryBuilderConstants.filterMonthsAgo.equals( relativeDateOp ) || QueryBuilderConstants.filterMonthsLater.equals( relativeDateOp )) { // Months ago or Months later
                    delta = number;
                    deltaType = 'M';
                } else if (QueryBuilderConstants.filterYearsAgo.equals( relativeDateOp ) || QueryBuilderConstants.filteryearsLater.equals(relativeDateOp )) { // Years ago or Years later
                    delta = number;
                    deltaType = 'Y';
                }
            }
        }

        // Compute the #2 Duration or #3 exactFilterDate
        userSetDuration = (0==delta) ? null :  new StringBuilder("\"P").append(delta).append(deltaType).append("\"^^xsd:duration").toString();
        if ( null== exactFilterDate ) {
            if (null == userSetDuration) {
                exactFilterDate = currentDate;
            } else {
                if( QueryBuilderConstants.filterDaysLater.equals( relativeDateOp ) ||
                    QueryBuilderConstants.filterMonthsLater.equals( relativeDateOp ) ||
                    QueryBuilderConstants.filteryearsLater.equals( relativeDateOp )) {
                    exactFilterDate = new StringBuilder(  "(").append(currentDate).append("+").append(userSetDuration).append(")").toString();
                } else {
                    exactFilterDate = new StringBuilder(  "(").append(currentDate).append("-").append(userSetDuration).append(")").toString();
                }
            }
        }

        // Generate SPARQL expression comparing current date or exactFilterValue with field value
        if ( operator.equals( QueryBuilderConstants.filterIs ) ) {
            // Note: inclusive of 00:01 to 23:59 for the specified day.
            expr.append( "((").append( variableDate ).append( " >= ").append( exactFilterDate).append(") && ("). append( variableDate).
                 append(" < (").append(exactFilterDate).append("+ \"P1D\"^^xsd:duration)))");

        } else if ( operator.equals( QueryBuilderConstants.filterIsNot ) ) {
            // all values not equal to today from 00:01 to 23:59 so all values greater than today or all value less than today.
            variableDate = MessageFormat.format("COALESCE({0} , {1})", variableDate, MIN_DATE);
            expr.append( "((").append( variableDate ).append( " < ").append( exactFilterDate).append(") || ("). append( variableDate ).
                 append( " >= (").append( exactFilterDate ).append("+ \"P1D\"^^xsd:duration)))");

        } else if ( operator.equals( QueryBuilderConstants.filterAfter ) ) {
            // All values greater than today from 24:00
            exactFilterDate = new StringBuilder( "(" ).append( exactFilterDate ).append("+ \"P1D\"^^xsd:duration )").toString();
            expr.append( "(").append( variableDate ).append( " >= ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterAfterIncluding ) ) {
            // All values greater than today from 00:01
            expr.append( "(").append( variableDate ).append( " >= ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterBefore ) ) {
            // All values before today starting from "yesterday" at 23:59
            expr.append( "(").append( variableDate ).append( " < ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterBeforeIncluding ) ) {
            // All values before today ending today at 23:59
            exactFilterDate = new StringBuilder( "(" ).append( exactFilterDate ).append(" + \"P1D\"^^xsd:duration)").toString();
            expr.append( "(").append( variableDate ).append( " < ").append( exactFilterDate ).append( ")" );
        }

        return expr.toString();
    }


    /**
     * Builds the SPARQL filter for a date property, with an optional end date. Dates are shifted by the
     * time zone offset of the user's locale.
     *
     * @param node
     * @param propertyVariable
     * @param filterStr
     * @param varValues
     * @param valueStr
     * @param isDateOnly
     * @throws ModelHandleException
     */
    private void parseFilterDate(JsonNode node, String propertyVariable, StringBuilder filterStr, List<String> varValues, String valueStr, boolean isDateOnly) throws ModelHandleException {
        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        JsonNode relativeDateOpNode = node.get(QueryBuilderConstants.filterRelativeDateOp);
        String relativeDateOp = relativeDateOpNode != null ? relativeDateOpNode.textValue() : null;
        // Unassigned dates need no time arithmetic and return right away.
        if ( relativeDateOp != null && relativeDateOp.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned ) ) {
            if (operator.equals(QueryBuilderConstants.filterIsNot)) {
                filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");
            }
            else{
                filterStr.append("(!bound(").append(propertyVariable).append(") || str(").append(propertyVariable).append(")= \"\")");
            }
            return;
        }
        String tzDelta = "";
        int offsetHrs = 0;
        int offsetMins = 0;
        if( getLocale() != null ) {   // local hours and duration
            // Use the JDK Calendar and TimeZone classes.
            java.util.Calendar c = new java.util.GregorianCalendar( getLocale() );
            TimeZone tz = c.getTimeZone();
            int offset = tz.getRawOffset();
            // get the "standard" offset in ms
            if ( tz.inDaylightTime( new Date() )) {
                offset += tz.getDSTSavings();  // Add the daylight saving offset
            }
            // we have the correct timezone, now compute the offset
            StringBuffer delta = new StringBuffer();
            // By computing the offset this way -ve and +ve negative numbers are handled correctly.
            offsetHrs = -(offset/1000/60/60);    // offset in milliseconds => seconds => minutes => hours
            offsetMins =  -(offset/1000/60) % 60; // Compute any remaining minutes
            if ( offset < 0 ) {
                delta.append(" + \"PT");
            } else {
                delta.append(" - \"PT");
            }
            delta.append( new StringBuilder( String.valueOf(Math.abs(offsetHrs))).append("H").append(Math.abs(offsetMins)).append("M").append("\"^^xsd:duration").toString() );
            tzDelta = delta.toString();
        }
        String startDateFilter = computeDateFilterExpression( propertyVariable, tzDelta, offsetHrs, offsetMins, operator, relativeDateOp, valueStr, isDateOnly );
        String endDateFilter = null;

        // Check for the end date
        if ( node.get(QueryBuilderConstants.filterOperatorEnd) != null && node.get(QueryBuilderConstants.filterRelativeDateOpEnd)!=null) { // check that I have an end date
            String operatorEnd = node.get(QueryBuilderConstants.filterOperatorEnd).textValue();
            String relativeDateOpEnd = node.get(QueryBuilderConstants.filterRelativeDateOpEnd).textValue();
            String valueStrEnd = null;
            JsonNode valueEnd = node.get(QueryBuilderConstants.filterValueEnd);
            if( valueEnd != null) {
                if(valueEnd.get(0)!=null) {
                    valueStrEnd = valueEnd.get(0).textValue();
                } else {
                    valueStrEnd = valueEnd.textValue();
                }
            }
            // An end operator stored as the text "null" means there is no end condition.
            if ( !operatorEnd.equals("null")) {
                endDateFilter = computeDateFilterExpression( propertyVariable, tzDelta, offsetHrs, offsetMins, operatorEnd, relativeDateOpEnd, valueStrEnd, isDateOnly);
            }
        }

        if ( startDateFilter != null && startDateFilter.length() > 0 ) {
            if ( endDateFilter != null && endDateFilter.length() != 0 ) {
                filterStr.append( "((").append( startDateFilter ).append( ") && (").append( endDateFilter ).append( ")) " ); // Add the start/end filter
            } else {
                filterStr.append( startDateFilter ).append( " "); // Add the start filter
            }
        }

    }

    /**
     * True and false test the boolean value, unassigned tests for a missing or empty value, and
     * any other text adds no condition. The typed value is still recorded for the VALUES table.
     */
    private void parseFilterBoolean(String propertyVariable, String valueStr, StringBuilder filterStr,
            List<String> varValues) {
        if(valueStr.equalsIgnoreCase(Boolean.TRUE.toString())){
            filterStr.append("xsd:boolean(").append( propertyVariable ).append(") ");
        }
        else if (valueStr.equalsIgnoreCase(Boolean.FALSE.toString())){
            filterStr.append("!xsd:boolean(").append( propertyVariable ).append(") ");

        }
        else if ( valueStr.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned ) ) {
            filterStr.append("(!bound(").append(propertyVariable).
                                        append(") || str(").
                                        append(propertyVariable).append(")= \"\")");
        }

        varValues.add( MessageFormat.format("\"{0}\"^^xsd:boolean", escapeLiteral(valueStr)));
    }

    /**
     * Escapes a literal for use inside double quotes.
     */
    private static String escapeLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Validates the value against the numeric range and reports an invalid number; "unassigned"
     * becomes a bound test instead. Duration properties are converted from minutes, so 90 becomes
     * 5400000. An unknown operator adds no condition, but the value is still recorded. Float
     * values are recorded typed so a VALUES table matches float data.
     */
    private void parseFilterNumber(String propertyVariable, String valueStr, String range, JsonNode node, String xsdSchema, StringBuilder filterStr,
            List<String> varValues) throws ModelHandleException {
        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        boolean isFloat = false;
        if(valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)){
            if (operator.equals(QueryBuilderConstants.filterIsNot)){
                filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");       
            }
            else{
                filterStr.append("(!bound(").append(propertyVariable).
                                            append(") || str(").
                                            append(propertyVariable).append(")= \"\")");
            }
        }
        else{
            try{
                if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("float").toString())){
                    Float.parseFloat(valueStr);
                    isFloat = true;
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("double").toString())){
                    Double.parseDouble(valueStr);
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("integer").toString()) || range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("int").toString())){
                    Integer.parseInt(valueStr);
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("long").toString()) || range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("nonNegativeInteger").toString())){
                    Long.parseLong(valueStr);
                }
                else {
                    new BigDecimal(valueStr.trim());
                }
    
            }
            catch (NumberFormatException e){
                throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
            }
            // Durations are entered in minutes and stored in milliseconds
            if( "rtc_cm:timeSpent".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rtc_cm:estimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rtc_cm:correctedEstimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rqm:estimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rqm:timeSpent".equals( node.get(QueryBuilderConstants.id).textValue() )) {

    			int timeInMin = Integer.parseInt(valueStr);
    			valueStr = Integer.toString(timeInMin*60000);
    		}	
            String sparqlOp = null;
            if ( operator.equals( QueryBuilderConstants.filterIs ) ) {
                sparqlOp = "=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterIsNot ) ) {
                // Unbound values are replaced by "" so "is not" keeps rows without a value.
                propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
                sparqlOp = "!=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterGreaterThan ) ) {
                sparqlOp = ">";
    
            } else if ( operator.equals( QueryBuilderConstants.filterGreaterThanOrEquals ) ) {
                sparqlOp = ">=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterLessThan) ) {
                sparqlOp = "<";
    
            } else if ( operator.equals( QueryBuilderConstants.filterLessThanOrEquals ) ) {
                sparqlOp = "<=";
            }
    
            if ( sparqlOp != null ) {
                filterStr.append( propertyVariable ).append( " ").append( sparqlOp ).append( " ").append( valueStr ).append( " ");
            }
        }

        if(isFloat){
            varValues.add( MessageFormat.format("\"{0}\"^^xsd:float", valueStr));
        }
        else {
            varValues.add( valueStr);
        }
        
    }

    private void appendNewline(StringBuilder sparqlStr, int numSpaces) {
        sparqlStr.append(QueryBuilderConstants.newLine);
        for (int i = 0; i < numSpaces; i++){
            sparqlStr.append(" ");
        }
    }

    /**
     * Maps the metamodel URI to a short application id. For example a URI containing "/ns/cm#"
     * gives "cm", one containing "/cm/" gives "cm", and "/rqm/" gives "qm" because the cut starts
     * two characters in. "config" is only allowed for the configuration type or its subtypes, and
     * ids outside compactRenderingAppIds give null.
     */
    private String getApplicationForCompactRendering(final IMetaType metaType) {

        String applicationId = metaType.getMetaModel().getURI();
        int nsIndex = applicationId.indexOf("/ns/");
        int cmIndex = applicationId.indexOf("/cm/");
        int rmIndex = applicationId.indexOf("/rm/");
        int rqmIndex = applicationId.indexOf("/rqm/");

        if (nsIndex > 0) {
            applicationId = applicationId.substring(nsIndex + 4);
        } else if (cmIndex > 0) {
            applicationId = applicationId.substring(cmIndex + 1);
        } else if (rmIndex > 0) {
            applicationId = applicationId.substring(rmIndex + 1);
        } else if (rqmIndex > 0) {
            applicationId = applicationId.substring(rqmIndex + 2);
        }

        // the application id ends with either a / or a #

        int index = applicationId.indexOf('/');
        if (index > 0) {
            applicationId = applicationId.substring(0, index);
        }
        index = applicationId.indexOf('#');
        if (index > 0) {
            applicationId = applicationId.substring(0, index);
        }
        applicationId = applicationId.toLowerCase(Locale.ENGLISH);
        if( applicationId.equals("config") ) {
            // the configuration uris can be from the config domain or from the application, we are only
            // allowed to abbreviate the uri for concrete config domains (it would be incorrect for the app uri), for
            // contributions it is both cases!
            if( this.configuration == null || !(metaType.equals(this.configuration) || metaType.getAllSuperTypes().contains(this.configuration)) ) {
                applicationId = null;
            }
        }

        return compactRenderingAppIds.contains(applicationId) ? applicationId : null;
    }

    /*
     * Decides how the filters of a group are rendered: as one FILTER, as filters placed after the
     * property patterns, or as VALUES. A group uses VALUES only if all its nested groups allow it, it
     * uses only AND, all its filters compare for equality and all its expressions are simple.
     */
    private FilterKind computeFilterKind(ObjectNode filterGroup, Group rootPathGroup) throws ModelHandleException {

        if(! optimizeFilters) return FilterKind.ONE_FILTER;
        FilterKind bestFilterKind = FilterKind.AFTER_PROPERTY;
        boolean usesOnlyAND = true;
        boolean usesEqualOnly = true;
        boolean usesSimpleExpr= true;

        // Individual Filter Groups & overall group operation
        String operation = filterGroup.get(QueryBuilderConstants.operation).textValue();
        // check that the group contains only && to construct the filter candidate list.
        if ( operation.equals( QueryBuilderConstants.OR ) || operation.equals(QueryBuilderConstants.OR_NOT) || operation.equals(QueryBuilderConstants.AND_NOT) ) {
            usesOnlyAND = false;
        }

        // loop over the filters and nested groups to compute the best kind
        JsonNode filtersAndGroups = filterGroup.get(QueryBuilderConstants.filtersAndGroups);

        if(filtersAndGroups != null ) {
            int numberOfFiltersGroups = filtersAndGroups.size();

            for ( int i=0; i<numberOfFiltersGroups; i++ ) {
                // Handle recursively the nested filter groups
                JsonNode node = filtersAndGroups.get(i).get( QueryBuilderConstants.filter );
                if ( node == null ) {
                    node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
                    if ( node == null || isEmptyGroup(node)) continue;
                    FilterKind subKind = computeFilterKind( (ObjectNode)node, rootPathGroup);
                    bestFilterKind  = FilterKind.values()[  Math.min( bestFilterKind.ordinal(), subKind.ordinal()) ];
                    continue;
                }

                String domainId = node.get(QueryBuilderConstants.domain).textValue();
                String domainLabel = getFilterDomainLabel(node);

                IMetaType metaType = getMetaType(domainId, metamodelManager);

                List<Resource> resources = rootPathGroup.findResource(domainId, domainLabel);
                if(resources != null){
                	for (Resource resource : resources) {
                		if(resource.isOptional()){
                			usesSimpleExpr = false;
                		}
                	}
                }

                String propertyId = node.get(QueryBuilderConstants.id).textValue();
                IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);

                if ( metaProperty != null ) {
                    String range = metaProperty.getTypeURI();
                    // Date, dateTime and boolean filters are not simple expressions
                    if ( range.equals("http://www.w3.org/2001/XMLSchema#date") ||
                         range.equals("http://www.w3.org/2001/XMLSchema#dateTime") ||
                         range.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
                        usesSimpleExpr = false;
                    }
                }

                // Handle the case where there is no filter (is set to Take any value or unassigned)
                String filterValue = null;
                JsonNode values = node.get(QueryBuilderConstants.filterValue);
                String valueStr = "";
                if ( values != null ) {
                    if( values.get(0)!=null) {  // Getting the first value checks whether this is a multiple value filter
                        valueStr = values.get(0).textValue();
                        // Handle the multiple value cases
                        int valueSize = values.size();
                        for (int j=0; j<valueSize; j++) {
                            filterValue = values.get(j).textValue();
                            if( filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned ) ) {
                                valueStr = filterValue;
                            } else {
                                // An enumeration literal inlined into a URI constant is not a simple expression.
                                if(filterValue.startsWith( QueryBuilderConstants.EnumerationRegex) ) {
                                    usesSimpleExpr = false;
                                }
                            }
                        }
                    } else {
                        valueStr = values.textValue();
                    }
                }


                // Compute the operator
                JsonNode filterOpNode = node.get(QueryBuilderConstants.filterOperator);
                String filterOp = filterOpNode!=null ? filterOpNode.textValue() : QueryBuilderConstants.filterIs;

                // compute if we can "join"
                if ( ( filterOp.equals( QueryBuilderConstants.filterIs)  ||
                       filterOp.equals( QueryBuilderConstants.filterIsAnyOf) ||
                       filterOp.equals( QueryBuilderConstants.filterIsInSubtree)
                     ) &&
                     ( ! valueStr.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned )) ) {
                    // Equality filter on an assigned value: can still be joined
                } else {
                    usesEqualOnly = false;
                }

                // Special cases that are not simple expressions
                if(metaProperty != null){
                    String range = metaProperty.getTypeURI();
                    if( ( range.equals("http://www.w3.org/2001/XMLSchema#string") && filterOp.equals( QueryBuilderConstants.filterIs) )||
                    	 range.equals( FOAF.Person.getURI() )  ){
                        usesSimpleExpr = false;
                    }
                }
            }
        }

        // Compute the best for the group based on the individual filter
        FilterKind groupFilterKind = FilterKind.ONE_FILTER;
        if ( bestFilterKind == FilterKind.USE_VALUES && usesOnlyAND && usesEqualOnly && usesSimpleExpr ) {
            groupFilterKind = FilterKind.USE_VALUES;
        } else if ( ( bestFilterKind == FilterKind.USE_VALUES || bestFilterKind == FilterKind.AFTER_PROPERTY) && usesOnlyAND ) {
            groupFilterKind = FilterKind.AFTER_PROPERTY;
        }
        return groupFilterKind;
    }
	
	/**
	 * One table is a conjunction: each variable maps to the value terms allowed for it. A list of
	 * tables is a disjunction, one group of VALUES rows per table.
	 */
	private static class VarValuesTable extends HashMap<String, Set<String>> {
	}

	/**
	 * Writes a VALUES clause over all variables used by any table, in order of first appearance.
	 * For example tables [{?a:{1,2}}, {?b:{x}}] give VALUES ( ?a ?b ) with rows "( 1 UNDEF )", "(
	 * 2 UNDEF )" and "( UNDEF x )"; the row order within a set is not fixed.
	 */
	private void appendValuesClause(StringBuilder query, int indent) {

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

	/**
	 * Each table contributes the product of its value sets as rows; empty tables contribute
	 * nothing.
	 */
	private List<String> generateValuesClauseRows(List<String> variables, List<VarValuesTable> varValuesTables) {

		List<String> valuesClauseRows = new ArrayList<String>();
		List<String> initialGroupEntry = new ArrayList<String>(1);
		initialGroupEntry.add("(");
		for (VarValuesTable varValuesTable : varValuesTables) {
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

		List<String> valuesClauseRows = new ArrayList<String>(initialValues);
		Set<String> matchAnyValue = new HashSet<String>(1);
		matchAnyValue.add("UNDEF");
		for (String variable : variables) {
			Set<String> varValues = varValuesTable.get(variable);
			if (varValues == null) {
				varValues = matchAnyValue;
			}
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
		String domainId = node.get(domainIdField).textValue();
		IMetaType metaType = getMetaType(domainId, metamodelManager);
		if (metaType == null) {
			throw new ModelHandleException("SaveQueryBuilder_MissingType", new String[]{domainId});
		}
		JsonNode labelNode = node.get(domainLabelField);
		String domainLabel = labelNode != null ? labelNode.textValue() : metaType.getName();

		List<Resource> resourceList = resGroup.findResource(domainId, domainLabel);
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
	 * For example "rtc_cm:WorkItem" labelled "Work Item" and then "Parent" gives
	 * "?rtc_cm_WorkItem1" and "?rtc_cm_WorkItem2"; the first label seen again gives 1 again.
	 * Without a label no number is added.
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
		result.append(domainId.replaceAll(REGEX_INVALID_VAR_CHARS, "_"));
		if (domainLabel != null && labelIndex > -1) {
			result.append((labelIndex + 1));
		}
		return result.toString();
	}
	
	/**
	 * Builds the query for a stored query bean from the current servlet request. Manual queries
	 * return their stored text; others are generated with the request parameters as runtime
	 * dynamic filters. The request locale drives date offsets, and a fresh parser is created
	 * because parser state accumulates.
	 */
	public static String getRuntimeQuery(QueryBean qry, UserAccountBean userAccount, Map<String, String[]> params) 
			throws ModelHandleException, SPARQLRuntimeException {
		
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
		if (qry.isManual()) {
			runtimeQuery = qry.getQueryString();
		} else {
			runtimeQuery = parser.fromJsonToSparql(jsonStr, metamodel, userAccount, dataTypes, updatedJsonString, filters);
		}

		return runtimeQuery;
	}

	/**
	 * Classifies a filter node by its property. Checks run in order: the type's project name
	 * property, unknown property, user type, enumeration, then the string, URI, date, boolean and
	 * numeric ranges. Any exception, such as an unknown type, gives Unknown.
	 */
	@Override
	protected QueryBuilderParser.NodeFilterType getNodeFilterType(JsonNode node) {

		String domainId = node.get(QueryBuilderConstants.domain).textValue();
		String propertyId = node.get(QueryBuilderConstants.id).textValue();
		try {
			IMetaType metaType = getMetaType(domainId, metamodelManager);
			IMetaProperty projectNameProperty = metaType.getProjectNameProperty();
			if (projectNameProperty != null && projectNameProperty.getShortID().equalsIgnoreCase(propertyId)) {
				return QueryBuilderParser.NodeFilterType.Projects;
			}
			IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);
			if (metaProperty == null) {
				return QueryBuilderParser.NodeFilterType.Unknown;
			}
			String range = metaProperty.getTypeURI();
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

		/**
		 * Looks through required sub-compounds of exactly this class, not subclasses such as
		 * unions, so a BIND found there would already be visible in the same scope.
		 */
		public boolean containsBindStatement(QueryStatement statement) {
			if (statement == null) {
				return false;
			}
			if (bindStatements.contains(statement)) {
				return true;
			}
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
		 * Skips a BIND already held here, already on the resource, or inside any compound of the
		 * resource's statements, kept ones included, so the same variable is not bound twice.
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

		/**
		 * Structural equality over kind, children and binds in order; containsStatement checks use
		 * it to avoid adding the same pattern twice.
		 */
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
			for (QueryStatement statement : bindStatements) {
				statement.appendStatement(query, indent);
			}
		}
	}

	/**
	 * Node of the filter tree with AND or OR between members and an optional negation. Members are
	 * nested groups or FilterExpression leaves, and parentGroup links let inOrGroup find an OR
	 * ancestor.
	 */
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
		public void addMember(FilterGroup filterGroup) {
			members.add(filterGroup);
			filterGroup.parentGroup = this;
		}
		public boolean inOrGroup() {
			if (isOrOperator) {
				return true;
			}
			if (parentGroup != null) {
				return parentGroup.inOrGroup();
			}
			return false;
		}
		/**
		 * Only the root writes "FILTER (". A root with a single expression writes it bare;
		 * otherwise members are joined with ") && (" or ") || (". For example two AND expressions
		 * give "FILTER ( (e1) && (e2) )" spread over lines, and a negated group adds "!( ... )".
		 */
		public void appendStatements(StringBuilder query, int indent) {
			String groupOperator = (isOrOperator) ? ") || (" : ") && (";
			if (members.size() > 0) {
				if (parentGroup == null) {
					appendNewline(query, indent);
					query.append("FILTER (");
				}
				if (isUnaryNot) {
					query.append("!(");
				}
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
		 * Returns null for a group without members.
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
		 * AND members narrow the same tables in place. OR members each get copies of the input
		 * tables, and every copy becomes its own output alternative. For example OR of ?a=1 and
		 * ?b=2 over [{}] gives [{?a:{1}}, {?b:{2}}]. A nested group's results are added to an OR
		 * group's output only when the nested group is OR too; AND subgroups fill the copies in
		 * place.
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

	/**
	 * Shared tree operations for ResourceGroup and LogicalGroup: resource lookup, metric
	 * detection, project filtering and rendering. Each walks the tree recursively through
	 * LogicalGroup members.
	 */
	private abstract class Group {

		/**
		 * Retries with "%20" removed and then replaced by "_20" when the exact domain id finds
		 * nothing, so differently encoded ids still match.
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

		/**
		 * Resource types never associated with project areas get no project statements.
		 */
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

		/**
		 * Resource.appendStatements clears this flag to avoid writing a resource twice, for
		 * example as a group member and as a following path resource, so every rendering of the
		 * tree starts by setting it again.
		 */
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
			resetResourceAddGraphsToQuery(this);
			if (includeGroup(this, specificResources)) {
				appendGroupStatements(this, query, indent, specificResources);
			}
		}

		/**
		 * Without a resource list every group is included; otherwise only groups containing one of
		 * the listed resources are.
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

		/**
		 * For a ResourceGroup the binds of all resources, including following path resources, are
		 * collected before writing, because getBindStatements returns an empty list once a
		 * resource has been written. The binds then follow the patterns. For OR groups with
		 * several included children the children become UNION branches.
		 */
		private void appendGroupStatements(Group group, StringBuilder query, int indent, List<Resource> specificResources) {
			if (group instanceof ResourceGroup) {
				List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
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
						appendNewline(query, indent-2);
						query.append("} UNION {");
					}
					appendGroupStatements(childGroup, query, indent, specificResources);
					if (isOrGroup) {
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

	/**
	 * Metric resources find their project area through the metric projectArea property reached via
	 * its owning property, and have no version statements.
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
			// Without the property or a unique owning property there is no project extraction, and
			// no project filter is added.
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

	/**
	 * Subquery computing one aggregate column. modifierResources are the column's resources, and
	 * modifierRefResources also gain the resources of plain columns so their patterns join with
	 * the outer rows. statementsByResource holds the patterns added for each resource.
	 */
	private class ModifierSelectStatement extends SelectStatement {
		private List<Resource> modifierResources = null;
		private List<Resource> modifierRefResources = null;
		private Map<Resource, List<QueryStatement>> statementsByResource = new HashMap<Resource, List<QueryStatement>>();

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
		 * Adding also fills the inherited statements list, which is what makes isModifierSubquery
		 * true.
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
			if (modifierResources == null || modifierResources.size() == 0 || statements.size() == 0)
				return false;
			return true;
		}
		/**
		 * For a real subquery, each resource's extra patterns are attached as a temporary
		 * statement only while the path tree is written, then removed, so other selects rendering
		 * the same resources do not see them.
		 */
		@Override
		protected void appendResourceStatements(StringBuilder query, int indent) {
			if ( ! isModifierSubquery()) {
				// plain select of the referenced resources
				rootPathGroup.appendStatements(query, indent, modifierRefResources);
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
				for (Resource resource : modifierResources) {
					resource.setTempGraphStatement(null);
				}
			}
		}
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

	/**
	 * Writes "subject predicate object." and registers the predicate's prefix. A local name
	 * containing '#' is written as the full namespace IRI, for example ex:a#b becomes <namespace
	 * a#b>. Subject and object prefixes are not registered here.
	 */
	private class RdfTriple extends QueryStatement {
		String subject;
		String propertyId;
		String object;

		public RdfTriple(String subject, String propertyId, String object) {
			this(subject, propertyId, object, QueryElementKind.Required);
		}
		public RdfTriple(String subject, String propertyId, String object, QueryElementKind kind) {
			super(new StringBuilder(String.valueOf(subject)).append(' ').append(propertyId).append(' ').append(object).append('.').toString(), kind);
			this.subject = subject;
			this.propertyId = propertyId;
			this.object = object;
			int colonInd = propertyId.indexOf(":");
			if (colonInd > 0) {
				String prefix = propertyId.substring(0, colonInd);
				addPrefix(prefix);
				String postfix = propertyId.substring(colonInd + 1);
				if (postfix.matches( REGEX_INVALID_PROPERTY_ID_CHARS )) {
					StringBuilder predicate = new StringBuilder(String.valueOf(prefixes.get(prefix))).append(postfix);
					setStatement(new StringBuilder(String.valueOf(subject)).append(" <").append(predicate).append("> ")
							.append(object).append('.').toString());
				}
			}
		}
	}

	/**
	 * Used to represent relationships between
	 * concepts and their meta-types. Making this
	 * a class helps with creating the query
	 * depending on the type of related resource
	 */
	private class Resource {
        /**
         * {1} is the version variable and {0} the concept URI; the version must be a
         * VersionResource of that concept.
         */
        private static final String VERSION_URI_format = "{1} dcterms:isVersionOf {0}; rdf:type oslc_config:VersionResource.";

	    /**
	     * The resource variable is the concept URI plus the configuration context marker when a
	     * version was found, otherwise the plain concept URI.
	     */
	    private static final String VERSION_BIND_format = "BIND( IF (bound({2}), concat(str({1}), \"?oslc_config.context=\"), {1}) as {0})";

	    /**
	     * Doubled braces come from the quoted '{' and '}'; unbound project areas pass, and bound
	     * ones must not be archived.
	     */
	    private static final String ARCHIVED_PROJECT_FILTER_format = "FILTER( !bound({0}) || NOT EXISTS'{' {0} oslc:archived true. '}')";

        /**
         * Configuration resources reach their project area through their component.
         */
        private static final String EXTRACT_CONFIG_PROJECT_format = "{0} oslc_config:component {0}_component. {0}_component process:projectArea {1}.";

		private String domainId;
		private String domainLabel;
		private IMetaType metaType;
		private QueryElementKind resourceKind;
		String resourceVar;
        String conceptUri;
        String versionUri;
        /**
         * Project statements are added only once per resource, even though every SelectStatement
         * rendering asks for them.
         */
        private boolean addProjectFiltersToGraph = true;

        /*
         * Cleared once the statements have been written to a query
         */
        protected boolean addGraphStatementsToQuery = true;
        private List<QueryStatement> graphStatements = new ArrayList<QueryStatement>();
        private int keepCount = 0;

        private int startCount = 0;

	    private QueryStatement tempGraphStatement = null;

        private Set<Resource> nextPathResources = new LinkedHashSet<Resource>();
        private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
        /*
         * Property id to query variable of this resource
         */
        private Map<String, String>propertyVars = new HashMap<String, String>();
        private boolean isLinkValidity = false;

		/**
		 * The type triple is appended first, then the optional version pattern, which is counted
		 * as kept so later statements go in front of it. Common prefixes are registered for every
		 * resource.
		 */
		public Resource(String domainId, String domainLabel, IMetaType metaType) {
            this.resourceVar = computeResourceVariable(domainId, domainLabel);
            this.conceptUri = this.resourceVar + "_uri";
            this.versionUri = this.resourceVar + "_ver";
			this.domainId = domainId;
			this.domainLabel = domainLabel;
			this.metaType = metaType;
			this.resourceKind = QueryElementKind.Required;
			int colonIndex = domainId.indexOf(":");
			if (colonIndex > 0) {
			    addPrefix(domainId.substring(0, colonIndex));
			}

			if (!domainId.equals("oslc:Resource") && !domainId.equals("oslc:Reference")) {
			    /*
			     * oslc:Resource and oslc:Reference are special types to be ignored
			     */
			    addGraphStatement(getRdfTypeTriple(), GraphInsertPosition.Append, null);
			}

			if (!metaType.isAlwaysUnversioned()) {
			    addVersionStatements();
			}

			addPrefix("rdf");
			addPrefix("rdfs");
			addPrefix("dcterms");
			addPrefix("merge");
			addPrefix("oslc");
			addPrefix("oslc_config");
			addPrefix("owl");
			addPrefix("process");
			addPrefix("skos");
			addPrefix("xsd");

			/*
			 * Prefix for link validity namespaces
			 */
			addPrefix("ns_validity_");
		}


        protected void addVersionStatements() {
            String conceptUri = this.conceptUri;

            // The concept and version variable names are those set in the constructor, which runs
            // before this call.
            String versionUri = this.resourceVar + "_ver";
            String uriStatement = MessageFormat.format(VERSION_URI_format, conceptUri, versionUri);

            /*
             * The optional version statement is kept at the end of the graph statements
             */
            addGraphStatement(new QueryStatement(uriStatement, QueryElementKind.Optional), GraphInsertPosition.Append, null);
            // Counting the version pattern as kept keeps it last and excludes it from
            // findExistingPropertyStatement.
            keepCount++;

            String bindStatement = MessageFormat.format(VERSION_BIND_format, this.resourceVar, conceptUri, versionUri);
            addBindStatement(new QueryStatement(bindStatement, QueryElementKind.Required));
        }

		public String getDomainId() {
			return domainId;
		}

		public String getDomainLabel() {
			return domainLabel;
		}

		/**
		 * Merged shapes match an explicit type URI or, without one, the instance shape's merge
		 * shape. Resource and metric shapes match through oslc:instanceShape, using the full URI
		 * when the short id holds '#'. Work items match through rtc_cm:type with a throwaway
		 * variable, so any type matches. Other types use rdf:type, optional when the metamodel
		 * says so.
		 */
		public QueryStatement getRdfTypeTriple() {
		    QueryStatement rdfTypeTriple = null;

			String predicate = "rdf:type";
			String object = getDomainId();
			if (this.metaType != null && this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape) {
			    String mergedUri = metaType.getQueryRdfType();
			    if (mergedUri != null) {
                    rdfTypeTriple = new RdfTriple(getConceptUriVariable(), predicate, '<'+mergedUri+'>');
			    } else {
                    // Match the type through the merge shape of the instance shape
                    String mergedShapeVariable = getConceptUriVariable() + "_instanceShape";

                    CompoundStatement element = new CompoundStatement(QueryElementKind.Required);
                    element.add(new RdfTriple(getConceptUriVariable(), "oslc:instanceShape", mergedShapeVariable));
                    object = convertShortId(object, this.metaType, null);
                    if (object.indexOf('#') >= 0 ||
                        object.indexOf('.') >= 0 ||
                        object.indexOf('~') >= 0 ||
                        object.indexOf(":-") >= 0) {
                            object = "<" + metaType.getURI()+">";
                    }
                    element.add(new RdfTriple(mergedShapeVariable, "merge:mergeShape", object));
                    rdfTypeTriple = element;
			    }
			} else
			if (this.metaType != null &&
					(this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape ||
				     this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape) ) {
				predicate = "oslc:instanceShape";
				object = convertShortId(object, this.metaType, null);
				if (object.indexOf('#') > 0) {
					object = "<" + metaType.getURI()+">";
				}
			}
			else if (object.equals("rtc_cm:WorkItem")) {
				predicate = "rtc_cm:type";
				object = this.getConceptUriVariable() + "_ignoreWIType";
			}

			if (rdfTypeTriple == null) {
                boolean isOptional = false;
                if (this.metaType != null) {
                    isOptional = this.metaType.isRdfTypeOptional();
                }
                rdfTypeTriple = new RdfTriple(getConceptUriVariable(), predicate, object, isOptional ? QueryElementKind.Optional : QueryElementKind.Required);
			}

			return rdfTypeTriple;
		}

        /**
         * Adds project area extraction and restriction once. Valid URIs are those whose project
         * has a required project type; unknown (null) projects and the ANY type are always
         * accepted, and configuration-enabled projects also count as GC. Unscoped queries make
         * extraction optional and only reject archived projects. Scoped required or optional
         * resources get a FILTER: !bound with no valid URI, equality with one, or an IN list with
         * several.
         */
        public void addProjectFilteringStatements(Map<String, IProject> projectUris, ReportFilterItems dynamicFilters) {
            if (! addProjectFiltersToGraph) {
                return;
            }
            addProjectFiltersToGraph = false;

            Set<String> requiredProjectTypes = this.metaType.getMetaModel().getRequiredProjectTypes();
            List<String> validProjectUris = new ArrayList<String>();
            pID: for (String key: projectUris.keySet()) {
                IProject project = projectUris.get(key);
                if (project == null || requiredProjectTypes.contains(QueryBuilderConstants.PROJECT_TYPE_ANY)) {
                    validProjectUris.add(key);
                    continue;
                }
                List<String> projectTypes = project.getProjectTypes();
                if (project.getConfigSupport().equals(IProject.ConfigSupport.Config)) {
                    /*
                     * Projects with configuration support also have the GC project type
                     */
                    projectTypes.add(QueryBuilderConstants.PROJECT_TYPE_GC);
                }
                for (String projectType: projectTypes) {
                    if (requiredProjectTypes.contains(projectType)) {
                        validProjectUris.add(key);
                        continue pID;
                    }
                }
            }

            /*
             * Without any project scope the project area is optional
             */
            QueryElementKind projectExtractKind = (projectUris.size() == 0) ? QueryElementKind.Optional : QueryElementKind.Required;

            String projectAreaVar = resourceVar + "_paUri";
            QueryStatement extractProject = null;
            if (QueryBuilderParser_SPARQL.this.configuration != null &&
                    (this.getMetaType().equals(QueryBuilderParser_SPARQL.this.configuration) ||
                    this.getMetaType().getAllSuperTypes().contains(QueryBuilderParser_SPARQL.this.configuration)) ) {
                CompoundStatement element = new CompoundStatement(projectExtractKind);
                element.add(new QueryStatement(MessageFormat.format(EXTRACT_CONFIG_PROJECT_format, getConceptUriVariable(), projectAreaVar)));
                extractProject = element;
            } else
            if (! (this.domainId.equals("oslc_config:VersionResource") ||
                   this.domainId.equals("oslc:Resource") ||
                   this.domainId.equals("oslc:Reference")) ) {
                /*
                 * No project area extract statement for oslc_config:VersionResource,
                 * oslc:Resource and oslc:Reference
                 */
                extractProject = getProjectExtractStatement(projectExtractKind, projectAreaVar);
            }

            if (extractProject != null) {
                // Scoped queries join the project early, unless large project optimisation asks
                // for computed placement.
                addGraphStatement(
                        extractProject,
                        (validProjectUris.size() > 0 && ! AppConfiguration.getInstance().largeProjectQueryOptimization()) ? GraphInsertPosition.AfterStart : GraphInsertPosition.Compute,
                        null
                        );

                LimitScopeFilterItem dynamicProjectFilter = dynamicFilters.getGlobalDynamicProjectFilter();
                if (dynamicProjectFilter != null) {
                    // register this resource type with the dynamic project filter
                    dynamicProjectFilter.addResourceType(this.metaType);
                }


                if (projectUris.size() == 0) {
                     /*
                      * Not scoped to any project area
                      */
                    QueryStatement rejectArchivedElement = new QueryStatement(MessageFormat.format(ARCHIVED_PROJECT_FILTER_format, projectAreaVar));
                    // The filter goes right after the extraction statement, so it reads the bound
                    // project variable.
                    addGraphStatement(rejectArchivedElement, GraphInsertPosition.Append, extractProject);
                } else {
                    if (resourceKind == QueryElementKind.Required ||
                            resourceKind == QueryElementKind.Optional) {
                        /*
                         * Restrict the project area to the valid projects
                         */
                        StringBuilder filterStmt = new StringBuilder("FILTER(");
                        if (validProjectUris.size() <= 0) {
                            filterStmt.append("!bound(" + projectAreaVar + ")");
                        } else if (validProjectUris.size() == 1) {
                            filterStmt.append(projectAreaVar + "=<" + encodeIriRef(validProjectUris.get(0)) + ">");
                        } else /* > 1 */ {
                            filterStmt.append(projectAreaVar + " IN (");
                            for (int i=0; i<validProjectUris.size(); i++) {
                                if (i>0) {
                                    filterStmt.append(",\n            ");
                                }
                                filterStmt.append("<" + encodeIriRef(validProjectUris.get(i)) + ">");
                            }
                            filterStmt.append(')');
                        }
                        filterStmt.append(')');

                        QueryStatement addedResourceQuery = new QueryStatement(filterStmt.toString());

                        addGraphStatement(
                                addedResourceQuery,
                                GraphInsertPosition.Append,
                                extractProject);
                    }
                }
            }
        }

        protected QueryStatement getProjectExtractStatement(QueryElementKind projectExtractKind, String projectAreaVar) {
            return new RdfTriple(getConceptUriVariable(), "process:projectArea", projectAreaVar, projectExtractKind);
        }

        /**
         * Required accepts any new kind; NotExists becomes Optional when the resource is reached
         * another way; Optional never changes. For example a resource first reached through NOT
         * EXISTS and then through an optional path ends up Optional.
         */
        public void setResourceKind(QueryElementKind newKind) {
			switch (resourceKind) {
			case Required:
				resourceKind = newKind;
				break;

			case NotExists:
				if (newKind != QueryElementKind.NotExists) {
					resourceKind = QueryElementKind.Optional;
				}
				break;

			default:
				/*
				 * If we are already Optional then leave us like this.
				 */
			}
		}

		public QueryElementKind getResourceKind() {
			return resourceKind;
		}

        public IMetaType getMetaType() {
            return this.metaType;
        }

		public String getVariableName() {
			return resourceVar;
		}

		public String getConceptUriVariable() {
		    return this.conceptUri;
		}

		public String getVersionUriVariable() {
		    return this.versionUri;
		}

        /**
         * The first saved name wins; later names for the same property are ignored.
         */
        public void savePropertyVariable(String propertyId, String variableName) {
            if (propertyId == null ||
                    variableName == null) {
                return;
            }

            String propertyVariableName = propertyVars.get(propertyId);
            if (propertyVariableName != null) {
                /*
                 * We have already saved this
                 */
                return;
            }
            String variableId = new StringBuilder("?").append(variableName).toString();
            propertyVars.put(propertyId, variableId);
        }

		/**
		 * Cached per property. The name is the resource variable, an underscore and the cleaned
		 * local part after ':' (or after the last '/'), numbered when another property of this
		 * resource already uses it. For example "?rtc_cm_WorkItem1" and "dcterms:title" give
		 * "?rtc_cm_WorkItem1_title".
		 */
		public String computePropertyVariable(String propertyId) {
            String propertyVariableName = propertyVars.get(propertyId);
		    if (propertyVariableName != null) {
		        return propertyVariableName;
		    }

		    int index = propertyId.indexOf(':');
		    if (index < 0) {
		        index = propertyId.lastIndexOf('/');
		    }

		    String tempId = propertyId.replaceAll(REGEX_INVALID_VAR_CHARS, "_");

            String benchmarkID = new StringBuilder(getVariableName())
            .append('_')
            .append(tempId.substring(index+1)).toString();

            int num = 1;
            benchmarkID = propertyVariableName = benchmarkID.toString();
            while (propertyVars.values().contains(propertyVariableName)) {
                propertyVariableName = new StringBuilder(benchmarkID).append(num++).toString();
            }
            propertyVars.put(propertyId, propertyVariableName);

			return propertyVariableName;
		}

		public boolean isOptional() {
		    if (resourceKind == QueryElementKind.Optional) {
		        return true;
		    }
			return false;
		}

        public void addNextResourceInPath(Resource nextResource) {
            nextPathResources.add(nextResource);
        }

        public void addBindStatement(QueryStatement statement) {
            if (statement == null) {
                return;
            }

            if (bindStatements.contains(statement)) {
                /*
                 * The same bind is never added twice
                 */
                return;
            }

            bindStatements.add(statement);
        }

        /**
         * Empty once the resource has been written in the current rendering, so binds are not
         * written twice.
         */
        public List<QueryStatement> getBindStatements() {
            if (addGraphStatementsToQuery) {
                return bindStatements;
            }
            return Collections.emptyList();
        }

        public void setTempGraphStatement(QueryStatement statement) {
            this.tempGraphStatement = statement;
        }

        /**
         * Chooses the insert position: Start after earlier Start statements; Append after a given
         * existing statement; AfterStart at the existing statement or the front; Compute before
         * the first non-required statement for required statements; otherwise just before the kept
         * ones. Non-Start positions are pushed to at least startCount. For example with [type,
         * version(kept)], a Compute required triple lands between them.
         */
        public void addGraphStatement(QueryStatement statement, GraphInsertPosition posIndicator, QueryStatement existingStatement) {
            if (statement == null) {
                return;
            }

            /*
             * Statements go before the kept statements unless the
             * position indicator asks for another position, which may
             * be relative to an existing statement.
             */
            int existingPos = -1;
            if (existingStatement != null) {
                for (int i=0; i < graphStatements.size(); i++) {
                    if (graphStatements.get(i).equals(existingStatement)) {
                        existingPos = i;
                        break;
                    }
                }
            }
            int insertPos = graphStatements.size() - keepCount;
            if (posIndicator == GraphInsertPosition.Start) {
                insertPos = startCount++;
            } else
            if (posIndicator == GraphInsertPosition.Append && existingPos >= 0) {
                insertPos = existingPos+1;
            } else
            if (posIndicator == GraphInsertPosition.AfterStart) {
                insertPos = (existingPos < 0) ? 0 : existingPos;
            } else
            if (posIndicator == GraphInsertPosition.Compute &&
                (statement.getStatementKind() == QueryElementKind.Required)) {
                for (int i=0; i < graphStatements.size(); i++) {
                    if (graphStatements.get(i).getStatementKind() != QueryElementKind.Required) {
                        insertPos = i;
                        break;
                    }
                }
            }
            /*
             * Never insert other statements before the Start statements
             */
            if (posIndicator != GraphInsertPosition.Start && insertPos <= startCount) {
                insertPos = startCount;
            }
            graphStatements.add(insertPos, statement);
        }


        public List<QueryStatement> getGraphStatements(boolean includeKeepStatements) {
            List<QueryStatement> statements = new ArrayList<QueryStatement>();
            if (! includeKeepStatements) {
                int num = graphStatements.size() - keepCount;
                for (int i=0; i < num; i++) {
                    statements.add(graphStatements.get(i));
                }
            } else {
                statements.addAll(graphStatements);
            }

            return statements;
        }

		/**
		 * Writes the resource once per rendering: an OPTIONAL or NOT EXISTS block holding its
		 * patterns, any temporary statement and its following path resources, so everything after
		 * an optional resource is optional too. Nothing is written when only kept statements
		 * exist. Non-link-validity NOT EXISTS resources are skipped, since their relation and type
		 * were already placed in the source's NOT EXISTS block.
		 */
		public void appendStatements(StringBuilder query, int indent) {
		    if (! addGraphStatementsToQuery) {
		        return;
		    }

		    addGraphStatementsToQuery = false;

		    if (graphStatements.size() <= keepCount) {
		        return;
		    }

		    if (!isLinkValidity && resourceKind == QueryElementKind.NotExists) {
                /*
                 * A NOT EXISTS resource is only written for link validity
                 */
		        return;
		    }

	        if (isOptional()) {
	            appendNewline(query, indent); query.append("OPTIONAL {"); indent += 2;
	        } else
	        if (resourceKind == QueryElementKind.NotExists) {
	            appendNewline(query, indent); query.append("FILTER NOT EXISTS {"); indent += 2;
	        }

		    for (QueryStatement statement: graphStatements) {
		        statement.appendStatement(query, indent);
		    }

		    if (tempGraphStatement != null) {
		        tempGraphStatement.appendStatement(query, indent);
		    }

		    /*
		     * Then add in the next resources in the path
		     */
		    for (Resource resource: nextPathResources) {
		        resource.appendStatements(query, indent);
		    }

			if (isOptional() || (resourceKind == QueryElementKind.NotExists)) {
			    indent -= 2; appendNewline(query, indent); query.append('}');
			}
		}

        public void setIsLinkValidity(boolean isLinkValidity) {
            this.isLinkValidity = isLinkValidity;
        }

		/**
		 * Printing for debugging forces output and restores the flag afterwards, so it does not
		 * disturb a later rendering.
		 */
		@Override
		public String toString() {
		    StringBuilder result = new StringBuilder();
		    boolean saveAddGraphStatementsToQuery = addGraphStatementsToQuery;
		    addGraphStatementsToQuery = true; // Force printing
		    appendStatements(result, 0);
		    addGraphStatementsToQuery = saveAddGraphStatementsToQuery;
		    return result.toString();
		}
    }

    /**
     * Resources of one path; getAllResources adds everything reachable through following path
     * resources.
     */
    private class ResourceGroup extends Group {
        private List<Resource> resources = new ArrayList<Resource>();

        public List<Resource> getResources() {
            return resources;
        }

        public void addResource(Resource resource) {
            resources.add(resource);
        }

        public Set<Resource> getAllResources() {
            Set<Resource> allResources = new LinkedHashSet<Resource>(resources);

            /*
             * For each resource, add in all resources that follow it in its path
             */
            for (Resource resource: resources) {
                addNextPathResources(resource, allResources);
            }
            return allResources;
        }

        /*
         * Adds all resources that follow the given resource in its path
         */
        private void addNextPathResources(Resource resource, Set<Resource> allResources) {
            Set<Resource> nextPathResources = resource.nextPathResources;
            Set<Resource> toVisit = new LinkedHashSet<Resource>();
            for (Resource nextResource: nextPathResources) {
                /*
                 * Avoid infinite loops by checking that we have not already visited this path
                 */
                if (allResources.contains(nextResource)) {
                    continue;
                }
                allResources.add(nextResource);
                toVisit.add(nextResource);
            }

            for (Resource nextResource: toVisit) {
                addNextPathResources(nextResource, allResources);
            }
        }

    }
	
	/**
	 * SELECT DISTINCT with its variables, a WHERE body and optional GROUP BY and ORDER BY. Nested
	 * select children are wrapped in braces, and other children are written as they are.
	 */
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
				
				// The VALUES clause comes before the patterns so its rows constrain the variables
				// the patterns bind.
				if (filterKind == QueryBuilderParser_SPARQL.FilterKind.USE_VALUES
						&& rootFilterGroup != null) {
					appendValuesClause(query, indent);
				}
				
				// Project statements are added to the resources right before they are written;
				// Resource makes sure this happens only once.
				rootPathGroup.addResourceProjectFiltering(projectFilterUris, param_dynamicFilters);
				for (QueryStatement statement : projectFilterValues.values()) {
					statement.appendStatement(query, indent);
				}
				appendResourceStatements(query, indent);

				if (filterKind == QueryBuilderParser_SPARQL.FilterKind.ONE_FILTER
						&& rootFilterGroup != null) {
					rootFilterGroup.appendStatements(query, indent);
				}
			}
			else {
				for (QueryStatement statement : this.statements) {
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
					// Each entry is the sort type text followed by the parenthesised variable or
					// combined expression, for example DESC(?a).
					String sortExpression = variable.sortType + QueryBuilderConstants.openBrace + expression
							+ QueryBuilderConstants.closedBrace;
					query.append(' ' + sortExpression);
				}
			}
		}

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
	
	/**
	 * Several children are written as "{ a } UNION { b }" and a single child without braces, all
	 * wrapped in OPTIONAL or FILTER NOT EXISTS when the kind asks for it. Bind statements are not
	 * written here.
	 */
	private class UnionStatement extends CompoundStatement {
		
		public UnionStatement() {
			super(QueryElementKind.Required);
		}
		
		public UnionStatement(QueryElementKind statementKind) {
			super(statementKind);
		}
		
		@Override
		public void appendStatement(StringBuilder query, int indent) {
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
			if (numSections > 1) {
				appendNewline(query, indent);
				query.append("{");
				indent += 2;
			}

			int count = 0;
			for (QueryStatement statement : statements) {
				statement.appendStatement(query, indent);
				count++;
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

}
