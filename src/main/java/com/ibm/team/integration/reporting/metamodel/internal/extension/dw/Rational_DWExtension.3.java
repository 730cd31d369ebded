package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Rational_DWExtension extends AbstractSQLExtension {

    private static Map<String, String> multiValuedStringProperties;
    private static Set<String> customMultiValuedStringTypes;

    private static Map<String, String> datatypeToExtensionTableMap;
    private static Map<String, String> datatypeToHistoryExtensionTableMap;

    private final String ontologyURI;
    private final String ontologyName;

    /**
     * Each thread sees only the map it set, so concurrent computations on different threads do not
     * read each other's endpoint status.
     */
    private static ThreadLocal<Map<String, EndpointComputationStatus>> threadLocalEndpointComputationStatusForEndpointUri;

    private static class LinkDesc {

        /**
         * A TreeSet drops duplicate names and keeps them sorted, so the joined name is stable
         * whatever the insertion order. Adding "b" then "a" gives "a, b".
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

        public LinkDesc(String name, List<String> projectIds) {
            names.add(name);
            // The list is kept as passed, so addProjectId changes the caller's list, and
            // getProjectIds hands out that same list.
            this.projectIds = projectIds;
            this.name = null;
        }

        public void addName(String name) {
            names.add(name);
            // Clearing the cache makes the next getName rebuild the string with the new name
            // included.
            this.name = null;
        }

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
     * Builds one LinkTypeInfo for each key of each map, passing true for source-side entries and
     * false for target-side ones. A null LinkDesc value gives a null display name and null project
     * ids. Whether equal entries collapse in the HashSet depends on LinkTypeInfo's equality.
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
        // Matching is exact and case-sensitive, so a differently cased or unqualified name is not
        // hidden.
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

    public Rational_DWExtension(String ontologyURI, String ontologyName) {

        // These static collections are shared by every instance and refilled by each constructor
        // call. The same keys get the same values, so repeated construction leaves their contents
        // unchanged. Keys take the form ontology URI + view + "." + column, and the value is the
        // separator between values.
        multiValuedStringProperties.put("CM/RIDW.VW_REQUEST.TAGS", "|");
        multiValuedStringProperties.put("CM/RICALM.VW_RQST_HISTORY.TAGS", "|");

        customMultiValuedStringTypes.add("stringList");
        customMultiValuedStringTypes.add("tags");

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
        // Several datatypes share one table. For example, mediumString, mediumHtml,
        // ENUMERATION_LIST_TYPE, stringList and tags all map to the STRING_M table, so a type
        // added here must pick the table whose column fits its values.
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

        // The history map mirrors the keys above with a HISTORY table for each. Adding a datatype
        // to one map without the other leaves history lookups for that type empty.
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
        // The map stays bound to the calling thread until it is replaced, and passing null makes
        // later lookups on this thread return null.
        threadLocalEndpointComputationStatusForEndpointUri.set(endpointComputationStatusForEndpointUri);
    }

    /**
     * Returns null when this thread has set no map or the endpoint URL has no entry, so callers
     * must handle a missing status.
     */
    private static EndpointComputationStatus getEndpointComputationStatus(EndpointBean endpoint) {
        Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUri = threadLocalEndpointComputationStatusForEndpointUri.get();
        if (endpointComputationStatusForEndpointUri == null) {
            return null;
        }
        return endpointComputationStatusForEndpointUri.get(endpoint.getEndpointURL());
    }

    /**
     * Returns the object model namespace name to be used for the given ontology uri.
     */
    public static String getOntologyName(String uri, Locale locale) {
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

        // All METRICS_ URIs share the one "Metrics" label, so the returned name is not unique per
        // URI; the same holds for the UTILITIES_ URIs below.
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
     * Every entry ends with "/", which getOntologyName relies on when it trims the last character.
     * "Common/" has no message key and is named by that trimming.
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

}
