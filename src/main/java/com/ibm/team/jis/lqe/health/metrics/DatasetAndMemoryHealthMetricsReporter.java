/*
 * Periodically samples JVM memory use and per-partition dataset statistics, and pushes each sample
 * as a HealthMetric to an asynchronous dispatcher. createNewRunnable hands the service a
 * MetricReporter bound to the given task controller. On each run it pushes one memusage metric,
 * then one datasetstats metric for each ITdbMetricsMXBean found on the platform MBean server. The
 * controller is checkpointed before the memory sample and before each bean, so a stop request can
 * end a pass partway through.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.dataset.tdb.ITdbMetricsMXBean;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This reporter will use additional information to create health metrics for the dataset. The required 
 * information is taken from the {@link ITdbMetricsMXBean} beans.
 */
public class DatasetAndMemoryHealthMetricsReporter extends FixedIntervalService {
	private static Log log = LogFactory.getLog(DatasetAndMemoryHealthMetricsReporter.class);
			
	private final IAsynchronousDispatcher<HealthMetric> metrics;
	private final boolean isLdx;
	
	public DatasetAndMemoryHealthMetricsReporter(IAsynchronousDispatcher<HealthMetric> metrics, int repeatInterval,
			TimeUnit timeUnit, boolean isLdx) {
		super(DatasetAndMemoryHealthMetricsReporter.class.getSimpleName(), repeatInterval, timeUnit);
		// The dispatcher is used on every run, so a null one is rejected here rather than failing
		// later inside the scheduled task.
		if (metrics == null) 
			throw new IllegalArgumentException("Argument metrics must not be null"); //$NON-NLS-1$
		this.metrics = metrics;
		this.isLdx = isLdx;
	}

	@Override
	protected Runnable createNewRunnable(ITaskController taskController) {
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
				taskController.checkpoint();
				//report memory usage
				metrics.push(new HealthMetric(HealthMetricType.memusage, //
						new MemUsageHealthMetric(ManagementFactory.getMemoryMXBean()).toString(false)));
				final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				// isLdx is passed straight to DataPartitionUtil, which decides which beans come
				// back; only the map's values are used below.
				Map<String, ITdbMetricsMXBean> tdbMetricsMXBeans = DataPartitionUtil.getTdbMetricsMXBeans(mbs, isLdx);
				for (final ITdbMetricsMXBean indexDsMetricsBean : tdbMetricsMXBeans.values()) {
					taskController.checkpoint();
					
					// A LinkedHashMap keeps the params in insertion order; the partition is
					// identified by the bean's provider name.
					final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("partition", indexDsMetricsBean.getProviderName()); //$NON-NLS-1$
					// The timestamp is the wall-clock time of this push, not the time the bean
					// gathered its figures.
					metrics.push(new HealthMetric(HealthMetricType.datasetstats, //
							indexDsMetricsBean.atomicGetAndResetMetrics().toString(false), //
							System.currentTimeMillis(), params));
				}
			} catch (TaskAbortedException e) {
				// this means somebody asked this thread to stop
				return;
			} catch (InterruptedException e) {
				// An interrupt ends the pass quietly, the same way an abort does.
				return;
			} catch (Throwable e) {
				// Any other Throwable, including an Error, is logged and then rethrown, so it
				// leaves run and reaches whatever executes the runnable.
				log.error(Messages.getServerString("DatasetAndMemoryHealthMetricsReporter.err"), e); //$NON-NLS-1$
				throw e;
			}
		}
	}

}
