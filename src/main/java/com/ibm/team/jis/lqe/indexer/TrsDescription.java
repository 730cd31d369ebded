package com.ibm.team.jis.lqe.indexer;

import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.IValidationSchedule;
import com.ibm.team.integration.lqe.lib.utils.props.SynchronizedProperty;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;

import java.util.Map;

/**
 * This is the per-node view of a global TrsConfig. Everything except the requested node operation
 * is read straight from the shared config.
 */
public class TrsDescription implements ITrsDescription {
	
	/**
	 * The JIS ID of the node concerning this TrsDescription.
	 */
	private final String nodeId;
	
	/**
	 * The global TRS configuration backing this TrsDescription.
	 */
	private final TrsConfig desc;
	
	/**
	 * The operation derived from this node's requested node operation, if any.
	 */
	private IOperation derivedReqOp;
	
	/**
	 * Constructs a TRS Description for a particular node.
	 * 
	 * @param nodeId the JIS ID of the node concerning this description. Must not
	 * 						 be null.
	 * 
	 * @param globalTrsDesc the TrsConfig that provides all data for this
	 * 					  description. Must not be null. Its requested operation
	 * 					  is derived from the node's requested operation if it
	 * 					  has none.
	 */
	public TrsDescription(String nodeId, TrsConfig globalTrsDesc) {
		if (nodeId == null)
			throw new IllegalArgumentException("Argument nodeId must not be null");
		if (globalTrsDesc == null)
			throw new IllegalArgumentException(
					"Argument globalTrsDesc must not be null");
		this.nodeId = nodeId;
		this.desc = globalTrsDesc;
		// desc is the very object passed in, so a derived operation is kept in this instance
		// and not written into the caller's TrsConfig.
		setReqOpFromReqNodeOp();
	}
	
	@Override
	public String getUrl() {
		return desc.getUrl();
	}

	@Override
	public String getLabel() {
		return desc.getLabel();
	}

	@Override
	public String getDescription() {
		return desc.getDescription();
	}

	@Override
	public long getRefreshRate() {
		return desc.getRefreshRate();
	}

	@Override
	public int getMaxThreadsFetchBase() {
		return desc.getMaxThreadsBaseFetch();
	}

	@Override
	public int getMaxThreadsChangeLog() {
		return desc.getMaxThreadsChangeLog();
	}

	@Override
	public Map<String, String> getAuthProperties() {
		return desc.getAuthProperties();
	}

	@Override
	public boolean continueWithUpdate() {
		return desc.continueWithUpdate();
	}

	@Override
	public int[] getRetryableErrorTypes() {
		return desc.getRetryableErrorTypes();
	}

	@Override
	public Map<String, String> getRetryParams() {
		return desc.getRetryParams();
	}

	@Override
	public boolean skipAll() {
		return desc.skipAll();
	}

	@Override
	public String trsLog() {
		return desc.trsLog();
	}

	@Override
	public int[] getSkippableErrorTypes() {
		return desc.getSkippableErrorTypes();
	}
	
	@Override
	public String getAclUrl() {
		return desc.getAclUrl();
	}
	
	@Override
	public SynchronizedProperty<String> getDiagnosticUrl() {
		return desc.getDiagnosticUrl();
	}

	@Override
	public String getType() {
		return desc.getType();
	}

	@Override
	public String getTitle() {
		return desc.getTitle();
	}

	/** Returns this TrsDescription's requested operation, 
	 * if any.
	 * 
	 */
	@Override
	public IOperation getRequestedOperation() {
		IOperation op = desc.getRequestedOperation();
		return op != null ? op : derivedReqOp;
	}

	/** Returns this node's requested node operation, 
	 * if any.
	 * 
	 */
	@Override
	public INodeOperation getRequestedNodeOperation() {
		// Node operations are stored per node in the global config and selected by this instance's
		// nodeId.
		return desc.getRequestedNodeOperation(nodeId);
	}

	@Override
	public int getBusyRetryCount() {
		return desc.getBusyRetryCount();
	}
	
	@Override
	public int getVersion() {
		return desc.getVersion();
	}
	
	@Override
	public String toString() {
		return new StringBuffer().append("nodeId: ").append(nodeId)
				.append(", TrsConfig: ").append(desc.toString()).toString();
	}
	
	/**
	 * An operation already requested on the config always wins. Only REINDEX and VALIDATION node
	 * operations are turned into an operation, keeping the node operation's unique ID. Any other
	 * node operation type leaves the requested operation null.
	 */
	private void setReqOpFromReqNodeOp() {
		if (getRequestedOperation() == null &&
				getRequestedNodeOperation() != null) {
			INodeOperation nodeOp = getRequestedNodeOperation();
			IOperation op = null;
			if (nodeOp.getType() == INodeOperation.NodeOpType.REINDEX)
				op = new Operation(nodeOp.getUniqueId(), 
						IOperation.OpType.REINDEX, null);
			else if (nodeOp.getType() == INodeOperation.NodeOpType.VALIDATION)
				op = new Operation(nodeOp.getUniqueId(), 
						IOperation.OpType.VALIDATION, null);
			if (op != null)
				derivedReqOp = op;
		}
	}

	@Override
	public long getMinutesBeforeRefetchingInvalidUpdates() {
		return desc.getMinutesBeforeRefetchingInvalidUpdates();
	}
	
	@Override
	public IValidationSchedule getValidationSchedule() {
		return this.desc.getValidationSchedule();
	}

	@Override
	public boolean hasDefaultLabel() {
		return desc.hasDefaultLabel();
	}
}
