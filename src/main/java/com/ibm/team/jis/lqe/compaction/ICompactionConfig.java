/*
 * A daily schedule that also has an enabled flag and a node id.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.utils.service.IDailySchedule;

public interface ICompactionConfig extends IDailySchedule {

	boolean isEnabled();

	String getNodeId();

}
