/*
 * Reports liveness, last heartbeat and indexing state for a node id; only the first two declare
 * IOException.
 */
package com.ibm.team.integration.lqe.lib.nodeutils;

import java.io.IOException;
import java.sql.Timestamp;

public interface INodeStatusProvider {
	
	boolean isAlive(String nodeId) throws IOException;

	Timestamp getLastHeartbeat(String nodeId) throws IOException;

	boolean isIndexing(String nodeId);

	boolean isPgsAvailable();

}
