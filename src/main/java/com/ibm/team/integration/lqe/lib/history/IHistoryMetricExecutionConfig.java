package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.history.schedule.ISchedule;

import java.util.Set;

/**
 * Provides the configuration details required to run a 
 * {@link IHistoryMetricConfig}
 * 
 *
 */
public interface IHistoryMetricExecutionConfig {

	String getId();

	String getName();

	/**
	 * A null or disabled schedule is never run by the monitor. Only scheduleNow runs it.
	 */
	ISchedule getSchedule();

	/**
	 * Each enabled job is created once per global configuration here. An empty set schedules
	 * nothing.
	 */
	Set<String> getGlobalConfigurations();

	Set<String> getEnabledJobIds();

	String getQueryPartition();

	String getStoragePartition();

	String getCloudantId();
}
