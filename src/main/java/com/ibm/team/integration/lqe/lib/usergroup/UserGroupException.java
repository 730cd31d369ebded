/*
 * A checked exception family for user group operations, where each nested subclass marks one kind
 * of failure, such as LDAP, storage, invalid input or a missing resource, so callers can catch by
 * kind. An exception carries an optional message key with arguments and an optional cause. Message
 * text is computed on demand from the key, falling back to the cause's localized message when no
 * key is set, and getMessage returns that same text.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import java.util.Locale;

import javax.naming.NamingException;

public class UserGroupException extends Exception {

    private static final long serialVersionUID = 1L;

    public static class UserGroupLdapException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupLdapException(final MsgKey msgKey, final Object... args) {
            super(msgKey, args);
        }

        /**
         * Only this LDAP subclass narrows the cause type to NamingException.
         */
        public UserGroupLdapException(final NamingException cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }

    }

    public static class UserGroupDataIntegrityException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupDataIntegrityException(final MsgKey msgKey, final Object... args) {
            super(msgKey, args);
        }

        public UserGroupDataIntegrityException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }
    }

    public static class UserGroupForbiddenException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupForbiddenException(final MsgKey msgKey, final Object... args) {
            super(msgKey, args);
        }

        public UserGroupForbiddenException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }
    }

    public static class UserGroupInvalidInputException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupInvalidInputException(final MsgKey msgKey, final Object... args) {
            super(msgKey, args);
        }

        public UserGroupInvalidInputException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }

    }

    /**
     * Has no key-only constructor, so it is always built with a cause argument, though that
     * argument may still be null.
     */
    public static class UserGroupDuplicateKeyException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupDuplicateKeyException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }

    }

    public static class UserGroupStorageException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupStorageException(final MsgKey msgKey, final Object... msgArgs) {
            super(msgKey, msgArgs);
        }
        public UserGroupStorageException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }

    }
    public static class UserGroupResourceNotFoundException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupResourceNotFoundException(final MsgKey msgKey, final Object... msgArgs) {
            super(msgKey, msgArgs);
        }
        public UserGroupResourceNotFoundException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
            super(cause, msgKey, msgArgs);
        }

    }

    /**
     * Has no cause-taking constructor, so it is only raised with a message key.
     */
    public static class UserGroupStaleDataException extends UserGroupException {
        private static final long serialVersionUID = 1L;

        public UserGroupStaleDataException(final MsgKey msgKey, final Object... msgArgs) {
            super(msgKey, msgArgs);
        }
    }

    /**
     * Null when the exception is built without a key, in which case the message methods defer to
     * the cause.
     */
    private final Messages.MsgKey msgKey;
    private final Object[] msgArgs;

    /**
     * Resolves to the (Throwable) constructor with a null cause, so both key and cause are null
     * and every message method returns null.
     */
    public UserGroupException() {
        this(null);
    }

    /**
     * Chains to the three-argument constructor with a null key and an empty argument array.
     */
    public UserGroupException(final Throwable cause) {
        this(cause, null);
    }

    public UserGroupException(final MsgKey msgKey, final Object... msgArgs) {
        this(null, msgKey, msgArgs);
    }

    public UserGroupException(final Throwable cause, final MsgKey msgKey, final Object... msgArgs) {
        super(cause);
        this.msgKey = msgKey;
        this.msgArgs = msgArgs;
    }

    /**
     * Uses the key's client string for the given locale. With no key, it returns the cause's
     * localized message, ignoring the locale, or null when there is no cause.
     */
    public String getLocalizedMessage(final Locale l) {
        if (msgKey == null) {
            return (getCause() == null) ? null : getCause().getLocalizedMessage();
        }
        return msgKey.getClientString(l, msgArgs);
    }

    /**
     * Formats the key without a locale, unlike the overload above. For example, new
     * UserGroupException(someCause) returns someCause.getLocalizedMessage().
     */
    @Override
    public String getLocalizedMessage() {
        if (msgKey == null) {
            return (getCause() == null) ? null : getCause().getLocalizedMessage();
        }
        return msgKey.format(msgArgs);
    }

    /**
     * Delegates so that getMessage and printed stack traces show the key-derived text rather than
     * the cause's toString, which Throwable(cause) would otherwise supply.
     */
    @Override
    public String getMessage()
    {
        return getLocalizedMessage();
    }

}
