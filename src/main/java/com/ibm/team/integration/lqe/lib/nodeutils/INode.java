/*
 * Contract for a node's settings: its name, timezone, indexing flags, and paired low/high
 * watermarks for memory, CPU, phy, sys, disk and query timeout, each with a matching DEFAULT
 * constant.
 */
package com.ibm.team.integration.lqe.lib.nodeutils;

public interface INode {

	/**
	 * Every DEFAULT_*_LOW and DEFAULT_*_HIGH watermark below is set to this value, so all of them
	 * equal 0.
	 */
	public static final int INHERITED = 0;
	
	public static final int DEFAULT_MEM_LOW = INHERITED;
	public static final int DEFAULT_CPU_LOW = INHERITED;
	public static final int DEFAULT_PHY_LOW = INHERITED;
	public static final int DEFAULT_SYS_LOW = INHERITED;

	public static final int DEFAULT_MEM_HIGH = INHERITED;
	public static final int DEFAULT_CPU_HIGH = INHERITED;
	public static final int DEFAULT_PHY_HIGH = INHERITED;
	public static final int DEFAULT_SYS_HIGH = INHERITED;

	public static final int DEFAULT_DISK_LOW = INHERITED;
	public static final int DEFAULT_DISK_HIGH = INHERITED;

	public static final int DEFAULT_QUERY_LOW = INHERITED;
	public static final int DEFAULT_QUERY_HIGH = INHERITED;

	public static final boolean DEFAULT_INDEXING = true;
	public static final boolean DEFAULT_PGS_INDEXING = false;
	
	public static final String TYPE = "node"; //$NON-NLS-1$

	String getName();
	
	String getTimezoneId();
	
	void setTimezoneId(String timezoneId);

	/**
	 * The watermark getters return boxed Integer, so an implementation may return null, unlike the
	 * int defaults above.
	 */
	Integer getMemoryLowWatermark();
	
	Integer getMemoryHighWatermark();

	Integer getCpuLowWatermark();
	
	Integer getCpuHighWatermark();

	Integer getPhyLowWatermark();
	
	Integer getPhyHighWatermark();

	Integer getSysLowWatermark();
	
	Integer getSysHighWatermark();

	Integer getDiskLowWatermark();
	
	Integer getDiskHighWatermark();

	Integer getQueryTimeoutLowWatermark();
	
	Integer getQueryTimeoutHighWatermark();
	
	/**
	 * The getters return Boolean but the setters take primitive boolean, so null can be read back
	 * but never set.
	 */
	Boolean isIndexing();
	
	Boolean isPgsIndexing();
	
	void setIndexing(boolean indexing);
	
	void setPgsIndexing(boolean pgsIndexing);
}
