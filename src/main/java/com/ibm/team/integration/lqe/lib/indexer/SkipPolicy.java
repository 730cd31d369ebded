/*
 * Decides whether an error thrown during processing may be skipped, using the settings of one TRS
 * description. isSkippable first honours the description's skip-all switch. Otherwise it maps the
 * Throwable to an integer ID through the error ID provider and looks for that ID in the
 * description's list of skippable IDs.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;

public class SkipPolicy implements ISkipPolicy {
    private final ITrsDescription trsDescription;
    private final IErrorIdProvider errorIdProvider;

    public SkipPolicy(final ITrsDescription trsDescription, final IErrorIdProvider errorIdProvider) {
        if (trsDescription == null) {
            throw new IllegalArgumentException("Argument trsDescription must not be null");
        }
        if (errorIdProvider == null) {
            throw new IllegalArgumentException("Argument errorIdProvider must not be null");
        }
        this.trsDescription = trsDescription;
        this.errorIdProvider = errorIdProvider;
    }
    
    @Override
    public boolean isSkippable(final Throwable t) {
        if (trsDescription.skipAll()) {
            return true;
        }
        final int id = errorIdProvider.toErrorId(t);
        final int[] skippables = trsDescription.getSkippableErrorTypes();
        // A null list means nothing is skippable unless skip-all is on. For example, ID 404 with
        // list {404, 500} returns true, and with list {500} returns false.
        if (skippables != null) {
            for (final int skippable : skippables) {
                if (id == skippable) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

}
