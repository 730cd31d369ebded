package com.ibm.team.integration.reporting.model.qb;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for grouping resources.
 */
public abstract class QB_Group extends QB_Base
{
  public QB_Group(QB_GlobalData globalData)
  {
    super(globalData);
  }

  /**
   * Search for a resource by domain id and label.
   * 
   * @param domainId
   *          Domain id to search for.
   * @param domainLabel
   *          Domain label to search for.
   * @return List of matching resources, or empty list if none.
   */
  public List<QB_Resource> findResource(String domainId, String domainLabel)
  {
    List<QB_Resource> resourceList = new ArrayList<QB_Resource>();
    findResourceInGroup(this, domainId, domainLabel, resourceList);

    return resourceList;
  }

  private void findResourceInGroup(QB_Group group, String domainId, String domainLabel,
          List<QB_Resource> resourceList)
  {
    if (group instanceof QB_GroupResource)
    {
      QB_GroupResource resourceGroup = (QB_GroupResource) group;
      List<QB_Resource> resources = resourceGroup.getResources();
      for (QB_Resource resource : resources)
      {
        // Match given domain id/label to resource id/label values in the group
        if (domainId.equals(resource.getDomainId()) && domainLabel.equals(resource.getDomainLabel()))
          resourceList.add(resource);
      }
    }
    else if (group instanceof QB_GroupLogical)
    {
      // Recurse through all members
      List<QB_Group> members = ((QB_GroupLogical) group).getMembers();
      for (QB_Group member : members)
        findResourceInGroup(member, domainId, domainLabel, resourceList);
    }
  }

  /**
   * Returns if this context group contains any metric resource or not.
   * 
   * @return true if context group contains at least one metric category resource 
   * or false if none.
   */
  public boolean isMetricQuery()
  {
    return isMetricQuery(this); 
  }

  private boolean isMetricQuery(QB_Group group)
  {
    boolean isMetric = false;
    if (group instanceof QB_GroupResource)
    {
      QB_GroupResource resourceGroup = (QB_GroupResource) group;

      List<QB_Resource> resources = resourceGroup.getResources();
      for (QB_Resource resource : resources)
      {
        if (resource.isMetricType())
        {
          isMetric = true; // Found a metrics resource
          break;
        }     
      }
    }
    else if (group instanceof QB_GroupLogical)
    {
      // Recurse until we find a metrics resource
      List<QB_Group> members = ((QB_GroupLogical) group).getMembers();
      for (QB_Group member : members)
      {
        isMetric = isMetricQuery(member);
        if (isMetric)
          break; // Found a metrics resource
      }
    }
    
    return isMetric;
  }
  
  public int size()
  {
    // Only QB_GroupResource and QB_GroupLogical are handled; any other subclass would fail the
    // cast.
    return (this instanceof QB_GroupResource) ? 
              ((QB_GroupResource) this).getResources().size() : ((QB_GroupLogical) this).getMembers().size();
  }

  /**
   * Returns if this context group contains any metric resource or not.
   * 
   * @return true if context group contains at least one metric category resource 
   * or false if none.
   */
  public boolean containsMetricResource()
  {
    return containsMetricResource(this);
  }

  private boolean containsMetricResource(QB_Group group)
  {
    if (group instanceof QB_GroupResource)
    {
      QB_GroupResource resourceGroup = (QB_GroupResource) group;

      List<QB_Resource> resources = resourceGroup.getResources();
      for (QB_Resource resource : resources)
      {
        if (resource.isMetricType())
          return true; // Found a metrics resource
      }
    }
    else if (group instanceof QB_GroupLogical)
    {
      // Recurse until we find a metrics resource
      List<QB_Group> members = ((QB_GroupLogical) group).getMembers();
      for (QB_Group member : members)
      {
        if (containsMetricResource(member))
          return true; // Found a metrics resource
      }
    }

    return false;
  }

  /**
   * Runs at the start of every generation, so each resource's "addExpressions" state is set to
   * true before compounds are built.
   */
  private void resetResourceAddGraphsToQuery(QB_Group group)
  {
    if (group instanceof QB_GroupResource)
    {
      QB_GroupResource resourceGroup = (QB_GroupResource) group;

      // Reset states for all resources in the group.
      List<QB_Resource> resources = resourceGroup.getResources();
      for (QB_Resource resource : resources)
      {
        resource.setState("addExpressions", true);
      }
    }
    else if (group instanceof QB_GroupLogical)
    {
      // Recurse through members until we have processed each one
      List<QB_Group> members = ((QB_GroupLogical) group).getMembers();
      for (QB_Group member : members)
      {
        resetResourceAddGraphsToQuery(member);
      }
    }
  }

  /**
   * Create a SPARQL query corresponding to the query group.
   * 
   * @param query
   *          Query to add query group to.
   * @param indent
   *          Indent level to format at.
   * @param specificResources
   *          Resources to restrict the generated groups to, or null or empty
   *          for all.
   */
  public void generateGroupResources(StringBuilder query, int indent,
          List<QB_Resource> specificResources)
  {
    // Reset resource processing state for the group
    resetResourceAddGraphsToQuery(this);

    // Check if this group is included
    boolean includeGroup = includeGroup(this, specificResources);
    if (includeGroup)
    {
      // Create the query expressions for this group
      QB_Compound compound = createGroupCompound(this, specificResources);

      // A group that yields no compound, or an empty one, writes nothing, and its BIND expressions
      // are skipped as well.
      if (compound != null && !compound.isEmpty())
      {
        // Generate query for the group
        compound.generateQuery(query, indent);

        // Collect the "BIND" expressions of the included resources
        List<QB_Expression> bindExpressions = new ArrayList<QB_Expression>();
        // BIND expressions are collected only after the group patterns are generated, so they
        // always appear after them in the query.
        addGroupBindExpressions(this, bindExpressions, specificResources);
        if (!bindExpressions.isEmpty())
        {
          // Create a compound for all the BIND expressions
          QB_Compound bindCompound = createAbstractionInstance(QB_CompoundAND.class);
          bindCompound.initialize(true);
          bindCompound.addAll(bindExpressions);
          
          // Generate query for the bind expressions
          bindCompound.appendNewline(query, indent);
          bindCompound.injectComment(query, indent, "Add resource group BIND statments");
          bindCompound.appendNewline(query, indent);
          bindCompound.generateQuery(query, indent);
        }
      }
    }
  }

  private boolean includeGroup(QB_Group group, List<QB_Resource> specificResources)
  {
    // If specific resources are given, include only groups that contain
    // them, else include every group.
    boolean includeGroup = true;
    // A null or empty list means every group is included.
    if (specificResources != null && specificResources.size() > 0)
    {
      includeGroup = false;

      // Is group a resource group?
      if (group instanceof QB_GroupResource)
      {
        // For each resource in the group see if it is included in the passed in resources
        QB_GroupResource resourceGroup = (QB_GroupResource) group;
        List<QB_Resource> resources = resourceGroup.getResources();
        for (QB_Resource resource : resources)
        {
          // Membership uses QB_Resource equality. One matching resource is enough to include the
          // whole resource group.
          if (specificResources.contains(resource))
          {
            includeGroup = true;
            break;
          }
        }
      }
      else if (group instanceof QB_GroupLogical)
      {
        // Recurse through each member to see if it should be included or not
        QB_GroupLogical logicalGroup = (QB_GroupLogical) group;
        List<QB_Group> groups = logicalGroup.getMembers();
        for (QB_Group childGroup : groups)
        {
          // A logical group is included if any member is, whether it is an AND or an OR group.
          if (includeGroup(childGroup, specificResources))
          {
            // If member should be included, then include this group
            includeGroup = true;
            break;
          }
        }
      }
    }

    return includeGroup;
  }

  private QB_Compound createGroupCompound(QB_Group group, List<QB_Resource> specificResources)
  {
    QB_Compound compound = null;

    // A resource group generates itself as a compound, since
    // multiple types have been AND'ed together.
    if (group instanceof QB_GroupResource && group.size() > 0)
    {
      compound = createAbstractionInstance(QB_CompoundAND.class);
      compound.initialize(true);

      // Add all the resources in the group to a compound
      QB_GroupResource resourceGroup = (QB_GroupResource) group;
      List<QB_Resource> members = resourceGroup.getResources();
      for (QB_Resource resource : members)
      {
        compound.add(resource);
      }
    }
    else if (group instanceof QB_GroupLogical && group.size() > 0)
    {
      // Make list of child groups with resources included
      List<QB_Group> childGroups = new ArrayList<QB_Group>();
      QB_GroupLogical logicalGroup = (QB_GroupLogical) group;
      List<QB_Group> members = logicalGroup.getMembers();
      for (QB_Group childGroup : members)
      {
        // Recursive call to see if this child group should be included
        if (includeGroup(childGroup, specificResources))
        {
          // Its included so add it to our list
          childGroups.add(childGroup);
        }
      }

      // See how many groups we have to combine
      if (childGroups.size() == 1)
      {
        // If there is only one child then no need for a compound, just return the only child
        compound = createGroupCompound(childGroups.get(0), specificResources);
      }
      else if (childGroups.size() > 1)
      {
        // We have more than 1 group so we need to add a compound
        boolean isOrGroup = logicalGroup.isOrGroup();
        if (isOrGroup)
          // Use Or if the logical group is marked as 'Or'
          compound = createAbstractionInstance(QB_CompoundOR.class);
        else
          // Use And if the logical group is marked as 'And'
          compound = createAbstractionInstance(QB_CompoundAND.class);

        // New compound so initialize it
        compound.initialize(!isOrGroup);

        // Process members of this compound group
        for (QB_Group childGroup : childGroups)
        {
          QB_Compound childCompound = createGroupCompound(childGroup, specificResources);
          // Children that produce no compound are skipped, so the result can have fewer members
          // than childGroups.
          if (childCompound != null)
            compound.add(childCompound);
        }
      }
    }

    return compound;
  }

  private void addGroupBindExpressions(QB_Group group,
                                       List<QB_Expression> bindExpressions,
                                       List<QB_Resource> specificResources)
  {
    if (group instanceof QB_GroupResource && group.size() > 0)
    {
      // Collect the bind expressions of all the resources in the group
      QB_GroupResource resourceGroup = (QB_GroupResource) group;
      List<QB_Resource> members = resourceGroup.getResources();
      for (QB_Resource resource : members)
      {
        // Get all the bind expressions for this resource and add them to our list
        // if they haven't been included already
        for (QB_Bind bindExpression : resource.getBindExpressions())
        {
          // Removes duplicates by equality and keeps first-seen order across all resources.
          if (!bindExpressions.contains(bindExpression))
            bindExpressions.add(bindExpression);
        }
      }
    }
    else if (group instanceof QB_GroupLogical && group.size() > 0)
    {
      // Recurse through child groups to get their bind expressions
      QB_GroupLogical logicalGroup = (QB_GroupLogical) group;
      List<QB_Group> childGroups = logicalGroup.getMembers();
      for (QB_Group childGroup : childGroups)
      {
        // Recursive call to see if this child group should be included
        if (includeGroup(childGroup, specificResources))
          addGroupBindExpressions(childGroup, bindExpressions, specificResources);
      }
    }
  }

  @Override
  public String toString()
  {
    // Show what kind of group this is
    StringBuilder buf = new StringBuilder(getClass().getSimpleName());
    if (this instanceof QB_GroupLogical)
    {
      String typeOfGroup = (((QB_GroupLogical) this).isOrGroup()) ? "(OR)" : "(AND)";
      buf.append(typeOfGroup);
    }

    // Add how many members are in the group, this is just for debugging...
    int numMembers = (this instanceof QB_GroupResource) ? 
              ((QB_GroupResource) this).getResources().size() : ((QB_GroupLogical) this).getMembers().size();
    buf.append(": ").append(numMembers).append(" members");
    return buf.toString();
  }
}
