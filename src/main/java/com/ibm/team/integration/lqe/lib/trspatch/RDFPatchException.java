/*
 * Checked exception thrown by RDFPatchUtils when patch text cannot be tokenized, has a malformed
 * statement, or cannot be written out.
 */
package com.ibm.team.integration.lqe.lib.trspatch;

public class RDFPatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public RDFPatchException() {
        super();
    }

    public RDFPatchException(String msg, Throwable t) {
        super(msg, t);
    }

    public RDFPatchException(String msg) {
        super(msg);
    }

    public RDFPatchException(Throwable t) {
        super(t);
    }

}
