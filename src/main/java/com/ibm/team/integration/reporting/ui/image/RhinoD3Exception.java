/*
 * Unchecked exception for failures while setting up or running Rhino scripts; the cause
 * constructor supplies a fixed message.
 */
package com.ibm.team.integration.reporting.ui.image;

public class RhinoD3Exception extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RhinoD3Exception(String error)
	{
		super(error);
	}

	public RhinoD3Exception(Throwable cause)
	{
		super("Rhino Script Execution Failed", cause); //$NON-NLS-1$
	}
}
