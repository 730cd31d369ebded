/*
 * Builds a JSON tree of resource groups, nesting each group under the group whose id matches its
 * parent id, starting from the root group id. createResourceGroupHierarchy checks its inputs,
 * swaps in the defaulted permissions from RGUtil and sets top-level keys naming "permissions-href"
 * as item identifier and "label" as item label. It then passes the "items" array to
 * addChildHierarchy, which recurses once per emitted group. Siblings are ordered with the
 * locale-aware comparators declared here: groups by label or id, users by user id.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IUser;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.utils.ObjectComparator;
import com.ibm.team.integration.lqe.lib.utils.StringComparator;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utilities associated with the resource group hierarchy.
 */
public class RGHierarchyUtil {
	public static JSONObject createResourceGroupHierarchy(
			String mimeType, String permHrefPrefix,
			Map<String, IResourceGroup> groups,
			Map<String, IResourceGroupPermissions> permissions,
			Locale locale
	) throws JSONException {
		if (groups == null)
			throw new IllegalArgumentException("groups must not be null");
		if (permissions == null)
			throw new IllegalArgumentException("permissions must not be null");

		JSONObject hierarchy = new JSONObject();
		// The map is replaced before any lookup, so addChildHierarchy reads permissions by group
		// id from the defaulted map, not the caller's.
		permissions = RGUtil.getDefaultedPermissions(groups, permissions);
		
		hierarchy.put("identifier", "permissions-href");
		hierarchy.put("label", "label");
		JSONArray items = new JSONArray();
        hierarchy.put("items", items);
		// The items array receives the groups whose parent id equals ROOT_GROUP_ID, and deeper
		// groups appear only nested under them.
		addChildHierarchy(RGConstants.ROOT_GROUP_ID, items, mimeType, permHrefPrefix, groups, permissions, locale);
		return hierarchy;
	}
	
    public static class ResourceGroupComparator extends ObjectComparator<IResourceGroup> {
        public ResourceGroupComparator(Locale locale) {
            super(locale);
        }
        
        @Override
        public String getPrimaryKey(IResourceGroup group) {
            // A null label falls back to the group id, so a group with label null and id "g1"
            // sorts as "g1" among labelled siblings.
            return group.getLabel()==null ? group.getGroupId() : group.getLabel();
        }
    }

    private static void addChildHierarchy(
			String parentId, JSONArray childArray, 
			String mimeType, String permHrefPrefix,
			Map<String, IResourceGroup> groups,
			Map<String, IResourceGroupPermissions> permissions,
			Locale locale
    ) throws JSONException {
		// A null parent id ends this branch, for example when a group passed down from the
		// previous level has a null id.
		if (parentId == null)
			return; // Reached the root - no parent
		if (childArray == null)
			throw new IllegalArgumentException("children must not be null");
		
		List<IResourceGroup> children = new ArrayList<IResourceGroup>();
		// Every level scans all groups, so building the tree costs about one full pass per emitted
		// group. A group whose parent chain never reaches the root is never emitted.
		for(IResourceGroup group : groups.values()) {
			if (parentId.equals(group.getParentId()))
				children.add(group);
		}
		Collections.sort(children, new ResourceGroupComparator(locale));
    	for(IResourceGroup group : children) {
    		JSONObject child = new JSONObject();
    		childArray.add(child);
    		child.put("group-href", group.getGroupId());
    		// Nesting follows getParentId, while parentGroupID records getPermissionParentId, so
    		// the two values can differ for the same group.
    		child.put("uiParentGroupID", group.getParentId());
    		child.put("parentGroupID", group.getPermissionParentId());
    		child.put("permissions-href", RGUtil.createPermHref(permHrefPrefix, group.getGroupId()));
    		String label;
    		// The default index group always shows a localized label with the engine name filled
    		// in, ignoring its stored label.
    		if (RGConstants.DEFAULT_INDEX_GROUP_ID.equals(group.getGroupId()))
    			label = MessageFormat.format(Messages.getClientString("resourcegroups.defaultIndexLabel", locale), "Lifecycle Query Engine");
    		else
    			label = group.getLabel();
    		child.put("label", label);
    		if (group.getGroupType() != null)
    			child.put("type", group.getGroupType().name());
    		IResourceGroupPermissions rgp = permissions.get(group.getGroupId());
    		if (rgp != null) {
        		// The ETag combines the permissions version with the MIME type, so the same
        		// version gives different ETags for different representations.
        		child.put("permissions-etag", RGUtil.constructETag(rgp.getVersion(), mimeType));
        		child.put("inheritPermissions", rgp.getInheritPermissions());
        		// The user and user-group keys are omitted when empty rather than written as empty
        		// arrays.
        		if (!rgp.getAuthorizedUsers().isEmpty()) {
        			JSONArray userArray = new JSONArray();
        			ArrayList<IUser> users = new ArrayList<IUser>(rgp.getAuthorizedUsers().values());
        			Collections.sort(users, new UserComparator(locale));
        			for(IUser user : users)
        				userArray.add(user.getJSON());
            		child.put("authorizedUsers", userArray);
        		}
        		if (!rgp.getAuthorizedUserGroupIDs().isEmpty()) {
        			ArrayList<String> groupIds = new ArrayList<String>(rgp.getAuthorizedUserGroupIDs());
        			Collections.sort(groupIds, new StringComparator(locale));
        			child.put("authorizedUserGroupIDs", groupIds, false);
        		}
    		}
    		JSONArray grandChildren = new JSONArray();
    		addChildHierarchy(group.getGroupId(), grandChildren, mimeType, permHrefPrefix, groups, permissions, locale);
    		// Leaf groups get no "children" key at all, so clients must treat a missing key as no
    		// children.
    		if (grandChildren.size() > 0)
        		child.put("children", grandChildren);
    	}
	}

    public static class UserComparator extends ObjectComparator<IUser> {
        public UserComparator(Locale locale) {
            super(locale);
        }

        @Override
        public String getPrimaryKey(IUser user) {
            // Users sort by user id, not by any display name in their JSON.
            return user.getUserId();
        }
    }
}
