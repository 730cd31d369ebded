/*
 * Runs one cluster-wide index maintenance pass. After checking that this node is responsible, it
 * cleans the graph store provider, asks the advisor to prepare the cluster and waits until it is
 * prepared. It then locks a connection and adds each configured property-set index in order. A
 * MaintenanceMetric is built up along the way and pushed to the advisor after each step, then sent
 * as a HealthMetric when the run ends. The finally block releases any connection that was opened,
 * reports the created indexes once preparation was requested, and clears the running flag that
 * isRunning reports.
 */
package com.ibm.team.integration.lqe.lib.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConnection;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.pgs.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class MaintenanceTask implements Runnable {
	private static final Log logger = LogFactory.getLog(MaintenanceTask.class);

	private final ITaskController taskController;
	private final IMaintenanceAdvisor advisor;
	private final IAsynchronousDispatcher<HealthMetric> metrics;
	private final MaintenanceMetric metric;
	/**
	 * Ordered snapshot of the index definitions; each inner set lists the property names of one
	 * index.
	 */
	private final Set<Set<String>> indexes;
	private final boolean runNow;
	/**
	 * True from the start of run until it returns, including the early return when this node is
	 * not responsible.
	 */
	private final AtomicBoolean running = new AtomicBoolean( false );

	public MaintenanceTask(ITaskController taskController, IMaintenanceAdvisor advisor, IAsynchronousDispatcher<HealthMetric> metricsStore, Set<Set<String>> indexes, boolean run) {
		if( advisor == null )
			throw new IllegalArgumentException("Advisor can not be null");
		if( taskController == null )
			throw new IllegalArgumentException("TaskController can not be null");
		if( metricsStore == null )
			throw new IllegalArgumentException("Metrics Store can not be null");
		if (indexes==null) {
			throw new IllegalArgumentException("properties can not be null");
		}
		this.taskController = taskController;
		this.advisor = advisor;
		this.metrics = metricsStore;
		this.metric = new MaintenanceMetric();
		this.runNow = run;
		
		// A deep copy into LinkedHashSets keeps the caller's iteration order for indexes and
		// property names, so later changes to the caller's sets do not reach this task.
		this.indexes = new LinkedHashSet<Set<String>>( indexes.size() );
		for (Set<String> index: indexes) {
			this.indexes.add(new LinkedHashSet<String>( index ) );
		}
	}

	@Override
    public void run() {
		running.set(true);
		
		if( !advisor.isResonsibleForMaintenance() ) {
			running.set(false);
			return;
		}
		
		IPgsConnection conn = null;
		boolean maintenanceStarted = false;
		// Holds the indexes that addIndex accepted, with or without a warning; failed ones are
		// left out, so maintenanceDone gets only this subset.
		Set<Set<String>> created = new LinkedHashSet<Set<String>>( indexes.size() );
    	try {
    		// A failure anywhere below, including an IOException from updateStatus, falls to the
    		// catch blocks, which mark the metric failed.
    		metric.setStatus( "INPROGRESS" );
    		metric.setStartTime( System.currentTimeMillis() );
			advisor.updateStatus( metric );
            
			if( runNow )
				advisor.runNowProcessed();

	    	taskController.checkpoint();
	    	    
		    logger.info(Messages.getServerString("CreateIndexTask.start"));

		    // Cleanup before preparing
		    logger.info(Messages.getServerString("CreateIndexTask.clean"));
		    IPgsGraphStoreProvider provider = advisor.getProvider();
		    // Cleaning happens before the empty check, so even a run with no indexes cleans the
		    // provider.
		    provider.clean();
		    
		    if (indexes.isEmpty()) {
		    	// Nothing to do
		    	metric.setStatus( "success" );
		    	// Returning here still runs finally, but with no connection and maintenanceStarted
		    	// false, so only the end time, status update and health metric follow.
		    	return;
		    }
		    
		    // Notify cluster and wait for all nodes to be ready
		    logger.info(Messages.getServerString("CreateIndexTask.index"));
	    	advisor.prepareForMaintenance();
	    	// Set right after prepareForMaintenance so that any later failure, including an abort
	    	// while waiting, still leads to maintenanceDone.
	    	maintenanceStarted = true;
	    	metric.setPreparing( true );
			advisor.updateStatus( metric );
	    	// Polls once a second; the checkpoint on each pass lets an abort end what would
	    	// otherwise be an unbounded wait.
	    	while( !advisor.isPrepared() ) {
	    		taskController.checkpoint();
	    		Thread.sleep( 1000 );
	    	}
	    	metric.setPreparing( false );
	    	advisor.updateStatus( metric );
	    	
	    	// Now we can start indexing
    	    boolean warnings = false, errors = false;
    	    
	    	conn = provider.getConnection();
	    	// The connection is locked only after all nodes are prepared; finally restarts and
	    	// then unlocks it whenever one was obtained.
	    	conn.lockForMaintenance();

    	    for (Set<String> props : indexes) {
		    	taskController.checkpoint();
		   
		    	logger.debug("Starting index creation for : " + props); //$NON-NLS-1$

		    	String propNames = StringUtils.join(props, ", ");
		    	
		    	try {
		    		// A false return counts as a warning rather than a failure, and the index
		    		// still goes into created.
		    		if( provider.addIndex(props.toArray(new String[props.size()] )) ) {
		    			String m = MessageFormat.format( Messages.getServerString("CreateIndexTask.idx.success"), propNames );
		    			logger.info( m );

	    	    		metric.addSuccess( props );
	    	    		
	    	    		created.add(props);
		    		}
		    		else {
		    			String m = MessageFormat.format( Messages.getServerString("CreateIndexTask.idx.warn"), propNames );
		    			logger.warn( m );
	    	    		metric.addWarning( props );
	    	    		
	    	    		created.add(props);
	    	    		
	    	    		warnings = true;
		    		}
		    	} catch ( DatasetProviderException e) {
					// A provider failure for one index is recorded and the loop goes on to the
					// next; any other exception leaves the loop and skips the remaining indexes.
					String m = MessageFormat.format( Messages.getServerString("CreateIndexTask.idx.err"), propNames );
					logger.error(m, e);
	    	    	metric.addError(props, e.getMessage() );
	    	    	
	    	    	errors = true;
				}
		    	advisor.updateStatus( metric );
		    }
    	    
    	    // Errors outrank warnings: with one warned index and one failed index the status is
    	    // failed.
    	    if( errors )
    	    	metric.setStatus( "failed" );
    	    else if( warnings )
    	    	metric.setStatus( "warnings" );
    	    else 
    	    	metric.setStatus( "success" );
    	    logger.info(Messages.getServerString("CreateIndexTask.complete"));
		    
		} catch (TaskAbortedException e) {
			String m = Messages.getServerString("CreateIndexTask.aborted");
			logger.error( m, e );
	    	metric.setStatus( "failed" );
	    	metric.setError( m );
	    	try {
				advisor.updateStatus( metric );
			} catch (IOException e1) {
				logger.error( Messages.getServerString("CreateIndexTask.status"), e1 );
			}
		} catch (Throwable e) {
			// Catches everything else, such as an InterruptedException from the sleep or a runtime
			// failure, and stores its message as the metric error.
			String m = Messages.getServerString("CreateIndexTask.fatal");
			logger.error( m, e );
	    	metric.setStatus( "failed" );
	    	metric.setError( e.getMessage() );
	    	try {
				advisor.updateStatus( metric );
			} catch (IOException e1) {
				logger.error( Messages.getServerString("CreateIndexTask.status"), e1 );
			}
		} finally {
			if( conn != null ) {
				conn.restart();
				conn.unlockFromMaintenance();
			}
			
			if( maintenanceStarted ) {
				try {
					// Passes only the indexes created before any failure, so after an abort this
					// may be a partial or empty set.
					advisor.maintenanceDone( created );
				} catch (IOException e) {
					logger.error( Messages.getServerString("CreateIndexTask.status"), e );
				} catch (KeyNotFoundException e) {
					logger.error( Messages.getServerString("CreateIndexTask.status"), e );
				} catch (VersionMismatchException e) {
					logger.error( Messages.getServerString("CreateIndexTask.status"), e );
				} catch (JSONException e) {
					logger.error( Messages.getServerString("CreateIndexTask.status"), e );
				}
			}
			
	    	final long end = System.currentTimeMillis();
	    	metric.setEndTime( end );
    	    try {
				advisor.updateStatus( metric );
			} catch (IOException e) {
				logger.error( Messages.getServerString("CreateIndexTask.status"), e );
			}
			// The health metric uses the same end time as the status, along with a compact
			// rendering of the metric.
			final HealthMetric m = new HealthMetric( HealthMetricType.pgsMaintenance, metric.toString(false), end );
			metrics.push(m);
			
			running.set(false);
		}
    }
    
    public boolean isRunning() {
		return running.get();
	}

}
