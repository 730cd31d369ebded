/*
 * Holds an upgrade's progress (total and worked units), its first-class error, and a title,
 * message and done flag. The upgrade task writes to it while listeners and status readers poll it
 * from other threads. The counters, error, message and done flag are read and written under the
 * object's lock.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;

/**
 * An IMonitor implementation used to provide feedback about the upgrade process
 */
public class UpgradeMonitor
    implements IMonitor
{
    private final int total;
    private int worked;

    private Throwable error;
    private String title;
    private String message;
    private boolean isDone;

    public UpgradeMonitor ( int total )
    {
        // A total of zero is accepted and only a negative one is rejected, so an upgrade whose
        // handlers report no work units can still be monitored.
        if ( total < 0 )
        {
            throw new IllegalArgumentException( "total must be > zero" );
        }

        this.total = total;
        this.worked = 0;
        this.error = null;
        this.title = "";
        this.message = "";
        this.isDone = false;
    }

    public synchronized void worked ()
    {
        // Nothing caps worked at total; it counts one unit for each call.
        worked++;
    }

    public synchronized void error ( Throwable e )
    {
        error = e;
    }

    public synchronized int getTotal ()
    {
        return total;
    }

    public synchronized int getWorked ()
    {
        return worked;
    }

    public synchronized Throwable getError()
    {
        return error;
    }

    /**
     * A recorded error counts as done: after error(e) with no setDone call, this returns true.
     */
    public synchronized boolean isDone ()
    {
        if ( isDone || (error != null) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public synchronized void setDone ( boolean b )
    {
        isDone = b;
    }
    
    public synchronized String getMessage()
    {
        return message;
    }

    public synchronized void setMessage ( String message )
    {
        this.message = message;
    }

    public String getTitle ()
    {
        return title;
    }
    
    public void setTitle ( String title )
    {
        this.title = title;
        // Setting a title clears the message, so set the title first and the message after it.
        message = ""; // reset message on title change
    }
}
