package com.ibm.team.integration.lqe.lib.indexer.writer;

import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchWriterUtils {

	private static final Log _logger = LogFactory.getLog(BatchWriterUtils.class);
	
	
	/**
	 * Schedules updates to be written in a batch by placing them onto a queue
	 * for later writing.
	 * 
	 * @param updates named model to commit to all GraphStoreProviders
	 * @param writerQueue the writer queue
	 * @param controller the process controller    
	 */
	public static BatchDescriptor writeAsBatch(List<ITrsNamedModel> updates, 
			EndableArrayBlockingQueue<BatchDescriptor> writerQueue, 
			ITaskController controller) throws InterruptedException, TaskAbortedException  {
		if (updates == null) {
			throw new IllegalArgumentException("Argument updates must not be null"); //$NON-NLS-1$
		}
		if (writerQueue == null) {
			throw new IllegalArgumentException("Argument writerQueue must not be null"); //$NON-NLS-1$
		}
		if (controller == null) {
			throw new IllegalArgumentException("Argument controller must not be null"); //$NON-NLS-1$
		}
		// The descriptor wraps the list directly, so the caller must not change updates once they
		// are queued.
		BatchDescriptor batch = new BatchDescriptor(updates);
		
		BatchWriterUtils.addToWriterQueue(batch, writerQueue, controller);
		// The returned descriptor lets the caller check isProcessed() to learn when all targets
		// have written the batch.
		return batch;
	}

	public static void addToWriterQueue(BatchDescriptor batch,
			EndableArrayBlockingQueue<BatchDescriptor> writerQueue, 
			ITaskController controller) throws InterruptedException, TaskAbortedException  {
		if (batch == null) {
			throw new IllegalArgumentException("Argument updates must not be null"); //$NON-NLS-1$
		}
		if (writerQueue == null) {
			throw new IllegalArgumentException("Argument writerQueue must not be null"); //$NON-NLS-1$
		}
		if (controller == null) {
			throw new IllegalArgumentException("Argument controller must not be null"); //$NON-NLS-1$
		}
		
		// add work to work queue
		boolean queued = false;
		// A timed offer inside a loop is used instead of a blocking put. This lets checkpoint
		// abort or pause the producer while the queue stays full. The method returns only once the
		// batch is queued, or it throws.
		while (true) {
			controller.checkpoint();
			queued = writerQueue.offer(batch,
					2L, TimeUnit.SECONDS);
			if (queued) break;
		}
	}
	

	/**
	 * Shutting-down the given batch writer executor.
	 * 
	 * @param writerExecutor
	 * @param writerFuture
	 */
	public static void shutdownBatchWriter(ThreadPoolExecutor writerExecutor,
			Future<Void> writerFuture) {
		// A null executor is ignored, so this can be called even when no writer was started.
		if (writerExecutor != null) {
			// An interrupt during shutdown is logged and not propagated, so this method always
			// returns normally.
			try {
				// gracefully shut down the writer executor
				ThreadUtil.shutdownExecutor(
					writerExecutor, 2L,
						300L, "Writer Executor"); //$NON-NLS-1$
			} catch (InterruptedException e) {
				_logger.error(Messages.getServerString("BatchWriter.error.interrupted"), e);	//$NON-NLS-1$
			}
		}
	}	
}
