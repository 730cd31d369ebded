package com.ibm.team.jis.lqe.maintenance;

/**
 * This class signals that an error should not cause the system to stop, but the task should be retried at another point
 * in time.
 *
 */
public class RetryException extends Exception {

    /**
     * This is a generated serialization ID. Please regenerate if changing the class in a serialization incompatible way.
     */
    private static final long serialVersionUID = -6929036447782623281L;

    /**
     * Carries no message or cause. Callers only use it as a signal to return false and try again
     * later.
     */
    public RetryException() {
    }

}
