package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Reads process areas and their read access; calls may block on I/O and can be stopped by task
 * abort or thread interruption.
 */
public interface IReportableRestHelper {
	/**
	 * Returns process areas known at the moment
	 * 
	 * @param tooType
	 *            tool whose process areas are returned
	 * @return map of process areas
	 * @throws TaskAbortedException
	 */
	public Map<String, ProcessArea> getProcessAreas(AccessContextList.ToolType tooType)
			throws IOException, TaskAbortedException, InterruptedException;

	/**
	 * Returns user IDs contained in the access context of the given process area
	 * 
	 * @throws TaskAbortedException
	 */
	public Set<String> getReadAccessList(ProcessArea pa) throws IOException,
			TaskAbortedException, InterruptedException;
}
