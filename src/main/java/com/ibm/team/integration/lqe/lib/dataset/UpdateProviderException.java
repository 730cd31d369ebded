/*
 * Failure raised by SPARQL update execution and declared by each IUpdateProvider.runUpdate
 * overload; as a DatasetProviderException subtype it is caught by handlers of the parent.
 */
package com.ibm.team.integration.lqe.lib.dataset;

public class UpdateProviderException extends DatasetProviderException {

    /** Generated Serial Version UID */
    private static final long serialVersionUID = 1L;

    public UpdateProviderException() {
        super();
    }

    public UpdateProviderException(String message) {
        super(message);
    }

    public UpdateProviderException(Throwable cause) {
        super(cause);
    }

    public UpdateProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
