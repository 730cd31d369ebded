package com.ibm.team.integration.lqe.lib.usergroup;

/**
 * User ids may repeat across user kinds, so equality needs the concrete type as well as the id.
 */
public interface IUser extends IRestResource {
    /**
     * WARNING: The user ID is not necessarily unique across JTS users and LDAP users.
     * 
     * @return an identifier for this specific user (can be ldap dn, or any other
     *         way of identifying this user)
     */
    String getUserId();
}
