package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Health metric for a complete indexing operation on a data source.
 * 
 * It combines the metric of the remove task and the metric of the base
 * indexing task.
 *
 */
public class InitialIndexHealthMetrics {

	private final DeletionTaskHealthMetrics deletionMetrics;
	private final BaseIndexHealthMetrics baseMetrics;

	@ConstructorProperties ({
		"deletionMetrics",
		"baseMetrics"
	})	
	public InitialIndexHealthMetrics(DeletionTaskHealthMetrics deletionMetrics, BaseIndexHealthMetrics baseMetrics) {
		super();
		this.deletionMetrics = deletionMetrics;
		this.baseMetrics = baseMetrics;
	}

	public BaseIndexHealthMetrics getBaseMetrics() {
		return baseMetrics;
	}

	public DeletionTaskHealthMetrics getDeletionMetrics() {
		return deletionMetrics;
	}

	/**
	 * Either part is omitted when null, so an instance with neither yields an empty object. from()
	 * reads these same two keys back.
	 */
	public JSONObject toJson() {
		JSONObject initialIndexMetric = new JSONObject();
		try {
			if (getDeletionMetrics() != null) {
				initialIndexMetric.put("deletionmetric", getDeletionMetrics().toJSONObject()); //$NON-NLS-1$
			}
			if (getBaseMetrics() != null) {
				initialIndexMetric.put("basemetric", getBaseMetrics().toJSONObject()); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return initialIndexMetric;
	}
	
	/**
	 * Merges the old and the latest task metric. Values missing from the latest
	 * metric are copied from the old one.
	 * 
	 * @param oldTaskMetric old task metric
	 * @param newTaskMetric latest task metric.  Must not be null.
	 * @return the modified task metric for storage.
	 */
	public static ILatestTaskMetric merge(ILatestTaskMetric oldTaskMetric, ILatestTaskMetric newTaskMetric) {
		if (newTaskMetric == null) {
			throw new IllegalArgumentException("latest metric must not be null"); //$NON-NLS-1$
		}
		InitialIndexHealthMetrics oldMetric = from(oldTaskMetric);
		InitialIndexHealthMetrics newMetric = from(newTaskMetric);
		
		//copy the base metric from the old record if the base metric doesn't exist
		InitialIndexHealthMetrics mergedMetrics = newMetric == null ? null : merge(oldMetric, newMetric);
		if (mergedMetrics == null) {
			return newTaskMetric;
		}
		// The result keeps the new metric's type but stores the combined nested JSON, which from()
		// can read back.
		return new LatestTaskMetric(newTaskMetric.getType(), mergedMetrics.toJson());
	}
	
	/**
	 * Returns a new instance which is a combination of the old and the new values.  The
	 * base metric from the old instance is used if the base metric for the latest instance 
	 * is <code>null</code>.  For the deletion metrics, if a deletion occurred for the
	 * latest index, then it will be used.  If no deletion occuured on the latest 
	 * intial index, then any deletion information from the old instance is used.
	 * @param oldMetric old metric
	 * @param latestMetric new metric.  Must not be null.
	 * @return new instance
	 */
	public static InitialIndexHealthMetrics merge(InitialIndexHealthMetrics oldMetric, InitialIndexHealthMetrics latestMetric) {
		// Each part is taken from latest first and falls back to old, which may be null. Example:
		// if latest has only a deletion metric and old has both, the result holds latest's
		// deletion plus old's base.
		if (latestMetric == null) {
			throw new IllegalArgumentException("latest metric must not be null"); //$NON-NLS-1$
		}
		DeletionTaskHealthMetrics metric1DMetric = null;
		BaseIndexHealthMetrics metric1BMetric = null;
		if (latestMetric.getDeletionMetrics() != null) {
			metric1DMetric = latestMetric.getDeletionMetrics();
		}
		if (latestMetric.getBaseMetrics() != null) {
			metric1BMetric = latestMetric.getBaseMetrics();
		}
		//use base metric from old task metric
		if (metric1BMetric == null && oldMetric != null && oldMetric.getBaseMetrics() != null) {
			metric1BMetric = oldMetric.getBaseMetrics();
		}
		//use deletion metric from old task metric
		if (metric1DMetric == null && oldMetric != null && oldMetric.getDeletionMetrics() != null) {
			metric1DMetric = oldMetric.getDeletionMetrics();
		}
		return new InitialIndexHealthMetrics(metric1DMetric, metric1BMetric);
	}

	public static InitialIndexHealthMetrics from(ILatestTaskMetric taskMetric) {
		if (taskMetric != null) {
			DeletionTaskHealthMetrics metric1DMetric = null;
			BaseIndexHealthMetrics metric1BMetric = null;
			JSONObject json = taskMetric.getMetric();
			// The nested keys "basemetric" and "deletionmetric" mark the current format.
			if (json.containsKey("basemetric")) { //$NON-NLS-1$
				metric1BMetric = new BaseIndexHealthMetrics(json.optJSONObject("basemetric")); //$NON-NLS-1$
			}
			if (json.containsKey("deletionmetric")) { //$NON-NLS-1$
				metric1DMetric = new DeletionTaskHealthMetrics(json.optJSONObject("deletionmetric")); //$NON-NLS-1$
			}
			//If old metric format, then put it in base metric
			if (metric1BMetric == null && metric1DMetric == null && taskMetric.getType() == ILatestTaskMetric.Type.INITIAL_INDEX) {
				metric1BMetric = new BaseIndexHealthMetrics(json);
			} else if (metric1DMetric == null && taskMetric.getType() == ILatestTaskMetric.Type.REMOVE) {
				//If old metric format, then put it in deletion metric
				metric1DMetric = new DeletionTaskHealthMetrics(json);
			}
			// Returns null when neither part was found, for example a flat record of another type
			// or a null taskMetric.
			if (metric1DMetric != null || metric1BMetric != null) {
				return new InitialIndexHealthMetrics(metric1DMetric, metric1BMetric);
			}
		}
		return null;
	}
	
	
}
