/*
 * Holds one lazily opened property graph and coordinates its lifecycle with maintenance work and
 * registered listeners. getGraph opens the graph on first use under a monitor. While another
 * thread holds the maintenance lock, it returns null, so callers must treat null as temporarily
 * unavailable. close() marks the connection permanently closed, while restart and a failed open
 * close it as reopenable, so the next getGraph opens a fresh graph. setConfiguration swaps the
 * configuration under the maintenance lock and then restarts.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection to a graph backed by a property graph service.
 */
public class PgsConnection implements IPgsConnection {

	private static Log logger = LogFactory.getLog(PgsConnection.class);

	/**
	 * Once true, getGraph throws DatasetClosedException; only close() sets it, and a reopenable
	 * close clears it again.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private Configuration configProperties;
	/**
	 * Null means not opened yet or closed; getGraph opens it again on the next call unless the
	 * connection is closed.
	 */
	private IPgsGraph graph = null;
	/**
	 * Held during maintenance; while any other thread holds it, getGraph hands out null instead of
	 * blocking.
	 */
	private final ReentrantLock lock;
	private final AtomicBoolean fts; // indicates if the dataset is configured
										// for a Full Text Search backend

	private final Set<IPgsConnectionListener> listeners = new CopyOnWriteArraySet<IPgsConnectionListener>();

	public PgsConnection(Configuration configProperties) {
		if (configProperties == null) {
			throw new IllegalArgumentException("must supply configuration properties");
		}
		this.configProperties = configProperties;
		this.lock = new ReentrantLock();
		// Full-text search counts as configured when any key sits under the index.fts prefix; with
		// no such key the subset is empty and the flag is false.
		this.fts = new AtomicBoolean(!this.configProperties.subset("index").subset("fts").isEmpty());
	}

	/**
	 * Guards graph creation so that concurrent first callers open only one graph.
	 */
	private Object initLock = new Object();

	@Override
	public IPgsGraph getGraph() throws DatasetProviderException {
		if (closed.get()) {
			throw new DatasetClosedException();
		}
		// null indicates maintenance task is running
		if (lock.isLocked() && !lock.isHeldByCurrentThread()) {
			return null;
		}
		// Double-checked: the outer test skips the monitor once the graph is open, and the inner
		// test repeats it because another thread may have opened the graph while this one waited.
		if (graph == null) {
			boolean opened = false;
			synchronized (initLock) {
				// An empty configuration leaves graph null, so getGraph then returns null without
				// an error.
				if (graph == null && !configProperties.isEmpty()) {
					try {
						long start = System.currentTimeMillis();
						logger.debug("Opening graph");
						graph = PgsGraphFactory.create();
						long stop = System.currentTimeMillis();
						logger.info(
								MessageFormat.format(Messages.getServerString("PgsConnection.opened"), //$NON-NLS-1$
										TimeDiff.computeDiff(start, stop)));
						opened = true;
					} catch (Throwable th) {
						logger.error(Messages.getServerString("PgsConnection.openError"), th); //$NON-NLS-1$
						// Closing as reopenable lets a later call retry the open instead of
						// closing the connection for good.
						this.close(true);
					}
				}

			}
			// Listeners run after initLock is released, so their callbacks do not hold up other
			// threads waiting to open.
			if (opened) {
				notifyOpen();
			}
		}

		return graph;
	}

	@Override
	public void close() {
		close(false);
	}

	private void close(boolean canBeReopened) {
		try {
			// Only an open graph triggers notifyClosed, so a second close fires no further event.
			if (graph != null && graph.isOpen()) {
				graph.close();
				notifyClosed();
			}
			graph = null;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			// Placed in finally so the closed flag is set even when closing the graph throws.
			closed.set(!canBeReopened);
		}
	}

	public void setConfiguration(Configuration newConfiguration) {
		lockForMaintenance();
		try {
			// Comparing first avoids a needless restart when the same configuration is applied
			// again.
			if (!this.configProperties.equals(newConfiguration)) {
				this.configProperties = newConfiguration;
				this.fts.set(!configProperties.subset("index").subset("fts").isEmpty());
				// Restart the graph so the new configuration is used
				this.restart();
			}
		} finally {
			unlockFromMaintenance();
		}
	}

	@Override
	public void lockForMaintenance() {
		lock.lock();
	}

	@Override
	public void unlockFromMaintenance() {
		lock.unlock();
	}

	@Override
	public void restart() {
		this.close(true);
	}

	@Override
	public boolean hasFullTextSearchBackend() {
		return this.fts.get();
	}

	@Override
	public void registerListener(IPgsConnectionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null");
		}
		listeners.add(listener);
	}

	@Override
	public void unregisterListener(IPgsConnectionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null");
		}
		listeners.remove(listener);
	}

	private void notifyOpen() {
		for (IPgsConnectionListener listener : listeners) {
			listener.opened();
		}
	}

	private void notifyClosed() {
		for (IPgsConnectionListener listener : listeners) {
			listener.closed();
		}
	}
}
