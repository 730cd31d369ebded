/*
 * Checked exception carrying only a message and no cause, which callers must catch or declare.
 */
package com.ibm.team.jis.lqe.acp;

/**
 * An access control policy answered with a content type other than the one expected (error id
 * 5017).
 */
public class InvalidAcpContentType extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidAcpContentType(String message) {
        super(message);
    }
}
