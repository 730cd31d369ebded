/*
 * Shared constants for user group code: the built-in group of all users, a UTF-8 charset and the
 * password mask.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import java.nio.charset.Charset;

public interface UserGroupConstants {

    public static final String EVERYONE_GROUP_ID = "588cf039-77bd-35b0-a8d5-1d1fab3f513d";
    public static final String EVERYONE_GROUP_NAME = "Everyone";
    public static final String EVERYONE_GROUP_DESCRIPTION = "Built-in group containing all LQE users";

    /**
     * Looked up by name once, when the interface is initialized.
     */
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    /** Mask shown in place of the LDAP password */
    public static final String LDAP_PASSWORD_SECRET = "********";

}
