/*
 * Shared string constants that name JSON properties for resources, LDAP connection settings,
 * connection test results, user search settings and group synchronization statistics. Code that
 * reads or writes these objects refers to the constants instead of literals. Changing a value
 * changes the property name everywhere the constant is used.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface JsonKey {
    String ID = "id"; //$NON-NLS-1$

    String NAME = "name"; //$NON-NLS-1$

    String DESCRIPTION = "description"; //$NON-NLS-1$

    String RESOURCE_TYPE = "type"; //$NON-NLS-1$

    String READ_ONLY = "readOnly"; //$NON-NLS-1$

    String LDAP_CONN_ID = "ldapConnId"; //$NON-NLS-1$

    String LDAP_DN = "dn"; //$NON-NLS-1$

    /**
     * These LDAP setting keys use the same spellings as the ILDAPConnection.Params fields and the
     * property names that ILDAPConnectionDeserializer.createNew expects.
     */
    String LDAP_AUTH_PASSWORD = "authPassword"; //$NON-NLS-1$

    String LDAP_AUTH_TYPE = "authType"; //$NON-NLS-1$

    String LDAP_AUTH_USER = "authUser"; //$NON-NLS-1$

    String LDAP_SERVER_URL = "serverURL"; //$NON-NLS-1$

    String LDAP_GROUP_MEMBERS_ATTR = "groupMembersAttr"; //$NON-NLS-1$

    String LDAP_GROUP_NAME_ATTR = "groupNameAttr"; //$NON-NLS-1$

    String LDAP_USER_NAME_ATTR = "userNameAttr"; //$NON-NLS-1$

    String LDAP_USER_ID_ATTR = "userIdAttr"; //$NON-NLS-1$

    String LDAP_BASE_USER_DN = "baseUserDN"; //$NON-NLS-1$

    String LDAP_TEST_STATUS = "status"; //$NON-NLS-1$

    String LDAP_TEST_MESSAGE = "message"; //$NON-NLS-1$

    String USER_SEARCH_USER_PATTERN = "userPattern"; //$NON-NLS-1$

    String USER_SEARCH_TIMEOUT_SECS = "searchTimeout"; //$NON-NLS-1$

    String USER_SEARCH_MAX_RESULTS = "searchMaxResults"; //$NON-NLS-1$

    String USER_SEARCH_MODE = "searchMode"; //$NON-NLS-1$

    // GroupSync Stats keys
    String LDAP_GROUP_SYNCH_LAST_RUN_TIME = "lastRunTime"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_CONNECTION_COUNT = "connectionCount"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_GROUP_COUNT = "groupCount"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_ERROR_COUNT = "errorCount"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_GROUPS_SYNCHED_COUNT = "synchCount"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_INTERVAL_MINUTES = "synchIntervalMinutes"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_HOW_LONG_HOURS = "howLongHours"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_ELAPSED_TIME_MILLIS = "elapsedTimeMillis"; //$NON-NLS-1$

    String LDAP_GROUP_SYNCH_MEMBER_COUNT = "memberCount"; //$NON-NLS-1$

}
