/*
 * Retry task that syncs metric resource shapes into the LQE config store with the history advisor.
 * Its result is whatever ResourceShapeUtil.sync returns, which RetryService reads as done or not
 * done.
 */
package com.ibm.team.jis.lqe.maintenance;

import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.jis.lqe.history.ResourceShapeUtil;

import java.util.concurrent.Callable;

public class RetrySyncMetricsShapes implements Callable<Boolean> {

    private final IKeyValueStore<ConfigStoreId> lqeConfigStore;
    private final IHistoryAdvisor advisor;

    public RetrySyncMetricsShapes(IKeyValueStore<ConfigStoreId> lqeConfigStore, IHistoryAdvisor advisor) {
        this.lqeConfigStore = lqeConfigStore;
        this.advisor = advisor;
    }

    @Override
    public Boolean call() throws Exception {
        // Exceptions from sync are not caught here, so RetryService treats them as not done and
        // tries again.
        return ResourceShapeUtil.sync(lqeConfigStore, advisor);
    }

}
