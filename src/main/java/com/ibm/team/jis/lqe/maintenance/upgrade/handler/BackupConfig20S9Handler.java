/*
 * Through the base class, reads the backup config entry; when its node id member is absent or
 * empty, sets it to provider.getNodeId() and reports a change so the entry is written back.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Assigns a stored backup config that names no node to this node, since from 2.0 S9 a backup
 * schedule applies only to the node it names.
 */
public class BackupConfig20S9Handler extends AbstractJsonEntryHandler {

	public BackupConfig20S9Handler() {
		super(BackupConfig.KEY);
	}

	@Override
	boolean update(JSONObject json, IUpgradeAccessor provider) throws JSONException {
		// optString with a null default tells an absent member from an empty one; both are treated
		// the same below.
		String nodeId = json.optString(BackupConfig.KEY_BACKUP_NODEID, null);
		if (nodeId == null || nodeId.isEmpty()) {
			json.put(BackupConfig.KEY_BACKUP_NODEID, provider.getNodeId());
			return true;
		}
		return false;
	}
}
