package com.ibm.team.integration.lqe.lib.kvstore;

/**
 * Each type of instance of an Key-Value Store will have its own ID.
 *
 */
public interface IKeyValueStoreId {

    /**
     * Get the store name.
     * 
     * @return
     */
    String getName();

}
