/*
 * Holds the shared state of a history metric job and reports its status as a health metric. That
 * state is the advisor, the metric config id, the execution config and the global configuration it
 * runs for, plus timing, warnings and the result. error builds and stores a failed result.
 * getMetrics returns the stored result, or else INPROGRESS when a start time is recorded and
 * SCHEDULED when it is not.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * A job which knows how to take a {@link IHistoryMetricConfig} and produce one
 * or more {@link HistoryMetric} instances. Jobs can be scheduled.
 * 
 */
abstract class HistoryMetricJob implements Callable<HistoryJobHealthMetric> {
	protected static final Log logger = LogFactory.getLog(HistoryMetricJob.class);

	protected final IHistoryAdvisor advisor;
	protected final String configId;
	protected final IHistoryMetricExecutionConfig executionConfig;
	protected final String gc;
	/**
	 * Zero means not started; getMetrics uses it to choose between SCHEDULED and INPROGRESS.
	 */
	protected long startTime = 0L;
	protected long endTime;
	/**
	 * Once set, getMetrics returns this result instead of a status placeholder.
	 */
	protected final AtomicReference<HistoryJobHealthMetric> _metricsReference = new AtomicReference<HistoryJobHealthMetric>();
	protected final List<String> warnings = new ArrayList<String>(3);
	
	HistoryMetricJob(IHistoryAdvisor advisor, String id, IHistoryMetricExecutionConfig executionConfig, String gcId) {
		if (advisor == null) {
			throw new IllegalArgumentException("advisor can not be null");
		}

		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("config can not be null or empty");
		}

		if (executionConfig == null) {
			throw new IllegalArgumentException("execution config can not be null");
		}

		this.advisor = advisor;
		this.configId = id;
		this.executionConfig = executionConfig;
		// gcId is not checked and may be null.
		gc = gcId;
	}

	/**
	 * Trace the message and the content of the model as N-Triples
	 * 
	 * @param message
	 *            The message to trace before the model
	 * @param model
	 *            The model to trace
	 */
	protected void traceModel(String message, Model model) {
		// Returns early, so the model is serialized only when trace output is on.
		if (!logger.isTraceEnabled()) {
			return;
		}

		logger.trace(message);
		ByteArrayOutputStream outBuffer = null;

		try {
			outBuffer = new ByteArrayOutputStream();
			RDFDataMgr.write(outBuffer, model, Lang.NTRIPLES);
			logger.trace(outBuffer.toString());
		} finally {
			if (outBuffer != null) {
				try {
					outBuffer.close();
				} catch (IOException e) {
				  logger.debug("", e);
				}
			}
		}
	}

	protected HistoryJobHealthMetric error(String explanation, boolean retry, Throwable error){
		endTime = System.currentTimeMillis();
		// The error message is null when no Throwable is given. The end time is now, and the start
		// time is whatever was recorded, for example 0 if the job never started.
		HistoryJobHealthMetric metric = new HistoryJobHealthMetric(configId, gc, "failed", startTime, endTime, explanation, error == null ? null : error.getMessage(), retry, null, null);
		this._metricsReference.set(metric);
		return metric;
	}
	
	public HistoryJobHealthMetric getMetrics() {
		if (this._metricsReference.get() != null) {
			return this._metricsReference.get();
		}

		// A placeholder with end time 0, used while no result is stored.
		return new HistoryJobHealthMetric(this.configId, gc, this.startTime != 0 ? "INPROGRESS" : "SCHEDULED", this.startTime, 0L, null, null, false, null, null);
	}
}
