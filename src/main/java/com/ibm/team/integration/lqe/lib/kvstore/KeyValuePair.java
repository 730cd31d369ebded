/*
 * Plain value holder returned by store reads and handed to listeners.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import java.sql.Timestamp;

/**
 * One row of a key-value store: the key, its version, the stored bytes and the time of the last
 * change. The fields are public and final, as callers read them directly.
 */
public class KeyValuePair {

    public final String key;

    public final long version;

    /**
     * The array is kept as passed, not copied, so changes made through any other reference show
     * through this pair.
     */
    public final byte[] value;

    public final Timestamp timestamp;

    public KeyValuePair(final String key, final long version, final byte[] value, final Timestamp timestamp) {
        this.key = key;
        this.version = version;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Leaves out the value bytes, so logging a pair never prints the stored content.
        return "KeyValuePair [key=" + key + ", version=" + version + ", timestamp=" + timestamp + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
