/*
 * Condenses a group of query health records into one querytotal record. condense builds the new
 * key from the first record's key: it requires type, nodeId, timestamp and order, copies any
 * configured condensing keys, and normalizes the timestamp with ScrubberUtils. condenseData then
 * reduces the JSON payloads to counts and execution statistics.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.utils.KVPCondenser;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberUtils;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryHealthMetricCondenser extends KVPCondenser {

	public static final String QUERIES = "totalQueries";
	public static final String FAILED_QUERIES = "failedQueries";
	public static final String CACHE_HITS = "cacheHits";  // queries that can be answered from cached result sets.
	public static final String EXE_TIME = "exeTime";
	public static final String EXE_TIME_MIN = "exeTimeMin";
	public static final String EXE_TIME_MAX = "exeTimeMax";
	public static final String EXE_TIME_SD = "exeTimeSd";  // stdev
	public static final String DB_COUNT = "dbCount";
	public static final String DB_TIME = "dbTime";

	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.kvstore.utils.KVPCondenser#condense(java.util.Collection)
	 */
	@Override
	public KeyValuePair condense(final Collection<KeyValuePair> kvps) throws JSONException {
		
		// Only the first pair's key is read, so every pair is taken to belong to the same node and
		// time bucket; an empty collection makes next() throw NoSuchElementException.
		String key = kvps.iterator().next().key;
		String type = StorageKeyFactory.getTypeFromKey(key);
		
		if (type == null) {
			throw new IllegalArgumentException("Metric type was not in key.");
		}
		
		/** calculate the key to use for the condensed value */
		String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId was not in key.");
		}
		
		String ts = StorageKeyFactory.getParamFromKey(key, "timestamp");
		if (ts == null) {
			throw new IllegalArgumentException("timestamp was not in key.");
		}
		
		String order = StorageKeyFactory.getParamFromKey(key, "order");
		if (order == null) {
			throw new IllegalArgumentException("order was not in key.");
		}
		
		// The timestamp must parse as a long, otherwise Long.valueOf throws NumberFormatException.
		Date newTime = ScrubberUtils.normalize(Long.valueOf(ts));
		LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		
		for (String condKey : getCondensingKeys()) {
			String value = StorageKeyFactory.getParamFromKey(key, condKey);
			if (value != null) {
				params.put(condKey, value);
			}
		}
		
		/** "round" time down */
		params.put("timestamp", Long.toString(newTime.getTime()));
		params.put("order", order);
		           
		// The result type is always querytotal; the input type is only checked for presence.
		key = StorageKeyFactory.createStorageKey(HealthMetricType.querytotal.name(), params);
		
		return new KeyValuePair(key, 1L, condenseData(kvps), new Timestamp(newTime.getTime()));
	}

	/**
	 * Condense the data
	 * 
	 * @param kvps
	 * @return
	 * @throws JSONException
	 */
	protected byte[] condenseData(final Collection<KeyValuePair> kvps) throws JSONException {

		long queries = 0;
		long failedQueries = 0;
		long cacheHits = 0;
		SummaryStatistics exeStats = new SummaryStatistics();
		SummaryStatistics dbCount = new SummaryStatistics();
		SummaryStatistics dbTime = new SummaryStatistics();

		for (KeyValuePair kvp : kvps) {



			JSONObject data = new LqeJsonObject(new ByteArrayInputStream(kvp.value));

			String status = data.getString("status");

			// Records still in progress are skipped entirely and do not count toward totalQueries.
			if (status.equals("INPROGRESS")) {
				continue;
			}

			queries++;

			// Failed queries are still counted in totalQueries and in the execution time
			// statistics.
			if (status.equals("failed")) {
				failedQueries++;
			}

			long start = data.getLong("startTime");
			long stop = data.getLong("endTime");

			// Duration is endTime minus startTime in the stored units; for example, runs of 100
			// and 300 give mean 200, min 100, max 300 and sample deviation about 141.4.
			exeStats.addValue((stop-start));


			// dbCount and dbTimeAvg are optional, and records without them add nothing to those
			// statistics.
			if (data.containsKey("dbCount")) {
				dbCount.addValue(data.getInt("dbCount"));
			}

			if (data.containsKey("dbTimeAvg")) {
				dbTime.addValue(data.getDouble("dbTimeAvg"));
			}

			if (data.getBoolean("resultCacheHit")) {
				cacheHits++;
			}
		}

		JSONObject json = new JSONObject();
		json.put("totalQueries", queries);
		json.put("failedQueries", failedQueries);
		json.put("cacheHits", cacheHits);
		// If every record was skipped, mean, min, max and deviation come out as NaN while the
		// dbCount sum is 0.
		json.put("exeTime", exeStats.getMean());
		json.put("exeTimeMin", exeStats.getMin());
		json.put("exeTimeMax", exeStats.getMax());
		json.put("exeTimeSd", exeStats.getStandardDeviation());
		// Database counts are summed across queries, whereas dbTime is the mean of the per-query
		// averages.
		json.put("dbCount", dbCount.getSum());
		json.put("dbTime", dbTime.getMean());

		return json.toString().getBytes(Consts.UTF_8);
	}

	public QueryHealthMetricCondenser() {
		super();
	}
	
	/**
	 * These keys choose which parameters of the source key carry over into the condensed key.
	 */
	public QueryHealthMetricCondenser(final String[] condensingKeys) {
		this();
		setCondensingKeys(condensingKeys);
	}
}
