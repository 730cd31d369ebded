/*
 * Checked exception that the transformers throw for a key of the wrong type or for a value that
 * fails to parse or convert.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

/**
 * Thrown when a legacy key or value cannot be transformed into the new format.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message) {
		super(message);
	}

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransformException(Throwable cause) {
		super(cause);
	}
}
