package com.ibm.team.integration.lqe.lib.usergroup;

/**
 * The kinds of resources in the package com.ibm.team.integration.lqe.lib.usergroup. Each
 * resource reports one of these elements through its 'getResourceType()' method, so that its
 * serialized JSON representation can be rehydrated into a proper java object.
 *
 */
public enum IResourceType {
    /**
     * Each stored resource records one of these, and the record is used to rebuild the right Java
     * class from JSON.
     */
    JTS_USER,

    LDAP_CONNECTION,

    LDAP_USER,

    LDAP_GROUP,

    LOCAL_USER,

    LOCAL_GROUP;
}
