/*
 * Node of a group tree whose member groups are joined by AND or OR; QB_Group recurses through
 * getMembers and uses isOrGroup to pick an OR or AND compound when several members are included.
 */
package com.ibm.team.integration.reporting.model.qb;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of resources.
 */
public final class QB_GroupLogical extends QB_Group
{
  private boolean isOrGroup;
  private List<QB_Group> members;

  public QB_GroupLogical(QB_GlobalData globalData)
  {
    super(globalData);

    members = new ArrayList<QB_Group>();
    // Groups are AND groups until initialize(true) is called.
    isOrGroup = false;
  }

  public void initialize(boolean isOrGroup)
  {
    this.isOrGroup = isOrGroup;
  }

  public void addMember(QB_Group member)
  {
    this.members.add(member);
  }

  public List<QB_Group> getMembers()
  {
    return this.members;
  }

  public boolean isOrGroup()
  {
    return isOrGroup;
  }
}
