/*
 * Store id named "lqe.state.error", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class StateErrorStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.state.error";

    StateErrorStoreId() {
        super(NAME);
    }
}
