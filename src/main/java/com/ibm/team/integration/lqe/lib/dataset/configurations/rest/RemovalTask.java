/*
 * Scheduled callable that asks an IRemovable to drop one job id and returns that call's result.
 * PagingApiExecutor schedules one per issued id, so the job's pages are deleted after the caching
 * plus persist time.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import java.util.concurrent.Callable;

public class RemovalTask implements Callable<Boolean> {

    private final String _jobId;
    private final IRemovable _removable;

    public RemovalTask(String jobId, IRemovable removable) {
        if (jobId == null) {
            throw new IllegalArgumentException("Argument jobId must not be null"); //$NON-NLS-1$
        }
        if (removable == null) {
            throw new IllegalArgumentException("Argument removable must not be null"); //$NON-NLS-1$
        }
        _jobId = jobId;
        _removable = removable;
    }

    @Override
    public Boolean call() throws Exception {
        return _removable.removeJob(_jobId);
    }

}
