package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * A Metric <br>
 * 
 * <ul>
 * <li>References the graph URI against which it was created.</li>
 * <li>References the model and the metric configuration used to push it to storage.
 * </li>
 * </ul>
 */
public class HistoryMetric {

  /**
   * Graph URI
   */
  private final String graphUri;

  /**
   * Model defining the metrics
   */
  private final Model model;

  /**
   * Metric config associated with this metric.
   */
  private final IHistoryMetricConfig jobConfig;

  /**
   * Configuration
   */
  private final IHistoryMetricExecutionConfig executionConfig;

  /**
   * Constructor
   * @param graphUri Graph URI
   * @param model Represents the model containing the metrics for a single graph.
   * @param jobConfig Metric config
   * @param executionConfig Execution config
   */
  public HistoryMetric(String graphUri, Model model, IHistoryMetricConfig jobConfig, IHistoryMetricExecutionConfig executionConfig) {
    // The graph URI, model and job config are required. The execution config is not checked and
    // may be null.
    if (graphUri == null || graphUri.isEmpty()) {
      throw new IllegalArgumentException("graph can not be null or empty");
    }
    if (model == null) {
      throw new IllegalArgumentException("model can not be null");
    }
    if (jobConfig == null) {
      throw new IllegalArgumentException("jobConfig can not be null");
    }
    this.graphUri = graphUri;
    this.model = model;
    this.jobConfig = jobConfig;
    this.executionConfig = executionConfig;
  }

  /**
   * @return Jena graph URI for this metric.
   */
  public String getGraphUri() {
    return graphUri;
  }

  /**
   * @return model containing Jena triples for this metric job
   */
  public Model getModel() {
    return model;
  }

  /**
   * @return the jobConfig
   */
  public IHistoryMetricConfig getJobConfig() {
    return jobConfig;
  }

  /**
   * @return the executionConfig
   */
  public IHistoryMetricExecutionConfig getExecutionConfig() {
    return executionConfig;
  }

  @Override
  public int hashCode() {
    // This uses the same four fields as equals, so equal metrics hash equally. Change both
    // together.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((executionConfig == null) ? 0 : executionConfig.hashCode());
    result = prime * result
        + ((graphUri == null) ? 0 : graphUri.hashCode());
    result = prime * result
        + ((jobConfig == null) ? 0 : jobConfig.hashCode());
    // Equality of two metrics depends on the equality the Jena Model implementation defines.
    result = prime * result + ((model == null) ? 0 : model.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    HistoryMetric other = (HistoryMetric) obj;
    if (executionConfig == null) {
      if (other.executionConfig != null)
        return false;
    } else if (!executionConfig.equals(other.executionConfig))
      return false;
    if (graphUri == null) {
      if (other.graphUri != null)
        return false;
    } else if (!graphUri.equals(other.graphUri))
      return false;
    if (jobConfig == null) {
      if (other.jobConfig != null)
        return false;
    } else if (!jobConfig.equals(other.jobConfig))
      return false;
    if (model == null) {
      if (other.model != null)
        return false;
    } else if (!model.equals(other.model))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // jobConfig is non-null here because the constructor rejects null.
    return "HistoryMetric [jobConfig=" + jobConfig.getName() + "]";
  }
}
