/*
 * Store id named "lqe.cache", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class CacheStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.cache";

    CacheStoreId() {
        super(NAME);
    }
}
