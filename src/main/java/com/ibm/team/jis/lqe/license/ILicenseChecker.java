package com.ibm.team.jis.lqe.license;

import java.io.IOException;
import java.security.Principal;

/**
 * Confirms with the licence server that a user may carry out an operation.
 */
public interface ILicenseChecker {

    /**
     * Returns normally when the operation is allowed.
     *
     * @param operation the licensed operation id, e.g. <code>com.ibm.team.jis.lifecycle.query</code>
     * @param p the user asking
     * @param acceptLang the user's Accept-Language, for the language of a refusal message
     * @throws LicenseNotGrantedException if the user holds no licence for the operation
     * @throws IOException if the licence server cannot be asked
     */
    void confirmOperationAllowed(String operation, Principal p, String acceptLang)
            throws LicenseNotGrantedException, IOException;
}
