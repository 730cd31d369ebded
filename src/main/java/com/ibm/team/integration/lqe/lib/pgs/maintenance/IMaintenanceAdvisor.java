/*
 * Contract for the component that owns graph store maintenance: whether this instance handles it,
 * the store provider, preparation and its state, completion with the indexed property sets, status
 * updates, and acknowledging a manual run.
 */
package com.ibm.team.integration.lqe.lib.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;

import java.io.IOException;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

public interface IMaintenanceAdvisor {
	boolean isResonsibleForMaintenance();

	IPgsGraphStoreProvider getProvider();

	void prepareForMaintenance();

	boolean isPrepared();

	void maintenanceDone(Set<Set<String>> currentIndexes) throws IOException, KeyNotFoundException, VersionMismatchException, JSONException;

	void updateStatus(MaintenanceMetric status) throws IOException;

	public void runNowProcessed() throws IOException, KeyNotFoundException, VersionMismatchException, JSONException;

}
