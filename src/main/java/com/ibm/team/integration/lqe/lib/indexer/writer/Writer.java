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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A writer implementation which writes data to Graph Stores one update at a time. The data read from the source queue is consumed and then written to the
 * IGraphStoreProviders. 
 * 
 * 
 * <p>This implementation is thread safe.
 */
public class Writer implements IWriter {

	private static final Log _logger = LogFactory.getLog( Writer.class );

	private final EndableArrayBlockingQueue<ITrsNamedModel> _source;
	private final Collection<IGraphStoreProvider> _targets;
	private final Map<String, TaskMetrics> _targetsMetrics;
	private final ITaskController _taskController;
	/**
	 * This is incremented by one per named model, after all targets have accepted it.
	 */
	private final AtomicInteger _processedCount = new AtomicInteger( 0 ); // #
																			// of
																			// documents
																			// processed
																			// for
																			// this
																			// instance
																			// of
																			// the
																			// indexer
	private final RunningStat _writerStats = new RunningStat();

	/**
	 * Constructs a Writer instance.
	 * 
	 * @param source a blocking queue to poll
	 * @param targets the lists of GraphStoreProviders to which the ModelUpdate objects should be committed
	 * @param targetsMetrics metrics for targets.
	 * @param processController the processController that supports the checkpoint operation, which is used for processing abort and pause.
	 * @throws IllegalArgumentException if source queue, targets, targetsMetrics, or processController is null
	 */
	public Writer( EndableArrayBlockingQueue<ITrsNamedModel> source, Collection<IGraphStoreProvider> targets,
			Map<String, TaskMetrics> targetsMetrics, ITaskController processController ) {
		if ( source == null ) {
			throw new IllegalArgumentException( "Argument source must not be null" ); //$NON-NLS-1$
		}
		if ( targets == null ) {
			throw new IllegalArgumentException( "Argument targets must not be null" ); //$NON-NLS-1$
		}
		if ( targetsMetrics == null ) {
			throw new IllegalArgumentException( "Argument targetsMetrics must not be null" ); //$NON-NLS-1$
		}
		if ( processController == null ) {
			throw new IllegalArgumentException( "Argument processController must not be null" ); //$NON-NLS-1$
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
	@Override
	public int getProcessedModelCount() {
		return _processedCount.get();
	}

	/**
	 * This is the actual logic of the consumer which is run as a thread controlled by a Callable interface.
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Void call() throws Exception {
		// A single-element list is reused for every model. It is cleared and refilled each time,
		// so a provider that kept a reference to it would see its contents change.
		List<ITrsNamedModel> modelsToWrite = new ArrayList<ITrsNamedModel>( 1 );
		try {
			// we will stop when the source is ended
			while( true ) {
				// stop once the source is ended and drained
				if( _source.isEnded() && _source.size() == 0 ) {
					_logger.debug( "Writer is done processing. Exiting" ); //$NON-NLS-1$
					break;
				}
				// The checkpoint runs before every poll, so abort and pause are noticed within
				// about one poll timeout, even when the queue is idle.
				_taskController.checkpoint();

				// continuously process work being added to the source queue
				ITrsNamedModel model = _source.poll( 2L, TimeUnit.SECONDS );

				// A null means the 2-second poll timed out. Looping back rechecks whether the
				// queue is ended and drained.
				if( model == null ) {
					// nothing to process, so CHECK THE STOP CONDITION
					continue;
				}

				// execute the update on each graph store provider
				long curTime = System.currentTimeMillis();
				modelsToWrite.clear();
				modelsToWrite.add( model );
				// Each target receives the model in turn, and a throwing target stops the rest.
				// Unlike BatchWriter, this writer deletes no files and marks nothing processed.
				for( IGraphStoreProvider targetStore : _targets ) {
					// commit the set of named model updates
					targetStore.updateNamedModels( modelsToWrite, _targetsMetrics.get( targetStore.getProviderName() ) );
				}

				// increment statistics
				_writerStats.push( System.currentTimeMillis() - curTime );

				// increment processed count
				_processedCount.addAndGet( 1 );
			}
		}catch( TaskAbortedException abortException ) {
			_logger.debug( "Abort requested. Writer is aborting." ); //$NON-NLS-1$
			// This warns only when the abort comes while the queue is not ended and models are
			// still waiting. Those models are left unwritten.
			if( false == _source.isEnded() && _source.size() > 0 ) {
				// This class reuses the BatchWriter message keys for its log text.
				_logger.warn( MessageFormat.format( Messages.getServerString( "BatchWriter.error.shutdown.unprocessed" ), //$NON-NLS-1$
						Integer.valueOf( _source.size() ) ) );
			}
			throw abortException;
		}catch( DatasetProviderException dsException ) {
			// Only the cause is logged. The DatasetProviderException itself is rethrown unchanged.
			_logger.error( Messages.getServerString( "BatchWriter.error.fatal" ), dsException.getCause() ); //$NON-NLS-1$
			throw dsException;
		}catch( Exception e ) {
			_logger.error( Messages.getServerString( "BatchWriter.error.fatal" ), e ); //$NON-NLS-1$
			throw e;
		}catch( Throwable e ) {
			_logger.error( Messages.getServerString( "BatchWriter.error.fatal" ), e ); //$NON-NLS-1$
			// Errors and other non-Exception throwables are wrapped because call() declares only
			// Exception.
			throw new Exception( e );
		}
		return null;
	}

}
