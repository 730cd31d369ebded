/*
 * Non-instantiable helper that the transformers call before they touch a key or value, so input of
 * the wrong type fails with TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;

/**
 * Checks the type of a legacy storage key before its value is converted.
 */
final class LegacyKeys {

	private LegacyKeys() {
	}

	/**
	 * Throws TransformException unless the key parses and has the given type (case is ignored).
	 */
	static void checkType(String key, String type) throws TransformException {
		// A null key or a null type fails. Because case is ignored, type trsState also accepts
		// TRSSTATE.
		String actual = key == null ? null : StorageKeyFactory.getTypeFromKey(key);
		if (actual == null || !actual.equalsIgnoreCase(type)) {
			throw new TransformException(MessageFormat.format(Messages.getServerString("KeyValueTransformer.error.key"), key)); //$NON-NLS-1$
		}
	}
}
