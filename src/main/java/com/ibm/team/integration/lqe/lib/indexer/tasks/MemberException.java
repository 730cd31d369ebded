/*
 * Checked exception with an optional cause and no state beyond what Exception provides.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

/**
 * MemberException
 */
public class MemberException extends Exception {

    private static final long serialVersionUID = -6998572235632377515L;

    public MemberException() {
        super();
    }

    public MemberException(Throwable th) {
        super(th);
    }
}
