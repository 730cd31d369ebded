/*
 * Retry task that builds system-information health metrics from the platform MXBeans and pushes
 * them to the metrics dispatcher. It reports done only after a metric has been pushed.
 */
package com.ibm.team.jis.lqe.maintenance;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.jis.lqe.health.metrics.SysInfoHealthMetric;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Callable;

public class RetrySysInfoMetricCreation implements Callable<Boolean> {

    private final IAsynchronousDispatcher<HealthMetric> metricsDispatcher;

    public RetrySysInfoMetricCreation(IAsynchronousDispatcher<HealthMetric> metricsDispatcher) {
        if (metricsDispatcher == null) {
            throw new IllegalArgumentException("Argument 'metricsDispatcher' must not be null");
        }
        this.metricsDispatcher = metricsDispatcher;
    }


    @Override
    public Boolean call() throws Exception {
        SysInfoHealthMetric sysInfo = new SysInfoHealthMetric(ManagementFactory.getOperatingSystemMXBean(), ManagementFactory.getRuntimeMXBean(), ManagementFactory.getPlatformMBeanServer());
        // A null physical memory value is treated as data not yet available, so nothing is pushed
        // and false makes RetryService try again.
        if (sysInfo.getPhysicalMemory() != null) {
            // The metric text comes from sysInfo.toString(false) and is sent with type sysinfo.
            metricsDispatcher.push(new HealthMetric(HealthMetricType.sysinfo, sysInfo.toString(false)));
            return true;
        }
        return false;
    }

}
