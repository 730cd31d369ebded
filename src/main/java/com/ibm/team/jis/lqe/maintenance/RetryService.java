/*
 * Runs a Callable<Boolean> repeatedly on a fixed interval until it reports done, naming the
 * service after the task's simple class name. Each Executor created for a task controller checks
 * the controller and then calls the task. False or an ordinary exception lets the next scheduled
 * run try again. True, an abort or an interrupt ends the retries by throwing from run().
 */
package com.ibm.team.jis.lqe.maintenance;

import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class RetryService extends FixedIntervalService {

    private final Callable<Boolean> task;

    public RetryService(Callable<Boolean> task, int repeatInterval, TimeUnit timeUnit) {
        super(task.getClass().getSimpleName(), repeatInterval, timeUnit);
        this.task = task;
    }

    @Override
    @SuppressWarnings("restriction")
    protected Runnable createNewRunnable(ITaskController taskController) {
        // A new Executor is made for each controller the base service supplies, and all of them
        // share the same task instance.
        return new Executor(task, taskController);
    }

    @SuppressWarnings("restriction")
    private static final class Executor implements Runnable {
        private final Callable<Boolean> task;
        private ITaskController taskController;

        private Executor(Callable<Boolean> task, ITaskController taskController) {
            this.task = task;
            this.taskController = taskController;
        }

        @Override
        public synchronized void run() {
            boolean done = false;
            try {
                // checkpoint() throws TaskAbortedException when the controller has been stopped,
                // so an aborted service does not call the task again.
                taskController.checkpoint();
                done = task.call();
            } catch (TaskAbortedException | InterruptedException e) {
                done = true;
            } catch (Exception e) {
                // Any other failure counts as not done, so the next interval retries the task.
                done = false;
            }
            // once finished, fail the run so no further retries are scheduled
            if (done) {
                throw new RuntimeException();
            }
        }

    }
}
