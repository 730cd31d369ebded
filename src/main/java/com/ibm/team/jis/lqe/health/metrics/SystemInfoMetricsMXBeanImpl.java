/*
 * Holds the most recent system information snapshot for JMX readers and replaces it whenever
 * processMetric receives a metric whose payload parses as JSON.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricsMBean;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SystemInfoMetricsMXBeanImpl implements SystemInfoMetricsMXBean, IHealthMetricsMBean {

	private SysInfoHealthMetric lastMetrics;

	public SystemInfoMetricsMXBeanImpl(SysInfoHealthMetric lastMetrics) {
		this.lastMetrics = lastMetrics;
	}

	@Override
	public synchronized SysInfoHealthMetric getSystemInfoMetrics() {
		return lastMetrics;
	}

	@Override
	public boolean processMetric(HealthMetric metric) {
		try {
			// Parsing happens outside the lock, and only the reference swap is synchronized. The
			// metric type is not checked, and a parse error returns false and keeps the old
			// snapshot.
			SysInfoHealthMetric newMetrics = new SysInfoHealthMetric(new JSONObject((String) metric.getPayload()));
			synchronized (this) {
				lastMetrics = newMetrics;
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

}
