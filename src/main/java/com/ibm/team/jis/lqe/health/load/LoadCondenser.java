/*
 * Merges a batch of stored load samples for one node into a single record with a normalized
 * timestamp. condense rebuilds the storage key from the first pair's key and passes the values to
 * condenseData. condenseData averages each metric over the batch, adds its min, max and standard
 * deviation, and recomputes the per-metric and overall load levels with LoadAnalyser. Every field
 * other than the metric values, such as the watermarks and endTime, is taken from the newest
 * sample, so the thresholds applied are the ones that sample carries.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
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

public class LoadCondenser extends KVPCondenser {

	public LoadCondenser() {
		super();
	}

	@Override
	public KeyValuePair condense(final Collection<KeyValuePair> kvps) throws JSONException {
		// Get the necessary fields from the storage key
		String key = kvps.iterator().next().key;
		final String type = StorageKeyFactory.getTypeFromKey(key);
		if (type == null) {
			throw new IllegalArgumentException("Metric type was not in key."); //$NON-NLS-1$
		}

		final String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId"); //$NON-NLS-1$
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId was not in key."); //$NON-NLS-1$
		}

		final String ts = StorageKeyFactory.getParamFromKey(key, "timestamp"); //$NON-NLS-1$
		if (ts == null) {
			throw new IllegalArgumentException("timestamp was not in key."); //$NON-NLS-1$
		}
		final String order = StorageKeyFactory.getParamFromKey(key, "order"); //$NON-NLS-1$
		if (order == null) {
			throw new IllegalArgumentException("order was not in key."); //$NON-NLS-1$
		}

		/*
		 * Normalize the timestamp from the data
		 */
		final Date newTime = ScrubberUtils.normalize(Long.valueOf(ts));

		// Key parameters with the normalized time
		final LinkedHashMap<String, String> p = new LinkedHashMap<>();
		p.put("nodeId", nodeId); //$NON-NLS-1$
		p.put("timestamp", Long.toString(newTime.getTime())); //$NON-NLS-1$
		p.put("order", order); //$NON-NLS-1$

		// Create the new key
		key = StorageKeyFactory.createStorageKey(type, p);

		// Create the pair
		return new KeyValuePair(key, 1L, condenseData(kvps), new Timestamp(newTime.getTime()));
	}

	private byte[] condenseData(final Collection<KeyValuePair> kvps) throws JSONException {

		final SummaryStatistics memory = new SummaryStatistics();
		final SummaryStatistics gc = new SummaryStatistics();
		final SummaryStatistics cpu = new SummaryStatistics();
		final SummaryStatistics phy = new SummaryStatistics();
		final SummaryStatistics sys = new SummaryStatistics();
		final SummaryStatistics disk = new SummaryStatistics();

		// -1 is the value written for any metric that has no usable sample.
		double gcUsed = -1;
		double memUsed = -1;
		double cpuUsed = -1;
		double sysUsed = -1;
		double phyUsed = -1;
		double diskUsed = -1;

		boolean memFound = false;
		boolean gcFound = false;
		boolean cpuFound = false;
		boolean sysFound = false;
		boolean phyFound = false;
		boolean diskFound = false;

		KeyValuePair newest = null;

		/*
		 * grab the most recent value
		 */
		// Create a Json object for each data entry and parse each data value
		for (final KeyValuePair kvp : kvps) {
			// Each pair's value bytes are parsed as one JSON object.
			final JSONObject data = new LqeJsonObject(new ByteArrayInputStream(kvp.value));

			if (data.containsKey("gc")) { //$NON-NLS-1$
				final double v = data.optDouble("gc", -1); //$NON-NLS-1$
				// Negative readings are left out of the statistics and do not set the found flag.
				if (v >= 0) {
					gc.addValue(v);
					gcFound = true;
				}
			}
			if (data.containsKey("memory")) { //$NON-NLS-1$
				final double v = data.optDouble("memory", -1); //$NON-NLS-1$
				if (v >= 0) {
					memory.addValue(v);
					memFound = true;
				}
			}
			if (data.containsKey("cpu")) { //$NON-NLS-1$
				final double v = data.optDouble("cpu", -1); //$NON-NLS-1$
				if (v >= 0) {
					cpu.addValue(v);
					cpuFound = true;
				}
			}
			if (data.containsKey("phy")) { //$NON-NLS-1$
				final double v = data.optDouble("phy", -1); //$NON-NLS-1$
				if (v >= 0) {
					phy.addValue(v);
					phyFound = true;
				}
			}
			if (data.containsKey("sys")) { //$NON-NLS-1$
				final double v = data.optDouble("sys", -1); //$NON-NLS-1$
				if (v >= 0) {
					sys.addValue(v);
					sysFound = true;
				}
			}
			if (data.containsKey("disk")) { //$NON-NLS-1$
				final double v = data.optDouble("disk", -1); //$NON-NLS-1$
				if (v >= 0) {
					disk.addValue(v);
					diskFound = true;
				}
			}

			// Only a strictly later timestamp replaces newest, so among equal timestamps the first
			// in iteration order wins.
			if (newest == null || newest.timestamp.before(kvp.timestamp)) {
				newest = kvp;
			}
		}

		// The output starts from the newest sample and keeps its thresholds, endTime and other
		// fields; newest is set because the loop ran at least once for the pair condense already
		// read.
		final JSONObject json = new LqeJsonObject(new ByteArrayInputStream(newest.value));

		if (gcFound) {
			// Example: memory samples 40, 60 and -3 give memory 50, memoryMin 40, memoryMax 60 and
			// memorySd about 14.14, the sample standard deviation.
			gcUsed = gc.getMean();
			json.put("gcMin", gc.getMin()); //$NON-NLS-1$
			json.put("gcMax", gc.getMax()); //$NON-NLS-1$
			json.put("gcSd", gc.getStandardDeviation()); //$NON-NLS-1$
		}
		// Written whether or not any data was found, replacing the newest sample's own reading
		// with the mean or -1.
		json.put("gc", gcUsed); //$NON-NLS-1$

		if (memFound) {
			memUsed = memory.getMean();
			json.put("memoryMin", memory.getMin()); //$NON-NLS-1$
			json.put("memoryMax", memory.getMax()); //$NON-NLS-1$
			json.put("memorySd", memory.getStandardDeviation()); //$NON-NLS-1$
		}
		json.put("memory", memUsed); //$NON-NLS-1$

		if (cpuFound) {
			cpuUsed = cpu.getMean();
			json.put("cpuMin", cpu.getMin()); //$NON-NLS-1$
			json.put("cpuMax", cpu.getMax()); //$NON-NLS-1$
			json.put("cpuSd", cpu.getStandardDeviation()); //$NON-NLS-1$
		}
		json.put("cpu", cpuUsed); //$NON-NLS-1$

		if (sysFound) {
			sysUsed = sys.getMean();
			json.put("sysMin", sys.getMin()); //$NON-NLS-1$
			json.put("sysMax", sys.getMax()); //$NON-NLS-1$
			json.put("sysSd", sys.getStandardDeviation()); //$NON-NLS-1$
		}
		json.put("sys", sysUsed); //$NON-NLS-1$

		if (phyFound) {
			phyUsed = phy.getMean();
			json.put("phyMin", phy.getMin()); //$NON-NLS-1$
			json.put("phyMax", phy.getMax()); //$NON-NLS-1$
			json.put("phySd", phy.getStandardDeviation()); //$NON-NLS-1$
		}
		json.put("phy", phyUsed); //$NON-NLS-1$

		if (diskFound) {
			diskUsed = disk.getMean();
			json.put("diskMin", disk.getMin()); //$NON-NLS-1$
			json.put("diskMax", disk.getMax()); //$NON-NLS-1$
			json.put("diskSd", disk.getStandardDeviation()); //$NON-NLS-1$
		}
		json.put("disk", diskUsed); //$NON-NLS-1$

		// Normalize the end time
		json.put("endTime", ScrubberUtils.normalize(json.getLong("endTime")).getTime()); //$NON-NLS-1$ //$NON-NLS-2$

		// Create the status info
		LoadLevel load = LoadLevel.UNKNOWN;

		LoadLevel memLoad = LoadLevel.UNKNOWN;
		if (memFound) {
			// Watermarks are read from the newest sample only when the metric has data, so a
			// missing memLo or memHi fails only in that case.
			memLoad = LoadAnalyser.getUsageLoad((float) memUsed, json.getInt("memLo"), json.getInt("memHi")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.put("memLoad", memLoad.name()); //$NON-NLS-1$

		LoadLevel cpuLoad = LoadLevel.UNKNOWN;
		if (cpuFound) {
			cpuLoad = LoadAnalyser.getUsageLoad((float) cpuUsed, json.getInt("cpuLo"), json.getInt("cpuHi")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.put("cpuLoad", cpuLoad.name()); //$NON-NLS-1$

		LoadLevel phyLoad = LoadLevel.UNKNOWN;
		if (phyFound) {
			phyLoad = LoadAnalyser.getUsageLoad((float) phyUsed, json.getInt("phyLo"), json.getInt("phyHi")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.put("phyLoad", phyLoad.name()); //$NON-NLS-1$

		LoadLevel sysLoad = LoadLevel.UNKNOWN;
		if (sysFound) {
			sysLoad = LoadAnalyser.getUsageLoad((float) sysUsed, json.getInt("sysLo"), json.getInt("sysHi")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.put("sysLoad", sysLoad.name()); //$NON-NLS-1$

		// Set the 'state' of the load
		load = LoadAnalyser.computeOverallLoad(memLoad, cpuLoad, phyLoad, sysLoad);
		json.put("load", load.name()); // set the load state of the values //$NON-NLS-1$

		// Set the 'status' of the load
		if (load.equals(LoadLevel.HIGH)) {
			json.put("status", "failed"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (load.equals(LoadLevel.MEDIUM)) {
			json.put("status", "warnings"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (load.equals(LoadLevel.LOW)) {
			json.put("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			json.put("status", "unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The disk level is reported on its own and never changes load or status.
		LoadLevel diskLoad = LoadLevel.UNKNOWN;
		if (diskFound) {
			diskLoad = LoadAnalyser.getUsageLoad((float) diskUsed, json.getInt("diskLo"), json.getInt("diskHi")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.put("diskLoad", diskLoad.name()); //$NON-NLS-1$

		// The merged JSON is stored as UTF-8 bytes, the value of the returned pair.
		return json.toString().getBytes(Consts.UTF_8);
	}
}
