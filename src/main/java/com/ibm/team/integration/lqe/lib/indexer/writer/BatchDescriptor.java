/*
 * Holds one batch of named models, queued by BatchWriterUtils.writeAsBatch and taken by
 * BatchWriter, plus an atomic flag that BatchWriter sets after all target stores are updated and
 * the files deleted, so the producer can check isProcessed.
 */
package com.ibm.team.integration.lqe.lib.indexer.writer;

import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A data structure which represents work item within the BatchWriter's
 * processing queue.
 * 
 * @see BatchWriter
 */
public class BatchDescriptor {

	public BatchDescriptor(List<ITrsNamedModel> namedModels) {
		if (namedModels == null) {
			throw new IllegalArgumentException("Argument modelUpdates must not be null"); //$NON-NLS-1$
		}
		_modelUpdates = namedModels;
	}

	/**
	 * The flag only moves from false to true and is never reset, so repeated calls are harmless.
	 */
	public void setProcessed() {
		_isCompleted.compareAndSet(false, true);
	}
	
	public boolean isProcessed() {
		return _isCompleted.get();
	}

	public List<ITrsNamedModel> getNamedModelUpdates() {
		return _modelUpdates;
	}

	List<ITrsNamedModel> _modelUpdates;
	AtomicBoolean _isCompleted = new AtomicBoolean(false);
}
