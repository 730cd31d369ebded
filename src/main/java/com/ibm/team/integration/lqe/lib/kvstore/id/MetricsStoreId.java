/*
 * Store id named "lqe.metrics", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class MetricsStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.metrics";

    MetricsStoreId() {
        super(NAME);
    }
}
