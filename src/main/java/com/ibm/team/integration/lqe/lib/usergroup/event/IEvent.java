package com.ibm.team.integration.lqe.lib.usergroup.event;

import java.io.IOException;

/**
 * Interface for posting and receiving events.
 */
public interface IEvent {

    /**
     * Interface used for creating IEvent.Listeners.
     */
    public interface Listener {
        /**
         * Receives the event that fired, so one listener can serve several events and tell them
         * apart by getName().
         */
        public void notify(IEvent event);
    }

    /**
     * Post the event.
     * 
     * @throws IOException if the event cannot be stored
     */
    public void post() throws IOException;

    /**
     * Register a listener
     */
    public void registerListener(Listener listener);

    /**
     * Get the event name
     * 
     * @return the event name
     */
    public String getName();

}
