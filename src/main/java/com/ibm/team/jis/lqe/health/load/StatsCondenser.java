/*
 * Condenses a group of stored metric pairs into one pair. The key is rebuilt from the first pair's
 * key, keeping the type, any subclass-chosen condensing parameters, the order, and a timestamp
 * normalized to the subclass granularity. The value is JSON holding the mean, Min, Max, Sd, Sum
 * and Range of each numeric field named by getKeysToAverage.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.utils.KVPCondenser;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberUtils;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A generic condenser, keeps the min, max, mean, and standard deviation for each
 * of the keys listed.
 */

abstract class StatsCondenser extends KVPCondenser {

	@Override
	public KeyValuePair condense ( Collection<KeyValuePair> kvps ) throws JSONException {
		// kvps must be non-empty, since next() on an empty collection throws
		// NoSuchElementException; only the first pair's key shapes the result.
		String key = kvps.iterator().next().key;

		String type = StorageKeyFactory.getTypeFromKey ( key );
		if ( type == null ) {
			throw new IllegalArgumentException ( "Metric type was not in key." );
		}

		String nodeId = StorageKeyFactory.getParamFromKey ( key, "nodeId" );
		if ( nodeId == null ) {
			throw new IllegalArgumentException ( "nodeId was not in key." );
		}

		String ts = StorageKeyFactory.getParamFromKey ( key, "timestamp" );
		if ( ts == null ) {
			throw new IllegalArgumentException ( "timestamp was not in key." );
		}

		String order = StorageKeyFactory.getParamFromKey ( key, "order" );
		if ( order == null ) {
			throw new IllegalArgumentException ( "order was not in key." );
		}

		// Every pair in the group receives the first pair's timestamp after
		// ScrubberUtils.normalize applies getGranularity(); that value becomes both the key
		// timestamp and the pair's Timestamp.
		Date newTime = ScrubberUtils.normalize ( Long.valueOf ( ts ).longValue(), getGranularity() );

		LinkedHashMap<String,String> p = new LinkedHashMap<String,String>();
		// Only condensing parameters actually present in the original key are carried over. nodeId
		// was checked above, but it is kept only if getCondensingKeys lists it.
		for ( String condKey : getCondensingKeys() ) {
			String value = StorageKeyFactory.getParamFromKey ( key, condKey );
			if ( value != null ) {
				p.put ( condKey, value );
			}
		}
		p.put ( "timestamp", Long.toString ( newTime.getTime() ) );
		p.put ( "order", order );
		key = StorageKeyFactory.createStorageKey ( type, p );

		return new KeyValuePair ( key, 1, this.condenseData ( kvps ), new Timestamp ( newTime.getTime() ) );
	}

	protected abstract Collection<String> getKeysToAverage();

	protected byte[] condenseData ( Collection<KeyValuePair> kvps ) throws JSONException {
		// The statistics are computed per field across all pairs. For example, readings 2, 4 and 6
		// give a mean of 4, Min 2, Max 6, Sum 12, Range 4 and a sample Sd of 2; a single reading
		// gives Sd 0.
		Collection<String> keys = getKeysToAverage();

		Map<String,SummaryStatistics> stats = new HashMap<String,SummaryStatistics>();
		for ( final String key : keys ) {
			stats.put ( key, new SummaryStatistics() );
		}
		// Tracks which fields received at least one valid reading, so that fields with none are
		// written as zeros instead of NaN statistics.
		Map<String,Boolean> found = new HashMap<String,Boolean>();
		for ( final String key : keys ) {
			found.put ( key, Boolean.FALSE );
		}

		for ( final KeyValuePair kvp : kvps ) {
			// Each value is parsed as JSON, so one malformed pair throws JSONException and the
			// whole group fails.
			final JSONObject data = new LqeJsonObject ( new ByteArrayInputStream ( kvp.value ) );

			for ( final String key : keys ) {
				if ( data.containsKey ( key ) ) {
					double v = data.optDouble ( key );
					if ( Double.isNaN ( v ) || Double.isInfinite ( v ) || v < 0 ) {
						continue; // skip invalid or negative values
					}
					final SummaryStatistics stat = stats.get ( key );
					stat.addValue ( v );
					stats.put ( key, stat );
					found.put ( key, Boolean.TRUE );
				}
			}
		}

		final JSONObject json = new JSONObject();
		for ( final String key : keys ) {
			if ( found.get ( key ).booleanValue() ) {
				final SummaryStatistics stat = stats.get ( key );
				json.put ( key, stat.getMean() );
				// Min, Max, Sd, Sum and Range pass through getSafeDouble, but the mean is written
				// as computed.
				double min = getSafeDouble(stat.getMin());
				double max = getSafeDouble(stat.getMax());
				json.put ( key + "Min", min );
				json.put ( key + "Max", max );
				json.put ( key + "Sd", getSafeDouble(stat.getStandardDeviation()) );
				json.put ( key + "Sum", getSafeDouble(stat.getSum()) );
				json.put ( key + "Range", getSafeDouble(max - min) );
			} else {
				json.put ( key, 0 );
				json.put ( key + "Min", 0 );
				json.put ( key + "Max", 0 );
				json.put ( key + "Sd", 0 );
				json.put ( key + "Sum", 0 );
			}
		}

		// The result is serialized as UTF-8 bytes to become the condensed pair's value.
		return json.toString().getBytes ( Consts.UTF_8 );
	}

	/**
	 * Maps NaN, infinite and negative results to 0.0 and returns every other value unchanged.
	 */
	private static double getSafeDouble(double v) {
		// result may be a NaN or infinity -- handle this
		if ( Double.isNaN ( v ) || Double.isInfinite ( v ) || v < 0 ) {
			return 0.0d;
		}
		return v;
	}
}
