package com.ibm.team.integration.lqe.lib.resourcegroups;

/**
 * 
 * This exception is thrown on errors related to Resource Groups. 
 *
 */
public class ResourceGroupException extends Exception { 	
	private static final long serialVersionUID = 1L;

	/**
	 * Base checked type for resource group errors. Catching it also catches the conflict and
	 * provider subclasses.
	 */
	public ResourceGroupException() { }

	public ResourceGroupException(String message, Throwable ex) { super(message, ex); }

	public ResourceGroupException(String message) { super(message); }

	public ResourceGroupException(Throwable cause) { super(cause); }

}
