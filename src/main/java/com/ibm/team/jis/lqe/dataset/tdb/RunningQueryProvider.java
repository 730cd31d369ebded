/*
 * Tracks queries running on one node in two places: an in-memory counter per query shape, and
 * entries written to a shared temp key-value store. add and remove update the counter under a
 * read-write lock straight away. The store writes are queued as Add, Remove and Clear tasks, which
 * a single dispatcher thread runs one at a time in queue order. The constructor starts that thread
 * and queues a Clear for the node. shutdown queues a final Clear, waits for the queue to drain,
 * then stops and joins the thread. After that, add and remove throw.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.RunningQueryStatus;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryMetrics;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.jis.lqe.config.pojo.RunningQueryKey;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

/**
 * Writes to the temp store information about a running query.
 * <br/><br/>
 * This is a best effort implementation. The IRunningQueryProvider contract does
 * not require waiting for writes to complete.
 */
@SuppressWarnings("nls")
public class RunningQueryProvider implements IRunningQueryProvider, IBackgroundService {

	private static final Log logger = LogFactory.getLog(RunningQueryProvider.class);

	/**
	 * Prefixes every storage and running key, so Clear and Remove touch only this node's entries.
	 */
	private final String nodeId;

	private final IKeyValueStore<TempStoreId> store;

	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	/**
	 * Bounded to 5000 tasks. The constructor and shutdown offer without waiting, while add and
	 * remove wait up to one second, so a full queue means a store write does not happen.
	 */
	private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(5000);

	private final Thread dispatcherThread;

	/**
	 * Maps a running key to how many callers currently hold it, for example 2 after one plain add
	 * and one forced add of the same query.
	 */
	private final Map<String, Integer> runningQueries = new HashMap<String, Integer>(100);

	/**
	 * Guards only runningQueries. Store writes happen outside it, on the dispatcher thread.
	 */
	private final ReentrantReadWriteLock runningQueriesLock = new ReentrantReadWriteLock();


	/**
	 * @param store the shared temp store for all metadata. Ownership of the store
	 *        is retained by the caller.
	 */
	public RunningQueryProvider(String nodeId, IKeyValueStore<TempStoreId> store) {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId can not be null");
		}
		if (store == null) {
			throw new IllegalArgumentException("temp store can not be null");
		}
		this.store = store;
		this.nodeId = nodeId;

		Dispatcher dispatcher = new Dispatcher(shutdown, queue);
		// The thread is named "lqe.RunningQueryProvider".
		dispatcherThread = new Thread(dispatcher, new StringBuilder("lqe.").append(RunningQueryProvider.class.getSimpleName()).toString());
		dispatcherThread.start();

		logger.info(Messages.getServerString("RunningQueryProvider.started"));

		// There may be left over running queries from previous shutdown. The temp store
		// is for the lifetime of the server, not only the process.
		queue.offer(new Clear(nodeId, store));
	}


	@Override
	public boolean isRunning(String runningKey) {
		runningQueriesLock.readLock().lock();
		try {
			return (runningQueries.containsKey(runningKey));

		} finally {
			runningQueriesLock.readLock().unlock();
		}
	}

	@Override
	public RunningQueryStatus add(String id, QueryMetrics metric, Set<String> prg, boolean force) {
		if (id == null) {
			throw new IllegalArgumentException("id can not be null");
		}
		if (metric == null) {
			throw new IllegalArgumentException("metric can not be null");
		}
		if (isShutdown()) {
			throw new IllegalStateException("This running queries metadata updater was previously shutdown. A new instance must be used");
		}

		try {

			// A null context is replaced by the empty set, so its hash and the keys built from it
			// stay stable.
			Set<String> context = (prg == null ? Collections.<String>emptySet() : prg);
			String gcScope = metric.getGcScope();
			gcScope = (gcScope == null ? "" : gcScope);

			// The storage key includes the caller's id, so each caller's store entry is distinct.
			// The running key leaves the id empty, so calls that share query text, context, fts
			// flag and scope map to one running key. For example, ids "a" and "b" with the same
			// query yield two storage keys but one running key.
			String storageKey  = new RunningQueryKey(nodeId, id,
						Integer.toHexString(metric.getQuery().hashCode()),
						Integer.toHexString(context.hashCode()),
						Boolean.toString(metric.isFts()),
						gcScope).toString();
			String runningKey  = new RunningQueryKey(nodeId, "",
					Integer.toHexString(metric.getQuery().hashCode()),
					Integer.toHexString(context.hashCode()),
					Boolean.toString(metric.isFts()),
					gcScope).toString();


			// Skip enqueuing this call if :
			// - This running query is already known
			// - Unless force is specified, then we will let it through, but will adjust the counter
			boolean alreadyRunning = false;
			// Fast path: with force false, a known running key returns TRUE under only the read
			// lock, without touching the counter or the store.
			if (!force) {
				runningQueriesLock.readLock().lock();
				try {
					alreadyRunning = (runningQueries.containsKey(runningKey));
				} finally {
					runningQueriesLock.readLock().unlock();
				}

				if (alreadyRunning) {
					if (logger.isDebugEnabled()) logger.debug(new StringBuilder("add(alreadyRunning, force=false) running key: ").append(runningKey).toString());
					return new RunningQueryStatus(runningKey, Boolean.TRUE);
				}
			}

			// Re-checked under the write lock, because another thread may have added the key after
			// the read lock was released. A new key starts at 1. An existing key is counted up
			// only when force is set.
			runningQueriesLock.writeLock().lock();
			try {
				// Update counter
				Integer count = runningQueries.get(runningKey);
				if (count == null) {
					alreadyRunning = false;
					runningQueries.put(runningKey, 1);
					if (logger.isDebugEnabled()) logger.debug(new StringBuilder("add(not running, count=1) running key: ").append(runningKey).toString());
				} else {
					alreadyRunning = true;
					if (force) {
						runningQueries.replace(runningKey, count+1);
						if (logger.isDebugEnabled()) logger.debug(new StringBuilder("add(alreadyRunning, inc count=").append(count+1).append(") running key: ").append(runningKey).toString());
					}
				}
			} finally {
				runningQueriesLock.writeLock().unlock();
			}

			// Force will write the same storage key to the TempStore, with a different QueryMetrics
			if (!alreadyRunning || force) {
				queue.offer(new Add(nodeId, store, id, metric, storageKey), 1000, TimeUnit.MILLISECONDS);
			}

			return new RunningQueryStatus(runningKey, alreadyRunning);

		} catch (InterruptedException e) {
			logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.add"), id, nodeId), e);
			return null;
		}
	}

	@Override
	public void remove(String id, String runningKey) {
		if (id == null) {
			throw new IllegalArgumentException("id can not be null");
		}
		if (isShutdown()) {
			throw new IllegalStateException("This running queries metadata updater was previously shutdown. A new instance must be used");
		}

		// A null running key skips the counter step, yet the store entry for the id is still
		// queued for removal. A count of 1 removes the key, so isRunning turns false.
		if (runningKey != null) {
			// Update counter and keep track of the storage key
			runningQueriesLock.writeLock().lock();
			try {
				Integer count = runningQueries.get(runningKey);
				if (count != null) {
					if (count > 1) {
						// Decrement remove previous count key value pair
						runningQueries.replace(runningKey, count-1);
					} else {
						runningQueries.remove(runningKey);
					}
				}
			} finally {
				runningQueriesLock.writeLock().unlock();
			}
		}

		try {
			// Deletion matches on node and id, so it removes this caller's storage entry whatever
			// its query shape.
			queue.offer(new Remove(nodeId, store, id), 1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.remove"), id, nodeId), e);
		}
	}

	/**
	 * Deletes every running-query entry stored for the node. It is queued at startup and at
	 * shutdown.
	 */
	private static final class Clear implements Runnable {

		private final String nodeId;

		private final IKeyValueStore<TempStoreId> store;

		private Clear(String nodeId, IKeyValueStore<TempStoreId> store) {
			this.nodeId = nodeId;
			this.store = store;
		}

		@Override
		public void run() {
			try {
				store.deleteAll(RunningQueryKey.keyLikePatternForAll(nodeId), 0);
			}  catch (KeyValueStoreException e) {
				logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.clear"), nodeId), e);
			}
		}
	}

	/**
	 * Deletes the entries stored for one id on this node. Store errors are logged, not thrown.
	 */
	private static final class Remove implements Runnable {

		private final String nodeId;

		private final IKeyValueStore<TempStoreId> store;

		private final String id;

		private Remove(String nodeId, IKeyValueStore<TempStoreId> store, String id) {
			this.nodeId = nodeId;
			this.store = store;
			this.id = id;
		}

		@Override
		public void run() {
			try {
				store.deleteAll(RunningQueryKey.keyLikePatternForUuid(nodeId, id), 0);
			}  catch (KeyValueStoreException e) {
				logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.remove"), id, nodeId), e);
			}
		}
	}

	private static final class Add implements Runnable {

		private final String nodeId;

		private final IKeyValueStore<TempStoreId> store;

		private final String id;

		private final QueryMetrics metric;

		private final String storageKey;

		public Add(String nodeId, IKeyValueStore<TempStoreId> store, String id, QueryMetrics metric, String storageKey) {
			this.nodeId = nodeId;
			this.store = store;
			this.id = id;
			this.metric = metric;
			this.storageKey = storageKey;
		}

		@Override
		public void run() {
			try {
				// The metrics are stored as their toString text encoded as UTF-8 bytes. A key that
				// already exists is logged, not thrown.
				store.add(storageKey, metric.toString().getBytes(Consts.UTF_8));
			} catch (KeyValueStoreException e) {
				logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.add"), id, nodeId), e);
			} catch (KeyAlreadyExistsException e) {
				// TODO will throw an error if the tempdb is fast and race between 2 add
				logger.error(MessageFormat.format(Messages.getServerString("RunningQueryProvider.exists"), id, nodeId), e);
			}
		}
	}

	@Override
	public void shutdown() {
		// Only the first call does the work, but the check and the flag change are separate steps,
		// so concurrent calls can both enqueue a Clear.
		if (!isShutdown()) {
			// Delete all running queries
			queue.offer(new Clear(nodeId, store));

			// Wait until all running queries from this node were deleted
			while (!queue.isEmpty()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}

			// Stop the dispatcher thread
			shutdown.compareAndSet(false,  true);
			if (dispatcherThread != null && dispatcherThread.isAlive()) {
				try {
					dispatcherThread.join();
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			}

			logger.info(Messages.getServerString("RunningQueryProvider.shutdown"));
		}
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	private static class Dispatcher implements Runnable {

		private final AtomicBoolean shutdown;

		private final ArrayBlockingQueue<Runnable> queue;

		private Dispatcher(AtomicBoolean shutdown, ArrayBlockingQueue<Runnable> queue) {
			this.shutdown = shutdown;
			this.queue = queue;
		}

		@Override
		public void run() {
			// The 100 ms poll timeout lets the loop see the shutdown flag even when no tasks
			// arrive. Tasks still queued when the flag is set are never run.
			while (!shutdown.get()) {
				try {
					Runnable metric = queue.poll(100, TimeUnit.MILLISECONDS);
					if (metric == null) {
						continue;
					}

					// Ensure an exception in a queued task does not kill the writer thread
					try {
						metric.run();
					} catch(Throwable th) {
						logger.error(Messages.getServerString("RunningQueryProvider.write"));
						logger.debug(th);
					}

				} catch (InterruptedException e) {
					logger.error(Messages.getServerString("RunningQueryProvider.poll"), e);
				}
			}
			logger.debug("Running query writer thread exited");
		}
	}
}
