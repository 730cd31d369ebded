/*
 * Store id named "lqe.async", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class AcsyncTaskStateStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.async";

    AcsyncTaskStateStoreId() {
        super(NAME);
    }
}
