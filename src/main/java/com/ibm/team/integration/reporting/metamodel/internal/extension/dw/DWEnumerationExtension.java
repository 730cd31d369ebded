/*
 * Supplies the selectable values for enumeration-like reporting properties, plus user, project and
 * access-context lookups. Each lookup composes SQL text and runs it through
 * SqlUtils.simpleSqlExecute against a datasource endpoint. A single shared instance holds two
 * per-property maps, both filled by addEnumerationPropertyWithSQL: a default query, and optional
 * vendor-specific overrides drawn from the static queriesForEnumerations table.
 * getEnumerationValues uses the vendor query first, then the default one, and otherwise derives a
 * query from the property's joins. Marker-tagged queries are split into base SQL and filter
 * columns, narrowed by project, archive state and search text, and executed. Row callbacks turn
 * result entries into EnumerationValue, User, Project or AccessContext objects and skip
 * placeholder or unusable rows.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IAccessContext;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.metamodel.IUser;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.MetamodelService;
import com.ibm.team.integration.reporting.metamodel.internal.model.AccessContext;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.Project;
import com.ibm.team.integration.reporting.metamodel.internal.model.User;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.metamodel.internal.util.SqlUtils;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton reached through getInstance. Its static lists classify tables and property URIs by
 * plain string matching. Its two instance maps are written by addEnumerationPropertyWithSQL and
 * read by getEnumerationValues.
 */
public class DWEnumerationExtension {

    /**
     * Suffix appended to a table name on the join-derived query path, so table
     * RIDW.VW_REQUEST_STATE yields the display column RIDW.VW_REQUEST_STATE.NAME; _projectName
     * does the same for the project-name column.
     */
    private static String _name = ".NAME";
    private static String _projectName = ".PROJECT_NAME";
    
    //@formatter:off
    // Enumeration types that have a PROJECT_ID attribute
    private static List<String> enumTypesWithProjects = new ArrayList<String>();
    static {
        // Only for tables in this list does the join-derived query select TABLE.PROJECT_NAME and
        // add a filter on TABLE.PROJECT_ID. Matching is by exact table name as returned by
        // getDbTableName, so schema prefix and case must agree.
        enumTypesWithProjects.add("RIDW.VW_EXECRESULT_STATE");
        enumTypesWithProjects.add("RIDW.VW_FILE_STREAM");
        enumTypesWithProjects.add("RIDW.VW_REQUEST_SEVERITY");
        enumTypesWithProjects.add("RIDW.VW_REQUEST_STATE");
        enumTypesWithProjects.add("RICALM.VW_REQUEST_APPROVAL_STATE");
        enumTypesWithProjects.add("RIDW.VW_REQUEST_TYPE");
        enumTypesWithProjects.add("RIDW.VW_REQUEST_PRIORITY");
        enumTypesWithProjects.add("RIDW.VW_REQUEST_RESOLUTION");
        enumTypesWithProjects.add("RIDW.VW_TEST_PRIORITY");
        enumTypesWithProjects.add("RIDW.VW_TEST_STATUS");
        enumTypesWithProjects.add("RIDW.VW_TESTPLAN_STATE");
        enumTypesWithProjects.add("RIDW.VW_TESTSCRIPT_STATE");
        enumTypesWithProjects.add("RIDW.VW_TESTSUITE_STATE");
        enumTypesWithProjects.add("RIDW.VW_TESTSUITELOG_STATE");
        enumTypesWithProjects.add("RIDW.VW_TESTCASE_STATE");
        enumTypesWithProjects.add("RIDW.VW_REQUIREMENT_COLLECTION");
    }
    
    // Enumeration types without PROJECT_ID attribute
    private static List<String> enumTypesWithoutProjects = new ArrayList<String>();
    static {
        // A table in this list or in the one above is what isEnumerationType accepts. These tables
        // get neither a project column nor a project filter in the join-derived query.
        enumTypesWithoutProjects.add("RIDW.VW_COMPONENT_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_EXECRESULT_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_EXECWORKITEM_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_PROJECT_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_REQUEST_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_REQUIREMENT_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TASK_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TEST_CATEGORY");
        enumTypesWithoutProjects.add("RIDW.VW_TESTCASE_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TESTPLAN_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TESTSUITE_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TESTSUITELOG_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.VW_TESTTYPE");
        
        // Star-schema dimension tables, matched by the same exact-name check as the view tables
        // above.
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_STATE");
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_TYPE");
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_PRIORITY");
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_SEVERITY");
        enumTypesWithoutProjects.add("RIDW.D_REQUEST_STATUS");
        enumTypesWithoutProjects.add("RIDW.D_STATUS");
        enumTypesWithoutProjects.add("RIDW.D_TESTCASE_STATE");
        enumTypesWithoutProjects.add("RIDW.D_TESTCASE_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.D_CONFIGURATION");
        enumTypesWithoutProjects.add("RIDW.D_EXECWORKITEM_CLASSIFICATION"); 
        enumTypesWithoutProjects.add("RIDW.D_TESTPLAN");
        enumTypesWithoutProjects.add("RIDW.D_VERDICT");
        enumTypesWithoutProjects.add("RIDW.D_ASSETREGISTRY");
        enumTypesWithoutProjects.add("RIDW.D_TESTCASE");
        enumTypesWithoutProjects.add("RIDW.D_EXECRESULT_CLASSIFICATION"); 
        enumTypesWithoutProjects.add("RIDW.D_DIFFICULTY");
        enumTypesWithoutProjects.add("RIDW.D_PRIORITY");
        enumTypesWithoutProjects.add("RIDW.D_REQUIREMENT_CLASSIFICATION");
        enumTypesWithoutProjects.add("RIDW.D_REQUIREMENT_TYPE");
        enumTypesWithoutProjects.add("RIDW.D_STABILITY");
        enumTypesWithoutProjects.add("RIDW.D_REQUIREMENT_STATE");
        enumTypesWithoutProjects.add("RIDW.D_REQUIREMENT");
        enumTypesWithoutProjects.add("RIDW.D_COMPONENT");
        enumTypesWithoutProjects.add("RIDW.D_BUILD_TYPE");
        
    }
    
    // List of enumeration types that should use the alias display names
    private static List<String> enumTypesWithDisplayNames = new ArrayList<String>();
    static {
        // Compared against the full property URI with List.contains, so the URI must match
        // exactly. For these properties each row name is used as a message key and replaced by the
        // localized string from DWMetaModelMessages when one exists.
        enumTypesWithDisplayNames.add("QM/RIDW.VW_TESTSCRIPT.TYPE");
        enumTypesWithDisplayNames.add("UTILITIES_QM/RICALM.VW_TESTPLAN_OBJECTIVESTATUS.STATE"); // testplan objective state
    }
    
    // List of enumeration types whose values are hierarchical
    private static List<String> enumTypesHierchical = new ArrayList<String>();
    static {
        // Entries are matched as substrings of a property URI by isHierarchicalProperty, so any
        // URI that merely contains one of these strings also counts. The METRICS_ entries are bare
        // fragments rather than full table paths and match wherever they occur.
        enumTypesHierchical.add("CM/RIDW.VW_REQUEST.FOUND_IN_RELEASE_NAME");
        enumTypesHierchical.add("CM/RICALM.VW_RQST_HISTORY.FOUND_IN_RELEASE_NAME");
        enumTypesHierchical.add("CM/RIDW.VW_REQUEST.REQUEST_CATEGORY_NAME");
        enumTypesHierchical.add("CM/RICALM.VW_RQST_HISTORY.REQUEST_CATEGORY_NAME");
        enumTypesHierchical.add("CM/RICALM.VW_RQST_HISTORY.ITERATION_NAME");
        enumTypesHierchical.add("CM/RICALM.VW_RQST_HISTORY.TEAM_NAME");
        enumTypesHierchical.add("CM/RICALM.VW_RQST_HISTORY.FIXED_IN_RELEASE_NAME");
        enumTypesHierchical.add("CM/RIDW.VW_REQUEST.ITERATION_NAME");
        enumTypesHierchical.add("CM/RIDW.VW_REQUEST.TEAM_NAME");
        enumTypesHierchical.add("CM/RIDW.VW_REQUEST.FIXED_IN_RELEASE_NAME");
        enumTypesHierchical.add("METRICS_RELEASE");
        enumTypesHierchical.add("METRICS_REQUEST_CATEGORY");
        enumTypesHierchical.add("METRICS_ITERATION");
        enumTypesHierchical.add("METRICS_TEAM");
        enumTypesHierchical.add("METRICS_FIXEDINRELEASE");
        enumTypesHierchical.add("QM/RIDW.VW_TESTPLAN.NAME");
        enumTypesHierchical.add("QM/RIDW.VW_EXECUTION_WORKITEM.TESTPLAN_NAME");
        enumTypesHierchical.add("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.TESTPLAN_NAME");
    }
    
    // List of enumeration types that should have forward slashes "/" replaced with "&#47;"
    private static List<String> enumTypesEncodeSlashes = new ArrayList<String>();
    static {
        // Also matched as substrings of the property URI. For matching properties
        // getEnumerationValues replaces every '/' in the final display name with the HTML entity,
        // after any localized display name has been applied.
        enumTypesEncodeSlashes.add("CM/RIDW.VW_REQUEST.FOUND_IN_RELEASE_NAME");
        enumTypesEncodeSlashes.add("CM/RICALM.VW_RQST_HISTORY.FOUND_IN_RELEASE_NAME");
        enumTypesEncodeSlashes.add("METRICS_RELEASE");
        enumTypesEncodeSlashes.add("QM/RIDW.VW_TESTPLAN.NAME");
        enumTypesEncodeSlashes.add("QM/RIDW.VW_EXECUTION_WORKITEM.TESTPLAN_NAME");
        enumTypesEncodeSlashes.add("QM/RIDW.VW_TESTSUITE_EXECUTION_RECORD.TESTPLAN_NAME");
    }

    //@formatter:on

    public static boolean isHierarchicalProperty(String uri) {
        // Returns true on the first list entry that occurs anywhere inside uri, and false when
        // none does; uri must be non-null because contains is called on it.
        for (String t : enumTypesHierchical) {
            if (uri.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default enumeration SQL per property, written by addEnumerationPropertyWithSQL and used when
     * no vendor-specific query applies. Lookups rely on the property's equals and hashCode, so
     * registration and query time must pass the same or an equal property object. A null value is
     * allowed and means the join-derived query.
     */
    private Map<IMetaProperty, String> propertyWithEnumSQL = new HashMap<IMetaProperty, String>();

    /*
     * Add a list of overriding sql for a particular table/column that is vendor specific.  For example,
     * the Teams, Iterations, and Releases SQL will be different for DB2 vs. Derby
     */
    private Map<IMetaProperty, Map<String, String>> propertyWithEnumVendorSQL = new HashMap<IMetaProperty, Map<String, String>>();

    // Flags used in filter queries
    public static String IsNotSoftDeletedFilter = "IsNotSoftDeletedFilter:";

    /**
     * These markers are concatenated into the query strings below and cut out again by
     * getEnumerationValues. In every query here they appear in the order IdColumnHolder,
     * SearchColumnHolder, ProjectIdColumnHolder, IsNotSoftDeletedFilter, and any of them may be
     * absent. The parser strips them from the last one backwards, and each marker takes everything
     * after it. The queries hold these values as they were at class initialization, so the parser
     * only finds them while the fields keep those values.
     */
    public static String IdColumnHolder = "IdColumnHolder:";

    /**
     * The text after this marker is the SQL expression that the search filter wraps in LOWER(...)
     * LIKE. Queries without it fall back to the token just before 'as name' in the select list.
     */
    public static String SearchColumnHolder = "SearchColumnHolder:";

    /**
     * The text after this marker is the column compared with each project id, used only when the
     * caller passes a non-empty projectIds list. The text after IsNotSoftDeletedFilter is a
     * complete predicate, applied unless showArchived is true.
     */
    public static String ProjectIdColumnHolder = "ProjectIdColumnHolder:";

    // The list of enumeration queries that need the SQL override
    public static Map<String, String> queriesForEnumerations = new HashMap<String, String>();

    /**
     * The query strings below concatenate these two delimiters, so both must stay declared above
     * them; Java rejects a simple-name use of a static field in an initializer before its
     * declaration.
     */
    private static String ProjectDelimiter = ServletConstants.PROJECT_AREA_DELIMITER;

    private static String rqmCategoryDelimiter = QueryBuilderConstants.rqmCategoryDelimiter;

    /**
     * DB2-style iteration query. Nested CONCAT calls build '[parent /
     * ]iteration<delimiter>timeline (project)', and the parent prefix is added only when
     * PARENT_ITERATION_ID is above -1. The query also selects parentId, name1 and name2, which the
     * row callback stores as the value's parent id and its name and project properties. The search
     * expression mirrors the display expression but joins the parent with '/' and no spaces.
     */
    public static String iterationQuery = "SELECT DISTINCT " + "CONCAT( (CASE WHEN T1.PARENT_ITERATION_ID > -1 THEN " + "CONCAT(PARENT_ITERATION_NAME, ' / ') ELSE '' END), "
            + "CONCAT(CONCAT(CONCAT(CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T2.NAME), ' ('), " + "T1.PROJECT_NAME), ')')) as name,\n "
            + "T1.PARENT_ITERATION_ID as parentId, " + "T1.ITERATION_ID as id, T1.NAME as name1, T2.NAME as name2, T1.START_DATE, T2.START_DATE\n" + "FROM RIDW.VW_ITERATION T1\n"
            + "INNER JOIN RIDW.VW_TIMELINE T2\n" + "ON T2.TIMELINE_ID = T1.TIMELINE_ID AND T1.TIMELINE_ID > -1\n"
            + "ORDER BY T2.START_DATE DESC, name2, T1.START_DATE DESC\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT( (CASE WHEN T1.PARENT_ITERATION_ID >-1 THEN " + "CONCAT(PARENT_ITERATION_NAME, '/') ELSE '' END), "
            + "CONCAT(CONCAT(CONCAT(CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T2.NAME), ' ('), " + "T1.PROJECT_NAME), ')')) "
            + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * Derby variant of the iteration query: same columns, ordering and markers, but strings are
     * joined with the || operator instead of nested CONCAT. It is reached through the DERBY_ keys
     * in queriesForEnumerations.
     */
    public static String derbyIterationQuery = "SELECT DISTINCT " + "( (CASE WHEN T1.PARENT_ITERATION_ID >-1 THEN " + "(PARENT_ITERATION_NAME || ' / ') ELSE '' END) || "
            + "(T1.NAME || '" + ProjectDelimiter + "' || T2.NAME || ' (' || " + "T1.PROJECT_NAME || ')') ) as name,\n "
            + "T1.PARENT_ITERATION_ID as parentId, " + "T1.ITERATION_ID as id, T1.NAME as name1, T2.NAME as name2, T1.START_DATE, T2.START_DATE\n" + "FROM RIDW.VW_ITERATION T1\n"
            + "INNER JOIN RIDW.VW_TIMELINE T2\n" + "ON T2.TIMELINE_ID = T1.TIMELINE_ID AND T1.TIMELINE_ID > -1\n"
            + "ORDER BY T2.START_DATE DESC, name2, T1.START_DATE DESC\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(CASE WHEN T1.PARENT_ITERATION_ID >-1 THEN " + "(PARENT_ITERATION_NAME || '/') ELSE '' END) || " + "(T1.NAME || '" + ProjectDelimiter + "' || T2.NAME || ' (' || "
            + "T1.PROJECT_NAME || ')') " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * Team labels read 'team<delimiter>project', ordered by project and then team, with TEAM_ID as
     * the id. The release query below has the same shape over VW_RELEASE, and each has a Derby
     * twin that uses ||.
     */
    public static String teamQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) as name, T1.TEAM_ID as id, T1.PROJECT_NAME as project_name, "
            + "T1.NAME as team_name\n" + "FROM RIDW.VW_TEAM T1\n" + "ORDER BY project_name, team_name\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    public static String derbyTeamQuery = "SELECT DISTINCT " + "(T1.NAME || '" + ProjectDelimiter + "' || T1.PROJECT_NAME) as name, T1.TEAM_ID as id, T1.PROJECT_NAME as project_name, "
            + "T1.NAME as team_name\n" + "FROM RIDW.VW_TEAM T1\n" + "ORDER BY project_name, team_name\n" + IdColumnHolder + "id " + SearchColumnHolder + "(T1.NAME || '"
            + ProjectDelimiter + "' || T1.PROJECT_NAME) " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    public static String releaseQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) as name, T1.RELEASE_ID as id, "
            + "T1.PROJECT_NAME as project_name, T1.NAME as release_name\n" + "FROM RIDW.VW_RELEASE T1\n" + "ORDER BY project_name, release_name\n" + IdColumnHolder + "id "
            + SearchColumnHolder + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter
            + "T1.ISSOFTDELETED = 0";

    public static String derbyReleaseQuery = "SELECT DISTINCT " + "(T1.NAME || '" + ProjectDelimiter + "' || T1.PROJECT_NAME) as name, T1.RELEASE_ID as id, "
            + "T1.PROJECT_NAME as project_name, T1.NAME as release_name\n" + "FROM RIDW.VW_RELEASE T1\n" + "ORDER BY project_name, release_name\n" + IdColumnHolder + "id "
            + SearchColumnHolder + "(T1.NAME || '" + ProjectDelimiter + "' || T1.PROJECT_NAME) " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter
            + "T1.ISSOFTDELETED = 0";

    /**
     * Metrics build-type query. The join to F_BUILD_METRICS keeps only types that have metrics
     * rows, and the project filter column comes from the fact table (T2.PROJECT_ID). It has no
     * search or soft-delete marker, so search falls back to T1.NAME and archived rows are not
     * filtered.
     */
    public static String buildTypeIDQuery = "SELECT DISTINCT T1.NAME as name, T1.BUILD_TYPE_ID as id\n" + "FROM RIDW.D_BUILD_TYPE T1\n"
            + "INNER JOIN RIDW.F_BUILD_METRICS T2 on T2.BUILD_TYPE_ID=T1.BUILD_TYPE_ID\n" + "ORDER BY name\n" + IdColumnHolder + "id " + ProjectIdColumnHolder
            + "T2.PROJECT_ID ";

    /**
     * Reads distinct BUILD_TYPE text from VW_BUILD as both name and id. Without an IdColumnHolder,
     * idColumn stays null and the row callback uses the name as the id; search falls back to
     * T1.BUILD_TYPE.
     */
    public static String buildTypeIDQueryNonMetrics = "SELECT DISTINCT T1.BUILD_TYPE as name, T1.BUILD_TYPE as id\n" + "FROM RIDW.VW_BUILD T1\n" + "ORDER BY name\n"
            + ProjectIdColumnHolder + "T1.PROJECT_ID ";

    /**
     * Same join-to-metrics pattern as the build-type query, keyed by COMPONENT_ID and filtered by
     * the fact table's project.
     */
    public static String buildComponentIDQuery = "SELECT DISTINCT T1.NAME as name, T1.COMPONENT_ID as id\n" + "FROM RIDW.D_COMPONENT T1\n"
            + "INNER JOIN RIDW.F_BUILD_METRICS T2 on T2.COMPONENT_ID=T1.COMPONENT_ID\n" + "ORDER BY name\n" + IdColumnHolder + "id " + ProjectIdColumnHolder + "T2.PROJECT_ID ";

    /**
     * Selects COMPONENT_ID as id, but without an IdColumnHolder marker the callback ignores that
     * column and uses the component name as the id value.
     */
    public static String buildComponentIDQueryNonMetrics = "SELECT DISTINCT T1.COMPONENT_NAME as name, T1.COMPONENT_ID as id\n" + "FROM RIDW.VW_BUILD T1\n" + "ORDER BY name\n"
            + ProjectIdColumnHolder + "T1.PROJECT_ID ";

    /**
     * Project list shared by the VW_PROJECT, D_PROJECT and project-extension keys. Search falls
     * back to T1.NAME because there is no SearchColumnHolder.
     */
    public static String projectQuery = "SELECT DISTINCT T1.NAME as name, T1.PROJECT_ID as id\n" + "FROM RIDW.VW_PROJECT T1\n" + "ORDER BY name\n" + IdColumnHolder + "id "
            + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * The id here is the category name itself, not a numeric key, and the WHERE leaves out names
     * that are a single space. Because the SQL already contains 'WHERE ', any added filters are
     * joined with AND rather than opening a new WHERE.
     */
    public static String categoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) as name, T1.NAME as id, "
            + "T1.PROJECT_NAME as project_name, T1.NAME as category_name\n" + "FROM RIDW.VW_REQUEST_CATEGORY T1\n" + "WHERE T1.NAME <> ' '\n"
            + "ORDER BY  project_name, category_name\n" + IdColumnHolder + "id " + SearchColumnHolder + "CONCAT(CONCAT(T1.NAME, '" + ProjectDelimiter + "'), T1.PROJECT_NAME) "
            + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    public static String derbyCategoryQuery = "SELECT DISTINCT " + "(T1.NAME || '" + ProjectDelimiter + "' || T1.PROJECT_NAME) as name, T1.NAME as id, "
            + "T1.PROJECT_NAME as project_name, T1.NAME as category_name\n" + "FROM RIDW.VW_REQUEST_CATEGORY T1\n" + "WHERE T1.NAME <> ' '\n"
            + "ORDER BY  project_name, category_name\n" + IdColumnHolder + "id " + SearchColumnHolder + "(T1.NAME || '" + ProjectDelimiter + "' || T1.PROJECT_NAME) "
            + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * Test case categories are labelled 'term<category delimiter>value<project delimiter>project',
     * reached by joining the category view through its lookup table to the test case. Soft-delete
     * filtering applies to the category row (A) and project filtering to the test case (C). The
     * plan, suite, execution work item, result and script category queries repeat this pattern
     * over their own lookup views.
     */
    public static String testCaseCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTCASE_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n" + "JOIN RIDW.VW_TESTCASE C ON B.TESTCASE_ID = C.TESTCASE_ID\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) "
            + ProjectIdColumnHolder + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestCaseCategoryQuery = "SELECT DISTINCT " + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTCASE_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n" + "JOIN RIDW.VW_TESTCASE C ON B.TESTCASE_ID = C.TESTCASE_ID\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String testPlanCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTPLAN_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n" + "JOIN RIDW.VW_TESTPLAN C ON B.TESPLAN_ID = C.TESTPLAN_ID\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) "
            + ProjectIdColumnHolder + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestPlanCategoryQuery = "SELECT DISTINCT " + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTPLAN_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n" + "JOIN RIDW.VW_TESTPLAN C ON B.TESPLAN_ID = C.TESTPLAN_ID\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String testSuiteCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTSUITE_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_TESTSUITE C ON B.TESTSUITE_ID = C.TESTSUITE_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestSuiteCategoryQuery = "SELECT DISTINCT " + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTSUITE_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_TESTSUITE C ON B.TESTSUITE_ID = C.TESTSUITE_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder + "C.PROJECT_ID "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String testERCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_EXECWI_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_EXECUTION_WORKITEM C ON B.EXECWORKITEM_ID = C.EXECWORKITEM_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestERCategoryQuery = "SELECT DISTINCT" + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_EXECWI_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_EXECUTION_WORKITEM C ON B.EXECWORKITEM_ID = C.EXECWORKITEM_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder + "C.PROJECT_ID "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Requirement collection names keyed by REQUIREMENT_COLLECTION_ID; the only query registered
     * for the REQUICOL lookup link key.
     */
    public static String requirementCollectionQuery = "SELECT DISTINCT T1.NAME as name, T1.REQUIREMENT_COLLECTION_ID as id\n" + "FROM RIDW.VW_REQUIREMENT_COLLECTION T1\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "T1.NAME" + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * Returns only configuration attribute names, with no id or search marker. idColumn stays
     * null, so names serve as ids, and search falls back to A.CONFIGURATION_ATTRIBUTE_NAME.
     * Project and archive filters both apply to the joined execution work item (B).
     */
    public static String qmConfigurationAttributeQuery = "SELECT DISTINCT A.CONFIGURATION_ATTRIBUTE_NAME as name\n" + "FROM RIDW.VW_CONFIGURATION_ATTR_LOOKUP A\n"
            + "JOIN RIDW.VW_EXECUTION_WORKITEM B ON A.CONFIGURATION_ID = B.CONFIGURATION_ID\n" + ProjectIdColumnHolder + "B.PROJECT_ID " + IsNotSoftDeletedFilter
            + "B.ISSOFTDELETED = 0";

    /**
     * Iteration choices labelled 'test plan<category delimiter>iteration<project
     * delimiter>project'. The join through VW_EXECWORKITEM_ITER_LOOKUP keeps only iterations that
     * execution work items reference, and soft-delete and project filtering use the work item (C).
     */
    public static String testERIterationQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TESTPLAN_NAME, '" + rqmCategoryDelimiter + "'), A.ITERATION_NAME), '"
            + ProjectDelimiter + "'), C.PROJECT_NAME) as name, A.ITERATION_ID as id\n" + "FROM RIDW.VW_TESTPLAN_ITERATION_LOOKUP A\n"
            + "JOIN RIDW.VW_EXECWORKITEM_ITER_LOOKUP B ON A.ITERATION_ID = B.ITERATION_ID\n"
            + "JOIN RIDW.VW_EXECUTION_WORKITEM C ON B.EXECWORKITEM_ID = C.EXECWORKITEM_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TESTPLAN_NAME, '" + rqmCategoryDelimiter + "'), A.ITERATION_NAME), '" + ProjectDelimiter + "'), C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "C.ISSOFTDELETED = 0";

    public static String derbyTestERIterationQuery = "SELECT DISTINCT " + "(A.TESTPLAN_NAME || '" + rqmCategoryDelimiter + "' || A.ITERATION_NAME || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.ITERATION_ID as id\n" + "FROM RIDW.VW_TESTPLAN_ITERATION_LOOKUP A\n"
            + "JOIN RIDW.VW_EXECWORKITEM_ITER_LOOKUP B ON A.ITERATION_ID = B.ITERATION_ID\n"
            + "JOIN RIDW.VW_EXECUTION_WORKITEM C ON B.EXECWORKITEM_ID = C.EXECWORKITEM_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TESTPLAN_NAME || '" + rqmCategoryDelimiter + "' || A.ITERATION_NAME || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "C.ISSOFTDELETED = 0";

    /**
     * Reads from the RIODS schema rather than RIDW; the requirement type text is both name and id.
     */
    public static String requirementTypeQuery = "SELECT DISTINCT T1.REQUIREMENT_TYPE as name, T1.REQUIREMENT_TYPE as id\n" + "FROM RIODS.REQUIREMENT T1\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "T1.REQUIREMENT_TYPE " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    public static String testScriptTypeQuery = "SELECT DISTINCT T1.TYPE as name, T1.TYPE as id\n" + "FROM RIDW.VW_TESTSCRIPT T1\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "T1.TYPE " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    /**
     * Test plan labels read 'plan<delimiter>project', with the plan name itself as id, so two
     * plans with the same name share an id.
     */
    public static String testPlanQuery = "SELECT DISTINCT CONCAT(CONCAT(A.NAME, '" + ProjectDelimiter + "'),  A.PROJECT_NAME) as name, A.NAME as id\n" + "FROM RIDW.VW_TESTPLAN A\n"
            + IdColumnHolder + "id " + SearchColumnHolder + "CONCAT(CONCAT(NAME, '" + ProjectDelimiter + "'),  A.PROJECT_NAME) " + ProjectIdColumnHolder + "A.PROJECT_ID "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestPlanQuery = "SELECT DISTINCT (A.NAME || '" + ProjectDelimiter + "' || A.PROJECT_NAME) as name, A.NAME as id\n" + "FROM RIDW.VW_TESTPLAN A\n"
            + IdColumnHolder + "id " + SearchColumnHolder + "(NAME || '" + ProjectDelimiter + "' || A.PROJECT_NAME) " + ProjectIdColumnHolder + "A.PROJECT_ID " + IsNotSoftDeletedFilter
            + "A.ISSOFTDELETED = 0";

    /**
     * Distinct story point values from requests, each value doubling as its id; shared by the
     * request and request-history story point keys.
     */
    public static String storyPointsQuery = "SELECT DISTINCT A.STORY_POINTS as name, A.STORY_POINTS as id\n" + "FROM RIDW.VW_REQUEST A\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "A.STORY_POINTS " + ProjectIdColumnHolder + "A.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String verdictResultQuery = "SELECT DISTINCT A.VERDICT as name, A.VERDICT as id\n" + "FROM RIDW.VW_EXECUTION_RESULT A\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "A.VERDICT " + ProjectIdColumnHolder + "A.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Collapses status names into resolution groups: 'InProgress' and 'Open' become 'Unresolved',
     * 'Closed' becomes 'Resolved', and anything else passes through. IdColumnHolder points at the
     * name alias, so the grouped label is also the id, and DISTINCT on the computed label makes
     * Open and InProgress rows yield a single Unresolved entry.
     */
    public static String requestResolutionStatusQuery = "SELECT DISTINCT (CASE WHEN (A.NAME='InProgress' OR A.NAME='Open') THEN 'Unresolved' ELSE (CASE WHEN A.NAME='Closed' THEN 'Resolved' ELSE A.NAME END) END) as name\n"
            + "FROM RIDW.VW_REQUEST_STATUS A\n" + IdColumnHolder + "name " + SearchColumnHolder
            + "(CASE WHEN (A.NAME='InProgress' OR A.NAME='Open') THEN 'Unresolved' ELSE (CASE WHEN A.NAME='Closed' THEN 'Resolved' ELSE A.NAME END) END) " + ProjectIdColumnHolder
            + "A.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Raw status names without grouping, read by name for both label and id.
     */
    public static String requestStatusGroupCategoryQuery = "SELECT DISTINCT A.NAME as name\n" + "FROM RIDW.VW_REQUEST_STATUS A\n" + IdColumnHolder + "name " + SearchColumnHolder
            + "A.NAME " + ProjectIdColumnHolder + "A.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Status dimension query with no project or soft-delete marker, so only a search filter can be
     * added.
     */
    public static String statusQuery = "SELECT DISTINCT A.NAME as name\n" + "FROM RIDW.D_STATUS A\n" + IdColumnHolder + "name " + SearchColumnHolder + "A.NAME ";

    /**
     * Has no ProjectIdColumnHolder, so projectIds never narrow time codes; only the soft-delete
     * and search filters can apply.
     */
    public static String timeSheetEntryTimeCodeQuery = "SELECT DISTINCT A.NAME as name\n" + "FROM RIDW.VW_TIMECODE A\n" + IdColumnHolder + "name " + SearchColumnHolder + "A.NAME "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String testResultCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_EXECRESULT_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_EXECUTION_RESULT C ON B.EXECUTION_RESULT_ID = C.EXECUTION_RESULT_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestResultCategoryQuery = "SELECT DISTINCT" + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_EXECRESULT_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_EXECUTION_RESULT C ON B.EXECUTION_RESULT_ID = C.EXECUTION_RESULT_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder + "C.PROJECT_ID " + IsNotSoftDeletedFilter
            + "A.ISSOFTDELETED = 0";

    /**
     * Lists each test plan iteration joined to its plan, whose PROJECT_ID and ISSOFTDELETED drive
     * the project and archive filters. Several iteration-name keys and the plan iteration lookup
     * link share it.
     */
    public static String testPlanIterationQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TESTPLAN_NAME, '" + rqmCategoryDelimiter + "'), A.ITERATION_NAME), '"
            + ProjectDelimiter + "'), B.PROJECT_NAME) as name, A.ITERATION_ID as id\n" + "FROM RIDW.VW_TESTPLAN_ITERATION_LOOKUP A\n"
            + "JOIN RIDW.VW_TESTPLAN B ON A.TESTPLAN_ID = B.TESTPLAN_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TESTPLAN_NAME, '" + rqmCategoryDelimiter + "'), A.ITERATION_NAME), '" + ProjectDelimiter + "'), B.PROJECT_NAME) "
            + ProjectIdColumnHolder + "B.PROJECT_ID " + IsNotSoftDeletedFilter + "B.ISSOFTDELETED = 0";

    public static String derbyTestPlanIterationQuery = "SELECT DISTINCT " + "(A.TESTPLAN_NAME || '" + rqmCategoryDelimiter + "' || A.ITERATION_NAME || '" + ProjectDelimiter
            + "' || B.PROJECT_NAME) as name, A.ITERATION_ID as id\n" + "FROM RIDW.VW_TESTPLAN_ITERATION_LOOKUP A\n"
            + "JOIN RIDW.VW_TESTPLAN B ON A.TESTPLAN_ID = B.TESTPLAN_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TESTPLAN_NAME || '" + rqmCategoryDelimiter + "' || A.ITERATION_NAME || '" + ProjectDelimiter + "' || B.PROJECT_NAME) " + ProjectIdColumnHolder
            + "B.PROJECT_ID " + IsNotSoftDeletedFilter + "B.ISSOFTDELETED = 0";

    public static String testPlanObjectiveStateQuery = "SELECT DISTINCT A.STATE as name\n" + "FROM RICALM.VW_TESTPLAN_OBJECTIVESTATUS A\n" + IdColumnHolder + "name " + SearchColumnHolder
            + "A.NAME ";

    /**
     * Distinct collection type text from requirement collections, used as both name and id.
     */
    public static String reqCollectionTypeQuery = "SELECT DISTINCT T1.COLLECTION_TYPE as name, T1.COLLECTION_TYPE as id\n" + "FROM RIDW.VW_REQUIREMENT_COLLECTION T1\n" + IdColumnHolder
            + "id " + SearchColumnHolder + "T1.COLLECTION_TYPE " + ProjectIdColumnHolder + "T1.PROJECT_ID " + IsNotSoftDeletedFilter + "T1.ISSOFTDELETED = 0";

    public static String testScriptCategoryQuery = "SELECT DISTINCT " + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter
            + "'), C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTSCRIPT_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_TESTSCRIPT C ON B.TESTSCRIPT_ID = C.TESTSCRIPT_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "CONCAT(CONCAT(CONCAT(CONCAT(A.TERM, '" + rqmCategoryDelimiter + "'), A.VALUE), '" + ProjectDelimiter + "'), C.PROJECT_NAME) " + ProjectIdColumnHolder
            + "C.PROJECT_ID " + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    public static String derbyTestScriptCategoryQuery = "SELECT DISTINCT " + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter
            + "' || C.PROJECT_NAME) as name, A.TEST_CATEGORY_ID as id\n" + "FROM RIDW.VW_TEST_CATEGORY A\n"
            + "JOIN RIDW.VW_TESTSCRIPT_CATEGORY_LOOKUP B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n"
            + "JOIN RIDW.VW_TESTSCRIPT C ON B.TESTSCRIPT_ID = C.TESTSCRIPT_ID\n" + IdColumnHolder + "id " + SearchColumnHolder
            + "(A.TERM || '" + rqmCategoryDelimiter + "' || A.VALUE || '" + ProjectDelimiter + "' || C.PROJECT_NAME) " + ProjectIdColumnHolder + "C.PROJECT_ID "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Test suite labels read 'suite<delimiter>project', with the suite name as id.
     */
    public static String testSuiteQuery = "SELECT DISTINCT CONCAT(CONCAT(A.NAME, '" + ProjectDelimiter + "'),  A.PROJECT_NAME) as name, A.NAME as id\n" + "FROM RIDW.VW_TESTSUITE A\n"
            + IdColumnHolder + "id " + SearchColumnHolder + "CONCAT(CONCAT(NAME, '" + ProjectDelimiter + "'),  A.PROJECT_NAME) " + ProjectIdColumnHolder + "A.PROJECT_ID "
            + IsNotSoftDeletedFilter + "A.ISSOFTDELETED = 0";

    /**
     * Joins each suite log to the execution record whose CURRENT_SUITELOG_ID points at it, so only
     * logs that are current for some record contribute their verdict. Names double as ids because
     * there is no IdColumnHolder, and search falls back to A.VERDICT.
     */
    public static String testSuiteLogCurrentVerdictQuery = "SELECT DISTINCT A.VERDICT as name\n" + "FROM RIDW.VW_TESTSUITELOG A\n"
            + "JOIN RIDW.VW_TESTSUITE_EXECUTION_RECORD B ON A.TESTSUITELOG_ID = B.CURRENT_SUITELOG_ID\n" + ProjectIdColumnHolder + "B.PROJECT_ID " + IsNotSoftDeletedFilter
            + "B.ISSOFTDELETED = 0";

    static {
        // Fill out the queriesForEnumerations map
        queriesForEnumerations.put("RIDW.VW_ITERATION", iterationQuery);
        // DERBY_ keys are not read directly by getEnumerationValues; addEnumerationPropertyWithSQL
        // forms them from the vendor name, '_' and the caller's key. A key without a DERBY_
        // partner, such as RIDW.VW_PROJECT, gets no vendor override, so its default query is used
        // on every database.
        queriesForEnumerations.put("DERBY_RIDW.VW_ITERATION", derbyIterationQuery);
        queriesForEnumerations.put("RIDW.VW_TEAM", teamQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_TEAM", derbyTeamQuery);
        queriesForEnumerations.put("RIDW.VW_RELEASE", releaseQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_RELEASE", derbyReleaseQuery);
        queriesForEnumerations.put("RIDW.VW_PROJECT", projectQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST_CATEGORY", categoryQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_REQUEST_CATEGORY", derbyCategoryQuery);
        // new versions for DW star Schemas
        queriesForEnumerations.put("RIDW.D_ITERATION", iterationQuery);
        // The D_ star-schema keys reuse the same query text as the VW_ keys above, so both schemas
        // produce the same value lists.
        queriesForEnumerations.put("DERBY_RIDW.D_ITERATION", derbyIterationQuery);
        queriesForEnumerations.put("RIDW.D_TEAM", teamQuery);
        queriesForEnumerations.put("DERBY_RIDW.D_TEAM", derbyTeamQuery);
        queriesForEnumerations.put("RIDW.D_RELEASE", releaseQuery);
        queriesForEnumerations.put("DERBY_RIDW.D_RELEASE", derbyReleaseQuery);
        queriesForEnumerations.put("RIDW.D_PROJECT", projectQuery);
        queriesForEnumerations.put("RIDW.D_BUILD_TYPE", buildTypeIDQuery);
        queriesForEnumerations.put("RIDW.D_COMPONENT", buildComponentIDQuery);
        // These keys name a table plus column rather than a table alone; any string works as long
        // as the caller passes the same text to addEnumerationPropertyWithSQL.
        queriesForEnumerations.put("RIDW.VW_BUILD.BUILD_TYPE", buildTypeIDQueryNonMetrics);
        queriesForEnumerations.put("RIDW.VW_BUILD.COMPONENT_NAME", buildComponentIDQueryNonMetrics);
        queriesForEnumerations.put("RIDW.D_REQUEST_CATEGORY", categoryQuery);
        queriesForEnumerations.put("DERBY_RIDW.D_REQUEST_CATEGORY", derbyCategoryQuery);
        queriesForEnumerations.put("RIDW.D_REQUEST_STATUS", requestResolutionStatusQuery);
        queriesForEnumerations.put("RIDW.D_REQUEST_STATUS_GROUP_CATEGORY", requestStatusGroupCategoryQuery);
        queriesForEnumerations.put("RIDW.D_STATUS", statusQuery);
        queriesForEnumerations.put("RICALM.VW_RQRMENT_TYPE", requirementTypeQuery);
        queriesForEnumerations.put("RIDW.VW_TESTSCRIPT_TYPE", testScriptTypeQuery);
        queriesForEnumerations.put("RIDW.VW_TESTPLAN.NAME", testPlanQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_TESTPLAN.NAME", derbyTestPlanQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST.STORY_POINTS", storyPointsQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY.STORY_POINTS", storyPointsQuery);
        queriesForEnumerations.put("RIDW.VW_EXECUTION_RESULT.VERDICT", verdictResultQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST.REQUEST_STATUS", requestResolutionStatusQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST.REQUEST_STATUS_GROUP_CATEGORY", requestStatusGroupCategoryQuery);

        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY.REQUEST_STATUS", requestResolutionStatusQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY.REQUEST_STATUS_GROUP_CATEGORY", requestStatusGroupCategoryQuery);

        queriesForEnumerations.put("RIDW.VW_REQUEST_STATE_HISTORY.REQUEST_STATUS", requestResolutionStatusQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST_STATE_HISTORY.REQUEST_STATUS_GROUP_CATEGORY", requestStatusGroupCategoryQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST_STATE_HISTORY.PREV_REQUEST_STATUS", requestResolutionStatusQuery);
        queriesForEnumerations.put("RIDW.VW_REQUEST_STATE_HISTORY.PREV_REQUEST_STATUS_GROUP_CATEGORY", requestStatusGroupCategoryQuery);
        // Configuration ids map to the attribute-name query, so the values offered are attribute
        // names; the work item and suite execution record keys share it.
        queriesForEnumerations.put("RIDW.VW_EXECUTION_WORKITEM.CONFIGURATION_ID", qmConfigurationAttributeQuery);
        queriesForEnumerations.put("RICALM.VW_TIMESHEET_ENTRY.REFERENCE_ID", timeSheetEntryTimeCodeQuery);

        queriesForEnumerations.put("RICALM.VW_TESTPLAN_OBJECTIVESTATUS.STATE", testPlanObjectiveStateQuery);
        queriesForEnumerations.put("RIDW.VW_REQUIREMENT_COLLECTION.COLLECTION_TYPE", reqCollectionTypeQuery);
        queriesForEnumerations.put("RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME", testPlanIterationQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_TESTSUITE_EXECUTION_RECORD.ITERATION_NAME", derbyTestPlanIterationQuery);
        queriesForEnumerations.put("RIDW.VW_EXECUTION_RESULT.ITERATION_NAME", testPlanIterationQuery);
        queriesForEnumerations.put("DERBY_RIDW.VW_EXECUTION_RESULT.ITERATION_NAME", derbyTestPlanIterationQuery);
        queriesForEnumerations.put("RIDW.VW_TESTSUITE_EXECUTION_RECORD.CONFIGURATION_ID", qmConfigurationAttributeQuery);
        queriesForEnumerations.put("RIDW.VW_TESTSUITE.NAME", testSuiteQuery);
        queriesForEnumerations.put("RIDW.VW_TESTSUITE_EXECUTION_RECORD.CURRENT_SUITELOG_ID", testSuiteLogCurrentVerdictQuery);

        // Star Schema category lookups
        queriesForEnumerations.put("RIDW_VW_TESTCASE_CATEGORY_LOOKUP__link", testCaseCategoryQuery);
        // Link keys replace the schema dot with '_' and end in __link; the DERBY_ prefix is still
        // attached with '_' so these entries match the vendor lookup.
        queriesForEnumerations.put("DERBY_RIDW_VW_TESTCASE_CATEGORY_LOOKUP__link", derbyTestCaseCategoryQuery);
        queriesForEnumerations.put("RIDW_VW_TESTPLAN_CATEGORY_LOOKUP__link", testPlanCategoryQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_TESTPLAN_CATEGORY_LOOKUP__link", derbyTestPlanCategoryQuery);
        queriesForEnumerations.put("RIDW_VW_TESTSUITE_CATEGORY_LOOKUP__link", testSuiteCategoryQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_TESTSUITE_CATEGORY_LOOKUP__link", derbyTestSuiteCategoryQuery);
        queriesForEnumerations.put("RIDW_VW_EXECWI_CATEGORY_LOOKUP__link", testERCategoryQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_EXECWI_CATEGORY_LOOKUP__link", derbyTestERCategoryQuery);
        // No DERBY_ entry exists for this key, so requirementCollectionQuery is used unchanged on
        // every vendor.
        queriesForEnumerations.put("RIDW_VW_REQUICOL_REQUIREMENT_LOOKUP__link", requirementCollectionQuery);
        queriesForEnumerations.put("RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link", testERIterationQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_EXECWORKITEM_ITER_LOOKUP__link", derbyTestERIterationQuery);
        queriesForEnumerations.put("RIDW_VW_EXECRESULT_CATEGORY_LOOKUP__link", testResultCategoryQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_EXECRESULT_CATEGORY_LOOKUP__link", derbyTestResultCategoryQuery);
        queriesForEnumerations.put("RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link", testPlanIterationQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_TESTPLAN_ITERATION_LOOKUP__link", derbyTestPlanIterationQuery);
        queriesForEnumerations.put("RIDW_VW_TESTSCRIPT_CATEGORY_LOOKUP__link", testScriptCategoryQuery);
        queriesForEnumerations.put("DERBY_RIDW_VW_TESTSCRIPT_CATEGORY_LOOKUP__link", derbyTestScriptCategoryQuery);

        // CLM Star Schema team, project and category lookups
        queriesForEnumerations.put("RICALM.VW_RQST_TEAM_EXT.TEAM_NAME", teamQuery);
        // Request team, project and category extension keys reuse the generic team, project and
        // category queries and their Derby twins.
        queriesForEnumerations.put("DERBY_RICALM.VW_RQST_TEAM_EXT.TEAM_NAME", derbyTeamQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_PROJECT_EXT.PROJECT_NAME", projectQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_CATEGORY_EXT.CATEGORY_NAME", categoryQuery);
        queriesForEnumerations.put("DERBY_RICALM.VW_RQST_CATEGORY_EXT.CATEGORY_NAME", derbyCategoryQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY_TEAM_EXT.TEAM_NAME", teamQuery);
        queriesForEnumerations.put("DERBY_RICALM.VW_RQST_HISTORY_TEAM_EXT.TEAM_NAME", derbyTeamQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY_PROJECT_EXT.PROJECT_NAME", projectQuery);
        queriesForEnumerations.put("RICALM.VW_RQST_HISTORY_CATEGORY_EXT.CATEGORY_NAME", categoryQuery);
        queriesForEnumerations.put("DERBY_RICALM.VW_RQST_HISTORY_CATEGORY_EXT.CATEGORY_NAME", derbyCategoryQuery);

    }
    /**
     * Created eagerly at class load; the constructor does no work, so its position among the
     * static tables does not matter.
     */
    private static DWEnumerationExtension instance = new DWEnumerationExtension();

    private static ArrayList<String> sqlEnumerationVendors = new ArrayList<String>();
    static {
        // Each vendor name is upper-cased and trimmed before use. That gives DERBY both as the key
        // prefix in queriesForEnumerations and as the key compared with the endpoint's database
        // vendor name.
        sqlEnumerationVendors.add("derby");
        // add other database vendors that have specific SQL queries
    }

    /**
     * Returns the one shared instance, so every caller sees the same registered properties.
     */
    public static DWEnumerationExtension getInstance() {
        return instance;
    }

    private DWEnumerationExtension() {
        // hidden constructor
    }

    // return true if this enumeration type should be populated instantly when
    // the model is loaded.
    // return false if values should be populated lazily when each is used.
    public boolean populateOnLoad() {
        return false;
    }

    // return true if this type is an enumeration type
    public boolean isEnumerationType(IMetaType metaType) {
        // Any metatype that is not a DwMetaType, including null, is rejected before the cast.
        if (!(metaType instanceof DwMetaType)) {
            return false;
        }

        DwMetaType dwMetaType = (DwMetaType) metaType;

        // Table names are compared exactly against both lists; a table found in neither is not an
        // enumeration type.
        if (!enumTypesWithProjects.contains(dwMetaType.getDbTableName()) && !enumTypesWithoutProjects.contains(dwMetaType.getDbTableName())) {
            return false;
        }

        return true;
    }

    /*
     * Determine whether a property should return a list of enumeration values
     */
    public boolean isEnumerationProperty(IMetaProperty property) {

        // Decided only by registration through addEnumerationPropertyWithSQL. The default map is
        // always written there before any vendor entry, so a property with vendor SQL is always
        // reported here too.
        return propertyWithEnumSQL.containsKey(property);
    }

    public void addEnumerationPropertyWithSQL(IMetaProperty property, String sql) {

        // A null key registers only the default SQL and skips the vendor lookup.
        addEnumerationPropertyWithSQL(property, sql, null);

    }

    public void addEnumerationPropertyWithSQL(IMetaProperty property, String sql, String key) {
        // The default SQL is stored even when it is null, which makes getEnumerationValues fall
        // through to the join-derived query. Registering a property again replaces its default
        // SQL, but vendor entries from an earlier call stay unless the new key supplies the same
        // vendor.
        propertyWithEnumSQL.put(property, sql);
        if (key != null) {
            for (String dbVendor : sqlEnumerationVendors) {
                // Example: vendor 'derby' and key 'RIDW.VW_TEAM' give 'DERBY_RIDW.VW_TEAM', which
                // maps to derbyTeamQuery, stored under 'DERBY'; a key with no DERBY_ entry adds
                // nothing.
                String query = queriesForEnumerations.get(dbVendor.toUpperCase(Locale.ENGLISH).trim() + "_" + key);
                if (query != null) {
                    // The per-property vendor map is created on the first vendor match and reused
                    // afterwards.
                    Map<String, String> vendorQuery = propertyWithEnumVendorSQL.get(property);
                    if (vendorQuery == null) {
                        vendorQuery = new HashMap<String, String>();
                        propertyWithEnumVendorSQL.put(property, vendorQuery);
                    }
                    vendorQuery.put(dbVendor.toUpperCase(Locale.ENGLISH).trim(), query);
                }
            }
        }
    }

    /**
     * Returns the value list for one property, or null when the metamodel has no datasource
     * endpoint or the join-derived path finds no usable column or enumeration table. A non-empty
     * projectIds narrows results to those projects, and searchString is a '*'-wildcard prefix
     * pattern. showArchived matters only for queries that carry IsNotSoftDeletedFilter;
     * limitNumberOfResults and service are passed on to SqlUtils.simpleSqlExecute.
     */
    public List<EnumerationValue> getEnumerationValues(DwMetaProperty property, List<String> projectIds, String searchString, boolean showArchived, boolean limitNumberOfResults,
            BaseRestService service) {

        String idColumn;
        final String nameColumn;
        final String projectNameColumn;

        // idColumn stays null unless an IdColumnHolder marker supplies one, and a null idColumn
        // makes the row callback use each name as its id.
        idColumn = null;
        nameColumn = "name";
        projectNameColumn = "projectname";

        String sql;

        EndpointBean endpointBean = null;

        // Get the datasource from the metamodel
        if (((IMetaType) property.getOwner()).getMetaModel() instanceof MetaModel) {
            // Only a MetaModel owner exposes a datasource; with any other metamodel endpointBean
            // stays null and the method returns null.
            MetaModel owner = (MetaModel) ((IMetaType) property.getOwner()).getMetaModel();
            endpointBean = owner.getMetamodelType().getDataSource();
        }

        if (endpointBean == null) {
            // We don't have a way to connection to the server b/c we don't know the server URI
            return null;
        }

        final List<EnumerationValue> enumerationValues;

        final boolean hasDisplayName;

        // Exact URI match here, unlike the substring match used for slash encoding just below.
        if (enumTypesWithDisplayNames.contains(property.getURI())) {
            hasDisplayName = true;
        } else {
            hasDisplayName = false;
        }

        // A null URI leaves encodeSlashes false instead of failing.
        boolean encodeSlashes = false;
        if (property.getURI() != null) {
            for (String t : enumTypesEncodeSlashes) {
                if (property.getURI().contains(t)) {
                    encodeSlashes = true;
                    break;
                }
            }
        }

        sql = null;

        // choose the overriding vendor specific sql, if it exists

        if (propertyWithEnumVendorSQL.containsKey(property)) {
            // Vendor names are compared in upper case to match the DERBY key built at
            // registration, and getDatabaseVendorName must be non-null on this path. A vendor with
            // no override yields null here, and the default SQL is tried next.
            String dbVendor = endpointBean.getDatabaseVendorName().toUpperCase(Locale.ENGLISH).trim();

            sql = propertyWithEnumVendorSQL.get(property).get(dbVendor);
        }

        if (sql == null) {

            sql = propertyWithEnumSQL.get(property);
        }

        // Reached when no SQL, or a null one, was registered for the property: a query is derived
        // from the property's joins instead.
        if (sql == null) {

            // Now try to find the enumeration property
            String column = null;

            DwMetaType dwMetaType = (DwMetaType) property.getType();

            // Takes the first join entry, scanning every join in order, whose text before its last
            // dot equals the type's table name. For table RIDW.VW_TEST_STATUS, an entry
            // RIDW.VW_TEST_STATUS.TEST_STATUS_ID would be chosen. The ix > 0 test skips entries
            // with no dot or a leading one.
            outerloop: for (String[] join : property.getJoins()) {
                for (String c : join) {
                    int ix = c.lastIndexOf(".");
                    if (ix > 0 && c.substring(0, ix).equals(dwMetaType.getDbTableName())) {
                        column = c;
                        break outerloop;
                    }
                }
            }

            // Without a join column on the type's table there is nothing to select, and null is
            // returned rather than an empty list.
            if (column == null) {
                return null;
            }

            // Even with a matching join column, the type's table must appear in one of the two
            // enumeration lists.
            DwMetaType metaType = (DwMetaType) property.getType();
            if (!isEnumerationType(metaType)) {
                return null;
            }

            String table;

            // Recomputes the table from the chosen column; after the match above it equals the
            // type's table name.
            int ix = column.lastIndexOf(".");
            if (ix > 0) {
                table = column.substring(0, ix);
            } else {
                return null;
            }
            String tableColumn = table + _name;
            String projectColumn = table + _projectName;

            // Maps each selected column to an alias. The join column becomes id and TABLE.NAME
            // becomes name, and TABLE.PROJECT_NAME becomes projectname only for project-bearing
            // types. The result of SqlUtils.getSQL is the base query to which a WHERE is appended.
            Map<String, String> selectedAliasMap = new HashMap<String, String>();
            selectedAliasMap.put(column, "id");
            selectedAliasMap.put(tableColumn, nameColumn);
            if (enumTypesWithProjects.contains(metaType.getDbTableName())) {
                selectedAliasMap.put(projectColumn, projectNameColumn);
            }

            sql = SqlUtils.getSQL(table, selectedAliasMap);

            StringBuilder whereStr = new StringBuilder();

            // If the type has projects, create WHERE filter for the given projects
            if (projectIds != null && !projectIds.isEmpty() && enumTypesWithProjects.contains(metaType.getDbTableName())) {
                // Project filtering applies only to project-bearing types and only for a non-empty
                // projectIds; an empty list means no project restriction.
                appendProjectFilter(whereStr, table + ".PROJECT_ID", projectIds);

            }
            // If we search for text, create WHERE filter for the search by text
            appendSearchString(whereStr, searchString, tableColumn);

            // Any project and search conditions were already joined with AND inside whereStr.
            // showArchived plays no part on this path.
            if (whereStr.length() > 0) {
                sql += "\nWHERE " + whereStr;
            }

            FileUtils.debug("sql:\n" + sql);
            // idColumn is still null here, so each value's id is its display name rather than the
            // column aliased as id.
            enumerationValues = getEnumerationValues(endpointBean, idColumn, nameColumn, projectNameColumn, sql, service, hasDisplayName, limitNumberOfResults, encodeSlashes);
            // getEnumerationValues always returns a new list, so size() is never called on null.
            FileUtils.debug("enumerationValues: " + enumerationValues.size() + ",\t\t\"" + metaType.getURI() + "\",");
            return enumerationValues;

        }

        StringBuilder archivedWhereStr = new StringBuilder();
        // Markers are stripped from the end of the string backwards: IsNotSoftDeletedFilter first,
        // then ProjectIdColumnHolder, SearchColumnHolder and IdColumnHolder, so each substring
        // taken after a marker holds only that marker's text. For iterationQuery with showArchived
        // false this yields 'T1.ISSOFTDELETED = 0', then 'T1.PROJECT_ID', then the search
        // expression, then 'id'.
        if (sql.indexOf(IsNotSoftDeletedFilter) > -1) {
            if (!showArchived) {
                int index = sql.indexOf(IsNotSoftDeletedFilter) + IsNotSoftDeletedFilter.length();

                if (index < sql.length()) {
                    String tableColumn = sql.substring(index).trim();
                    archivedWhereStr.append(tableColumn);
                }
            }
            // The marker and its predicate are cut off whether or not the predicate was used, so
            // no marker text reaches the database.
            sql = sql.substring(0, sql.indexOf(IsNotSoftDeletedFilter));
        }
        StringBuilder projectWhereStr = new StringBuilder();
        // With a null or empty projectIds the project column is discarded and no project filter is
        // added.
        if (sql.indexOf(ProjectIdColumnHolder) > -1) {

            if (projectIds != null && !projectIds.isEmpty()) {
                int index = sql.indexOf(ProjectIdColumnHolder) + ProjectIdColumnHolder.length();

                if (index < sql.length()) {
                    String projectIdColumn = sql.substring(index).trim();
                    appendProjectFilter(projectWhereStr, projectIdColumn, projectIds);

                }
            }
            sql = sql.substring(0, sql.indexOf(ProjectIdColumnHolder));
        }
        String nameTableColumn = null;
        // Without SearchColumnHolder, the search column comes from the select list. The code takes
        // the text before the first 'as name' (matched case-insensitively), then its last
        // space-separated token, so 'SELECT DISTINCT T1.NAME as name, ...' gives T1.NAME. This
        // path relies on the query containing 'as name'.
        if (sql.indexOf(SearchColumnHolder) > -1) {
            int index = sql.indexOf(SearchColumnHolder) + SearchColumnHolder.length();

            if (index < sql.length()) {
                nameTableColumn = sql.substring(index).trim();

            }
            sql = sql.substring(0, sql.indexOf(SearchColumnHolder));
        } else {
            // If we do not have the SearchColumnHolder, assume the name table column is everything before the AS
            nameTableColumn = sql.substring(0, sql.toLowerCase(Locale.ENGLISH).indexOf("as name")).trim();
            // Now get the last space as everything after that is the column name
            nameTableColumn = nameTableColumn.substring(nameTableColumn.lastIndexOf(" ") + 1);
        }

        // set the idColumn name for queries that chose not to use an id field
        if (sql.indexOf(IdColumnHolder) > -1) {
            // The text after the marker, such as 'id' or 'name', is the result column read as each
            // value's id.
            int index = sql.indexOf(IdColumnHolder) + IdColumnHolder.length();

            if (index < sql.length()) {
                idColumn = sql.substring(index).trim();
            }
            sql = sql.substring(0, sql.indexOf(IdColumnHolder));
        }

        // add the search string filter
        StringBuilder searchWhereStr = new StringBuilder();
        // A null search column, or a search string that is empty, blank or a bare '*', adds
        // nothing.
        appendSearchString(searchWhereStr, searchString, nameTableColumn);

        // replace the final where string
        StringBuilder finalWhereStr = new StringBuilder();

        // Now add the where filters to this query
        if (archivedWhereStr.length() > 0 || projectWhereStr.length() > 0 || searchWhereStr.length() > 0) {

            // If the query string doesn't have a WHERE currently
            if (sql.toUpperCase(Locale.ENGLISH).indexOf("WHERE ") == -1) {
                // The test is case-insensitive and matches 'WHERE ' anywhere in the remaining SQL,
                // so categoryQuery's WHERE T1.NAME <> ' ' makes the filters start with AND.
                finalWhereStr.append(" WHERE ");
            } else {
                finalWhereStr.append(" AND ");
            }
        }

        // Pieces join in a fixed order, archive predicate, then project group, then search
        // condition, with AND only between non-empty pieces. Example: projectQuery with
        // showArchived false, ids that sanitize to 12 and 15 and no search gives ' WHERE
        // T1.ISSOFTDELETED = 0 AND ( T1.PROJECT_ID=12 OR T1.PROJECT_ID=15) '.
        finalWhereStr.append(archivedWhereStr);

        if (projectWhereStr.length() > 0) {
            if (archivedWhereStr.length() > 0) {
                finalWhereStr.append(" AND ");
            }
            finalWhereStr.append(projectWhereStr);
        }

        if (searchWhereStr.length() > 0) {

            // if the orig string has either an IsNotSoftDeleted or a Project Column, then we need to add an AND before searching
            if (archivedWhereStr.length() > 0 || projectWhereStr.length() > 0) {
                finalWhereStr.append(" AND ");
            }

            finalWhereStr.append(searchWhereStr);
        }

        // If either is populated, then we insert the totalWhere before any order by and after the WHERE/AND clause
        if (finalWhereStr.length() > 0) {
            // The filter is inserted before ORDER BY so the clauses stay in valid order. The
            // builder starts from the upper-cased SQL, the same text the index was found in, so
            // the position is consistent and the returned query is upper case apart from the
            // inserted filter.
            int orderByIndex = sql.toUpperCase(Locale.ENGLISH).indexOf("ORDER BY");

            // If there is an orderby, then we add the where before it
            if (orderByIndex > -1) {
                StringBuilder sqlBuilder = new StringBuilder(sql.toUpperCase(Locale.ENGLISH));
                sqlBuilder.insert(orderByIndex, finalWhereStr + " ");
                sql = sqlBuilder.toString();
            } else { // else we add the where string to the end
                sql += finalWhereStr;
            }
        }

        // Unlike the join-derived path, no project-name column is passed for override queries.
        enumerationValues = getEnumerationValues(endpointBean, idColumn, nameColumn, null, sql, service, hasDisplayName, limitNumberOfResults, encodeSlashes);
        return enumerationValues;

    }

    /**
     * Builds '( COL=a OR COL=b ... ) ', passing each id through SanitizeUtil as an integer value.
     * Both callers in this class call it only with a non-empty list.
     */
    private void appendProjectFilter(StringBuilder whereStr, String fullProjectIdColumn, List<String> projectIds) {
        // Add the project ID's to the string
        int i = 0;
        whereStr.append("( ");
        for (String projectId : projectIds) {
            // if we are at the second index or later, add an OR
            if (i > 0) {
                whereStr.append(" OR ");
            }
            projectId = SanitizeUtil.sanitizeSqlValue(projectId, SanitizeUtil.SanitizeValueType.Integer);
            whereStr.append(fullProjectIdColumn).append("=").append(projectId);
            i++;
        }
        whereStr.append(") ");
    }

    /**
     * Adds '( LOWER(col) LIKE 'pattern' )', prefixed by AND when whereStr already holds a
     * condition. Nothing is added for a null column or for a search string that parses to null.
     */
    private void appendSearchString(StringBuilder whereStr, String searchString, String tableColumn) {
        if (tableColumn == null) {
            return;
        }
        // Set search string
        searchString = parseSearchString(searchString);
        if (searchString != null) {
            if (whereStr.length() > 0) {
                whereStr.append(" AND ");
            }
            whereStr.append("( LOWER(").append(tableColumn).append(") LIKE '").append(searchString).append("'").append(" )");
        }
    }

    /**
     * Runs sql through SqlUtils.simpleSqlExecute and collects one EnumerationValue per accepted
     * row. names and ids exist only for this call and de-duplicate display names. The first row
     * keeps its name, later rows with the same name and a numeric id get ' (2)', ' (3)' and so on,
     * and later rows with a non-numeric or missing id are dropped.
     */
    private List<EnumerationValue> getEnumerationValues(EndpointBean endpointBean, final String idColumn, final String nameColumn, final String projectName, String sql, BaseRestService service,
            final boolean hasDisplayName, boolean limitNumberOfResults, final boolean encodeSlashes) {
        final List<EnumerationValue> enumerationValues;
        enumerationValues = new ArrayList<EnumerationValue>();
        final Set<String> names = new HashSet<String>();
        final Map<String, Integer> ids = new HashMap<String, Integer>();
        SqlUtils.QueryResultCallBack callback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                String newNameValue = null;
                // Values are read by alias: nameColumn is 'name', and parentid is read on every
                // row, although only the iteration queries select a parent id.
                String nameValue = oneResult.get(nameColumn);
                String idValue = idColumn == null ? nameValue : oneResult.get(idColumn);
                String parentId = oneResult.get("parentid");

                // Rows with a missing or blank name, or a name starting with 'info not available'
                // in any letter case, are skipped and count as not added.
                if (nameValue == null || nameValue.equalsIgnoreCase("Info not available") || nameValue.toLowerCase(Locale.ENGLISH).startsWith("info not available")
                        || nameValue.trim().length() == 0) {
                    return false;
                }

                // Example: rows ('Sprint 1', 4), ('Sprint 1', 7), ('Sprint 1', 9) become 'Sprint
                // 1', 'Sprint 1 (2)' and 'Sprint 1 (3)'. names keeps only the unsuffixed name, and
                // the counter in ids rises per original name. When idColumn is null the id is the
                // name itself, so duplicates survive only if the name is numeric.
                if (names.contains(nameValue)) {
                    try {
                        // Integer.parseInt also throws for a null idValue, and the catch turns
                        // that into a skipped row.
                        Integer.parseInt(idValue);
                    } catch (Exception e) {
                        return false;
                    }
                    Integer value = ids.get(nameValue);
                    if (value == null) {
                        value = new Integer(2);
                    } else {
                        value++;
                    }
                    newNameValue = nameValue + " (" + value + ")";
                    ids.put(nameValue, value);
                } else {
                    names.add(nameValue);
                }
                if (newNameValue != null) {
                    nameValue = newNameValue;
                }

                // The project name comes from the column passed in, which is 'projectname' on the
                // join-derived path.
                String projectNameValue = oneResult.get(projectName);
                if (idValue != null) {

                    // Override the display value if hasDisplayName is true
                    if (hasDisplayName) {
                        // The locale comes from the current servlet request through
                        // ServletThreadContext. The name, possibly already suffixed, is the
                        // message key, and a null result keeps the original name.
                        String displayName = DWMetaModelMessages.getClientString(nameValue, MetamodelService.getLocale(ServletThreadContext.getCurrent().getServletRequest()));

                        if (displayName != null) {
                            nameValue = displayName;
                        }
                    }

                    // Encode forward slashes in the display name
                    if (encodeSlashes && nameValue.contains("/")) {
                        // This runs after the display-name override, so translated names are
                        // encoded too. "Release 1/2" becomes "Release 1&#47;2".
                        nameValue = nameValue.replace("/", "&#47;");
                    }

                    EnumerationValue enumValue = new EnumerationValue(nameValue, idValue, null, projectNameValue, parentId);

                    // Each 'column:attribute' pair copies an optional result column into a named
                    // property: name1 becomes 'name' and name2 becomes 'project'. A property is
                    // added only when its column value is non-null.
                    String[] extraProperties = { "name1:name", "name2:project" };

                    for (String prop : extraProperties) {
                        String[] parts = prop.split(":");
                        String colName = parts[0];
                        String atrName = parts[1];
                        String value = oneResult.get(colName);

                        if (value != null) {
                            enumValue.addProperty(atrName, value);
                        }
                    }

                    enumerationValues.add(enumValue);
                    // true marks a row that produced a value; every skipped row returns false.
                    return true;
                }
                return false;
            }
        };
        // limitNumberOfResults and service are handed to SqlUtils unchanged, and the list filled
        // by the callback is returned afterwards.
        SqlUtils.simpleSqlExecute(endpointBean, sql, callback, limitNumberOfResults, service);
        return enumerationValues;
    }

    /**
     * @param endpoint
     * @param searchString
     * @param showArchived
     * @return a List of users based on the search string. if the search string is null, return all users
     */
    public List<IUser> getUsers(EndpointBean endpoint, String searchString, boolean showArchived, BaseRestService service) {

        // Selects the resource id, archive flag, login name, full name and reference id under the
        // aliases the callback reads.
        StringBuilder sql = new StringBuilder("SELECT RIDW.VW_RESOURCE.RESOURCE_ID AS resourceid, RIDW.VW_RESOURCE.ISSOFTDELETED AS isarchived, ");
        sql.append("RIDW.VW_RESOURCE.NAME AS userid, RIDW.VW_RESOURCE.FULL_NAME AS fullname, RIDW.VW_RESOURCE.REFERENCE_ID AS mbox\n");
        sql.append("FROM RIDW.VW_RESOURCE");

        // Example: search 'jo' with showArchived false gives 'WHERE
        // LOWER(RIDW.VW_RESOURCE.FULL_NAME) LIKE 'jo%' AND RIDW.VW_RESOURCE.ISSOFTDELETED=0'
        // before ORDER BY fullname. A null or '*' search leaves only the archive filter.
        searchString = parseSearchString(searchString);
        if (searchString != null) {
            searchString = "LOWER(RIDW.VW_RESOURCE.FULL_NAME) LIKE '" + searchString + "'";
            sql.append("\nWHERE ").append(searchString);
        }
        // showArchived true drops the ISSOFTDELETED filter, so archived users are listed and
        // flagged by their isarchived value.
        if (!showArchived) {
            // If the metadata already has a where clause (b/c there is a search string), then add the IS_DELETED to it using AND
            if (sql.indexOf("WHERE ") > -1) {
                sql.append(" AND ");
            } else { // Otherwise, add just the IS_DELETED to it
                sql.append("\nWHERE ");
            }
            sql.append("RIDW.VW_RESOURCE.ISSOFTDELETED=0");
        }
        sql.append("\nORDER BY fullname");

        final List<IUser> list = new ArrayList<IUser>();

        SqlUtils.QueryResultCallBack callback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                String mboxValue = oneResult.get("mbox");
                if (mboxValue == null) {
                    // A missing reference id becomes 'unknown' instead of skipping the user.
                    mboxValue = "unknown";
                }
                int arch = 0;
                try {
                    // A missing or non-numeric isarchived throws NumberFormatException, which is
                    // caught and leaves the user marked not archived.
                    arch = Integer.parseInt(oneResult.get("isarchived"));
                } catch (NumberFormatException ne) {

                }

                IUser user = new User(oneResult.get("resourceid"), oneResult.get("userid"), oneResult.get("fullname"), mboxValue, (arch != 0));

                list.add(user);
                return true;
            }
        };
        // true is passed as limitNumberOfResults, so this lookup is limited, unlike the project
        // and access-context queries.
        SqlUtils.simpleSqlExecute(endpoint, sql.toString(), callback, true, service);

        return list;
    }

    /**
     * @param endpoint
     * @param userResourceIds
     * @return a List of users based on the given resource ID's
     */
    public List<IUser> resolveUsers(EndpointBean endpoint, final String[] userResourceIds, BaseRestService service) {
        // Null or empty input returns the shared immutable empty list without querying, so callers
        // must not add to it.
        if (userResourceIds == null || userResourceIds.length < 1) {
            return Collections.emptyList();
        }
        StringBuilder sql = new StringBuilder("SELECT RIDW.VW_RESOURCE.RESOURCE_ID AS resourceid, RIDW.VW_RESOURCE.ISSOFTDELETED AS isarchived, ");
        sql.append("RIDW.VW_RESOURCE.NAME AS userid, RIDW.VW_RESOURCE.FULL_NAME AS name, RIDW.VW_RESOURCE.REFERENCE_ID AS mbox\n");
        sql.append("FROM RIDW.VW_RESOURCE");

        // One id gives a plain equality; several give '(RESOURCE_ID = a OR RESOURCE_ID = b ...)'.
        // Each id passes through SanitizeUtil as an integer value. No soft-delete filter is added,
        // so archived users can still be resolved.
        if (userResourceIds.length == 1) {
            sql.append("\nWHERE RIDW.VW_RESOURCE.RESOURCE_ID = " + SanitizeUtil.sanitizeSqlValue(userResourceIds[0], SanitizeUtil.SanitizeValueType.Integer));
        } else {
            // Create the user id's string
            StringBuilder condition = new StringBuilder();
            condition.append("\nWHERE (");
            for (int i = 0; i < userResourceIds.length; i++) {
                if (i != 0) {
                    condition.append(" OR ");
                }

                condition.append("RIDW.VW_RESOURCE.RESOURCE_ID = " + SanitizeUtil.sanitizeSqlValue(userResourceIds[i], SanitizeUtil.SanitizeValueType.Integer));
            }
            condition.append(")");
            sql.append(condition);
        }
        sql.append("\nORDER BY name");

        final List<IUser> list = new ArrayList<IUser>();

        SqlUtils.QueryResultCallBack callback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                // Rows without a reference id are skipped here, whereas getUsers substitutes
                // 'unknown'.
                String mboxValue = oneResult.get("mbox");
                if (mboxValue == null) {
                    return false;
                }
                if (mboxValue == null) {
                    return false;
                }
                int arch = 0;
                try {
                    arch = Integer.parseInt(oneResult.get("isarchived"));
                } catch (NumberFormatException ne) {

                }

                // The full name is read from the 'name' alias, where getUsers reads 'fullname'.
                IUser user = new User(oneResult.get("resourceid"), oneResult.get("userid"), oneResult.get("name"), mboxValue, (arch != 0));

                list.add(user);
                return true;
            }
        };
        // Each accepted row is added by the callback, so the list holds only resources that were
        // found and had a reference id.
        SqlUtils.simpleSqlExecute(endpoint, sql.toString(), callback, true, service);

        return list;
    }

    /**
     * Turns a '*' wildcard search into a SQL LIKE prefix pattern, or null for no filter. Example:
     * "a**b*" collapses to "a*b*", loses its trailing '*' to give "a*b", then becomes "a%b" and
     * finally "a%b%". "O'Brien" becomes "O''Brien%". Null, blank, "*" and "**" all give null.
     */
    private String parseSearchString(String searchString) {
        // Set search string
        if (searchString == null || searchString.trim().length() <= 0 || searchString.equals("*")) {
            return null;
        }
        // Example: "***" becomes "**" after one pass and "*" after the next, which the check below
        // turns into null.
        while (searchString.indexOf("**") > -1) {
            searchString = searchString.replace("**", "*"); // replace all **'s with a * to prevent a DB error
        }

        // Reached when the input held only asterisks, which the loop has reduced to a single '*'.
        if (searchString.equals("*")) {
            searchString = null;
        } else {

            // If it ends in a *, we ignore it because we alwyas append a * to the end
            if (searchString.endsWith("*") && searchString.length() > 1) {
                // Dropping a trailing '*' keeps the pattern from ending in '%%' once '%' is
                // appended below.
                searchString = searchString.substring(0, searchString.length() - 1);
            }
            // Replace ' chars with '' to prevent injection
            searchString = searchString.replace("'", "''");
            // Replace * with SQL's % wildcard
            searchString = searchString.replace("*", "%");
            // Now we search with SQL wildcard at the end
            searchString = searchString + "%";
        }
        return searchString;
    }

    /**
     * Lists every non-deleted project, ordered by name and class name, with limitNumberOfResults
     * false. Rows whose id is missing or '-1' are skipped.
     */
    public List<IProject> getUserProjects(EndpointBean endpoint, UserAccountBean user, BaseRestService service) {
        final List<IProject> list = new ArrayList<IProject>();

        StringBuilder sql = new StringBuilder("SELECT DISTINCT RIDW.VW_PROJECT.NAME AS name, RIDW.VW_PROJECT.PROJECT_CLASS_NAME AS className, RIDW.VW_PROJECT.PROJECT_ID AS id\n");
        sql.append("FROM RIDW.VW_PROJECT\n");
        sql.append("WHERE RIDW.VW_PROJECT.ISSOFTDELETED = 0\n");
        sql.append("ORDER BY name, className\n");

        SqlUtils.QueryResultCallBack callback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                String idValue = oneResult.get("id");
                // '-1' ids are excluded, matching the -1 checks used elsewhere against the
                // warehouse tables.
                if (idValue != null && !idValue.equals("-1")) {
                    IProject project = new Project(idValue, oneResult.get("name"), oneResult.get("classname"));

                    list.add(project);
                    return true;
                }

                return false;

            }
        };

        SqlUtils.simpleSqlExecute(endpoint, sql.toString(), callback, false, service);

        return list;
    }

    /**
     * Collects the project and team ids linked to the user's reference id, as AccessContext
     * entries of kind 'Project' and 'Team'. A null or empty mbox returns an immutable empty list.
     * The mbox is wrapped in single quotes with inner quotes doubled, so a'b becomes 'a''b', and
     * the same literal is used in both queries.
     */
    public List<IAccessContext> getUserAccessContexts(EndpointBean endpoint, UserAccountBean user, BaseRestService service) {
        String mbox = user.getUserMbox();

        if (mbox == null || mbox.isEmpty()) {
            return Collections.emptyList();
        }
        // Escape the mbox for SQL
        mbox = "'" + mbox.replace("'", "''") + "'";
        final List<IAccessContext> list = new ArrayList<IAccessContext>();

        // Project contexts come from this first query and team contexts from the second, both
        // added to the same list. In both, missing ids and '-1' ids are skipped.
        StringBuilder sql = new StringBuilder("SELECT L.PROJECT_ID AS id\n");
        sql.append("FROM RIDW.VW_PROJECT_RESOURCE_LOOKUP L JOIN RIDW.VW_RESOURCE R ON R.RESOURCE_ID = L.RESOURCE_ID\n");
        sql.append("WHERE R.REFERENCE_ID = ").append(mbox).append("\n");

        SqlUtils.QueryResultCallBack callback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                String idValue = oneResult.get("id");
                if (idValue != null && !idValue.equals("-1")) {
                    IAccessContext context = new AccessContext(idValue, "Project");

                    list.add(context);
                    return true;
                }
                return false;
            }
        };

        SqlUtils.simpleSqlExecute(endpoint, sql.toString(), callback, false, service);

        // Same shape as the project query, read from the team lookup view so that team memberships
        // are also granted as contexts.
        StringBuilder teamSql = new StringBuilder("SELECT L.TEAM_ID AS id\n");
        teamSql.append("FROM RIDW.VW_TEAM_RESOURCE_LOOKUP L JOIN RIDW.VW_RESOURCE R ON R.RESOURCE_ID = L.RESOURCE_ID\n");
        teamSql.append("WHERE R.REFERENCE_ID = ").append(mbox).append("\n");

        SqlUtils.QueryResultCallBack teamCallback = new SqlUtils.QueryResultCallBack() {
            @Override
            public boolean processResult(QueryResultsEntry oneResult) {
                String idValue = oneResult.get("id");
                if (idValue != null && !idValue.equals("-1")) {
                    IAccessContext context = new AccessContext(idValue, "Team");

                    list.add(context);
                    return true;
                }
                return false;
            }
        };

        // The list is returned only after both queries have been handed to SqlUtils; neither query
        // limits its results.
        SqlUtils.simpleSqlExecute(endpoint, teamSql.toString(), teamCallback, false, service);

        return list;
    }
}
