/*
 * Store id named "lqe.queue", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class QueueStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.queue";

    QueueStoreId() {
        super(NAME);
    }
}
