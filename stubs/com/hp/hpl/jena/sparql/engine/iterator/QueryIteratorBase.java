// Plain stand-in, written for this project, for the base class of the query iterators of jena-arq 2.11.2;
// it shadows the jar's class and adds the per-thread abort that the query engine calls.
package com.hp.hpl.jena.sparql.engine.iterator;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.util.PrintSerializableBase;

/**
 * Base of the query iterators. Subclasses supply the bindings ({@link #hasNextBinding()},
 * {@link #moveToNextBinding()}), release what they hold ({@link #closeIterator()}) and pass a cancel
 * on to the iterators they read ({@link #requestCancel()}). An iterator closes itself when it runs
 * out. After {@link #cancel()}, or while its thread is aborted by {@link #lqeAbortThread(long)}, its
 * next step closes it and throws {@link QueryCancelledException}.
 */
public abstract class QueryIteratorBase extends PrintSerializableBase implements QueryIterator {

	/** Set by the jar's command line tools; nothing here reads it. */
	public static boolean traceIterators = false;

	private static final Set<Long> abortedThreads = ConcurrentHashMap.newKeySet();

	private final Object lock = new Object();
	private volatile boolean finished;
	private volatile boolean cancelled;

	/**
	 * Aborts the queries on the given thread: each of their iterator steps on it throws
	 * {@link QueryCancelledException} until {@link #lqeResumeThread(long)}.
	 */
	public static void lqeAbortThread(long threadId) {
		abortedThreads.add(threadId);
	}

	/** Lets the queries on the given thread step again. */
	public static void lqeResumeThread(long threadId) {
		abortedThreads.remove(threadId);
	}

	protected abstract boolean hasNextBinding();

	protected abstract Binding moveToNextBinding();

	protected abstract void closeIterator();

	protected abstract void requestCancel();

	protected boolean isFinished() {
		return finished;
	}

	@Override
	public final boolean hasNext() {
		if (finished) {
			return false;
		}
		if (cancelled || abortedThreads.contains(Thread.currentThread().getId())) {
			close();
			throw new QueryCancelledException();
		}
		if (hasNextBinding()) {
			return true;
		}
		close();
		return false;
	}

	@Override
	public final Binding next() {
		if (!hasNext()) {
			throw new NoSuchElementException(getClass().getSimpleName());
		}
		return moveToNextBinding();
	}

	@Override
	public final Binding nextBinding() {
		return next();
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException(getClass().getSimpleName());
	}

	@Override
	public void close() {
		synchronized (lock) {
			if (finished) {
				return;
			}
			finished = true;
			closeIterator();
		}
	}

	@Override
	public final void cancel() {
		synchronized (lock) {
			if (finished || cancelled) {
				return;
			}
			cancelled = true;
			requestCancel();
		}
	}

	protected static void performClose(QueryIterator iter) {
		if (iter != null) {
			iter.close();
		}
	}

	protected static void performRequestCancel(QueryIterator iter) {
		if (iter != null) {
			iter.cancel();
		}
	}

	/** Extra text for diagnostics of an iterator; none here. */
	public String debug() {
		return ""; //$NON-NLS-1$
	}
}
