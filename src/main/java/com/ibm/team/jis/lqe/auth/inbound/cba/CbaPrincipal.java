/*
 * Holds a Basic-authenticated user's name, password and roles, copying the role array both in and
 * out so callers cannot change the stored roles. Equality requires the same name and the same
 * password. The hash uses the name alone, so equal principals always hash alike.
 */
package com.ibm.team.jis.lqe.auth.inbound.cba;

import com.ibm.team.jis.lqe.auth.inbound.AbstractExtendedPrincipal;

/**
 * A user the servlet container authenticated with Basic credentials. The password is kept so
 * that outbound requests can pass the same credentials on.
 */
public class CbaPrincipal extends AbstractExtendedPrincipal {

    private final String name;

    private final String password;

    private final String[] roles;

    public CbaPrincipal(String name, String password, String[] roles) {
        this.name = name;
        this.password = password;
        // A null role list becomes an empty array, so getRoles never returns null and isAdmin
        // finds no admin role.
        this.roles = roles == null ? new String[0] : roles.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String[] getRoles() {
        return roles.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CbaPrincipal)) {
            return false;
        }
        CbaPrincipal other = (CbaPrincipal) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (password == null ? other.password == null : password.equals(other.password));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
