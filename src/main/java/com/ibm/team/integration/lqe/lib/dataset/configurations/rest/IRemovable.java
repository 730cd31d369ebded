/*
 * Lets a scheduled task drop a job by its id.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

public interface IRemovable {
    public boolean removeJob(String jobId);
}
