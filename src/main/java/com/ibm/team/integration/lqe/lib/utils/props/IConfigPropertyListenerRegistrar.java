package com.ibm.team.integration.lqe.lib.utils.props;

/**
 * A service interface for registering config property listeners.
 */
public interface IConfigPropertyListenerRegistrar {

    /**
     * Registers a config property listener.
     * 
     * @param listener  the listener to register
     */
    void registerPropertyListener(IConfigPropertyListener listener);
    
    /**
     * Unregisters a config property listener.
     * 
     * @param listener  the listener to unregister
     */
    void unregisterPropertyListener(IConfigPropertyListener listener);
    
}
