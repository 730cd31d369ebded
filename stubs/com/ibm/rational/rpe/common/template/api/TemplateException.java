// Stand-in for the document generator's (RPE) template failure; not the real library.
package com.ibm.rational.rpe.common.template.api;

import com.ibm.rational.rpe.common.utils.RPEException;

public class TemplateException extends RPEException {
	private static final long serialVersionUID = 1L;

	public TemplateException(String message) {
		super(message);
	}

	public TemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
