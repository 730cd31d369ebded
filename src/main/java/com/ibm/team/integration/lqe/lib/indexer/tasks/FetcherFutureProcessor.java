/*
 * Moves fetched named models from a queue of futures to a target queue, looping until the incoming
 * queue is both ended and empty. Each polled future is resolved through
 * FetchUtils.processFetchFuture. The result is offered to the target in one-second attempts with
 * an abort checkpoint before each, so a full target holds up progress but not an abort. Ignored
 * resources have their errors cleared and are counted; skippable fetch errors are recorded as
 * skipped members. Other fetch errors are recorded and raise the shared abort flag. The loop stops
 * early on cleanExit, an abort or an interrupt.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.httpclient.rdf.IgnoredResourceException;
import com.ibm.team.integration.lqe.lib.indexer.ISkipPolicy;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FetcherFutureProcessor implements Runnable {

    private static final Log _logger = LogFactory.getLog(FetcherFutureProcessor.class);

    private final EndableArrayBlockingQueue<Future<ITrsNamedModel>> incoming;
    private final BlockingQueue<ITrsNamedModel> target;
    private final ITaskController taskController;
    private final ITrsIndexingState trsState;
    private final ISkipPolicy skipPolicy;
    /**
     * The counters, the abort flag, trsState and skipPolicy come from the caller and may be null;
     * a null one is simply not updated or consulted.
     */
    private final AtomicLong skipCount;
    private final AtomicLong ignoredCount;
    /**
     * Set by cleanExit from another thread and checked only at the top of each iteration.
     */
    private final AtomicBoolean exit = new AtomicBoolean(false);
    private final AtomicBoolean abortNowCallback;

    public FetcherFutureProcessor(EndableArrayBlockingQueue<Future<ITrsNamedModel>> incoming,
            BlockingQueue<ITrsNamedModel> target, ITaskController taskController, ITrsIndexingState trsState,
            ISkipPolicy skipPolicy, AtomicLong skipCount, AtomicLong ignoredCount, AtomicBoolean abortNow) {
        if (incoming == null) {
            throw new IllegalArgumentException("Argument incoming must not be null");
        }

        if (target == null) {
            throw new IllegalArgumentException("Argument target must not be null");
        }

        if (taskController == null) {
            throw new IllegalArgumentException("Argument taskController must not be null");
        }

        this.incoming = incoming;
        this.target = target;
        this.taskController = taskController;
        this.trsState = trsState;
        this.skipPolicy = skipPolicy;
        this.skipCount = skipCount;
        this.ignoredCount = ignoredCount;
        this.abortNowCallback = abortNow;
    }

    /**
     * The stop takes effect at the next iteration; a result already being offered keeps being
     * offered until accepted or the task aborts.
     */
    public void cleanExit() {
        exit.set(true);
    }

    /**
     * Run method for this {@link FetcherFutureProcessor}.
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Keeps draining after the end is marked until the queue is empty; the one-second poll
        // lets the loop recheck the end mark and the exit flag instead of blocking indefinitely.
        while (!incoming.isEnded() || !incoming.isEmpty()) {
            if (exit.get()) {
                _logger.debug("exiting from clean exit request");
                return;
            }
            try {
                // check the taskController at the start of each iteration.
                taskController.checkpoint();

                // wait up to a second for the next fetch
                Future<ITrsNamedModel> f = incoming.poll(1, TimeUnit.SECONDS);
                if (f != null) {
                    // The fetch exceptions caught below come from resolving the future; each one
                    // ends only the current item, not the loop.
                    ITrsNamedModel nmu = FetchUtils.processFetchFuture(f, taskController);
                    boolean done = false;
                    do {
                        // check the task controller again, because we are going
                        // to block
                        // until we can write into the target queue
                        taskController.checkpoint();
                        // Put our result on to the next queue
                        done = target.offer(nmu, 1, TimeUnit.SECONDS);
                    } while (!done);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Added named model to next queue");
                    }
                }
            } catch (IgnoredResourceException e) {
                if (ignoredCount != null) {
                    ignoredCount.incrementAndGet();
                }

                // Clear out recorded errors for an ignored resource.
                try {
                    if (trsState != null) {
                        // An ignored resource should leave no recorded errors behind, so any that
                        // exist for its URL are cleared.
                        trsState.clearErrorsForResource(e.getUrl());
                    }
                } catch (IOException e2) {
                    _logger.error(Messages.getServerString("FetcherFuture.error.recordError"), e2); //$NON-NLS-1$
                }

            } catch (FetchException e) {
                try {
                    // Without both a state and a skip policy the failure is dropped: not recorded,
                    // not counted and not raising the abort flag.
                    if (trsState != null && skipPolicy != null) {
                        if (skipPolicy.isSkippable(e.getCause())) {
                            this.trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_SKIPPED,
                                    e.getCause(), e.getUrl(), e.getAfterRetries());
                            if (skipCount != null) {
                                skipCount.incrementAndGet();
                            }
                        } else {
                            this.trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_ERROR,
                                    e.getCause(), e.getUrl(), e.getAfterRetries());
                            _logger.error(Messages.getServerString("FetcherFuture.error.unexpected"), e); //$NON-NLS-1$
                            if (abortNowCallback != null) {
                                // compareAndSet only sets the shared flag and never resets it, so
                                // one non-skippable error is enough to request an abort.
                                abortNowCallback.compareAndSet(false, true);
                            }
                        }
                    }
                } catch (IOException e2) {
                    _logger.error(Messages.getServerString("FetcherFuture.error.recordError"), e2); //$NON-NLS-1$
                }

            } catch (TaskAbortedException e) {
                _logger.debug("FetcherFutureProcessor is exiting because an abort was requested");
                return;
            } catch (InterruptedException e) {
                _logger.debug("FetcherFutureProcessor is exiting because of an interrupt");
                return;
            } catch (ExecutionException e) {
                // Logged only; the loop carries on with the next future.
                _logger.error(Messages.getServerString("FetcherFuture.error.unexpected"), e); //$NON-NLS-1$
            }
        }
    }
}
