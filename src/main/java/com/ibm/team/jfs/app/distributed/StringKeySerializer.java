/*
 * Identity serializer for string keys: both directions return the argument unchanged, null
 * included.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Keys that are strings already.
 */
public class StringKeySerializer implements IDistributedMap.Serializer<String, String> {

	@Override
	public String serialize(String value) {
		return value;
	}

	@Override
	public String deserialize(String serialized) {
		return serialized;
	}
}
