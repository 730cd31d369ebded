package com.ibm.team.integration.lqe.lib.kvstore.reader;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;

/**
 * Told by an {@link IKVStoreReader} about changes to the keys it was registered for.
 */
public interface IKVStoreChangeListener {

    /**
     * A key that the reader had not seen before.
     */
    void added(KeyValuePair added);

    /**
     * A key whose value, version or timestamp changed.
     */
    void updated(KeyValuePair updated);

    /**
     * A key that is no longer in the store.
     */
    void removed(String keyRemoved);
}
