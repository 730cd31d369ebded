package com.ibm.team.integration.lqe.lib.indexer.writer;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A writer implementation which writes data to Graph Stores in larger
 * batches. The batches read from the source queue are consumed and then
 * written to each of the IGraphStoreProviders in the Collection.
 * <p>
 * Once a batch has been written, the files of its named models are
 * deleted and the batch is marked as processed.
 * <p>
 * The writer keeps polling the source queue for work until the queue
 * is ended and empty.
 * 
 * 
 * <p>This implementation is thread safe.
 */
public class BatchWriter implements IWriter {

	private static final Log _logger = LogFactory.getLog(BatchWriter.class);

	private final EndableArrayBlockingQueue<BatchDescriptor> _source;
	private final Collection<IGraphStoreProvider> _targets;
	private final Map<String, TaskMetrics> _targetsMetrics;
	private final ITaskController _taskController;
	/**
	 * This counts named models written, not batches.
	 */
	private final AtomicInteger _processedCount = new AtomicInteger(0); // # of documents processed for this instance of the indexer	
	private final RunningStat _writerStats = new RunningStat();
	
	/**
	 * Constructs a BatchWriter instance.
	 * 
	 * @param source a blocking queue to poll
	 * @param targets the lists of GraphStoreProviders to which the ModelUpdate objects should be committed
	 * @param processController the processController that supports the checkpoint operation, 
	 * which is used for processing abort and pause.
     * @throws IllegalArgumentException if source queue, targets, or processController is null
	 */
	public BatchWriter(EndableArrayBlockingQueue<BatchDescriptor> source, 
										Collection<IGraphStoreProvider> targets, 
										ITaskController processController) {
		if (source == null) {
			throw new IllegalArgumentException("Argument source must not be null"); //$NON-NLS-1$
		}
		if (targets == null) {
			throw new IllegalArgumentException("Argument targets must not be null"); //$NON-NLS-1$
		}
		if (processController == null) {
			throw new IllegalArgumentException("Argument processController must not be null"); //$NON-NLS-1$
		}
		_source = source;
		_targets = targets;
		_taskController = processController;
		// With this constructor the metrics map is empty, so every provider receives null from the
		// metrics lookup.
		_targetsMetrics = new HashMap<String, TaskMetrics>(0);
	}

	/**
	 * Constructs a BatchWriter instance.
	 * 
	 * @param source a blocking queue to poll
	 * @param targets the lists of GraphStoreProviders to which the ModelUpdate objects should be committed
	 * @param targetsMetrics metrics for targets.
	 * @param processController the processController that supports the checkpoint operation, 
	 * which is used for processing abort and pause.
     * @throws IllegalArgumentException if source queue, targets, targetsMetrics, or processController is null
	 */
	public BatchWriter(EndableArrayBlockingQueue<BatchDescriptor> source, 
										Collection<IGraphStoreProvider> targets,
										Map<String, TaskMetrics> targetsMetrics,
										ITaskController processController) {
		if (source == null) {
			throw new IllegalArgumentException("Argument source must not be null"); //$NON-NLS-1$
		}
		if (targets == null) {
			throw new IllegalArgumentException("Argument targets must not be null"); //$NON-NLS-1$
		}
		if (targetsMetrics == null) {
			throw new IllegalArgumentException("Argument targetsMetrics must not be null"); //$NON-NLS-1$
		}
		if (processController == null) {
			throw new IllegalArgumentException("Argument processController must not be null"); //$NON-NLS-1$
		}
		_source = source;
		_targets = targets;
		_taskController = processController;
		_targetsMetrics = targetsMetrics;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.indexer.writer.IWriter#getProcessedModelCount()
	 */
	public int getProcessedModelCount() {
		return _processedCount.get();
	}
	
	/**
	 * This is the actual logic of the consumer which is run as a thread
	 * controlled by a Callable interface.
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		// The loop ends only when the queue is ended and empty. If the queue is never ended, this
		// call runs until checkpoint throws.
		try {
			// we will stop when the source is ended
			while (true) {
				// stop once the source is ended and drained
				if (_source.isEnded() && _source.size() == 0) {
					_logger.debug("BatchWriter is done processing. Exiting");	//$NON-NLS-1$
					break;
				}
				// The checkpoint runs before every poll. Pause and abort therefore take effect
				// within about one poll timeout, even on an idle queue.
				_taskController.checkpoint();
				
				// continuously process work being added to the source queue
				BatchDescriptor batchedUpdate = _source.poll(
						2L, TimeUnit.SECONDS);
				
				// A null means the 2-second poll timed out. Looping back rechecks the end
				// condition and the checkpoint.
				if (batchedUpdate == null) {
					// nothing to process, so CHECK THE STOP CONDITION
					continue;
				}
				
				// execute the update on each graph store provider
				long curTime = System.currentTimeMillis(); 
				// Every target receives the same batch in turn. If one target throws, later
				// targets are skipped, no files are deleted, and the batch is never marked
				// processed.
				for (IGraphStoreProvider targetStore : _targets) {
					
					// commit the set of named model updates
					targetStore.updateNamedModels(
							batchedUpdate.getNamedModelUpdates(), 
							_targetsMetrics.get(targetStore.getProviderName()));	
				}

				// delete the files of the written named models
				for (ITrsNamedModel namedModel : batchedUpdate.getNamedModelUpdates()) {
					// Files are deleted only after every target has accepted the batch.
					namedModel.deleteFiles();
				}
				
				// increment statistics
				_writerStats.push(System.currentTimeMillis() - curTime);
				
				// mark the batch as processed
				batchedUpdate.setProcessed();
				
				// increment processed count
				_processedCount.addAndGet(batchedUpdate.getNamedModelUpdates().size());
			}
		} catch (TaskAbortedException abortException) {
			_logger.debug("Abort requested. BatchWriter is aborting.");	//$NON-NLS-1$
			// This warns only when the abort comes while the producer has not ended the queue and
			// batches are still waiting. Those batches stay unprocessed.
			if (false == _source.isEnded() && _source.size() > 0) {
				_logger.warn(MessageFormat.format(
						Messages.getServerString("BatchWriter.error.shutdown.unprocessed"), //$NON-NLS-1$
						_source.size()));
			}
			throw abortException;
		} catch (DatasetProviderException dsException) {
			// Only the cause is logged. The DatasetProviderException itself is rethrown unchanged.
			_logger.error(
					Messages.getServerString("BatchWriter.error.fatal"), dsException.getCause()); //$NON-NLS-1$
			throw dsException;
		} catch (Exception e) {
			_logger.error(
					Messages.getServerString("BatchWriter.error.fatal"), e); //$NON-NLS-1$
			throw e;
		} catch (Throwable e) {
			_logger.error(
					Messages.getServerString("BatchWriter.error.fatal"), e); //$NON-NLS-1$
			// Errors and other non-Exception throwables are wrapped because call() declares only
			// Exception.
			throw new Exception(e);
		}
		return null;
	}


}
