package com.ibm.team.integration.lqe.lib.utils.service;

import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.LQEThreadFactory;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses a single thread to execute a runnable on a regular interval.
 * 
 * The runnable controls itself by checking any job control info, what
 * it should be doing, and when it is done for that round.
 */
public abstract class FixedIntervalService implements IBackgroundService {
	
	/**
	 * Chooses between scheduleAtFixedRate and scheduleWithFixedDelay. With one thread, runs never
	 * overlap, and an overrun under FIXED_RATE makes the next run start late.
	 */
	public enum SchedulingPolicy {
		/**
		 * <p>Sets the policy for rescheduling the recurring actions.</p>
		 * 
		 * <p>Fixed rate is measuring the delay between the start of one execution and the start of the next.</p> 
		 * <p><em>Use this if EACH execution must run exactly the configured interval.</em></p>
		 * 
		 */
		FIXED_RATE,
		/**
		 * <p>Sets the policy for rescheduling the recurring actions.</p>
		 * 
		 * <p>Fixed delay is measuring the delay from the completion of one execution and the start of the next.</p>
		 * <p><em>Use this if there must be at least the configured interval between executions.</em></p>
		 */ 
		FIXED_DELAY
	}

	private static final Log logger = LogFactory.getLog(FixedIntervalService.class.getName());
	private ScheduledThreadPoolExecutor tpe;
	/**
	 * shutdown takes the write lock. isShutdown takes the read lock, so it waits while a shutdown
	 * is in progress; isStopping reads its volatile flag without the lock, so a running task sees it.
	 */
	ReadWriteLock stopAndShutdownLock = new ReentrantReadWriteLock();
	
	private volatile boolean shutdown = false;
	private volatile boolean stopping = false;
	private final String name;
	
	protected int repeatInterval;
	protected TimeUnit repeatUnit;
	private TaskController taskController;
	private ScheduledFuture<?> future;
	private SchedulingPolicy schedulePolicy;

	/**
	 * Constructor.  Configures a fixed interval service using <code>{@link FixedIntervalService.SchedulingPolicy#FIXED_RATE}</code> by default.
	 * Can only be shutdown once, attempts to start or call other methods after
	 * shutdown will throw exceptions. Create a new class if these operations
	 * are needed again.
	 * 
	 * @param name A meaningful name for this scheduler
	 * @param repeatInterval How often the thread should repeat
	 * @param repeatUnit The units for the repeat interval.
	 */
	public FixedIntervalService(final String name, final int repeatInterval, final TimeUnit repeatUnit) {
		this(name, repeatInterval, repeatUnit, SchedulingPolicy.FIXED_RATE);
	}

	/**
	 * Constructor.  Configures a fixed interval service using the given policy for rescheduling.  
	 * Can only be shutdown once, attempts to start or call other methods after
	 * shutdown will throw exceptions. Create a new class if these operations
	 * are needed again.
	 * 
	 * @param name A meaningful name for this scheduler
	 * @param repeatInterval How often the thread should repeat
	 * @param repeatUnit The units for the repeat interval.
	 * @param schedulingPolicy The policy used for rescheduling the recurring actions.
	 */
	public FixedIntervalService(final String name, final int repeatInterval, final TimeUnit repeatUnit, SchedulingPolicy schedulingPolicy) {
		if ((name == null) || name.isEmpty()) {
			throw new IllegalArgumentException("name must not be null or empty");
		}

		if (repeatInterval <= 0) {
			throw new IllegalArgumentException("repeatInterval must not be > 0");
		}

		if (repeatUnit == null) {
			throw new IllegalArgumentException("repeatUnit must not be > 0");
		}
		
		this.repeatInterval = repeatInterval;
		this.name = name;
		this.repeatUnit = repeatUnit;
		// A null policy is accepted. start then schedules nothing and future stays null.
		this.schedulePolicy = schedulingPolicy;
		

		taskController = null;
		tpe = null;
		future = null;
	}

	/**
	 * Determine if there is currently work running on another thread 
	 */
	public synchronized boolean isCurrentlyActive() {
		if (isShutdown()) {
			return false;
		}
		if ((tpe == null) || (future == null)) {
			return false;
		}
		// The pool has one thread, so an active count above zero means the runnable is executing
		// right now.
		if (tpe.getActiveCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the scheduled service
	 */
	public synchronized void start() {
		if (isShutdown()) {
			throw new IllegalStateException("The background service was previously shutdown. A new instance must be used");
		}
		if (tpe != null) {
			stop();
		}
		// Each start builds a fresh executor and controller. The first run starts with no delay.
		tpe = new ScheduledThreadPoolExecutor(1, new LQEThreadFactory(this.name));
		taskController = new TaskController();
		if (this.schedulePolicy == SchedulingPolicy.FIXED_RATE) {
			future = tpe.scheduleAtFixedRate(createNewRunnable(taskController), 0, repeatInterval, repeatUnit);
		} else if (this.schedulePolicy == SchedulingPolicy.FIXED_DELAY) {
			future = tpe.scheduleWithFixedDelay(createNewRunnable(taskController), 0, repeatInterval, repeatUnit);
		}
		logger.debug(MessageFormat.format("Starting background service for {0}.", name));
	}

	/**
	 * Change the interval and unit for the repeat interval
	 * 
	 * @param repeatInterval
	 * @param repeatUnit
	 */
	public final synchronized void setInterval(final int repeatInterval, final TimeUnit repeatUnit) {
		if (repeatInterval <= 0) {
			throw new IllegalArgumentException("repeatInterval must not be > 0");
		}
		if (repeatUnit == null) {
			throw new IllegalArgumentException("repeatUnit must not be > 0");
		}
		// An unchanged interval returns before the shutdown check, so this call is a no-op even
		// after shutdown.
		if ((this.repeatInterval == repeatInterval) && (this.repeatUnit.equals(repeatUnit))) {
			return;
		}

		if (isShutdown()) {
			throw new IllegalStateException("The background service was previously shutdown. A new instance must be used");
		}

		logger.trace(MessageFormat.format("Changing repeat interval for background service {0} to {1} {2}", name, repeatInterval, repeatUnit));

		this.repeatInterval = repeatInterval;
		this.repeatUnit = repeatUnit;
		// The interval is fixed when scheduling, so it only changes by tearing down the executor
		// and scheduling again.
		boolean running = (tpe != null);
		stop();
		if (running) {
			start();
		}
	}

	/**
	 * Gets the repeat interval in the given time unit
	 * 
	 * @return
	 */
	public long getRepeatInterval(final TimeUnit desiredUnit) {
		return desiredUnit.convert(repeatInterval, repeatUnit);
	}

	/**
	 * Real background scheduled runnable
	 * 
	 * @return
	 */
	protected abstract Runnable createNewRunnable(ITaskController controller);

	/**
	 * Attempt to cause the currently running item to stop safely
	 */
	protected void stop() {
		logger.debug(MessageFormat.format("Stopping background service for {0}.", name));
		// The executor is shut down first so no new periodic run begins. The controller then
		// signals the current run, and the executor is awaited.
		if (tpe != null) {
			tpe.shutdown();
		}
		
		if(future != null && taskController != null)
			ThreadUtil.shutdownScheduledTask(future, taskController);
		
		if(tpe != null)
			try {
				ThreadUtil.shutdownExecutor(tpe, 2,300, name);
			} catch (InterruptedException e) {
				logger.error("", e);
			}

		// Clearing these makes isCurrentlyActive return false and lets start build everything
		// anew.
		tpe = null;
		future = null;
		taskController = null;
	}

	@Override
	public final boolean isShutdown() {
		try {
			stopAndShutdownLock.readLock().lock();
			return shutdown;
		} finally {
			stopAndShutdownLock.readLock().unlock();
		}
	}

	/**
	 * Returns true if the scheduler is in the middle of stopping
	 * 
	 * @return
	 */
	protected final boolean isStopping() {
		return stopping;
	}

	@Override
	public final void shutdown() {
		logger.debug(MessageFormat.format("Stopping background service for {0}.", name));
		try {
			stopAndShutdownLock.writeLock().lock();

			// A second shutdown throws instead of stopping again.
			if (shutdown) {
				throw new IllegalStateException("The background service was previously shutdown. A new instance must be used");
			}
			// stop runs under the write lock, and shutdown is set only once stop has returned.
			stopping = true;
			stop();
			shutdown = true;
			stopping = false;
		} finally {
			stopAndShutdownLock.writeLock().unlock();
		}
	}
}
