/*
 * Runs as one import thread that takes named models from its own bounded queue and writes each
 * into the graph store, counting successes and failures. A producer fills the queue through
 * process, PgsImporter polls isEmpty to learn when work has drained, and the counters feed its
 * status reports.
 */
package com.ibm.team.integration.lqe.lib.pgs.importer;

import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.ImportMetrics;
import com.ibm.team.integration.lqe.lib.model.INamedModel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PgsImportWorker implements Runnable {

	private static Log logger = LogFactory.getLog(PgsImportWorker.class);

	private final BlockingQueue<INamedModel> queue;
	private final AtomicLong eCount;
	private final AtomicLong eErrors;
	private final AtomicBoolean shutdown;
	private final AtomicBoolean working;

	private final IGraphStoreProvider graphStore;

	public PgsImportWorker(int capacity, IGraphStoreProvider graphStore) {
		queue = new LinkedBlockingQueue<INamedModel>(capacity);
		eCount = new AtomicLong(0);
		eErrors = new AtomicLong(0);
		shutdown = new AtomicBoolean(false);
		working = new AtomicBoolean(false);
		this.graphStore = graphStore;

	
	}
	
	/**
	 * Non-blocking: returns false without queuing once the queue holds capacity items, leaving any
	 * retry to the caller.
	 */
	boolean process(INamedModel artifact) {
		return queue.offer(artifact);
	}
	
	boolean isEmpty() {
		// Idle means no item is being stored and none are waiting; the queue check alone would
		// miss the item in progress.
		if(!working.get() && queue.isEmpty())
			return true;
		return false;
	}
	
	public int getWaitingQueue() {
		return queue.size();
	}
	
	public long getEdgesImported() {
		return eCount.get();
	}
	
	public long getEdgesErrors() {
		return eErrors.get();
	}
 
	void shutdown() {
		shutdown.set(true);				
	}

	@Override
	public void run() {
		try {
			// The shutdown flag is checked only after an item is handled, so a worker waiting in
			// take leaves only when an item or an interrupt arrives.
			do {
				// Blocks until an item arrives; an interrupt, as from the pool's shutdownNow, ends
				// the loop through the outer catch.
				INamedModel artifact = queue.take();
				working.set(true);

				long start = System.currentTimeMillis();
				try {
					graphStore.setNamedModel(artifact.getName(), artifact.getModel());
					ImportMetrics.report("IndexerImportWorker:import",
							System.currentTimeMillis() - start);
					eCount.incrementAndGet();
				} 
				catch (Throwable t) {
					// Any failure is counted against this one item and the loop moves on to the
					// next.
					logger.error("Failed to create elements for artifact.", t); //$NON-NLS-1$
					eErrors.incrementAndGet();
				}
				working.set(false);
			} while (shutdown.get() == false);
		} catch (InterruptedException e) {
			// ignore
		}
	}
}
