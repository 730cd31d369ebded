/*
 * Store id named "lqe.config", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class ConfigStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.config";

    ConfigStoreId() {
        super(NAME);
    }
}
