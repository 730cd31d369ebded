/*
 * Periodically pushes graph store statistics onto an asynchronous dispatcher as pgsstats health
 * metrics. On each tick of the fixed-interval service, a MetricReporter looks up the store
 * provider in the servlet context and fetches its metrics via atomicGetAndResetMetrics. It
 * serializes them with toString(false) and pushes them stamped with the current time.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

/**
 * A mechanism to periodically dump the GraphStore metrics into
 * health metrics.  
 *
 */
public class PgsMetricsReporter extends FixedIntervalService {

	private final IAsynchronousDispatcher<HealthMetric> metrics;	
	private final ServletContext sc;
	
	
	public PgsMetricsReporter(IAsynchronousDispatcher<HealthMetric> metrics, int repeatInterval, TimeUnit timeUnit,
			ServletContext sc) {
		super(PgsMetricsReporter.class.getSimpleName(), repeatInterval, timeUnit);
		if (metrics == null) {
			throw new IllegalArgumentException("Argument metrics must not be null");
		}
		if (sc == null) {
			throw new IllegalArgumentException("Argument sc must not be null");
		}
		this.metrics = metrics;		
		this.sc = sc;
	}


	
	@Override
	protected Runnable createNewRunnable(ITaskController taskController) {
		// A fresh reporter is built for each controller the service supplies, so each run
		// checkpoints against its own controller.
		return new MetricReporter(taskController);
	}
	

	private class MetricReporter implements Runnable {
		private final ITaskController taskController;
		
		public MetricReporter(ITaskController taskController) {
			this.taskController = taskController;
		}
		@Override
		public void run() {
			try {
				this.taskController.checkpoint();
				
				// The provider is looked up on every run rather than cached, so a provider
				// registered after startup is picked up on the next tick. Until then, each run
				// returns without pushing.
				IPgsGraphStoreProvider provider = (IPgsGraphStoreProvider)sc.getAttribute("lqe.pgs.store.provider");
				if (null == provider) {
					return;
				}
				metrics.push(new HealthMetric(HealthMetricType.pgsstats, 
						provider.atomicGetAndResetMetrics().toString(false), System.currentTimeMillis()));			
			} catch (TaskAbortedException | InterruptedException e) {
				// do nothing
			}
		}
		
	}
}
