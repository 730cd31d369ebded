/*
 * Runs paging tasks on a scheduled thread pool and hands out job ids that map to their futures.
 * scheduleJob starts a task, or reuses a recent one for the same hash, and stores the future under
 * a new id. It also schedules a RemovalTask that calls back into removeJob to delete that job's
 * page files and forget the id. start sizes the pool, creates the paging directory and queues
 * cleanup of old files. shutdown waits for each stored job, deletes its pages and stops the pool.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PagingApiExecutor implements IBackgroundService, IRemovable {

    static final Log _logger = LogFactory.getLog(PagingApiExecutor.class);
    /**
     * Maps job id to future; several ids can share one future when a job is reused.
     */
    private final Map<String, ScheduledFuture<IPagingResponse>> _scheduledJobs = new ConcurrentHashMap<String, ScheduledFuture<IPagingResponse>>();
    /**
     * Maps a selections hash to the time its last task was started, which decides reuse.
     */
    private final Map<String, Long> _scheduledJobsTime = new ConcurrentHashMap<String, Long>();
    private final ScheduledThreadPoolExecutor _executor = ThreadUtil.createScheduledThreadPoolExecutor(PagingApiExecutor.class.getSimpleName(), 1);
    private final AtomicBoolean _shutdown = new AtomicBoolean(false);

    public void start(File tempDirectory, int corePoolSize) throws Exception {
        setCorePoolSize(corePoolSize);
        // Delayed tasks, including pending RemovalTasks, are dropped on shutdown instead of being
        // run.
        _executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        File pagingDirectory = new File(tempDirectory, RestApiConstants.REST_API_DIRECTORY);
        if (!pagingDirectory.exists()) {
            // The second exists check covers another thread creating the directory between the two
            // calls, so only a real failure is logged and thrown.
            if (!pagingDirectory.mkdirs() && !pagingDirectory.exists()) {
                _logger.error(MessageFormat.format(Messages.getServerString("PagingApiExecutor.pagingDirectoryNotCreated"), pagingDirectory.getAbsolutePath())); //$NON-NLS-1$
                throw new IOException(MessageFormat.format(Messages.getServerString("PagingApiExecutor.pagingDirectoryNotCreated"), pagingDirectory.getAbsolutePath())); //$NON-NLS-1$
            }
        }
        // Runs at once and removes files older than this start time, which were left from earlier
        // runs.
        _executor.schedule(new CleanupPagingDirectoryTask(pagingDirectory, System.currentTimeMillis()), 0, TimeUnit.MILLISECONDS);
    }

    public void setCorePoolSize(int corePoolSize) {
        if (corePoolSize <= 0) {
            // Zero or negative sizes become 1.
            corePoolSize = 1;
        }
        _executor.setCorePoolSize(corePoolSize);
    }

    @Override
    public void shutdown() {
        if (!isShutdown()) {
            if (!_executor.isShutdown()) {
                for (ScheduledFuture<IPagingResponse> job : _scheduledJobs.values()) {
                    try {
                        // get blocks until each job finishes. Jobs that failed or were cancelled
                        // throw and are skipped, so shutdown waits on any task still running.
                        if (job.get() != null) {
                            job.get().deletePages();
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                _executor.shutdown();
            }
            _shutdown.compareAndSet(false, true);
        }
    }

    @Override
    public boolean isShutdown() {
        return _shutdown.get();
    }

    public ScheduledFuture<IPagingResponse> getJob(String jobId) {
        return _scheduledJobs.get(jobId);
    }

    @Override
    public boolean removeJob(String jobId) {
        // Waits for the job to finish, deletes its page files, then drops the id. Task failures
        // are ignored, and the result is true whether or not the id was known.
        ScheduledFuture<IPagingResponse> future = _scheduledJobs.get(jobId);
        if (future != null) {
            try {
                if (future.get() != null) {
                    IPagingResponse selConfigResponse = future.get();
                    selConfigResponse.deletePages();
                }
            } catch (Exception e) {
                // Ignore
            }
            _scheduledJobs.remove(jobId);
        }
        return true;
    }

    public String scheduleJob(Callable<IPagingResponse> selConfigTask, String selConfigHash, long maxCachingTime, long maxPersistTime) {
        long currentTime = System.currentTimeMillis();
        ScheduledFuture<IPagingResponse> selConfigFuture = null;
        Long jobTime = _scheduledJobsTime.get(selConfigHash);
        // Reuse window example: with maxCachingTime 60000, a job started at 1000 is reused by a
        // request at 50000 because 1000 >= -10000, but not by one at 70000. The stored time is not
        // updated on reuse, so the window counts from the first run.
        if (jobTime != null && jobTime >= currentTime - maxCachingTime) {
            // job created within the maxCachingTime. reuse the previous job
            String oldJobId = formatJobId(selConfigHash, jobTime);
            ScheduledFuture<IPagingResponse> oldJob = _scheduledJobs.get(oldJobId);
            if (oldJob != null && !oldJob.isCancelled()) {
                selConfigFuture = oldJob;
            }
        }
        if (selConfigFuture == null) {
            // schedule the new job and cache the time scheduled
            selConfigFuture = _executor.schedule(selConfigTask, 0, TimeUnit.MILLISECONDS);
            _scheduledJobsTime.put(selConfigHash, currentTime);
        }
        // The new id uses the request time, not the job's. For example, "abc_50000" points to the
        // future started at 1000, and each id gets its own removal after
        // maxCachingTime+maxPersistTime.
        String newJobId = formatJobId(selConfigHash, currentTime);
        _scheduledJobs.put(newJobId, selConfigFuture);
        _executor.schedule(new RemovalTask(newJobId, this), maxCachingTime+maxPersistTime, TimeUnit.MILLISECONDS);
        return newJobId;
    }

    private String formatJobId(String selConfigHash,long time) {
        // String.valueOf turns a null hash into "null", giving ids such as null_5000.
        return new StringBuilder(String.valueOf(selConfigHash)).append('_').append(time).toString();

    }
}
