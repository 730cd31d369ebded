package com.ibm.team.integration.reporting.common.auth;

/**
 * Base class that handle common steps for user authentication job
 * 
 * It provides an abstract method that needs to be implemented by any
 * specific authenticator implementation
 * 
 *
 */
public abstract class BaseAuthenticator implements IAuthenticator {

    /**
     * Fixed at construction; subclasses read configuration only through getAuthInfoProvider.
     */
    private IAuthInfoProvider authProvider;

    /**
     * Constructor
     * 
     * @param authProvider IAuthInfoProvider instance to get the additional information that will be use during the authentication process
     */
    public BaseAuthenticator(IAuthInfoProvider authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * Returns the provider exactly as passed in, without validation.
     */
    protected IAuthInfoProvider getAuthInfoProvider() {
        return this.authProvider;
    }
}
