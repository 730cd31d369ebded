/*
 * Store id named "lqe.state", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class StateStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.state";

    StateStoreId() {
        super(NAME);
    }
}
