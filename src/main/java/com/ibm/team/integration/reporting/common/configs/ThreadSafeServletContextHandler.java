package com.ibm.team.integration.reporting.common.configs;

import javax.servlet.ServletContext;

/**
 * Provides access to the servlet context in a thread-safe manner.
 */
public class ThreadSafeServletContextHandler {

    /**
     * Get an attribute from the servlet context in a thread-safe way.
     * @param context the servlet context.
     * @param attributeName the attribute name
     * @return the attribute object, or null if there's no matching attribute in the servlet context.
     */
    public static Object getAttribute(ServletContext context, String attributeName) {
        // All three methods lock the context object itself, so they serialize with each other.
        // They do not serialize with attribute access that bypasses this class.
        synchronized (context) {
            return context.getAttribute(attributeName);
        }
    }
    
    /**
     * Set an attribute in the servlet context in a thread-safe way.
     * @param context the servlet context.
     * @param attributeName the name of the attribute to set.
     * @param attribute the attribute object to store.
     */
    public static void setAttribute(ServletContext context, String attributeName, Object attribute) {
        synchronized (context) {
            // Uses the same monitor as getAttribute, so a reader never runs concurrently with a
            // write done through this class.
            context.setAttribute(attributeName, attribute);
        }
    }
    
    /**
     * Removes an attribute from the servlet context in a thread-safe way.
     * @param context the servlet context.
     * @param attributeName the name of the attribute to remove.
     */
    public static void removeAttribute(ServletContext context, String attributeName) {
        synchronized (context) {
            context.removeAttribute(attributeName);
        }
    }
}
