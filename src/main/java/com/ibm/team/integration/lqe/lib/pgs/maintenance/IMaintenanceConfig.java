/*
 * Daily maintenance schedule plus an enabled flag, the property sets to index, and a manual-run
 * request.
 */
package com.ibm.team.integration.lqe.lib.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.utils.service.IDailySchedule;

import java.util.Set;

public interface IMaintenanceConfig extends IDailySchedule {

	boolean isEnabled();

	Set<Set<String>> getPropertiesToCreateIndexes();

	boolean runNowRequested();
}
