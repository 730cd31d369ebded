/*
 * Each missing member is added independently, and a change to either one makes the base class
 * write the entry once.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Adds the "backup now" members that the 2.0 backup state requires (no request pending) to a
 * stored backup state that lacks them.
 */
public class BackupNow20Handler extends AbstractJsonEntryHandler {

	public BackupNow20Handler() {
		super(BackupState.KEY);
	}

	@Override
	boolean update(JSONObject json, IUpgradeAccessor provider) throws JSONException {
		boolean changed = false;
		// With the null default, only an absent backupNowPath gets the empty string; an existing
		// path, even an empty one, is kept.
		if (json.optString("backupNowPath", null) == null) { //$NON-NLS-1$
			json.put("backupNowPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			changed = true;
		}
		// Checked by presence rather than value, so a stored true or false is kept.
		if (!json.containsKey("compressBackupNow")) { //$NON-NLS-1$
			json.put("compressBackupNow", false); //$NON-NLS-1$
			changed = true;
		}
		return changed;
	}
}
