/*
 * Every method holds the object's monitor. trigger bumps a generation counter and wakes all
 * waiters. A waiter returns once the counter moves past the value it saw on entry, once the signal
 * is deactivated, or once its timeout ends.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A signal for the threads of this server. A trigger wakes every thread waiting at that moment
 * and counts down every watching latch; a thread that starts waiting afterwards waits for the
 * next trigger. The signal is active from creation.
 */
public class InMemorySignal implements IDistributedSignal<RuntimeException> {

	/**
	 * Counts triggers; comparing it with the value seen on entry tells a real trigger apart from a
	 * spurious wake-up.
	 */
	private long generation;
	private boolean activated = true;
	private final List<CountDownLatch> watchers = new ArrayList<CountDownLatch>();

	@Override
	public synchronized void trigger() {
		generation++;
		notifyAll();
		for (CountDownLatch latch : watchers) {
			latch.countDown();
		}
		watchers.clear();
	}

	@Override
	public void waitFor() throws InterruptedException {
		waitFor(-1);
	}

	@Override
	public synchronized void waitFor(long timeoutMillis) throws InterruptedException {
		long start = generation;
		long stopAt = System.currentTimeMillis() + timeoutMillis;
		while (generation == start && activated) {
			if (timeoutMillis < 0) {
				wait();
			} else {
				// Recomputed after each wake-up so that spurious wake-ups do not extend the total
				// wait; for example, a 1000 ms wait woken at 400 ms waits 600 ms more.
				long left = stopAt - System.currentTimeMillis();
				if (left <= 0) {
					return;
				}
				wait(left);
			}
		}
	}

	@Override
	public synchronized void watch(CountDownLatch latch) {
		if (latch == null) {
			throw new IllegalArgumentException("The latch argument cannot be null"); //$NON-NLS-1$
		}
		watchers.add(latch);
	}

	@Override
	public synchronized void unwatch(CountDownLatch latch) {
		watchers.remove(latch);
	}

	@Override
	public synchronized void activate() {
		activated = true;
	}

	/** Deactivating wakes the waiting threads. */
	@Override
	public synchronized void deactivate() {
		activated = false;
		notifyAll();
	}

	@Override
	public synchronized boolean isActivated() {
		return activated;
	}
}
