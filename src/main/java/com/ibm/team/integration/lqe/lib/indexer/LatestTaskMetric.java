package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import org.apache.wink.json4j.JSONObject;

/**
 * Latest task metric is used to record the computation of the task metric. Its getMetric() method
 * may be used to retrieve the JSON object result of the metric's computation.  
 *
 */
public class LatestTaskMetric implements ILatestTaskMetric {

	final private Type type;
	final private JSONObject metric;
	
	/**
	 * Both arguments are required. The JSON object is kept by reference, so later changes to it
	 * show through getMetric.
	 */
	public LatestTaskMetric(Type type, JSONObject metric) {
		if (type == null)
			throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
		if (metric == null)
			throw new IllegalArgumentException("metric must not be null"); //$NON-NLS-1$
		this.type = type;
		this.metric = metric;
	}
	
	/**
	 * The conversion happens once here, so later changes to the JSONMetric are not reflected. A
	 * null metric throws NullPointerException.
	 */
	public LatestTaskMetric(Type type, JSONMetric metric) {
		this(type, metric.toJSONObject());
	}
	
	@Override
	public JSONObject getMetric() {
		return metric;
	}

	@Override
	public Type getType() {
		return type;
	}

}
