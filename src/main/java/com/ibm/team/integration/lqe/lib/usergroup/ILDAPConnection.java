package com.ibm.team.integration.lqe.lib.usergroup;

import java.util.Locale;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * LDAP server settings and lookups, exposed as a REST resource with its own id, name and version.
 */
public interface ILDAPConnection extends IRestResource {

    /**
     * The authentication modes a connection can be configured with.
     */
    public enum AuthType {
        NONE, SIMPLE, STRONG
    };

    /**
     * Holds the fields internal to a LDAP connection
     */
    class Params {
        /**
         * Plain holder with public mutable fields. It does no validation of its own.
         */
        public String serverURL;

        public AuthType authType;

        public String authUser;

        public String authPassword;

        public String groupMembersAttr;

        public String userIdAttr;

        public String baseUserDN;

        public String userNameAttr;

        public String groupNameAttr;
    }

    String getServerURL();

    String getAuthUser();

    String getAuthPassword();

    AuthType getAuthType();

    String getGroupMembersAttr();

    String getGroupNameAttr();

    String getUserIdAttr();

    String getUserNameAttr();

    String getBaseUserDN();

    /**
     * Outcome of a connection or group test. The message can be localized, and toJson renders the
     * result for a locale.
     */
    interface ITestResults {
        public enum Status {
            OK, FAILED
        };

        Status getStatus();

        /**
         * Locale-specific form of getMessage; the no-argument form takes no locale.
         */
        String getMessage(Locale loc);

        String getMessage();

        String getName();

        JSONObject toJson(Locale loc) throws JSONException;
    }

    /**
     * Tests the connection and returns an object describing the results of the test
     * 
     * @return a ITestResults instance whose getStatus() method returns OK or FAILED
     */
    ITestResults testConnection();

    /**
     * Tests the ability to read membership for the input group
     * 
     * @param gp
     * @return a ITestResults instance whose getStatus() method returns OK or FAILED
     */
    ITestResults testGroup(ILDAPUserGroup gp);

    /**
     * Get a group by its DN
     * 
     * @param dn
     * @return the group with the input DN
     * @throws UserGroupException.UserGroupResourceNotFoundException
     * @throws UserGroupException.UserGroupLdapException
     */
    ILDAPUserGroup getGroupByDN(String dn) throws UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupLdapException;

    /**
     * @param userDN
     * @return a LDAPUser corresponding to the input DN
     * @throws UserGroupResourceNotFoundException
     */
    ILDAPUser getUserByDN(String userDN) throws UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupLdapException;

    /**
     * Gets the members of a group from an LDAP server
     * 
     * @param groupDN
     *            the DN of the group
     * @return Set consisting of user IDs (note, NOT DNs) of all members of the group
     * @throws UserGroupResourceNotFoundException
     * @throws UserGroupLdapException
     */
    Set<String> getGroupMembers(String groupDN) throws UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupLdapException;

    /**
     * Executes a user query against an LDAP server and returns the users that match
     * 
     * @param query
     *            the query to execute
     * @return Set consisting of all users that matched the query.
     * @throws UserGroupLdapException
     */
    Set<IUser> executeUserQuery(UserQuery query) throws UserGroupException.UserGroupLdapException;


}
