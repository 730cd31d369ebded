/*
 * Linked blocking queue with the same end flag and IQueueStats reporting as the array-backed
 * variant; it can be bounded or effectively unbounded.
 */
package com.ibm.team.integration.lqe.lib.indexer.common;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class EndableLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> implements IQueueStats {
	private static final long serialVersionUID = 1L;
	AtomicBoolean isEnded = new AtomicBoolean(false);
	private final int max;

	public EndableLinkedBlockingQueue() {
		super();
		// LinkedBlockingQueue's no-bound constructors use Integer.MAX_VALUE as capacity, so max
		// mirrors that; the collection constructor below does the same.
		this.max = Integer.MAX_VALUE;
	}

	public EndableLinkedBlockingQueue(int capacity) {
		super(capacity);
		this.max = capacity;
	}

	public EndableLinkedBlockingQueue(Collection<? extends E> c) {
		super(c);
		this.max = Integer.MAX_VALUE;
	}

	public boolean isEnded() {
		return isEnded.get();
	}

	public void markEnd() {
		isEnded.compareAndSet(false, true);
	}

	public int getMaxCapacity() {
		return max;
	}

	public int getSize() {
		return size();

	}

}
