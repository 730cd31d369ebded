/*
 * Wraps a request so that getUserPrincipal returns the identity given at construction; every other
 * call goes to the wrapped request.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class InboundAuthRequestWrapper extends HttpServletRequestWrapper {

    private Principal principal = null;

    public InboundAuthRequestWrapper(Principal principal, HttpServletRequest request) {
        super(request);

        this.principal = principal;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

}
