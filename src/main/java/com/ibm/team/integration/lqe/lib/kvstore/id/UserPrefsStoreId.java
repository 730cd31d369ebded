/*
 * Store id named "lqe.userprefs", passed to the AbstractStoreId constructor.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class UserPrefsStoreId extends AbstractStoreId {

    private static final String NAME = "lqe.userprefs";

    UserPrefsStoreId() {
        super(NAME);
    }
}
