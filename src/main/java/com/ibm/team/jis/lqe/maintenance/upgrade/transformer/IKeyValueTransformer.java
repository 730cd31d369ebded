package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import java.io.ByteArrayInputStream;

/**
 * Interface for translating a key-value pair from an existing KVStore to a new entry in a KVStore using a different schema.
 * 
 */
public interface IKeyValueTransformer {

	/**
	 * Transforms the provided key into a new key.
	 * 
	 * @param nodeId
	 * @param patternName
	 * @param key
	 * @return the transformed key
	 * @throws TransformException
	 */
	public String transformKey(String nodeId, String patternName, String key) throws TransformException;

	/**
	 * Transforms the provided value into a new value.
	 * 
	 * @param nodeId
	 * @param patternName
	 * @param key
	 * @param value
	 * @return the transformed value
	 * @throws TransformException
	 */
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException;
}
