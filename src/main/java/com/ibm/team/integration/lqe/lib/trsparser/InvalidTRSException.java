/*
 * A checked exception, so callers must handle a malformed tracked resource set; it carries only a
 * message and an optional cause.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * A tracked resource set, or one of its base pages, change log segments or change events, does
 * not have the form the TRS specification requires.
 */
public class InvalidTRSException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTRSException(String message) {
        super(message);
    }

    public InvalidTRSException(String message, Throwable cause) {
        super(message, cause);
    }
}
