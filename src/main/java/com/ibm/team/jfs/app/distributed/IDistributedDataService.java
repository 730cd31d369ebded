/*
 * Factory contract for cluster-shared data. Each map, value holder and signal is looked up by id,
 * and the values of maps and holders are turned to and from bytes by the serializer passed in.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Hands out distributed maps, values and signals by id.
 */
public interface IDistributedDataService {

	/** @return true if this server is part of a cluster */
	boolean isInCluster();

	<V> IDistributedMap<String, V, DistributedOperationException> getMap(String mapId, IDistributedMap.Serializer<V, byte[]> serializer) throws DistributedOperationException;

	<V> IDistributedValue<V, DistributedOperationException> getValueHolder(String valueId, IDistributedMap.Serializer<V, byte[]> serializer) throws DistributedOperationException;

	/**
	 * A signal carries no payload, so it needs no serializer.
	 */
	IDistributedSignal<DistributedOperationException> getSignal(String signalId) throws DistributedOperationException;
}
