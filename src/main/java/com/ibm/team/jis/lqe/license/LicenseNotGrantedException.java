/*
 * Checked exception carrying the licence server's refusal, with the usual message and cause
 * constructors and a fixed serialVersionUID.
 */
package com.ibm.team.jis.lqe.license;

/**
 * The licence server refused the operation.
 */
public class LicenseNotGrantedException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseNotGrantedException() {
        super();
    }

    public LicenseNotGrantedException(String message) {
        super(message);
    }

    public LicenseNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }
}
