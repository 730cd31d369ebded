package com.ibm.team.jfs.app.distributed.members;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;

import java.util.List;

/**
 * An Object that joins the cluster uses the Service make its information available. 
 */
public interface IClusterMemberService {
	
	 /**
     * Status code for a specific node deletion request.
     */
    public enum NodeDeleteStatusCode {
    	/** Node was removed from cluster */
        NODE_REMOVED,
        /** Node was not registered with cluster */
        NODE_NOT_REGISTERED,
        /** Listeners have failed instruction to remove node, try again */
        LISTENER_FAILURE_RETRY
    }
    
   /**
    * Encapsulates the result of a node delete request. 
    */
	public static class NodeDeleteStatus {
		/**
		 * These fields are package-private and set only by the constructors. Callers read them
		 * through the final getters.
		 */
		NodeDeleteStatusCode Code;
		Throwable[] Errors;

		public NodeDeleteStatus(NodeDeleteStatusCode code, Throwable[] errors) {
			Code = code;
			Errors = errors;
		}

		/**
		 * Errors stays null here.
		 */
		public NodeDeleteStatus(NodeDeleteStatusCode code) {
			this(code, null);
		}

		public final NodeDeleteStatusCode getCode() {
			return Code;
		}

		/**
		 * May return null when the status was built without errors.
		 */
		public final Throwable[] getErrors() {
			return Errors;
		}
	}

	/**
	 * getActiveNodesCount counts ACTIVE and STALE nodes. getNodesCount counts all three states.
	 */
	public static enum NodeState {

		/**
		 * Represents an Inactive Node. <p> A Node marks itself as inactive before it goes off line. 
		 */
		INACTIVE,

		/**
		 * Represents a Stale Node.
		 * <p>
		 * A stale node was active, but lost connectivity with the cluster,
		 * perhaps due to a soft communications failure or it may have crashed.
		 * Stale Node state arises only when the Node is online and the detection
		 * is triggered by the offline detection mechanism. 
		 */
		STALE,

		/**
		 * Represents an Active Node
		 * <p>
		 * An Active node is in good standing as a member of the clster. 
		 */
		ACTIVE,

	}

	/**
	 * Adds a node to the distributed nodes list.
	 * 
	 * @param nodeUri
	 * 		  the URI of the node to be added to the distributed nodes list.
	 * @return the nodeIdentifier (number) for the added node.
	 * @throws DistributedOperationException 
	 * 		  Could be a connection error, authentication error, etc
	 */
	String addClusterMember(String nodeUri) throws DistributedOperationException;

	/**
	 * Retrieves all the nodes information that listed in the distributed nodes map. 
	 * @return IClusterMemberData []
	 * 		   An array holding information for all the listed nodes
	 * @throws DistributedOperationException 
	 */
	IClusterMemberData[] getClusterMembers() throws DistributedOperationException;
	
	/**
	 * Add the URI of the node to the distributed nodes map but does not throw any exception
	 * @param nodeUri
	 * 			The URI of the node abiding by the java.net.URI general syntax
	 */
	void addClusterMemberEventually(String nodeUri);
		
	/**
	 * Makes an active node an inactive one.
	 * <p> 
	 * Instruction to an active node to cease operations and leave the cluster.
	 * @param nodeId
	 * 			This value is the same as getNodeId() in IClusterMemberData, you may obtain 
	 * 			the specific Identifier via IClusterMemberData.getNodeId() or via getNodeId() 
	 * 			provided by this service
	 * @return
	 * 		NodeDeleteStatus
	 * 			An object with a status code for the operation and an <code>Array</code> of errors
	 * 			for every listener that failed to receive (and process) the delete instruction
	 * @throws DistributedOperationException
	 */
	public NodeDeleteStatus deleteInactiveNode(String nodeId) throws DistributedOperationException;
	
	/**
	 * Returns the Distributed valued NodeId
	 * <p>
	 * The member must be in cluster otherwise null will be return.
	 * @return
	 * 		 The non transient values assigned Identifier number
	 */
	public String getNodeId();
	
	/**
	 * Returns the URI for this node
	 * <p>
	 * @return
	 * 		URI for the current CLSS node.
	 * 		Will return null when the service is not activated. 
	 * @throws DistributedOperationException 
	 */
	String getNodeUri() throws DistributedOperationException;

	/**
	 * Returns a List of Nodes that are out of contact for the current member 
	 *  
	 * <p> Note: this list will be empty for all but one node in the cluster.
	 */
	List <String> getStaleNodes() throws DistributedOperationException;
	
	/**
	 * Returns the current number of nodes in the group
	 *  
	 * <p> Note: this number includes all nodes, active, inactive and stale in the distributed nodes map.
	 */
	int getNodesCount() throws DistributedOperationException;
	
	/**
	 * Returns the current number of Active nodes in the group.
	 * <p> Note: this number includes all nodes not marked as inactive in the distributed nodes map, 
	 * it includes active and stale nodes.
	 */
	int getActiveNodesCount() throws DistributedOperationException;

	NodeState getNodeStatus(String id) throws DistributedOperationException;
	
}
