/*
 * Holds a user name and password and renders them as an HTTP Basic Authorization header value;
 * getName and toString expose only the name, never the password.
 */
package com.ibm.team.jis.lqe.util;

import java.security.Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;

/**
 * A user name with its password, for HTTP Basic authentication.
 */
public class BasicAuthPrincipal implements Principal {

    private final String name;

    private final String password;

    public BasicAuthPrincipal(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the value of the Authorization header: <code>Basic base64(name:password)</code>
     */
    public String getAuthHeaderValue() {
        // Null parts become empty strings, so a null password gives "name:" rather than
        // "name:null". The UTF-8 bytes of that text are Base64 encoded after the "Basic " prefix.
        String credentials = (name == null ? "" : name) + ":" + (password == null ? "" : password); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return "Basic " + Base64.encodeBase64String(credentials.getBytes(Consts.UTF_8)); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return name;
    }
}
