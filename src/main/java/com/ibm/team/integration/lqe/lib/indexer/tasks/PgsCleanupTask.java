/*
 * Narrows the Gremlin query of PgsDeletionTask to graphs of this tracked resource set whose stored
 * version is below the set's current version. Indexing errors and provider configurations are left
 * in place.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.util.Collection;

public class PgsCleanupTask extends PgsDeletionTask {

    // %param1: trsobject uri, %param2: version predicate, %param3: current version, %param4: max number of records
    private final static String GREMLIN = "g.V().has(\"http://jazz.net/ns/trs#TrackedResourceSetProvider.string\", \"%s\").has(\"%s.int\", lt(%d)).limit(%d).values(\"graph\");"; //$NON-NLS-1$

    @Override
    protected String prepareGremlin() {
        // With current version 3 and a limit of 500, this selects up to 500 graph values of this
        // set's vertices whose version property is below 3, so graphs at version 3 are kept.
        return String.format(GREMLIN, this._trsDescription.getUrl(), "http://jazz.net/ns/lqe#version", //$NON-NLS-1$
                this._trsDescription.getVersion(), this._queryLimit.get());
    }

    public PgsCleanupTask(ITrsDescription trsDescription, ITrsIndexingState trsState,
            Collection<IGraphStoreProvider> providers, ITaskController taskController) {
        super(trsDescription, trsState, providers, taskController);
    }

    @Override
    protected boolean shouldClearErrors() {
        return false;
    }

    @Override
    protected boolean shouldClearConfigurations() {
        return false;
    }

}
