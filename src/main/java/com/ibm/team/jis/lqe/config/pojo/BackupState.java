/*
 * Immutable snapshot of a node's backup status: the current BackupActivity, last start time and
 * location, a backup-now path and its compression flag, and the node id. It is built from values,
 * or parsed from JSON bytes under the keys activity, starttime, location, backupNowPath,
 * compressBackupNow and nodeid, which toBytes also writes. isRunning and isPreparing are both
 * answered from the activity. equals and hashCode cover all six fields.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.backup.IBackupState;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BackupState implements IBackupState {

	/**
	 * Initial state: not running, start time 0, and empty strings for location, backup-now path
	 * and node id.
	 */
	public static final BackupState DEFAULT_STATE = new BackupState(BackupActivity.NOT_RUNNING, 0, "", "", false, "");

	private final BackupActivity activity;

	private final long startTime;

	private final String location;

	private final String backupNowPath;

	private final boolean compressBackupNow;

	private final String nodeId;

	public static final String TYPE = "backupstate"; //$NON-NLS-1$

	public static final String KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());

	/**
	 * activity and location must be non-null. A null backup-now path or node id is stored as "",
	 * so for states built here those getters return "" rather than null.
	 */
	public BackupState(final BackupActivity activity, final long startTime, final String location, final String backupNowPathA, final boolean compressBackupNowA, final String nodeIdA) {
		if (activity == null) {
			throw new IllegalArgumentException("activity can not be null"); //$NON-NLS-1$
		}
		if (location == null) {
			throw new IllegalArgumentException("location can not be null"); //$NON-NLS-1$
		}
		final String Do_not_have_null_string_fields = "";
		final String backupNowPathString = backupNowPathA == null ? Do_not_have_null_string_fields : backupNowPathA;
		final String nodeIdString = nodeIdA == null ? Do_not_have_null_string_fields : nodeIdA;

		this.activity = activity;
		this.startTime = startTime;
		this.location = location;
		this.backupNowPath = backupNowPathString;
		this.compressBackupNow = compressBackupNowA;
		this.nodeId = nodeIdString;
	}

	public BackupState(final byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		// These five keys are read with the required getters, so bytes missing any of them fail to
		// parse.
		this.location = json.getString("location"); //$NON-NLS-1$
		this.startTime = json.getLong("starttime"); //$NON-NLS-1$
		this.backupNowPath = json.getString("backupNowPath"); //$NON-NLS-1$
		this.compressBackupNow = json.getBoolean("compressBackupNow"); //$NON-NLS-1$
		this.nodeId = json.getString("nodeid"); //$NON-NLS-1$

		// Bytes from toBytes always carry activity. When optString gives null, the activity is
		// rebuilt from the running and preparing flags instead. An unknown name fails in
		// BackupActivity.valueOf with IllegalArgumentException.
		final String activity = json.optString("activity"); //$NON-NLS-1$
		if (activity != null) {
			// we have the activity state
			this.activity = BackupActivity.valueOf(activity);
		} else {
			// no activity stored: derive it from the running/preparing flags
			boolean running = json.optBoolean("running"); //$NON-NLS-1$
			// preparing is required here, while running falls back to optBoolean's default, so a
			// record without activity must still carry preparing.
			boolean preparing = json.getBoolean("preparing"); //$NON-NLS-1$
			this.activity = BackupActivity.convertFromBooleans(running, preparing);
		}
	}

	@Override
	public BackupActivity getActivity() {
		return activity;
	}

	@Override
	public boolean isRunning() {
		// Running and preparing are both derived from the single activity value, not stored as
		// separate fields.
		return activity.isRunning();
	}

	@Override
	public boolean isPreparing() {
		return activity.isPreparing();
	}

	@Override
	public long getLastStartTime() {
		return startTime;
	}

	@Override
	public String getLastLocation() {
		return location;
	}

	@Override
	public String getBackupNowDirectoryPath() {
		return backupNowPath;
	}

	@Override
	public boolean isBackupNowCompressed() {
		return compressBackupNow;
	}

	/**
	 * Only the activity name is written, not running or preparing, so reading these bytes back
	 * takes the activity branch of the byte constructor.
	 */
	public byte[] toBytes() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("activity", activity.name()); //$NON-NLS-1$
		json.put("starttime", getLastStartTime()); //$NON-NLS-1$
		json.put("location", getLastLocation()); //$NON-NLS-1$
		json.put("backupNowPath", getBackupNowDirectoryPath()); //$NON-NLS-1$
		json.put("compressBackupNow", isBackupNowCompressed()); //$NON-NLS-1$
		json.put("nodeid", getNodeId()); //$NON-NLS-1$;
		return json.toString(false).getBytes();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((backupNowPath == null) ? 0 : backupNowPath.hashCode());
		result = prime * result + (compressBackupNow ? 1231 : 1237);
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result + ((activity == null) ? 0 : activity.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BackupState other = (BackupState) obj;
		if (backupNowPath == null) {
			if (other.backupNowPath != null) {
				return false;
			}
		} else if (!backupNowPath.equals(other.backupNowPath)) {
			return false;
		}
		if (compressBackupNow != other.compressBackupNow) {
			return false;
		}
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!location.equals(other.location)) {
			return false;
		}
		if (nodeId == null) {
			if (other.nodeId != null) {
				return false;
			}
		} else if (!nodeId.equals(other.nodeId)) {
			return false;
		} 
		if (activity == null) {
			if (other.activity != null) {
				return false;
			}
		} else if (!activity.equals(other.activity)) {
			return false;
		} 
		if (startTime != other.startTime) {
			return false;
		}
		return true;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

}
