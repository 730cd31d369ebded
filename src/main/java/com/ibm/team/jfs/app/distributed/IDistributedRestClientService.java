package com.ibm.team.jfs.app.distributed;

import java.util.concurrent.Future;

/**
 * Sends the operations on distributed objects to the server that holds them.
 */
public interface IDistributedRestClientService {

	/**
	 * @param fullyQualifiedMapId the object's id, {appId}.{mapId}
	 * @param httpMethod GET, PUT or DELETE
	 * @param operation the operation, such as get or compareAndSet
	 * @param payload the request body, or null for none
	 * @param familyName the object's family, or null
	 * @return the answer's body, or null if it has none
	 */
	byte[] sendWithFamily(String fullyQualifiedMapId, String httpMethod, String operation, Future<byte[]> payload, String familyName) throws DistributedOperationException;

	/** @return true if client side counters are reported */
	boolean isClientSideCountersEnabled();

	/** @return true if access to the object is to be logged */
	boolean isMonitoredMap(String fullyQualifiedMapId);
}
