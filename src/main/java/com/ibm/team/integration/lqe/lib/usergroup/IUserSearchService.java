/*
 * Runs a UserQuery and returns the matching users; SearchMode names the LDAP, JTS and manual
 * search modes.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import java.io.IOException;
import java.util.Set;

public interface IUserSearchService {

    public enum SearchMode {
        LDAP, JTS, MANUAL
    }

    public Set<IUser> executeUserQuery(UserQuery query) throws IOException;

}
