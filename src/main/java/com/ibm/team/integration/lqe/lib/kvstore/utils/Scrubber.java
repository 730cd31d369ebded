/*
 * Deletes aged and surplus entries whose keys match a pattern from one key-value store, and can
 * replace the old entries with condensed summaries. scrub computes a cutoff as the current time
 * minus olderThan and, when a condenser is set, condenses the rows at that cutoff. It then deletes
 * by cutoff and by count, and finally writes the condensed pairs back. scrub and both setters
 * share the instance lock, so a limit change never lands in the middle of a cycle.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.nls.Messages;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Scrubber implements IScrubber {

    private static final Log logger =
        LogFactory.getLog(HistoryScrubbingService.class.getName());
    
    private final IKeyValueStore<?> targetStore;
    private final String keyLike;
    /**
     * Fixed at construction: a maxItems of -1 or below turns count pruning off for the life of the
     * scrubber, while 0 or more turns it on.
     */
    private final boolean usesMaxItems;
    private final IKVPCondenser condenser;
    private transient long olderThan;
    private transient int maxItems;
    
    Scrubber(IKeyValueStore<?> targetStore, String keyLike, long olderThan, int maxItems, IKVPCondenser condenser) {
        if (targetStore == null) {
            throw new IllegalArgumentException("target store can not be null");
        }
        if (keyLike == null || keyLike.isEmpty()) {
            throw new IllegalArgumentException("keyLike store can not be null or empty");
        }
        this.targetStore = targetStore;
        this.keyLike = keyLike;
        this.olderThan = olderThan;
        this.maxItems = maxItems;
        this.usesMaxItems = maxItems > -1;
        this.condenser = condenser;
    }
    
    @Override
    public synchronized void scrub() {
        String keyLike = this.keyLike == null ? "%" : this.keyLike;

        if (logger.isDebugEnabled()) {
            logger.debug("Starting scrubbing of " + keyLike + " like data from " +
                         targetStore.toString());
        }

        long currentTime = System.currentTimeMillis();

        // E.g. an olderThan of 3,600,000 at 10:42:17 gives a cutoff of 09:42:17.
        Timestamp ts = new Timestamp(currentTime - olderThan);

        try {
            List<KeyValuePair> condensed = null;
            if (condenser!=null) {
                // The cutoff is rounded down to the hour using the default granularity, whatever
                // granularity the condenser reports. It replaces ts so that the delete below uses
                // the same boundary; for example, 09:42:17 becomes 09:00:00.
                Timestamp hour = new Timestamp(ScrubberUtils.normalize(ts.getTime()).getTime());
                ts = hour;
                // Rows are read and condensed before either delete runs, and the results are
                // written back only after both deletes.
                condensed = ScrubberUtils.condense(targetStore.find(keyLike, hour), condenser);
            }
            targetStore.deleteAll(keyLike, ts);
            if (usesMaxItems) {
                targetStore.deleteAll(keyLike, maxItems);
            }
            if (condensed!=null && !condensed.isEmpty()) {
                for(KeyValuePair kvp : condensed) {
                    targetStore.add(kvp.key,kvp.value,kvp.timestamp);
                }
            }
        } catch (KeyValueStoreException e) {
            // Store failures log only the message at error level; the exception itself goes to the
            // debug log.
            logger.error(Messages.getServerString("HistoryScrubber.scrub.io.error"));
            logger.debug(e);
        } catch (Exception e) {
            logger.error(MessageFormat.format(Messages.getServerString("HistoryScrubber.scrub.error"), keyLike, targetStore.getName()), e); //$NON-NLS-1$
        }
    }

    @Override
    public synchronized void setOlderThan(long olderThan) {
        this.olderThan = olderThan;
    }

    @Override
    public synchronized void setMaxItems(int _maxItems) {
        // Ignored when count pruning was off at construction.
        if (usesMaxItems) {
            this.maxItems = _maxItems;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyLike == null) ? 0 : keyLike.hashCode());
        result = prime * result + ((condenser == null) ? 0 : condenser.hashCode());
        result = prime * result + ((targetStore == null) ? 0 : targetStore.hashCode());
        result = prime * result + (usesMaxItems ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Scrubber other = (Scrubber) obj;
        if (keyLike == null) {
            if (other.keyLike != null)
                return false;
        } else if (!keyLike.equals(other.keyLike))
            return false;
        if (condenser == null) {
            if (other.condenser != null)
                return false;
        } else if (!condenser.equals(other.condenser))
            return false;
        if (targetStore == null) {
            if (other.targetStore != null)
                return false;
        } else if (!targetStore.equals(other.targetStore))
            return false;
        if (usesMaxItems != other.usesMaxItems)
            return false;
        return true;
    }
}
