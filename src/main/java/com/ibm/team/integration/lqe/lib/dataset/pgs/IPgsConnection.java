/*
 * Contract for a closeable connection that provides the graph, can be locked and unlocked for
 * maintenance or restarted, reports whether a full-text search backend exists, and registers or
 * unregisters connection listeners.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;

import java.io.Closeable;

public interface IPgsConnection extends Closeable {

	IPgsGraph getGraph() throws DatasetProviderException;
	
	void lockForMaintenance();

	void unlockFromMaintenance();

	void restart();
	
	boolean hasFullTextSearchBackend();
	
	void registerListener(IPgsConnectionListener listener);

	void unregisterListener(IPgsConnectionListener listener);
	
}
