/*
 * Retry task that loads the group-to-role mapping and stores it as the "group_roles_mapping"
 * servlet context attribute. Once that attribute exists the task reports done at once. Otherwise
 * it needs the SPARQL HTTP context factory attribute, and returns false while that is missing or
 * while loading throws RetryException.
 */
package com.ibm.team.jis.lqe.maintenance;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

@SuppressWarnings("restriction")
public class RetryRoleMapping implements Callable<Boolean> {


    private final ServletContext sc;

    public RetryRoleMapping(ServletContext sc) {
        if (sc == null) {
            throw new IllegalArgumentException("sc can not be null");
        }
        this.sc = sc;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Boolean call() throws Exception {
        // A mapping already in the servlet context means an earlier run succeeded, so no reload is
        // done.
        Map<String, String[]> mapping = (Map<String, String[]>) sc.getAttribute("group_roles_mapping");
        if (mapping != null) {
            return true;
        }
        IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
        IHttpContextFactory sparqlHttpContextFactory = (IHttpContextFactory) sc.getAttribute("lqe.sparqlHttpContextFactory");
        if (sparqlHttpContextFactory == null) {
            return false;
        }
        try {
            // An empty result is not stored, yet the method still returns true, so no further
            // retry loads it again.
            mapping = AuthConfigHelper.getGroupRoleMapping(inboundAuthConfig, sparqlHttpContextFactory, sc);
            if (!mapping.isEmpty()) {
                sc.setAttribute("group_roles_mapping", mapping);
            }
        } catch (RetryException e) {
            return false;
        }
        return true;
    }

}
