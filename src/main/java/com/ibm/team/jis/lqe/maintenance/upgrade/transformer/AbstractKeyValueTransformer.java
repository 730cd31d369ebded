/*
 * Identity transformer for subclasses to override: the key passes through unchanged, and the value
 * stream is copied into a byte array, with any IOException wrapped in a TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class AbstractKeyValueTransformer implements IKeyValueTransformer {

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		return key;
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		try {
			return IOUtils.toByteArray(value);
		} catch (IOException e) {
			throw new TransformException(e);
		}
	}

}
