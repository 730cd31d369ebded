/*
 * Immutable record of one access check outcome. Its public final fields are read directly and
 * never change after construction.
 */
package com.ibm.team.jis.lqe.acp;

/**
 * The result of one access check against an access control policy URL: the HTTP code, whether
 * the user was authorized, how long the server said the answer holds, and when it was stored.
 */
public class AcpCacheEntry {

    public final String url;

    public final int code;

    public final boolean authorized;

    public final long expirationMS;

    public final long timestampMS;

    public AcpCacheEntry(String url, int code, boolean authorized, long expirationMS) {
        this.url = url;
        this.code = code;
        this.authorized = authorized;
        this.expirationMS = expirationMS;
        // Taken from the wall clock rather than passed in, so every entry is stamped with its
        // creation time and follows any change to the system clock.
        this.timestampMS = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "[url=" + url + ", code=" + code + ", authorized=" + authorized + ", expirationMS=" + expirationMS //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + ", timestampMS=" + timestampMS + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
