/*
 * Runs a periodic scrub cycle over a set of registered IScrubber targets, on a schedule driven by
 * the FixedIntervalService base class. The base class hands a task controller to
 * createNewRunnable, which stores it and returns a ScrubTask. Each run first checks that this node
 * holds the shared node lock, then calls scrub on each target in turn, checking the controller
 * between targets so that an abort ends the cycle early. setOlderThan and setMaxItems push new
 * retention limits to every registered target.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryScrubbingService extends FixedIntervalService {

    private static final Log _logger = LogFactory.getLog(HistoryScrubbingService.class.getName());
    
    private final AtomicBoolean _shutdown = new AtomicBoolean(false);
    
    /**
     * A copy-on-write set lets scrubbers be registered while a cycle is iterating. Scrubber's
     * equals ignores the age and count limits, so adding an equal scrubber a second time keeps
     * only the first one.
     */
    private CopyOnWriteArraySet<IScrubber> _targets = new CopyOnWriteArraySet<IScrubber>();

    public static String SCRUBBER_PERIOD       = "metrics.scrubberPeriod";

    private final ILock nodeLock;
    /**
     * Set by createNewRunnable and read by ScrubTask, so a task must not run before that call.
     */
    private ITaskController taskController;

    public HistoryScrubbingService(ILock nodeLock, long scrubFrequency) {
        super(HistoryScrubbingService.class.getSimpleName(), (int) scrubFrequency, TimeUnit.MILLISECONDS);
        this.nodeLock = nodeLock;
    }

    public void changeScrubFrequency(long value) {
        _logger.debug("Setting scrub period to ms: " + value);
        setInterval((int) value, TimeUnit.MILLISECONDS);
    }
    
    public void addScrubber(IScrubber scrubber) {
        if (scrubber == null) {
            throw new IllegalArgumentException("scrubber must not be null");
        }
        _targets.add(scrubber);
    }

    private class ScrubTask implements Runnable {

        @Override
        public void run() {
            try {
                // Only the node holding the lock scrubs; any other node returns at once.
                if (!thisNodeIsActive()) {
                    return;
                }
                taskController.checkpoint();
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Starting scrubbing cycle");
                }
                
                for (Iterator<IScrubber> it = _targets.iterator(); !_shutdown.get() && it.hasNext();) {
                    IScrubber target = it.next();
                    target.scrub();
                    taskController.checkpoint();
                }
                
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Exiting scrubbing cycle");
                }
            } catch (TaskAbortedException tae) {
                // We've been stopped, so just return;
            } catch (InterruptedException ie) {
                // We've been stopped, so just return;
            } catch (Throwable t) {
                _logger.error(Messages.getServerString("HistoryScrubber.error"), t); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * The value is unboxed for each target, so null throws NullPointerException once any scrubber
     * is registered.
     */
    public void setOlderThan(Long value) {
        for (Iterator<IScrubber> it = _targets.iterator(); !_shutdown.get() && it.hasNext();) {
            it.next().setOlderThan(value);
        }            
    }
    
    public void setMaxItems(int value) {
        for (Iterator<IScrubber> it = _targets.iterator(); !_shutdown.get() && it.hasNext();) {
            it.next().setMaxItems(value);
        }            
    }

    @Override
    protected Runnable createNewRunnable(ITaskController taskController) {
        this.taskController = taskController;
        return new ScrubTask();
    }

    /**
     * An IOException while checking the lock counts as not holding it, so the cycle is skipped.
     */
    private synchronized boolean thisNodeIsActive() {
        try {
            return nodeLock.hasLock();
        } catch (IOException e) {
        }
        return false;
    }
}
