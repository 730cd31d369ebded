/*
 * Keeps a CompactionScheduler in step with this node's compaction config entry in the key-value
 * store. An added or updated matching key is parsed into a CompactionConfig and handed to the
 * scheduler, and its removal hands over null. Entries under any other key are ignored.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class CompactionConfigListener implements IKVStoreChangeListener{
	private static final Log logger = LogFactory.getLog(CompactionConfigListener.class);
	
	private final CompactionScheduler scheduler;
	private final String nodeId;
	
	public CompactionConfigListener(CompactionScheduler scheduler,String nodeId) {
		if(scheduler==null){
			throw new IllegalArgumentException("scheduler can not be null");
		}
		if(nodeId==null){
			throw new IllegalArgumentException("nodeId can not be null");
		}
		this.scheduler=scheduler;
		this.nodeId=nodeId;
	}

	@Override
	public void added(KeyValuePair added) {
		updated(added);
	}

	@Override
	public void updated(KeyValuePair updated) {
		// Only the key built from this node's id matters, so other nodes' configs and unrelated
		// entries return here.
		if(!updated.key.equals(new CompactionConfigKey(nodeId).toString())){
			return; // not for us
		}
		try {
			scheduler.setConfig(new CompactionConfig(updated.value));
		}catch(JSONException e){
			// On unreadable JSON the error is logged and setConfig is not called, so the scheduler
			// keeps the config it already had.
			logger.error(Messages.getServerString("CompactionConfigListener.json"),e);
		}
	}

	@Override
	public void removed(String keyRemoved) {
		if(!keyRemoved.equals(new CompactionConfigKey(nodeId).toString())){
			return;
		}
		scheduler.setConfig(null);
	}
}
