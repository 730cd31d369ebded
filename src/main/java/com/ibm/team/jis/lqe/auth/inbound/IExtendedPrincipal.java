package com.ibm.team.jis.lqe.auth.inbound;

import java.io.IOException;
import java.security.Principal;

/**
 * This class abstracts the various methods we will need to get user info out of the request. Different implementations of this class can provide
 * support for handling a service-cookie, basic auth, oauth, proxy-auth etc..
 */
public interface IExtendedPrincipal extends Principal {
    /**
     * Returns the roles of the user
     *
     * @return
     */
    String[] getRoles();

    /**
     * Returns the URI of the user
     *
     * @return
     * @throws IOException
     */
    String getUserUri() throws IOException;

    /**
     * Returns the id of the user
     *
     * @return
     * @throws IOException
     */
    String getUserName() throws IOException;

    /**
     * Returns the email of the user
     *
     * @return
     * @throws IOException
     */
    String getUserMail() throws IOException;

    /**
     * Indicates if the principal represents the administrative user. Non-admin users should be considered standard reporting users.
     *
     * @return {@code false} for typical reporting users, and {@code true} to indicate an adminstrative user.
     */
    boolean isAdmin();

    /**
     * Indicates if this identity represents a functional user.
     *
     * @return {@code true} if this is a functional user, and otherwise {@code false}.
     */
    boolean isFunctionalUser();
}
