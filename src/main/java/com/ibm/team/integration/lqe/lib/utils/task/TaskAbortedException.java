/*
 * Unchecked, so it can travel up through task code and callbacks that declare no exceptions; the
 * no-argument form carries the fixed message "Task aborted".
 */
package com.ibm.team.integration.lqe.lib.utils.task;

/**
 * Thrown at a checkpoint of a task whose controller was asked to abort, or whose thread was
 * interrupted.
 */
public class TaskAbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskAbortedException() {
        super("Task aborted"); //$NON-NLS-1$
    }

    public TaskAbortedException(String message) {
        super(message);
    }

    public TaskAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
}
