/*
 * Immutable holder of one load reading with its warning and critical thresholds.
 */
package com.ibm.team.jis.lqe.health.load;

import java.beans.ConstructorProperties;

public class LoadCompositeData {

	private final float value;

	private final int warningThreshold;

	private final int criticalThreshold;

	/**
	 * Names the constructor parameters so the JMX MXBean framework can rebuild an instance from
	 * composite-data items with these names.
	 */
	@ConstructorProperties({"value","warningThreshold","criticalThreshold"})
	public LoadCompositeData(final float val, final int warning, final int critical) {
		this.value = val;
		this.warningThreshold = warning;
		this.criticalThreshold = critical;
	}

	public float getValue() {
		return value;
	}

	public int getWarningThreshold() {
		return warningThreshold;
	}

	public int getCriticalThreshold() {
		return criticalThreshold;
	}
}
