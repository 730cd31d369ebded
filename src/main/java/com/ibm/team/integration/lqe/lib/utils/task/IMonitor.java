package com.ibm.team.integration.lqe.lib.utils.task;

/**
 * A monitor for reporting task progress information.  
 */
public interface IMonitor
{
    /**
     * Get the total number of units of work for the task.
     * @return The total units for the task.
     */
    public int getTotal();

    /**
     * Get the number of units of work completed by the task.
     * @return The number of units that have been completed.
     */
    public int getWorked();

    /**
     * Get the error, if any, that is associated with the task.
     * @return The task error, or {@code null}.
     */
	public Throwable getError();

	/**
	 * Determine whether the task is completed.
	 * @return {@code true} if the task is complete; {@code false}
	 *   otherwise.
	 */
	public boolean isDone();
	
	/**
	 * Sets the state reported by isDone().
	 */
	public void setDone(boolean done);
	
    /**
     * Increment the work done by one.
     */
	public void worked();

	/**
	 * Encounter an error in the task that monitor is tracking
	 * @param error the error to report
     */
	public void error( Throwable error );
	
	/**
	 * Get the title of the task
	 * @return The title of the task.
	 */
	public String getTitle();
	
	/**
	 * Set the title of the task.
	 * @param title The title of the task.
	 */
	public void setTitle(String title);
	
	/**
	 * Get the current status message of the task, kept apart from its title.
	 */
	public String getMessage();
	
	/**
	 * Set the message returned by getMessage().
	 */
	public void setMessage(String message);
}
