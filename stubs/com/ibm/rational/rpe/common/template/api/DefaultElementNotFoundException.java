// Stand-in for the document generator's (RPE) unknown element type failure; not the real library.
package com.ibm.rational.rpe.common.template.api;

public class DefaultElementNotFoundException extends TemplateException {
	private static final long serialVersionUID = 1L;

	public DefaultElementNotFoundException(String elementType) {
		super("No element of type " + elementType); //$NON-NLS-1$
	}
}
