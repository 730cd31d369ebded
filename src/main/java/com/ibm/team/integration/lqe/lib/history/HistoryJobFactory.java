/*
 * Turns one metric configuration into the jobs that run it. It looks up the config through the
 * advisor, then adds at most one SPARQL job and at most one Gremlin job, each only when its query
 * text is non-empty and the advisor allows that language. The config type picks the job class, and
 * a type that a language cannot handle throws rather than being skipped.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig.MetricConfigType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A factory to create metric jobs from their configuration
 */
public class HistoryJobFactory implements IHistoryJobFactory {
  @Override
  public List<Callable<HistoryJobHealthMetric>> createNew(
      IHistoryAdvisor advisor, String configId,
      IHistoryMetricExecutionConfig executionConfig, String gc) {
    // get configuration
    IHistoryMetricConfig config = advisor.getMetricConfig(configId);
    // A missing config throws instead of returning an empty list, which keeps it apart from a
    // config with nothing to run.
    if (config == null) {
      throw new IllegalArgumentException(MessageFormat.format("Cannot create job for missing config with ID {0}", configId)); //$NON-NLS-1$
    }

    // create a job for each query language that is configured and allowed by the advisor
    final List<Callable<HistoryJobHealthMetric>> jobs = new ArrayList<Callable<HistoryJobHealthMetric>>(2);
    String sparql = config.getSparql();
    // The list can come back empty, for example with SPARQL text when shouldExecuteSparql is false
    // and no Gremlin text.
    if (sparql != null && sparql.length() > 0 && advisor.shouldExecuteSparql()) {
      if (config.getType() == MetricConfigType.METRIC_QUERY) {
        jobs.add(new TdbHistoryMetricJob(advisor, configId, executionConfig, gc));
      } else if (config.getType() == MetricConfigType.ENUMERATION_QUERY) {
        jobs.add(new HistoryEnumJob(advisor, configId, executionConfig, gc));
      } else {
        throw new IllegalArgumentException(MessageFormat.format("Unknown metric config type {0}", config.getType())); //$NON-NLS-1$
      }
    }
    
    String gremlin = config.getGremlin();
    if (gremlin != null && gremlin.length() > 0 && advisor.shouldExecuteGremlin()) {
      if (config.getType() == MetricConfigType.METRIC_QUERY) {
        jobs.add(new PgsHistoryMetricJob(advisor, configId, executionConfig, gc));
      } else if (config.getType() == MetricConfigType.ENUMERATION_QUERY) {
        // Enumeration configs get only a SPARQL job; with Gremlin text allowed, this throws even
        // if a SPARQL job was already added.
        throw new IllegalArgumentException(MessageFormat.format("Unsupported metric config type {0}", config.getType())); //$NON-NLS-1$
      } else {
        throw new IllegalArgumentException(MessageFormat.format("Unknown metric config type {0}", config.getType())); //$NON-NLS-1$
      }
    }
    
    return jobs;
  }
}
