package com.ibm.team.integration.lqe.lib.indexer.writer;

import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A batcher implementation which forwards writes to a coallesce Batch descriptor.
 * The data read from the source queue is consumed and then
 * written to a Batch Descriptor
 * <p>
 * The batcher is intended to load items from a NamedModelQueue where the items are not too large 
 * on their own. It then groups these items into a batch which is significantly larger in size.
 * <p>
 * A batch is completed when polling the Named Model queue yields no element in time
 * or when the triple count of the piled up named models reaches the batch size.
 * 
 * <p>This implementation is thread safe.
 */
public class Batcher implements Callable<Void> {

	private static final Log _logger = LogFactory.getLog(Batcher.class);
	/**
	 * The size counts triples, not named models. It is approximate because the last model added
	 * can push a batch past it.
	 */
	public static final int DEFAULT_BATCH_SIZE = 2500; // approximate
	
	private final EndableArrayBlockingQueue<ITrsNamedModel> _source;
	private final EndableArrayBlockingQueue<BatchDescriptor> _target;
	private final ITaskController _taskController;
	private int _batchSize = DEFAULT_BATCH_SIZE;
	private final AtomicInteger _batchedCount = new AtomicInteger(0); // # of documents consumed from the source
	private final AtomicInteger _batchCount = new AtomicInteger(0); // # of BatchDescriptors produced
	
	
	/**
	 * Constructs a Batcher instance.
	 * 
	 * @param source a blocking queue to poll
	 * @param target an arry blocking queue of BatchDescriptors
	 * @param batchSize the number of triples to coallesce in a single batch
	 * @param processController the processController that supports the checkpoint operation, 
	 * which is used for processing abort and pause.
     * @throws IllegalArgumentException if source queue, target queue or processController is null
	 */
	public Batcher(EndableArrayBlockingQueue<ITrsNamedModel> source, 
			EndableArrayBlockingQueue<BatchDescriptor> target, 
			int batchSize, 
			ITaskController processController) {
		if (source == null) {
			throw new IllegalArgumentException("Argument source must not be null"); //$NON-NLS-1$
		}
		if (target == null) {
			throw new IllegalArgumentException("Argument target must not be null"); //$NON-NLS-1$
		}
		if (processController == null) {
			throw new IllegalArgumentException("Argument processController must not be null"); //$NON-NLS-1$
		}
		// A zero or negative batch size keeps DEFAULT_BATCH_SIZE.
		if (batchSize > 0) {
			_batchSize = batchSize;
		}
		_source = source;
		_target = target;
		_taskController = processController;
	}
		
	/**
	 * @return the number of named models put into batches so far
	 */
	public int getBatchedCount() {
		return _batchedCount.get();
	}
	
	/**
	 * @return the number of batches produced so far
	 */
	public int getBatchCount() {
		return _batchCount.get();
	}
	
	/**
	 * This is the actual logic of the consumer which is run as a thread
	 * controlled by a Callable interface.
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		
		ITrsNamedModel namModel = null;
		try {
			// we will stop when the source is ended
			while (true) {
				// stop once the source is ended and drained
				if (_source.isEnded() && _source.size() == 0) {
					_logger.debug("Batcher is done processing. Exiting");	//$NON-NLS-1$
					break;
				}
				List<ITrsNamedModel> batch = new ArrayList<ITrsNamedModel>();
				int tripleCount = 0;
				// A batch closes when a poll times out or when the triple count reaches
				// _batchSize. For example, with a size of 2500 and models of 1000 triples each,
				// every batch holds 3 models and 3000 triples.
				do {
					namModel = null;
					_taskController.checkpoint();
					
					// continuously process work being added to the source queue
					namModel = _source.poll(2L, TimeUnit.SECONDS);
					if (namModel != null) {
						batch.add(namModel);
						// The size of each named model's model is counted as its triple count.
						tripleCount += namModel.getModel().size();
					}
				} while (namModel != null && tripleCount < _batchSize);
				
				// If the first poll times out, the batch is empty, and empty batches are never
				// queued.
				if (batch.size() > 0) {
					// This blocks while the target queue is full, so a slow writer throttles
					// batching.
					BatchWriterUtils.writeAsBatch(batch, _target, _taskController);
					
					// increment statistics
					int count = _batchedCount.addAndGet(batch.size());
					_batchCount.incrementAndGet();
					if (_logger.isTraceEnabled()) {
						_logger.trace(MessageFormat.format("Cumulative update count : {0}, Current update count: {1}, Current triple count: {2}", count, batch.size(), tripleCount));
					}
				}
			}
		} catch (TaskAbortedException abortException) {
			_logger.debug("Abort requested. Batcher is shutting down.");	//$NON-NLS-1$
			// This logs at error level whenever the source is not ended, even if it is empty.
			// Models already polled into an unqueued batch are not part of the logged size.
			if (_source.isEnded() == false) {
				_logger.error(MessageFormat.format(
						Messages.getServerString("Batcher.error.shutDown.unprocessed"), //$NON-NLS-1$
						_source.size()));
			}
			throw abortException;
		} catch (Exception e) {
			// an unrecoverable exception occurred, so log the error and rethrow the exception
			_logger.error(Messages.getServerString("Batcher.error.fatal"), e); //$NON-NLS-1$ 
			throw e;
		} catch (Throwable e) {
			_logger.error(Messages.getServerString("Batcher.error.fatal"), e); //$NON-NLS-1$ 
			throw new Exception(e);
		}
		return null;
	}
}
