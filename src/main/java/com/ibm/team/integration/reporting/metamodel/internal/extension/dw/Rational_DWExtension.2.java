package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static lookup tables of the extension: mappings for enumerations, links,
 * hidden properties and renamed properties.
 */
public class Rational_DWExtension extends AbstractSQLExtension {
    /**
     * Entries are property ids ending in "__ref", without a domain prefix. The capacity argument
     * is only an initial size; the list grows to hold all four entries. Public and mutable.
     */
    public static List<String> haveUserNameProperty = new ArrayList<String>(3);

    static {
        haveUserNameProperty.add("RIDW_VW_REQUIREMENT_REVISION_HIST_RESOURCE_ID__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_TIMESHEET_ENTRY_OWNER_ID__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_PROJECT_PROJECT_MANAGER__ref"); //$NON-NLS-1$
        haveUserNameProperty.add("RIDW_VW_PROGRAM_PROGRAM_MANAGER__ref"); //$NON-NLS-1$
    }

    private static Map<String, String> referencesAsEnumerations;
    static {
        referencesAsEnumerations  = new HashMap<String, String>();
        // Keys are dotted SCHEMA.VIEW names without a domain prefix, and values are bare column
        // names of that view. Two keys, RIDW.VW_REQUEST_CATEGORY and RICALM.VW_RQST_HISTORY, map
        // to the same REQUEST_CATEGORY_NAME.
        referencesAsEnumerations.put("RIDW.VW_ITERATION", "ITERATION_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_TEAM", "TEAM_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_RELEASE", "RELEASE_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_PROJECT", "PROJECT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RIDW.VW_REQUEST_CATEGORY", "REQUEST_CATEGORY_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
        referencesAsEnumerations.put("RICALM.VW_RQST_HISTORY", "REQUEST_CATEGORY_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static Map<String, String> referencePropToNameProp;
    static {
        referencePropToNameProp = new HashMap<String, String>();
        // Keys are property ids: the domain prefix, then view and column joined by underscores,
        // then a "__ref" suffix. Values are dotted DOMAIN/SCHEMA.VIEW.COLUMN names with the same
        // prefix. For example, column RELEASE_ID of RIDW.VW_REQUEST in CM gives the key
        // "CM/RIDW_VW_REQUEST_RELEASE_ID__ref", which maps to FOUND_IN_RELEASE_NAME, a column
        // whose name does not follow from the key. That same key is also listed in
        // inverseRelationshipProperties.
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

    private static Map<String, String> attributesAsEnumerations;
    static {
        attributesAsEnumerations = new HashMap<String, String>();
        // Keys are DOMAIN/SCHEMA.VIEW.COLUMN. Values drop the domain and come in two shapes: a
        // whole view, such as RICALM.VW_RQRMENT_TYPE, or a single view column. Several keys share
        // one value, so the request history and state history columns use the same value set as
        // RIDW.VW_REQUEST.REQUEST_STATUS.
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

    private static Map<String, String []> relationshipsAsEnumerations;
    static {
        relationshipsAsEnumerations = new HashMap<String, String []>();
        // Each value lists link property ids, and their domain prefix can differ from the key's: a
        // QM type lists UTILITIES_QM and Common links. For RM/RIDW.VW_REQUIREMENT and
        // QM/RIDW.VW_EXECUTION_WORKITEM, the listed id is the new name given in renamedProperties,
        // so the two tables have to be kept in step.
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTCASE", new String [] {"QM/RIDW_VW_TESTCASE_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTPLAN", new String [] {"UTILITIES_QM/RIDW_VW_TESTPLAN_CATEGORY_LOOKUP__link", "QM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTSUITE", new String [] {"UTILITIES_QM/RIDW_VW_TESTSUITE_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_EXECUTION_WORKITEM", new String [] {"QM/RIDW_VW_EXECWI_CATEGORY_LOOKUP__link", "Common/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("RM/RIDW.VW_REQUIREMENT", new String [] {"UTILITIES_RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_EXECUTION_RESULT", new String [] {"QM/RIDW_VW_EXECRESULT_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
        relationshipsAsEnumerations.put("QM/RIDW.VW_TESTSCRIPT", new String [] {"QM/RIDW_VW_TESTSCRIPT_CATEGORY_LOOKUP__link"});  //$NON-NLS-1$//$NON-NLS-2$
    }

    private static Map<String, List<String>> hiddenPropertiesByType;
    static {
        hiddenPropertiesByType = new HashMap<String, List<String>>();
        // Keys are DOMAIN/SCHEMA.VIEW type names. The lists mix bare column names with property
        // ids that end in "__ref" or "__link" but carry no domain prefix.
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

        // Each type needs a fresh list. The map stores the list reference, so adding to the
        // previous list would also change what is hidden for CM/RIDW.VW_REQUEST.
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
        // Unlike the other entries in these lists, this one carries its domain prefix and a
        // "__NoChange" suffix.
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

    /**
     * Created empty, and none of the initializers in this class add to it; the same holds for
     * customMultiValuedStringTypes, datatypeToExtensionTableMap and
     * datatypeToHistoryExtensionTableMap. Because the fields are non-null, a lookup returns null
     * or false rather than throwing.
     */
    private static Map<String, String> multiValuedStringProperties;
    static {
        multiValuedStringProperties  = new HashMap<String, String>();
    }
    private static Set<String> customMultiValuedStringTypes;
    static {
        customMultiValuedStringTypes  = new HashSet<String>();
    }

    public static Set<String> inverseRelationshipProperties;
    static {
        inverseRelationshipProperties = new HashSet<String>();
        // Membership is an exact string match on the full property id, domain prefix included.
        // "RIDW_VW_REQUEST_RELEASE_ID__ref" without "CM/" is not found. The set is public and
        // mutable, and HashSet is not synchronized.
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

    /**
     * Public and mutable, like the other public tables here. A change is visible to every user of
     * the class.
     */
    public static Set<String> secondaryAsPrimaryExceptions;
    static {
        secondaryAsPrimaryExceptions = new HashSet<String>();
        // Entries use yet another naming form: schema and view joined by an underscore, with no
        // domain prefix, column or suffix. RICALM_VW_TIMESHEET_ENTRY stands for the type written
        // "UTILITIES_CM/RICALM.VW_TIMESHEET_ENTRY" in hiddenPropertiesByType, so a string taken
        // from one table will not match the other without conversion. Public and mutable.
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

    private static Map<String, String> datatypeToExtensionTableMap;
    static {
        datatypeToExtensionTableMap = new HashMap<String, String>();
    }

    private static Map<String, String> datatypeToHistoryExtensionTableMap;
    static {
        datatypeToHistoryExtensionTableMap = new HashMap<String, String>();
    }

    /**
     * Rows are positional. Slot 0 is the link type id and slot 1 is the lookup view. Slots 2 and 3
     * are the two end types with their domain prefix, and slots 4 and 5 are the ID columns named
     * after those ends, in the same order. In the validatesRequirement row, for example,
     * TESTCASE_ID in slot 4 goes with QM/RIDW.VW_TESTCASE in slot 2. Several link types share one
     * lookup view (three use RIDW.VW_REQUIREMENT_REQUEST_LOOKUP), so the view alone does not
     * identify the link type. final fixes only the outer array reference; rows and cells can still
     * be reassigned.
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
    static {
    	// The arrays are stored by reference, so assigning to an element changes what every reader
    	// of the map sees.
    	complexCustomAttrLinkTypes = new HashMap<String, String[]>();
    	// Slot 2, the target table, is null only for the workItem and workItemList entries of this
    	// map, so code that reads this array has to allow a null at index 2. The history map below
    	// fills the same slot with RIDW.VW_REQUEST.
    	final String[] workItemLinkAttrs={"RICALM.VW_RQST_REQUEST_EXT", "CM/RIDW.VW_REQUEST", null,"REQUEST_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("workItem", workItemLinkAttrs);
    	final String[] intervalLinkAttrs={"RICALM.VW_RQST_ITERATION_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_ITERATION","REQUEST_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("interval",intervalLinkAttrs);
    	final String[] timelineLinkAttrs={"RICALM.VW_RQST_TIMELINE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_TIMELINE","REQUEST_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	complexCustomAttrLinkTypes.put("timeline",timelineLinkAttrs);
    	String[] releaseLinkAttrs={"RICALM.VW_RQST_RELEASE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_RELEASE","REQUEST_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
    	// The key is "deliverable" but the tables are the release ones, so the key cannot be built
    	// from the table names. For example, "deliverable" gives RICALM.VW_RQST_RELEASE_EXT and
    	// VAL_RELEASE_ID.
    	complexCustomAttrLinkTypes.put("deliverable",releaseLinkAttrs);
    	//Same as above but for multi-valued links. Keys end with List to make them unique.
        final String[] workItemListLinkAttrs={"RICALM.VW_RQST_REQUEST_EXT", "CM/RIDW.VW_REQUEST", null,"REQUEST_ID", "VAL_REQUEST_ID","REQUEST_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-4$/$NON-NLS-6$
        // Each List entry repeats its single-valued twin slot for slot, but as a separate array. A
        // change to one of a pair has to be copied to the other.
        complexCustomAttrLinkTypes.put("workItemList", workItemListLinkAttrs);
        final String[] intervalListLinkAttrs={"RICALM.VW_RQST_ITERATION_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_ITERATION","REQUEST_ID", "VAL_ITERATION_ID","ITERATION_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("intervalList",intervalListLinkAttrs);
        final String[] timelineListLinkAttrs={"RICALM.VW_RQST_TIMELINE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_TIMELINE","REQUEST_ID", "VAL_TIMELINE_ID","TIMELINE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("timelineList",timelineListLinkAttrs);
        final String[] releaseListLinkAttrs={"RICALM.VW_RQST_RELEASE_EXT", "CM/RIDW.VW_REQUEST", "RIDW.VW_RELEASE","REQUEST_ID", "VAL_RELEASE_ID","RELEASE_ID"} ;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$/$NON-NLS-6$
        complexCustomAttrLinkTypes.put("deliverableList",releaseListLinkAttrs);
    }

    private static Map<String, String[]> complexCustomHistAttrLinkTypes ;
    static {
        complexCustomHistAttrLinkTypes = new HashMap<String, String[]>();
        // Same six-slot layout as the map above, but for history rows. Slot 1 is the history type
        // and slot 3 is REQUEST_HISTORY_ID instead of REQUEST_ID, while slots 4 and 5 keep the
        // value and target ID columns. The keys are the same as in the non-history map, so one
        // attribute kind finds its entry in either map. No slot 2 here is null.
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

    /**
     * Outer keys are DOMAIN/SCHEMA.VIEW type names, written the same way as the keys of
     * relationshipsAsEnumerations.
     */
    public static Map<String, Map<String, String>> renamedProperties;
    static {
        renamedProperties = new HashMap<String, Map<String, String>>();
        Map<String, String> propMap = new HashMap<String, String>();
        // Each inner map goes from the old to the new link property id for its outer type. Only
        // the domain prefix changes: "RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link" becomes
        // "UTILITIES_RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link". The outer map is public and
        // mutable.
        propMap.put("RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link", "UTILITIES_RM/RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link"); //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("RM/RIDW.VW_REQUIREMENT", propMap);   //$NON-NLS-1$
        // A new inner map is needed per type. Putting into the previous propMap instead would add
        // the entry to RM/RIDW.VW_REQUIREMENT as well, since the outer map holds the reference.
        propMap = new HashMap<String, String>();
        propMap.put("UTILITIES_CM/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link", "Common/RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link");  //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("QM/RIDW.VW_EXECUTION_WORKITEM", propMap);    //$NON-NLS-1$
        propMap = new HashMap<String, String>();
        propMap.put("QM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link", "UTILITIES_CM/RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link");  //$NON-NLS-1$ //$NON-NLS-2$
        renamedProperties.put("QM/RIDW.VW_TESTPLAN", propMap);    //$NON-NLS-1$
    }

    private static Map<String, String> alternativeKeyProperties;
    static {
        alternativeKeyProperties  = new HashMap<String, String>();
        // Keys here carry no domain prefix, unlike those of referencePropToNameProp, and values
        // are dotted view columns without a prefix. Both values also appear as values in
        // attributesAsEnumerations, for the QM ITERATION_NAME columns of the same two views.
        alternativeKeyProperties.put("RIDW_VW_TESTSUITE_EXECUTION_RECORD_ITERATION_ID__ref",  //$NON-NLS-1$
        "RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME"); //$NON-NLS-1$
        alternativeKeyProperties.put("RIDW_VW_EXECUTION_RESULT_ITERATION_ID__ref",  //$NON-NLS-1$
        "RIDW.VW_EXECUTION_RESULT.ITERATION_NAME"); //$NON-NLS-1$
    }

    /**
     * No initial value is supplied, so get() returns null in each thread until that thread calls
     * set(). Each thread sees only its own map, and on pooled threads that map stays until
     * remove() is called.
     */
    private static ThreadLocal<Map<String,EndpointComputationStatus>> threadLocalEndpointComputationStatusForEndpointUri = new ThreadLocal<Map<String,EndpointComputationStatus>>();

    /**
     * Bare column names without a view or prefix. REQUIREMENT_STATE is also hidden for
     * RM/RIDW.VW_REQUIREMENT, and STATUS for RM/RIDW.VW_REQUIREMENT_COLLECTION. The list grows
     * past its initial capacity of 4 to hold all six entries.
     */
    public static List<String> requirementMixedCustomProps = new ArrayList<String>(4);
    static {
        requirementMixedCustomProps.add("STATUS"); //$NON-NLS-1$
        requirementMixedCustomProps.add("PRIORITY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("STABILITY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("DIFFICULTY"); //$NON-NLS-1$
        requirementMixedCustomProps.add("PLATFORM"); //$NON-NLS-1$
        requirementMixedCustomProps.add("REQUIREMENT_STATE"); //$NON-NLS-1$
    }

}
