/*
 * Immutable compaction state of one node that converts to and from JSON bytes. The byte
 * constructor fills absent fields with defaults: false, 0 and an empty nodeId, with progress left
 * null. toBytes writes progress only when it is set, so a null progress stays absent across a
 * round trip.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Stored compaction status of one node. A non-empty progress while not running is a request to
 * compact now.
 */
public class CompactionState implements ICompactionState {

	public static final String TYPE = "compactionstate"; //$NON-NLS-1$

	private static final String KEY_RUNNING = "running"; //$NON-NLS-1$
	private static final String KEY_PREPARING = "preparing"; //$NON-NLS-1$
	private static final String KEY_LAST_START_TIME = "lastStartTime"; //$NON-NLS-1$
	private static final String KEY_NODE_ID = "nodeId"; //$NON-NLS-1$
	private static final String KEY_PROGRESS = "progress"; //$NON-NLS-1$

	/**
	 * Not running, not preparing, never started and nothing requested.
	 */
	public static final CompactionState DEFAULT_STATE = new CompactionState(false, false, 0L, "", null); //$NON-NLS-1$

	private final boolean running;
	private final boolean preparing;
	private final long lastStartTime;
	private final String nodeId;
	private final String progress;

	public CompactionState(boolean running, boolean preparing, long lastStartTime, String nodeId, String progress) {
		// nodeId must not be null here, while the byte form allows an empty one.
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		}
		this.running = running;
		this.preparing = preparing;
		this.lastStartTime = lastStartTime;
		this.nodeId = nodeId;
		this.progress = progress;
	}

	public CompactionState(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.running = ConfigUtil.getBoolean(json, KEY_RUNNING, false);
		this.preparing = ConfigUtil.getBoolean(json, KEY_PREPARING, false);
		this.lastStartTime = ConfigUtil.getLong(json, KEY_LAST_START_TIME, 0L);
		this.nodeId = ConfigUtil.getString(json, KEY_NODE_ID, ""); //$NON-NLS-1$
		// Progress defaults to null, not empty, so a stored state without the key carries no
		// compact-now request.
		this.progress = ConfigUtil.getString(json, KEY_PROGRESS, null);
	}

	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_RUNNING, running);
		json.put(KEY_PREPARING, preparing);
		json.put(KEY_LAST_START_TIME, lastStartTime);
		json.put(KEY_NODE_ID, nodeId);
		if (progress != null) {
			json.put(KEY_PROGRESS, progress);
		}
		// getBytes() encodes with the platform default charset.
		return json.toString(false).getBytes();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isPreparing() {
		return preparing;
	}

	@Override
	public long getLastStartTime() {
		return lastStartTime;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getProgress() {
		return progress;
	}
}
