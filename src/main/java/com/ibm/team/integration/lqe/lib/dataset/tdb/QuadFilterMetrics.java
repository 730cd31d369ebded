/*
 * Holds counters, timing statistics and id sets that quad filtering fills in: quad totals by
 * outcome, acp lookups with separate L1 and L2 cache hit and miss counts, fetch timings and
 * errors, and RG id sets. The class has no methods, so every field is read and written directly.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.utils.RunningStat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counters and statistics collected by quad filtering.
 */
public class QuadFilterMetrics {

    /**
     * Running Statistics gathering for filter execution times.
     */
    public final RunningStat filterStats = new RunningStat();

    /**
     * Counts results from quad based filtering.
     */
    public long quadsTotal = 0;

    public long quadsIgnored = 0;

    public long quadsHidden = 0;

    public long quadsPublic = 0;

    public long quadsAccepted = 0;

    public long quadsRejected = 0;

    /**
     * False until filtering turns acp checks on; the acp counters below are only meaningful when
     * this is true.
     */
    public boolean acpFilterEnabled = false;

    public long acpCount = 0;

    public long acpL1CacheHits = 0;

    public long acpL1CacheMisses = 0;

    public long acpL2CacheHits = 0;

    public long acpL2CacheMisses = 0;

    /**
     * Fetch Statistics gathering for ACP execution times.
     */
    public final RunningStat acpFetchStats = new RunningStat();

    public long acpFetchErrors = 0;

    /**
     * A Set, so an acp reported with an invalid content type many times is listed once.
     */
    public final Set<String> invalidContentTypeACPs = new HashSet<String>();

    /**
     * One AcpFetchMetrics per String key, so later fetches under the same key update one entry
     * rather than adding another.
     */
    public final Map<String, AcpFetchMetrics> acpFetchMetrics = new HashMap<String, AcpFetchMetrics>();

    public boolean rgFilterEnabled = false;

    /**
     * The four RG id sets record each id once however often it is seen, so their sizes count
     * distinct ids, not events.
     */
    public Set<String> permittedRGIds = new HashSet<String>();

    public Set<String> attemptedRGIds = new HashSet<String>();

    public Set<String> utilizedRGIds = new HashSet<String>();

    public Set<String> rejectedRGIds = new HashSet<String>();

}
