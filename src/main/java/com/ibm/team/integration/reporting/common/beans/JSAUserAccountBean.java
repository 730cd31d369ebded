/*
 * Turns an authenticated JSA principal into a user account bean. The user URL is built from the
 * configured root URL and the principal's user id. The principal's membership in four fixed roles
 * is copied into the bean's role list.
 */
package com.ibm.team.integration.reporting.common.beans;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a JSA user
 * 
 */
public class JSAUserAccountBean extends UserAccountBean {

    private static final long serialVersionUID = 7542118446898614460L;

    private static final String USERS_SEGMENT = "users/"; //$NON-NLS-1$

    /**
     * The result is the JTS root URL followed by "users/" and the id, for example
     * "<root>users/alice". The root must end with a slash for the segment to join cleanly.
     */
    public static String computeUserURL(IJsaPrincipal jPrincipal) {
        return AppConfiguration.getInstance().getJTSRootURL() + USERS_SEGMENT + jPrincipal.getUserId();
    }

    private IJsaPrincipal principal = null;

    public JSAUserAccountBean(IJsaPrincipal jPrincipal, String username, String email) {

        // falls back to the principal's name when no user name is given
        super(computeUserURL(jPrincipal), (username != null && !username.isEmpty()) ? username : jPrincipal.getName());

        // The principal is set after the superclass constructor so that the roles it derives go
        // onto the fully built bean.
        setJsaPrincipal(jPrincipal);
        setUserMbox(email);
    }

    public IJsaPrincipal getJsaPrincipal() {
        return principal;
    }

    /**
     * A null principal clears the stored principal but leaves any existing roles as they were.
     */
    public void setJsaPrincipal(IJsaPrincipal jPrincipal) {
        principal = jPrincipal;

        if (jPrincipal != null) {
            // set user roles
            List<String> roles = new ArrayList<String>();

            // Roles are checked in this fixed order, so the array keeps that order. A user in only
            // JazzUsers and JazzGuests gets ["JazzUsers", "JazzGuests"].
            if (jPrincipal.isUserInRole("JazzAdmins")) { //$NON-NLS-1$
                roles.add("JazzAdmins"); //$NON-NLS-1$
            }

            if (jPrincipal.isUserInRole("JazzUsers")) { //$NON-NLS-1$
                roles.add("JazzUsers"); //$NON-NLS-1$
            }

            if (jPrincipal.isUserInRole("JazzProjectAdmins")) { //$NON-NLS-1$
                roles.add("JazzProjectAdmins"); //$NON-NLS-1$
            }

            if (jPrincipal.isUserInRole("JazzGuests")) { //$NON-NLS-1$
                roles.add("JazzGuests"); //$NON-NLS-1$
            }
            setUserRoles(roles.toArray(new String[roles.size()]));
        }
    }
}
