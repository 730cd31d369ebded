package com.ibm.team.integration.lqe.lib.utils.thread;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadUtil
{

   static final Log _logger = LogFactory.getLog(ThreadUtil.class);

   /**
    * Core size is maxThreads and core threads may time out, so all threads exit after 4 idle
    * minutes. A ScheduledThreadPoolExecutor never grows past its core size.
    */
   public static ScheduledThreadPoolExecutor createScheduledThreadPoolExecutor(String prefix, int maxThreads)
   {
      ScheduledThreadPoolExecutor service = new ScheduledThreadPoolExecutor(maxThreads, new LQEThreadFactory(prefix));
      service.setKeepAliveTime(4, TimeUnit.MINUTES);
      service.allowCoreThreadTimeOut(true);
      return service;
   }

   /**
    * Create a core timeout thread pool with the max threads.
    * 
    * @param prefix
    * @param maxThreads
    * @param isDynamicThreadCount if the count of threads in the pool should be dynamically set
    * @return
    */
   public static ThreadPoolExecutor createThreadPoolExecutor(String prefix, int maxThreads, boolean isDynamicThreadCount)
   {
      // The dynamic pool starts at maxThreads with a tuning limit of 16; updatePoolSize ignores
      // any size above 16. With the unbounded queue the plain pool never runs more than maxThreads
      // threads. allowCoreThreadTimeOut lets every thread exit after 4 idle minutes.
      ThreadPoolExecutor executor = isDynamicThreadCount ?
           new DynamicThreadPoolExecutor(maxThreads, 16, 4, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new LQEThreadFactory(prefix)) :
           new ThreadPoolExecutor(maxThreads, maxThreads, 4, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new LQEThreadFactory(prefix));
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }
   
   /**
    * Create a core timeout thread pool with the max threads.
    * 
    * @param prefix
    * @param maxThreads
    * @param isDynamicThreadCount if the count of threads in the pool should be dynamically set
    * @param workQueue the queue for thread pool
    * @return
    */
   public static ThreadPoolExecutor createThreadPoolExecutor(String prefix, int maxThreads, boolean isDynamicThreadCount, BlockingQueue<Runnable> workQueue)
   {
      // With a bounded workQueue, a full queue causes rejection, since the maximum pool size
      // equals the core size.
      ThreadPoolExecutor executor = isDynamicThreadCount ?
           new DynamicThreadPoolExecutor(maxThreads, 16, 4, TimeUnit.MINUTES, workQueue, new LQEThreadFactory(prefix)) :
           new ThreadPoolExecutor(maxThreads, maxThreads, 4, TimeUnit.MINUTES, workQueue, new LQEThreadFactory(prefix));
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }
   
   /**
    * Create a core timeout thread pool with the max threads, using
    * LQEThreadPoolExecutor when the thread count is not dynamic.
    * 
    * @param prefix
    * @param maxThreads
    * @param isDynamicThreadCount if the count of threads in the pool should be dynamically set
    * @param workQueue the queue for thread pool
    * @return
    */
   public static ThreadPoolExecutor createLQEThreadPoolExecutor(String prefix, int maxThreads, boolean isDynamicThreadCount, BlockingQueue<Runnable> workQueue)
   {
      // Same sizing and idle timeout as createThreadPoolExecutor with a caller queue.
      ThreadPoolExecutor executor = isDynamicThreadCount ?
           new DynamicThreadPoolExecutor(maxThreads, 16, 4, TimeUnit.MINUTES, workQueue, new LQEThreadFactory(prefix)) :
           new LQEThreadPoolExecutor(maxThreads, maxThreads, 4, TimeUnit.MINUTES, workQueue, new LQEThreadFactory(prefix));
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }


   /**
    * Wait to shutdown a executor within a scheduled amount of time.
    * 
    * @param executor ThreadPoolExecutor to shutdown.
    * @param checkIntervalSecond The seconds to wait for each check.
    * @param totalWaitTimeSecond Total time waiting in seconds before give up the waiting for
    *           shutting down executors
    * @param executorName Name of the executor. Use this for logging only.
    * 
    * @return true if the executor is terminated; false otherwise.
    * @throws InterruptedException
    */
   public static boolean shutdownExecutor(ThreadPoolExecutor executor,
                                          long checkIntervalSecond,
                                          long totalWaitTimeSecond,
                                          String executorName)
      throws InterruptedException
   {
      // Only shutdown() is called, so queued and running tasks still complete, and on a false
      // return the executor keeps running them. wasteTime counts requested waits, not elapsed
      // time, and can pass the limit by one interval. E.g. interval 5 and total 12 wait three
      // times, 15 seconds in all, before giving up. With checkIntervalSecond 0, wasteTime never
      // grows and the loop runs until termination.
      final long wait = checkIntervalSecond;

      if (executor == null)
      {
         throw new IllegalArgumentException("Executor must not be null");
      }

      // return if already terminated.
      if (executor.isTerminated())
      {
         return true;
      }

      long wasteTime = 0L;
      _logger.debug("Shutting down executor: " + executorName);

      executor.shutdown();

      while (!executor.isTerminated())
      {
         if (wasteTime >= totalWaitTimeSecond)
         {
            _logger.error(MessageFormat.format(Messages.getServerString("ThreadUtil.shutdownExecutor"), executorName,
                                               Long.valueOf(wasteTime)));
            return false;
         }

         wasteTime += wait;

         if (!executor.awaitTermination(wait, TimeUnit.SECONDS))
         {
            _logger.debug("Awaiting shutdown for executor [" + executorName + "]. Waited " + wasteTime
                  + " seconds so far. Current active task count is: " + executor.getActiveCount());
         }
      }

      _logger.debug("Executor [" + executorName + "] is shutdown successfully");
      return true;
   }

   /**
    * Shutdown the scheduling task.
    */
   public static void shutdownScheduledTask(ScheduledFuture<?> future,
                                            ITaskController controller)
   {
      // abort() comes first so a running task stops at its next checkpoint(); cancel(false) never
      // interrupts the task. get() has no timeout, so this call can block until the task ends.
      // Every exception from it, InterruptedException included, is swallowed.
      if (future != null && !future.isDone())
      {
         // abort the task through its controller
         if (controller != null && !controller.isAborted())
         {
            controller.abort();
         }

         // if the future is scheduled and not yet running, it can be cancelled here.
         if (!future.cancel(false))
         {
            // otherwise wait for it to finish; any exception means it is done or cancelled.
            try
            {
               future.get();
            }
            catch (Exception e)
            {
               // okay, future has done or cancelled
            }
         }
      }
   }


   /**
    * Run the {@code callable} task with the {@code timeout} time period, and return the result. If
    * the task will not complete within the time period, an {@link TimeoutException} will be thrown.
    * 
    * <p>
    * If the task is an {@link Runnable} instead of a {@link Callable}, you can also
    * {@link #runWithTimeout(String, Runnable, int, TimeUnit)}.
    * </p>
    * 
    * @param name the task name, will be used to construct the thread name. It can be
    *           <code>null</code>, then it has empty prefix.
    * @param callable task to execute.
    * @param timeout the timeout wait time.
    * @param timeUnit the timeout units, including nanosecond, microsecond, millisecond, second,
    *           minute, hour and day.
    * @return the task result.
    * @throws InterruptedException if the current thread was interrupted while waiting
    * @throws ExecutionException if an exception occurs during the task.
    * @throws TimeoutException if the task will not complete within the time.
    */
   public static final <T> T runWithTimeout(String name, Callable<T> callable, int timeout, TimeUnit timeUnit)
      throws InterruptedException, ExecutionException, TimeoutException
   {
      if (name == null)
      {
         name = "";
      }
      if (callable == null)
      {
         throw new IllegalArgumentException("callable can not be null");
      }
      if (timeout <= 0)
      {
         throw new IllegalArgumentException("timeout must be greater than zero");
      }
      if (timeUnit == null)
      {
         throw new IllegalArgumentException("timeUnit must not be null");
      }

      // let the executor shutdown itself.
      ExecutorService executor = createThreadPoolExecutor(name, 1, false);
      Future<T> future = executor.submit(callable);
      // Each call gets a new single-thread pool. shutdown() right after submit still runs the
      // submitted task and lets the thread end afterwards.
      executor.shutdown();

      try
      {
         // Only a timeout cancels the task, with interruption; if the caller is interrupted while
         // waiting, the task keeps running. An exception from the task comes back wrapped in
         // ExecutionException.
         return future.get(timeout, timeUnit);
      }
      catch (TimeoutException e)
      {
         // canceling the future, so executor can shutdown.
         future.cancel(true);
         throw e;
      }
   }

   /**
    * Run the {@code runnable} task with the {@code timeout} time period. If
    * the task will not complete within the time period, an {@link TimeoutException} will be thrown.
    * 
    * <p>
    * If the task is an {@link Callable} with return values, you can instead using
    * {@link #runWithTimeout(String, Callable, int, TimeUnit)}.
    * </p>
    * 
    * @param name the task name, will be used to construct the thread name. It can be
    *           <code>null</code>, then it has empty prefix.
    * @param runnable task to execute.
    * @param timeout the timeout wait time.
    * @param timeUnit the timeout units, including nanosecond, microsecond, millisecond, second,
    *           minute, hour and day.
    * @throws InterruptedException if the current thread was interrupted while waiting
    * @throws ExecutionException if an exception occurs during the task.
    * @throws TimeoutException if the task will not complete within the time.
    */
   public static final void runWithTimeout(String name, Runnable runnable, int timeout, TimeUnit timeUnit)
      throws InterruptedException, ExecutionException, TimeoutException
   {
      // Executors.callable rejects a null runnable with NullPointerException, before the
      // IllegalArgumentException checks are reached.
      runWithTimeout(name, Executors.callable(runnable), timeout, timeUnit);
   }

}
