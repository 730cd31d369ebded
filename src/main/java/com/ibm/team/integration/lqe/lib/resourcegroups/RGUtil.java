package com.ibm.team.integration.lqe.lib.resourcegroups;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RGUtil {

    private static final Log log = LogFactory.getLog(RGUtil.class);

    /**
     * Builds webContextPath followed by the encoded group id. The URI constructor quotes any
     * illegal path characters, but URL-safe Base64 only yields letters, digits, '-' and '_', so
     * the id is appended unchanged.
     */
    public static String createPermHref(String webContextPath, String groupId) {
        try {
            return webContextPath + new URI(null, urlEncodeGroupId(groupId), null).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * URL-safe Base64 of the UTF-8 bytes without padding, so the result can sit in a URL path. For
     * example, "ab" becomes "YWI" where standard Base64 gives "YWI=". A null groupId surfaces as
     * IllegalStateException.
     */
    public static String urlEncodeGroupId(String groupId) {
        try {
            return Base64.encodeBase64URLSafeString(groupId.getBytes(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            // Shouldn't happen UTF-8 should be supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses urlEncodeGroupId. The commons-codec decoder accepts both the URL-safe and the
     * standard alphabet.
     */
    public static String urlDecodeGroupId(String urlDecodedGroupId) {
        try {
            return new String(Base64.decodeBase64(urlDecodedGroupId), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Shouldn't happen UTF-8 should be supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns, keyed by group id, every known group the user may see, either directly or through
     * the chain of parents it inherits from. The caller's permissions map is not modified.
     */
    public static Map<String, IResourceGroup> getPermittedResourceGroups(
            String loginId,
            Set<String> userGroupIds,
            Map<String, IResourceGroup> resourceGroups,
            Map<String, IResourceGroupPermissions> permissions,
            boolean loginIdTrimmedOfDomain) {

        Map<String, IResourceGroup> permittedResourceGroups = new HashMap<String, IResourceGroup>();
        // We need to do defaulting in this method based on the known resource groups and not the given
        // resource group id list or else we might default an ancestor security to default which is not desired.
        permissions = RGUtil.getDefaultedPermissions(resourceGroups, permissions);

        // Every group is evaluated on its own, so a group reached only as someone's parent is
        // still judged by its own settings in its own iteration.
        for (IResourceGroup resourceGroup : resourceGroups.values()) {
            String groupId = resourceGroup.getGroupId();
            IResourceGroup effectiveResourceGroup = resourceGroup;
            // Non-null for every known group, because getDefaultedPermissions filled in any
            // missing entry.
            IResourceGroupPermissions rgp = permissions.get(resourceGroup.getGroupId());
            
            // Check the security of the group we were given
            // NOTE: We're not defaulting higher levels in the hierarchy here when just our own
            //       settings aren't present because the outer for loop will process all of the 
            //       resource groups so we'll eventually do defaulting later or earlier on that
            //       higher level resource group.
            if (isPermitted(loginId, userGroupIds, rgp, loginIdTrimmedOfDomain)) {
                // User is explicitly allowed access to the resource group.
                permittedResourceGroups.put(groupId, resourceGroup);
            }
            
            // Walk up the parents while permissions are inherited, stopping at a missing or unknown parent.
            while (rgp.getInheritPermissions()) {
                // The loop condition reads the permissions of the level just checked, so the walk
                // stops after the first ancestor that does not inherit. For example, if A inherits
                // from B and B does not inherit from C, then A is checked against A and B, and
                // never against C.
                String parentId = effectiveResourceGroup.getPermissionParentId();
                if (parentId == null) {
                    log.debug(MessageFormat.format("Resource group inherits from unknown parent. groupId={0} parentId={1}", 
                            effectiveResourceGroup.getGroupId(), parentId)); //$NON-NLS-1$
                    break;
                }
                if (resourceGroups.containsKey(parentId)) {
                    // Parents outside resourceGroups end the walk, so permissions stored for an
                    // unknown parent never grant access.
                    effectiveResourceGroup = resourceGroups.get(parentId);
                    // Since resource groups are required to have a default entry we should never be missing the parent entries.
                    rgp = permissions.get(effectiveResourceGroup.getGroupId());
                    if (isPermitted(loginId, userGroupIds, rgp, loginIdTrimmedOfDomain)) {
                        // User is explicitly allowed access to the resource group.
                        permittedResourceGroups.put(groupId, resourceGroup);
                    }                        
                } else {
                    log.debug(MessageFormat.format("Resource group inherits from unknown parent. groupId={0} parentId={1}", 
                            effectiveResourceGroup.getGroupId(), parentId)); //$NON-NLS-1$
                    break;
                }
            }
        }        
        return permittedResourceGroups;
    }    

    /**
     * Users are matched first. A null or empty userGroupIds means only the user list can grant
     * access.
     */
    private static boolean isPermitted(String loginId, Set<String> userGroupIds, IResourceGroupPermissions rgp, boolean loginIdTrimmedOfDomain) {
        
        // If user is explicitly in the user list, then always allow.
        if ((!loginIdTrimmedOfDomain && rgp.getAuthorizedUsers().containsKey(loginId))
                || (loginIdTrimmedOfDomain && containsCaseInsensitive(loginId, rgp.getAuthorizedUsers().keySet()))) {
            return true;
        }
        
        // Else if user is in a group in the group list, then allow.
        else if (userGroupIds != null && !userGroupIds.isEmpty()) {
            for (String userGroupId : rgp.getAuthorizedUserGroupIDs()) {
                if (userGroupIds.contains(userGroupId)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Works on a copy, so the caller's map is untouched and stored entries are never overwritten.
     * Each group and its direct parent get a default entry if they have none, even when that
     * parent is not itself a known group.
     */
    public static Map<String, IResourceGroupPermissions> getDefaultedPermissions(
            Map<String, IResourceGroup> resourceGroups,
            Map<String, IResourceGroupPermissions> permissions) {
        
        permissions = new HashMap<String, IResourceGroupPermissions>(permissions);
        for (IResourceGroup resourceGroup : resourceGroups.values()) {
           String groupId = resourceGroup.getGroupId();
           if (!permissions.containsKey(groupId)) {
               permissions.put(groupId, RGUtil.getDefaultPermissions(groupId));
           }
           String parentId = resourceGroup.getPermissionParentId();
           if (parentId != null && !permissions.containsKey(parentId)) {
               permissions.put(parentId, RGUtil.getDefaultPermissions(parentId));
           }
        }
        return permissions;
    }
    
    /**
     * Returns shared constants rather than new objects, so callers must not rely on getting a
     * distinct instance.
     */
    public static IResourceGroupPermissions getDefaultPermissions(String groupId) {
        if (groupId == null) {
            throw new IllegalArgumentException("groupId must not be null");
        }
        if (groupId.equals(RGConstants.ROOT_GROUP_ID)) {
            // ROOT Group
            return RGConstants.DEFAULT_ROOT_PERMISSIONS;
        } else if (groupId.equals(RGConstants.DEFAULT_INDEX_GROUP_ID)) {
            // INDEX GROUP
            return RGConstants.DEFAULT_INDEX_PERMISSIONS;
        } else {
            // Default resource group settings.
            return RGConstants.DEFAULT_RESOURCE_GROUP_PERMISSIONS;
        }
    }

    /**
     * Returns true if the specified permissions are purely for the defaults parameters.
     * 
     * @param groupId
     * @param permissions
     * @return true if permissions match the default state, otherwise false.
     */
    public static boolean matchesDefaultPermissions(String groupId, IResourceGroupPermissions permissions) {
        if (groupId == null) {
            throw new IllegalArgumentException("groupId must not be null");
        }
        // Only inheritance, group ids and users are compared; the version is ignored.
        IResourceGroupPermissions defaultPermissions = getDefaultPermissions(groupId);

        if (permissions == null) {
            if (defaultPermissions == null) {
                return true;
            } else {
                return false;
            }
        } else if (defaultPermissions == null) {
            return false;
        }

        // Check all of the "physical" configuration properties of the permission.
        if (defaultPermissions.getInheritPermissions() != permissions.getInheritPermissions()) {
            return false;
        }
        
        if (!defaultPermissions.getAuthorizedUserGroupIDs().equals(permissions.getAuthorizedUserGroupIDs())) {
            return false;
        }
        
        if (!defaultPermissions.getAuthorizedUsers().equals(permissions.getAuthorizedUsers())) {
            return false;
        }
        
        return true;
    }   

    /**
     * Constructs the etag given the version.
     * @param version
     * @param mediaType
     * @return etag
     */
    public static String constructETag(long version, String mediaType) {
        // Weak ETag combining version and media type; for example, version 7 with
        // "application/json" gives W/"7:application/json".
        return "W/\"" + version + ":" + mediaType + "\"";
    }

    /**
     * Returns true if permissions are set such that all users are granted full access to the index (i.e. no additional security) else false.
     * 
     * @param permissionsById
     * @return true if only the default index permissions are present, otherwise false.
     */
    public static boolean isDefaultConfig(Map<String, IResourceGroupPermissions> permissionsById) {
        if (permissionsById == null) {
            return false;
        }

        // Any entry besides the index group means extra security is configured.
        if (permissionsById.size() != 1) {
            return false;
        }

        // INDEX GROUP is set to default value
        if (permissionsById.get(RGConstants.DEFAULT_INDEX_GROUP_ID) == RGConstants.DEFAULT_INDEX_PERMISSIONS) {
            return true;
        }

        return false;
    }

    /**
     * A null value never matches, since equalsIgnoreCase(null) returns false.
     */
    private static boolean containsCaseInsensitive(String value, Set<String> set) {
        for (String setElement : set) {
            if (setElement.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
