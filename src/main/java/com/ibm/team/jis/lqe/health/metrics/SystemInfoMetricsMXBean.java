package com.ibm.team.jis.lqe.health.metrics;

/**
 * JMX interface to the system information metrics similar to those which are
 * exported to the metrics store.
 *
 */
public interface SystemInfoMetricsMXBean {

	/**
	 * This returns the latest system information metrics.
	 *
	 * @return {
	 *          "startTime": Long,
	 *         	"osName": String,
	 * 			"osVersion": String,
	 *          "osArch": String,
	 *          "osProcCount": Integer,
	 *          
	 *          "jvmVendor": String,
	 *          "jvmName": String,
	 *          "jvmVersion": String,
	 *          "jvmDetails": String,
	 *          "jvmArgs": String,
	 *          "phyMem":		Long (optional)	
	 * }
	 */
	SysInfoHealthMetric getSystemInfoMetrics();
}
