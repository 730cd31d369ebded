/*
 * Synchronizes read access for the access contexts of every access context list reported by the
 * sync helper, and returns a status per TRS URL. For each enabled list it resolves the process
 * areas through a reportable REST helper, matches each access context to a process area by context
 * id, and grants either public access or member-based read access. A per-context modification time
 * and user group version are kept in ISyncTaskState between runs, so a context whose process area
 * has not changed can pass its previous version to the sync helper. Failures for one context or
 * list are logged or recorded as access errors and the loop moves on, while an abort or
 * interruption ends the run with null.
 */
package com.ibm.team.integration.lqe.lib.acsync;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContext;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.DataSourceAccessStatus;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ISyncHelper;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.SynchronizerException;
import com.ibm.team.integration.lqe.lib.acsync.nls.Messages;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IReportableRestHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IReportableRestHelperFactory;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IUserHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.ProcessArea;
import com.ibm.team.integration.lqe.lib.acsync.util.IDeferredSet;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one synchronization pass when called, typically from an executor; each call builds its own
 * status map, so results of one run are not carried into the next except through the persisted
 * state.
 */
public class SyncTask implements Callable<Map<String, DataSourceAccessStatus>> {

    private static final Log logger = LogFactory.getLog(SyncTask.class);

    /**
     * Collaborators are supplied once in the constructor and only read afterwards; config is
     * consulted per list, and state is read and written per access context.
     */
    private final ISyncTaskConfig config;
    private final ISyncTaskState state;
    private final ISyncHelper syncHelper;
    private final IUserHelper userHelper;
    private final IReportableRestHelperFactory reportableRestHelperFactory;
    private final ITaskController taskController;

    public SyncTask(ISyncTaskConfig config,
                    ISyncTaskState state,
                    ISyncHelper syncHelper,
                    IUserHelper userHelper,
                    IReportableRestHelperFactory reportableRestHelperFactory,
                    ITaskController taskController)
    {
        // Every collaborator is required, so a null is rejected here rather than failing later in
        // the middle of a run.
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }

        if (syncHelper == null) {
            throw new IllegalArgumentException("syncHelper must not be null");
        }

        if (userHelper == null) {
            throw new IllegalArgumentException("userHelper must not be null");
        }

        if (reportableRestHelperFactory == null) {
            throw new IllegalArgumentException("reportableRestHelperFactory must not be null");
        }

        if (taskController == null) {
            throw new IllegalArgumentException("taskController must not be null");
        }

        this.config = config;
        this.state = state;
        this.syncHelper = syncHelper;
        this.userHelper = userHelper;
        this.reportableRestHelperFactory = reportableRestHelperFactory;
        this.taskController = taskController;
    }

    /**
     * Returns a map of TRS URIs to DataSourceAccessStatus objects, or null if the task was aborted or interrupted
     */
    public Map<String, DataSourceAccessStatus> call() throws Exception {
        // The status map is handed to getAccessContextLists, which may add entries while fetching,
        // so on a fetch failure the map returned below is whatever was filled so far, not null.
        Map<String, DataSourceAccessStatus> dsStatuses = new HashMap<String, DataSourceAccessStatus>();

        // Fetch the list of access context lists.
        Set<AccessContextList> acls;
        try {
            acls = syncHelper.getAccessContextLists(dsStatuses);
        } catch (IOException e) {
            logger.warn(Messages.getString("SyncTask.errorFetchingACLs"), e);
            return dsStatuses;
        }
        // Records which TRS URLs already had their access errors cleared, since several lists can
        // share one TRS URL and clearing again would drop errors recorded for an earlier list.
        Set<String> clearedTrsUrls = new HashSet<String>();
        try {
            for(AccessContextList acl: acls) {
                DataSourceAccessStatus status = dsStatuses.get(acl.getTrsUrl());
                if (status == null) {
                    status = new DataSourceAccessStatus();
                    dsStatuses.put(acl.getTrsUrl(), status);
                }
                // Access errors for this data source are cleared once, before the first list with
                // its TRS URL is checked for enablement. Disabled lists still get a status.
                if (clearedTrsUrls.add(acl.getTrsUrl())) {
                    syncHelper.clearAccessErrorsForDataSource(acl.getTrsUrl());
                }
                // If an abort or interruption surfaces anywhere in this loop, the catches at the
                // end return null and all statuses gathered so far are discarded.
                taskController.checkpoint();

                logger.trace(MessageFormat.format("Processing ACL {0} containing {1} access contexts.",
                                                  acl.getUri(),
                                                  acl.getAccessContexts().size()));
                // A disabled list is skipped after its status entry has been created and its data
                // source errors cleared, so it still appears in the result.
                if (config.isSyncEnabledForAcl(acl)) {
                    AccessContextList.ToolType type = acl.getToolType();
                    String reportableRestBaseUri = config.getReportableRestBaseUri(acl.getUri());
                    // Both the tool type and the base URI are needed to query process areas; if
                    // either is missing, the list is recorded as an access list fetch error in the
                    // else branch.
                    if (type != null && reportableRestBaseUri != null) {
                        IReportableRestHelper reportableRestHelper = reportableRestHelperFactory.createHelper(reportableRestBaseUri);
                        Map<String, ProcessArea> processAreas = null;
                        try {
                            // If process areas cannot be read, the whole list is skipped with only
                            // a warning; no access error is recorded and the status is left as it
                            // is.
                            processAreas = reportableRestHelper.getProcessAreas(type);
                        } catch (IOException e) {
                            logger.warn(MessageFormat.format(Messages.getString("SyncTask.errorGettingProjectsForACL"), acl.getUri()), e);
                            continue;
                        }

                        for(AccessContext ac: acl.getAccessContexts()) {
                            taskController.checkpoint();

                            // The context id is used as the key into the process area map, so a
                            // context whose id is absent from that map is treated as having no
                            // matching project.
                            String processAreaItemId = ac.getContextId();
                            if (processAreas.containsKey(processAreaItemId)) {
                                ProcessArea process = processAreas.get(processAreaItemId);
                                // Null means no modification time has been stored for this
                                // context, which the check further down treats as modified.
                                Long contextModificationTime = state.getContextModificationTime(ac);
                                logger.trace(MessageFormat.format("Last context modification time for {0} is {1}",
                                                                  ac.getUri(),
                                                                  contextModificationTime,
                                                                  status));
                                // -1 marks that no new group member version was produced; a public
                                // context keeps this value, so only its modification time is saved
                                // below.
                                long userGroupMemberVersion = -1L;
                                if (ac.isPublic()) {
                                    try {
                                        // A failure to set public access is only logged, and the
                                        // modification time is still stored afterwards.
                                        syncHelper.setPublicAccess(ac, acl.getTrsUrl(), process.getName(), status);
                                    } catch (IOException e) {
                                        logger.warn(MessageFormat.format(Messages.getString("SyncTask.errorSyncingPermissionsForAC"), process.getName(), ac.getContextId()), e);
                                    }
                                } else {
                                    // A stored value of 0 is logged as not set.
                                    long prevGroupMemberVersion = state.getUserGroupMemberVersion(ac);

                                    logger.trace(MessageFormat.format("Last group member version for {0} is {1}",
                                                                      ac.getUri(),
                                                                      (prevGroupMemberVersion != 0L) ? prevGroupMemberVersion : "not set"));
                                    	
                                    // For example, a stored time of 1000 and a process area
                                    // modification time of 1500 set the previous version to -1,
                                    // forcing a full user sync; a stored time of 1500 keeps the
                                    // previous version for an incremental sync.
                                    if (contextModificationTime == null || (contextModificationTime < process.getModificationTime())) {
                                        logger.debug(MessageFormat.format("Project area {0} has been modified since the last sync.", process.getName()));
                                        // Force a full user sync because the project area has changed since the last sync.
                                        prevGroupMemberVersion = -1L;
                                    }
                                    // The user id set is not fetched here; the REST and user
                                    // lookups happen only if the sync helper asks for the set.
                                    IDeferredSet<String> userIdsDeferred = new DeferredUserIdSet(reportableRestHelper, userHelper, process);

                                    // The version returned here is what gets persisted for the
                                    // next run, unless it is -1.
                                    userGroupMemberVersion = syncHelper.setReadAccessForContext(ac,
                                                                                                userIdsDeferred,
                                                                                                prevGroupMemberVersion,
                                                                                                acl.getTrsUrl(),
                                                                                                process.getName(),
                                                                                                status);
                                }

                                // State is saved after each context rather than once at the end,
                                // so contexts finished before a later abort or failure keep their
                                // progress.
                                try {
                                    logger.debug(MessageFormat.format("Setting last modification time for access context {0} to {1}",
                                                                      ac.getUri(),
                                                                      process.getModificationTime()));
                                    state.setContextModificationTime(ac, process.getModificationTime());
                                    if (userGroupMemberVersion != -1L) {
                                        logger.debug(MessageFormat.format("Setting last user group members version for access context {0} to {1}",
                                                                          ac.getUri(),
                                                                          userGroupMemberVersion));
                                        state.setUserGroupMembersVersion(ac, userGroupMemberVersion);
                                    }
                                    state.saveState(ac);
                                } catch (IOException e) {
                                    String msg = MessageFormat.format(Messages.getString("SyncTask.errorSettingTaskState"), process.getName(), ac.getContextId());
                                    logger.warn(msg, e);
                                    // The failed context count is increased only when
                                    // recordAccessError returns true.
                                    if (syncHelper.recordAccessError(ITrsAccessState.AccessErrorType.ACCESS_CONTEXT_SYNCH,
                                                                     new SynchronizerException(msg),
                                                                     ac.getUri(),
                                                                     process.getName(),
                                                                     acl.getTrsUrl(),
                                                                     true))
                                    {
                                        status.incrementFailedContexts();
                                    }
                                }
                            } else {
                                // No project area matches the id of this access context.
                                String msg = MessageFormat.format(Messages.getString("SyncTask.noMatchingProject"), processAreaItemId);
                                logger.warn(msg);
                                // No process area name is known in this case, so null is passed in
                                // its place.
                                if (syncHelper.recordAccessError(ITrsAccessState.AccessErrorType.ACCESS_CONTEXT_SYNCH,
                                                                 new SynchronizerException(msg),
                                                                 ac.getUri(),
                                                                 null,
                                                                 acl.getTrsUrl(),
                                                                 false))
                                {
                                    status.incrementFailedContexts();
                                }
                            }
                        } // Access Context Loop
                    } else {
                        String msg = MessageFormat.format(Messages.getString("SyncTask.missingAppInfo"), acl.getUri());
                        logger.warn(msg);
                        if (syncHelper.recordAccessError(ITrsAccessState.AccessErrorType.ACCESS_LIST_FETCH,
                                                         new SynchronizerException(msg),
                                                         acl.getUri(),
                                                         null,
                                                         acl.getTrsUrl(),
                                                         true)
                            && status != null)
                        {
                            // Marks the data source status as having a list level error instead of
                            // counting a failed context.
                            status.setAclError(true);
                        }
                    }
                }
            } // Access Context List Loop
        } catch (TaskAbortedException e) {
            // The task was aborted
            return null;
        } catch (InterruptedException e) {
            // The task was interrupted
            return null;
        }
        // Reached after all lists are processed, including those skipped for errors, so partial
        // failures still produce a full status map.
        return dsStatuses;
    }

    /**
     * Supplies the read access user ids for one process area on demand: fetchSet reads the email
     * list through the REST helper and converts it to user ids, repeating both lookups on every
     * call.
     */
    private static class DeferredUserIdSet implements IDeferredSet<String> {

        public IReportableRestHelper reportableRestHelper;
        public IUserHelper userHelper;
        public ProcessArea processArea;

        public DeferredUserIdSet(IReportableRestHelper reportableRestHelper, IUserHelper userHelper, ProcessArea processArea) {
            this.reportableRestHelper = reportableRestHelper;
            this.userHelper = userHelper;
            this.processArea = processArea;
        }

        public Set<String> fetchSet() throws Exception {
            Set<String> readAccessEmails = reportableRestHelper.getReadAccessList(processArea);
            return userHelper.getUserIdsFromEmails(readAccessEmails);
        }
    }
}
