package com.ibm.team.jis.lqe.acsync;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AbstractSyncHelper;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContext;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.DataSourceAccessStatus;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState.AccessErrorType;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.SynchronizerException;
import com.ibm.team.integration.lqe.lib.acsync.util.IDeferredSet;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroup;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.JtsUser;
import com.ibm.team.integration.lqe.lib.usergroup.LocalUserGroup;
import com.ibm.team.integration.lqe.lib.usergroup.RestSet;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.indexer.TrsState;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * LQE implementation of the AC Synchronization helper, which provides
 * LQE-specific logic for the setting of permissions from access context lists.
 */
public class LQESyncHelper extends AbstractSyncHelper {
  
  private static final Log log = LogFactory.getLog(LQESyncHelper.class);
  
  private final IResourceGroupPermissionsStore rgpStore;
  private final AccessContextRGProvider rgProvider;
  private final IUserGroupStore userGroupStore;
  private final Map<String, IHttpContextFactory> httpContextFactoryMap;
  private final IKVStoreReader<StateStoreId> lqeStateReader;
  private final IKeyValueStore<StateErrorStoreId> lqeErrorStore;
  private final String nodeId;
  
  /**
   * Filled on first use by getUserGroupForAccessContext and keyed by group name. It is never
   * reloaded for the life of this helper, so groups added to the store by anything else are not
   * seen.
   */
  private Map<String, IUserGroup> userGroupNameMap;
  /**
   * Null until getTrsStateMap first runs. It is then loaded once and reused, so a TRS whose state
   * appears later is treated as having no state here.
   */
  private Map<String, ITrsAccessState> trsStateMap;
    
  /** 
   * Create a new sync helper.
   * 
   * @param httpClient an initialized HTTP client
   * @param httpContextFactoryMap a map of TRS URI ->  an HTTP Context factory for that data source
   * @param rgpStore the Resource Group Permissions Store
   * @param rgProvider the Access Context Resource Group provider
   * @param userGroupStore the User Group Store
   * @param lqeStateReader the LQE State Store reader
   * @param lqeErrorStore an LQE Access Error Store
   * @param nodeId the current instance node id
   */
  public LQESyncHelper(HttpClient httpClient, Map<String, IHttpContextFactory> httpContextFactoryMap, IResourceGroupPermissionsStore rgpStore, AccessContextRGProvider rgProvider, IUserGroupStore userGroupStore, IKVStoreReader<StateStoreId> lqeStateReader, IKeyValueStore<StateErrorStoreId> lqeErrorStore, String nodeId) {
    super(httpClient);
    
    this.rgpStore = rgpStore;
    this.rgProvider = rgProvider;
    this.userGroupStore = userGroupStore;
    this.lqeStateReader = lqeStateReader;
    this.lqeErrorStore = lqeErrorStore;
    this.nodeId = nodeId;
    
    this.httpContextFactoryMap = httpContextFactoryMap;
    
    this.trsStateMap = null;
  }
  
  //==================
  // Overridden methods
  //==================

  /**
   * Remove the user group and the access errors associated with a deleted access context.
   */
  public void accessContextDeleted(AccessContext ac, String trsUrl) {
    // Find the user group associated with the access context; if it exists in LQE, delete it
    IUserGroup userGroup = null;
    try {
      // Passing false means a deleted context never causes a group to be created. Any lookup
      // failure is logged and treated the same as "no group".
      userGroup = getUserGroupForAccessContext(ac, false);
    } catch (Exception e) {
      log.debug("Could not find user group associated with access context " + ac.getUri());
    }

    if (userGroup != null) {
      try {
        // The version passed is the one held in the cached group object, not one re-read from the
        // store.
        userGroupStore.removeGroup(userGroup.getResourceId(), userGroup.getVersionInfo().getVersion());
        log.debug(MessageFormat.format("Deleted user group {0} since the associated access context has been deleted.", userGroup.getName()));
      } catch (Exception e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorDeletingUserGroup"), userGroup.getName()), e);
      }
    }
    
    Map<String, ITrsAccessState> trsStateMap = getTrsStateMap();
    ITrsAccessState trsState = trsStateMap.get(trsUrl);
    
    // Clear any errors that may exist for the access context
    if (trsState != null) {
      try {
        trsState.clearErrorsForAccessContext(ac.getUri());
      } catch (IOException e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRemovingAccessError"), trsUrl), e);
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Set<AccessContextList> getAccessContextLists(Map<String, DataSourceAccessStatus> dsStatuses) {
    Map<String, ITrsAccessState> trsStateMap = getTrsStateMap();
    Set<AccessContextList> acls = new HashSet<AccessContextList>();
    // ACL URLs already handled. Several resource groups can point at the same ACL. A URL is added
    // only after a successful fetch or when its TRS is paused, so a failed fetch is tried again
    // for the next resource group that shares that ACL.
    Set<String> visited = new HashSet<String>();
    
    // Retrieve the resource groups
    try {
      Map<String, IResourceGroup> acRGs = rgProvider.getResourceGroups(true);

      for (IResourceGroup rg : acRGs.values()) {
        String aclUrl = rg.getAclId();

        if (aclUrl == null || visited.contains(aclUrl)) {
          continue;
        }
        
        // RG should include the TRS URL as its permission parent id
        String trsUrl = rg.getPermissionParentId();
        // The default is to fetch. A missing state row or one that cannot be parsed does not block
        // the ACL.
        boolean fetchAcl = true;
        
        // Only the first matching state entry is read.
        List<KeyValuePair> kvps = lqeStateReader.find(new TrsStateCoreKey(nodeId, trsUrl).toString());
        if (!kvps.isEmpty()) {
          try {
            TrsStateCore state = new TrsStateCore(kvps.get(0).value);
            fetchAcl = !state.isPaused();
          } catch (JSONException e) {
            // Can't parse state for some reason; assume paused = false
          }
        }
        
        if (fetchAcl) {
          IHttpContextFactory httpContextFactory = httpContextFactoryMap.get(trsUrl);
          ITrsAccessState trsState = trsStateMap.get(trsUrl);
          
          // An HTTP context factory is required in order to retrieve the ACL
          if (httpContextFactory != null) {
            try {
              // Try to retrieve each access context list from the REST API
              // endpoint url specified in the RG
              acls.add(getAccessContextList(aclUrl, trsUrl, httpContextFactory));
              visited.add(aclUrl);
            } catch (Exception e) {
              log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorFetchingAcl"), aclUrl), e);
              if (trsState != null) {
                try {
                  // The data source is marked in dsStatuses only when recordAccessError returns
                  // true. The new DataSourceAccessStatus(0, true) replaces any status already
                  // present for this TRS.
                  if (trsState.recordAccessError(AccessErrorType.ACCESS_LIST_FETCH, e, aclUrl, null, true)) {
                    if (dsStatuses != null) {
                      dsStatuses.put(trsUrl, new DataSourceAccessStatus(0, true));
                    }
                  }
                } catch (IOException ioe) {
                  log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), ioe);
                }
              }
            }
          } else {
            String msg = MessageFormat.format(Messages.getServerString("LQESyncHelper.errorFetchingAcl.noHttpContext"), aclUrl);
            log.error(msg);
            if (trsState != null) {
              try {
                // In this branch the error is recorded but dsStatuses is left unchanged. The ACL
                // is not marked visited, so another resource group with the same ACL will try
                // again.
                trsState.recordAccessError(AccessErrorType.ACCESS_LIST_FETCH, new SynchronizerException(msg), aclUrl, null, true);
              } catch (IOException e) {
                log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), e);
              }
            }
          }
        }
        else {
          if (log.isDebugEnabled()) {
            log.debug("TRS " + trsUrl + " is paused. Skipping access context list " + aclUrl);
          }
          
          // Marking a paused ACL as visited skips every later resource group that shares it.
          visited.add(aclUrl);
        }
      }
    } catch (ResourceGroupProviderException e) {
      // If the provider fails, whatever was collected so far is returned, which is usually an
      // empty set.
      log.error(Messages.getServerString("LQESyncHelper.errorFetchingResourceGroups"), e);
    }

    return acls;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setPublicAccess(AccessContext ac, String trsUrl, String processAreaName, DataSourceAccessStatus status) {
    log.trace(MessageFormat.format("Setting public access to access context {0}.", ac.getUri()));

    Map<String, ITrsAccessState> trsStateMap = getTrsStateMap();
    ITrsAccessState trsState = trsStateMap.get(trsUrl);

    // Update the permissions of the resource group in lqe to allow everyone read access
    if (resourceGroupExists(ac)) {
      try {
        // Don't need to create this group if it does not exist, but we do need to check if we should
        // also remove it
        IUserGroup userGroup = getUserGroupForAccessContext(ac, false);
        
        // Public access grants the everyone group and drops this context's own group, if one
        // exists. The drop happens only when everyone is not already authorized, because
        // addGroupToPermissions removes a group only when it adds one.
        addGroupToPermissions(ac.getUri(), "588cf039-77bd-35b0-a8d5-1d1fab3f513d", (userGroup == null) ? null : userGroup.getResourceId()); // LQE's unique id for everyone    
      } catch (Exception e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorSettingPublicAccess"), processAreaName, ac.getUri()), e);
        if (trsState != null) {
          try {
            if (trsState.recordAccessError(AccessErrorType.ACCESS_CONTEXT_SYNCH, e, ac.getUri(), processAreaName, false)) {
              if (status != null) {
                status.incrementFailedContexts();
              }
            }
          } catch (IOException ioe) {
            log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), ioe);
          }
        }
      }
    } else {
      String msg = MessageFormat.format(Messages.getServerString("LQESyncHelper.errorResourceGroupDoesNotExist"), processAreaName, ac.getUri());
      log.error(msg);      
      if (trsState != null) {
        try {
          if (trsState.recordAccessError(AccessErrorType.ACCESS_CONTEXT_SYNCH, new SynchronizerException(msg), ac.getUri(), processAreaName, false)) {
            if (status != null) {
              status.incrementFailedContexts();
            }
          }
        } catch (IOException e) {
          log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), e);
        }
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public long setReadAccessForContext(AccessContext ac, IDeferredSet<String> userIdsWrapper, long lastUserGroupVersion, String trsUrl, String processAreaName, DataSourceAccessStatus status) {
    log.trace(MessageFormat.format("Setting read access for access context {0}", ac.getUri()));
    Map<String, ITrsAccessState> trsStateMap = getTrsStateMap();
    ITrsAccessState trsState = trsStateMap.get(trsUrl);

    // Update the permissions of the resource group in lqe to allow the associated user/usergroup read access
    if (resourceGroupExists(ac)) {
      try {
        // Create the user group if it should be added to the access context but doesn't exist
        IUserGroup userGroup = getUserGroupForAccessContext(ac, true);
        // Membership is brought up to date before the group is granted read access on the resource
        // group. The group was created above if it was missing.
        long version = updateUserGroupMembership(userGroup, userIdsWrapper, lastUserGroupVersion);
        
        // This is the reverse of setPublicAccess: the context's group is granted and the everyone
        // id is dropped. As there, the drop happens only if the context's group was not already
        // authorized.
        addGroupToPermissions(ac.getUri(), userGroup.getResourceId(), "588cf039-77bd-35b0-a8d5-1d1fab3f513d");
        
        // Set only on success. On any failure the caller's version comes back unchanged, so the
        // next call compares membership again.
        lastUserGroupVersion = version;
      } catch (Exception e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorSettingPermission"), processAreaName, ac.getUri()), e);
        if (trsState != null) {
          try {
            if (trsState.recordAccessError(AccessErrorType.ACCESS_CONTEXT_SYNCH, e, ac.getUri(), processAreaName, false)) {
              if (status != null) {
                status.incrementFailedContexts();
              }
            }
          } catch (IOException ioe) {
            log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), ioe);
          }
        }
      }
    } else {
      String msg = MessageFormat.format(Messages.getServerString("LQESyncHelper.errorResourceGroupDoesNotExist"), processAreaName, ac.getUri());
      log.error(msg);      
      if (trsState != null) {
        try {
          trsState.recordAccessError(AccessErrorType.ACCESS_CONTEXT_SYNCH, new SynchronizerException(msg), ac.getUri(), processAreaName, false);
        } catch (IOException e) {
          log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), e);
        }
      }
    }
    
    return lastUserGroupVersion;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean recordAccessError(AccessErrorType type, Throwable th, String acUri, String processAreaName, String trsUrl, boolean recordWhileIndexing) {
    ITrsAccessState trsState = getTrsStateMap().get(trsUrl);
    if (trsState != null) {
      try {
        return trsState.recordAccessError(type, th, acUri, processAreaName, recordWhileIndexing);
      } catch (IOException e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRecordingAccessError"), trsUrl), e);
      }
    }
    
    // False when there is no state for the TRS or when recording the error failed.
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void clearAccessErrorsForDataSource(String trsUrl) {
    ITrsAccessState trsState = getTrsStateMap().get(trsUrl);
    
    if (trsState != null) {
      try {
        // Try to remove any errors previously occurred for this data source
        trsState.clearAccessErrors();
      } catch (IOException e) {
        log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorRemovingAccessError"), trsUrl), e);
      }
    }
  }
  
  //==================
  // Private methods
  //==================

  /**
   * @return true if the specified Access Context has an associated Resource Group 
   */
  private boolean resourceGroupExists(AccessContext ac) {
    try {
      // Every call fetches the full resource group map, which is keyed by access context URI. A
      // provider error is logged and reported as "does not exist".
      Map<String, IResourceGroup> groups = rgProvider.getResourceGroups(true);
      return groups.containsKey(ac.getUri());
    } catch (ResourceGroupProviderException e) {
      log.error(e);
    }
    
    return false;
  }
  
  /**
   * Set the given group id to be read access for the given resource group id
   * 
   * @param resourceGroupId
   * @param userGroupId
   * @param userGroupToRemove an optional user group id to be remove from access
   * @throws ResourceGroupException
   */
  private long addGroupToPermissions(String resourceGroupId, String userGroupId, String userGroupToRemove) throws ResourceGroupException {
    IResourceGroupPermissions rgpCurrent;
    try {
      rgpCurrent = rgpStore.getPermissions(resourceGroupId, false);
    } catch (ResourceNotFoundException e) {
      // If no permissions are stored yet, the update starts from the defaults and uses their
      // version.
      rgpCurrent = RGUtil.getDefaultPermissions(resourceGroupId);
    }
    long version = rgpCurrent.getVersion();
    
    // Add group to authorized user groups, if necessary
    if (!rgpCurrent.getAuthorizedUserGroupIDs().contains(userGroupId)) {
      Set<String> updatedAuthorizedGroupIds = new HashSet<String>(rgpCurrent.getAuthorizedUserGroupIDs());
      updatedAuthorizedGroupIds.add(userGroupId);
      
      if (userGroupToRemove != null) {
        updatedAuthorizedGroupIds.remove(userGroupToRemove);
      }
      
      return rgpStore.setPermissions(resourceGroupId, rgpCurrent.getInheritPermissions(), rgpCurrent.getAuthorizedUsers(), updatedAuthorizedGroupIds, version).getVersion();
    }
    
    return version;
  }
  
  /**
   * Returns the user group named after the access context. When none exists, a new group is
   * created and cached if create is true; otherwise null is returned.
   */
  private IUserGroup getUserGroupForAccessContext(AccessContext ac, boolean create)
      throws UserGroupException.UserGroupStorageException, UserGroupException.UserGroupDuplicateKeyException, UserGroupException.UserGroupInvalidInputException {
    
    // Lazy load of user groups
    if (userGroupNameMap == null) {
      userGroupNameMap = new HashMap<String, IUserGroup>();
    
      RestSet<IUserGroup> userGroups = userGroupStore.getAllGroups();
  
      for (IUserGroup userGroup: userGroups.resources()) {
        userGroupNameMap.put(userGroup.getName(), userGroup);
      }
    }
    
    String acGroupName = getUserGroupName(ac);
    
    // Check if the user group already exsts, otherwise create it
    if (userGroupNameMap.containsKey(acGroupName)) {
      return userGroupNameMap.get(acGroupName);
    } else {
      // Create the UserGroup associated with the given access context
      if (create) {
        IUserGroup newGroup = new LocalUserGroup(acGroupName, 
            MessageFormat.format(Messages.getServerString("ACSync.usergroup.desc"), ac.getUri()));
        // The instance returned by the store replaces the local one, so the cache holds the stored
        // id and version.
        newGroup = userGroupStore.addGroup(newGroup);
  
        // Add it to user group cache
        userGroupNameMap.put(acGroupName, newGroup);
  
        return newGroup;
      }
    }
    
    return null;
  }
  
  /**
   * Update membership for a user group based on the given set of user ids
   * 
   * @param userGroup
   * @param userIdsWrapper a deferred set wrapper that should contain set of user ids to give access to
   * @param lastUserGroupVersion The last version of the user group that was processed (to avoid unnecessary fetches/updates)
   * 
   * @return The new version (if changed)
   */
  private long updateUserGroupMembership(IUserGroup userGroup, IDeferredSet<String> userIdsWrapper, long lastUserGroupVersion) throws Exception {
    RestSet<IUser> usersResource = userGroupStore.getUsersInGroup(userGroup.getResourceId());
    Set<IUser> currentUsers = usersResource.resources();
    Set<IUser> usersToGrantAccess = new HashSet<IUser>();

    long currentVersion = usersResource.getVersionInfo().getVersion();
    
    // If the group version has not moved since the last processed one (for example 5 and 5),
    // fetchSet is never called and nothing is written.
    if (currentVersion == lastUserGroupVersion) {
      log.trace(MessageFormat.format("Current group version {0} for user group {1} is equal to last processed version {2}", currentVersion, userGroup.getResourceId(), lastUserGroupVersion));
      return currentVersion;
    } else {
      log.trace(MessageFormat.format("Current user group version {0} for user group {1} has been updated since last processed version {2}", currentVersion, userGroup.getResourceId(), lastUserGroupVersion));
    }

    // Only update the user group if membership has changed
    boolean needsUpdate = true;
    Set<String> userIdsWithAccess = userIdsWrapper.fetchSet();
    
    // Membership is unchanged only when the sizes match and every current user id is in the new
    // set. For example, {a,b} against {a,b} needs no update, while {a,b} against {a,c} does.
    if (currentUsers.size() == userIdsWithAccess.size()) {
      needsUpdate = false;
      
      for (IUser currentUser : currentUsers) {
        if (!userIdsWithAccess.contains(currentUser.getUserId())) {
          needsUpdate = true;
          break;
        }
      }
    }
     
    if (needsUpdate) {
      log.trace(MessageFormat.format("Updating user group membership for {0}", userGroup.getName()));

      // The whole membership is replaced by the new set. A user id whose JSON cannot be built is
      // logged and left out of the group.
      for (String userId : userIdsWithAccess) {
        JSONObject userObj = new JSONObject();
        
        try {
          userObj.put("type", "JTS_USER");
          userObj.put("id", userId);
          userObj.put("name", userId);
          
          usersToGrantAccess.add(JtsUser.createNew(userObj));
        } catch (JSONException e) {
          log.error(MessageFormat.format(Messages.getServerString("LQESyncHelper.errorAddingUser"), userId, userGroup.getResourceId()), e);
        }
      }
      
      // Passes the version read above, so the write is tied to the membership that was compared.
      return userGroupStore.setUsersInGroup(userGroup.getResourceId(), usersToGrantAccess, currentVersion).getVersion();
    }
    
    return currentVersion;
  }
  
  private Map<String, ITrsAccessState> getTrsStateMap() {
    if (trsStateMap != null) {
      return trsStateMap;
    }
    
    // Builds the key with "%" in the TRS URL position to collect the state entries of every TRS on
    // this node.
    List<KeyValuePair> kvps = lqeStateReader.find(new TrsStateCoreKey(nodeId, "%").toString());

    trsStateMap = new HashMap<String, ITrsAccessState>(kvps.size());
    for (KeyValuePair kvp : kvps) {
      String trsUrl = TrsStateCoreKey.fromKey(kvp.key).getTrsUrl();
      
      try {
        // An entry that fails to load is logged and left out. Lookups for that TRS then return
        // null, and its access errors are neither recorded nor cleared.
        ITrsAccessState state = new TrsState(nodeId, trsUrl, new TrsStateCore(kvp.value), lqeStateReader.getKeyValueStore(), lqeErrorStore, true);
        trsStateMap.put(trsUrl, state);
      } catch (Exception e) {
        log.error(Messages.getServerString("LQESyncHelper.errorLoadingStates"), e);
      }
    }
    
    return trsStateMap;
  }

}
