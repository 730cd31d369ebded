/*
 * Sends console-style calls to a log4j logger: debug and log both log at debug level, error and
 * warn use their own levels, and group and groupEnd do nothing.
 */
package com.ibm.team.integration.reporting.ui.image;

import com.ibm.team.jfs.app.util.nls.NLS;

import org.apache.log4j.Logger;

public class ConsoleWrapper {
    private final static Logger LOG = Logger.getLogger(ConsoleWrapper.class.getName()); //$NON-NLS-1$
    
    public void debug(String message)
    {
         LOG.debug(message);
    }
    
    public void log(String message)
    {
         LOG.debug(message);
    }

    /**
     * Calls obj.toString(), so a null argument throws NullPointerException.
     */
    public void error(Object obj)
    {
         LOG.error(obj.toString());
    }
    
    public void error(String message, Object obj)
    {
    	 LOG.error(NLS.bind(message, obj));
    }

    public void warn(String message)
    {
    	 LOG.warn(message);
    }
    
    public void group(String message)
    {
        // Grouping is not supported; nothing is logged
    }

    public void groupEnd()
    { 
    }
}
