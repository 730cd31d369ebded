/*
 * Coordinates a configuration update across cluster nodes with a shared counter of nodes still to
 * acknowledge and a change signal. The requester adds the number of other active nodes to the
 * counter, fires the signal, then polls until the counter reaches zero. Each node that applied the
 * update calls markUpdated to decrement it. The signal and counter come either from the
 * constructor, which builds them from a base name, or from the arguments of each call.
 */
package com.ibm.team.jfs.app.distributed.members;

import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedSignal;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;

import org.apache.commons.logging.Log;

public class UpdateSynchronizer {
		
	private IDistributedSignal<DistributedOperationException> m_propertiesChangeSignal;
    private IDistributedValue<Integer, DistributedOperationException> m_updatetNodesCount;
    private Log m_log;
    private boolean updateRequester;
    
    public IDistributedSignal<DistributedOperationException> getPropertiesChangeSignal() {
    	return this.m_propertiesChangeSignal;
    }
    
    public IDistributedValue<Integer, DistributedOperationException> getUpdatetNodesCount() {
    	return this.m_updatetNodesCount;
    }
    
    public UpdateSynchronizer() {
    	// no-op
    }
    
    public UpdateSynchronizer(IDistributedDataService dds, String baseName, Log log) throws DistributedOperationException
    {
    	 m_propertiesChangeSignal = createSignal(dds,baseName);
    	 m_updatetNodesCount = dds.getValueHolder(baseName + ".updatedNodesCount", new IntegerValueSerializer());
         m_updatetNodesCount.compareAndSet(null, 0);
         m_log = log;
    }
    
    private static IDistributedSignal<DistributedOperationException> createSignal(IDistributedDataService dss,  String baseName ) throws DistributedOperationException
    {
         return dss.getSignal(baseName + ".changeSignal");
    }
    
    public final void triggerPropertiesChangeSignalAndWait(IClusterMemberService clusterMemberService) throws DistributedOperationException
	{
        triggerPropertiesChangeSignalAndWait(clusterMemberService, m_updatetNodesCount, m_propertiesChangeSignal, m_log);
	}
	
	/**
	 * Active nodes minus one leaves out the requester. With 4 active nodes and a prior count of 2
	 * from an update still pending, the counter becomes 5. If another node changes the counter
	 * between the read and the write, the compare-and-set fails and both values are read again.
	 */
	public final synchronized void triggerPropertiesChangeSignalAndWait(IClusterMemberService clusterMemberService, IDistributedValue<Integer, DistributedOperationException> updatetNodesCount, IDistributedSignal<DistributedOperationException> propertiesChangeSignal, Log log) throws DistributedOperationException {
		try {
			updateRequester = true;
			int nodeCount = 0, priorCount = 0;
			do {
				nodeCount = clusterMemberService.getActiveNodesCount() - 1;
				priorCount = updatetNodesCount.get().intValue();
				if(log.isDebugEnabled()) {
					String msg = "Waiting for nodes to complete config updates (nodeCount=" + nodeCount + ", prior count="+priorCount+")";
					log.debug(msg);
				}
			} while (!updatetNodesCount.compareAndSet(priorCount, priorCount + nodeCount));	
		
			propertiesChangeSignal.trigger();
		
			// wait up to 60 seconds for nodes to check in; if the timeout passes
			//  force them to "check in" for other servers that did not comply
			long startTime = System.currentTimeMillis();
			// Polls every 250 ms and ignores interrupts during the sleep. After 60 seconds, each
			// poll forces one decrement, so 3 nodes that never answer are drained in about three
			// more polls.
			while( updatetNodesCount.get().intValue() > 0) {
				try { Thread.sleep(250); } catch (InterruptedException e) {}
				long elapsedTime = System.currentTimeMillis() - startTime;  
				if( elapsedTime > 60000) {
					forceDecrement(updatetNodesCount, log);
				}
			}
		} finally {
			// Cleared even when the wait throws, so isUpdateRequester is true only while a call is
			// in progress.
			updateRequester = false;
		}
	}
		
	private void forceDecrement(IDistributedValue<Integer, DistributedOperationException> updatetNodesCount, Log log) {
		try {
			markUpdated(updatetNodesCount);
		} catch (ConfigurationPropertyException e) {
			log.error("An error occurred while trying to decrement node count.", e);
		}
		log.warn("Forcefully decremented node count by 1 - a node may be down");
	}
	
	/**
	 * Never lowers the counter below zero. A null or zero count returns without change, and a
	 * failed compare-and-set rereads the count and tries again.
	 */
	public void markUpdated(IDistributedValue<Integer, DistributedOperationException> updatetNodesCount) throws ConfigurationPropertyException
	{
		if (updatetNodesCount != null)
		{
			try {
				do {
					Integer currentCount = updatetNodesCount.get();
					if (currentCount == null)
						return;
					if (currentCount.intValue() == 0)
						return;
					if (updatetNodesCount.compareAndSet(currentCount, new Integer(currentCount.intValue() - 1)))
						return;
				} while (true);
				
			} catch (DistributedOperationException doe) {
				throw new ConfigurationPropertyException(doe);
			}
		}
	}
	
	/**
	 * Firing the signal wakes a thread blocked waiting on it so it can see it should stop; any
	 * failure to trigger is ignored.
	 */
	public void deactivate(IDistributedSignal<?> propertiesChangeSignal)
	{
		// Wake up somebody who's waiting for the signal and let them die peacefully
		try {
			if (propertiesChangeSignal != null) 
				propertiesChangeSignal.trigger();
		} catch (Exception e) {
		}
	}
	
	public final boolean isUpdateRequester()
	{
		return updateRequester;
	}
	
}
