/*
 * Shares one configuration property map across cluster members through a distributed value holder,
 * and the local configuration service reads and writes through it. On activation inside a cluster,
 * it gets the holder, a change signal and a shared node counter. It then registers itself as the
 * shared property source and starts a daemon thread that waits on the signal and resynchronizes
 * the local service after each wakeup. Writers apply changes with a compare-and-set retry loop and
 * then trigger the signal. When the counter exists, the trigger goes through UpdateSynchronizer,
 * so the caller waits until other nodes call markUpdated. Outside a cluster, none of the
 * distributed objects are created.
 */
package com.ibm.team.jfs.app.distributed.internal.members;

import com.ibm.team.jfs.app.config.ConfigurationOutOfSyncException;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.config.ISharedPropertySource;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedSignal;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.distributed.internal.members.nls.Messages;
import com.ibm.team.jfs.app.distributed.members.IClusterMemberService;
import com.ibm.team.jfs.app.distributed.members.UpdateSynchronizer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;

public class DistributedConfigPropertiesService implements ISharedPropertySource {
	private static final Log LOG = LogFactory.getLog(DistributedConfigPropertiesService.class);
	
	/**
	 * Stays null outside a cluster and is reset to null by deactivate; getAllProperties and
	 * saveChanges check it before any distributed access.
	 */
	private IDistributedValue<HashMap<String, String>, DistributedOperationException> propertiesHolder;
	private IDistributedSignal<DistributedOperationException> propertiesChangeSignal;
	/**
	 * Stays null unless activation ran inside a cluster; triggerUpdateNotification uses that null
	 * to choose a plain trigger over the waiting path.
	 */
	private IDistributedValue<Integer, DistributedOperationException> updatedNodesCount = null;
	
	private IDistributedDataService distributedDataService;
	private IConfigurationPropertiesService configPropertiesService;
	private Object activatedLock = new Object();
	/**
	 * Guarded by activatedLock because the watcher thread reads it while deactivate clears it from
	 * another thread.
	 */
	private boolean activated = false;
	private Thread distributedSignalWatchingThread;
	UpdateSynchronizer updateSynchronizer = null;
	
	private IClusterMemberService clusterMemberService;

	public void activate(ComponentContext context) {
		//
		// Properties become shared if the service is in cluster.
		//
		if (distributedDataService.isInCluster()) {
			try {
		
				propertiesHolder = distributedDataService.getValueHolder(getClass().getName() + ".properties",
						new SerializeableSerializer<HashMap<String, String>>(getClass().getClassLoader()));
				
				propertiesChangeSignal = distributedDataService.getSignal(getClass().getName() + ".changeSignal");
			
				updatedNodesCount = distributedDataService.getValueHolder(getClass().getName() + ".updatedNodesCount",
						new IntegerValueSerializer());
				// Sets the counter to 0 only if no node has created it yet, so a count already in
				// use by other nodes is kept.
				updatedNodesCount.compareAndSet(null, 0);
				
				updateSynchronizer = new UpdateSynchronizer();
			} catch (DistributedOperationException e) {
				throw new RuntimeException(e);
			}
			
			// The loop ends when the flag is cleared or when ensureUpToDate returns false. An
			// error from waitFor is logged and still followed by a resynchronization.
			distributedSignalWatchingThread = new Thread(new Runnable() {
				public void run() {
					do {
						synchronized (activatedLock) {
							if (!activated)
								return;
						}
						try {
							LOG.debug("Waiting for configuration changes"); 
							propertiesChangeSignal.waitFor();
						} catch (Throwable t) {
							synchronized (activatedLock) {
								if (!activated)
									return;
							}
							LOG.warn(Messages.getServerString("DistributedConfigPropertiesService.ErrorWhileWaitingForChange"),
									t);
						}
					} while (ensureUpToDate());
				}
			});
			distributedSignalWatchingThread.setDaemon(true);
			configPropertiesService.setSharedPropertySource(this);

		}
		// The flag is set after the thread is built but before it starts, so the thread's first
		// check sees true and does not return at once.
		synchronized (activatedLock) {
			activated = true;
		}
		if (distributedSignalWatchingThread != null) {
			distributedSignalWatchingThread.setName("Configuration update signal watching thread");
			distributedSignalWatchingThread.start();
		}

	}

	/**
	 * Holds activatedLock for the whole resynchronization, so a deactivate that clears the flag
	 * waits for a sync already in progress. Returns false only when deactivated, which ends the
	 * watcher loop. Sync failures are logged and return true, so watching continues.
	 */
	private boolean ensureUpToDate() {
		synchronized (activatedLock) {
			LOG.debug("About to call ensureUpToDate to synchronize configuration properties");
				if (!activated) {					
					LOG.debug("Service not activated, returning prematurily");
					return false;
					}
			try {
				 	configPropertiesService.markSynchronizationNeeded();
					configPropertiesService.ensureUpToDate();
					LOG.debug("Returned from ensureUpToDate after synchronizing configuration properties");
				} catch (Throwable t) {
					LOG.warn(Messages.getServerString("DistributedConfigPropertiesService.ErrorWhileProcessingChange"), t);
				}
			return true;
		}
	}

	/**
	 * The flag is cleared first, so the signal fired by updateSynchronizer.deactivate wakes the
	 * watcher into a check that makes it exit; the interrupt covers a thread that is not woken
	 * that way.
	 */
	public void deactivate(ComponentContext context) {
		synchronized (activatedLock) {
			activated = false;
		}
		
		if(propertiesChangeSignal != null && updateSynchronizer != null)
		{
			updateSynchronizer.deactivate(propertiesChangeSignal);
			updateSynchronizer = null;
		}
		
	
		if (distributedSignalWatchingThread != null) {
			distributedSignalWatchingThread.interrupt();
			distributedSignalWatchingThread = null;
		}
		
		// Unregisters only when activation created the holder, that is, when the service ran
		// inside a cluster.
		if (propertiesHolder != null) {
			configPropertiesService.setSharedPropertySource(null);
			propertiesHolder = null;
		}
	}
	
	protected void unsetClusterMemberService(IClusterMemberService service) {
		clusterMemberService = null;
		if (updateSynchronizer != null) {
			updateSynchronizer.deactivate(propertiesChangeSignal);
			updateSynchronizer = null;
		}
	}

	protected void setClusterMemberService(IClusterMemberService service) {
		clusterMemberService = service;
	}

	protected void setConfigPropertiesService(IConfigurationPropertiesService service) {
		configPropertiesService = service;
	}

	protected void unsetConfigPropertiesService(IConfigurationPropertiesService service) {
		configPropertiesService = null;
	}

	protected void setDistributedDataService(IDistributedDataService service) {
		distributedDataService = service;
	}

	protected void unsetDistributedDataService(IDistributedDataService service) {
		distributedDataService = null;
	}
	
	/**
	 * True once some node has stored the shared map through getAllProperties.
	 */
	public boolean isInitialized() throws ConfigurationPropertyException {
		try {
			if (propertiesHolder.get() != null)
				return true;
			else return false;
		} catch (DistributedOperationException e) {
			throw new ConfigurationPropertyException(e);
		}
	}

	/**
	 * The first caller seeds the shared map with a copy of its local properties.
	 * compareAndSet(null, ...) lets exactly one seeding win, and a caller that loses the race
	 * returns the winner's map instead of its own.
	 */
	public Map<String, String> getAllProperties(Map<String, String> allLocalProperties) throws ConfigurationPropertyException {
		if (propertiesHolder == null)
			throw new IllegalStateException("getAllProperties should not be called when the DistributedConfigPropertiesService is deactivated");
		
		try {
			HashMap<String, String> sharedProperties = propertiesHolder.get();
			
			if (sharedProperties != null)
				return sharedProperties;
			
			sharedProperties = new HashMap<String, String>(allLocalProperties);
			if (propertiesHolder.compareAndSet(null, sharedProperties))
				return sharedProperties;
			else return propertiesHolder.get();
		} catch (Throwable t) {
			throw new ConfigurationPropertyException(t);
		}
	}

	/**
	 * Optimistic retry: copy the current map, apply every change to the copy, and swap it in only
	 * if the holder still has the map that was read. If node A and node B both read map M and A's
	 * swap succeeds, B's swap fails, so B rereads A's map and applies its changes again on top.
	 */
	public void saveChanges(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException {
		if (propertiesHolder == null)
			throw new IllegalStateException("saveChanges should not be called when the DistributedConfigPropertiesService is deactivated");

		try {
			do {
				HashMap<String, String> oldProperties = propertiesHolder.get();
				if (oldProperties == null)
					throw new IllegalStateException("Changes should not be saved before they have first been initialized with getAllProperties()");
				HashMap<String, String> newProperties = new HashMap<String, String>(oldProperties);
				for (Iterator<IConfigurationPropertyChange> iterator = changes.iterator(); iterator.hasNext();) {
					IConfigurationPropertyChange change = iterator.next();
					change.applyChange(newProperties);
				}
				if (propertiesHolder.compareAndSet(oldProperties, newProperties))
					return;
			} while (true);
		} catch (ConfigurationOutOfSyncException e) {
			throw e;
		} catch (Throwable t) {
			throw new ConfigurationPropertyException(t);
		}
	}

	public void triggerUpdateNotification() throws ConfigurationPropertyException {
		LOG.debug("Triggering notification of configuration changes");
		try {
			// With a counter, the caller blocks until other nodes acknowledge the update or the
			// timeout forces them through; otherwise it only fires the signal.
			if (updatedNodesCount == null )
			{
				propertiesChangeSignal.trigger();
			}
			else
			{
				triggerPropertiesChangeSignalAndWait();
			}
			
		} 
		catch (DistributedOperationException e) {
			throw new ConfigurationPropertyException(e);
		}
	}
	
	/**
	 * Synchronized so that two triggers from this instance do not add to the shared counter at the
	 * same time.
	 */
	private synchronized void triggerPropertiesChangeSignalAndWait() throws DistributedOperationException { 
		updateSynchronizer.triggerPropertiesChangeSignalAndWait(clusterMemberService,
				updatedNodesCount, propertiesChangeSignal, LOG);
	}
	
	/**
	 * Called by a node after it applies an update, to take itself off the shared count that the
	 * requester is waiting on.
	 */
	public void markUpdated() throws ConfigurationPropertyException {
		updateSynchronizer.markUpdated(updatedNodesCount);
	}

}
