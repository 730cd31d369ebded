/*
 * Holds a snapshot of dataset statistics as entries in the json object inherited from JSONMetric,
 * keyed by the string constants below, and reads them back through typed getters. One constructor
 * takes each statistic as a separate argument and is annotated so bean and MXBean tooling can
 * rebuild an instance from named properties. The other copies the same keys out of an existing
 * JSONObject. The class adds no instance fields, and every getter looks its key up again on each
 * call. JSON errors become IllegalArgumentException while building and IllegalStateException while
 * reading.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetrics;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Each getter is named after its key (getQueryCount for queryCount, isSuspensionPending for
 * suspensionPending), so the property names listed on the first constructor match readable bean
 * properties.
 */
public class DatasetMetrics extends JSONMetric implements IGraphMetrics {
		
	/**
	 * Each constant is both the JSON member name and the bean property name; renaming one changes
	 * the stored key and the annotated name together, and entries written under the old name would
	 * no longer be read.
	 */
	private static final String LOCATION = "location";
	private static final String VERSION = "version";

	private static final String MODE = "mode";
	/**
	 * TRIPLE_COUNT is not a parameter of the first constructor, which never writes a tripleCount
	 * entry; only the JSONObject constructor copies it, so getTripleCount otherwise returns
	 * whatever optLong gives for a missing key.
	 */
	public static final String TRIPLE_COUNT = "tripleCount";
	public static final String GRAPH_COUNT = "graphCount";
	public static final String FS_SIZE = "fsSize";
	
	/**
	 * Private keys can be read from outside only through their getters, while the public ones also
	 * let other code address the same entries by name.
	 */
	private static final String QUERY_COUNT = "queryCount";
	private static final String QUERY_FAILURE_COUNT = "queryFailureCount";
	public static final String QUERY_WAIT_TIME_AVG = "queryWaitTimeAvg";
	private static final String QUERY_WAIT_TIME_STDDEV = "queryWaitTimeStdDev";
	public static final String QUERY_TIME_AVG = "queryTimeAvg";
	private static final String QUERY_TIME_STDDEV = "queryTimeStdDev";

	/**
	 * The query, read and write groups share one layout: a count, a wait-time average and
	 * deviation, and a time average and deviation, each under its own key.
	 */
	private static final String READ_COUNT = "readCount";
	public static final String READ_WAIT_TIME_AVG = "readWaitTimeAvg";
	private static final String READ_WAIT_TIME_STDDEV = "readWaitTimeStdDev";
	public static final String READ_TIME_AVG = "readTimeAvg";
	private static final String READ_TIME_STDDEV = "readTimeStdDev";

	private static final String WRITE_COUNT = "writeCount";
	public static final String WRITE_WAIT_TIME_AVG = "writeWaitTimeAvg";
	private static final String WRITE_WAIT_TIME_STDDEV = "writeWaitTimeStdDev";
	public static final String WRITE_TIME_AVG = "writeTimeAvg";
	private static final String WRITE_TIME_STDDEV = "writeTimeStdDev";

	/**
	 * These three timings have an average and a deviation key but no count key.
	 */
	public static final String GRAPH_PROCESSING_TIME_AVG = "graphProcessingTimeAvg";
	private static final String GRAPH_PROCESSING_TIME_STDDEV = "graphProcessingTimeStdDev";
	public static final String TDB_SYNC_TIME_AVG = "tdbSyncTimeAvg";
	private static final String TDB_SYNC_TIME_STDDEV = "tdbSyncTimeStdDev";
	public static final String LUCENE_WRITE_TIME_AVG = "luceneWriteTimeAvg";
	private static final String LUCENE_WRITE_TIME_STDDEV = "luceneWriteTimeStdDev";

	public static final String ACTIVE_READERS = "activeReaders";
	public static final String ACTIVE_WRITERS = "activeWriters";
	public static final String FINISHED_READERS = "finishedReaders";
	public static final String COMMITTED_WRITERS = "committedWriters";
	public static final String ABORTED_WRITERS = "abortedWriters";
	public static final String QUEUED_COMMITS = "queuedCommits";

	/**
	 * suspensionPending is the only boolean entry; it is stored as a boolean and read with
	 * optBoolean rather than optLong.
	 */
	private static final String SUSPENSION_PENDING = "suspensionPending";
	private static final String SUSPENSION_COMPLETIONS = "suspensionCompletions";
	private static final String SUSPENSION_TIMEOUTS = "suspensionTimeouts";
	private static final String SUSPENSION_ERRORS = "suspensionErrors";
	private static final String HEAP_SUSPENSIONS = "heapSuspensions";
	private static final String STACK_SUSPENSIONS = "stackSuspensions";
	
	private static final String CONCURRENT_QUERIES = "concurrentQueries";
	/**
	 * concurrentQueries and maxConcurrentQueries are separate entries, so the maximum is whatever
	 * the caller supplied and nothing here updates it from the current value.
	 */
	public static final String MAX_CONCURRENT_QUERIES = "maxConcurrentQueries";
	
	/**
	 * The annotation lists 41 property names, one per constructor parameter in the same order and
	 * ending with MODE for the final mode argument. Adding, removing or reordering a parameter
	 * needs the same change here, or tooling that maps names to positions passes values into the
	 * wrong arguments.
	 */
	@ConstructorProperties ({LOCATION, VERSION, GRAPH_COUNT, FS_SIZE, QUERY_COUNT, QUERY_FAILURE_COUNT, QUERY_WAIT_TIME_AVG, QUERY_WAIT_TIME_STDDEV, QUERY_TIME_AVG,
							 QUERY_TIME_STDDEV, READ_COUNT, READ_WAIT_TIME_AVG, READ_WAIT_TIME_STDDEV, READ_TIME_AVG, READ_TIME_STDDEV, WRITE_COUNT, WRITE_WAIT_TIME_AVG,
							 WRITE_WAIT_TIME_STDDEV, WRITE_TIME_AVG, WRITE_TIME_STDDEV, GRAPH_PROCESSING_TIME_AVG, GRAPH_PROCESSING_TIME_STDDEV, TDB_SYNC_TIME_AVG, TDB_SYNC_TIME_STDDEV, LUCENE_WRITE_TIME_AVG,
							 LUCENE_WRITE_TIME_STDDEV, ACTIVE_READERS, ACTIVE_WRITERS, FINISHED_READERS, COMMITTED_WRITERS, ABORTED_WRITERS, QUEUED_COMMITS, SUSPENSION_PENDING,
							 SUSPENSION_COMPLETIONS, SUSPENSION_TIMEOUTS, SUSPENSION_ERRORS, HEAP_SUSPENSIONS, STACK_SUSPENSIONS, CONCURRENT_QUERIES, MAX_CONCURRENT_QUERIES, MODE })
	public DatasetMetrics(String location, String version, long graphCount, long fsSize, long queryCount, long queryFailureCount, long queryWaitTimeAvg,
						  long queryWaitTimeStdDev, long queryTimeAvg, long queryTimeStdDev, long readCount, long readWaitTimeAvg, long readWaitTimeStdDev, long readTimeAvg,
						  long readTimeStdDev, long writeCount, long writeWaitTimeAvg, long writeWaitTimeStdDev, long writeTimeAvg, long writeTimeStdDev,
						  long graphProcessingTimeAvg, long graphProcessingTimeStdDev, long tdbSyncTimeAvg, long tdbSyncTimeStdDev, long luceneWriteTimeAvg, long luceneWriteTimeStdDev,
						  long activeReaders, long activeWriters, long finishedReaders, long committedWriters, long abortedWriters, long queuedCommits,
						  boolean suspensionPending, long suspensionCompletions, long suspensionTimeouts, long suspensionErrors, long heapSuspensions, long stackSuspensions,
						  long concurrentQueries, long maxConcurrentQueries, String mode) {
		// Each argument is stored under its key; long values are boxed and read back unchanged, so
		// a queryCount argument of 12 makes getQueryCount return 12.
		try {
			json.put(LOCATION, location);
			json.put(VERSION, version);
			// mode is written early although it is the last parameter; each put is independent, so
			// the order of these calls has no effect on what the getters return.
			json.put(MODE, mode);
			json.put(GRAPH_COUNT, graphCount);
			json.put(FS_SIZE, fsSize);
			json.put(QUERY_COUNT, queryCount);
			json.put(QUERY_FAILURE_COUNT, queryFailureCount);
			json.put(QUERY_WAIT_TIME_AVG, queryWaitTimeAvg);
			json.put(QUERY_WAIT_TIME_STDDEV, queryWaitTimeStdDev);
			json.put(QUERY_TIME_AVG, queryTimeAvg);
			json.put(QUERY_TIME_STDDEV, queryTimeStdDev);
			json.put(READ_COUNT, readCount);
			json.put(READ_WAIT_TIME_AVG, readWaitTimeAvg);
			json.put(READ_WAIT_TIME_STDDEV, readWaitTimeStdDev);
			json.put(READ_TIME_AVG, readTimeAvg);
			json.put(READ_TIME_STDDEV, readTimeStdDev);
			json.put(WRITE_COUNT, writeCount);
			json.put(WRITE_WAIT_TIME_AVG, writeWaitTimeAvg);
			json.put(WRITE_WAIT_TIME_STDDEV, writeWaitTimeStdDev);
			json.put(WRITE_TIME_AVG, writeTimeAvg);
			json.put(WRITE_TIME_STDDEV, writeTimeStdDev);
			json.put(GRAPH_PROCESSING_TIME_AVG, graphProcessingTimeAvg);
			json.put(GRAPH_PROCESSING_TIME_STDDEV, graphProcessingTimeStdDev);
			json.put(TDB_SYNC_TIME_AVG, tdbSyncTimeAvg);
			json.put(TDB_SYNC_TIME_STDDEV, tdbSyncTimeStdDev);
			json.put(LUCENE_WRITE_TIME_AVG, luceneWriteTimeAvg);
			json.put(LUCENE_WRITE_TIME_STDDEV, luceneWriteTimeStdDev);
			json.put(ACTIVE_READERS, activeReaders);
			json.put(ACTIVE_WRITERS, activeWriters);
			json.put(FINISHED_READERS, finishedReaders);
			json.put(COMMITTED_WRITERS, committedWriters);
			json.put(ABORTED_WRITERS, abortedWriters);
			json.put(QUEUED_COMMITS, queuedCommits);
			json.put(SUSPENSION_PENDING, suspensionPending);
			json.put(SUSPENSION_COMPLETIONS, suspensionCompletions);
			json.put(SUSPENSION_TIMEOUTS, suspensionTimeouts);
			json.put(SUSPENSION_ERRORS, suspensionErrors);
			json.put(HEAP_SUSPENSIONS, heapSuspensions);
			json.put(STACK_SUSPENSIONS, stackSuspensions);
			json.put(CONCURRENT_QUERIES, concurrentQueries);
			json.put(MAX_CONCURRENT_QUERIES, maxConcurrentQueries);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Copies exactly 42 keys, the 41 of the first constructor plus tripleCount; other members of
	 * jsonParam are dropped, and values are passed on as found rather than converted to long.
	 * jsonParam must not be null, since opt is called on it directly.
	 */
	public DatasetMetrics(JSONObject jsonParam) {
		try {
			// opt yields null for an absent key, so a missing statistic reaches put as null
			// instead of failing the lookup.
			json.put(LOCATION, jsonParam.opt(LOCATION));
			json.put(VERSION, jsonParam.opt(VERSION));
			json.put(MODE, jsonParam.opt(MODE));
			// Unlike the first constructor, this one carries tripleCount across, so getTripleCount
			// reflects the source object.
			json.put(TRIPLE_COUNT, jsonParam.opt(TRIPLE_COUNT));
			json.put(GRAPH_COUNT, jsonParam.opt(GRAPH_COUNT));
			json.put(FS_SIZE, jsonParam.opt(FS_SIZE));
			json.put(QUERY_COUNT, jsonParam.opt(QUERY_COUNT));
			json.put(QUERY_FAILURE_COUNT, jsonParam.opt(QUERY_FAILURE_COUNT));
			json.put(QUERY_WAIT_TIME_AVG, jsonParam.opt(QUERY_WAIT_TIME_AVG));
			json.put(QUERY_WAIT_TIME_STDDEV, jsonParam.opt(QUERY_WAIT_TIME_STDDEV));
			json.put(QUERY_TIME_AVG, jsonParam.opt(QUERY_TIME_AVG));
			json.put(QUERY_TIME_STDDEV, jsonParam.opt(QUERY_TIME_STDDEV));
			json.put(READ_COUNT, jsonParam.opt(READ_COUNT));
			json.put(READ_WAIT_TIME_AVG, jsonParam.opt(READ_WAIT_TIME_AVG));
			json.put(READ_WAIT_TIME_STDDEV, jsonParam.opt(READ_WAIT_TIME_STDDEV));
			json.put(READ_TIME_AVG, jsonParam.opt(READ_TIME_AVG));
			json.put(READ_TIME_STDDEV, jsonParam.opt(READ_TIME_STDDEV));
			json.put(WRITE_COUNT, jsonParam.opt(WRITE_COUNT));
			json.put(WRITE_WAIT_TIME_AVG, jsonParam.opt(WRITE_WAIT_TIME_AVG));
			json.put(WRITE_WAIT_TIME_STDDEV, jsonParam.opt(WRITE_WAIT_TIME_STDDEV));
			json.put(WRITE_TIME_AVG, jsonParam.opt(WRITE_TIME_AVG));
			json.put(WRITE_TIME_STDDEV, jsonParam.opt(WRITE_TIME_STDDEV));
			json.put(GRAPH_PROCESSING_TIME_AVG, jsonParam.opt(GRAPH_PROCESSING_TIME_AVG));
			json.put(GRAPH_PROCESSING_TIME_STDDEV, jsonParam.opt(GRAPH_PROCESSING_TIME_STDDEV));
			json.put(TDB_SYNC_TIME_AVG, jsonParam.opt(TDB_SYNC_TIME_AVG));
			json.put(TDB_SYNC_TIME_STDDEV, jsonParam.opt(TDB_SYNC_TIME_STDDEV));
			json.put(LUCENE_WRITE_TIME_AVG, jsonParam.opt(LUCENE_WRITE_TIME_AVG));
			json.put(LUCENE_WRITE_TIME_STDDEV, jsonParam.opt(LUCENE_WRITE_TIME_STDDEV));
			json.put(ACTIVE_READERS, jsonParam.opt(ACTIVE_READERS));
			json.put(ACTIVE_WRITERS, jsonParam.opt(ACTIVE_WRITERS));
			json.put(FINISHED_READERS, jsonParam.opt(FINISHED_READERS));
			json.put(COMMITTED_WRITERS, jsonParam.opt(COMMITTED_WRITERS));
			json.put(ABORTED_WRITERS, jsonParam.opt(ABORTED_WRITERS));
			json.put(QUEUED_COMMITS, jsonParam.opt(QUEUED_COMMITS));
			json.put(SUSPENSION_PENDING, jsonParam.opt(SUSPENSION_PENDING));
			json.put(SUSPENSION_COMPLETIONS, jsonParam.opt(SUSPENSION_COMPLETIONS));
			json.put(SUSPENSION_TIMEOUTS, jsonParam.opt(SUSPENSION_TIMEOUTS));
			json.put(SUSPENSION_ERRORS, jsonParam.opt(SUSPENSION_ERRORS));
			json.put(HEAP_SUSPENSIONS, jsonParam.opt(HEAP_SUSPENSIONS));
			json.put(STACK_SUSPENSIONS, jsonParam.opt(STACK_SUSPENSIONS));
			json.put(CONCURRENT_QUERIES, jsonParam.opt(CONCURRENT_QUERIES));
			json.put(MAX_CONCURRENT_QUERIES, jsonParam.opt(MAX_CONCURRENT_QUERIES));
		} catch (JSONException e) {
			// Because the exception escapes the constructor, a failure partway through never hands
			// the caller a partly filled instance.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * The string getters call optString without handling JSONException, unlike the numeric getters
	 * below.
	 */
	public String getLocation() {
		return json.optString(LOCATION);
	}
	
	public String getVersion() {
		return json.optString(VERSION);
	}
	
	public String getMode() {
		return json.optString(MODE);
	}
	
	/**
	 * A JSONException from optLong is rethrown unchecked as IllegalStateException, since at this
	 * point the failure concerns stored state rather than caller input.
	 */
	public long getTripleCount() {
		try {
			return json.optLong(TRIPLE_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Satisfies IGraphMetrics from the graphCount entry.
	 */
	@Override
	public long getGraphCount() {
		try {
			return json.optLong(GRAPH_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * fsSize is returned exactly as stored, with no unit conversion: 1048576 passed in comes back
	 * as 1048576.
	 */
	public long getFsSize() {
		try {
			return json.optLong(FS_SIZE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryCount() {
		try {
			return json.optLong(QUERY_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryFailureCount() {
		try {
			return json.optLong(QUERY_FAILURE_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * No getter derives one value from another, so an average is exactly what the constructor
	 * received, not something computed from counts.
	 */
	public long getQueryWaitTimeAvg() {
		try {
			return json.optLong(QUERY_WAIT_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Deviations are whole numbers because the first constructor takes long, so a fractional
	 * deviation is rounded or truncated by the caller before it is passed in.
	 */
	public long getQueryWaitTimeStdDev() {
		try {
			return json.optLong(QUERY_WAIT_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryTimeAvg() {
		try {
			return json.optLong(QUERY_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryTimeStdDev() {
		try {
			return json.optLong(QUERY_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getReadCount() {
		try {
			return json.optLong(READ_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getReadWaitTimeAvg() {
		try {
			return json.optLong(READ_WAIT_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getReadWaitTimeStdDev() {
		try {
			return json.optLong(READ_WAIT_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getReadTimeAvg() {
		try {
			return json.optLong(READ_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getReadTimeStdDev() {
		try {
			return json.optLong(READ_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getWriteCount() {
		try {
			return json.optLong(WRITE_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getWriteWaitTimeAvg() {
		try {
			return json.optLong(WRITE_WAIT_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getWriteWaitTimeStdDev() {
		try {
			return json.optLong(WRITE_WAIT_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getWriteTimeAvg() {
		try {
			return json.optLong(WRITE_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getWriteTimeStdDev() {
		try {
			return json.optLong(WRITE_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getGraphProcessingTimeAvg() {
		try {
			return json.optLong(GRAPH_PROCESSING_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getGraphProcessingTimeStdDev() {
		try {
			return json.optLong(GRAPH_PROCESSING_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getTdbSyncTimeAvg() {
		try {
			return json.optLong(TDB_SYNC_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getTdbSyncTimeStdDev() {
		try {
			return json.optLong(TDB_SYNC_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getLuceneWriteTimeAvg() {
		try {
			return json.optLong(LUCENE_WRITE_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getLuceneWriteTimeStdDev() {
		try {
			return json.optLong(LUCENE_WRITE_TIME_STDDEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reader and writer figures are independent entries; nothing here checks that active,
	 * finished, committed or aborted counts agree with one another.
	 */
	public long getActiveReaders() {
		try {
			return json.optLong(ACTIVE_READERS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getActiveWriters() {
		try {
			return json.optLong(ACTIVE_WRITERS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getFinishedReaders() {
		try {
			return json.optLong(FINISHED_READERS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getCommittedWriters() {
		try {
			return json.optLong(COMMITTED_WRITERS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getAbortedWriters() {
		try {
			return json.optLong(ABORTED_WRITERS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueuedCommits() {
		try {
			return json.optLong(QUEUED_COMMITS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * A missing or unreadable entry yields optBoolean's default instead of an exception, so this
	 * getter needs no try block.
	 */
	public boolean isSuspensionPending() {
		return (json.optBoolean(SUSPENSION_PENDING));
	}
	
	public long getSuspensionCompletions() {
		try {
			return json.optLong(SUSPENSION_COMPLETIONS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getSuspensionTimeouts() {
		try {
			return json.optLong(SUSPENSION_TIMEOUTS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getSuspensionErrors() {
		try {
			return json.optLong(SUSPENSION_ERRORS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getHeapSuspensions() {
		try {
			return json.optLong(HEAP_SUSPENSIONS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getStackSuspensions() {
		try {
			return json.optLong(STACK_SUSPENSIONS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getConcurrentQueries() {
		try {
			return json.optLong(CONCURRENT_QUERIES);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Like the other numeric getters, a missing key gives optLong's default rather than an error,
	 * so a zero here can mean either no entry or a stored zero.
	 */
	public long getMaxConcurrentQueries() {
		try {
			return json.optLong(MAX_CONCURRENT_QUERIES);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
