package com.ibm.team.integration.lqe.lib.utils.task;

/**
 * Defines the ways to control an asynchronous task.
 */
public interface ITaskController
{

   /**
    * Query whether this task controller is paused
    * 
    * @return true if paused; otherwise false.
    */
   public boolean isPaused();

   /**
    * Pause the task.
    */
   public void pause();

   /**
    * Resume the task
    */
   public void resume();

   /**
    * Query whether this task controller is aborted
    * 
    * @return true if aborted; otherwise false.
    */
   public boolean isAborted();

   /**
    * Cancel/Abort the task.
    */
   public void abort();

   /**
     * Hitting this checkpoint during execution of the task will permit the controller to pause the task. The
     * behavior of the call to this checkpoint depends on the state of the controller:
     * <ul>
     * <li>if {@link #abort()} has been called, then an {@link TaskAbortedException} will be thrown;</li>
     * <li>else if {@link #pause()} has been called, then the task will block in this checkpoint until
     * either {@link #resume()} or {@link #abort()} is called;</li>
     * <li>else this call will return immediately</li>
     * </ul>
    *
    * @throws TaskAbortedException if the task has been aborted for any reason.
    * @throws InterruptedException if the Thread is interrupted
    */
   public void checkpoint() throws TaskAbortedException, InterruptedException;
}
