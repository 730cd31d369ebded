/*
 * Retry task that assigns licenses using the inbound auth config and the JTS HTTP context factory,
 * all found through the servlet context. Returning false means the inputs are not ready yet or
 * assignment asked for a retry, and RetryService then runs it again. Returning true means the work
 * is finished.
 */
package com.ibm.team.jis.lqe.maintenance;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

public class RetryAssignLicenses implements Callable<Boolean> {

    private final ServletContext sc;

    public RetryAssignLicenses(ServletContext sc) {
        if (sc == null) {
            throw new IllegalArgumentException("sc can not be null");
        }
        this.sc = sc;
    }

    @Override
    public Boolean call() throws Exception {
        @SuppressWarnings("unchecked")
        IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        // A config store that is not yet registered in the servlet context means startup is still
        // in progress, so the task reports "not done" rather than failing.
        if (lqeConfigStore == null) {
            return false;
        }
        IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
        if (lqeConfigReader == null) {
            return false;
        }
        IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(lqeConfigReader);
        @SuppressWarnings("unchecked")
        Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>) sc.getAttribute("lqe.httpContextFactoryMap");
        if (httpContextFactoryMap == null) {
            return false;
        }
        try {
            // The factory is looked up under the "lqe.httpcontextmap.jts" key, so a map without
            // that key passes null.
            AuthConfigHelper.assignLicenses(inboundAuthConfig, lqeConfigStore, httpContextFactoryMap.get("lqe.httpcontextmap.jts"));
        } catch (RetryException e) {
            return false;
        }
        return true;
    }


}
