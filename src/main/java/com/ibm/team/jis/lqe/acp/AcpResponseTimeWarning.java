/*
 * Checked exception carrying only a message and no cause, so callers must catch or declare it.
 */
package com.ibm.team.jis.lqe.acp;

/**
 * An access control policy took longer to answer than the configured threshold (error id 5018).
 */
public class AcpResponseTimeWarning extends Exception {

    private static final long serialVersionUID = 1L;

    public AcpResponseTimeWarning(String message) {
        super(message);
    }
}
