/*
 * Keeps pause and abort flags in atomic booleans so other threads can flip them while a worker
 * polls them through checkpoint(). Abort is one-way, since nothing here resets it, while pause and
 * resume toggle freely. checkpoint() loops, sleeping one second at a time while paused, and
 * returns once not paused or throws on abort or interrupt.
 */
package com.ibm.team.integration.lqe.lib.utils.task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ITaskController} implementation that permits explicit pause/resume/abort functionality via
 * {@link #pause()} and {@link #resume()} and {@link #abort()}.
 * 
 */
public class TaskController implements ITaskController
{
   private static final Log            log                 = LogFactory.getLog(TaskController.class);
   /**
    * Longest delay before a paused task notices resume, abort or interrupt, because the flags are
    * polled rather than signalled.
    */
   private static final long           PAUSE_SLEEP_TIME_MS = 1000L;
   protected final AtomicBoolean       _aborted;
   protected final AtomicBoolean       _paused;
   protected final AtomicBoolean       _blockedOnError;

   public TaskController(boolean initiallyPaused)
   {
      _aborted = new AtomicBoolean(false);
      _paused = new AtomicBoolean(initiallyPaused);
      _blockedOnError = new AtomicBoolean(false);
   }

   public TaskController()
   {
      this(false);
   }

   public void pause()
   {
      // compareAndSet makes a repeated pause a no-op and logs only on the real transition.
      boolean success = _paused.compareAndSet(false, true);
      if (success && log.isDebugEnabled())
      {
         log.debug("Paused");
      }
   }

   public void resume()
   {
      boolean success = _paused.compareAndSet(true, false);
      if (success && log.isDebugEnabled())
      {
         log.debug("Resumed");
      }
   }

   public void abort()
   {
      boolean success = _aborted.compareAndSet(false, true);
      if (success && log.isDebugEnabled())
      {
         log.debug("Aborted");
      }
   }

   public boolean isAborted()
   {
      return _aborted.get();
   }

   public boolean isPaused()
   {
      return _paused.get();
   }

   public void checkpoint() throws TaskAbortedException, InterruptedException
   {
      do
      {
         if (isAborted())
         {
            throw new TaskAbortedException();
         }
         else if(Thread.interrupted())
         {
            throw new InterruptedException();
         }
         else if (!isPaused())
         {
            break;
         }
         else
         {
            try
            {
               Thread.sleep(PAUSE_SLEEP_TIME_MS);
            }
            catch (InterruptedException e)
            {
               // sleep has already cleared the interrupt status when it throws, so the caller sees
               // only this exception.
               throw new InterruptedException();
            }
            if (isAborted())
            {
               throw new TaskAbortedException();
            }
            else if(Thread.interrupted())
            {
               throw new InterruptedException();
            }
         }
      }
      while (true);
   }
}
