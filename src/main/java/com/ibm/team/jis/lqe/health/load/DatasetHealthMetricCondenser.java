package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.kvstore.utils.IKVPCondenser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Condenses per-dataset health metrics into average metrics.
 */
public class DatasetHealthMetricCondenser extends StatsCondenser {

	/**
	 * Generate a DatasetHealthMetricCondenser with the default settings.
	 */
	public DatasetHealthMetricCondenser() {
		
	}


	/**
	 * @param granularity the granularity to condense to
	 */
	public DatasetHealthMetricCondenser(IKVPCondenser.Granularity granularity) {
        // Runs the no-argument constructor first, then applies the granularity.
        this();
		setGranularity(granularity);
	}


	/**
	 * @param condensingKeys the keys to condense on
	 */
	public DatasetHealthMetricCondenser(String[] condensingKeys) {
        this();
		setCondensingKeys(condensingKeys);
	}


	/**
	 * Field names returned by getKeysToAverage. The list is static, so every instance averages the
	 * same fields whatever keys or granularity it was given.
	 */
	private static List<String> keys = new ArrayList<String>(Arrays.asList(
			"abortedWriters", "committedWriters", "finishedReaders", "activeReaders",
			"activeWriters", "fsSize", "graphCount", "graphProcessingTimeAvg",
			"luceneWriteTimeAvg", "maxConcurrentQueries", "queryTimeAvg",
			"queryWaitTimeAvg", "queuedCommits", "readTimeAvg", "readWaitTimeAvg",
			"tdbSyncTimeAvg", "writeTimeAvg", "writeWaitTimeAvg"));
	
	@Override
	protected Collection<String> getKeysToAverage() {
		return keys;
	}
}
