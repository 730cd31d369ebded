/*
 * A user that also reports its LDAP connection id and DN.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface ILDAPUser extends IUser {
    String getConnectionId();

    String getDN();
}
