/*
 * Leaf of a group tree: QB_Group ANDs these resources into one compound and scans them for
 * searches, metric checks and BIND collection.
 */
package com.ibm.team.integration.reporting.model.qb;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of resources.
 */
public final class QB_GroupResource extends QB_Group
{
  private List<QB_Resource> resources;

  public QB_GroupResource(QB_GlobalData globalData)
  {
    super(globalData);

    resources = new ArrayList<QB_Resource>();
  }

  public List<QB_Resource> getResources()
  {
    // The live list is returned, so changes through it alter the group.
    return resources;
  }

  public void addResource(QB_Resource resource)
  {
    this.resources.add(resource);
  }
}
