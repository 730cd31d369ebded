/*
 * Checked exception for running out of disk space; all four constructors pass message and cause
 * straight to Exception, so callers must catch or declare it.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

public class OutOfDiskSpaceException extends Exception {

    private static final long serialVersionUID = 8978968720562772170L;

    public OutOfDiskSpaceException() {
        super();
    }

    public OutOfDiskSpaceException(String message, Throwable t) {
        super(message, t);
    }

    public OutOfDiskSpaceException(String msg) {
        super(msg);
    }

    public OutOfDiskSpaceException(Throwable t) {
        super(t);
    }
}
