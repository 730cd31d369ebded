/*
 * Holds one shared instance of each of the ten store id classes, created when this class loads.
 * The id constructors are package-private, so code outside this package gets store ids through
 * these constants and not by constructing them.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

public class StoreIdFactory {

    public static final CacheStoreId Cache = new CacheStoreId();

    public static final ConfigStoreId Config = new ConfigStoreId();

    public static final MetricsStoreId Metrics = new MetricsStoreId();

    public static final QueueStoreId Queue = new QueueStoreId();

    public static final StateStoreId State = new StateStoreId();

    public static final StateErrorStoreId StateError = new StateErrorStoreId();

    public static final TempStoreId Temp = new TempStoreId();

    public static final UserPrefsStoreId UserPrefs = new UserPrefsStoreId();

    public static final VocabStoreId Vocab = new VocabStoreId();

    public static final AcsyncTaskStateStoreId AcSync = new AcsyncTaskStateStoreId();
}
