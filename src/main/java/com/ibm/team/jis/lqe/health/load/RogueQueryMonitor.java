/*
 * Scans the key-value store at a fixed interval for queries this node has recorded as running, and
 * flags those that have outlived their timeout plus a rogue allowance. For each flagged query it
 * logs a warning and pushes a rogueEvt health metric. When the restart setting is on, it also
 * aborts the query threads and deletes their entries. FixedIntervalService obtains the work
 * through createNewRunnable, which saves the task controller that run needs and returns a Monitor
 * that calls back into run. run, updateQueryConfig and killQueriesForShutdown all lock the
 * instance, so a config swap or a shutdown kill cannot interleave with a scan.
 */
package com.ibm.team.jis.lqe.health.load;

import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.config.pojo.RunningQueryKey;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public final class RogueQueryMonitor extends FixedIntervalService  {

	private static final Log logger = LogFactory.getLog ( RogueQueryMonitor.class );

	private final IAsynchronousDispatcher<HealthMetric> metrics;
	private final IKeyValueStore<TempStoreId> store;
	/**
	 * Not final because updateQueryConfig replaces it; it is read only inside the synchronized
	 * run, so each scan sees a single config throughout.
	 */
	private IQueryConfig queryConfig;
	private final String nodeId;

	/**
	 * Task controller that will be used to decide if this method should run.
	 */
	private ITaskController taskController;

	/**
	 * Rejects null metrics, store or queryConfig, and a null or empty nodeId, with
	 * IllegalArgumentException; nodeId limits every store lookup to this node's running-query
	 * keys.
	 */
	public RogueQueryMonitor( IAsynchronousDispatcher<HealthMetric> metrics, int repeatInterval, TimeUnit timeUnit, IQueryConfig queryConfig, String nodeId, IKeyValueStore<TempStoreId> store) {

		super( RogueQueryMonitor.class.getSimpleName(), repeatInterval, timeUnit );
		if ( metrics == null ) {
			throw new IllegalArgumentException ( "Argument metrics must not be null" );
		}
		if ( store == null ) {
			throw new IllegalArgumentException ( "Argument store must not be null" );
		}
		if ( queryConfig == null ) {
			throw new IllegalArgumentException ( "Argument queryConfig must not be null" );
		}
		if ( nodeId == null || nodeId.isEmpty() ) {
			throw new IllegalArgumentException ( "Argument nodeId must not be null or empty" );
		}

		this.metrics = metrics;
		this.store = store;
		this.queryConfig = queryConfig;
		this.nodeId = nodeId;
	}

	public synchronized void updateQueryConfig( IQueryConfig config ) {
		queryConfig = config;
	}

	@Override
	protected Runnable createNewRunnable ( ITaskController taskController ) {
		// Must happen before run is called: run throws IllegalStateException while this field is
		// still null.
		this.taskController = taskController;
		return new Monitor( this );
	}

	/**
	 * Holds only a reference back to the monitor, so the scheduled task runs the synchronized run
	 * under the monitor's own lock.
	 */
	private static class Monitor implements Runnable {

		private final RogueQueryMonitor rogueQueryMonitor;

		private Monitor( RogueQueryMonitor rogueQueryMonitor ) {
			this.rogueQueryMonitor = rogueQueryMonitor;
		}

		@Override
		public void run() {
			this.rogueQueryMonitor.run();
		}
	}

	public synchronized void run() {
		if ( this.taskController == null ) {
			throw new IllegalStateException();
		}
		try {
			// A checkpoint that signals cancellation throws TaskAbortedException, which the catch
			// below swallows so an aborted task ends quietly.
			this.taskController.checkpoint();

			// find the running queries of this node and check them against the thresholds
			List<KeyValuePair> kvps = this.store.find ( RunningQueryKey.keyLikePatternForAll ( this.nodeId ), null, null );

			if ( kvps.isEmpty() ) {
				// there are no queries currently running, so let's not log anything
				return;
			}

			logger.debug ( MessageFormat.format ( "Found {0} running queries to check.", kvps.size() ) );

			// Both limits are treated as seconds, because they are scaled by 1000 before being
			// compared with millisecond timestamps.
			final int defaultTime = this.queryConfig.get ( IQueryConfig.LQE_SPARQL_QUERY_TIMEOUT ).intValue();
			final int rogueTimeout = this.queryConfig.get ( IQueryConfig.LQE_ROGUE_QUERY_LIMIT ).intValue();
			final long now = System.currentTimeMillis();
			// Flagged entries are gathered here so that every warning and metric is emitted before
			// any thread is aborted.
			final Set<JSONObject> rogueQueries = new HashSet<JSONObject> ( kvps.size() );

			for ( final KeyValuePair kvp : kvps ) {
				// Checking per entry lets a long scan stop between entries rather than only at the
				// start.
				this.taskController.checkpoint();

				final JSONObject data = new LqeJsonObject ( new ByteArrayInputStream ( kvp.value ) );

				// if this metric is still "live", that is, hasn't already exited (in which case we wouldn't be here at all),
				// then we should have the following fields (among others): "startTime" and possibly "timeoutUsed"
				if ( data.containsKey ( "startTime" ) ) {
					// The default cutoff is the SPARQL timeout plus the rogue limit. For example,
					// 60 s and 30 s give 90000 ms, so a query started at 1000000 becomes rogue
					// once now reaches 1090000.
					long rogueTime = ( defaultTime + rogueTimeout ) * 1000;
					if ( data.containsKey ( "timeoutUsed" ) ) {
						final long timeout = data.getLong ( "timeoutUsed" );
						if ( timeout == -1 ) { // queries with a "timeoutUsed" of -1 are skipped
							continue;
						}
						// A recorded per-query timeout replaces the default. For example,
						// timeoutUsed 120 with a rogue limit of 30 gives 150000 ms.
						rogueTime = ( timeout + rogueTimeout ) * 1000;
					}
					final long start = data.getLong ( "startTime" );

					logger.debug ( MessageFormat.format ( "Checking query that started at {0}.", DateFormat.getDateTimeInstance().format(new Date(start)) ) );
					logger.debug ( MessageFormat.format ( "Start: {0}, Cutoff: {1}, Now: {2}", start, start + rogueTime, now ) );
					// for any that exceed the threshold, log a warning
					if ( now >= start + rogueTime ) {
						logger.debug ( "Found rogue query" );
						final DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
						// The uuid comes from the store key, not from the JSON value.
						final String uuid = RunningQueryKey.ofKey(kvp.key).getUuid();
						logger.warn ( MessageFormat.format ( Messages.getServerString ( "RogueQueryMonitor.rogue" ),  //$NON-NLS-1$
															  df.format ( new Date ( start ) ),
															  DurationFormatUtils.formatDurationWords ( now - start, true, true ),
															  data.getString ( "query" ),
															  uuid ) );
						// record it as a rogue query event
						data.put ( "endTime", now );
						data.put ( "status", "warnings" );
						// The pushed record carries endTime set to the scan time and status
						// "warnings"; the metric's own timestamp is taken fresh at push time.
						this.metrics.push ( new HealthMetric ( HealthMetricType.rogueEvt, data.toString( false ), Long.valueOf ( System.currentTimeMillis() ) ) );

						// uuid is added only after the metric is serialized, so the pushed event
						// omits it, but the abort pass below can still locate the store entries.
						data.put( "uuid", uuid );
						rogueQueries.add( data );
					}
				}
			}

			if ( ! rogueQueries.isEmpty() ) {
				// With restart off, rogue queries are only warned about and reported, and their
				// entries remain, so every later scan flags them again.
				if ( ! this.queryConfig.get ( IQueryConfig.LQE_ROGUE_QUERY_RESTART ).booleanValue() ) {
					return;
				}
				for ( JSONObject metric : rogueQueries ) {
					// An entry without a positive threadId cannot be aborted; it is logged in full
					// as an error and left in the store.
					final long threadId  = metric.optLong( "threadId", 0 );
					if ( threadId > 0 ) {
						QueryIteratorBase.lqeAbortThread ( threadId );
						final String uuid = metric.optString( "uuid");
						// Deleting the uuid's entries stops the next scan from flagging the
						// aborted query again.
						this.store.deleteAll( RunningQueryKey.keyLikePatternForUuid( this.nodeId, uuid ), 0 );
						logger.info( MessageFormat.format( Messages.getServerString ( "RogueQueryMonitor.cancelled" ), uuid ) );
					} else {
						logger.error ( Messages.getServerString ( "RogueQueryMonitor.thread" ) ); //$NON-NLS-1$
						logger.error ( metric.toString ( true ) );
					}
				}
			}

		} catch ( final KeyValueStoreException e ) {
			// A store or JSON failure ends this pass; flagged queries not yet aborted at that
			// point are handled on a later scan, if at all.
			logger.error ( Messages.getServerString ( "RogueQueryMonitor.err" ), e ); //$NON-NLS-1$
		} catch ( final JSONException e ) {
			logger.error ( Messages.getServerString ( "RogueQueryMonitor.err" ), e ); //$NON-NLS-1$
		} catch ( final TaskAbortedException e ) {
			// task aborted...
		} catch ( InterruptedException e ) {
		} catch ( final Throwable t ) {
			logger.debug ( "", t );
		}
	}

	/**
	 * Aborts the thread of every recorded query on this node that has a positive threadId, with no
	 * age check and without deleting store entries. An unreadable entry logs a warning and the
	 * loop moves on; a failed lookup logs an error.
	 */
	public synchronized void killQueriesForShutdown () {
		try {
			List<KeyValuePair> kvps = this.store.find ( RunningQueryKey.keyLikePatternForAll ( this.nodeId ), null, null );
			for ( final KeyValuePair kvp : kvps ) {
				try {
					final JSONObject data = new LqeJsonObject ( new ByteArrayInputStream ( kvp.value ) );
					final long threadId  = data.optLong( "threadId", 0 );
					if ( threadId > 0 ) {
						QueryIteratorBase.lqeAbortThread( threadId );
					}
				} catch ( JSONException e ) {
					logger.warn ( Messages.getServerString ( "RogueQueryMonitor.terminationFailed" ), e ); //$NON-NLS-1$
				}
			}

		} catch ( KeyValueStoreException e ) {
			logger.error( Messages.getServerString ( "RogueQueryMonitor.keyValueError" ), e ); //$NON-NLS-1$
		}
	}

}
