/*
 * Static helpers that turn percentages into LoadLevel values, merge several levels into one, and
 * decide whether a change of level deserves notice; LoadCondenser feeds metric means through
 * getUsageLoad and merges them with computeOverallLoad.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;

class LoadAnalyser {

	/**
	 * Returns the most severe level present, checking HIGH, then MEDIUM, then LOW; an empty
	 * argument list or all UNKNOWN values give UNKNOWN.
	 */
	static LoadLevel computeOverallLoad(final LoadLevel... loads) {
		for (final LoadLevel load : loads) {
			if (load.equals(LoadLevel.HIGH)) {
				return LoadLevel.HIGH;
			}
		}
		for (final LoadLevel load : loads) {
			if (load.equals(LoadLevel.MEDIUM)) {
				return LoadLevel.MEDIUM;
			}
		}
		for (final LoadLevel load : loads) {
			if (load.equals(LoadLevel.LOW)) {
				return LoadLevel.LOW;
			}
		}
		return LoadLevel.UNKNOWN;
	}

	/*
	 * Return the load level given the usage and the watermarks
	 */
	static LoadLevel getUsageLoad(final float used, final int lowWatermark, final int highWatermark) {
		// Watermarks must lie in 1..99 with high not below low, and usage must lie in 0..100, so
		// negative markers give UNKNOWN.
		if (!(lowWatermark > 0 && lowWatermark < 100 && highWatermark > 0 && highWatermark < 100 && highWatermark >= lowWatermark) || used < 0
				|| used > 100) {
			return LoadLevel.UNKNOWN;
		}

		// With low 70 and high 90: a usage of 90 is HIGH, 69.9 is LOW and 85 is MEDIUM.
		if (used >= highWatermark) {
			return LoadLevel.HIGH;
		} else if (used < lowWatermark) {
			return LoadLevel.LOW;
		} else {
			return LoadLevel.MEDIUM;
		}
	}

	/**
	 * A move to HIGH or MEDIUM from any other level notifies. A move to LOW notifies only from
	 * HIGH or MEDIUM, so UNKNOWN to LOW stays silent, as does any move to UNKNOWN.
	 */
	static boolean notifyOfLoadChange(final LoadLevel oldLevel, final LoadLevel loadLevel) {
		final boolean newHighLevel = loadLevel.equals(LoadLevel.HIGH) && !(loadLevel.equals(oldLevel));
		final boolean newMedLevel = loadLevel.equals(LoadLevel.MEDIUM) && !(loadLevel.equals(oldLevel));
		final boolean newLowLevel = loadLevel.equals(LoadLevel.LOW) && !(loadLevel.equals(oldLevel)) &&
				(oldLevel.equals(LoadLevel.HIGH) || oldLevel.equals(LoadLevel.MEDIUM));
		
		if (newHighLevel || newMedLevel || newLowLevel) {
			return true;
		}
		return false;
	}
}
