package com.ibm.team.jfs.app.distributed;

import com.ibm.team.jfs.app.distributed.internal.IServiceContainer;
import com.ibm.team.jfs.app.distributed.internal.members.nls.Messages;

import java.text.MessageFormat;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A distributed value using IDistributedMap to read/update/watch for the actual value and distributed rest client service to do cas.
 *
 * @param <V> the type of values held in this distributed value
 */
public class RestDistributedValue<V> extends AbstractDistributedObject<String, V>
		implements IDistributedValue<V, DistributedOperationException>, IServiceContainer {
	
	static final Log LOG = LogFactory.getLog(RestDistributedValue.class);

	public static final String VALUE = "value"; //$NON-NLS-1$
	
	private static final String COMPARE_AND_SET = "compareAndSet"; //$NON-NLS-1$
	private static final String compareAndSetVV = COMPARE_AND_SET + "(V,V)"; //$NON-NLS-1$
	
	private IDistributedMap<String, V, DistributedOperationException> map;
	private static final String accessingMapAfterDestroy = "RestDistributedValue.accessingMapAfterDestroy"; //$NON-NLS-1$
	private static final String destroyInvoked = "RestDistributedValue.destroyInvoked";						//$NON-NLS-1$
	private boolean isDestroyExecuted = false;

	
	/**
	 * Constructs a new distributed value. Users should not use this -- it should
	 * be obtained from an <code>IDistributedDataService</code> implementation.
	 * 
	 * @param restService an IDistributedRestClientService instance for making REST calls
	 * @param dataService an IDistributedDataService instance used to acquire IDistributedMap's
	 * @param appId the application domain id
	 * @param mapId the map id
	 * @param serializer serializes and deserializes values from the map id field to persistent storage
	 */
	public RestDistributedValue(IDistributedRestClientService restService, IDistributedDataService dataService,
			String appId, String mapId, IDistributedMap.Serializer<V, byte[]> serializer) throws DistributedOperationException {
		
		// Both the object id and the backing map id get the ".value" suffix, so "jobs" becomes
		// "jobs.value".
		super(appId, mapId+"."+VALUE, new StringKeySerializer(), serializer); //$NON-NLS-1$
		setRestService(restService);
		map = dataService.getMap(mapId+"."+VALUE, serializer); //$NON-NLS-1$
	}

	@Override
	public V get() throws DistributedOperationException {
		// With debug on, the access-after-destroy message is logged once, because the flag is
		// cleared here. With debug off the flag stays set.
		if (isDestroyExecuted && LOG.isDebugEnabled()) {
			String message = MessageFormat.format(Messages.getServerString(accessingMapAfterDestroy), getFullyQualifiedMapId());
        	DistributedOperationException e = new DistributedOperationException(message);
			LOG.debug(message, e);
			isDestroyExecuted = false;
		}
		// The single value lives under the fixed key "value" in the backing map.
		V result = map.get(VALUE);
        logDebugMapAccess("get", result); //$NON-NLS-1$
		return result;
	}

	@Override
	public boolean compareAndSet(V oldValue, V newValue) throws DistributedOperationException {
			
        // Timing starts before the payload is built, so the reported statistics include building
        // it. The payload is still null in the finally block if createPayload threw.
        long startTime = System.nanoTime();
        Future<byte[]> payload = null;
		// Stays empty if the call throws, so the log in the finally block records no outcome.
		String result = ""; //$NON-NLS-1$
        try {
        	// create payload to convey new and old values
	    	payload = createPayload(null, oldValue, newValue);
	        // make actual return response
        	byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), "PUT", COMPARE_AND_SET, payload, getFamilyName()); //$NON-NLS-1$
            // A first reply byte of 1 means the server applied the swap; any other byte means the
            // compare failed.
            result = (response[0] == 1) ? Boolean.toString(true) : Boolean.toString(false);
        	return (response[0] == 1);
        } catch (Exception e) {
        	throw new DistributedOperationException(e);
        } finally {
        	// report statistics
        	reportStatisictics(getFullyQualifiedMapId(), compareAndSetVV, startTime, payload, 1);
        	logDebugMapAccess(COMPARE_AND_SET, result, oldValue, newValue);
        }
	}

	
	@Override
	public void destroy() throws DistributedOperationException {
		// Set before the map is destroyed, so a get that follows can be logged.
		isDestroyExecuted = true;
		map.destroy();
		if (LOG.isDebugEnabled()) {
			String message = MessageFormat.format(Messages.getServerString(destroyInvoked), getFullyQualifiedMapId());
			try {
				// Thrown and caught only to attach a stack trace to the debug message, showing who
				// called destroy.
				throw new Exception(message);
			} catch (Exception e) {
				LOG.debug(message, e);
			}
		}
	}

	// IServiceContainer
	@Override
	public void updateServices(IMqttService mqttService, IRetainedMqttService retainedMqttService, IDistributedRestClientService restService) {
		setRestService(restService);
	}			

	// pass it on to the distributed map
	@Override
	public void setFamilyName(String familyName) {
		super.setFamilyName(familyName);
		if (map instanceof IDistributedFamilyObject) {
			((IDistributedFamilyObject)map).setFamilyName(familyName);
		}
	}

	// pass it on to the distributed map
	@Override
	public String getFamilyName() {
		// The backing map's family name wins when the map supports one.
		if (map instanceof IDistributedFamilyObject) {
			return ((IDistributedFamilyObject)map).getFamilyName();
		}
		return super.getFamilyName();
	}

	@Override
	public void delete() {
		// Only a RestDistributedMap backing is deleted; any other map is left as it is.
		if (map instanceof RestDistributedMap) {
			((RestDistributedMap) map).delete();
		}
	}
}
