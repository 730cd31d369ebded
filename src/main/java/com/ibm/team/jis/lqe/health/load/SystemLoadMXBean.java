package com.ibm.team.jis.lqe.health.load;

/**
 * The MXBean suffix makes JMX expose each getter as a read-only attribute, e.g. HeapMemoryUsage.
 */
public interface SystemLoadMXBean {

	/**
	 * Returns a snapshot of the current heap memory utilization.
	 */
	public LoadCompositeData getHeapMemoryUsage ();

	/**
	 * Returns a snapshot of the current native memory utilization.
	 */
	public LoadCompositeData getNativeMemoryUsage ();

	/**
	 * Returns a snapshot of the current overall CPU utilization.
	 */
	public LoadCompositeData getSystemCpuUsage ();

	/**
	 * Returns a snapshot of the current CPU utilization by
	 * the application.
	 */
	public LoadCompositeData getApplicationCpuUsage ();

	/**
	 * Returns a snapshot of the current disk space utilization by the
	 * LQE and JIS.
	 */
	public LoadCompositeData getDiskUsage ();

}
