package com.ibm.team.integration.lqe.lib.resourcegroups;

/**
 * 
 * This exception is thrown on errors returned by the Resource Group Provider implementation. 
 *
 */
public class ResourceGroupProviderException extends ResourceGroupException { 
    private static final long serialVersionUID = 1L;

    /**
     * Subclass of ResourceGroupException, so handlers of the base type also receive provider
     * failures.
     */
    public ResourceGroupProviderException() { }

    public ResourceGroupProviderException(String message, Throwable ex) { super(message, ex); }

    public ResourceGroupProviderException(String message) { super(message); }

    public ResourceGroupProviderException(Throwable cause) { super(cause); }

}
