/*
 * Contract for a cross-thread wake-up: trigger releases the waiting threads and the watching
 * latches, and activate and deactivate switch the signal on and off.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.concurrent.CountDownLatch;

/**
 * A signal that wakes the threads waiting for it, possibly on other servers of a cluster.
 *
 * @param <E> the exception a failed operation throws
 */
public interface IDistributedSignal<E extends Exception> {

	void trigger() throws E;

	/** Waits until the signal is triggered. */
	void waitFor() throws E, InterruptedException;

	/**
	 * Waits until the signal is triggered or the time has passed; a negative time waits for ever.
	 */
	void waitFor(long timeoutMillis) throws E, InterruptedException;

	/** Counts the latch down once the signal is next triggered. */
	void watch(CountDownLatch latch) throws E;

	/**
	 * Stops a latch registered with watch from being counted down by later triggers.
	 */
	void unwatch(CountDownLatch latch) throws E;

	void activate() throws E;

	void deactivate() throws E;

	boolean isActivated();
}
