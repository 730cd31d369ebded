package com.ibm.team.integration.lqe.lib.health;

// Health metric events.

public enum HealthMetricType {
    pgsMaintenance(false),
    backup(false),
    compaction(false),
    restore(false),
    changelog(false),
    remove(false),
    clean(false),
    initialindex(false),
    reindex(false),
    validation(false),
    retrytask(false),

    query(false),
    querytotal(false),
    runningquery(false),
    graphupdates(false),

    diagnostic(false),
    suspension(false),
    sysinfo(true), //not to be aggregated
    memusage(true), //not to be aggregated
    datasetstats(false),
    pgsstats(false),
    aclFetcherStatus(true), //not to be aggregated
    ldapGroupSynch(true), //not to be aggregated
    loadEvt(false),
    diskEvt(false),
    rogueEvt(false),
    queryLoad(false),
    queryEvt(false),
    load(false),
    indexer(false),
    history(false),
    pgsHistory(false),
    clock(true),
    clockEvt(false),
    /**
     * When adding a constant, the flag chooses between overwriting the stored metric (true) and
     * aggregating into it (false).
     */
    accessContextEvt(true)
    ;

    /**
     * Used to indicate that a health metric <b>should not be</b> aggregated (overwrite the pre-existing metric).
     *
     * @param isSingleton true if the health metric should <b>not be</b> aggregated.
     */
    HealthMetricType(boolean isSingleton) {
        this.singleton = isSingleton;
    }

    /**
     * True when a new metric of this type replaces the stored one instead of being aggregated.
     */
    private final boolean singleton;
    
    /**
     * Return true if the health metric should <b>not be</b> aggregated (overwrite of the pre-existing metric).
     *
     * @return
     */
    public boolean isSingleton(){
      return singleton;
    }
    
    /**
     * Pattern for a SQL LIKE match on keys that start with the type name and a semicolon, e.g.
     * backup gives "backup;%".
     */
    public String getKeyLikeSqlPattern() {
      return name() + ";%"; //$NON-NLS-1$
    }
}
