/*
 * Bounded array-backed blocking queue that also carries an end flag and reports its size and fixed
 * capacity through IQueueStats. The flag neither blocks nor rejects further puts or takes; it is
 * only read back through isEnded.
 */
package com.ibm.team.integration.lqe.lib.indexer.common;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class EndableArrayBlockingQueue<E> extends ArrayBlockingQueue<E> implements IQueueStats {
	private static final long serialVersionUID = 1L;
	AtomicBoolean isEnded = new AtomicBoolean(false);
	/**
	 * Kept separately because ArrayBlockingQueue exposes only remaining capacity, not its bound.
	 */
	private final int max;

	public EndableArrayBlockingQueue(int capacity) {
		super(capacity);
		this.max = capacity;
	}

	public EndableArrayBlockingQueue(int capacity, boolean fair) {
		super(capacity, fair);
		this.max = capacity;
	}

	public EndableArrayBlockingQueue(int capacity, boolean fair, Collection<? extends E> c) {
		super(capacity, fair, c);
		this.max = capacity;
	}

	public boolean isEnded() {
		return isEnded.get();
	}

	public void markEnd() {
		// compareAndSet makes repeated calls harmless: the flag only ever moves from false to
		// true.
		isEnded.compareAndSet(false, true);
	}

	public int getMaxCapacity() {
		return max;
	}

	public int getSize() {
		return size();
	}
}
