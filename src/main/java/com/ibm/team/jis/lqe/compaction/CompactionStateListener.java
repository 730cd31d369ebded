/*
 * Watches key-value store changes and forwards to the CompactionScheduler only those for this
 * node's compaction-state key. An addition is handled exactly like an update: the stored JSON
 * value is parsed into a CompactionState and passed to setState. Removing the key passes null
 * instead, so the scheduler drops its state.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Passes changes to this node's compaction state key on to the scheduler, so a "compact now"
 * request reaches it. Keys for other nodes are ignored.
 */
public class CompactionStateListener implements IKVStoreChangeListener {
	private static final Log logger = LogFactory.getLog(CompactionStateListener.class);

	private final CompactionScheduler scheduler;
	private final String nodeId;

	public CompactionStateListener(CompactionScheduler scheduler, String nodeId) {
		if (scheduler == null) {
			throw new IllegalArgumentException("scheduler can not be null"); //$NON-NLS-1$
		}
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		}
		this.scheduler = scheduler;
		this.nodeId = nodeId;
	}

	@Override
	public void added(KeyValuePair added) {
		updated(added);
	}

	@Override
	public void updated(KeyValuePair updated) {
		// The key to match is rebuilt from nodeId on every event, so it must come out exactly as
		// CompactionStateKey.toString builds it when the state is written; any other key returns
		// at once.
		if (!updated.key.equals(new CompactionStateKey(nodeId).toString())) {
			return;
		}
		try {
			scheduler.setState(new CompactionState(updated.value));
		} catch (JSONException e) {
			logger.error(Messages.getServerString("CompactionStateListener.json"), e); //$NON-NLS-1$
		}
	}

	@Override
	public void removed(String keyRemoved) {
		if (!keyRemoved.equals(new CompactionStateKey(nodeId).toString())) {
			return;
		}
		scheduler.setState(null);
	}
}
