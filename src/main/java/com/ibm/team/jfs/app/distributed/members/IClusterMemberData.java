/*
 * Read-only view of one cluster server: its node id, its URI and its current state.
 */
package com.ibm.team.jfs.app.distributed.members;

/**
 * A server of the cluster, as listed by {@link IClusterMemberService}.
 */
public interface IClusterMemberData {

	String getNodeId();

	String getNodeUri();

	IClusterMemberService.NodeState getNodeState();
}
