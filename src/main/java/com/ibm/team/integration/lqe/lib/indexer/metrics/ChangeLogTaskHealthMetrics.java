/*
 * Holds the health metrics of one change-log task run as a JSON object, with a status, start and
 * end times, counts of fetched, patched, deleted, skipped, ignored, rejected, recovered and failed
 * entries, and min/avg/max/std-dev fetch timings. A record is built either from positional values
 * or by copying an existing JSONObject; the copy tolerates older records that lack newer keys and
 * maps the legacy currentPage key onto trsFetchCount. Every getter reads back from that same JSON
 * object, so the keys written by the constructors must match the keys the getters read.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * All state lives in the json object inherited from JSONMetric; this class adds no fields of its
 * own beyond the key constants.
 */
public class ChangeLogTaskHealthMetrics extends JSONMetric {

	/**
	 * These strings are the stored JSON keys used by both constructors and by every getter, so
	 * renaming one changes the key on disk and stops older records from being read back under it.
	 */
	public static final String STATUS = "status";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String FETCH_COUNT = "fetchCount";
	public static final String FETCH_TIME_MIN = "fetchTimeMin";
	public static final String FETCH_TIME_AVG = "fetchTimeAvg";
	public static final String FETCH_TIME_MAX = "fetchTimeMax";
	public static final String FETCH_TIME_STD_DEV = "fetchTimeStdDev";
	public static final String PATCH_COUNT = "patchCount";
	public static final String DELETE_COUNT = "deleteCount";
	/**
	 * The count and total keys are separate values; the copy constructor copies skippedCount
	 * unconditionally but copies skippedTotal only when present.
	 */
	public static final String SKIPPED_COUNT = "skippedCount";
	public static final String SKIPPED_TOTAL = "skippedTotal";
	public static final String IGNORED_COUNT = "ignoredCount";
	/**
	 * The rejected keys hold the values passed in as failedPatchCount and failedPatchTotal, and
	 * getFailedPatchCount and getFailedPatchTotal read them back; there is no failedPatch key in
	 * the JSON.
	 */
	public static final String REJECTED_COUNT = "rejectedCount";
	public static final String REJECTED_TOTAL = "rejectedTotal";
	public static final String RECOVERED_COUNT = "recoveredCount";
	public static final String ERROR_COUNT = "errorCount";
	public static final String COMMITTED = "committed";
	public static final String ERROR_INFO = "errorInfo";
	public static final String TOTAL_ENTRIES = "totalEntries";
	/**
	 * The copy constructor copies these TRS timing keys only when they are present, and their
	 * getters return 0 when a key is absent.
	 */
	public static final String TRS_FETCH_COUNT = "trsFetchCount";
	public static final String TRS_FETCH_TIME_MIN = "trsFetchTimeMin";
	public static final String TRS_FETCH_TIME_AVG = "trsFetchTimeAvg";
	public static final String TRS_FETCH_TIME_MAX = "trsFetchTimeMax";
	public static final String TRS_FETCH_TIME_STD_DEV = "trsFetchTimeStdDev";

	/** @deprecated Use 'trsFetchCount' instead */
	@Deprecated
	public static final String PAGE = "currentPage";

	/**
	 * constructor
	 * 
	 * @param status
	 *            status
	 * @param startTime
	 *            startTime
	 * @param endTime
	 *            endTime
	 * @param fetchCount
	 *            fetchCount
	 * @param fetchTimeMin
	 *            fetchTimeMin
	 * @param fetchTimeAvg
	 *            fetchTimeAvg
	 * @param fetchTimeMax
	 *            fetchTimeMax
	 * @param fetchTimeStdDev
	 *            fetchTimeStdDev
	 * @param patchCount
	 *            patchCount
	 * @param deleteCount
	 *            deleteCount
	 * @param skippedCount
	 *            skippedCount
	 * @param ignoredCount
	 *            ignoredCount
	 * @param errorCount
	 *            errorCount
	 * @param committed
	 *            committed
	 * @param errorInfo
	 *            errorInfo
	 * @param totalEntries
	 *            totalEntries
	 * @param skippedTotal
	 *            skippedTotal
	 * @param failedPatchTotal
	 *            failedPatchTotal
	 * @param trsFetchCount
	 *            trsFetchCount
	 * @param trsFetchTimeMin
	 *            trsFetchTimeMin
	 * @param trsFetchTimeAvg
	 *            trsFetchTimeAvg
	 * @param trsFetchTimeMax
	 *            trsFetchTimeMax
	 * @param trsFetchTimeStdDev
	 *            trsFetchTimeStdDev
	 * @param failedPatchCount
	 *            failedPatchCount
	 * @param recoveredCount
	 *            recoveredCount
	 */
    @ConstructorProperties({STATUS, START_TIME, END_TIME,
                            FETCH_COUNT, FETCH_TIME_MIN, FETCH_TIME_AVG, FETCH_TIME_MAX, FETCH_TIME_STD_DEV,
                            PATCH_COUNT, DELETE_COUNT, SKIPPED_COUNT, IGNORED_COUNT,
                            ERROR_COUNT, COMMITTED, ERROR_INFO, TOTAL_ENTRIES,
                            SKIPPED_TOTAL, "failedPatchTotal", TRS_FETCH_COUNT, TRS_FETCH_TIME_MIN, TRS_FETCH_TIME_AVG, TRS_FETCH_TIME_MAX, TRS_FETCH_TIME_STD_DEV,
                            "failedPatchCount", RECOVERED_COUNT
                            })
    public ChangeLogTaskHealthMetrics(String status, long startTime, long endTime,
                                      long fetchCount, long fetchTimeMin, long fetchTimeAvg, long fetchTimeMax, long fetchTimeStdDev,
                                      long patchCount, long deleteCount, long skippedCount, long ignoredCount,
                                      long errorCount, long committed, String errorInfo, long totalEntries,
                                      long skippedTotal, long failedPatchTotal, long trsFetchCount, long trsFetchTimeMin, long trsFetchTimeAvg, long trsFetchTimeMax, long trsFetchTimeStdDev,
                                      long failedPatchCount, long recoveredCount) {
        // The @ConstructorProperties names follow the parameter order and must match the getter
        // property names for bean tools to rebuild an instance, which is why the literals
        // "failedPatchTotal" and "failedPatchCount" appear there even though the values are stored
        // under rejectedTotal and rejectedCount.
        try {
            json.put(STATUS, status);
            json.put(START_TIME, new Long(startTime));
            json.put(END_TIME, new Long(endTime));
            json.put(FETCH_COUNT, new Long(fetchCount));
            json.put(FETCH_TIME_MIN, new Long(fetchTimeMin));
            json.put(FETCH_TIME_AVG, new Long(fetchTimeAvg));
            json.put(FETCH_TIME_MAX, new Long(fetchTimeMax));
            json.put(FETCH_TIME_STD_DEV, new Long(fetchTimeStdDev));
            json.put(PATCH_COUNT, new Long(patchCount));
            json.put(DELETE_COUNT, new Long(deleteCount));
            json.put(SKIPPED_COUNT, new Long(skippedCount));
            json.put(IGNORED_COUNT, new Long(ignoredCount));
            // failedPatchCount is stored under the rejectedCount key, not under a key of its own
            // name.
            json.put(REJECTED_COUNT, new Long(failedPatchCount));
            json.put(RECOVERED_COUNT, new Long(recoveredCount));
            json.put(ERROR_COUNT, new Long(errorCount));
            json.put(COMMITTED, new Long(committed));
            // A null errorInfo leaves the key out entirely rather than storing null; getErrorInfo
            // reads it with optString so an absent key does not throw.
            if (errorInfo != null) {
            	json.put(ERROR_INFO, errorInfo);
            }
            json.put(TOTAL_ENTRIES, new Long(totalEntries));
            json.put(SKIPPED_TOTAL, new Long(skippedTotal));
            json.put(REJECTED_TOTAL, new Long(failedPatchTotal));
            json.put(TRS_FETCH_COUNT, new Long(trsFetchCount));
            json.put(TRS_FETCH_TIME_MIN, new Long(trsFetchTimeMin));
            json.put(TRS_FETCH_TIME_AVG, new Long(trsFetchTimeAvg));
            json.put(TRS_FETCH_TIME_MAX, new Long(trsFetchTimeMax));
            json.put(TRS_FETCH_TIME_STD_DEV, new Long(trsFetchTimeStdDev));
        } catch (JSONException e) {
            // A failing put is rethrown unchecked, so construction fails as a whole and callers
            // need no checked-exception handling.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * constructor
     * 
     * @param json
     *            JSONObject
     */
    public ChangeLogTaskHealthMetrics(JSONObject json) {
        // The keys in this first block are copied unconditionally, so each one is expected in
        // every stored record; opt returns the raw value as stored, without converting its type.
        try {
            this.json.put(STATUS, json.opt(STATUS));
            this.json.put(START_TIME, json.opt(START_TIME));
            this.json.put(END_TIME, json.opt(END_TIME));
            this.json.put(FETCH_COUNT, json.opt(FETCH_COUNT));
            this.json.put(FETCH_TIME_MIN, json.opt(FETCH_TIME_MIN));
            this.json.put(FETCH_TIME_AVG, json.opt(FETCH_TIME_AVG));
            this.json.put(FETCH_TIME_MAX, json.opt(FETCH_TIME_MAX));
            this.json.put(FETCH_TIME_STD_DEV, json.opt(FETCH_TIME_STD_DEV));
            // Unlike its neighbours, patchCount goes through optLong, so the copy holds a numeric
            // value, and a missing key gets optLong's default instead of being passed through raw.
            this.json.put(PATCH_COUNT, json.optLong(PATCH_COUNT));
            this.json.put(DELETE_COUNT, json.opt(DELETE_COUNT));
            this.json.put(SKIPPED_COUNT, json.opt(SKIPPED_COUNT));
            this.json.put(REJECTED_COUNT, json.opt(REJECTED_COUNT));
            this.json.put(ERROR_COUNT, json.opt(ERROR_COUNT));
            this.json.put(COMMITTED, json.opt(COMMITTED));
            if (json.opt(ERROR_INFO) != null) {
                this.json.put(ERROR_INFO, json.opt(ERROR_INFO));
            }
            /* New attributes may not be defined */
            if (json.opt(TOTAL_ENTRIES) != null) {
                this.json.put(TOTAL_ENTRIES, json.opt(TOTAL_ENTRIES));
            }
            if (json.opt(TRS_FETCH_COUNT) != null) {
                this.json.put(TRS_FETCH_COUNT, json.opt(TRS_FETCH_COUNT));
            }
            if (json.opt(TRS_FETCH_TIME_MIN) != null) {
                this.json.put(TRS_FETCH_TIME_MIN, json.opt(TRS_FETCH_TIME_MIN));
            }
            if (json.opt(TRS_FETCH_TIME_AVG) != null) {
                this.json.put(TRS_FETCH_TIME_AVG, json.opt(TRS_FETCH_TIME_AVG));
            }
            if (json.opt(TRS_FETCH_TIME_MAX) != null) {
                this.json.put(TRS_FETCH_TIME_MAX, json.opt(TRS_FETCH_TIME_MAX));
            }
            if (json.opt(TRS_FETCH_TIME_STD_DEV) != null) {
                this.json.put(TRS_FETCH_TIME_STD_DEV, json.opt(TRS_FETCH_TIME_STD_DEV));
            }
            // ignoredCount is also guarded here, although the positional constructor always writes
            // it.
            if (json.opt(IGNORED_COUNT) != null) {
                this.json.put(IGNORED_COUNT, json.opt(IGNORED_COUNT));
            }
            if (json.opt(SKIPPED_TOTAL) != null) {
                this.json.put(SKIPPED_TOTAL, json.opt(SKIPPED_TOTAL));
            }
            if (json.opt(REJECTED_TOTAL) != null) {
                this.json.put(REJECTED_TOTAL, json.opt(REJECTED_TOTAL));
            }
            if (json.opt(RECOVERED_COUNT) != null) {
                this.json.put(RECOVERED_COUNT, json.opt(RECOVERED_COUNT));
            }
            /* Legacy page value maps onto the TRS fetch count */
            if (json.opt(PAGE) != null) {
                // This runs after the trsFetchCount copy above, so a legacy page value overwrites
                // it; a source with trsFetchCount 3 and currentPage 7 ends up with trsFetchCount
                // 7.
                this.json.put(TRS_FETCH_COUNT, json.opt(PAGE));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * get TotalEntries (if not exist, get fetchcount)
     * 
     * @return long
     */
    public long getTotalEntries() {
        try {
            // getLong throws when the key is missing or not numeric, and the catch turns that into
            // the fallback; a record copied without totalEntries but with fetchCount 40 returns
            // 40.
            return this.json.getLong(TOTAL_ENTRIES);
        } catch (JSONException e) {
            // The fallback reads fetchCount through getFetchCount, so it inherits that getter's
            // handling of a missing value.
            return this.getFetchCount();
        }
    }

    /**
     * get TrsFetchCount
     * 
     * @return long
     */
    public long getTrsFetchCount() {
        try {
            // The explicit default of 0 covers records copied from older JSON that never had TRS
            // timings.
            return this.json.optLong(TRS_FETCH_COUNT, 0);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * get TrsFetchTimeMin
     * 
     * @return long
     */
    public long getTrsFetchTimeMin() {
        try {
            // Same rule as getTrsFetchCount: 0 when the key is absent.
            return this.json.optLong(TRS_FETCH_TIME_MIN, 0);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * get TrsFetchTimeAvg
     * 
     * @return long
     */
    public long getTrsFetchTimeAvg() {
        try {
            return this.json.optLong(TRS_FETCH_TIME_AVG, 0);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * get TrsFetchTimeMax
     * 
     * @return long
     */
    public long getTrsFetchTimeMax() {
        try {
            return this.json.optLong(TRS_FETCH_TIME_MAX, 0);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * get TrsFetchTimeStdDev
     * 
     * @return long
     */
    public long getTrsFetchTimeStdDev() {
        try {
            return this.json.optLong(TRS_FETCH_TIME_STD_DEV, 0);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getStatus
     * 
     * @return String
     */
    public String getStatus() {
        // optString is used so that a missing status does not throw.
        return this.json.optString(STATUS);
    }

    /**
     * getStartTime
     * 
     * @return long
     */
    public long getStartTime() {
        try {
            // Returns the value as stored; the time unit is whatever the caller passed to the
            // positional constructor.
            return this.json.optLong(START_TIME);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getEndTime
     * 
     * @return long
     */
    public long getEndTime() {
        try {
            return this.json.optLong(END_TIME);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getFetchCount
     * 
     * @return long
     */
    public long getFetchCount() {
        try {
            // Besides its own use, this value is the fallback that getTotalEntries returns when
            // totalEntries is missing.
            return this.json.optLong(FETCH_COUNT);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getFetchTimeMin
     * 
     * @return long
     */
    public long getFetchTimeMin() {
        try {
            return this.json.optLong(FETCH_TIME_MIN);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getFetchTimeAvg
     * 
     * @return long
     */
    public long getFetchTimeAvg() {
        try {
            return this.json.optLong(FETCH_TIME_AVG);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getFetchTimeMax
     * 
     * @return long
     */
    public long getFetchTimeMax() {
        try {
            return this.json.optLong(FETCH_TIME_MAX);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getFetchTimeStdDev
     * 
     * @return long
     */
    public long getFetchTimeStdDev() {
        try {
            return this.json.optLong(FETCH_TIME_STD_DEV);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * getPatchCount
     * 
     * @return long
     */
	public long getPatchCount() {
		try {
			return this.json.optLong(PATCH_COUNT);
		} catch (JSONException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getDeleteCount
	 * 
	 * @return long
	 */
	public long getDeleteCount() {
		try {
			return this.json.optLong(DELETE_COUNT);
		} catch (JSONException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getSkippedCount
	 * 
	 * @return long
	 */
	public long getSkippedCount() {
		try {
			return this.json.optLong(SKIPPED_COUNT);
		} catch (JSONException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}
	
    public long getSkippedTotal() {
        try {
            // skippedTotal is stored separately from skippedCount; the copy constructor copies it
            // only when the source has it.
            return this.json.optLong(SKIPPED_TOTAL);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    public long getIgnoredCount() {
        try {
            // Records copied from JSON without ignoredCount have no such key, so this returns
            // optLong's default.
            return this.json.optLong(IGNORED_COUNT);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
	
	/**
     * getFailedPatchCount
     * 
     * @return long
     */
    public long getFailedPatchCount() {
        try {
            // Reads through the inherited optLong rather than json.optLong directly, using the
            // rejectedCount key that the positional constructor fills from failedPatchCount.
            return this.optLong(REJECTED_COUNT);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }

    public long getFailedPatchTotal() {
        try {
            // rejectedTotal is the key the positional constructor fills from failedPatchTotal and
            // the copy constructor copies only when present.
            return this.optLong(REJECTED_TOTAL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
	
	/**
	 * getErrorCount
	 * 
	 * @return long
	 */
	public long getErrorCount() {
		try {
			// errorCount is written by both constructors; the copy constructor copies it without
			// checking that it is present.
			return this.json.optLong(ERROR_COUNT);
		} catch (JSONException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getCommitted
	 * 
	 * @return long
	 */
	public long getCommitted() {
		try {
			// committed is written by both constructors, with the copy constructor taking the raw
			// stored value.
			return this.json.optLong(COMMITTED);
		} catch (JSONException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getErrorInfo
	 * 
	 * @return String
	 */
	public String getErrorInfo() {
		// The key is absent whenever errorInfo was null at construction or missing in the copied
		// JSON, and optString keeps that from throwing.
		return this.json.optString(ERROR_INFO);
	}
	
	/**
     * get RecoveredCount
     * 
     * @return long
     */
    public long getRecoveredCount() {
        try {
            // recoveredCount is always written by the positional constructor but copied only when
            // present, and it is read through the inherited optLong like the failed-patch getters.
            return this.optLong(RECOVERED_COUNT);
        } catch (JSONException e) {
            // This should never happen
            throw new IllegalStateException(e);
        }
    }
}
