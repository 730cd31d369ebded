/*
 * Takes a JSON snapshot of an array of Counters. For each counter it writes the count and the
 * total, minimum, maximum and average time, under the key names its CounterName supplies.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetrics;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsMetrics extends JSONObject implements IGraphMetrics {

	private static final long serialVersionUID = 5717104936688032802L;

	@SuppressWarnings("boxing")
	public PgsMetrics(Counter[] counters, boolean resetCounters) {
		super();
		if (counters == null) {
			throw new IllegalArgumentException("counters must not be null");
		}
		try {
			for (final Counter counter : counters) {
				// With resetCounters, each value is read and reset by its own call, so the five
				// values of one counter come from separate reads.
				long count = resetCounters ? counter.getAndResetCount() : counter.getCount();
				long total = resetCounters ? counter.getAndResetTotalTime() : counter.getTotalTime();

				this.put(counter.getName().counterName, count);
				this.put(counter.getName().totalTimeName, total);
				this.put(counter.getName().minTimeName, resetCounters ? counter.getAndResetMinTime() : counter.getMinTime());
				this.put(counter.getName().maxTimeName, resetCounters ? counter.getAndResetMaxTime() : counter.getMaxTime());
				// The average stays 0 for an unused counter, which avoids dividing by zero; for
				// example, a total of 50 over a count of 4 gives 12.5.
				float avg = 0;
				if (count > 0) {
					avg = (float) total / count;
				}
				this.put(counter.getName().avgTimeName, avg);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public long getGraphCount() {
		try {
			return this.getLong(CounterName.Graph.counterName);
		} catch (JSONException e) {
			// A missing or non-numeric graph count reads as 0.
			return 0;
		}
	}
}
