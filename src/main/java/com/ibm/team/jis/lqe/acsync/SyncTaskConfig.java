package com.ibm.team.jis.lqe.acsync;

import com.ibm.team.integration.lqe.lib.acsync.ISyncTaskConfig;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList.ToolType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * LQE Sync task configuration class, for determining which entries in the Access Context
 * REST api should actually be pulled down and synch'd for individual Deployment Configurations.
 */
public class SyncTaskConfig implements ISyncTaskConfig {
  
  /*
   * Synchronize RES data
   */
  private static final boolean SYNC_RES = true;

  public SyncTaskConfig() {
  }

  /**
   * Check what type of tool the ACL came from. Right now, sync enabled for all LQE domains
   * 
   * @return true if ACLs of the given type should be synced.
   */
  @Override
  public boolean isSyncEnabledForAcl(AccessContextList ac) {
    // A null tool type is never synced.
    ToolType toolType = ac.getToolType();
    if (toolType != null) {
      if (toolType == ToolType.CCM || toolType == ToolType.QM
          || toolType == ToolType.RM || toolType == ToolType.GC) {
        return true;
      } else if (SYNC_RES && toolType == ToolType.DM) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String getReportableRestBaseUri(String aclUri) {
    try {
      URI uriObj = new URI(aclUri);
      
      String path = uriObj.getPath();
      int startIndex = 0;
      if (path.startsWith("/")) {
        startIndex = 1;
      }
      
      // The path must contain a '/' after its first segment. If it does not, indexOf returns -1
      // and substring throws. For example, "/ccm/process/project-areas/x" gives "/ccm".
      String firstSegment = path.substring(0, path.indexOf('/', startIndex));

      // Create and return the plain REST root uri by dropping the access context part of the path
      URI appBaseURI = new URI(uriObj.getScheme(), uriObj.getUserInfo(), uriObj.getHost(), uriObj.getPort(), firstSegment, uriObj.getQuery(), uriObj.getFragment());

      return appBaseURI.toString();
    } catch (URISyntaxException e) {
    }
    
    // Returned when either URI cannot be parsed.
    return null;
  }
}
