/*
 * A user group that also reports its LDAP connection id and DN.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface ILDAPUserGroup extends IUserGroup {
    String getConnectionId();

    String getDN();
}
