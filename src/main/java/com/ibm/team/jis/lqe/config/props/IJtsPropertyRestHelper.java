/*
 * Contract for fetching configuration properties as a name-to-value map; failures surface as I/O,
 * JSON, interruption or task-abort exceptions.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.Map;

import org.apache.wink.json4j.JSONException;

public interface IJtsPropertyRestHelper {
	public Map<String, Object> getProperties() throws IOException, TaskAbortedException, InterruptedException, JSONException ;

}
