/*
 * Supplies StatsCondenser with the keys to average: every PGS store counter name together with its
 * total-time name, collected into a static list by the constructor.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.dataset.pgs.CounterName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PgsHealthMetricCondenser extends StatsCondenser {
	
	private static List<String> keys = new ArrayList<>();
	
	public PgsHealthMetricCondenser() {
		for (CounterName counter : CounterName.PGS_STORE_COUNTERS) {
			keys.add(counter.counterName);
			keys.add(counter.totalTimeName);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jis.lqe.health.load.StatsCondenser#getKeysToAverage()
	 */
	@Override
	protected Collection<String> getKeysToAverage() {	
		return keys;
	}

}
