/*
 * Gives principals default answers built from getName and getRoles, which subclasses supply. The
 * defaults are: admin from the role list, user URI and user name equal to the name, no mail, and
 * never a functional user. Equality and hash use the name alone, and equality also requires the
 * exact same runtime class.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import java.io.IOException;
import java.util.Arrays;

/**
 * Common behaviour of the principals the inbound auth handlers create: the user is an
 * administrator when one of its roles is {@link AuthConfigHelper#JAZZ_ADMINS}; the user name and
 * URI default to the principal name; equal names make equal principals.
 */
public abstract class AbstractExtendedPrincipal implements IExtendedPrincipal {

    @Override
    public boolean isAdmin() {
        String[] roles = getRoles();
        // A null role array means not an admin, and the role match is exact and case-sensitive.
        return roles != null && Arrays.asList(roles).contains(AuthConfigHelper.JAZZ_ADMINS);
    }

    @Override
    public boolean isFunctionalUser() {
        return false;
    }

    @Override
    public String getUserUri() throws IOException {
        return getName();
    }

    @Override
    public String getUserName() throws IOException {
        return getName();
    }

    @Override
    public String getUserMail() throws IOException {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Comparing getClass instead of using instanceof means principals of two different
        // subclasses are never equal, even when their names match.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        String name = getName();
        return name == null ? ((IExtendedPrincipal) obj).getName() == null : name.equals(((IExtendedPrincipal) obj).getName());
    }

    @Override
    public int hashCode() {
        String name = getName();
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
