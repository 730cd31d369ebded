package com.ibm.team.integration.lqe.lib.usergroup;

import java.io.IOException;

/**
 * Looks up a single user by id, and lookup failures surface as IOException.
 */
public interface IUserDetailsService {
    /**
     * @param pUserId
     * @return the details of the user with the given ID
     */
    IUser getUserDetails(String pUserId) throws IOException;
}
