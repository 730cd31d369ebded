/*
 * Adds data-warehouse metrics behaviour to loaded metamodels. It decides which types count as
 * metrics types, links each one to the artifact types and trends it measures, and reworks its
 * properties into date, person, enumeration and filter attributes. Links come first from the
 * type's own DwMetaType data. Failing that, hint words from the static maps built at class load
 * are matched against the underscore-separated sections of the table name. Results are cached per
 * table name in two static maps that each constructor call clears, and handleMetrics creates
 * `_ODS` copies of the two work-item history types before it walks every type.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.MetricTrends.Trend;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * All tables, hint maps and caches are static, so every instance and every static caller shares
 * them; only the ontology URI and name belong to an instance.
 */
public class DWMetricsExtension extends AbstractSQLExtension {
	
	private static Logger logger = Logger.getLogger(DWMetricsExtension.class.getName());

	//---- domain as defined in the domain-map file -------------
	/** Configuration Management */
	static String BUILD_TABLE  = "CONFIGM:RIDW.VW_BUILD";
	/** Work Item */
	static String WORKITEM_TABLE = "CM:RIDW.VW_REQUEST";
	/** Requirements */
	static String REQUIREMENT_TABLE = "RM:RIDW.VW_REQUIREMENT";
	/** Requirement Collections */
	static String REQUIREMENT_COLLECTION_TABLE = "RM:RIDW.VW_REQUIREMENT_COLLECTION";
	/** Lab Resouce */
	static String LAB_RESOURCE_TABLE  = "QM:RIDW.VW_LAB_RESOURCE";	
	/** Test Plan */ 
	static String TESTPLAN_TABLE  = "QM:RIDW.VW_TESTPLAN";
	/** Test Case */
	static String TESTCASE_TABLE  = "QM:RIDW.VW_TESTCASE";
	/** Execution Work Item */
	static String EXECUTION_WORKITEM_TABLE  = "QM:RIDW.VW_EXECUTION_WORKITEM";
	
	/**
	 * Execution Result
	 */
	static String EXECUTION_RESULT_TABLE  = "QM:RIDW.VW_EXECUTION_RESULT";
	/** Test Script */
	static String TESTSCRIPT_TABLE  = "QM:RIDW.VW_TESTSCRIPT";
	/** Test Suite */
	static String TESTSUITE_TABLE  = "QM:RIDW.VW_TESTSUITE";	
	
	// rules to create relationships between Artifacts and Metrics types
	static String REQUEST_HINT1 = "REQUEST";
	/**
	 * Hints are compared with whole underscore-separated sections of the table name, not with
	 * substrings, so "REQU" matches only a section that is exactly "REQU" and never "REQUEST".
	 */
	static String REQUEST_HINT2 = "REQU";
	/**
	 * Also listed as a complexity trend hint, so a STORY table gets both the work-item link and
	 * the complexity trend.
	 */
	static String REQUEST_HINT3 = "STORY";
	
	/** Rule to associate Build with ODW Metrics */
	static String BUILD_HINT = "BUILD";

	/** Rules to associate Requirements with ODW Metrics */
	static String REQUIREMENT_HINT1 = "REQUIREMENT";
	/**
	 * Short forms matched as exact sections, like the request hints above.
	 */
	static String REQUIREMENT_HINT2 = "REQUI";
	static String REQUIREMENT_HINT3 = "RQRMNT";
	
	/**
	 * Requirement Collection hints; a section equal to either word links the metrics table to the
	 * collection view.
	 */
	static String REQUIREMENT_COLLECTION_HINT1 = "COLLECTION";
	static String REQUIREMENT_COLLECTION_HINT2 = "BYCOLL";
	
	/** Rules to associate TestPlan with ODW Metrics */
	static String TESTPLAN_HINT1 = "TESTPLAN";
	/**
	 * Abbreviated test plan section.
	 */
	static String TESTPLAN_HINT2 = "TPLN";
	
	/** Rules to associate TestCase with ODW Metrics */
	static String TESTCASE_HINT1 = "TESTCASE";
	
	/** Rules to associate Execution Work Item with ODW Metrics */
	static String EXECUTION_WORKITEM_HINT1 = "WORKITEM";
	
	/**
	 * A comma joins parts that must all appear as sections; for example, a name split into ...,
	 * EXECUTION, RESULT, ... matches, while one holding only EXECUTION does not.
	 */
	static String EXECUTION_RESULT_HINT1 = "EXECUTION,RESULT";
	/**
	 * Alternative pairing for tables that shorten RESULT to a section RES.
	 */
	static String EXECUTION_RESULT_HINT2 = "EXECUTION,RES";
	
	// rules to create relationships between Trends and Metrics types
	static String TREND_RELEASE_TURNAROUND_HINT1 = "REL,TURN";
	/**
	 * Trend hints follow the same whole-section and comma rules as the artifact hints.
	 */
	static String TREND_TURNAROUND_HINT1 = "TURNAROUND";
	static String TREND_AGING_HINT1 = "AGING";
	static String TREND_CLOSURE_HINT1 = "CLOSURE";
	static String TREND_CREATION_HINT1 = "CREATION";
	static String TREND_FAILURE_HINT1 = "FAILURE";
	static String TREND_FAILURE_HINT2 = "FAIL";
	static String TREND_RESOLUTION_HINT1 = "RESOLUTIO";
	/**
	 * Needs both REQUEST and RES sections, so it picks out resolution tables that do not use the
	 * longer RESOLUTIO section.
	 */
	static String TREND_RESOLUTION_HINT2 = "REQUEST,RES";
	static String TREND_RELEASE_TOTAL_HINT1 = "RELEASE";
	static String TREND_ITERATION_TOTAL_HINT1 = "ITER";
	static String TREND_ITERATION_TOTAL_HINT2 = "ITERATION";
	static String TREND_PROJECT_TOTAL_HINT1 = "PROJ";
	static String TREND_PROJECT_TOTAL_HINT2 = "PROJECT";
	static String TREND_LIVE_TOTAL_HINT1 = ":RIDW.VW";
	static String TREND_COMPLEXITY_HINT1 = "STORY";
	
	/**
	 * Marker used three ways: as a prefix of the domain names below, as a test on metamodel names,
	 * and as a substring test on type URIs and hidden-property entries.
	 */
	public static String METRICS = "METRICS";
	/**
	 * Date dimension table; types whose URI contains it count as metrics types, and joins to it
	 * are turned into date attributes.
	 */
	private static String DATE_TABLE = "RIDW.D_DATE";
	
	/**
	 * Domain prefixes removed from a metrics table name before it is split into sections; none is
	 * a prefix of another, so at most one applies to any name.
	 */
	static Set<String> metricsDomains = new HashSet<String>();
	static {
		metricsDomains.add(METRICS + "_" + "CONFIGM");
		metricsDomains.add(METRICS + "_" + "CM");
		metricsDomains.add(METRICS + "_" + "QM");
		metricsDomains.add(METRICS + "_" + "RM");
	}
	/**
	 * LinkedHashMap keeps insertion order, so matches come back with the execution-result hints
	 * first and the request hints next.
	 */
	static Map<String, String> artifactHintToArtifactTable;
	/**
	 * Also insertion ordered; a table can match several entries, such as both "REL,TURN" and
	 * "TURNAROUND", and then receives every matching trend in this order.
	 */
	static Map<String, Trend> trendHintToTrend;
	
	/**
	 * Substring patterns tested against type URIs in updateProgrammatically; a type outside a
	 * metrics metamodel stays visible only if it contains an included pattern and no excluded one.
	 */
	static List<String> includedMetrics;
	static List<String> excludedMetrics;
	/**
	 * Column names hidden on every metrics type; a property URI matches when it contains the name
	 * preceded by "_" or ".".
	 */
	static List<String> metricsHiddenProperties;
	/**
	 * Keyed by type URI; entries that contain METRICS are already full property URIs, and the
	 * others are expanded in getHiddenProperties.
	 */
	private static Map<String, List<String>> hiddenPropertiesByType;
	
	/**
	 * Names of referenced dimension types whose reference properties become enumeration filters in
	 * handleMetricsType.
	 */
	private static Set<String> referencesAsEnumerations;
	/**
	 * Subset of the enumeration references that filter by fully qualified name and skip the
	 * ID-based filter set-up.
	 */
	private static Set<String> referencesAsFNQ;
	/**
	 * Maps a dimension type to the parent-ID column that gives its filter a second tree level.
	 */
	private static Map<String, String> treeFilterByTwoLevels;
	
	static {
		//------- Mapping of hints in metrics table names to Artifact tables
		artifactHintToArtifactTable = new LinkedHashMap<String, String>();
		// Put before the request hints so that execution-result tables list their own artifact
		// type first.
		artifactHintToArtifactTable.put(EXECUTION_RESULT_HINT1, EXECUTION_RESULT_TABLE);
		artifactHintToArtifactTable.put(EXECUTION_RESULT_HINT2, EXECUTION_RESULT_TABLE);

		artifactHintToArtifactTable.put(REQUEST_HINT1, WORKITEM_TABLE);
		artifactHintToArtifactTable.put(REQUEST_HINT2, WORKITEM_TABLE);
		artifactHintToArtifactTable.put(REQUEST_HINT3, WORKITEM_TABLE);
		
		// Build
		artifactHintToArtifactTable.put(BUILD_HINT, BUILD_TABLE);
		
		// Requirement
		artifactHintToArtifactTable.put(REQUIREMENT_HINT1, REQUIREMENT_TABLE);
		artifactHintToArtifactTable.put(REQUIREMENT_HINT2, REQUIREMENT_TABLE);
		artifactHintToArtifactTable.put(REQUIREMENT_HINT3, REQUIREMENT_TABLE);

		// Requirement Collections
		artifactHintToArtifactTable.put(REQUIREMENT_COLLECTION_HINT1,
				REQUIREMENT_COLLECTION_TABLE);
		artifactHintToArtifactTable.put(REQUIREMENT_COLLECTION_HINT2,
				REQUIREMENT_COLLECTION_TABLE);
		
		// TestPlan
		artifactHintToArtifactTable.put(TESTPLAN_HINT1, TESTPLAN_TABLE);
		artifactHintToArtifactTable.put(TESTPLAN_HINT2, TESTPLAN_TABLE);

		// TestCase
		artifactHintToArtifactTable.put(TESTCASE_HINT1, TESTCASE_TABLE);

		// Execution WorkItem
		artifactHintToArtifactTable.put(EXECUTION_WORKITEM_HINT1, EXECUTION_WORKITEM_TABLE);
		
		// Mapping of Metric types to Trends
		trendHintToTrend = new LinkedHashMap<String, Trend>();
		// Put ahead of "TURNAROUND" so that for a release turnaround table, which also holds a
		// TURNAROUND section, RELEASE_TURNAROUND comes first in the trend list.
		trendHintToTrend.put(TREND_RELEASE_TURNAROUND_HINT1, Trend.RELEASE_TURNAROUND);
		trendHintToTrend.put(TREND_RESOLUTION_HINT2, Trend.RESOLUTION);
		trendHintToTrend.put(TREND_TURNAROUND_HINT1, Trend.TURNAROUND);
		trendHintToTrend.put(TREND_AGING_HINT1, Trend.AGING);
		trendHintToTrend.put(TREND_CLOSURE_HINT1, Trend.CLOSURE);
		trendHintToTrend.put(TREND_CREATION_HINT1, Trend.CREATION);
		trendHintToTrend.put(TREND_FAILURE_HINT1, Trend.FAILURE);
		trendHintToTrend.put(TREND_FAILURE_HINT2, Trend.FAILURE);
		trendHintToTrend.put(TREND_RESOLUTION_HINT1, Trend.RESOLUTION);
		trendHintToTrend.put(TREND_RELEASE_TOTAL_HINT1, Trend.RELEASE_TOTAL);
		trendHintToTrend.put(TREND_ITERATION_TOTAL_HINT1, Trend.ITERATION_TOTAL);
		trendHintToTrend.put(TREND_ITERATION_TOTAL_HINT2, Trend.ITERATION_TOTAL);
		trendHintToTrend.put(TREND_PROJECT_TOTAL_HINT1, Trend.PROJECT_TOTAL);
		trendHintToTrend.put(TREND_PROJECT_TOTAL_HINT2, Trend.PROJECT_TOTAL);
		// Matched only as a whole section of the split table name, like every other hint.
		trendHintToTrend.put(TREND_LIVE_TOTAL_HINT1, Trend.LIVE_TOTAL_COUNT);
		trendHintToTrend.put(TREND_COMPLEXITY_HINT1, Trend.COMPLEXITY);
		
		includedMetrics = new ArrayList<String>();
		includedMetrics.add("_REQUEST_");
		includedMetrics.add("_BUILD_");
		includedMetrics.add("_TESTCASE_");
		includedMetrics.add("_EXECUTION_");
		includedMetrics.add("_WORKITEM_");
		includedMetrics.add("_COLLECTION_");
		includedMetrics.add("_REQUIREMENT_");
		includedMetrics.add("_RQRMNT_REF_");
		includedMetrics.add("_STORY_");
		
		excludedMetrics = new ArrayList<String>();
		// Checked after the included patterns and wins over them; a URI that contains both
		// "_REQUEST_" and "F_REQUEST_CUST_" ends up hidden.
		excludedMetrics.add("F_C_");
		excludedMetrics.add("_JOB_");
		excludedMetrics.add("VW_F_");
		excludedMetrics.add("F_COLLECTION_");
		excludedMetrics.add("F_EXEC_WORKITEM_ITER_");
		excludedMetrics.add("F_EXEC_WORKITEM_REQU_");
		excludedMetrics.add("F_TESTCASE_ITER_");
		excludedMetrics.add("F_TESTCASE_REQUI_");
		excludedMetrics.add("F_REQUEST_TPLN_TURNAROUND");
		excludedMetrics.add("F_REQUEST_TPLN_FAILDT_");
		excludedMetrics.add("F_REQUEST_REQUI_");
		excludedMetrics.add("F_REQUEST_CUST_");
		excludedMetrics.add("F_REQUEST_REQUI_FAILDT_");
		excludedMetrics.add("F_BUILD_REQU_");
		excludedMetrics.add("F_BUILD_REQUI_");
		excludedMetrics.add("F_REQUEST_FAILURE_DT_");
		excludedMetrics.add("F_BUILD_EXECUTION_DT_");
		
		metricsHiddenProperties = new ArrayList<String>();
		metricsHiddenProperties.add("SOURCE_ID");
		metricsHiddenProperties.add("METRIC_ID");
		metricsHiddenProperties.add("METRICS_ID");
		metricsHiddenProperties.add("REC_DATETIME");
		metricsHiddenProperties.add("RESOURCE_ID");
		metricsHiddenProperties.add("PLATFORM_ID");
		metricsHiddenProperties.add("FILE_CLASS_ID");
		metricsHiddenProperties.add("FILE_STREAM_CLASS_ID");
		metricsHiddenProperties.add("COMPONENT_ID");
		metricsHiddenProperties.add("FIXEDINRELEASE_ID");
		metricsHiddenProperties.add("CUSTOMER_PRIORITY_ID__ref");
		// With the "_" prefix added during matching this catches URIs containing "__link".
		metricsHiddenProperties.add("_link");
		
		hiddenPropertiesByType = new HashMap<String, List<String>>();
		List<String> dateHiddenProperties = new ArrayList<String>();
		dateHiddenProperties.add("DATE_ID");
		dateHiddenProperties.add("DAY_NAME");
		dateHiddenProperties.add("DAY_OF_WEEK_ISO");
		dateHiddenProperties.add("DAY_OF_MONTH");
		dateHiddenProperties.add("DAY_OF_MONTH_ISO");
		dateHiddenProperties.add("DAY_OF_YEAR");
		dateHiddenProperties.add("WEEK_OF_MONTH");
		dateHiddenProperties.add("WEEK_OF_MONTH_ISO");
		dateHiddenProperties.add("WEEK_OF_YEAR");
		dateHiddenProperties.add("WEEK_OF_YEAR_ISO");
		dateHiddenProperties.add("WEEK_NO");
		dateHiddenProperties.add("WEEK_NO_ISO");
		dateHiddenProperties.add("MONTH_NAME");
		dateHiddenProperties.add("MONTH_NO");
		dateHiddenProperties.add("QUARTER_NO");
		dateHiddenProperties.add("YEAR_OF");
		// The date dimension keeps a few visible columns; the ones listed here are appended to its
		// type URI when they are hidden.
		hiddenPropertiesByType.put("RIDW_D/RIDW.D_DATE", dateHiddenProperties);
		
		List<String> requestHiddenProperties = new ArrayList<String>();
		requestHiddenProperties.add("FIXED_IN_RELEASE_NAME");
		requestHiddenProperties.add("FIXEDINRELEASE_ID");
		requestHiddenProperties.add("CLOSED_DATE");
		hiddenPropertiesByType.put("CM/RIDW.VW_REQUEST", requestHiddenProperties);
		
		List<String> requestHistoryHiddenProperties = new ArrayList<String>();
		requestHistoryHiddenProperties.add("FIXED_IN_RELEASE_NAME");
		requestHistoryHiddenProperties.add("FIXEDINRELEASE_ID");
		hiddenPropertiesByType.put("CM/RICALM.VW_RQST_HISTORY", requestHistoryHiddenProperties);
		
		List<String> collectionHiddenProperties = new ArrayList<String>();
		// Full property URIs, passed through unchanged because they contain METRICS.
		collectionHiddenProperties.add("METRICS_RM/RIDW_F_RQRMNT_REF_METRICS_BYCOLL_STATE");
		hiddenPropertiesByType.put("METRICS_RM/RIDW.F_RQRMNT_REF_METRICS_BYCOLL", collectionHiddenProperties);
		
		List<String> requirementHiddenProperties = new ArrayList<String>();
		requirementHiddenProperties.add("METRICS_RM/RIDW.F_REQUIREMENT_METRICS.TOTAL_CHANGES");
		requirementHiddenProperties.add("METRICS_RM/RIDW_F_REQUIREMENT_METRICS_STATE");
		hiddenPropertiesByType.put("METRICS_RM/RIDW.F_REQUIREMENT_METRICS", requirementHiddenProperties);
		
		List<String> requirementTplnHiddenProperties = new ArrayList<String>();
		requirementTplnHiddenProperties.add("METRICS_RM/RIDW.F_REQUIREMENT_TPLN_METRICS.TOTAL_CHANGES");
		requirementTplnHiddenProperties.add("METRICS_RM/RIDW_F_REQUIREMENT_TPLN_METRICS_STATE");
		hiddenPropertiesByType.put("METRICS_RM/RIDW.F_REQUIREMENT_TPLN_METRICS", requirementTplnHiddenProperties);
		
		//--- List of references to Dimension tables which are treated as enumerations
		referencesAsEnumerations = new HashSet<String>();
		// Checked against the name of the type a D2RQ reference points to, not against the metrics
		// table.
		referencesAsEnumerations.add("RIDW.VW_ITERATION");
		referencesAsEnumerations.add("RIDW.VW_TEAM");
		referencesAsEnumerations.add("RIDW.D_RELEASE");
		referencesAsEnumerations.add("RIDW.D_PROJECT");
		referencesAsEnumerations.add("RIDW.D_REQUEST_CATEGORY");
		referencesAsEnumerations.add("RIDW.D_CONFIGURATION");
		referencesAsEnumerations.add("RIDW.D_TESTPLAN");
		referencesAsEnumerations.add("RIDW.D_TESTCASE");
		referencesAsEnumerations.add("RIDW.D_REQUIREMENT");
		referencesAsEnumerations.add("RIDW.VW_REQUIREMENT_COLLECTION");
		referencesAsEnumerations.add("RIDW_VW_FILE_STREAM");
		referencesAsEnumerations.add("RIDW.D_COMPONENT");
		referencesAsEnumerations.add("RIDW.D_BUILD_TYPE");
	
		referencesAsFNQ = new HashSet<String>();
		// Every entry here is also in referencesAsEnumerations, because the FQN flag is set only
		// inside that branch.
		referencesAsFNQ.add("RIDW.D_REQUEST_CATEGORY");
		referencesAsFNQ.add("RIDW.D_TESTPLAN");
		referencesAsFNQ.add("RIDW.D_CONFIGURATION");
		referencesAsFNQ.add("RIDW.D_TESTCASE");
		referencesAsFNQ.add("RIDW.D_REQUIREMENT");
		referencesAsFNQ.add("RIDW.VW_REQUIREMENT_COLLECTION");		
		
		treeFilterByTwoLevels = new HashMap<String, String>();
		// The value is the parent column used to build a two-level tree filter over iterations or
		// teams.
		treeFilterByTwoLevels.put("RIDW.VW_ITERATION", "PARENT_ITERATION_ID");
		treeFilterByTwoLevels.put("RIDW.VW_TEAM", "PARENT_TEAM_ID");
	}
	
	/**
	 * Gives the locale's full month name for a 1-based month; for example, 3 becomes MONTH 2 and
	 * formats as March in English.
	 */
	public String formatMonth(int month, Locale locale) {
		
		DateFormat formatter = new SimpleDateFormat("MMMM", locale);
		
		GregorianCalendar cal = new GregorianCalendar();
		// The day is set to 1 first so that the current day, say the 31st, cannot roll a short
		// month such as April over into the next month.
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.MONTH, month-1);
		
		return formatter.format(cal.getTime());
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private String ontologyURI;
	private String ontologyName;
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	public DWMetricsExtension(String ontologyURI, String ontologyName) {
		
		// Clears the shared static caches so that associations are worked out again against the
		// metamodels in use, instead of results kept from earlier ones.
		metricsTableToArtifactTypes.clear();
		metricsTableToTrends.clear();
		this.ontologyURI = ontologyURI;
		this.ontologyName = ontologyName;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String getOntologyURI() {
		return this.ontologyURI;
	}	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String getOntologyName() {
		return this.ontologyName;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static IMetaType getMetaType(String domainId,
			EndpointBean dataSource) {

		try {
			IMetaType metaType = null;

			// Domain IDs have the form "CM:RIDW.VW_REQUEST"; the part before the colon plus "/"
			// picks the metamodel, here "CM/". A missing colon or one at position 0 gives null.
			int colon = domainId.indexOf(":");
			if (colon > 0) {
				IMetaModel metaModel = MetaModelManager.getInstance()
						.getMetaModel(
								dataSource,
								domainId.substring(0, colon)
										+ "/");

				// The metamodel knows the type as "CM/RIDW.VW_REQUEST", so every colon is replaced
				// by a slash.
				if (metaModel != null) {
					// convert domain id in map file to domain id in metamodel
					metaType = metaModel.getTypeByURI(domainId.replace(":",
							"/"));
				}
			}

			// A ModelHandleException from the lookup is swallowed and also produces null, so
			// callers treat an unknown domain like a missing type.
			return metaType;

		} catch (ModelHandleException ex) {
		}
		return null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static Map<String, List<IMetaType>> metricsTableToArtifactTypes = new HashMap<String, List<IMetaType>>();
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static Map<String, List<Trend>> metricsTableToTrends = new HashMap<String, List<Trend>>();

	//-----------------------------------------------------------------------------------------------------------------------------------------
	public static List<IMetaType> getAssociatedArtifactTypesForMetrics(String metricsTable, String endpointURL)
			throws NumberFormatException, ModelHandleException {
		
		// Reads the resource store from the servlet context attribute "model2" and turns the
		// endpoint URL into its index, which can throw NumberFormatException, before handing over
		// to the EndpointBean overload.
		ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
		ITDBResourceStore resourceStore =  ((ITDBResourceStore) servletContext.getAttribute("model2"));
		EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(endpointURL));
		
		return getAssociatedArtifactTypesForMetrics(metricsTable, endpoint);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static List<?> findMatching(String metricsTable,
			Map<String, ?> hintToObjectMap) {

		// Stays null when no metrics domain prefix matches, and then an empty list is returned.
		String tableName = null;
		for (String metricsDomain : metricsDomains) {
			
			if (metricsTable.startsWith(metricsDomain)) {
				// For a name such as "METRICS_CM_F_REQUEST_AGING", removing "METRICS_CM" leaves
				// "_F_REQUEST_AGING", whose sections are "", "F", "REQUEST" and "AGING".
				tableName = metricsTable.substring(metricsDomain.length(), metricsTable.length());
			}
		}
		
		List<Object> results = new ArrayList<Object>();
		if (tableName != null) {
			Set<String> hints = hintToObjectMap.keySet();

			String[] tableSections = tableName.split("_");

			// Kept as a set so each hint part can be looked up as an exact section.
			Set<String> tableHints = new HashSet<String>();
			for (String hint : tableSections) {
				tableHints.add(hint);
			}

			for (String hint : hints) {
				// A plain hint splits into one part; "EXECUTION,RESULT" splits into two parts that
				// must both be present.
				String[] multiHints = hint.split(",");
				
				boolean match = true;
				for (String partHint : multiHints) {
					if (!tableHints.contains(partHint)) {
						match = false;
						break;
					}
				}

				// With the sections above, "REQUEST" and "AGING" match, giving WORKITEM_TABLE from
				// the artifact map and AGING from the trend map. Several hints for the same
				// target, such as REQUEST and STORY, each add that target again.
				if (match) {
					Object result = hintToObjectMap.get(hint);
					if (result != null) {
						results.add(result);
					}
				}
			}
			
			return results;
		}

		return results;
	}
		
	//-----------------------------------------------------------------------------------------------------------------------------------------
	public static List<IMetaType> getAssociatedArtifactTypesForMetrics(String metricsTable, EndpointBean endpoint) throws NumberFormatException, ModelHandleException {
		
		// The cache is keyed by table name only, so a later call with another endpoint returns the
		// list built for the first endpoint.
		List<IMetaType> artifactTypes = metricsTableToArtifactTypes.get(metricsTable);
		if (artifactTypes != null) {
			return artifactTypes;
		}
		
		//---------------------------------
		artifactTypes = new ArrayList<IMetaType>();
		// The empty list is cached before it is filled and is the object returned, so callers
		// share it and any change they make to it alters the cache.
		metricsTableToArtifactTypes.put(metricsTable, artifactTypes);

		
		// The metrics table string is used as a domain ID, so it only resolves if it holds a
		// colon.
		IMetaType metricsType = getMetaType(metricsTable, endpoint);
		
		// Associations stored on the DwMetaType take priority; hints are used only when it gives
		// none.
		if (metricsType instanceof DwMetaType) {
			
			for (DwMetaType metaType : ((DwMetaType)metricsType).getAssociatedArtifactTypes()) {
				artifactTypes.add(metaType);
			}
		}
		
		if (artifactTypes.isEmpty()) {
			// No associated Artifact types are known for the Metrics type,
			// so establish the relationship by matching hints in the table name
			// (e.g. a Build Metrics table name contains the section 'BUILD')

			List<?> artifactIDs = findMatching(metricsTable, artifactHintToArtifactTable);
			// Each hint result is an artifact domain ID such as "CM:RIDW.VW_REQUEST"; IDs that do
			// not resolve on this endpoint are dropped.
			for (Object result : artifactIDs) {
				IMetaType metaType = getMetaType((String) result, endpoint);
				
				if (metaType != null) {
					artifactTypes.add(metaType);
				}
			}
			
			return artifactTypes;
		}
		
		return artifactTypes;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------
	public static List<Trend> getAssociatedTrendsForMetrics(IMetaType metricsType) {
		
		// Trends are cached by short ID, the same key the artifact cache gets from
		// handleMetricsType.
		String metricsTable = metricsType.getShortID();

		List<Trend> trends = metricsTableToTrends.get(metricsTable);
		if (trends != null) {
			return trends;
		}
		
		//---------------------------------
		trends = new ArrayList<Trend>();
		// Cached before it is filled, the same way as the artifact list, so repeat calls return
		// this same list.
		metricsTableToTrends.put(metricsTable, trends);
		
		
		if (metricsType instanceof DwMetaType) {
			
			DwMetaType dwMetricsType = (DwMetaType) metricsType;
			// Explicit metric labels replace hint matching completely; each label is turned into a
			// Trend with Trend.create.
			String[] labels = dwMetricsType.getMetricLabels();
			if (labels.length > 0) {
				for (String label : labels) {
					Trend trend = Trend.create(label);
					
					trends.add(trend);
				}
				return trends;
			}
		}
		
		// findMatching returns values from trendHintToTrend, so every element is a Trend and the
		// cast holds.
		List<Trend> matchingTrends =  (List<Trend>) findMatching(metricsTable, trendHintToTrend);
		trends.addAll(matchingTrends);
		
		// Fall back to the Total Count trend
		if (trends.isEmpty()) {
			// A table with no recognised domain prefix or no matching hints still gets the
			// TOTAL_COUNT trend, so a metrics type always ends up with at least one trend.
			trends.add(Trend.TOTAL_COUNT);
		}

		return trends;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	public static boolean isMetricsType(IMetaType metaType) {
		// A DwMetaType whose metamodel name contains METRICS counts without any URI check.
		if (metaType instanceof DwMetaType) {
			DwMetaType dwMetaType = (DwMetaType) metaType;
			
			String metaModelName = dwMetaType.getMetaModelName();
			
			if (metaModelName != null && metaModelName.contains(METRICS)) {
				return true;
			}
		}
		
		// The date dimension counts as a metrics type as well, so it goes through metrics property
		// handling and hiding.
		if (metaType.getURI().contains(METRICS) || metaType.getURI().contains(DATE_TABLE)) {
			return true;
		}

		return false;
	} 

	//-----------------------------------------------------------------------------------------------------------------------------------------
	public static void handleMetrics(Map<String, IMetaModel> metaModels, EndpointBean endpoint) {
		
		// Runs first, so the `_ODS` copies are taken from the history types before the loop below
		// adds date and reference-ID properties to the originals.
		DWMetricsExtension.dupWorkItemHistoryTypes(metaModels);
		
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				
				handleMetricsType(metaType, endpoint);
				
				// Request history has no date column of its own; a dateTime attribute is built
				// from the history-ID reference and read from the baseline view's REC_DATETIME
				// column.
				if (metaType.getURI().equals("CM/RICALM.VW_RQST_HISTORY")) {
					DwMetaProperty historyIDProp = (DwMetaProperty) metaType.getProperty("UTILITIES_CM/RICALM_VW_RQST_BASELINE_REQUEST_HISTORY_ID__ref", null);
					
					DwMetaProperty newDateTimeProp = (DwMetaProperty) metaType.createProperty(historyIDProp, "UTILITIES_CM/RICALM_VW_RQST_BASELINE_REC_DATETIME");											

					// The reference data is copied from the history-ID property before the type
					// and query are overridden, so the new attribute reaches its column through
					// the same join.
					newDateTimeProp.copyReferenceProp(historyIDProp);
					newDateTimeProp.setTypeURI("http://www.w3.org/2001/XMLSchema#dateTime");
					newDateTimeProp.setQueryExpression("RICALM.VW_RQST_BASELINE.REC_DATETIME");
					newDateTimeProp.setIsAttribute(true);
					
					// Makes this derived column the date that metrics queries on request history
					// use.
					metaType.setMetricsDateProperty(newDateTimeProp);
					
				} else if (metaType.getURI().equals("CM/RIDW.VW_REQUEST_STATE_HISTORY")) {
					
					// State history already has a CHANGE_DATE column, which is used directly as
					// its metrics date.
					DwMetaProperty dateTimeProp = (DwMetaProperty) metaType.getProperty("CM/RIDW.VW_REQUEST_STATE_HISTORY.CHANGE_DATE", null);
					metaType.setMetricsDateProperty(dateTimeProp);
					
					// The history row ID is used as the reference ID property of the state history
					// type.
					IMetaProperty dbIDProp = metaType.getProperty("CM/RIDW.VW_REQUEST_STATE_HISTORY.REQUEST_STATE_HISTORY_ID", null, true);
					metaType.setReferenceIDProperty(dbIDProp);
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static void dupWorkItemHistoryTypes(Map<String, IMetaModel> metaModels) {

		IMetaType wiHistoryType = null;
		IMetaType wiHistoryStateType = null;
		
		for (IMetaModel metaModel : metaModels.values()) {
			
			// Iterates over a copy because duplicateType adds types to the metamodel while the
			// loop runs.
			List<IMetaType> types = new ArrayList<IMetaType>(metaModel.getTypes());
			
			for (IMetaType metaType : types) {
				
				if (metaType.getURI().equals("CM/RICALM.VW_RQST_HISTORY")) {
					
					// For example, "CM/RICALM.VW_RQST_HISTORY" gives URI
					// "CM/RICALM.VW_RQST_HISTORY_ODS" and name "RICALM.VW_RQST_HISTORY_ODS".
					String odsTypeUri = metaType.getURI() + "_ODS";
					String odsTypeName = odsTypeUri.substring(odsTypeUri.indexOf("/") + 1);
					
					// A copy is made only if none exists yet, so a repeated call adds no second
					// copy.
					if (metaModel.getTypeByURI(odsTypeUri) == null) {
						wiHistoryType = metaModel.duplicateType(metaType, odsTypeUri, odsTypeName);
						// Sets up the request-ID reference on the copy in both directions through
						// the shared DW extension helper.
						Rational_DWExtension.addInversePropertyToBothEnds(wiHistoryType, "CM/RICALM_VW_RQST_HISTORY_REQUEST_ID__ref");
					}
				} else if (metaType.getURI()
						.equals("CM/RIDW.VW_REQUEST_STATE_HISTORY")) {

					String odsTypeUri = metaType.getURI() + "_ODS";
					String odsTypeName = odsTypeUri.substring(odsTypeUri
							.indexOf("/") + 1);

					if (metaModel.getTypeByURI(odsTypeUri) == null) {
						wiHistoryStateType = metaModel.duplicateType(metaType, odsTypeUri, odsTypeName);

						Rational_DWExtension
								.addInversePropertyToBothEnds(
										wiHistoryStateType,
										"CM/RIDW_VW_REQUEST_STATE_HISTORY_REQUEST_ID__ref");
					}
				}
			}
		}
		
		// The self-link is fixed only when both copies were created during this call; if either
		// already existed, the property is left as it was.
		if ((wiHistoryType instanceof DwMetaType) && (wiHistoryStateType instanceof DwMetaType)) {
			DwMetaType wiHistory = (DwMetaType)wiHistoryType;
			
			IMetaProperty property = wiHistory.getProperty("CM/RICALM_VW_RQST_HISTORY_PREV_REQUEST_HISTORY_ID__ref", null);
			
			if (property instanceof DwMetaProperty) {
				DwMetaProperty prevHistoryProp = (DwMetaProperty)property;
				// Points the previous-history reference of the copy at the copy itself, so that
				// following the history chain stays inside the `_ODS` type.
				prevHistoryProp.setTypeURI(wiHistory.getURI());
				prevHistoryProp.setReferencedType(wiHistory);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------
	static void handleMetricsType(IMetaType metaType, EndpointBean endpoint) {

		// Every later step assumes metrics property types; other types are left untouched.
		if (!isMetricsType(metaType)) {
			return;
		}

		try {
			// Related artifact types and trends are added to the type before its properties are
			// processed.
			List<IMetaType> relatedTypes = getAssociatedArtifactTypesForMetrics(metaType.getShortID(), endpoint);

			for (IMetaType relatedType : relatedTypes) {
				metaType.addRelatedMetaType(relatedType);
			}

			List<Trend> relatedTrends = getAssociatedTrendsForMetrics(metaType);

			for (Trend trend : relatedTrends) {
				metaType.addMetricTrend(trend);
			}

		} catch (ModelHandleException e) {
			// A lookup failure is only logged; property processing below still runs, so the type
			// keeps its rewritten properties even without links.
			logger.error(e.getMessage(), e);
		}

		// Retrieve all metric type properties

		for (IMetaProperty prop : metaType.getProperties(null)) {
			
			// Every property of a metrics type is assumed to be a DwMetaProperty.
			DwMetaProperty dwMetaProperty = (DwMetaProperty)prop;
			// Link properties are hidden and skip the join and enumeration handling below.
			if (dwMetaProperty.getURI().endsWith("__link")) {
				dwMetaProperty.setHidden(true);
				
				continue;
			}

			String sqlExpression = prop.getQueryExpression();
			
			List<String[]> joins = prop.getJoins();

			// Only properties with joins refer to a dimension table; the rest fall through to the
			// numeric check at the end.
			if (joins != null && joins.size() > 0) {

				String targetTableName = joins.get(0)[0];
				// Removes the column from the first join target; for example,
				// "RIDW.D_DATE.DATE_ID" becomes "RIDW.D_DATE".
				targetTableName = targetTableName.substring(0,targetTableName.lastIndexOf(QueryBuilderConstants.dot));
				
				// Only a bare reference, with no expression and no reverse side, is turned into a
				// displayed attribute.
				if (sqlExpression == null && dwMetaProperty.getReversibleProperty(null) == null) {
					
					// Unless a case below changes it, the reference shows the dimension's name
					// column.
					String targetColumn = QueryBuilderConstants.nameColumn;

					if (targetTableName.equals(DATE_TABLE)) {
						// Special case for dates

						IMetaType refType = prop.getType();
						
						// Nothing is created for a hidden metrics type or an unresolved date type,
						// yet the continue below still skips enumeration handling for every date
						// reference.
						if (refType != null && !metaType.isHidden()) {
							
							// A hidden dateTime attribute reads PERIOD_START_DATE through the same
							// join as the original date reference.
							DwMetaProperty newProp = (DwMetaProperty) metaType.createProperty(dwMetaProperty, null);
							newProp.copyReferenceProp((DwMetaProperty) prop);
							newProp.setTypeURI("http://www.w3.org/2001/XMLSchema#dateTime");
							newProp.setQueryExpression(targetTableName + QueryBuilderConstants.dot + "PERIOD_START_DATE");
							newProp.setIsAttribute(true);
							
							metaType.hideProperty(newProp.getURI());


							// A visible day-of-week attribute is built from the date type's
							// DAY_OF_WEEK column, typed with the GW day-of-week vocabulary URI.
							IMetaProperty dayOfWeekProp = refType.getProperty(refType.getURI() + QueryBuilderConstants.dot + "DAY_OF_WEEK", null);

							DwMetaProperty newDayOfWeekProp = (DwMetaProperty) metaType.createProperty(dayOfWeekProp, null);
							newDayOfWeekProp.copyReferenceProp((DwMetaProperty) prop);
							newDayOfWeekProp.setTypeURI(GW.dayOfWeek.getURI());
							newDayOfWeekProp.setQueryExpression(targetTableName + QueryBuilderConstants.dot + "DAY_OF_WEEK");
							newDayOfWeekProp.setIsAttribute(true);
						

							// Adds to the date type a reverse reference back to the metrics type,
							// paired with the original property, so that dates can navigate to
							// their metrics.
							DwMetaProperty newDateProp = (DwMetaProperty) ((DwMetaType)refType).createProperty(prop, null);
							newDateProp.copyReferenceProp((DwMetaProperty) prop);
							newDateProp.setTypeURI(prop.getOwner().getURI());
							newDateProp.setReferencedType((IMetaType)prop.getOwner());
							newDateProp.setReversibleProperty(prop);
							
							newDateProp.setHidden(false);
							
							// That reverse reference becomes the metrics date property of this
							// metrics type.
							metaType.setMetricsDateProperty(newDateProp);
							
							// The date type's own metrics date defaults to PERIOD_START_DATE and
							// is set only once, by the first metrics type that reaches it.
							if (refType.getMetricsDateProperty() == null) {
								refType.setMetricsDateProperty(refType.getProperty("RIDW_D/RIDW.D_DATE.PERIOD_START_DATE", null));
							}
						}
						
						continue;						
					} else if (targetTableName.equals("RIDW.D_RESOURCE")) {
						// References to the resource dimension are shown as people by full name,
						// and filters compare the key column named in the join's second element.
						prop.setTypeURI(FOAF.Person.getURI());
						
						targetColumn = "FULL_NAME";
						
						String filterTarget = joins.get(0)[1];
						
						// For a filter target "T.COL" this gives property "COL" and table "T".
						String targetPropertyName = filterTarget.substring(filterTarget.lastIndexOf(QueryBuilderConstants.dot) + 1, filterTarget.length());
						String filterTargetTableName = filterTarget.substring(0,filterTarget.lastIndexOf(QueryBuilderConstants.dot));
						prop.setIdEquivalentProperty(prop);
						dwMetaProperty.setOfUserType(true);
						
						dwMetaProperty.setFilterQueryExpression(filterTargetTableName+ QueryBuilderConstants.dot + targetPropertyName);
					}
					
					// For example, a resource reference ends up reading
					// "RIDW.D_RESOURCE.FULL_NAME".
					dwMetaProperty.setQueryExpression(targetTableName + QueryBuilderConstants.dot + targetColumn);
					dwMetaProperty.setIsAttribute(true);
				}	
				
				
				
				// Enumeration handling runs for every joined property, including ones that already
				// had an expression and those rewritten just above.
				D2rqProperty d2rqProperty = ((DwMetaProperty) prop).getD2rqProperty();
				if (d2rqProperty != null && d2rqProperty.getRefersToClass() != null) {
					
					String metaTypeName = d2rqProperty.getRefersToClass().getDwMetaType().getName();
				
					String key = metaTypeName;
					// Status references on group-category properties use their own enumeration
					// query key.
					if (metaTypeName != null && metaTypeName.equals("RIDW.D_REQUEST_STATUS")) {
						String propName = prop.getName();
						if (propName != null && propName.contains("STATUS_GROUP_CATEGORY")) {
							key = "RIDW.D_REQUEST_STATUS_GROUP_CATEGORY";
						}
					}
					
					// A query registered with the enumeration extension wins over the SQL from the
					// D2RQ mapping.
					String sqlQuery = DWEnumerationExtension.queriesForEnumerations.get(key);
					if (sqlQuery == null) {
						 sqlQuery = d2rqProperty.getEnumerationSqlExpression();
					}
					
					if (sqlQuery != null) {
						DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(prop, sqlQuery);
					}
					
					
					// The key goes back to the plain type name, so the set lookups below never see
					// the special status key.
					key = metaTypeName;
					if (referencesAsEnumerations.contains(key)
							|| d2rqProperty.getEnumerationSqlExpression() != null) {
						
						String filterTarget = joins.get(0)[1];
						String targetPropertyName = filterTarget.substring(filterTarget.lastIndexOf(QueryBuilderConstants.dot) + 1, filterTarget.length());
						// Replaces the display table worked out above with the filter table from
						// the join's second element; this also overwrites the filter expression
						// set for resource references.
						targetTableName = filterTarget.substring(0,filterTarget.lastIndexOf(QueryBuilderConstants.dot));
						
						prop.setIsEnumerationProperty(true);
						
						// FQN-filtered references stop here and keep no ID-equivalent property or
						// filter expression.
						if (referencesAsFNQ.contains(key)) {
							prop.setFilterByFQN(true);
							
							continue;
						}

						// Iterations and teams also get their parent column for two-level tree
						// filtering.
						String otherLevel = treeFilterByTwoLevels.get(key);
						if (otherLevel != null) {
							dwMetaProperty.setTreeFilterByTwoLevels(otherLevel);
						}
						prop.setIdEquivalentProperty(prop);
						
						// Filters compare the raw key column instead of the displayed name.
						dwMetaProperty.setFilterQueryExpression(targetTableName + QueryBuilderConstants.dot + targetPropertyName);
					}
				}
			} else {

				// Outside the date table, plain numeric columns are measures and are kept out of
				// query conditions.
				if (!metaType.getURI().contains(DATE_TABLE)) {
					String type = XSDTypeMap.typeWithoutPrefix(prop.getTypeURI());
					
					if (XSDTypeMap.isNumericType(type)) {
						prop.setIsExcludedFromConditions(true);
					}
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		
		// Builds full property URIs from the per-type table first, then adds the metrics-wide
		// hidden columns.
		List<String> fullyQualifiedHiddenProperties = new ArrayList<String>();

		String metaTypeURI = metaType.getURI();
		
		List<String> hiddenProperties = hiddenPropertiesByType.get(metaTypeURI);
		
		if (hiddenProperties != null) {

			for (String prop : hiddenProperties) {
				// Entries holding METRICS are already full URIs and are used as they are.
				if (prop.contains(METRICS)) {
					fullyQualifiedHiddenProperties.add(prop);
				} else if (prop.endsWith("__link") || prop.endsWith("_ref")) {
					// Link and reference names are prefixed with the metamodel URI instead of the
					// type URI.
					fullyQualifiedHiddenProperties.add(metaType.getMetaModel().getURI() + prop);
				} else {
					// For example, type "CM/RIDW.VW_REQUEST" with "CLOSED_DATE" gives
					// "CM/RIDW.VW_REQUEST.CLOSED_DATE".
					fullyQualifiedHiddenProperties.add(metaTypeURI + "." + prop);
				}
			}
		}
		
		// The date dimension is a metrics type, so it gets both its own list and the metrics-wide
		// names; a URI found by both is added twice.
		if (isMetricsType(metaType)) {
			for (IMetaProperty prop : metaType.getProperties(null)) {
				String propURI = prop.getURI();
				
				for (String hiddenPropName : metricsHiddenProperties) {
					// Substring matching also catches longer names; for example, any URI
					// containing "_SOURCE_ID" is hidden.
					if (propURI.contains("_" + hiddenPropName)
							|| propURI.contains("." + hiddenPropName)) {
						fullyQualifiedHiddenProperties.add(propURI);
						break;
					}
				}
			}
			
			return fullyQualifiedHiddenProperties;
		}
		
		return fullyQualifiedHiddenProperties;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				if (isMetricsType(metaType)) {
					
					// Every metrics type is made primary, even one that is hidden below.
					metaType.setPrimary(true);
					
					boolean matched = false;
					
					// Types from a metrics metamodel skip the pattern checks and stay visible.
					if (metaType instanceof DwMetaType) {
						DwMetaType dwMetaType = (DwMetaType) metaType;
						
						String metaModelName = dwMetaType.getMetaModelName();
						
						if (metaModelName != null && metaModelName.contains(METRICS)) {
							// Types from a metrics meta model are always included
							matched = true;
						}
					}
					
					if (!matched) {
						// Include the type only if its URI matches an included and no excluded pattern
						
						for (String metricsType : includedMetrics) {
							if (metaType.getURI().contains(metricsType)) {
								matched = true;
								
								break;
							}
						}
						// Runs after the inclusion loop, so one excluded pattern overrides any
						// included match.
						for (String metricsType : excludedMetrics) {
							if (metaType.getURI().contains(metricsType)) {
								matched = false;
								
								break;
							}
						}
						
						// Hiding is only ever added here; this method never un-hides a type that
						// some other step already hid.
						if (!matched) {
							metaType.setHidden(true);
						}
					}
				}
			}
		}
	}
}
