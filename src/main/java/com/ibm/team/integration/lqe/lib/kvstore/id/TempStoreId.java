/*
 * Store id named "lqe.temp", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class TempStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.temp";

    TempStoreId() {
        super(NAME);
    }
}
