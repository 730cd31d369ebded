/*
 * Holds a snapshot of JVM heap and non-heap memory usage as a flat JSON object with eight numeric
 * fields. One constructor reads the live values from a MemoryMXBean. The other rebuilds a snapshot
 * from previously serialized JSON, copying only the eight known keys. The getters read each value
 * back as a long.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MemUsageHealthMetric extends JSONMetric {

	/**
	 * These key names are shared by both constructors and the getters, so renaming one breaks
	 * reading of stored snapshots.
	 */
	private static final String HEAP_MAX = "heapMax";

	private static final String HEAP_COMMITTED = "heapCommitted";

	private static final String HEAP_USED = "heapUsed";

	private static final String HEAP_INITIAL = "heapInitial";

	private static final String NONHEAP_MAX = "nonheapMax";

	private static final String NONHEAP_COMMITTED = "nonheapCommitted";

	private static final String NONHEAP_USED = "nonheapUsed";

	private static final String NONHEAP_INITIAL = "nonheapInitial";

	public MemUsageHealthMetric(MemoryMXBean memoryBean) {

		// Heap and non-heap usage are each read once, so the four values in a group come from the
		// same MemoryUsage snapshot. A max of -1, which the JVM reports when the limit is
		// undefined, is stored as is.
		MemoryUsage heap = memoryBean.getHeapMemoryUsage();
		MemoryUsage nonheap = memoryBean.getNonHeapMemoryUsage();

		try {
			json.put(HEAP_MAX, heap.getMax());
			json.put(HEAP_COMMITTED, heap.getCommitted());
			json.put(HEAP_USED, heap.getUsed());
			json.put(HEAP_INITIAL, heap.getInit());

			json.put(NONHEAP_MAX, nonheap.getMax());
			json.put(NONHEAP_COMMITTED, nonheap.getCommitted());
			json.put(NONHEAP_USED, nonheap.getUsed());
			json.put(NONHEAP_INITIAL, nonheap.getInit());

		} catch (JSONException e) {
			/*
			 * Should be impossible.
			 */
			throw new IllegalArgumentException(e);
		}
	}

	public MemUsageHealthMetric(JSONObject jsonParam) {
		try {
			// Values are read with opt, so a key missing from the input does not raise an
			// exception on the read; keys outside the eight are dropped.
			json.put(HEAP_MAX, jsonParam.opt(HEAP_MAX));
			json.put(HEAP_COMMITTED, jsonParam.opt(HEAP_COMMITTED));
			json.put(HEAP_USED, jsonParam.opt(HEAP_USED));
			json.put(HEAP_INITIAL, jsonParam.opt(HEAP_INITIAL));

			json.put(NONHEAP_MAX, jsonParam.opt(NONHEAP_MAX));
			json.put(NONHEAP_COMMITTED, jsonParam.opt(NONHEAP_COMMITTED));
			json.put(NONHEAP_USED, jsonParam.opt(NONHEAP_USED));
			json.put(NONHEAP_INITIAL, jsonParam.opt(NONHEAP_INITIAL));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public long getHeapMax() {
		try {
			// Read with optLong, so an absent field falls back to the library's default instead of
			// throwing; a JSONException is rethrown unchecked.
			return json.optLong(HEAP_MAX);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getHeapCommitted() {
		try {
			return json.optLong(HEAP_COMMITTED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getHeapUsed() {
		try {
			return json.optLong(HEAP_USED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getHeapInit() {
		try {
			return json.optLong(HEAP_INITIAL);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getNonHeapMax() {
		try {
			return json.optLong(NONHEAP_MAX);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getNonHeapCommitted() {
		try {
			return json.optLong(NONHEAP_COMMITTED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getNonHeapUsed() {
		try {
			return json.optLong(NONHEAP_USED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getNonHeapInit() {
		try {
			return json.optLong(NONHEAP_INITIAL);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
