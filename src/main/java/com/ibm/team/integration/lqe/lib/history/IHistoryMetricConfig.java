package com.ibm.team.integration.lqe.lib.history;

/**
 * A configuration for a metric for which history should be stored. 
 * Each history metric will have an execution plan assigned to it,
 * which determines how that metric should be run (on a schedule and 
 * against which global configuration).
 * 
 *
 */
public interface IHistoryMetricConfig {
	
  // A place holder for the case that there is no GC to execute the job. It is just to make the implementation easier. 
  public static final String GC_NONE = "http://jazz.net/ns/lqe/metrics/gensym/no-configuration"; //$NON-NLS-1$
  
  /**
   * The kind of query a metric config holds.
   */
  public enum MetricConfigType { METRIC_QUERY, ENUMERATION_QUERY }
  
	public String getId();
	
    public String getName();
	
	public String getSparql();
        
	public String getGremlin();
	
	public String getResourceShape();
	
	public MetricConfigType getType();

}
