package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqClass;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.beans.QueryError;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

/**
 * This class applies the DW specific logic to a meta-model
 * Static lookup tables of the extension: mappings for enumerations, links,
 * hidden properties and renamed properties.
 * Adds handling for custom and enumeration properties.
 */
public class Rational_DWExtension extends AbstractSQLExtension {

		
	/**
	 * Enumeration view that addExtensionProperties joins to find out which custom string
	 * attributes of work items and their history hold enumeration literals rather than free text.
	 */
	private static String requestEnumTable = "RICALM.VW_RQST_ENUMERATION";

	/** static logger */
	private static Logger logger = Logger
			.getLogger(Rational_DWExtension.class.getName());
    /**
     * Four reference-property names added by the first static block; the list is public and
     * mutable, so any code holding it sees additions made elsewhere.
     */
    public static List<String> haveUserNameProperty = new ArrayList<String>(3);

    /**
     * Referenced table name mapped to the name column whose values serve as enumeration literals.
     * processReferencesAndAttributesAsEnumerations accepts a __ref property when its target class
     * name is a key here and, without a better hint, picks the first attribute whose URI contains
     * the mapped column.
     */
    private static Map<String, String> referencesAsEnumerations;

    /**
     * Reference property URI mapped to the exact URI of the name property that receives the
     * enumeration, used instead of the substring search over referencesAsEnumerations.
     */
    private static Map<String, String> referencePropToNameProp;

    /**
     * Attribute property URI mapped to the key looked up in
     * DWEnumerationExtension.queriesForEnumerations; several history and state-history attributes
     * map to the request table's key, so they offer the same literals as the request attribute.
     */
    private static Map<String, String> attributesAsEnumerations;

    /**
     * Type URI mapped to the link property URIs that processRelationshipsAsEnumerations marks as
     * relationships shown as attributes with enumeration values.
     */
    private static Map<String, String []> relationshipsAsEnumerations;
	// Names of hidden properties, keyed by the URI of their type
	private static Map<String, List<String>> hiddenPropertiesByType;

    /**
     * Property URI mapped to the separator used inside a multi-valued string; it starts empty, is
     * filled by the constructor and by createProperties, and is applied by
     * updateMultivalueStringProperties.
     */
    private static Map<String, String> multiValuedStringProperties;
    /**
     * Custom attribute datatypes whose values are multi-valued strings; createProperties registers
     * properties of these datatypes in multiValuedStringProperties.
     */
    private static Set<String> customMultiValuedStringTypes;

    /**
     * Reference property URIs that addInversePropertiesToBothEnds mirrors onto the referenced
     * type, so the relationship is available from both ends.
     */
    public static Set<String> inverseRelationshipProperties;

    /**
     * Underscore-form type names that updateProgrammatically makes primary and hidden even though
     * their model URI would make them secondary.
     */
    public static Set<String> secondaryAsPrimaryExceptions;
	/**
	 * Custom attribute datatype mapped to the work item extension table that stores its values;
	 * createProperties picks a table through it, using the ENUMERATION_TYPE and
	 * ENUMERATION_LIST_TYPE keys for enumeration attributes.
	 */
	private static Map<String, String> datatypeToExtensionTableMap;

    /**
     * Same datatype keys as datatypeToExtensionTableMap, mapped to the history extension tables
     * used when building properties for the request history type.
     */
    private static Map<String, String> datatypeToHistoryExtensionTableMap;

    /**
     * Each row holds, in order: link type name, link table, source type URI, target type URI,
     * source ID column, target ID column. The type URIs start with the model name, which
     * addLinkToCrossResourceProperties splits off and completes with a slash to find the model.
     */
    private final static String[][] crossResourceLinkTypes = new String[][] {
            {"com.ibm.clm.affectsTestResult", "RIDW.VW_EXECRES_REQUEST_LOOKUP", "CM/RIDW.VW_REQUEST", "QM/RIDW.VW_EXECUTION_RESULT", "REQUEST_ID","EXECUTION_RESULT_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.blocksTestExecution", "RIDW.VW_EXECWORKITEM_REQUEST_LOOKUP", "CM/RIDW.VW_REQUEST", "QM/RIDW.VW_EXECUTION_WORKITEM", "REQUEST_ID","EXECWORKITEM_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.testsDevelopmentItem", "RIDW.VW_REQUEST_TESTCASE_LOOKUP", "CM/RIDW.VW_REQUEST", "QM/RIDW.VW_TESTCASE", "REQUEST_ID","TESTCASE_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.relatedTestCase", "RIDW.VW_REQUEST_TESTCASE_LOOKUP", "CM/RIDW.VW_REQUEST", "QM/RIDW.VW_TESTCASE", "REQUEST_ID","TESTCASE_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.implementsRequirement", "RIDW.VW_REQUIREMENT_REQUEST_LOOKUP", "CM/RIDW.VW_REQUEST", "RM/RIDW.VW_REQUIREMENT", "REQUEST_ID","REQUIREMENT_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.tracksRequirement", "RIDW.VW_REQUIREMENT_REQUEST_LOOKUP", "CM/RIDW.VW_REQUEST", "RM/RIDW.VW_REQUIREMENT", "REQUEST_ID","REQUIREMENT_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.affectsRequirement", "RIDW.VW_REQUIREMENT_REQUEST_LOOKUP", "CM/RIDW.VW_REQUEST", "RM/RIDW.VW_REQUIREMENT", "REQUEST_ID","REQUIREMENT_ID"} ,//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.validatesRequirement", "RIDW.VW_REQUIREMENT_TESTCASE_LOOKUP", "QM/RIDW.VW_TESTCASE", "RM/RIDW.VW_REQUIREMENT", "TESTCASE_ID","REQUIREMENT_ID"} ,//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.clm.validatesRequirementsSet", "RIDW.VW_REQUICOL_TESTPLAN_LOOKUP", "QM/RIDW.VW_TESTPLAN", "RM/RIDW.VW_REQUIREMENT_COLLECTION", "TESTPLAN_ID","REQUIREMENT_COLLECTION_ID"} ,//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.team.build.linktype.reportedWorkItems", "RIDW.VW_REQUEST_BUILD_LOOKUP", "CM/RIDW.VW_REQUEST", "CONFIGM/RIDW.VW_BUILD", "REQUEST_ID","BUILD_ID"} ,//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
            {"com.ibm.team.build.linktype.includedWorkItems", "RIDW.VW_REQUEST_BUILD_LOOKUP", "CM/RIDW.VW_REQUEST", "CONFIGM/RIDW.VW_BUILD", "REQUEST_ID","BUILD_ID"} ,//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                    };

    /*
     * Complex custom attribute links that need to be treated as a special case.
     * Each entry holds, in order: extension table, parent type, target table,
     * parent ID column, value ID column, target ID column.
     */
    private static Map<String, String[]> complexCustomAttrLinkTypes ;

    /**
     * Same keys and column layout as complexCustomAttrLinkTypes, but for the request history type:
     * history extension tables as link tables and REQUEST_HISTORY_ID as the parent ID column.
     */
    private static Map<String, String[]> complexCustomHistAttrLinkTypes ;

    /**
     * Type URI mapped to a map from an existing property URI to the extra URI under which
     * addRenamedProperties creates a copy; the original property stays on the type.
     */
    public static Map<String, Map<String, String>> renamedProperties;

	/** properties with alternative keys instead of unique identifiers */
	private static Map<String, String> alternativeKeyProperties;
	/**
	 * Attribute ID of the custom attribute shown under the display name Rank;
	 * addExtensionProperties, handleCMExtensionProperties and createProperties compare property
	 * names with this same literal.
	 */
	private static final String RANK_PROPERTY_NAME = "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ";

    /**
     * Identify the single meta-model this instance updates; updateProgrammatically fetches its
     * model from the map by ontologyURI.
     */
    private final String ontologyURI;
    private final String ontologyName;

    /**
     * Per-thread map from endpoint URL to computation status. runQuery reads it through
     * getEndpointComputationStatus, so a thread that never called setEndpointComputationStatusMap
     * runs its queries with no timing, error or row-count reporting.
     */
    private static ThreadLocal<Map<String,EndpointComputationStatus>> threadLocalEndpointComputationStatusForEndpointUri = new ThreadLocal<Map<String,EndpointComputationStatus>>();

	/**
	 * XML Schema namespace; getExtPropValueType returns datatype URIs under this namespace.
	 */
	private static final String xsdSchema = "http://www.w3.org/2001/XMLSchema#";

    /**
     * Upper-case, underscore-separated names of built-in requirement columns;
     * handleRMCustomProperties hides the built-in column when a custom enumeration attribute's
     * name normalises to one of these.
     */
    public static List<String> requirementMixedCustomProps = new ArrayList<String>(4);

    static {
        // Static blocks run once when the class loads, in text order and before any instance
        // exists, so each table filled here is shared by every instance and every thread.
        haveUserNameProperty.add("RIDW_VW_REQUIREMENT_REVISION_HIST_RESOURCE_ID__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_TIMESHEET_ENTRY_OWNER_ID__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_PROJECT_PROJECT_MANAGER__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_PROGRAM_PROGRAM_MANAGER__ref"); //$NON-NLS-1$
    }
    static {
        // Keys are compared with the name of the class a __ref property refers to; for example a
        // reference whose target class is RIDW.VW_ITERATION makes the code look for an attribute
        // whose URI contains ITERATION_NAME.
        referencesAsEnumerations  = new HashMap<String, String>();
        referencesAsEnumerations.put("RIDW.VW_ITERATION", "ITERATION_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_TEAM", "TEAM_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_RELEASE", "RELEASE_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_PROJECT", "PROJECT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_REQUEST_CATEGORY", "REQUEST_CATEGORY_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RICALM.VW_RQST_HISTORY", "REQUEST_CATEGORY_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    static {
        // Both sides carry the model prefix; the key is the reference property URI and the value
        // the attribute that gets the enumeration, e.g. the release reference on requests is shown
        // through FOUND_IN_RELEASE_NAME.
        referencePropToNameProp = new HashMap<String, String>();
        referencePropToNameProp.put("RM/RIDW_VW_REQUIREMENT_COLLECTION_ACTUAL_ITERATION_ID__ref",  //$NON-NLS-1$
                "RM/RIDW.VW_REQUIREMENT_COLLECTION.ACTUAL_ITERATION_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("RM/RIDW_VW_REQUIREMENT_COLLECTION_PLANNED_ITERATION_ID__ref",  //$NON-NLS-1$
                "RM/RIDW.VW_REQUIREMENT_COLLECTION.PLANNED_ITERATION_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("RM/RIDW_VW_REQUIREMENT_ACTUAL_ITERATION_ID__ref",  //$NON-NLS-1$
                "RM/RIDW.VW_REQUIREMENT.ACTUAL_ITERATION_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("RM/RIDW_VW_REQUIREMENT_PLANNED_ITERATION_ID__ref",  //$NON-NLS-1$
                "RM/RIDW.VW_REQUIREMENT.PLANNED_ITERATION_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("CM/RIDW_VW_REQUEST_RELEASE_ID__ref",  //$NON-NLS-1$
                "CM/RIDW.VW_REQUEST.FOUND_IN_RELEASE_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("CM/RICALM_VW_RQST_HISTORY_RELEASE_ID__ref",  //$NON-NLS-1$
                "CM/RICALM.VW_RQST_HISTORY.FOUND_IN_RELEASE_NAME"); //$NON-NLS-1$      
        referencePropToNameProp.put("CM/RICALM_VW_RQST_HISTORY_ITERATION_ID__ref", //$NON-NLS-1$
                "CM/RICALM.VW_RQST_HISTORY.ITERATION_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("CM/RICALM_VW_RQST_HISTORY_FIXEDINRELEASE_ID__ref", //$NON-NLS-1$
                "CM/RICALM.VW_RQST_HISTORY.FIXED_IN_RELEASE_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("CM/RIDW_VW_REQUEST_FIXEDINRELEASE_ID__ref", //$NON-NLS-1$
                "CM/RIDW.VW_REQUEST.FIXED_IN_RELEASE_NAME"); //$NON-NLS-1$
        referencePropToNameProp.put("CM/RICALM_VW_RQST_HISTORY_REQUEST_RESOLUTION_ID__ref", //$NON-NLS-1$
                "CM/RICALM.VW_RQST_HISTORY.REQUEST_RESOLUTION"); //$NON-NLS-1$
    }
    static {
        // Keys are full attribute URIs with model prefix; values are enumeration query keys,
        // mostly the unprefixed table and column of the attribute, though some point elsewhere,
        // such as the requirement type attribute using RICALM.VW_RQRMENT_TYPE.
        attributesAsEnumerations = new HashMap<String, String>();
        attributesAsEnumerations.put("RM/RIDW.VW_REQUIREMENT.REQUIREMENT_TYPE", "RICALM.VW_RQRMENT_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSCRIPT.TYPE", "RIDW.VW_TESTSCRIPT_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTPLAN.NAME", "RIDW.VW_TESTPLAN.NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST.STORY_POINTS", "RIDW.VW_REQUEST.STORY_POINTS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RICALM.VW_RQST_HISTORY.STORY_POINTS", "RIDW.VW_REQUEST.STORY_POINTS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_EXECUTION_RESULT.VERDICT", "RIDW.VW_EXECUTION_RESULT.VERDICT"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_EXECUTION_WORKITEM.CURRENT_RESULT_VERDICT", "RIDW.VW_EXECUTION_RESULT.VERDICT"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_EXECUTION_WORKITEM.TESTPLAN_NAME", "RIDW.VW_TESTPLAN.NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST.REQUEST_STATUS", "RIDW.VW_REQUEST.REQUEST_STATUS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY", "RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RICALM.VW_RQST_HISTORY.REQUEST_STATUS", "RIDW.VW_REQUEST.REQUEST_STATUS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RICALM.VW_RQST_HISTORY.REQUEST_STATUS_GROUP_CATEGORY", "RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST_STATE_HISTORY.REQUEST_STATUS", "RIDW.VW_REQUEST.REQUEST_STATUS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST_STATE_HISTORY.REQUEST_STATUS_GROUP_CATEGORY", "RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST_STATE_HISTORY.PREV_REQUEST_STATUS", "RIDW.VW_REQUEST.REQUEST_STATUS"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CM/RIDW.VW_REQUEST_STATE_HISTORY.PREV_REQUEST_STATUS_GROUP_CATEGORY", "RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_EXECUTION_WORKITEM.CONFIGURATION_ID", "RIDW.VW_EXECUTION_WORKITEM.CONFIGURATION_ID"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("UTILITIES_CM/RICALM.VW_TIMESHEET_ENTRY.REFERENCE_ID", "RICALM.VW_TIMESHEET_ENTRY.REFERENCE_ID"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("UTILITIES_QM/RICALM.VW_TESTPLAN_OBJECTIVESTATUS.STATE", "RICALM.VW_TESTPLAN_OBJECTIVESTATUS.STATE"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("RM/RIDW.VW_REQUIREMENT_COLLECTION.COLLECTION_TYPE", "RIDW.VW_REQUIREMENT_COLLECTION.COLLECTION_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.CONFIGURATION_ID", "RIDW.VW_TESTSUITE_EXECUTION_RECORD.CONFIGURATION_ID"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.TESTPLAN_NAME", "RIDW.VW_TESTPLAN.NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.TESTSUITE_NAME", "RIDW.VW_TESTSUITE.NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME", "RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.CURRENT_SUITELOG_ID", "RIDW.VW_TESTSUITE_EXECUTION_RECORD.CURRENT_SUITELOG_ID"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("QM/RIDW.VW_EXECUTION_RESULT.ITERATION_NAME", "RIDW.VW_EXECUTION_RESULT.ITERATION_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CONFIGM/RIDW.VW_BUILD.BUILD_TYPE", "RIDW.VW_BUILD.BUILD_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
        attributesAsEnumerations.put("CONFIGM/RIDW.VW_BUILD.COMPONENT_NAME", "RIDW.VW_BUILD.COMPONENT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    static {
        // Some listed URIs carry a model prefix other than the type's own, such as UTILITIES_RM/
        // under an RM/ type; matching is by exact URI, so these entries hit properties created
        // under that name, for instance by addRenamedProperties.
        relationshipsAsEnumerations = new HashMap<String, String []>();
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTCASE", new String [] {"QM/RIDW_VW_TESTCASE_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTPLAN", new String [] {"UTILITIES_QM/RIDW_VW_TESTPLAN_CATEGORY_LOOKUP__link", "QM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTSUITE", new String [] {"UTILITIES_QM/RIDW_VW_TESTSUITE_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_EXECUTION_WORKITEM", new String [] {"QM/RIDW_VW_EXECWI_CATEGORY_LOOKUP__link", "Common/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("RM/RIDW.VW_REQUIREMENT", new String [] {"UTILITIES_RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_EXECUTION_RESULT", new String [] {"QM/RIDW_VW_EXECRESULT_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTSCRIPT", new String [] {"QM/RIDW_VW_TESTSCRIPT_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
    }
    static {
        // Entries are bare column names, which getHiddenProperties prefixes with the type URI;
        // names ending __ref or __link, which it prefixes with the model URI; or names ending
        // __NoChange, which already hold a full URI and are used after dropping that suffix.
        hiddenPropertiesByType = new HashMap<String, List<String>>();
        List<String> hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REQUEST_ID"); //$NON-NLS-1$
        hiddenProperties.add("BUILD_NAME"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUEST_BUILD_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("COMPONENT_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PHASE_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PLATFORM"); //$NON-NLS-1$
        hiddenProperties.add("SLOC_CHANGE"); //$NON-NLS-1$
        hiddenProperties.add("ASSIGNED_DATE"); //$NON-NLS-1$
        hiddenProperties.add("CLOSED_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("SUBMIT_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUEST_FIXEDINRELEASE_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("CM/RIDW.VW_REQUEST", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REQUEST_HISTORY_ID"); //$NON-NLS-1$
        hiddenProperties.add("REQUEST_ID"); //$NON-NLS-1$
        hiddenProperties.add("BUILD_NAME"); //$NON-NLS-1$
        hiddenProperties.add("RICALM_VW_RQST_HISTORY_BUILD_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("COMPONENT_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PHASE_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PLATFORM"); //$NON-NLS-1$
        hiddenProperties.add("SLOC_CHANGE"); //$NON-NLS-1$
        hiddenProperties.add("ASSIGNED_DATE"); //$NON-NLS-1$
        hiddenProperties.add("CLOSED_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("SUBMIT_DATE"); //$NON-NLS-1$
        hiddenProperties.add("DUPLICATE_DATE"); //$NON-NLS-1$
        hiddenProperties.add("RICALM_VW_RQST_HISTORY_FIXEDINRELEASE_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("CM/RICALM.VW_RQST_HISTORY", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REQUEST_HISTORY_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RICALM.VW_RQST_BASELINE", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("PROJECT_ID"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_NAME"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("REQUEST_APPROVAL_DESCRIPTOR_ID"); //$NON-NLS-1$
        hiddenProperties.add("RICALM_VW_REQUEST_APPROVAL_DESCRIPTOR_REQUEST_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RICALM.VW_REQUEST_APPROVAL_DESCRIPTOR", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TIMESHEET_ENTRY_ID"); //$NON-NLS-1$
        hiddenProperties.add("RICALM_VW_TIMESHEET_ENTRY_REQUEST_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RICALM.VW_TIMESHEET_ENTRY", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("CUMULATIVE_STATE_ID"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_ID"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_NAME"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("RQST_APPROVAL_DESCRIPTOR_NAME"); //$NON-NLS-1$
        hiddenProperties.add("REQUEST_APPROVAL_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RICALM.VW_REQUEST_APPROVAL", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TESTCASE_STATE_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_PRIORITY_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_NAME"); //$NON-NLS-1$
        hiddenProperties.add("TESTPLAN_NAME"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_TESTCASE_TESTPLAN_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("TESTCASE_ID"); //$NON-NLS-1$
        hiddenProperties.add("COMPONENT_NAME"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_TESTCASE", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TESTPLAN_STATE_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_PRIORITY_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TESTPLAN_ID"); //$NON-NLS-1$
        hiddenProperties.add("ASSETREGISTRY_NAME"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_TESTPLAN", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TESTPLAN_OBJECTIVESTATUS_ID"); //$NON-NLS-1$
        hiddenProperties.add("GROUP_ORDER"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_QM/RICALM.VW_TESTPLAN_OBJECTIVESTATUS", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("EVALUATOR_ID"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("OBJECTIVE_ID"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("REC_DATETIME"); //$NON-NLS-1$
        hiddenProperties.add("LAST_UPDATED"); //$NON-NLS-1$
        hiddenProperties.add("UTILITIES_QM/RICALM_VW_QUALITY_OBJECTIVE_CREATOR_NAME__NoChange"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_QM/RICALM.VW_QUALITY_OBJECTIVE", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("EXECUTION_RESULT_ID"); //$NON-NLS-1$
        hiddenProperties.add("EXECRESULT_STATE_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_TESTSUITELOG_EXECRES_LOOKUP__link"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_EXECUTION_RESULT", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TESTSCRIPT_ID"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_TESTSCRIPT", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TESTSUITE_ID"); //$NON-NLS-1$
        hiddenProperties.add("ASSETREGISTRY_NAME"); //$NON-NLS-1$
        hiddenProperties.add("CONFIGURATION_NAME"); //$NON-NLS-1$
        hiddenProperties.add("TEST_PRIORITY_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TEST_STATUS_ID"); //$NON-NLS-1$
        hiddenProperties.add("TESTSUITE_STATE_REFERENCE_ID");
        hiddenProperties.add("RIDW_VW_EXECWORKITEM_TSTSUTE_LOOKUP__link"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_TESTSUITE_TSUITELOG_LOOKUP__link"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_TESTSUITE_CONFIGURATION_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_TESTSUITE", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("TEST_PRIORITY_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("EXECWORKITEM_ID"); //$NON-NLS-1$
        hiddenProperties.add("CURRENT_RESULT_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_EXECUTION_WORKITEM", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("CONFIGURATION_ID"); //$NON-NLS-1$
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("CONFIGURATION_CLASS_NAME"); //$NON-NLS-1$
        hiddenProperties.add("LAST_UPDATED"); //$NON-NLS-1$
        hiddenProperties.add("OWNER_NAME"); //$NON-NLS-1$
        hiddenProperties.add("REC_DATETIME"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_CONFIGURATION", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("CONFIGURATION_ATTRIBUTE_ID"); //$NON-NLS-1$
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("REC_DATETIME"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_CONFIGURATION_ATTRIBUTE", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REQUIREMENT_ID"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_ACTUAL_ITERATION_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_PLANNED_ITERATION_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_RELEASE_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("REQUIREMENT_STATE"); //$NON-NLS-1$
        hiddenPropertiesByType.put("RM/RIDW.VW_REQUIREMENT", hiddenProperties); //$NON-NLS-1$


        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("RELEASE_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PLANNED_ITERATION_NAME"); //$NON-NLS-1$
        hiddenProperties.add("ACTUAL_ITERATION_NAME"); //$NON-NLS-1$
        hiddenProperties.add("STATUS"); //$NON-NLS-1$
        hiddenProperties.add("COLLECTION_ORIGIN"); //$NON-NLS-1$
        hiddenProperties.add("COLLECTION_IMPACT"); //$NON-NLS-1$
        hiddenProperties.add("COLLECTION_TARGET"); //$NON-NLS-1$
        hiddenProperties.add("REQUIREMENT_COLLECTION_ID"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_COLLECTION_ACTUAL_ITERATION_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_COLLECTION_PLANNED_ITERATION_ID__ref"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_REQUIREMENT_COLLECTION_RELEASE_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("RM/RIDW.VW_REQUIREMENT_COLLECTION", hiddenProperties); //$NON-NLS-1$

        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REQUIREMENT_REVISION_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("RM/RIDW.VW_REQUIREMENT_REVISION_HIST", hiddenProperties); //$NON-NLS-1$

        // CONFIGM/RIDW.VW_BUILD
        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("BUILD_ID"); //$NON-NLS-1$
        hiddenProperties.add("END_TIME"); //$NON-NLS-1$
        hiddenPropertiesByType.put("CONFIGM/RIDW.VW_BUILD", hiddenProperties); //$NON-NLS-1$

        // UTILITIES_CM/RIDW.VW_TIMELINE
        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TIMELINE_ID"); //$NON-NLS-1$
        hiddenProperties.add("STATUS"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RIDW.VW_TIMELINE", hiddenProperties); //$NON-NLS-1$

        // UTILITIES_CM/RIDW.VW_ITERATION
        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("ASSETREGISTRY_NAME"); //$NON-NLS-1$
        hiddenProperties.add("ITERATION_ID"); //$NON-NLS-1$
        hiddenProperties.add("OWNER_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PHASE_ID"); //$NON-NLS-1$
        hiddenProperties.add("PHASE_NAME"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_ID"); //$NON-NLS-1$
        hiddenProperties.add("STATUS"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RIDW.VW_ITERATION", hiddenProperties); //$NON-NLS-1$

        // UTILITIES_CM/RIDW.VW_RELEASE
        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("DECOMISSION_DATE"); //$NON-NLS-1$
        hiddenProperties.add("ITERATION_ID"); //$NON-NLS-1$
        hiddenProperties.add("PRODUCT_ID"); //$NON-NLS-1$
        hiddenProperties.add("REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("RELEASE_ID"); //$NON-NLS-1$
        hiddenProperties.add("URL"); //$NON-NLS-1$
        hiddenProperties.add("PROJECT_ID"); //$NON-NLS-1$
        hiddenProperties.add("PRODUCT_NAME"); //$NON-NLS-1$
        hiddenProperties.add("RIDW_VW_RELEASE_PRODUCT_ID__ref"); //$NON-NLS-1$
        hiddenPropertiesByType.put("UTILITIES_CM/RIDW.VW_RELEASE", hiddenProperties); //$NON-NLS-1$

        //RIDW_VW_TESTSUITE_EXECUTION_RECORD
        hiddenProperties = new ArrayList<String>();
        hiddenProperties.add("ISSEQUENTIAL"); //$NON-NLS-1$
        hiddenProperties.add("TEST_PRIORITY_REFERENCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("SOURCE_ID"); //$NON-NLS-1$
        hiddenProperties.add("TESTSUITE_EXECRECORD_ID"); //$NON-NLS-1$
        hiddenPropertiesByType.put("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD", hiddenProperties); //$NON-NLS-1$
    }
    static {
        // Starts empty; the constructor adds the TAGS entries and createProperties adds custom
        // list attributes.
        multiValuedStringProperties  = new HashMap<String, String>();
    }
    static {
        // Starts empty; the constructor adds stringList and tags.
        customMultiValuedStringTypes  = new HashSet<String>();
    }
    static {
        // Entries are exact URIs including the model prefix and are matched against non-attribute
        // properties only.
        inverseRelationshipProperties = new HashSet<String>();
        inverseRelationshipProperties.add("QM/RIDW_VW_EXECUTION_WORKITEM_TESTSCRIPT_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_EXECUTION_RESULT_TESTSCRIPT_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_EXECUTION_RESULT_TESCASE_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_EXECUTION_WORKITEM_TESTCASE_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_CM/RICALM_VW_REQUEST_APPROVAL_DESCRIPTOR_REQUEST_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_CM/RICALM_VW_REQUEST_APPROVAL_REQUEST_APPROVAL_DESCRIPTOR_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_CM/RICALM_VW_TIMESHEET_ENTRY_REQUEST_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_QM/RICALM_VW_TESTPLAN_OBJECTIVESTATUS_TESTPLAN_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_CM/RICALM_VW_RQST_BASELINE_REQUEST_HISTORY_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("UTILITIES_CM/RIDW_VW_ITERATION_TIMELINE_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("CM/RIDW_VW_REQUEST_ITERATION_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("CM/RIDW_VW_REQUEST_RELEASE_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_EXECUTION_RESULT_ITERATION_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_TESTSUITE_EXECUTION_RECORD_TESTSUITE_ID__ref"); //$NON-NLS-1$
        inverseRelationshipProperties.add("QM/RIDW_VW_TESTSUITE_EXECUTION_RECORD_TESTPLAN_ID__ref"); //$NON-NLS-1$
    }
    static {
        // Names use an underscore where the view name has a dot before VW_, matching the
        // metaDWName form built in updateProgrammatically; for example RIDW.VW_ITERATION is listed
        // as RIDW_VW_ITERATION.
        secondaryAsPrimaryExceptions = new HashSet<String>();
        secondaryAsPrimaryExceptions.add("RICALM_VW_REQUEST_APPROVAL");
        secondaryAsPrimaryExceptions.add("RICALM_VW_REQUEST_APPROVAL_DESCRIPTOR");
        secondaryAsPrimaryExceptions.add("RICALM_VW_TIMESHEET_ENTRY");
        secondaryAsPrimaryExceptions.add("RICALM_VW_TESTPLAN_OBJECTIVESTATUS"); 
        secondaryAsPrimaryExceptions.add("RICALM_VW_QUALITY_OBJECTIVE");
        secondaryAsPrimaryExceptions.add("RIDW_VW_ITERATION");
        secondaryAsPrimaryExceptions.add("RIDW_VW_TIMELINE");
        secondaryAsPrimaryExceptions.add("RIDW_VW_RELEASE");
        secondaryAsPrimaryExceptions.add("RIDW_VW_FILE_STREAM");
    }
    static {
        // Filled by the constructor; as each instance puts the same pairs, building more instances
        // leaves the contents unchanged.
        datatypeToExtensionTableMap = new HashMap<String, String>();
    }
    static {
        // Filled by the constructor together with datatypeToExtensionTableMap.
        datatypeToHistoryExtensionTableMap = new HashMap<String, String>();
    }
    static {
    	// Keys are custom attribute datatypes whose values point at another item rather than hold
    	// a value; each List key is the multi-valued form and carries the same six values as its
    	// single form. Index 2, the target table, is null in the two workItem entries.
    	complexCustomAttrLinkTypes = new HashMap<String, String[]>();
    	final String[] workItemLinkAttrs={"RICALM.VW_RQST_REQUEST_EXT", "CM/RIDW.VW_REQUEST", null,"REQUEST_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("workItem", workItemLinkAttrs);
    	final String[] intervalLinkAttrs={"RICALM.VW_RQST_ITERATION_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_ITERATION","REQUEST_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("interval",intervalLinkAttrs);
    	final String[] timelineLinkAttrs={"RICALM.VW_RQST_TIMELINE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_TIMELINE","REQUEST_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("timeline",timelineLinkAttrs);
    	String[] releaseLinkAttrs={"RICALM.VW_RQST_RELEASE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_RELEASE","REQUEST_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("deliverable",releaseLinkAttrs);
    	//Same as above but for multi-valued links. Keys end with List to make them unique.
        final String[] workItemListLinkAttrs={"RICALM.VW_RQST_REQUEST_EXT", "CM/RIDW.VW_REQUEST", null,"REQUEST_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("workItemList", workItemListLinkAttrs);
        final String[] intervalListLinkAttrs={"RICALM.VW_RQST_ITERATION_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_ITERATION","REQUEST_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("intervalList",intervalListLinkAttrs);
        final String[] timelineListLinkAttrs={"RICALM.VW_RQST_TIMELINE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_TIMELINE","REQUEST_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("timelineList",timelineListLinkAttrs);
        final String[] releaseListLinkAttrs={"RICALM.VW_RQST_RELEASE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_RELEASE","REQUEST_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("deliverableList",releaseListLinkAttrs);
    }
    static {
        // History variants: the workItem entries name RIDW.VW_REQUEST as target table, and every
        // entry joins on REQUEST_HISTORY_ID.
        complexCustomHistAttrLinkTypes = new HashMap<String, String[]>();
        final String[] workItemLinkAttrs={"RICALM.VW_RQST_HISTORY_REQUEST_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_REQUEST","REQUEST_HISTORY_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("workItem", workItemLinkAttrs);
        final String[] intervalLinkAttrs={"RICALM.VW_RQST_HISTORY_ITERATION_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_ITERATION","REQUEST_HISTORY_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("interval",intervalLinkAttrs);
        final String[] timelineLinkAttrs={"RICALM.VW_RQST_HISTORY_TIMELINE_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_TIMELINE","REQUEST_HISTORY_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("timeline",timelineLinkAttrs);
        final String[] releaseLinkAttrs={"RICALM.VW_RQST_HISTORY_RELEASE_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_RELEASE","REQUEST_HISTORY_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("deliverable",releaseLinkAttrs);
        //Same as above but for multi-valued links. Keys end with List to make them unique.
        final String[] workItemListLinkAttrs={"RICALM.VW_RQST_HISTORY_REQUEST_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_REQUEST","REQUEST_HISTORY_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("workItemList", workItemListLinkAttrs);
        final String[] intervalListLinkAttrs={"RICALM.VW_RQST_HISTORY_ITERATION_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_ITERATION","REQUEST_HISTORY_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("intervalList",intervalListLinkAttrs);
        final String[] timelineListLinkAttrs={"RICALM.VW_RQST_HISTORY_TIMELINE_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_TIMELINE","REQUEST_HISTORY_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("timelineList",timelineListLinkAttrs);
        final String[] releaseListLinkAttrs={"RICALM.VW_RQST_HISTORY_RELEASE_EXT", "CM/RIDW.VW_RQST_HISTORY", "RIDW.VW_RELEASE","REQUEST_HISTORY_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomHistAttrLinkTypes.put("deliverableList",releaseListLinkAttrs);
    }
    static {
        // Each type gets its own map, so a URI is copied under a new name only on the type it is
        // listed for.
        renamedProperties = new HashMap<String, Map<String, String>>();
        Map<String, String> propMap = new HashMap<String, String>();
        propMap.put("RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link", "UTILITIES_RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link"); //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("RM/RIDW.VW_REQUIREMENT", propMap);   //$NON-NLS-1$
        propMap = new HashMap<String, String>();
        propMap.put("UTILITIES_CM/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link", "Common/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link");  //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("QM/RIDW.VW_EXECUTION_WORKITEM", propMap);    //$NON-NLS-1$
        propMap = new HashMap<String, String>();
        propMap.put("QM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link", "UTILITIES_CM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link");  //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("QM/RIDW.VW_TESTPLAN", propMap);    //$NON-NLS-1$
    }
    static {
        // Keyed by property name, not URI; when processReferencesAndAttributesAsEnumerations finds
        // a reference name here, the mapped value replaces its enumeration query key, so these
        // iteration references use the record's own ITERATION_NAME query.
        alternativeKeyProperties  = new HashMap<String, String>();
        alternativeKeyProperties.put("RIDW_VW_TESTSUITE_EXECUTION_RECORD_ITERATION_ID__ref",  //$NON-NLS-1$
        "RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME"); //$NON-NLS-1$
        alternativeKeyProperties.put("RIDW_VW_EXECUTION_RESULT_ITERATION_ID__ref",  //$NON-NLS-1$
        "RIDW.VW_EXECUTION_RESULT.ITERATION_NAME"); //$NON-NLS-1$
    }
    static {
        // Compared after upper-casing a custom attribute name and turning spaces into underscores,
        // so an attribute named Requirement State matches REQUIREMENT_STATE.
        requirementMixedCustomProps.add("STATUS"); //$NON-NLS-1$
        requirementMixedCustomProps.add("PRIORITY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("STABILITY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("DIFFICULTY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("PLATFORM"); //$NON-NLS-1$
        requirementMixedCustomProps.add("REQUIREMENT_STATE"); //$NON-NLS-1$
    }


	/**
	 * A wrapper that counts the number of Entries that this iterator returns.
	 *
	 */
	private static class CountingWrapperIterator implements
			Iterator<QueryResultsEntry> {
		/**
		 * Wrapped iterator; hasNext and next delegate to it, so the wrapper keeps its order and
		 * its single pass.
		 */
		private final Iterator<QueryResultsEntry> queryResultIterator;
		/**
		 * May be null, in which case next counts nothing.
		 */
		private final EndpointComputationStatus endpointComputationStatus;

		private CountingWrapperIterator(
				Iterator<QueryResultsEntry> queryResultIterator,
				EndpointComputationStatus endpointComputationStatus) {
			this.queryResultIterator = queryResultIterator;
			this.endpointComputationStatus = endpointComputationStatus;
		}

		@Override
		public boolean hasNext() {
			return queryResultIterator.hasNext();
		}

		@Override
		public QueryResultsEntry next() {
			// Counting happens when an entry is handed out, not when the query runs, so a reader
			// that stops early leaves the total at the rows actually read; null entries are not
			// counted.
			QueryResultsEntry entry = queryResultIterator.next();
			if (entry != null && endpointComputationStatus != null) {
				// count the entry retrieved from the wrapped iterator
				endpointComputationStatus.incrementTotalNumberOfQueryResults();
			}
			return entry;
		}

	}

    /**
     * Collects the labels and project IDs of one requirement link type across rows of the link
     * type table; populateLinkTypes turns each instance into a LinkTypeInfo.
     */
    private static class LinkDesc {

        /**
         * A TreeSet keeps labels sorted and free of duplicates, so getName gives the same joined
         * text whatever order rows arrive in: labels b and a give "a, b".
         */
        private Set<String> names = new TreeSet<String>();
        /**
         * List of project ids in which this link name is used.
         */
        private List<String> projectIds;

        /**
         * Cached concatenated link name.
         */
        private String name;

        /**
         * Keeps the given list itself, so later addProjectId calls grow the caller's list;
         * duplicate project IDs are kept.
         */
        public LinkDesc(String name, List<String> projectIds) {
            names.add(name);
            this.projectIds = projectIds;
            this.name = null;
        }

        /**
         * Clearing the cached name makes the next getName rebuild the joined text including the
         * new label.
         */
        public void addName(String name) {
            names.add(name);
            this.name = null;
        }

        /**
         * Joins lazily and reuses the result until addName changes the set.
         */
        public String getName() {
            if (name == null) {
                name = FormatUtils.joinStrings(names, ", ");
            }
            return name;
        }

        public void addProjectId(String projectId) {
            projectIds.add(projectId);
        }

        public List<String> getProjectIds() {
            return projectIds;
        }
    }

    /**
     * Builds one LinkTypeInfo per key of each map, with the direction flag true for source keys
     * and false for target keys; every info shares the given table and column names. A null
     * LinkDesc yields an info with no label and no project list, and the HashSet merges infos that
     * LinkTypeInfo considers equal.
     */
    private static Set<DwMetaProperty.LinkTypeInfo> populateLinkTypes(
            Map<String, LinkDesc> srcLinkNames,
            Map<String, LinkDesc> trgLinkNames,
            String idColumn, String linkTable, String linkNameColumn, String linkSourceColumn, String linkTargetColumn) {

        Set<DwMetaProperty.LinkTypeInfo> linkTypes = new HashSet<DwMetaProperty.LinkTypeInfo>();

        for (String linkName : srcLinkNames.keySet()) {
            LinkDesc srcLink = srcLinkNames.get(linkName);
            DwMetaProperty.LinkTypeInfo linkInfo = new DwMetaProperty.LinkTypeInfo(idColumn, linkTable, linkNameColumn, linkSourceColumn,
                                                     linkTargetColumn, linkName, true,
                                                     srcLink != null ? srcLink.getName() : null,
                                                     srcLink != null ? srcLink.getProjectIds() : null);
            linkTypes.add(linkInfo);
        }

        // A name present in both maps yields two infos, one per direction;
        // addLinkToSameTypeProperties relies on this for the work item links it puts in both maps.
        for (String linkName : trgLinkNames.keySet()) {
            LinkDesc trgLink = trgLinkNames.get(linkName);
            DwMetaProperty.LinkTypeInfo linkInfo = new DwMetaProperty.LinkTypeInfo(idColumn, linkTable, linkNameColumn, linkSourceColumn,
                                                     linkTargetColumn, linkName, false,
                                                     trgLink != null ? trgLink.getName() : null,
                                                     trgLink != null ? trgLink.getProjectIds() : null);
            linkTypes.add(linkInfo);
        }

        return linkTypes;
    }

    /**
     * Returns true, if the given table is not to be included in the metamodel
     *
     * @param dbTableName - the name of the RI-DW database table.
     * @return whether the table is hidden.
     */
    public static boolean isHidden(String dbTableName) {
        // Three views are hidden by exact name; the schema test that follows hides every RICALM
        // view ending in _EXT, so RICALM.VW_RQST_STRING_EXT is hidden and RIDW.VW_REQUEST is not.
        // A null name throws NullPointerException at that schema test.
        String[] tableNames = new String[] {
            "RIDW.VW_CONFIGURATION",
            "RIDW.VW_CONFIGURATION_ATTRIBUTE",
            "RIDW.VW_TESTSUITELOG"
        };
        for (String hiddenTable : tableNames) {
            if (hiddenTable.equals(dbTableName)) {
                return true;
            }
        }

        // Hide all extension tables in the RICALM schema
        if (dbTableName.indexOf("RICALM") == 0 && dbTableName.endsWith("_EXT")) {
            return true;
        }

        return false;
    }

    /**
     * Fills the static datatype and multi-valued tables; because they are static, every instance
     * rewrites the same pairs for all instances, and these tables stay empty until the first
     * instance is constructed.
     */
    public Rational_DWExtension(String ontologyURI, String ontologyName) {

        // "|" separates the values stored in the TAGS columns of requests and request history.
        multiValuedStringProperties.put("CM/RIDW.VW_REQUEST.TAGS", "|");
        multiValuedStringProperties.put("CM/RICALM.VW_RQST_HISTORY.TAGS", "|");

        customMultiValuedStringTypes.add("stringList");
        customMultiValuedStringTypes.add("tags");

        // Single and List forms of a datatype share one table, e.g. contributor and
        // contributorList both use the resource extension table, and float and decimal both use
        // the decimal table.
        datatypeToExtensionTableMap.put("smallString", "RICALM.VW_RQST_STRING_EXT");
        datatypeToExtensionTableMap.put("mediumString", "RICALM.VW_RQST_STRING_M_EXT");
        datatypeToExtensionTableMap.put("string", "RICALM.VW_RQST_STRING_L_EXT");
        datatypeToExtensionTableMap.put("mediumHtml", "RICALM.VW_RQST_STRING_M_EXT");
        datatypeToExtensionTableMap.put("html", "RICALM.VW_RQST_STRING_L_EXT");
        datatypeToExtensionTableMap.put("timestamp", "RICALM.VW_RQST_TIMESTAMP_EXT");
        datatypeToExtensionTableMap.put("integer", "RICALM.VW_RQST_INT_EXT");
        datatypeToExtensionTableMap.put("float", "RICALM.VW_RQST_DECIMAL_EXT");
        datatypeToExtensionTableMap.put("decimal", "RICALM.VW_RQST_DECIMAL_EXT");
        datatypeToExtensionTableMap.put("long", "RICALM.VW_RQST_LONG_EXT");
        datatypeToExtensionTableMap.put("boolean", "RICALM.VW_RQST_BOOL_EXT");
        datatypeToExtensionTableMap.put("duration", "RICALM.VW_RQST_LONG_EXT");
        datatypeToExtensionTableMap.put("ENUMERATION_TYPE", "RICALM.VW_RQST_STRING_EXT");
        datatypeToExtensionTableMap.put("ENUMERATION_LIST_TYPE", "RICALM.VW_RQST_STRING_M_EXT");
        datatypeToExtensionTableMap.put("stringList", "RICALM.VW_RQST_STRING_M_EXT");
        datatypeToExtensionTableMap.put("contributor", "RICALM.VW_RQST_RESOURCE_EXT");
        datatypeToExtensionTableMap.put("teamArea", "RICALM.VW_RQST_TEAM_EXT");
        datatypeToExtensionTableMap.put("projectArea", "RICALM.VW_RQST_PROJECT_EXT");
        datatypeToExtensionTableMap.put("category", "RICALM.VW_RQST_CATEGORY_EXT");
        datatypeToExtensionTableMap.put("contributorList", "RICALM.VW_RQST_RESOURCE_EXT");
        datatypeToExtensionTableMap.put("teamAreaList", "RICALM.VW_RQST_TEAM_EXT");
        datatypeToExtensionTableMap.put("projectAreaList", "RICALM.VW_RQST_PROJECT_EXT");
        datatypeToExtensionTableMap.put("categoryList", "RICALM.VW_RQST_CATEGORY_EXT");
        datatypeToExtensionTableMap.put("tags", "RICALM.VW_RQST_STRING_M_EXT");

        // History counterparts of the entries above, under the same datatype keys.
        datatypeToHistoryExtensionTableMap.put("smallString", "RICALM.VW_RQST_HISTORY_STRING_EXT");
        datatypeToHistoryExtensionTableMap.put("mediumString", "RICALM.VW_RQST_HISTORY_STRING_M_EXT");
        datatypeToHistoryExtensionTableMap.put("string", "RICALM.VW_RQST_HISTORY_STRING_L_EXT");
        datatypeToHistoryExtensionTableMap.put("mediumHtml", "RICALM.VW_RQST_HISTORY_STRING_M_EXT");
        datatypeToHistoryExtensionTableMap.put("html", "RICALM.VW_RQST_HISTORY_STRING_L_EXT");
        datatypeToHistoryExtensionTableMap.put("timestamp", "RICALM.VW_RQST_HISTORY_TIMESTAMP_EXT");
        datatypeToHistoryExtensionTableMap.put("integer", "RICALM.VW_RQST_HISTORY_INT_EXT");
        datatypeToHistoryExtensionTableMap.put("float", "RICALM.VW_RQST_HISTORY_DECIMAL_EXT");
        datatypeToHistoryExtensionTableMap.put("decimal", "RICALM.VW_RQST_HISTORY_DECIMAL_EXT");
        datatypeToHistoryExtensionTableMap.put("long", "RICALM.VW_RQST_HISTORY_LONG_EXT");
        datatypeToHistoryExtensionTableMap.put("boolean", "RICALM.VW_RQST_HISTORY_BOOL_EXT");
        datatypeToHistoryExtensionTableMap.put("duration", "RICALM.VW_RQST_HISTORY_LONG_EXT");
        datatypeToHistoryExtensionTableMap.put("ENUMERATION_TYPE", "RICALM.VW_RQST_HISTORY_STRING_EXT");
        datatypeToHistoryExtensionTableMap.put("ENUMERATION_LIST_TYPE", "RICALM.VW_RQST_HISTORY_STRING_M_EXT");
        datatypeToHistoryExtensionTableMap.put("stringList", "RICALM.VW_RQST_HISTORY_STRING_M_EXT");
        datatypeToHistoryExtensionTableMap.put("contributor", "RICALM.VW_RQST_HISTORY_RESOURCE_EXT");
        datatypeToHistoryExtensionTableMap.put("teamArea", "RICALM.VW_RQST_HISTORY_TEAM_EXT");
        datatypeToHistoryExtensionTableMap.put("projectArea", "RICALM.VW_RQST_HISTORY_PROJECT_EXT");
        datatypeToHistoryExtensionTableMap.put("category", "RICALM.VW_RQST_HISTORY_CATEGORY_EXT");
        datatypeToHistoryExtensionTableMap.put("contributorList", "RICALM.VW_RQST_HISTORY_RESOURCE_EXT");
        datatypeToHistoryExtensionTableMap.put("teamAreaList", "RICALM.VW_RQST_HISTORY_TEAM_EXT");
        datatypeToHistoryExtensionTableMap.put("projectAreaList", "RICALM.VW_RQST_HISTORY_PROJECT_EXT");
        datatypeToHistoryExtensionTableMap.put("categoryList", "RICALM.VW_RQST_HISTORY_CATEGORY_EXT");
        datatypeToHistoryExtensionTableMap.put("tags", "RICALM.VW_RQST_HISTORY_STRING_M_EXT");

        this.ontologyURI = ontologyURI;
        this.ontologyName = ontologyName;
    }

    @Override
    public String getOntologyURI() {
        return this.ontologyURI;
    }

    @Override
    public String getOntologyName() {
        return this.ontologyName;
    }

    /**
     * Sets the map, for the current thread, that is used to retrieve the computation status for a given endpoint url.
     *
     * @param endpointComputationStatusForEndpointUri - map that maps endpoint urls to endpoint computation status
     */
    public static void setEndpointComputationStatusMap(Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUri) {
        // Stores the map for the calling thread only; other threads keep their own. The map object
        // itself is kept, so entries the caller adds later are seen by runQuery.
        threadLocalEndpointComputationStatusForEndpointUri.set(endpointComputationStatusForEndpointUri);
    }

    /**
     * With no map set for this thread the result is null, which runQuery treats as no reporting.
     */
    private static EndpointComputationStatus getEndpointComputationStatus(EndpointBean endpoint) {
        Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUri = threadLocalEndpointComputationStatusForEndpointUri.get();
        if (endpointComputationStatusForEndpointUri == null) {
            return null;
        }
        // Keyed by endpoint URL, so endpoints with equal URLs share one status.
        return endpointComputationStatusForEndpointUri.get(endpoint.getEndpointURL());
    }

    /**
     * Returns the object model namespace name to be used for the given ontology uri.
     */
    public static String getOntologyName(String uri, Locale locale) {
        // Localised labels are looked up for the six main prefixes; all METRICS_ URIs share the
        // Metrics label and all UTILITIES_ URIs the Utilities label. Any other URI loses its last
        // character, e.g. Common/ becomes Common, so the URI must be non-null and non-empty.
        if (uri.equals("CM/")) {
            return DWMetaModelMessages.getClientString("Metamodelgroup_CM", locale);
        }
        if (uri.equals("CONFIGM/")) {
            return DWMetaModelMessages.getClientString("Metamodelgroup_CONFIGM", locale);
        }
        if (uri.equals("PM/")) {
            return DWMetaModelMessages.getClientString("Metamodelgroup_PM", locale);
        }
        if (uri.equals("QM/")) {
            return DWMetaModelMessages.getClientString("Metamodelgroup_QM", locale);
        }
        if (uri.equals("RM/")) {
            return DWMetaModelMessages.getClientString("Metamodelgroup_RM", locale);
        }
        if (uri.equals("RIDW_D/")) {
             return DWMetaModelMessages.getClientString("Metamodelgroup_RIDW_D", locale);
        }

        if (uri.equals("METRICS_CM/") ||
            uri.equals("METRICS_CONFIGM/") ||
            uri.equals("METRICS_PM/") ||
            uri.equals("METRICS_QM/") ||
            uri.equals("METRICS_RM/")) {
            return DWMetaModelMessages.getClientString("Metrics", locale);
        }
        if (uri.equals("UTILITIES_CM/") ||
            uri.equals("UTILITIES_CONFIGM/") ||
            uri.equals("UTILITIES_PM/") ||
            uri.equals("UTILITIES_QM/") ||
            uri.equals("UTILITIES_RM/") ||
            uri.equals("UTILITIES_Common/")) {
            return DWMetaModelMessages.getClientString("Utilities", locale);
        }

        // trim the trailing "/" of the namespace uri
        return uri.substring(0,uri.length()-1);
    }

    /**
     * Returns the 18 model URIs, each ending in a slash, the same form getMetatypeForTypeName
     * returns and addLinkToCrossResourceProperties uses to look models up.
     */
    public static String[] getOntologyUris() {
        return new String[] {
                "RIDW_D/",
                "METRICS_CM/",
                "METRICS_CONFIGM/",
                "METRICS_PM/",
                "METRICS_QM/",
                "METRICS_RM/",
                "UTILITIES_CM/",
                "UTILITIES_CONFIGM/",
                "UTILITIES_PM/",
                "UTILITIES_QM/",
                "UTILITIES_RM/",
                "UTILITIES_Common/",
                "CM/",
                "CONFIGM/",
                "PM/",
                "QM/",
                "RM/",
                "Common/"
        };
    }
	
	/**
	 * Chooses the model URI for an underscore-form type name by testing prefix groups in order, so
	 * the first matching group decides; inside a group a few exact names go to the main model and
	 * the rest to its UTILITIES_ model, while null marks names left out. Examples:
	 * RIDW_VW_REQUEST_STATE_HISTORY gives CM/, RIDW_VW_REQUEST_CATEGORY gives UTILITIES_CM/,
	 * RIDW_VW_TIMESHEET gives null, and RIDW_VW_TEAM matches no group and ends at Common/.
	 */
	public static String getMetatypeForTypeName(String metaTypeName){

		// RIDW_D_DATE is tested before every other group; other RIDW_D names reach the later
		// RIDW_D test only when no earlier group took them.
		if(metaTypeName.startsWith("RIDW_D_DATE")){
			return "RIDW_D/";
		}else if(metaTypeName.startsWith("RIDW_VW_REQUEST") ||
				metaTypeName.startsWith("RICALM_VW_REQUEST") ||
				metaTypeName.startsWith("RICALM_VW_RQST") ||
				metaTypeName.startsWith("RIDW_VW_TASK") ||
				metaTypeName.startsWith("RIDW_VW_COMMENT") ||
				metaTypeName.startsWith("RIDW_VW_TIME") ||
				metaTypeName.startsWith("RIDW_VW_COMPONENT") ||
				metaTypeName.startsWith("RIDW_VW_RELEASE") ||
				metaTypeName.startsWith("RIDW_VW_ACTIVITY") ||
				metaTypeName.equals("RICALM_VW_TIMESHEET_ENTRY") ||
				metaTypeName.startsWith("RIDW_VW_ITERATION")){
			// Only these three exact names stay in CM/; RIDW_VW_TIMESHEET is left out, and every
			// other name in the group goes to UTILITIES_CM/.
			if(metaTypeName.equals("RIDW_VW_REQUEST")||
					metaTypeName.equals("RIDW_VW_REQUEST_STATE_HISTORY")||
					metaTypeName.equals("RICALM_VW_RQST_HISTORY")){
				return "CM/";
			}else if(metaTypeName.equals("RIDW_VW_TIMESHEET")){
				return null;
			}else{
				return "UTILITIES_CM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_BUILD") ||
				metaTypeName.startsWith("RIDW_VW_JOB") ||
				metaTypeName.startsWith("RIDW_VW_UNIT_TEST_RESULT")){
			if(metaTypeName.equals("RIDW_VW_BUILD")){
				return "CONFIGM/";
			}else{
				return "UTILITIES_CONFIGM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_RISK") ||
				metaTypeName.startsWith("RIDW_BD_PORTFOLIO") ||
				metaTypeName.startsWith("RIDW_VW_CHARGECODE") ||
				metaTypeName.startsWith("RIDW_VW_CITY") ||
				metaTypeName.startsWith("RIDW_VW_COMPETENCY") ||
				metaTypeName.startsWith("RIDW_VW_COUNTRY") ||
				metaTypeName.startsWith("RIDW_VW_CURRENCY") ||
				metaTypeName.startsWith("RIDW_VW_CUSTOMER") ||
				metaTypeName.startsWith("RIDW_VW_FACTOR") ||
				metaTypeName.startsWith("RIDW_VW_OPERATING_TERRITORY") ||
				metaTypeName.startsWith("RIDW_VW_ORGANIZATION") ||
				metaTypeName.startsWith("RIDW_VW_PHASE") ||
				metaTypeName.startsWith("RIDW_VW_POOL") ||
				metaTypeName.startsWith("RIDW_VW_PORTFOLIO") ||
				metaTypeName.startsWith("RIDW_VW_PRODUCT") ||
				metaTypeName.startsWith("RIDW_VW_PROFILE") ||
				metaTypeName.startsWith("RIDW_VW_PROGRAM") ||
				metaTypeName.startsWith("RIDW_VW_PROVINCE") ||
				metaTypeName.startsWith("RIDW_VW_SKILL") ||
				metaTypeName.endsWith("VW_ASSET") ||
				metaTypeName.endsWith("VW_ASSETREGISTRY")){
			// Portfolio, product and program views are left out; the rest of the group goes to
			// UTILITIES_PM/.
			if(metaTypeName.equals("RIDW_VW_PORTFOLIO") ||
					metaTypeName.equals("RIDW_VW_PRODUCT") ||
					metaTypeName.equals("RIDW_VW_PROGRAM")){
				return null;				
			}else{
				return "UTILITIES_PM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_REQUIREMENT") ||
				 metaTypeName.startsWith("RICALM_VW_REQUIREMENT") ||
				 metaTypeName.startsWith("RICALM_VW_RQRMENT")){
			// The requirement revision history view is left out; only the requirement and
			// requirement collection views are main RM/ types.
			if(metaTypeName.equals("RIDW_VW_REQUIREMENT_REVISION_HIST")){
				return null;
			}else if(metaTypeName.equals("RIDW_VW_REQUIREMENT") ||
					 metaTypeName.equals("RIDW_VW_REQUIREMENT_COLLECTION")){
				return "RM/";
			}else{
				return "UTILITIES_RM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_TEST") ||
				 metaTypeName.startsWith("RIDW_VW_EXEC") ||
				 metaTypeName.startsWith("RICALM_VW_TEST") ||
				 metaTypeName.startsWith("RICALM_VW_EXEC") ||
				 metaTypeName.startsWith("RICALM_VW_QUALITY") || 
				 metaTypeName.startsWith("RIDW_VW_LAB") ||
				 metaTypeName.startsWith("RICALM_VW_LAB") ||
				 metaTypeName.startsWith("RIDW_VW_CONFIGURATION") ||
				 metaTypeName.startsWith("RIDW_VWCONFIGURATION") ||
				 metaTypeName.startsWith("RICALM_VW_KEYWORD") ||
				 metaTypeName.startsWith("RICALM_VW_OBJECTIVE") ||
				 metaTypeName.startsWith("RIDW_VW_RESERVATION")){
			// Eight exact names are main QM/ types; the configuration and test suite log views are
			// left out, and the rest of the group goes to UTILITIES_QM/.
			if(metaTypeName.equals("RIDW_VW_EXECUTION_RESULT") ||
					metaTypeName.equals("RIDW_VW_EXECUTION_WORKITEM") ||
					metaTypeName.equals("RIDW_VW_LAB_RESOURCE") ||
					metaTypeName.equals("RIDW_VW_TESTCASE") ||
					metaTypeName.equals("RIDW_VW_TESTPLAN") ||
					metaTypeName.equals("RIDW_VW_TESTSCRIPT") ||
					metaTypeName.equals("RIDW_VW_TESTSUITE") ||
					metaTypeName.equals("RIDW_VW_TESTSUITE_EXECUTION_RECORD")){
				return "QM/";				
			}else if(metaTypeName.equals("RIDW_VW_CONFIGURATION") ||
					 metaTypeName.equals("RIDW_VW_TESTSUITELOG")){
				return null;	
			}else{
				return "UTILITIES_QM/";
			}
		}else if(metaTypeName.startsWith("RIDW_D")){
			return "RIDW_D/";
		}else if(metaTypeName.startsWith("RIDW_F_") || metaTypeName.startsWith("RIDW_VW_F_")){
			// Fact names are classified by substrings tested in this order, so a name containing
			// both REQUE and TEST goes to METRICS_CM/; the listed task variance names are kept out
			// of this branch and caught by the PM one. A fact name matching no branch falls
			// through to the tests after this block, e.g. RIDW_F_FOO ends at UTILITIES_Common/.
			if( metaTypeName.contains("REQUE") || 
					(metaTypeName.contains("TASK") && !metaTypeName.contains("F_C_TASK_PRO_VARIANCE_METRICS") &&
							!metaTypeName.contains("F_TASK_PROJ_VARIANCE_METRICS") &&
							!metaTypeName.contains("TASK_ITER_VARIANCE_METRICS")&&
							!metaTypeName.contains("TASK_ITE_VARIANCE_METRICS")) || 
							metaTypeName.contains("STORY") ||
							metaTypeName.contains("F_REQU_CREATI_REQUI_DT_METRICS") ||
							metaTypeName.contains("F_TIME_TO_MARKET_RELEA_METRICS")){
				return "METRICS_CM/";
			}else if(metaTypeName.contains("ACTIVITY") ||
					 metaTypeName.contains("_ACT_") ||
					 metaTypeName.contains("BUILD") ||
					 metaTypeName.contains("FILE")){
				return "METRICS_CONFIGM/";	
			}else if(metaTypeName.contains("RESOURCE") || 
					 metaTypeName.contains("TIME") ||
					 metaTypeName.contains("PROJECT") ||
					 metaTypeName.contains("RISK") ||
					 metaTypeName.contains("RESDEMSUP") ||
					 metaTypeName.contains("F_C_TASK_PRO_VARIANCE_METRICS") ||
					 metaTypeName.contains("F_TASK_PROJ_VARIANCE_METRICS") ||
					 metaTypeName.contains("TASK_ITER_VARIANCE_METRICS")||
					 metaTypeName.contains("TASK_ITE_VARIANCE_METRICS")||
					 metaTypeName.endsWith("ASSET_UTIL_DT_METRICS")){
				return "METRICS_PM/";
			}else if(metaTypeName.contains("TEST") || 
					 metaTypeName.contains("LAB") ||
					 metaTypeName.contains("EXEC")){
				return "METRICS_QM/";
			}else if(metaTypeName.contains("REQU") || 
					 metaTypeName.contains("RQRM") ||
					 metaTypeName.contains("COLLECTION")){
				return "METRICS_RM/";
			} 				
		}
		// Reached by names no group took and by fact names no metrics branch took; RQRMNT anywhere
		// sends them to METRICS_RM/, while _SC_, QUESTION or ANSWER give null.
		if (metaTypeName.contains("RQRMNT")){
			return "METRICS_RM/";
		}else if(metaTypeName.contains("_SC_") || metaTypeName.contains("QUESTION") || metaTypeName.contains("ANSWER")){
			// return null so that none of these survive
			return null; 
		}
		// Only these four exact names become Common/; every other leftover name lands in
		// UTILITIES_Common/.
		if(metaTypeName.equals("RIDW_VW_PROJECT") ||
		   metaTypeName.equals("RIDW_VW_RESOURCE") ||
		   metaTypeName.equals("RIDW_VW_TEAM") ||
		   metaTypeName.equals("RICALM_VW_TEAM_CAPACITY")){
			return "Common/";
		}
		return "UTILITIES_Common/";		
		
	}
	
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		// Only the model registered under this instance's ontology URI is changed here, although
		// setNameProperty later walks every model in the map.
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		DwMetaModel dwMetaModel = null;
		if (metaModel instanceof DwMetaModel) {
			dwMetaModel = (DwMetaModel) metaModel;
		}
		// A missing model, or one that is not a DwMetaModel, leaves everything untouched.
		if (dwMetaModel == null)
			return;
		
		if (isMetamodelHidden(getOntologyURI())) {
			return;
		}
		for (IMetaType metaType : metaModel.getTypes()) {
			DwMetaType dwMetaType = null;
			if(metaType instanceof DwMetaType){
				dwMetaType = (DwMetaType) metaType;					
			}
			if (dwMetaType == null)
				continue;

			// Builds the underscore form used by getMetatypeForTypeName and
			// secondaryAsPrimaryExceptions; RIDW.VW_REQUEST becomes RIDW_VW_REQUEST.
			String metaDWName = metaType.getName().replace(".VW_", "_VW_");

			String metaModelName = dwMetaType.getMetaModelName();
			
			// A model name stored on the type wins over the name-based guess; either way the
			// result ends with a slash, or is null when the guess leaves the name out.
			String metaTypeName = metaModelName == null ? getMetatypeForTypeName(metaDWName)
					: metaModelName + "/";
			// A type is primary when its model URI contains none of UTILITIES, METRICS or Common;
			// CM/ gives primary, while UTILITIES_CM/ or a null result gives secondary unless the
			// name is a listed exception.
			if (metaTypeName != null && !metaTypeName.contains("UTILITIES") && !metaTypeName.contains("METRICS") && !metaTypeName.contains("Common"))
				metaType.setPrimary(true);
			else {
				// Listed exceptions become primary and hidden at once; any other secondary type is
				// simply marked non-primary.
				if (secondaryAsPrimaryExceptions.contains(metaDWName)) {
					metaType.setPrimary(true);
					metaType.setHidden(true);
					
				} else
					metaType.setPrimary(false);
			}
			

			// Properties are initialised for every type before setNameProperty and the custom
			// attribute passes, which look properties up by URI and need them present.
			dwMetaType
					.initProperties(service);
		}
		
		// Walks every model in the map, not only this instance's, each time this point is reached.
		setNameProperty(metaModels);
		// Custom attribute handling depends on the model: UTILITIES_QM/ and UTILITIES_Common/ scan
		// their hidden extension types, UTILITIES_CM/ first tries the attribute-definition tables,
		// RM/ reads the requirement attribute tables, and QM/ adds test category columns; other
		// models get no custom attributes here.
		if (dwMetaModel.getURI().equals("UTILITIES_QM/")
				|| dwMetaModel.getURI().equals("UTILITIES_Common/")) {

			for (DwMetaType hiddenType : dwMetaModel.getHiddenTypes()
					.values()) {
				// true makes cleanupPropId encode spaces as underscores in the generated property
				// names.
				handleExtensionProperties(hiddenType, service, true);
			}
		} else {
			if (dwMetaModel.getURI().equals("UTILITIES_CM/")) {
				// -1 means the attribute-definition tables could not be read or held no rows, so
				// the per-extension-table scan runs instead; 0 or 1 skips it.
				if (handleCMExtensionProperties(dwMetaModel, service) == -1) {

					for (DwMetaType hiddenType : dwMetaModel
							.getHiddenTypes().values()) {
						// false keeps spaces percent-encoded as %20 in the generated property
						// names.
						handleExtensionProperties(hiddenType,
								service, false);
					}
				}
			} else if (dwMetaModel.getURI().equals("RM/")) {
				handleRMCustomProperties(dwMetaModel, service);
			} else if (dwMetaModel.getURI().equals("QM/")) {

				try {
					// The test category type belongs to the UTILITIES_QM/ model of the same data
					// source, so it is fetched through MetaModelManager rather than from this
					// model.
					final IMetaModel qmUtilMetaModel = MetaModelManager
							.getInstance().getMetaModel(
									dwMetaModel.getMetamodelType()
											.getDataSource(),
									"UTILITIES_QM/");
					IMetaType testCategoryMetaType = qmUtilMetaModel
							.getTypeByName("RIDW.VW_TEST_CATEGORY");

					// add lookup test category column to Testcase
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTCASE", "TESTCASE_ID",
							"TESTCASE_ID",
							"RIDW.VW_TESTCASE_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testplan
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTPLAN", "TESPLAN_ID",
							"TESTPLAN_ID",
							"RIDW.VW_TESTPLAN_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testsuite
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTSUITE", "TESTSUITE_ID",
							"TESTSUITE_ID",
							"RIDW.VW_TESTSUITE_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to
					// execution_workitem
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_EXECUTION_WORKITEM",
							"EXECWORKITEM_ID", "EXECWORKITEM_ID",
							"RIDW.VW_EXECWI_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to
					// execution_result
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_EXECUTION_RESULT",
							"EXECUTION_RESULT_ID", "EXECUTION_RESULT_ID",
							"RIDW.VW_EXECRESULT_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testscript
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTSCRIPT", "TESTSCRIPT_ID",
							"TESTSCRIPT_ID",
							"RIDW.VW_TESTSCRIPT_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

				} catch (ModelHandleException e) {
					// If the lookup fails, the error is logged and the test category columns are
					// not added.
					logger.error(e.getMessage(), e);
				}
			}

		}
	}

	/**
	 * Reference and attribute enumerations are set before relationship enumerations; both passes
	 * walk every model in the map and register queries with the shared DWEnumerationExtension
	 * instance.
	 */
	public static void setEnumerations( Map<String, IMetaModel> metaModels){

		processReferencesAndAttributesAsEnumerations(metaModels);
	
		processRelationshipsAsEnumerations(metaModels);

	}



	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		// The normalised URI is the hiddenPropertiesByType key, so keys there must have that form,
		// such as CM/RIDW.VW_REQUEST.
		String metaTypeURI = QueryBuilderConstants.fixOdsTableName(metaType
				.getURI());
		List<String> fullyQualifiedHiddenProperties = new ArrayList<String>();
		List<String> hiddenProperties = hiddenPropertiesByType.get(metaTypeURI);
		if (hiddenProperties != null) {
			for (String prop : hiddenProperties) {
				// Bare column names are qualified by the type URI: REQUEST_ID on
				// CM/RIDW.VW_REQUEST becomes CM/RIDW.VW_REQUEST.REQUEST_ID.
				if (!prop.endsWith("__link") && !prop.endsWith("_ref") && !prop.endsWith("__NoChange"))
					fullyQualifiedHiddenProperties.add(metaTypeURI
							+ "." + prop);
				else {
					if(prop.endsWith("__NoChange")){
						// The __NoChange entry becomes
						// UTILITIES_QM/RICALM_VW_QUALITY_OBJECTIVE_CREATOR_NAME.
						fullyQualifiedHiddenProperties.add(prop.replace("__NoChange", ""));
					}
					else{
						// Reference and link names are prefixed by the model URI:
						// RIDW_VW_REQUEST_BUILD_ID__ref on a CM/ type becomes
						// CM/RIDW_VW_REQUEST_BUILD_ID__ref.
						fullyQualifiedHiddenProperties.add(metaType.getMetaModel().getURI()+prop);
					}
				}
			}
		}

		// These names are matched as substrings of each property URI, so any property whose URI
		// contains EXTERNAL_ID anywhere, such as a column named X_EXTERNAL_ID, is hidden too.
		final List<String> commonHiddenProperties = new ArrayList<String>();
		commonHiddenProperties.add("EXTERNAL_ID");
		commonHiddenProperties.add("EXTERNAL_KEY1");
		commonHiddenProperties.add("EXTERNAL_KEY2");

		// Soft-delete flags are hidden unless the configuration makes soft-deleted records
		// visible.
		if (!AppConfiguration.getInstance().softDeleteRecordsAreVisible())
			commonHiddenProperties.add("ISSOFTDELETED");

		for (IMetaProperty prop : metaType.getProperties(null)) {
			String propURI = prop.getURI();

			for (String hiddenPropName : commonHiddenProperties) {
				if (propURI.contains(hiddenPropName))
					fullyQualifiedHiddenProperties.add(propURI);
			}
		}

		return fullyQualifiedHiddenProperties;
	}



	
	/**
	 * For every type in every model, picks the name, reference-ID, database-ID and URL properties
	 * by building expected URIs from the type's table name and the column constants in
	 * QueryBuilderConstants. Each type must be a DwMetaType, as the cast for key columns is
	 * unchecked.
	 */
	private void setNameProperty(Map<String, IMetaModel> metaModels){
		for(IMetaModel metaModel:metaModels.values()){
			for(IMetaType metaType:metaModel.getTypes()){
				IMetaProperty nameProperty = null;
				IMetaProperty urlProperty=null;
				IMetaProperty referenceIDProperty=null;
				String tableName = QueryBuilderConstants
						.fixOdsTableName(metaType.getURI());
				// Text before the first slash is the model ID and the rest the table:
				// CM/RIDW.VW_REQUEST gives CM and RIDW.VW_REQUEST. A URI without a slash makes
				// substring throw.
				String metamodelId = tableName.substring(0,tableName.indexOf("/"));
				tableName = tableName.substring(tableName.indexOf("/")+1);
				
				
				String resultColumnPropertyName = QueryBuilderConstants.nameColumn;
				String resultColumnPropertyReferenceID = QueryBuilderConstants.referenceIDColumn;
				
				String propertyName = tableName + QueryBuilderConstants.dot
						+ resultColumnPropertyName;
				String propertyReferenceID = tableName + QueryBuilderConstants.dot
						+ resultColumnPropertyReferenceID;
				
				nameProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				
				// Fallback name column: the table part after the first dot constant, less a
				// leading VW_, joined by the underscore constant to the name column, so
				// RIDW.VW_REQUEST tries a column REQUEST followed by that suffix.
				if (nameProperty == null) {
					resultColumnPropertyName = tableName.substring(tableName.indexOf(QueryBuilderConstants.dot)+1);
					if(resultColumnPropertyName.toUpperCase(Locale.ENGLISH).startsWith("VW_")){
						resultColumnPropertyName = resultColumnPropertyName.substring(3);
					}
					
					resultColumnPropertyName = resultColumnPropertyName+
							QueryBuilderConstants.underscore
							+QueryBuilderConstants.nameColumn;
					propertyName = tableName + QueryBuilderConstants.dot
							+ resultColumnPropertyName;
					nameProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				}
				
				// May store null when neither name column exists on the type.
				metaType.setNameProperty(nameProperty);
				
				referenceIDProperty = metaType.getProperty(metamodelId+"/"+propertyReferenceID, null);
				metaType.setReferenceIDProperty(referenceIDProperty);
				// get columns that are used as id
				String primaryKeyColumns[] = ((DwMetaType)metaType).getPrimaryKeyColumns();
				if(primaryKeyColumns != null && primaryKeyColumns.length > 0){
					IMetaProperty[] dbID = new IMetaProperty[primaryKeyColumns.length];
					for(int i = 0;i < primaryKeyColumns.length;i++){
						// Each key column is first looked up as a plain property, then as the
						// __ref property named after it with dots turned into underscores; its
						// slot stays null when neither exists.
						IMetaProperty prop = metaType.getProperty(metamodelId+"/"+primaryKeyColumns[i], null,true);
						if(prop == null) {
							prop = metaType.getProperty(metamodelId+"/"+primaryKeyColumns[i].replace(QueryBuilderConstants.dot,QueryBuilderConstants.underscore)+"__ref", null,true);
						}
						dbID[i] = prop;
					}
					metaType.setDbIDProperties(dbID);
				}
				
				propertyName = tableName + QueryBuilderConstants.dot
						+ QueryBuilderConstants.urlColumn;
				// Looked up once, with no fallback; null when the type has no URL column.
				urlProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				metaType.setURLProperty(urlProperty);
			}
		}
	}
	
	/**
	 * Turns one hidden extension table into custom properties on its base type. Non-Dw types,
	 * names containing HISTORY and tables isHidden would not hide are skipped; nameId 3 is the
	 * underscore-split position extractRefAndValProperties uses to find value names.
	 */
	private void handleExtensionProperties(IMetaType extType, BaseRestService service, boolean encodeSpaceAsUnderscore) {
		if ( ! (extType instanceof DwMetaType) || extType.getName().contains("HISTORY")) {
			return;
		}
		DwMetaType extDwMetaType = (DwMetaType)extType;
		// only hidden extension tables are handled
		if ( ! isHidden(extDwMetaType.getDbTableName())) {
			return;
		}
		// extract the reference and the value properties from the extension type
		DwMetaProperty[] refProp = new DwMetaProperty[1];
		DwMetaProperty[] valProp = new DwMetaProperty[1];
		extractRefAndValProperties(extDwMetaType, refProp, valProp, service, 3);
		// add the extension properties as they have to be added as properties to the 
		// base type. 
		addExtensionProperties(extDwMetaType, refProp[0], valProp[0], service, encodeSpaceAsUnderscore);
	}
	
	/**
	 * extract the reference and value properties from the extension type
	 * @param extType
	 * @param refProp
	 * @param valProp
	 */
	
	private void extractRefAndValProperties(DwMetaType extType, DwMetaProperty[] refProp, DwMetaProperty[] valProp, BaseRestService service, int nameId) {
		// Collects the properties whose URI ends in _ref: with two or more, the first two become
		// reference and value; with fewer, the value is the first property whose name contains
		// .VAL or .VAR and the method returns there.
		List<DwMetaProperty> refProps = new ArrayList<DwMetaProperty>();
		for (IMetaProperty property: extType.getProperties(service)) {
			// ignore not refs
			if ( ! property.getURI().endsWith("_ref")) {
				continue;
			}
			refProps.add((DwMetaProperty)property);
		}
		if (refProps.size() >= 1) {
			refProp[0] = refProps.get(0);
		}
		if (refProps.size() >= 2) {
			valProp[0] = refProps.get(1);
		} else {
			// Also runs with no _ref property at all; refProp then stays null, and both callers
			// skip the table.
			for (IMetaProperty metaProperty : extType.getAllProperties(service))
				if (metaProperty.getName().contains(".VAL") || metaProperty.getName().contains(".VAR")) {
					valProp[0] = (DwMetaProperty) metaProperty;
					break;
				}
			return;
		}
		// The _ref order is not relied on: the one naming _EXT_VAL_ is the value side, so the pair
		// is swapped when it came first.
		if (refProp[0].getName().contains("_EXT_VAL_")) {
			refProp[0] = refProps.get(1);
			valProp[0] = refProps.get(0);
		}
		// 
		// For an ID reference, use the matching <name>_NAME property as the value property
		// and keep the matching VAL_<name>_ID property as its id equivalent.
		//
		if (valProp[0].getName().contains("_EXT_VAL_") && valProp[0].getName().contains("ID__ref")) {
			// The value name is split on underscores and the piece at nameId names the referenced
			// item; with ITERATION there, properties ending _EXT.ITERATION_NAME and
			// _EXT.VAL_ITERATION_ID are looked for. Callers pass 3 for request extension tables
			// and 4 for history ones.
			String[] name = valProp[0].getName().split("_");
			String prefix = "";
			// For CATEGORY names the id suffix gets REQUEST_ before the name piece, giving
			// _EXT.VAL_REQUEST_CATEGORY_ID.
			if ( (valProp[0].getName().contains("CATEGORY")) ) {
				prefix = "REQUEST_";
			}
			if (name[nameId] != null) {
				String valId  = "_EXT.VAL_" + prefix + name[nameId] + "_ID" ;
				String valName = "_EXT." + name[nameId] + "_NAME";
				
				DwMetaProperty nameProperty = null;
				DwMetaProperty idProperty = null;
				
				for (IMetaProperty metaProperty : extType.getAllProperties(service)) {
					if (metaProperty.getName().endsWith( valName )) {
						nameProperty = (DwMetaProperty) metaProperty;
					} else if (metaProperty.getName().endsWith( valId  )) {
						idProperty = (DwMetaProperty) metaProperty;
					}
				}
				
				// Without a matching _NAME property the reference stays the value; when one is
				// found, the id property becomes its id equivalent except for category names.
				if (nameProperty != null) {
					valProp[0] = nameProperty;
					if (idProperty != null) {
						if (! valProp[0].getName().contains("CATEGORY")) {
							valProp[0].setIdEquivalentProperty(idProperty);
						}
					}
				}
			}
			// treat all RESOURCE properties as user type properties
			if (valProp[0].getName().contains("RESOURCE_EXT")) {
				valProp[0].setOfUserType(true);
			}
		}
	}
	
	/**
	 * Reads the distinct attribute names stored in one extension table and adds one custom
	 * property per name to the base type the table joins to. Each property joins the extension
	 * table and filters it by NAME; string tables of requests and request history are also checked
	 * for enumeration literals, which switch the property to showing literal names. Query failures
	 * are logged and leave fewer properties or none.
	 */
	private void addExtensionProperties(DwMetaType extDwMetaType, DwMetaProperty refProp, 
			DwMetaProperty valProp, BaseRestService service, boolean encodeSpaceAsUnderscore) {
		String extensionTable = extDwMetaType.getDbTableName();
		String baseTableJoinColumn = null;
		if (refProp == null) {
			return;
		}
		// now find the joins that are not in the extension type
		for (String[] joins : refProp.getJoins()) {
			for (String join : joins) {
				// For joins [RICALM.VW_RQST_STRING_EXT.REQUEST_ID, RIDW.VW_REQUEST.REQUEST_ID] the
				// second column is picked, and the text before its last dot, RIDW.VW_REQUEST,
				// becomes the base table.
				if ( ! join.startsWith(extensionTable+QueryBuilderConstants.dot) ) {
					baseTableJoinColumn = join;
					break;
				}
			}
			if (baseTableJoinColumn != null) {
				break;
			}
		}
		if (baseTableJoinColumn == null) {
			return;
		}
		// find the base type
		int ix = baseTableJoinColumn.lastIndexOf(".");
		if (ix < 0) {
			return;
		}
		// get the base table name
		String baseTableName = baseTableJoinColumn.substring(0, ix);
		// Find the DWMeta type that corresponds to this table name
		DwMetaManager dwMetaManager = DwMetaManager.getInstance(extDwMetaType.getEndpoint());
		// The class map is keyed by dotted table names; a base table with no class, or a class
		// with no meta type, adds nothing.
		D2rqClass baseTableClass = dwMetaManager.getMetaTypeUriToClassMap().get(baseTableName);
		// if not found ignore
		if (baseTableClass == null) {
			return;
		}
		DwMetaType baseDwMetaType = baseTableClass.getDwMetaType();
		if (baseDwMetaType == null) {
			return;
		}
		FileUtils.debug("LD>  baseDwMetaType: " + baseDwMetaType.getURI());
		// get the properties and the values of each property
		String nameColumn = extensionTable+".NAME";
		
		IMetaProperty projectProperty = baseDwMetaType.getProjectProperty();
        Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>();
		StringBuilder sql = new StringBuilder();
		// With a project property, each name is paired with the projects whose base rows use it,
		// sorted by name so the loop below can group consecutive rows; rows with a negative
		// project ID are left out.
		if (projectProperty != null) {
			sql.append("SELECT DISTINCT ").append(baseTableName).append(QueryBuilderConstants.dot).append("PROJECT_ID, ").append(nameColumn).append("\nFROM ").append(baseTableName).append(" INNER JOIN ").append(extensionTable).append("\nON ")
			   .append(refProp.getJoins().get(0)[0]).append(" = ").append(refProp.getJoins().get(0)[1])
			   .append("\nWHERE ").append(baseTableName).append(".PROJECT_ID > -1").append("\nORDER BY ").append(nameColumn);
		} else { // without a project property only get the name property
			// Without a project property only names are read, so each name maps to a null project
			// list and its property gets no projects.
			sql.append("SELECT DISTINCT ").append(nameColumn).append("\nFROM ").append(extensionTable);
		}
		
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		try {
			// The true flag records a response error on the endpoint status as well as in the log.
			Iterator<QueryResultsEntry> results = runQuery("addExtensionProperties.1", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
			while (results.hasNext()) {
				QueryResultsEntry oneResult = results.next();
				String propertyId = oneResult.get("name");
				// Grouping relies on the sort order: a name met again after another name starts a
				// fresh list that replaces the earlier one in the map.
				if ( ! propertyId.equals(currentPropertyId))
				{
					// start a new project list for each new property name
					currentPropertyId = propertyId;
					if (projectProperty != null)
    					currentProjectList = new ArrayList<String>();
                    propertiesWithProjectList.put(currentPropertyId, currentProjectList);
				}
				if (projectProperty != null)
				   currentProjectList.add(oneResult.get("project_id"));
			}
		} catch (Exception e) {
		    logger.error(e.getMessage(), e); 
		}
        if (propertiesWithProjectList.isEmpty())
        {
            return;
        }

        // A single name equal to the placeholder text Info not available is treated as no
        // attributes.
        if (propertiesWithProjectList.size() == 1) {
            if (propertiesWithProjectList.keySet().iterator().next().trim().equals("Info not available")) {
                return;
            }
        }
        // end of finding properties
		String dbVendor = extDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		
		// Add enumeration properties
		Map<String, String> propertiesWithEnumerationId = new HashMap<String, String>();
        Map<String, String> multiValuePropertiesWithEnumerationId = new HashMap<String, String>();
		
		// Only request and request history string tables are checked for enumeration literals;
		// STRING_EXT and STRING_M_EXT never both match a name, and a STRING_L_EXT table runs
		// neither query.
		if ((baseTableName.equals("RIDW.VW_REQUEST") || baseTableName.equals("RICALM.VW_RQST_HISTORY")) && extensionTable.contains("STRING")) {
			sql.delete(0, sql.length());
			try {
				if (extensionTable.contains("STRING_EXT")) {
					// Single-valued: a value equal to an enumeration's EXTERNAL_ID in the
					// request's project ties the name to that enumeration; null and Unassigned
					// values are skipped, and processEnumerationValues keeps the first enumeration
					// per name.
					sql.append("SELECT DISTINCT ")
					   .append("ENUM.ENUMERATION_NAME, EXT.NAME")
					   .append("\nFROM ").append(requestEnumTable).append(" ENUM")
					   .append("\nINNER JOIN ").append(extensionTable).append(" EXT ON ")
					   .append("ENUM.EXTERNAL_ID = EXT.VAL")
					   .append("\nINNER JOIN ").append(baseTableName).append(" REQ ON ")
					   .append("REQ.REQUEST_ID = ").append("EXT.REQUEST_ID AND ")
					   .append("REQ.PROJECT_ID = ENUM.PROJECT_ID")
					   .append("\nWHERE EXT.VAL IS NOT NULL AND EXT.VAL <> 'Unassigned'")
					   .append("\nORDER BY EXT.NAME");
				    
					Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.2", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
					processEnumerationValues(propertiesWithEnumerationId, iterator);
				}
				if (extensionTable.contains("STRING_M_EXT")) {
					// Multi-valued values look like |id1|id2|. For the db2z vendor, candidate rows
					// carry VAL and EXTERNAL_ID and are matched in Java by
					// processEnumerationValuesManually; other vendors match with LIKE inside SQL.
					if ("db2z".equals(dbVendor)) {
					    sql.append("SELECT DISTINCT E.ENUMERATION_NAME, L.NAME, L.VAL, E.EXTERNAL_ID\n")
					    .append("FROM (SELECT DISTINCT A.NAME, A.VAL, B.PROJECT_ID\n")
					    .append("      FROM ").append(extensionTable).append(" A\n")
					    .append("      INNER JOIN ").append(baseTableName).append(" B ON A.REQUEST_ID = B.REQUEST_ID\n")
					    .append("      WHERE A.VAL IS NOT NULL AND A.VAL LIKE '|%|') L\n")
					    .append("INNER JOIN RICALM.VW_RQST_ENUMERATION E ON L.PROJECT_ID = E.PROJECT_ID ")					    
					    .append("WHERE E.ENUMERATION_NAME LIKE 'enumerationList%' AND E.EXTERNAL_ID IS NOT NULL\n")
					    .append("ORDER BY L.NAME");
						Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.3", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
						processEnumerationValuesManually(multiValuePropertiesWithEnumerationId, iterator);
					}
					else {
					    sql.append("SELECT DISTINCT E.ENUMERATION_NAME, L.NAME\n")
					    .append("FROM (SELECT DISTINCT A.NAME, A.VAL, B.PROJECT_ID\n")
					    .append("      FROM ").append(extensionTable).append(" A\n")
					    .append("      INNER JOIN ").append(baseTableName).append(" B ON A.REQUEST_ID = B.REQUEST_ID\n")
					    .append("      WHERE A.VAL IS NOT NULL AND A.VAL LIKE '|%|') L\n")
					    .append("INNER JOIN RICALM.VW_RQST_ENUMERATION E ON L.VAL LIKE ");
					    // Concatenation syntax differs by vendor: derby uses || and the others
					    // nested CONCAT, both building the pattern %|id|%.
					    if ("derby".equals(dbVendor)) {
					       sql.append("'%|' || E.EXTERNAL_ID || '|%'\n");
					    } else {
					       sql.append("CONCAT(CONCAT('%|', E.EXTERNAL_ID), '|%')\n");
					    }
					    sql.append("WHERE E.ENUMERATION_NAME LIKE 'enumerationList%' AND E.EXTERNAL_ID IS NOT NULL AND L.PROJECT_ID = E.PROJECT_ID\n")
					    .append("ORDER BY L.NAME");
					    Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.4", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
					    processEnumerationValues(multiValuePropertiesWithEnumerationId, iterator);
					}
				}
			} catch (Exception e) {
				// A failed enumeration query is only logged, so the names are still added as plain
				// properties.
				logger.error(e.getMessage(), e);
			}
		}
		
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		for (String propName: propertiesWithProjectList.keySet()) {
			boolean isRankingSpecialProperty = propName.equals("com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ");
			// The ranking attribute is skipped on derby endpoints and otherwise becomes a computed
			// rank column.
			if ( isRankingSpecialProperty && "derby".equals(dbVendor)) {
				continue;
			}
			// cleanupPropId makes the ID URI-safe; with encodeSpaceAsUnderscore true, My Attr
			// becomes .ext_My_Attr.
			String extPropName = ".ext_"+cleanupPropId(propName, encodeSpaceAsUnderscore);
			D2rqProperty d2rqProperty = dwMetaManager.createD2RqProperty();
			d2rqProperty.setPropertyUri(baseTableName + extPropName);
			d2rqProperty.setJoins(refProp.getJoins());
			// With no value property the raw VAL column of the extension table holds the value;
			// otherwise copyReferenceProp later takes the value side from valProp.
			if (valProp == null) {
				d2rqProperty.setColumn(extensionTable + ".VAL");
			} 

			String propertyUri = d2rqProperty.getPropertyUri();
			String displayName;
			
			if (isRankingSpecialProperty) {
				displayName = "Rank";
			} else {
				displayName = propName;
				// remove Jazz part
				int index = propName.indexOf("com.ibm.team.apt.attribute");
				// For an attribute ID made of the 26-character attribute prefix, a dot and
				// story_size, substring(index+27) leaves story_size; the shorter prefixes are cut
				// with their dot the same way, at 17 and 13 characters.
				if (index > -1) {
					displayName = propName.substring(index+27);
				} else {
					index = propName.indexOf("com.ibm.team.apt");
					if (index > -1) {
						displayName = propName.substring(index+17);
					} else {
						index = displayName.indexOf("com.ibm.team");
						if (index > -1) {
							displayName = propName.substring(index+13);
						}
					}
				}
				// replace dots and underscores by spaces
				displayName = displayName.replace(".", " ").replace("_", " ");
				// make first character in a word upper case
				StringBuilder result = new StringBuilder(displayName);
				// Starting at -1 makes the first pass check the first character; each later pass
				// jumps just past a space. For story size, index 0 and index 6 are upper-cased,
				// giving Story Size.
				index = -1;
				do {
					index++;
					if (index < displayName.length() && Character.isLowerCase(displayName.charAt(index)))
						result.replace(index, index+1, String.valueOf(Character.toUpperCase(displayName.charAt(index))));
					index = displayName.indexOf(" ", index);
				}
				while (index > -1);
				displayName = result.toString();
			}
			
			// Appends 1, 2 and so on until the URI is free on the base type, so names that collide
			// after encoding stay separate properties.
			propertyUri = checkForExistingPropertyUri(baseDwMetaType, propertyUri, service);
			
			if (isRankingSpecialProperty) {
				// dense_rank() - ranking numbers(N) can be an continuous sequential value  without gaps : 1,1,1 ,2,2, 3,3,3, ...
				String sqlExpression = " /*validate_off{*/ (CASE WHEN ("+extensionTable+".VAL IS NULL OR "+extensionTable+".VAL = ' ') THEN NULL ELSE (dense_rank() OVER ( ORDER BY CASE WHEN "+extensionTable+".VAL = ' ' THEN NULL ELSE "+extensionTable+".VAL END)) END) /*}*/";
				d2rqProperty.setQueryExpression(sqlExpression);
			}
			DwMetaProperty dwProperty = new DwMetaProperty(
					baseDwMetaType, 
					baseDwMetaType.getOwner().getURI() + propertyUri,
					propertyUri,
					displayName,
					d2rqProperty);
			dwProperty.addDisplayName(null, displayName);
            // Null when the table was read without a project property, in which case no projects
            // are added.
            Collection<String> projectIds = propertiesWithProjectList.get(propName);
            if (projectIds != null) {
                dwProperty.addProjects(projectIds);
            }
			if (valProp == null) {
				// find the type
				String propValueType = getExtPropValueType(extensionTable);
				dwProperty.setTypeURI(propValueType);
			} else {
				dwProperty.copyReferenceProp(valProp);
			}
			// copy the joins
			List<String[]> joins = new ArrayList<String[]>(d2rqProperty.getJoins().size());
			for (String[] join: d2rqProperty.getJoins()) {
				joins.add(join);
			}
			// restrict the extension table to the rows of this property
			String[] nameJoin = new String[2];
			nameJoin[0] = nameColumn;
			// Single quotes are doubled for the SQL literal: Bob's becomes 'Bob''s'.
			nameJoin[1] = "'" + propName.replace("'", "''") + "'";
			joins.add(nameJoin);
			
			String columnName = null;
			String enumValuesSql = null;
			String enumPropName = propertiesWithEnumerationId.get(propName);
			String multiValEnumPropName = multiValuePropertiesWithEnumerationId.get(propName);
		    if (isRankingSpecialProperty) {
		        // exclude the calculated rank property from condition definitions
		        dwProperty.setIsExcludedFromConditions(true);
			} else 
			if ((enumPropName != null) || (multiValEnumPropName != null)) {
		        // join with the attribute definitions on the request type and the attribute name
				nameJoin = new String[4];
				// This entry ties the attribute definition to the owner's request type and
				// attribute name; the next ties the enumeration literal to the value column within
				// the same project, and the last matches the enumeration name to the attribute's
				// datatype.
				nameJoin[0] = "RICALM.REQUEST_ATTRDEF.REQUEST_TYPE_ID";
				nameJoin[1] = dwProperty.getOwner().getName() + ".REQUEST_TYPE_ID";
				nameJoin[2] = "RICALM.REQUEST_ATTRDEF.NAME";
				nameJoin[3] = "NAME";
				joins.add(nameJoin);
				// join with the enumeration literals on the value column and the project id
				nameJoin = new String[4];
				nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID";
				// use the original value column
				String column = dwProperty.getColumn();
				nameJoin[1] = column;
				nameJoin[2] = "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
				nameJoin[3] = "PROJECT_ID";
				joins.add(nameJoin);

				nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME";
				nameJoin[1] = "RICALM.REQUEST_ATTRDEF.DATATYPE";
				joins.add(nameJoin);
				// the literal name is shown instead of the stored value
				columnName = "RICALM.VW_RQST_ENUMERATION.LITERAL_NAME";
				// register this property as enumeration property
				String enumerationName = enumPropName;
				dwProperty.setIsEnumerationProperty(true);
				if (multiValEnumPropName != null) {
					dwProperty.setEnumPropertyKind(IMetaProperty.EnumPropertyKind.MULTI_VALUES);
					enumerationName = multiValEnumPropName;
				}
				enumValuesSql = "SELECT DISTINCT RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS id, RICALM.VW_RQST_ENUMERATION.LITERAL_NAME AS name,\n"+
				"RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS name1\nFROM RICALM.VW_RQST_ENUMERATION\n"+
				"WHERE RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME = '"+(enumerationName == null ? null : enumerationName.replace("'", "''"))+"'\n";
				// ProjectIdColumnHolder marks where DWEnumerationExtension finds the project
				// column, here the enumeration's PROJECT_ID.
				enumValuesSql = enumValuesSql + DWEnumerationExtension.ProjectIdColumnHolder + "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);

			}
			dwProperty.setJoins(joins);
			dwProperty.setIsCustomProperty(true);
			if (columnName != null) {
				dwProperty.setColumn(columnName);
			}
			if (enumValuesSql != null) {
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
			}
			list.add(dwProperty);
		}
		// All properties of this table are added to the base type in one call.
		baseDwMetaType.addProperties(list);
		
		return;
	}
	
	/**
	 * One custom attribute aggregated over the attribute-definition rows sharing its name: merged
	 * labels, datatypes, projects with their request types, enumeration flags and any conflict
	 * found.
	 */
	private static class CustomProperty {
		public String name;
		public String displayName;
		public Set<String> datatypes;
		/**
		 * Project ID mapped to the request type names that use the attribute there; handed to the
		 * generated properties as is.
		 */
		private Map<String,Set<String>> projectsIdsAndTypes;
		public boolean isEnum;
		public boolean isEnumList;
		public IMetaProperty.PropertyConflict conflict;
		
		public CustomProperty(String name) {
			datatypes = new HashSet<String>();
			projectsIdsAndTypes = new HashMap<String, Set<String>>();
			this.name = name;
			isEnum = false;
			isEnumList = false;
			conflict = null;
		}
		
		/**
		 * Creates the project's set on first use; later calls add to it, and repeated type names
		 * collapse.
		 */
		public void addProjectAndType(String projectId, String typeName) {
			Set<String> types = projectsIdsAndTypes.get(projectId);
			if(types == null) {
				types = new HashSet<String>();
			}
			types.add(typeName);
			projectsIdsAndTypes.put(projectId, types);
		}
		
		
	}
	
	/**
	 * Builds work item and work item history custom properties from the attribute-definition
	 * table. Returns 0 when the request or history type is missing, -1 when the definitions cannot
	 * be read or none exist so the caller falls back to scanning extension tables, and 1 after
	 * both types are done. A 0 from the history check comes after request properties were already
	 * added.
	 */
	private int handleCMExtensionProperties(DwMetaModel dwMetaModel, BaseRestService service) {
		DwMetaManager dwMetaManager = DwMetaManager.getInstance(dwMetaModel.getMetamodelType().getDataSource());
		D2rqClass requestTableClass = dwMetaManager.getMetaTypeUriToClassMap().get("RIDW.VW_REQUEST");
		if (requestTableClass == null)
			return 0;
		DwMetaType requestDwMetaType = requestTableClass.getDwMetaType();
	       if (requestDwMetaType == null)
				return 0;

		// Get the set of enumeration names:
		Set<String> enumerationNames = new HashSet<String>();
		{
			// First collects each datatype that names an enumeration in some project, so the rows
			// below can tell enumeration datatypes from plain ones.
			StringBuilder sql = new StringBuilder();
			if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
				sql.append("SELECT DISTINCT ATTR.DATATYPE")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT ATTR")
				.append("\nINNER JOIN RICALM.VW_RQST_ENUMERATION ENUM ON ENUM.PROJECT_ID = ATTR.PROJECT_ID AND ENUM.ENUMERATION_NAME = ATTR.DATATYPE");
			} else {
				sql.append("SELECT DISTINCT ATTR.DATATYPE")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT ATTR")
				.append("\nINNER JOIN RICALM.VW_RQST_ENUMERATION ENUM ON ENUM.PROJECT_ID = ATTR.PROJECT_ID AND ENUM.ENUMERATION_NAME = ATTR.DATATYPE AND ATTR.ISSOFTDELETED = 0");
			}
			QueryResultsWrapper queryResults = null;
			try {
				queryResults = runQuery("handleCMExtensionProperties.1", service, sql.toString(), requestDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, false);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
				return -1;
			}
			// A null result or a response error counts as failure; -1 lets the caller use the
			// extension-table scan instead.
			if (queryResults.hasNullResult() || queryResults.getErrorMessage() != null) {
				logger.warn("Error encountered while querying the data warehouse for custom attributes in the RQST_ATTRDEF table. This is likely because of a version mismatch between JTS, DCC, and Report Builder. For now, custom attributes will be found the old way.");
				return -1;			
			}
			Iterator<QueryResultsEntry> iterator = queryResults.getIterator();
			while (iterator.hasNext()) {
				QueryResultsEntry oneResult = iterator.next();
				enumerationNames.add(oneResult.get("datatype"));
			}
		}
		
		// Get all of the extension attributes defined from the RQST_ATTRDEF_EXT table:
		StringBuilder sql = new StringBuilder();
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
	        // Sorted by name then project, which the aggregation loop needs: all rows of one
	        // attribute must be consecutive.
	        sql.append("SELECT DISTINCT T.NAME AS name, T.LABEL as display_name, T.DATATYPE as datatype, ")
				.append("T.PROJECT_ID as project_id, T.REQUEST_TYPE_NAME as type_name")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT T").append("\nWHERE T.REQUEST_ATTRDEF_ID > -1")
				.append("\nORDER BY name, project_id");
		} else {
	        sql.append("SELECT DISTINCT T.NAME AS name, T.LABEL as display_name, T.DATATYPE as datatype, ")
				.append("T.PROJECT_ID as project_id, T.REQUEST_TYPE_NAME as type_name")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT T").append("\nWHERE T.REQUEST_ATTRDEF_ID > -1 AND T.ISSOFTDELETED = 0")
				.append("\nORDER BY name, project_id");
		}
		QueryResultsWrapper queryResults = null;
		try {
			queryResults = runQuery("handleCMExtensionProperties.2", service, sql.toString(), requestDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, false);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return -1;
		}
		Iterator<QueryResultsEntry> iterator = queryResults.getIterator();
		// An empty result also returns -1; hasNext does not consume a row, so the loop below still
		// sees the first one.
		if (!iterator.hasNext()) {
			logger.warn("There were no custom attributes found in the RQST_ATTRDEF table. This is likely because DCC is not at the latest version, the DCC jobs haven't been run yet, or the data source needs to be refreshed."
				+ " Try running the data collection jobs and then refreshing the data source. For now, custom attributes will be found the old way.");			
			return -1;
		}
		
		HashSet<CustomProperty> customProperties = new HashSet<CustomProperty>();
		CustomProperty currentProperty = null;
		String currentPropertyName = null;
		String currentDisplayName = null;
		String currentDatatype = null;
		Set<String> displayNames = new TreeSet<String>();
		Set<String> datatypes = new HashSet<String>();
		
		// Keep aggregating multiple rows which represent the same custom property into one "CustomProperty" instance:
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			String propertyName = oneResult.get("name");
			String displayName = oneResult.get("display_name");
			String datatype = oneResult.get("datatype");

			boolean isEnum = false;
			boolean isEnumList = false;
			// A datatype counts as enumeration only if the first query found it; names starting
			// enumerationList$ are list enumerations.
			if (datatype != null && enumerationNames.contains(datatype)) {
				isEnum = true;
				if (datatype.startsWith("enumerationList$"))
					isEnumList = true;
			}
			
			// A new name starts a new CustomProperty; its first row sets the label and datatype
			// that later rows are compared with.
			if (!propertyName.equals(currentPropertyName)) {				
				currentPropertyName = propertyName;
				currentDisplayName = displayName;
				currentDatatype = datatype;
				
				currentProperty = new CustomProperty(propertyName);
				displayNames.clear();
				datatypes.clear();

				if (displayName != null)
					displayNames.add(displayName);
				if (datatype != null && isEnum)
					datatypes.add(datatype);
				currentProperty.isEnum = isEnum;
				currentProperty.isEnumList = isEnumList;
				customProperties.add(currentProperty);
			} else {
				// Same datatype with another label records a name conflict and keeps both labels;
				// a different datatype is accepted only when both are enumerations of the same
				// list kind, and its datatype is then added so the literal query covers both;
				// anything else records a type conflict.
				if (currentDatatype.equals(datatype)) {
					if (!currentDisplayName.equals(displayName)) {
						displayNames.add(displayName);
						currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyNames;
						logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
							.append(currentProperty.name).append(" was defined with another name: ").append(displayName).toString());
					}
				} else if (!isEnum || !currentProperty.isEnum || currentProperty.isEnumList != isEnumList) {
					currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyTargets;
					logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
						.append(currentProperty.name).append(" was defined with another type: ").append(datatype).toString());
				} else {
					if (!currentDisplayName.equals(displayName)) {
						displayNames.add(displayName);
						currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyNames;
						logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
							.append(currentProperty.name).append(" was defined with another name: ").append(displayName).toString());
					}
					datatypes.add(datatype);
				}
			}
			{
				// Recomputed after each row: labels are joined in sorted order, so Size and Sizing
				// give "Size, Sizing"; enumerations take every collected datatype, other
				// attributes only the first row's.
				StringBuilder b = new StringBuilder();
				for (String n : displayNames) {
					if (b.length() > 0)
						b.append(", ");
					b.append(n);
				}
				currentProperty.displayName = b.toString();
				if (currentProperty.isEnum)
					currentProperty.datatypes.addAll(datatypes);
				else
					currentProperty.datatypes.add(currentDatatype);
			}
			// Every row adds its project and request type, whatever conflict it caused.
			currentProperty.addProjectAndType(oneResult.get("project_id"), oneResult.get("type_name"));
		}
		
		String dbVendor = requestDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		// Add a custom attribute property for "Rank":
		// Add it only for a non-Derby database:
		if (!"derby".equals(dbVendor)) {
			// Added without any definition row, so non-derby endpoints get the Rank attribute even
			// when no project defines it; smallString selects the small string extension table.
			String rankingAttributeName = "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ";
			currentProperty = new CustomProperty(rankingAttributeName);
			customProperties.add(currentProperty);
			currentProperty.displayName = "Rank";
			currentProperty.datatypes.add("smallString");
		}

		// Generate properties for the request type:
		List<IMetaProperty> list = createProperties(dwMetaModel, service, dwMetaManager, requestDwMetaType, customProperties,
				Rational_DWExtension.datatypeToExtensionTableMap, Rational_DWExtension.complexCustomAttrLinkTypes, 3);
		requestDwMetaType.addProperties(list);
		// Add links for complex custom attributes:
		createComplexCustomLinks(complexCustomAttrLinkTypes, dwMetaManager, requestDwMetaType, customProperties);
		
		// Generate properties for the request history type:
		D2rqClass requestHistoryTableClass = dwMetaManager.getMetaTypeUriToClassMap().get("RICALM.VW_RQST_HISTORY");
		// A missing history type returns 0 after the request type has been updated.
		if (requestHistoryTableClass == null)
			return 0;
		DwMetaType requestHistoryDwMetaType = requestHistoryTableClass.getDwMetaType();
	       if (requestHistoryDwMetaType == null)
				return 0;
		// nameId 4 is passed for the history extension tables, against 3 for the request ones.
		list = createProperties(dwMetaModel, service, dwMetaManager, requestHistoryDwMetaType, customProperties,
				Rational_DWExtension.datatypeToHistoryExtensionTableMap, Rational_DWExtension.complexCustomHistAttrLinkTypes, 4);
		requestHistoryDwMetaType.addProperties(list);
		// Add links for complex custom attributes:
		createComplexCustomLinks(complexCustomHistAttrLinkTypes, dwMetaManager, requestHistoryDwMetaType, customProperties);
		
		return 1;
	}
	
	/**
	 * Turns each CustomProperty into a DwMetaProperty on the base type, reading values from the
	 * extension table chosen by datatype. Enumerations show the literal name column and register a
	 * literal query; plain attributes get a value type from the table name. Attributes whose
	 * datatype, extension type or reference property cannot be resolved are logged and skipped.
	 */
	private List<IMetaProperty> createProperties(DwMetaModel dwMetaModel, BaseRestService service, DwMetaManager dwMetaManager, DwMetaType baseDwMetaType,
				Collection<CustomProperty> customProperties, Map<String, String> enumDatatypeToExtensionTable, Map<String, String[]> customLinkTypes, int nameId) {
		String dbVendor = baseDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		Iterator<CustomProperty> iterator = customProperties.iterator();
		while(iterator.hasNext()) {
			CustomProperty customProperty = iterator.next();
			{
				boolean isRankingSpecialProperty = customProperty.name.equals("com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ");
				
				// Skip the Ranking property on Derby endpoints:
				if (isRankingSpecialProperty && "derby".equals(dbVendor))
					continue;
	
				// Unlike addExtensionProperties, spaces are encoded as %20 here: My Attr becomes
				// .ext_My%20Attr.
				String extPropName = new StringBuilder(".ext_").append(cleanupPropId(customProperty.name, false)).toString();
				D2rqProperty d2rqProperty = dwMetaManager.createD2RqProperty();
				d2rqProperty.setPropertyUri(new StringBuilder().append(baseDwMetaType.getDbTableName()).append(extPropName).toString());
				String dataTypeExtTable = null;
				// Datatypes with neither an extension table nor a complex link entry are dropped,
				// and the filtered set replaces customProperty.datatypes, so the history pass and
				// createComplexCustomLinks later see only the kept ones.
				if (!customProperty.isEnum) {
					Set<String> datatypes = new HashSet<String>();
					for (String datatype : customProperty.datatypes) {
						// dataTypeExtTable ends as the table of the last datatype iterated; for a
						// complex link datatype such as workItem it is null, and those attributes
						// get their relationship from createComplexCustomLinks.
						dataTypeExtTable = enumDatatypeToExtensionTable.get(datatype);
						if (dataTypeExtTable == null || dataTypeExtTable.isEmpty()) {
							if (customLinkTypes.get(datatype) == null) {
								logger.warn(new StringBuilder("Ignoring custom attribute with unknown datatype: ").append(customProperty.name).append(", ").append(datatype).toString());
								continue;
							}
						}
						datatypes.add(datatype);
					}
					customProperty.datatypes.clear();
					customProperty.datatypes.addAll(datatypes);
					if (customProperty.datatypes.isEmpty()) {
						logger.warn(new StringBuilder("Ignoring custom attribute with no datatype: ").append(customProperty.name).toString());
						continue;
					}
				} else if (customProperty.isEnumList) {
					dataTypeExtTable = enumDatatypeToExtensionTable.get("ENUMERATION_LIST_TYPE");
				} else
					dataTypeExtTable = enumDatatypeToExtensionTable.get("ENUMERATION_TYPE");
				// The extension table must exist as a hidden type of this model, keyed by its
				// dotted name.
				DwMetaType extDwMetaType = dwMetaModel.getHiddenTypes().get(dataTypeExtTable);
				if (extDwMetaType == null) {
					logger.warn(new StringBuilder("Ignoring custom attribute with datatype with an unknown extension table: ").append(customProperty.name).append(", ").append(dataTypeExtTable).toString());
					continue;
				}
				DwMetaProperty[] refProp = new DwMetaProperty[1];
				DwMetaProperty[] valProp = new DwMetaProperty[1];
				extractRefAndValProperties(extDwMetaType, refProp, valProp, service, nameId);
				if (refProp[0] == null) {
					logger.warn(new StringBuilder("Ignoring custom attribute with no referential property: ").append(customProperty.name).toString());
					continue;
				}
				d2rqProperty.setJoins(refProp[0].getJoins());
				// With no value property the raw VAL column of the chosen table holds the value.
				if (valProp[0] == null)
					d2rqProperty.setColumn(new StringBuilder().append(dataTypeExtTable).append(".VAL").toString());
				String propertyUri = d2rqProperty.getPropertyUri();
				
				propertyUri = checkForExistingPropertyUri(baseDwMetaType, propertyUri, service);

				if (isRankingSpecialProperty) {
					String sqlExpression = new StringBuilder(" /*validate_off{*/ (CASE WHEN (")
							.append(dataTypeExtTable).append(".VAL IS NULL OR ")
							.append(dataTypeExtTable).append(".VAL = ' ')")
							.append(" THEN NULL ELSE (dense_rank() OVER ( ORDER BY CASE WHEN ")
							.append(dataTypeExtTable).append(".VAL = ' ' THEN NULL ELSE ")
							.append(dataTypeExtTable).append(".VAL END)) END) ")
							.append("/*}*/")
							.toString();
					d2rqProperty.setQueryExpression(sqlExpression);
				}
				
				DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType, new StringBuilder().append(baseDwMetaType.getOwner().getURI()).append(propertyUri).toString(), propertyUri, customProperty.displayName, d2rqProperty);
				dwProperty.setProjectsAndTypes(customProperty.projectsIdsAndTypes);
				if (customProperty.conflict != null) {
					dwProperty.setConflict(customProperty.conflict);
				}
				// stringList and tags register the new URI in multiValuedStringProperties with
				// "|", so updateMultivalueStringProperties must run after this pass for the
				// separator to reach the property.
				for (String datatype : customProperty.datatypes) {
					if (customMultiValuedStringTypes.contains(datatype)) {
						// Register the property as multi-valued, with its separator:
						multiValuedStringProperties.put(dwProperty.getURI(), "|");
					}
				}
				if (valProp[0] == null) {
					String propValueType = getExtPropValueType(dataTypeExtTable);
					dwProperty.setTypeURI(propValueType);
				} else
					dwProperty.copyReferenceProp(valProp[0]);
				// Additions go to a copy, leaving the join list taken from the reference property
				// as it was.
				List<String[]> joins = new ArrayList<String[]>(d2rqProperty.getJoins().size());
				for (String[] join : d2rqProperty.getJoins())
					joins.add(join);
				String[] nameJoin = new String[2];
				nameJoin[0] = new StringBuilder().append(dataTypeExtTable).append(".NAME").toString();
				nameJoin[1] = new StringBuilder("'").append(customProperty.name.replace("'", "''")).append("'").toString();
				joins.add(nameJoin);
	
				String columnName = null;
				String enumValuesSql = null;
				if (isRankingSpecialProperty) {
					dwProperty.setIsExcludedFromConditions(true);					
				} else if (customProperty.isEnum) {
					nameJoin = new String[4];
					nameJoin[0] = "RICALM.REQUEST_ATTRDEF.REQUEST_TYPE_ID";
					nameJoin[1] = new StringBuilder().append(dwProperty.getOwner().getName()).append(".REQUEST_TYPE_ID").toString();
					nameJoin[2] = "RICALM.REQUEST_ATTRDEF.NAME";
					nameJoin[3] = "NAME";
					joins.add(nameJoin);
					nameJoin = new String[4];
					nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID";
					columnName = dwProperty.getColumn();
					nameJoin[1] = columnName;
					nameJoin[2] = "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
					nameJoin[3] = "PROJECT_ID";
					joins.add(nameJoin);
					nameJoin = new String[2];
					nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME";
					nameJoin[1] = "RICALM.REQUEST_ATTRDEF.DATATYPE";
					joins.add(nameJoin);
	
					columnName = "RICALM.VW_RQST_ENUMERATION.LITERAL_NAME";
					dwProperty.setIsEnumerationProperty(true);
					if (customProperty.isEnumList)
						dwProperty.setEnumPropertyKind(IMetaProperty.EnumPropertyKind.MULTI_VALUES);
					
					StringBuilder datatypes = new StringBuilder();
					for (String datatype : customProperty.datatypes) {
						if (datatypes.length() > 0)
							datatypes.append(", ");
						// Each datatype is wrapped in single quotes, so datatypes a and b give IN
						// ('a', 'b').
						datatypes.append(new StringBuilder("'").append(datatype).append("'"));
					}
					enumValuesSql = new StringBuilder(
							"SELECT DISTINCT RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS id, RICALM.VW_RQST_ENUMERATION.LITERAL_NAME AS name,\n")
							.append(
							"RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS name1\n")
							.append(
							"FROM RICALM.VW_RQST_ENUMERATION\n")
							.append(
							"WHERE RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME IN (").append(datatypes).append(")\n").toString();
					enumValuesSql = new StringBuilder(enumValuesSql)
							.append(DWEnumerationExtension.ProjectIdColumnHolder).append("RICALM.VW_RQST_ENUMERATION.PROJECT_ID").toString();
					
					DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
				}
				dwProperty.setJoins(joins);
				dwProperty.setIsCustomProperty(true);
				if (columnName != null)
					dwProperty.setColumn(columnName);
				if (enumValuesSql != null) {
					DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
				} else {
					// A plain attribute whose column has a predefined query in
					// DWEnumerationExtension.queriesForEnumerations is registered with it and
					// flagged as enumeration.
					enumValuesSql = DWEnumerationExtension.queriesForEnumerations.get(dwProperty.getColumn());
					if (enumValuesSql != null) {
						DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql, dwProperty.getColumn());
						dwProperty.setIsEnumerationProperty(true);
					}
				}
				list.add(dwProperty);
			}
		}
		return list;
	}
	
	/**
	 * For each custom attribute with a datatype in the complex link map, creates a relationship
	 * from the base type through the extension table, using the first matching datatype; the
	 * relationship is flagged custom and carries the attribute's projects and request types.
	 */
	private void createComplexCustomLinks(Map<String,String[]> customLinkTypes, 
			DwMetaManager dwMetaManager,
			DwMetaType baseDwMetaType, Collection<CustomProperty> customProperties) {
		Iterator<CustomProperty> iterator = customProperties.iterator();
		while(iterator.hasNext()) {
			CustomProperty customProperty = iterator.next();
			
			String [] complexDef = null;
			
			for(String datatype : customProperty.datatypes) {
				complexDef = customLinkTypes.get(datatype);
				if(complexDef != null) {
					break;
				}
			}
			
			if(complexDef != null) {
				// Following populateLinkTypes' parameter order, this passes the parent ID column
				// as id column, the extension table as link table, NAME as link name column, the
				// target ID column (index 5) as source column and the value ID column (index 4) as
				// target column; the attribute ID is the link name.
				DwMetaProperty.LinkTypeInfo requestComplexLinkInfo = new DwMetaProperty.LinkTypeInfo(complexDef[3],
					complexDef [0],
					"NAME",
					complexDef[5],
					complexDef[4],
					customProperty.name,
					true,
					customProperty.displayName,
					null);
				
				DwMetaType targetDwMetaType = null;
				// Index 2 names the target table; without a class for it the relationship is
				// created with a null target type.
				D2rqClass targetTableClass = dwMetaManager.getMetaTypeUriToClassMap().get(complexDef[2]);
				if(targetTableClass != null) {
					targetDwMetaType = targetTableClass.getDwMetaType();
				}  
				IMetaProperty property = baseDwMetaType.createRelationship(requestComplexLinkInfo, targetDwMetaType,complexDef[5],true);
				property.setIsCustomProperty(true);
				property.setProjectsAndTypes(customProperty.projectsIdsAndTypes);	
				
			}
		}
	}
	
	
	
	/**
	 * Keeps the first enumeration name per attribute name; rows must arrive sorted by name, as
	 * both queries order by NAME, so repeats are skipped by comparing with the previous name, and
	 * a name met again after another one would overwrite.
	 */
	private void processEnumerationValues(Map<String, String> propertiesWithEnumerationId, 
			Iterator<QueryResultsEntry> iterator) {
		String currentPropName = null;
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			if(oneResult.get("name").equals(currentPropName)) {
				continue;
			}
			currentPropName = oneResult.get("name");
			propertiesWithEnumerationId.put(currentPropName, 
					oneResult.get("enumeration_name"));
		}
			
	}
	
	/**
	 * For db2z rows a row counts only if its value contains the pipe-wrapped external ID, so value
	 * |e1|e2| matches external ID e2. The first matching row per name wins; rows of a name after a
	 * miss keep being checked.
	 */
	private void processEnumerationValuesManually(Map<String, String> propertiesWithEnumerationId, 
			Iterator<QueryResultsEntry> iterator) {
		String currentPropName = null;
		boolean valMatch = false;
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			if(oneResult.get("name").equals(currentPropName) && valMatch == true) {
				continue;
			}
			currentPropName = oneResult.get("name");
			valMatch = false;
			String val = oneResult.get("val");
			String externalId = "|" + oneResult.get("external_id") + "|";
			if(val.indexOf(externalId) > -1) {
				valMatch = true;
				propertiesWithEnumerationId.put(currentPropName, 
						oneResult.get("enumeration_name"));
			}
		}		
	}

	/**
	 * This helper operation retrieves the appropriate value type for the supplied extended property data 
	 * table name.
	 * 
	 * @param extDBTableName  The name of the extended property table for which to retrieve the URI of a schema data type
	 * @return  A resolved URI representing a schema data type of an extended property
	 */
	private String getExtPropValueType(String extDBTableName) {
		
		// Integer and boolean tables map to integer, DATE_EXT and TIMESTAMP_EXT to dateTime,
		// _DECIMAL_EXT to decimal; every other suffix, such as LONG_EXT, falls to string.
		if (extDBTableName.endsWith("_INT_EXT") || extDBTableName.endsWith("BOOL_EXT"))  {
			return "http://www.w3.org/2001/XMLSchema#integer";
		} else if (extDBTableName.endsWith("TIMESTAMP_EXT") || extDBTableName.endsWith("DATE_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#dateTime";
		} else if (extDBTableName.endsWith("_DECIMAL_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#decimal";
		} else if (extDBTableName.endsWith("STRING_EXT") || extDBTableName.endsWith("STRING_M_EXT") 
				|| extDBTableName.endsWith("STRING_L_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#string";
		} else {
			return "http://www.w3.org/2001/XMLSchema#string";
		}

	}
	
	/**
	 * This method adds link types whose source and target are of the same type
	 * (work items, requirements and test plans).
	 * 
	 * @param metaModels
	 *            the map of all metamodels. It is keyed by the domain prefix.
	 */
	public static void addLinkToSameTypeProperties(Map<String, IMetaModel> metaModels, BaseRestService service,
			EndpointBean endpoint) {

		// Maps normalised type URIs to the link infos that become relationships on that type at
		// the end.
		Map<String, Set<DwMetaProperty.LinkTypeInfo>> metaTypeToLinkTypeMap = new HashMap<String, Set<DwMetaProperty.LinkTypeInfo>>();

		Map<String, LinkDesc> wiTrgLinkNames = new HashMap<String, LinkDesc>();
		Map<String, LinkDesc> wiSrcLinkNames = new HashMap<String, LinkDesc>();

		// Target link names for work items
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.copiedworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.blocksworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.duplicateworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.parentworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.resolvesworkitem", null);

		// Source link names for work items
		wiSrcLinkNames.putAll(wiTrgLinkNames);

		// Sources are the five shared names plus five that get no target-direction info.
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.trackedworkitem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.tracksworkitem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.cm.affectedByDefect", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.cm.affectsPlanItem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.relatedChangeManagement", null);

		Set<DwMetaProperty.LinkTypeInfo> wiLinkTypes = populateLinkTypes(wiSrcLinkNames, wiTrgLinkNames, "REQUEST_ID",
				"RIDW.VW_REQUEST_RELATIONAL_LINK", "NAME", "REQUEST1_ID", "REQUEST2_ID");

		// Bidirectional link names for work items
		wiSrcLinkNames = new HashMap<String, LinkDesc>();

		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.relatedworkitem", null);

		// relatedworkitem is added once, with an empty target map, and flagged bidirectional
		// instead of getting two directions.
		Set<DwMetaProperty.LinkTypeInfo> wiBiLinkTypes = populateLinkTypes(wiSrcLinkNames, new HashMap<String, LinkDesc>(),
				"REQUEST_ID", "RIDW.VW_REQUEST_RELATIONAL_LINK", "NAME", "REQUEST1_ID", "REQUEST2_ID");

		// The set holds one info, so next reaches it.
		wiBiLinkTypes.iterator().next().setBiDirectional(true);
		wiLinkTypes.addAll(wiBiLinkTypes);

		metaTypeToLinkTypeMap.put("CM/RIDW.VW_REQUEST", wiLinkTypes);
		
		// Bidirectional link names for requirements
		Map<String, LinkDesc> bidiReqLinkNames = new HashMap<String, LinkDesc>();

		// Source and target link names for requirements
		Map<String, LinkDesc> srcReqLinkNames = new HashMap<String, LinkDesc>();
		Map<String, LinkDesc> trgReqLinkNames = new HashMap<String, LinkDesc>();

		// An extra bidirectional info under the ALL_RELATED_LINK_TYPE name, with no name column,
		// is added next to the per-name infos of the request type.
		DwMetaProperty.LinkTypeInfo allRelatedLinkInfo = new DwMetaProperty.LinkTypeInfo(
				"REQUEST_ID",
				"RIDW.VW_REQUEST_RELATIONAL_LINK",
				null,
				"REQUEST1_ID",
				"REQUEST2_ID",
				DwMetaProperty.LinkTypeInfo.ALL_RELATED_LINK_TYPE,
				true,
				null,
				null
				);
		allRelatedLinkInfo.setBiDirectional(true);
		metaTypeToLinkTypeMap.get("CM/RIDW.VW_REQUEST").add(allRelatedLinkInfo);
		
		try {

			String sql = null;
			if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
				// Each row describes one requirement link name in one project, with its
				// predecessor and successor labels.
				sql = "SELECT T1.NAME, T1.PRED_REQUIREMENT_LINK_LABEL, T1.SUCC_REQUIREMENT_LINK_LABEL, T1.PROJECT_ID"
						+ " FROM RIDW.VW_REQUIREMENT_LINK_TYPE T1";
			} else {
				sql = "SELECT T1.NAME, T1.PRED_REQUIREMENT_LINK_LABEL, T1.SUCC_REQUIREMENT_LINK_LABEL, T1.PROJECT_ID"
						+ " FROM RIDW.VW_REQUIREMENT_LINK_TYPE T1 WHERE T1.ISSOFTDELETED = 0";
			}

			Iterator<QueryResultsEntry> iter = runQuery("addLinkToSameTypeProperties", service, sql.toString(), endpoint, QueryRunner.CachingType.DiskCaching, null, true)
					.getIterator();

			while (iter.hasNext()) {

				QueryResultsEntry entry = iter.next();
				String linkName = entry.get("name");
				// Ignore "Info not available", and link names which duplicate a
				// hardcoded property.
				if (linkName == null || "Info not available".equals(linkName) 
						|| "Decomposition".equals(linkName) 
						|| "Validated By".equals(linkName) || "Implemented By".equals(linkName)
						|| "Tracked By".equals(linkName) || "Affected By".equals(linkName)) {
					continue;
				}
				String predName = entry.get("pred_requirement_link_label");
				String succName = entry.get("succ_requirement_link_label");
				String projectId = entry.get("project_id");
				if (predName == null || succName == null) {
					continue;
				}

				// Equal labels on both ends make a bidirectional link; different labels give a
				// source entry under the predecessor label and a target entry under the successor
				// label, e.g. Parent Of and Child Of. Labels from several projects accumulate in
				// the LinkDesc, and each row appends its project ID.
				if (predName.equals(succName)) {
					LinkDesc bidiLink = bidiReqLinkNames.get(linkName);
					if (bidiLink == null) {
						bidiLink = new LinkDesc(predName, new ArrayList<String>());
					}
					bidiLink.addProjectId(projectId);
					bidiReqLinkNames.put(linkName, bidiLink);
				} else {

					LinkDesc srcLink = srcReqLinkNames.get(linkName);
					if (srcLink == null) {
						srcLink = new LinkDesc(predName, new ArrayList<String>());
					} else {
						srcLink.addName(predName);
					}
					srcLink.addProjectId(projectId);
					srcReqLinkNames.put(linkName, srcLink);
					
					LinkDesc trgLink = trgReqLinkNames.get(linkName);
					if (trgLink == null) {
						trgLink = new LinkDesc(succName, new ArrayList<String>());
					} else {
						trgLink.addName(succName);
					}
					trgLink.addProjectId(projectId);
					trgReqLinkNames.put(linkName, trgLink);
				}
			}
			
			// Iterates a copy so entries can be removed from trgReqLinkNames. A target entry is
			// dropped when the source map holds a key equal to its joined label whose own label is
			// that same text, e.g. a target labelled X goes if a link named X has source label X.
			Map<String, LinkDesc> traverseTargetEntries  = new HashMap<String, LinkDesc>();
			traverseTargetEntries.putAll(trgReqLinkNames);
			for (Map.Entry<String, LinkDesc> entry : traverseTargetEntries.entrySet()) {
				LinkDesc predLink = srcReqLinkNames.get(entry.getValue().getName());
				if (predLink != null && predLink.getName().equals(entry.getValue().getName())) {
					trgReqLinkNames.remove(entry.getKey());
				}
			}
			
		} catch (Exception e) {

			// A failed query only logs; the maps keep what was read, and the fixed links below are
			// still added.
			logger.error(e.getMessage(), e);

		}

		Set<DwMetaProperty.LinkTypeInfo> reqLinkTypes = populateLinkTypes(srcReqLinkNames, 
				trgReqLinkNames, "REQUIREMENT_ID", "RIDW.VW_REQUIREMENT_HIERARCHY", "LINK_TYPE", 
				"PRED_REQUIREMENT_ID", "SUCC_REQUIREMENT_ID");
		Set<DwMetaProperty.LinkTypeInfo> reqBidiLinkTypes = populateLinkTypes(bidiReqLinkNames, 
				new HashMap<String, LinkDesc>(), "REQUIREMENT_ID", "RIDW.VW_REQUIREMENT_HIERARCHY", 
				"LINK_TYPE", "PRED_REQUIREMENT_ID", "SUCC_REQUIREMENT_ID");

		for (DwMetaProperty.LinkTypeInfo info : reqBidiLinkTypes) {
			info.setBiDirectional(true);
		}
		reqLinkTypes.addAll(reqBidiLinkTypes);

		Map<String, LinkDesc> reqParentChildLinkNames = new HashMap<String, LinkDesc>();
		reqParentChildLinkNames.put("Decomposition", null);
		// Passing one map as both sources and targets gives Decomposition both directions through
		// the lookup table, with CREQUIREMENT_ID as the source column.
		Set<DwMetaProperty.LinkTypeInfo> reqLinkParentChildTypes = populateLinkTypes(
				reqParentChildLinkNames, 
				reqParentChildLinkNames, "REQUIREMENT_ID", "RIDW.VW_REQUIRE_REQUIRE_LOOKUP", null, "CREQUIREMENT_ID", "REQUIREMENT_ID");
		reqLinkTypes.addAll(reqLinkParentChildTypes);
		
		metaTypeToLinkTypeMap.put("RM/RIDW.VW_REQUIREMENT", reqLinkTypes);
		
		allRelatedLinkInfo = new DwMetaProperty.LinkTypeInfo(
				"REQUIREMENT_ID",
				"RIDW.VW_REQUIREMENT_HIERARCHY",
				null,
				"PRED_REQUIREMENT_ID",
				"SUCC_REQUIREMENT_ID",
				DwMetaProperty.LinkTypeInfo.ALL_RELATED_LINK_TYPE,
				true,
				null,
				null
				);

		allRelatedLinkInfo.setBiDirectional(true);
		metaTypeToLinkTypeMap.get("RM/RIDW.VW_REQUIREMENT").add(allRelatedLinkInfo);
		
		//Test plan
		Map<String, LinkDesc> testPlanChildLinkNames = new HashMap<String, LinkDesc>();
		testPlanChildLinkNames.put("Child", null);
		// Same pattern for test plans: Child gets both directions through the plan hierarchy
		// table.
		Set<DwMetaProperty.LinkTypeInfo> testPlanLinkParentChildTypes = populateLinkTypes(
				testPlanChildLinkNames, 
				testPlanChildLinkNames, "TESTPLAN_ID", "RIDW.VW_TESTPLAN_TESTPLAN_HIERARCHY", null, "PARENT_TESTPLAN_ID", "CHILD_TESTPLAN_ID");
		metaTypeToLinkTypeMap.put("QM/RIDW.VW_TESTPLAN", testPlanLinkParentChildTypes);

		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				// Types are matched by normalised URI; each listed info becomes a relationship on
				// the matching type, and unlisted types get none.
				Set<DwMetaProperty.LinkTypeInfo> linkTypeMap = metaTypeToLinkTypeMap.get(QueryBuilderConstants.fixOdsTableName(metaType.getURI()));
				if (linkTypeMap != null) {
					for (DwMetaProperty.LinkTypeInfo linkType : linkTypeMap) {
						((DwMetaType) metaType).createSameTypeRelationship(linkType);
					}
				} 

			}
		}
	}

	/**
	 * Creates both directions of each row of crossResourceLinkTypes. Types are found in the model
	 * named by the URI prefix, so CM/RIDW.VW_REQUEST is looked up in the CM/ model, and are cached
	 * in typeMap since many rows share types. A row whose source or target type cannot be found
	 * adds nothing.
	 */
	public static void addLinkToCrossResourceProperties(Map<String, IMetaModel> metaModels,
			BaseRestService service, EndpointBean endpoint) {

		
		Map<String, DwMetaType> typeMap = new HashMap<String, DwMetaType>();
		
		for (int i = 0; i < crossResourceLinkTypes.length; i++) {
			
			String[] link = crossResourceLinkTypes[i];
			
			DwMetaType sourceType = typeMap.get(link[2]);
			if (sourceType == null) {
				IMetaModel metaModel = metaModels.get(link[2].split("/")[0] + "/");
				if (metaModel != null) {
					// The cast relies on the model holding DwMetaType types.
					sourceType = (DwMetaType) metaModel.getTypeByURI(link[2]);
					if (sourceType != null) {
						typeMap.put(link[2], sourceType);
					}
				}
			}
			
			DwMetaType targetType = typeMap.get(link[3]);
			if (targetType == null) {
				IMetaModel metaModel = metaModels.get(link[3].split("/")[0] + "/");
				if (metaModel != null) {
					targetType = (DwMetaType) metaModel.getTypeByURI(link[3]);
					if (targetType != null) {
						typeMap.put(link[3], targetType);
					}
				}
			}
			
			createRelationship(link[0], link[1], sourceType, targetType, link[4], link[5]);
					
		}

		
	}

	/**
	 * Adds the link to the source type with the source flag true and the target ID column, and to
	 * the target type with the flag false and the source ID column; both read link names from
	 * LINK_TYPE in the link table.
	 */
	private static void createRelationship(String linkType, 
			String linkTableURI, 
			DwMetaType sourceType, 
			DwMetaType targetType, 
			String sourceIDProperty, 
			String targetIDProperty) {
		
		if (sourceType == null || targetType == null) {
			return;
		}
	
		sourceType.createRelationship(
				new DwMetaProperty.LinkTypeInfo(
						sourceIDProperty,
						linkTableURI,
						"LINK_TYPE",
						sourceIDProperty,
						targetIDProperty,
						linkType,
						true ,
						null,
						null
			),
			targetType,
			targetIDProperty);
		
		targetType.createRelationship(
				new DwMetaProperty.LinkTypeInfo(
						targetIDProperty,
						linkTableURI,
						"LINK_TYPE",
						sourceIDProperty,
						targetIDProperty,
						linkType,
						false,
						null,
						null
			),
			sourceType,
			sourceIDProperty);
		
	}

	/**
	 * Applies separators from multiValuedStringProperties to each type that has a listed URI; it
	 * needs the constructor and handleCMExtensionProperties to have run so the TAGS and custom
	 * list entries are present.
	 */
	public static void updateMultivalueStringProperties(BaseRestService service, Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				for (String propURI : multiValuedStringProperties.keySet()) {
					IMetaProperty prop = metaType.getProperty(propURI, service, false);
					if (prop != null) {
						prop.setMultiValueStringSeparator(multiValuedStringProperties.get(propURI));
					}
				}
			}
		}
	}

	/**
	 * Mirrors each listed reference property onto the type it refers to. Matches are collected
	 * first, grouped by referenced type, and created afterwards, so no type gains properties while
	 * the nested loops still walk the types and their property lists. Each new property copies the
	 * reference data, points back at the owner and records the original as its reversible
	 * property.
	 */
	public static void addInversePropertiesToBothEnds(Map<String, IMetaModel> metaModels) {
		Map<IMetaType, List<IMetaProperty>> newPropertiesForDomain = new HashMap<IMetaType, List<IMetaProperty>>();
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				for (IMetaProperty metaProp : metaType.getAllProperties(null, true)) {
					if (!metaProp.isAttribute() && inverseRelationshipProperties.contains(metaProp.getURI())) {
						IMetaType refType = metaProp.getType();
						List<IMetaProperty> properties = newPropertiesForDomain.get(refType);
						if (properties == null) {
							properties = new ArrayList<IMetaProperty>();
							newPropertiesForDomain.put(refType, properties);
						}
						properties.add(metaProp);
					}
				}
			}
		}
		for (IMetaType metaType : newPropertiesForDomain.keySet()) {
			for (IMetaProperty metaProperty : newPropertiesForDomain.get(metaType)) {
				DwMetaProperty newProp = (DwMetaProperty) ((DwMetaType) metaType).createProperty(metaProperty, null);
				newProp.copyReferenceProp((DwMetaProperty) metaProperty);
				newProp.setTypeURI(metaProperty.getOwner().getURI());
				newProp.setReferencedType((IMetaType) metaProperty.getOwner());
				newProp.setReversibleProperty(metaProperty);
			}
		}
	}

	/**
	 * Same mirroring as addInversePropertiesToBothEnds for one URI on one type; each non-attribute
	 * property with that URI is mirrored at once.
	 */
	public static void addInversePropertyToBothEnds(IMetaType metaType, String propertyUri) {
		Collection<IMetaProperty> metaProps = metaType.getAllProperties(null, true);
		for (IMetaProperty metaProp : metaProps) {
			if (metaProp.isAttribute()) {
				continue;
			}
			if (propertyUri.equals(metaProp.getURI())) {
				IMetaType refType = metaProp.getType();
				DwMetaProperty newProp = (DwMetaProperty)((DwMetaType)refType).createProperty(metaProp, null);
				newProp.copyReferenceProp((DwMetaProperty) metaProp);
				newProp.setTypeURI(metaProp.getOwner().getURI());
				newProp.setReferencedType((IMetaType)metaProp.getOwner());
				newProp.setReversibleProperty(metaProp);
			}
		}

	}

	/**
	 * Creates a second property under the mapped URI for each listed original on the type, copying
	 * its reference data; the original remains.
	 */
	public static void addRenamedProperties(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				Map<String, String> propMap = renamedProperties.get(QueryBuilderConstants.fixOdsTableName(metaType.getURI()));
				if (propMap == null)
					continue;
				Collection<IMetaProperty> metaProps = metaType.getAllProperties(null, true);
				for (IMetaProperty metaProp : metaProps) {
					if (propMap.get(metaProp.getURI()) != null) {
						DwMetaProperty newProp = (DwMetaProperty)((DwMetaType)metaType).createProperty(metaProp, propMap.get(metaProp.getURI()));
						newProp.copyReferenceProp((DwMetaProperty) metaProp);
					}
				}
			}
		}
	}

	/**
	 * For each __link property, finds the table at the far end of its joins and adds a property on
	 * the type of that name pointing back at the owner; as in the inverse pass, creation waits
	 * until all types are scanned.
	 */
	public static void addManyToManyPropertiesToBothEnds(Map<String, IMetaModel> metaModels) {
		Map<IMetaType, List<IMetaProperty>> newPropertiesForDomain = new HashMap<IMetaType, List<IMetaProperty>>();
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				String domainTableName = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
				domainTableName = domainTableName.substring(domainTableName.indexOf("/")+1);
				for (IMetaProperty metaProp : metaType.getAllProperties(null)) {
					if (metaProp.isAttribute() || metaProp.getName() == null || !metaProp.getName().endsWith("__link")) {
						continue;
					}
					String otherTableName = null;
					// The first join where neither side is the owner table gives the other table,
					// taking the side without _LOOKUP: for RIDW.VW_X_LOOKUP.CAT_ID =
					// RIDW.VW_CAT.CAT_ID it is RIDW.VW_CAT. Join columns must contain the dot
					// constant, or substring throws.
					for (int i=0; i < metaProp.getJoins().size() && otherTableName == null; i++) {
						String[] joins = metaProp.getJoins().get(i);
						String joinTable1 = joins[0].substring(0, joins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
						String joinTable2 = joins[1].substring(0, joins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
						if (!joinTable1.equals(domainTableName) && !joinTable2.equals(domainTableName)) {
							if (joinTable1.indexOf("_LOOKUP") > -1) {
								otherTableName = joinTable2;
							} else {
								otherTableName = joinTable1;
							}
						}
					}
					if (otherTableName != null) {
						boolean found = false;
						// The first type in any model whose name equals that table receives the
						// property; later matches are not searched.
						for (IMetaModel otherModel : metaModels.values()) {
							for (IMetaType otherType : otherModel.getTypes()) {
								if (otherType.getName().equals(otherTableName)) {	
									List<IMetaProperty> properties = newPropertiesForDomain.get(otherType);
									if (properties == null) {
										properties = new ArrayList<IMetaProperty>();
										newPropertiesForDomain.put(otherType,  properties);
									}
									properties.add(metaProp);
									found = true;
									break;
								}
							}
							if (found)
								break;
						}			
					}
				}
			}
		}
		for (IMetaType metaType : newPropertiesForDomain.keySet()) {
			for (IMetaProperty metaProperty : newPropertiesForDomain.get(metaType)) {
				IMetaProperty newProp = ((DwMetaType)metaType).createProperty(metaProperty, null);
				((DwMetaProperty) newProp).copyReferenceProp((DwMetaProperty) metaProperty);
				newProp.setTypeURI(metaProperty.getOwner().getURI());
				((DwMetaProperty) newProp).setReferencedType((IMetaType)metaProperty.getOwner());
			}

		}

	}

	/**
	 * Finds properties whose values should be offered as a list and registers a literal query on
	 * the property that shows the names. Attributes qualify when listed in
	 * attributesAsEnumerations or when their d2rq property carries an enumeration SQL expression;
	 * references need a __ref URI and either a target listed in referencesAsEnumerations or such
	 * an expression.
	 */
	private static void processReferencesAndAttributesAsEnumerations(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				for (IMetaProperty prop : metaType.getProperties(null)) {   
					IMetaType refClass;
					String key = null;
					String sqlQuery = null;
					boolean isAttributeRef = false;
					// Every property must be a DwMetaProperty, as the cast is unchecked.
					D2rqProperty d2rqProperty = ((DwMetaProperty)prop).getD2rqProperty();
					sqlQuery = d2rqProperty == null ? null : d2rqProperty.getEnumerationSqlExpression();
					if (prop.isAttribute()) {
						if (attributesAsEnumerations.containsKey(prop.getURI())) {
							key = attributesAsEnumerations.get(prop.getURI());
							isAttributeRef = true;
						} else if (sqlQuery != null) {
							isAttributeRef = true;
						} else {
							continue;
						}
					}

					// When the property refers to a class with a meta type, that type's name
					// becomes the key, replacing any attribute key.
					if (d2rqProperty != null && d2rqProperty.getRefersToClass() != null && d2rqProperty.getRefersToClass().getDwMetaType() != null){
						refClass = d2rqProperty.getRefersToClass().getDwMetaType();
						key = refClass.getName();
					} 
					if (!prop.getURI().endsWith("__ref") && !isAttributeRef) {
						continue;
					}
					if ((referencesAsEnumerations.containsKey(key) || isAttributeRef) 
							|| (sqlQuery != null)){ 
						// The name property is the attribute itself; for a reference it is the
						// d2rq related name property, else the referencePropToNameProp entry, else
						// the first attribute whose URI contains the listed name column.
						IMetaProperty nameProp = null;
						if (isAttributeRef) {
							nameProp = prop;
						} else {
							String relatedNameProperty = d2rqProperty == null ? null : d2rqProperty.getRelatedNameProperty();
							if (relatedNameProperty != null){
								nameProp = metaType.getProperty(relatedNameProperty, null);
							} else {
								if (!referencePropToNameProp.containsKey(prop.getURI())){
									for (IMetaProperty p: metaType.getProperties(null)){
										if (p.isAttribute()){
											String propURI = p.getURI();
											if (propURI != null && propURI.contains(referencesAsEnumerations.get(key))){
												nameProp = p;
												break;
											}
										}
									}
								} else {
									String nameURI = referencePropToNameProp.get(prop.getURI());
									nameProp = metaType.getProperty(nameURI, null);
								}
							}
						}
						if (nameProp != null){
							nameProp.setIsEnumerationProperty(true);
							// Looked up by property name; a hit swaps the key of the predefined
							// query.
							if (alternativeKeyProperties.get(prop.getName()) != null) {
								key = alternativeKeyProperties.get(prop.getName());
							}
							// Without its own SQL expression the predefined query under the key is
							// used; with one, that expression is used with no key.
							if (sqlQuery == null) {
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(nameProp, DWEnumerationExtension.queriesForEnumerations.get(key), key);
							} else {
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(nameProp, sqlQuery, null);
							}
							// Category names filter by full name and are shown as a hierarchy; for
							// references, the reference becomes the name's id equivalent, and
							// iteration and team names get a two-level tree filter on their parent
							// ID column.
							if (nameProp.getName().endsWith(".REQUEST_CATEGORY_NAME")) {
								nameProp.setFilterByFQN(true);
								nameProp.setIsHierarchicalProperty(true);
							} else if (!isAttributeRef) {
								nameProp.setIdEquivalentProperty(prop);
								if (nameProp.getName().endsWith(".ITERATION_NAME")) {
									nameProp.setTreeFilterByTwoLevels("PARENT_ITERATION_ID");
								} else if (nameProp.getName().endsWith(".TEAM_NAME")) {
									nameProp.setTreeFilterByTwoLevels("PARENT_TEAM_ID");								
								}
							}
							if (((DwMetaProperty)prop).getColumn() == null || ((DwMetaProperty)prop).getColumn().isEmpty()) {
								// Derives the id column from the URI: for a normalised type URI
								// CM/RIDW.VW_REQUEST, model CM/ and property
								// CM/RIDW_VW_REQUEST_RELEASE_ID__ref, it takes RIDW.VW_REQUEST,
								// the dot constant and RELEASE_ID.
								int refIndex = prop.getURI().indexOf("__ref");
								if (refIndex != -1) {
									String typeUri = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
									String idUri = typeUri.substring(metaType.getMetaModel().getURI().length()) + QueryBuilderConstants.dot + prop.getURI().substring(typeUri.length()+1, refIndex);
									((DwMetaProperty)prop).setColumn(idUri);
								}
							}
						}

					}
				}
			}
		}

	}

	/**
	 * For each type listed in relationshipsAsEnumerations, each listed link URI found on the type
	 * is marked as a relationship shown as an attribute and gets the predefined query keyed by the
	 * property name; URIs not found are ignored.
	 */
	private static void processRelationshipsAsEnumerations(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				String typeUri = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
				if (relationshipsAsEnumerations.containsKey(typeUri)){
					String[] properties = relationshipsAsEnumerations.get(typeUri);
					for (String propertyStr: properties){
						for (IMetaProperty prop : metaType.getProperties(null)) {   
							String propURI = prop.getURI();
							if (propURI.equals(propertyStr)){
								((DwMetaProperty)prop).setIsRelationshipAsAttribute(true);									
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(prop, DWEnumerationExtension.queriesForEnumerations.get(prop.getName()), prop.getName());									
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Adds one custom property per test category term used by items of the given table, backed by
	 * the lookup table and RIDW.VW_TEST_CATEGORY, with the term's values as literals.
	 * baseColumnName1 is the lookup table's column and baseColumnName2 the base table's column
	 * throughout. A failed query logs and leaves the map empty, so no columns are added.
	 */
	private void handleRQMTestCategoryProperties(DwMetaModel dwMetaModel, String baseRqmTable, String baseColumnName1, String baseColumnName2,
			String lookupTable, IMetaType testCategoryMetaType, BaseRestService service) {
		StringBuilder sql = new StringBuilder();
		// When soft-deleted records are visible no ISSOFTDELETED filter applies; otherwise
		// soft-deleted categories are left out.
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
			sql.append("SELECT DISTINCT A.TERM, C.PROJECT_ID\n")
			.append("FROM RIDW.VW_TEST_CATEGORY A\n")
			.append("INNER JOIN ").append(lookupTable).append(" B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n")
			.append("INNER JOIN ").append(baseRqmTable).append(" C ON B.").append(baseColumnName1)
			.append("= C.").append(baseColumnName2).append("\n")
			.append("ORDER BY A.TERM\n");

		} else {
			sql.append("SELECT DISTINCT A.TERM, C.PROJECT_ID\n")
			.append("FROM RIDW.VW_TEST_CATEGORY A\n")
			.append("INNER JOIN ").append(lookupTable).append(" B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n")
			.append("INNER JOIN ").append(baseRqmTable).append(" C ON B.").append(baseColumnName1)
			.append("= C.").append(baseColumnName2).append("\n")
			.append("WHERE A.ISSOFTDELETED=0").append("\n")
			.append("ORDER BY A.TERM\n");

		}
		QueryResultsEntry oneResult;
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>(); 
		try {
			Iterator<QueryResultsEntry> results = runQuery("handleRQMTestCategoryProperties", service, sql.toString(), dwMetaModel.getMetamodelType().getDataSource(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
			while (results.hasNext()) {
				oneResult = results.next();
				String propertyId = oneResult.get("term");
				// Rows without a term are skipped; sorting by term lets consecutive rows form one
				// list, and null project IDs are not added.
				if (propertyId == null) {
					continue;
				}
				if (!propertyId.equals(currentPropertyId)) {
					currentPropertyId = propertyId;
					currentProjectList = new ArrayList<String>();
					propertiesWithProjectList.put(currentPropertyId, currentProjectList);
				}
				String projectId = oneResult.get("project_id");
				if (projectId != null) {
					currentProjectList.add(projectId);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// A view that the mapping leaves out gets no category columns.
		DwMetaType baseDwMetaType = (DwMetaType)dwMetaModel.getTypeByName(baseRqmTable);
		if (baseDwMetaType == null) {
			return;
		}
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		for (String propertyId : propertiesWithProjectList.keySet()) {
			// Terms are encoded with spaces as underscores, so term Test Phase gives
			// RIDW.VW_TESTCASE.catTest_Phase.
			String propertyUri = baseRqmTable + ".cat" + cleanupPropId(propertyId, true);
			final DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType, baseDwMetaType.getOwner().getURI() + propertyUri, propertyUri, propertyId);
			dwProperty.addDisplayName(null, propertyId);
			dwProperty.addProjects(propertiesWithProjectList.get(propertyId));
			dwProperty.setReferencedType(testCategoryMetaType);
			dwProperty.setTypeURI("UTILITIES_QM/RIDW.VW_TEST_CATEGORY");
			dwProperty.setColumn("RIDW.VW_TEST_CATEGORY.VALUE");
			dwProperty.setIsCustomProperty(true);
			dwProperty.setIsRelationshipAsAttribute(true);
			// The first two joins link category to lookup and lookup to base row, the two-element
			// literal entry limits rows to this term, and the one-element entry carries a raw SQL
			// condition.
			List<String[]> joins = new ArrayList<String[]>(2);
			String[] join = new String[2];
			join[0] = "RIDW.VW_TEST_CATEGORY.TEST_CATEGORY_ID";
			join[1] = lookupTable + ".TEST_CATEGORY_ID";
			joins.add(join);
			join = new String[2];
			join[0] = baseRqmTable + "." + baseColumnName2;
			join[1] = lookupTable + "." + baseColumnName1;
			joins.add(join);
			join = new String[2];
			join[0] = "RIDW.VW_TEST_CATEGORY.TERM";
			join[1] = "'" + propertyId.replace("'", "''") + "'";
			joins.add(join);
			join = new String[1];
			// matches rows with this term, or rows that have no category with this term at all
			join[0] = "RIDW.VW_TEST_CATEGORY.TERM = '" + propertyId.replace("'", "''") + "' OR\n" +
					"    (SELECT count(*) FROM " + lookupTable + " LT\n" +
					"     INNER JOIN RIDW.VW_TEST_CATEGORY T ON T.TEST_CATEGORY_ID = LT.TEST_CATEGORY_ID AND T.TERM = '" + propertyId.replace("'", "''") + "'\n" +
					"     WHERE LT." + baseColumnName1 + " = " + baseRqmTable + "." + baseColumnName2 + ") = 0";
			joins.add(join);
			dwProperty.setJoins(joins);
			list.add(dwProperty);	

			// Literal query: distinct values of this term among categories used by the base table,
			// with value as both name and id and C.PROJECT_ID as the project column.
			String enumValuesSql = "SELECT DISTINCT A.VALUE AS NAME, A.VALUE AS ID\n" +
					"FROM RIDW.VW_TEST_CATEGORY A\n" +
					"INNER JOIN " + lookupTable + " B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID AND A.TERM='" + propertyId.replace("'", "''") + "'\n" +
					"INNER JOIN " + baseRqmTable + " C ON B." + baseColumnName1 + " = C." + baseColumnName2 + "\n";
			enumValuesSql += DWEnumerationExtension.ProjectIdColumnHolder;
			enumValuesSql += "C.PROJECT_ID";
			DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
		}
		baseDwMetaType.addProperties(list);
	}

	/**
	 * Will process the Custom RM requirement attributes and create their
	 * counterparts in the RM meta model
	 */
	private void handleRMCustomProperties(DwMetaModel dwMetaModel,
			BaseRestService service) {

		// Project lists per attribute name; reused and cleared for each extension table in the
		// second pass.
		Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>();
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		StringBuilder sql = new StringBuilder();

		// Get the Attribute Definition list
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
			// First pass reads requirement attribute definitions marked as enumerations, sorted by
			// name and project so consecutive rows form one list.
			sql.append("SELECT DISTINCT T.NAME AS name, T.PROJECT_ID AS project_id\n") //$NON-NLS-1$
					.append("FROM RICALM.VW_RQRMENT_ATTRDEF T\n") //$NON-NLS-1$
					.append("WHERE T.IS_ENUMERATION = 1\n") //$NON-NLS-1$
					.append("ORDER BY name, project_id"); //$NON-NLS-1$
		} else {
			sql.append("SELECT DISTINCT T.NAME AS name, T.PROJECT_ID AS project_id\n") //$NON-NLS-1$
					.append("FROM RICALM.VW_RQRMENT_ATTRDEF T\n") //$NON-NLS-1$
					.append("WHERE T.IS_ENUMERATION = 1 AND T.ISSOFTDELETED = 0\n") //$NON-NLS-1$
					.append("ORDER BY name, project_id"); //$NON-NLS-1$
		}

		try {

			Iterator<QueryResultsEntry> results = runQuery(
					"handleRMCustomProperties.1", service, //$NON-NLS-1$
					sql.toString(), dwMetaModel.getMetamodelType()
							.getDataSource(), QueryRunner.CachingType.DiskCaching,
					null, true).getIterator();

			while (results.hasNext()) {
				QueryResultsEntry oneResult = results.next();
				String propertyId = oneResult.get("name"); //$NON-NLS-1$
				if (!propertyId.equals(currentPropertyId)) {
					currentPropertyId = propertyId;
					currentProjectList = new ArrayList<String>();
					propertiesWithProjectList.put(currentPropertyId,
							currentProjectList);
				}
				currentProjectList.add(oneResult.get("project_id")); //$NON-NLS-1$
			}

			DwMetaType baseDwMetaType = (DwMetaType) dwMetaModel
					.getTypeByName("RIDW.VW_REQUIREMENT"); //$NON-NLS-1$
			// The enumeration type belongs to UTILITIES_RM/ of the same data source.
			DwMetaModel rmUtilMetaModel = (DwMetaModel) MetaModelManager
					.getInstance().getMetaModel(
							dwMetaModel.getMetamodelType().getDataSource(),
							"UTILITIES_RM/"); //$NON-NLS-1$
			DwMetaType enumDwMetaType = (DwMetaType) rmUtilMetaModel
					.getTypeByName("RICALM.VW_RQRMENT_ENUMERATION"); //$NON-NLS-1$

			List<IMetaProperty> list = new ArrayList<IMetaProperty>();

			for (String propId : propertiesWithProjectList.keySet()) {

				/*
				 * Hide the existing requirement property that duplicates this
				 * custom property
				 */
				if (requirementMixedCustomProps.contains(propId
						.toUpperCase(Locale.ENGLISH).replace(" ", "_"))) { //$NON-NLS-1$ //$NON-NLS-2$
					// With model URI RM/, a custom attribute named Platform hides the built-in
					// RM/RIDW.VW_REQUIREMENT.PLATFORM column.
					String duplicatePropUri = baseDwMetaType.getMetaModel()
							.getURI()
							+ "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
							+ propId.toUpperCase(Locale.ENGLISH).replace(" ",
									"_"); //$NON-NLS-1$ //$NON-NLS-2$
					IMetaProperty duplicateProp = baseDwMetaType.getProperty(
							duplicatePropUri, null);
					if (duplicateProp != null) {
						baseDwMetaType.hideProperty(duplicatePropUri);
					}
				}

				// Enumeration properties use this URI as built, without
				// checkForExistingPropertyUri, unlike the plain ones below.
				String propertyUri = "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
						+ "ext_" + cleanupPropId(propId, true); //$NON-NLS-1$

				DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType,
						baseDwMetaType.getOwner().getURI() + propertyUri,
						propertyUri, propId);
				dwProperty.addDisplayName(null, propId);
				dwProperty.addProjects(propertiesWithProjectList.get(propId));
				dwProperty.setReferencedType(enumDwMetaType);
				dwProperty.setTypeURI("UTILITIES_RM/RICALM.VW_RQRMENT_ENUMERATION"); //$NON-NLS-1$
				dwProperty.setColumn("RICALM.VW_RQRMENT_ENUMERATION.LITERAL_NAME"); //$NON-NLS-1$
				dwProperty.setIsCustomProperty(true);
				// Literal rows are matched to the requirement by REQUIREMENT_ID and to this
				// attribute by NAME; the shown value is LITERAL_NAME.
				List<String[]> joins = new ArrayList<String[]>(2);
				String[] nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQRMENT_ENUMERATION.REQUIREMENT_ID"; //$NON-NLS-1$
				nameJoin[1] = "RIDW.VW_REQUIREMENT.REQUIREMENT_ID"; //$NON-NLS-1$
				joins.add(nameJoin);
				nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQRMENT_ENUMERATION.NAME"; //$NON-NLS-1$
				nameJoin[1] = "'" + propId.replace("'", "''") + "'";
				joins.add(nameJoin);
				dwProperty.setJoins(joins);
				dwProperty.setIsEnumerationProperty(true);

				// Add the enumeration of literal names

				String enumValuesSql = "SELECT DISTINCT " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION.LITERAL_NAME" //$NON-NLS-1$
						+ " AS name\n" //$NON-NLS-1$
						+ "FROM " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ "\nWHERE " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ ".NAME = '" + propId.replace("'", "''") + "'\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				enumValuesSql += DWEnumerationExtension.ProjectIdColumnHolder
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ ".PROJECT_ID"; //$NON-NLS-1$
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty,
						enumValuesSql);
				list.add(dwProperty);
			}

			baseDwMetaType.addProperties(list);
			list.clear();

			for (DwMetaType complexCtype : rmUtilMetaModel.getHiddenTypes()
					.values()) {

				// History extension types, whose names contain HIS_, are skipped; of the rest only
				// names containing _EXT are read.
				if (complexCtype.getName().contains("HIS_")) {
					continue;

				}

				if (complexCtype.getName().contains("_EXT")) {
					String extTableName = complexCtype.getName();
					sql.delete(0, sql.length());
					if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
						// Second pass per extension table: names defined as non-enumeration
						// attributes and used by requirements of the defining project.
						sql.append("SELECT DISTINCT T1.NAME, T3.PROJECT_ID\n") //$NON-NLS-1$
								.append("FROM ")//$NON-NLS-1$
								.append(extTableName)
								.append(" T1\n")//$NON-NLS-1$
								.append("INNER JOIN RICALM.VW_RQRMENT_ATTRDEF T2 ON T1.NAME = T2.NAME AND T2.IS_ENUMERATION = 0\n")//$NON-NLS-1$
								.append("INNER JOIN RIDW.VW_REQUIREMENT T3 ON T1.REQUIREMENT_ID = T3.REQUIREMENT_ID AND T2.PROJECT_ID = T3.PROJECT_ID\n")//$NON-NLS-1$
								.append("ORDER BY T1.NAME, T3.PROJECT_ID");//$NON-NLS-1$
					} else {
						sql.append("SELECT DISTINCT T1.NAME, T3.PROJECT_ID\n") //$NON-NLS-1$
								.append("FROM ")//$NON-NLS-1$
								.append(extTableName)
								.append(" T1\n")//$NON-NLS-1$
								.append("INNER JOIN RICALM.VW_RQRMENT_ATTRDEF T2 ON T1.NAME = T2.NAME AND T2.IS_ENUMERATION = 0 AND T2.ISSOFTDELETED = 0\n")//$NON-NLS-1$
								.append("INNER JOIN RIDW.VW_REQUIREMENT T3 ON T1.REQUIREMENT_ID = T3.REQUIREMENT_ID AND T2.PROJECT_ID = T3.PROJECT_ID\n")//$NON-NLS-1$
								.append("ORDER BY T1.NAME, T3.PROJECT_ID");//$NON-NLS-1$
					}

					// Get list of non enumeration attributes
					propertiesWithProjectList.clear();
					// Grouping state is reset per table so names from the previous table do not
					// carry over.
					currentPropertyId = null;
					currentProjectList = null;

					results = runQuery("handleRMCustomProperties.2", service, //$NON-NLS-1$
							sql.toString(), dwMetaModel.getMetamodelType()
									.getDataSource(),
							QueryRunner.CachingType.DiskCaching, null, true)
							.getIterator();

					while (results.hasNext()) {
						QueryResultsEntry oneResult = results.next();
						String propertyId = oneResult.get("name"); //$NON-NLS-1$
						if (!propertyId.equals(currentPropertyId)) {
							currentPropertyId = propertyId;
							currentProjectList = new ArrayList<String>();
							propertiesWithProjectList.put(currentPropertyId,
									currentProjectList);
						}
						currentProjectList.add(oneResult.get("project_id")); //$NON-NLS-1$
					}

					for (String propId : propertiesWithProjectList.keySet()) {

						// Check the metamodel for existing property IDs and change to prevent
						// overwriting duplicates
						String propertyUri = "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
								+ "ext_" + cleanupPropId(propId, true); //$NON-NLS-1$

						// A clash with an existing property, such as one of the same name from
						// another extension table, gets a numeric suffix.
						propertyUri = checkForExistingPropertyUri(
								baseDwMetaType, propertyUri, service);

						DwMetaProperty dwProperty = new DwMetaProperty(
								baseDwMetaType, baseDwMetaType.getOwner()
										.getURI() + propertyUri, propertyUri,
								propId);
						dwProperty.addDisplayName(null, propId);
						dwProperty.addProjects(propertiesWithProjectList
								.get(propId));
						dwProperty.setTypeURI(getExtPropValueType(extTableName));
						dwProperty.setColumn(extTableName + ".VAL"); //$NON-NLS-1$

						dwProperty.setIsCustomProperty(true);
						List<String[]> joins = new ArrayList<String[]>(2);
						String[] nameJoin = new String[2];
						nameJoin[0] = extTableName + ".REQUIREMENT_ID"; //$NON-NLS-1$
						nameJoin[1] = "RIDW.VW_REQUIREMENT.REQUIREMENT_ID"; //$NON-NLS-1$
						joins.add(nameJoin);
						nameJoin = new String[2];
						nameJoin[0] = extTableName + ".NAME"; //$NON-NLS-1$
						nameJoin[1] = "'" + propId.replace("'", "''") + "'";
						joins.add(nameJoin);
						dwProperty.setJoins(joins);

						list.add(dwProperty);
					}
				}
			}
			// Plain properties from all extension tables are added together after the loop.
			baseDwMetaType.addProperties(list);

		} catch (Exception e) {
			// Any failure, including a missing base or utilities type, ends the method after
			// logging; properties already added stay.
			logger.error(e.getMessage(), e);
			return;
		}
	}

	/**
	 * Check the metamodel for existing property IDs and change it to prevent
	 * overwriting duplicates
	 */
	private String checkForExistingPropertyUri(DwMetaType baseDwMetaType,
			String propertyUri, BaseRestService service) {
		// Lookup swaps the type name in the URI for the type URI; while a property exists, the
		// suffix counts up from the original, giving ext_a1, then ext_a2, and so on.
		IMetaProperty existingProperty = null;
		int propertyIncrement = 1;
		String origPropertyUri = propertyUri;
		do {

			existingProperty = baseDwMetaType.getProperty(
					propertyUri.replace(baseDwMetaType.getName(),
							baseDwMetaType.getURI()), service);
			if (existingProperty != null) {
				propertyUri = origPropertyUri + propertyIncrement++;
			}
		} while (existingProperty != null);
		return propertyUri;
	}

	/**
	 * Within every non-metrics type, flags each pair of properties that share a trimmed display
	 * name, have different URIs and both have projects; each pair is compared once, so the work
	 * grows with the square of the property count. Properties must be MetaProperty instances for
	 * the unchecked cast.
	 */
	public static void detectPropertyConflicts(
			Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			if (metaModel.getURI().indexOf("METRICS") < 0) { //$NON-NLS-1$
				for (IMetaType metaType : metaModel.getTypes()) {
					if (!DWMetricsExtension.isMetricsType(metaType)) {
						List<IMetaProperty> allProps = metaType
								.getAllProperties(null);
						int allPropsLen = allProps.size();
						for (int i = 0; i < allPropsLen; i++) {
							MetaProperty srcProp = (MetaProperty) allProps
									.get(i);
							String srcName = srcProp.getDisplayName(null)
									.trim();
							if (srcProp.getProjects().size() > 0) {
								for (int j = i + 1; j < allPropsLen; j++) {
									MetaProperty prop = (MetaProperty) allProps
											.get(j);
									String propName = prop
											.getDisplayName(null).trim();
									if (srcName.equals(propName)
											&& !srcProp.getURI().equals(
													prop.getURI())) {
										if (prop.getProjects().size() > 0) {
											srcProp.setConflict(IMetaProperty.PropertyConflict.PropertyPrediates);
											prop.setConflict(IMetaProperty.PropertyConflict.PropertyPrediates);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * URL-encodes the ID; with encodeSpaceAsUnderscore true, underscores first become %5F and then
	 * the encoder's + for spaces becomes _, so My Attr_x gives My_Attr%5Fx and spaces cannot
	 * collide with underscores; false gives My%20Attr_x. UTF-8 is a charset every Java platform
	 * must support, so the empty catch does not change the result.
	 */
	private String cleanupPropId(String propId, boolean encodeSpaceAsUnderscore) {

		try {
			if (encodeSpaceAsUnderscore) {
				propId = URLEncoder.encode(propId, "UTF-8"). //$NON-NLS-1$
						replace("_", "%5F").replace("+", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				propId = URLEncoder.encode(propId, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (UnsupportedEncodingException e) {
		}

		return propId;
	}

	/**
	 * Runs a SQL query through QueryRunner and wraps the result. With a status for the endpoint,
	 * elapsed time is added to its totals, a response error is recorded when
	 * addErrorMsgToEndpointComputationStatus is true, and any thrown error is recorded whatever
	 * the flag and then rethrown.
	 */
	private static QueryResultsWrapper runQuery(final String queryName,
			final BaseRestService baseRestService,
			final String queryString,
			final EndpointBean endpoint,
			final QueryRunner.CachingType cacheType,
			final String queryResultsName,
			final boolean addErrorMsgToEndpointComputationStatus)
			throws OauthHandleException {

		final EndpointComputationStatus endpointComputationStatus = getEndpointComputationStatus(endpoint); // possibly null

		try {
			QueryRunner queryRunner = new QueryRunner(baseRestService, queryString, endpoint, cacheType,
					queryResultsName);
			long startTimeMillis = System.currentTimeMillis();
			IQueryResults queryResults = queryRunner.runQuery();
			// The duration covers QueryRunner.runQuery only; rows read later through the iterator
			// are counted by CountingWrapperIterator, not timed.
			long durationMillis = System.currentTimeMillis() - startTimeMillis;

			if (endpointComputationStatus != null) {
				endpointComputationStatus.updateTotals(durationMillis, 0L);
			}

			final String errorMessage = queryResults.getQueryResponseError();
			if (errorMessage != null && endpointComputationStatus != null && addErrorMsgToEndpointComputationStatus) {
				endpointComputationStatus.addQueryError(
						new QueryError(Rational_DWExtension.class.getSimpleName() + '.' + queryName, errorMessage));
			}

			return new QueryResultsWrapper(queryResults, endpointComputationStatus);
		} catch (Throwable th) {
			if (endpointComputationStatus != null) {
				endpointComputationStatus.addQueryError(
						new QueryError(Rational_DWExtension.class.getSimpleName() + '.' + queryName, th.getMessage()));
			}
			throw th;
		}
	}

	/**
	 * Normalises a possibly null IQueryResults: null gives an empty iterator and hasNullResult
	 * true, so callers can loop without a null check and still tell a missing result from an empty
	 * one.
	 */
	private static class QueryResultsWrapper {

		private final boolean hasNullResult;
		private final Iterator<QueryResultsEntry> iterator;
		private final String errorMessage;

		QueryResultsWrapper(final IQueryResults queryResults,
				final EndpointComputationStatus endpointComputationStatus) {
			if (queryResults == null) {
				hasNullResult = true;
				iterator = Collections.emptyIterator();
				errorMessage = null;
			} else {
				hasNullResult = false;
				// Rows are counted only when a status exists; otherwise the plain iterator is
				// used.
				iterator = endpointComputationStatus == null
						? queryResults.iterator()
						: new CountingWrapperIterator(queryResults.iterator(), endpointComputationStatus);
				// Kept so callers such as handleCMExtensionProperties can test the error even when
				// runQuery did not record it.
				errorMessage = queryResults.getQueryResponseError();
			}
		}

		boolean hasNullResult() {
			return hasNullResult;
		}

		String getErrorMessage() {
			return errorMessage;
		}

		Iterator<QueryResultsEntry> getIterator() {
			return iterator;
		}

		/**
		 * Drains the same single-pass iterator, so rows already taken through getIterator are
		 * missing from the list and a second call returns an empty list.
		 */
		List<QueryResultsEntry> convertResultsToList() {
			List<QueryResultsEntry> resultsList = new ArrayList<>();
			while (iterator.hasNext()) {
				resultsList.add(iterator.next());
			}
			return resultsList;
		}
	}
}
