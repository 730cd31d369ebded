/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.ibm.team.integration.lqe.lib.trspatch;

public class InvalidPatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPatchException(final String msg) {
        super(msg);

    }
}
