/*
 * Through the base class, gives the backup state entry this node's id when its "nodeid" member is
 * missing or empty, and keeps a non-empty id unwritten.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Gives a stored backup state without a node id the id of this node, which the 2.0 S10 backup
 * state requires.
 */
public class BackupNodeId20S10Handler extends AbstractJsonEntryHandler {

	public BackupNodeId20S10Handler() {
		super(BackupState.KEY);
	}

	@Override
	boolean update(JSONObject json, IUpgradeAccessor provider) throws JSONException {
		// Literal member name in the stored backup state JSON; returning false below leaves the
		// entry unwritten.
		String nodeId = json.optString("nodeid", null); //$NON-NLS-1$
		if (nodeId == null || nodeId.isEmpty()) {
			json.put("nodeid", provider.getNodeId()); //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
