/*
 * Store id named "lqe.config.vocab", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class VocabStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.config.vocab";

    VocabStoreId() {
        super(NAME);
    }
}
