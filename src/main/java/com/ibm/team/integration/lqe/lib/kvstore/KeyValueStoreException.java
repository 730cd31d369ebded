/*
 * IOException subtype for key-value store failures; the constructor that takes only an
 * SQLException builds a localized message around the driver's text.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import com.ibm.team.integration.lqe.lib.kvstore.nls.Messages;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Exception representing a Key-Value Store related failure
 */
public class KeyValueStoreException extends IOException {

    private static final long serialVersionUID = 1L;

    public KeyValueStoreException(String message) {
        super(message);
    }

    public KeyValueStoreException(String message, SQLException e) {
        super(message, e);
    }

    
    public KeyValueStoreException(SQLException e) {
        // Formats the bundle text for key KeyValueStoreException.error with the SQLException's
        // message as argument {0}, and keeps the SQLException as the cause.
        super(MessageFormat.format(Messages.getServerString("KeyValueStoreException.error"), e.getMessage()), e); //$NON-NLS-1$
    }

}
