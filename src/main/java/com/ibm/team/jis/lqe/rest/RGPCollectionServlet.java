/*
 * Lists resource group permissions as a JSON collection for GET and HEAD. getResources reads the
 * permissions store and the group provider from servlet context attributes. It fetches permissions
 * without caching: all of them, or only those for the user group named in the userGroupIdFilter
 * query parameter. Each entry becomes a Resource whose entity carries the group id, an ETag built
 * from the permissions version, a link to that group's permissions resource, and a display label.
 * The two lookup helpers turn a missing or wrongly typed attribute into a 503 before any data is
 * read.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpServiceUnavailableException;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONObject;

/** Collection of resource group permissions. Entity bodies are application/json.
 */
public class RGPCollectionServlet extends AbstractJsonCollectionServlet
{    
    private static final long serialVersionUID = 1L;
    
    private static final String[] ALLOWED_METHODS =
        { "GET", "HEAD" };

    @Override
    protected List<Resource> getResources(HttpServletRequest req)
            throws HttpResponseException
    {
        List<Resource> resources = new ArrayList<Resource>();

        IResourceGroupProvider rgProvider = getRGProvider(req);
        IResourceGroupPermissionsStore rgpStore = getRGPStore(req);
        // Every read in this method bypasses caches, so the list reflects the stores' current
        // state.
        boolean allowCached = false;
        String userGroupId = req.getParameter("userGroupIdFilter"); //$NON-NLS-1$
        try
        {
            // A null parameter means no filter. An empty string is not treated as absent and is
            // passed to the store as a user group id.
            Map<String,IResourceGroupPermissions> permissions = 
                (userGroupId == null) ?
                    rgpStore.getAllPermissions(allowCached) :
                    rgpStore.findPermissionsByUserGroup(userGroupId, allowCached);
            Map<String,IResourceGroup> resourceGroups =
                    rgProvider.getResourceGroups(allowCached);
            for (Map.Entry<String, IResourceGroupPermissions> entry : permissions.entrySet())
            {
                String groupId = entry.getKey();
                IResourceGroupPermissions rgp = entry.getValue();
                // May be null when permissions exist for a group the provider does not report; the
                // label then falls back to the group id.
                IResourceGroup rg = resourceGroups.get(groupId);

                JSONObject json = rgp.toJSON(LQEUtil.getResponseLocale(req));
                json.put("resourceGroupID", groupId);
                // The same tag is stored as the "permissions-etag" field of the JSON and as the
                // Resource's own ETag.
                String etag = RGUtil.constructETag(rgp.getVersion(),
                    ContentType.APPLICATION_JSON.getMimeType());
                json.put("permissions-etag", etag);
                String href = RGUtil.createPermHref(
                    createPermHrefPrefix(req), groupId);
                json.put("permissions-href", href);
                // The label is added after this line but still appears in the entity, because
                // Resource keeps the JSONObject reference it is given.
                Resource rgpResource = new Resource(json, etag, groupId, null);
                if (rg != null && rg.getLabel() != null)
                    json.put("label", rg.getLabel());
                else
                    json.put("label", groupId);
                resources.add(rgpResource);
            }
        }
        catch (Throwable t)
        {
            // Anything thrown while reading or building, runtime errors included, becomes a 500
            // with a localized message. The 503s from the lookups above are thrown outside this
            // try and pass through unchanged.
            throw new HttpInternalServerErrorException(
                    Messages.getClientString(
                        "RGPCollectionServlet.rgpRetrievalError", req), t);
        }
        
        return resources;
    }

    @Override
    protected Resource createResource(HttpServletRequest req)
            throws HttpResponseException
    {
        // createResource should never be called, since only GET and HEAD are supported.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String[] getAllowedMethods()
    {
        return ALLOWED_METHODS;
    }
    
    /**
     * Reads the permissions store from the "lqe.rgpStore" context attribute. A failed cast, caught
     * as Throwable, and an absent attribute both end as a 503 with the same localized message.
     */
    private IResourceGroupPermissionsStore getRGPStore(
        HttpServletRequest req)
        throws HttpServiceUnavailableException
    {
        IResourceGroupPermissionsStore rgpStore = null;
        try
        {
            rgpStore = (IResourceGroupPermissionsStore)getServletContext()
                .getAttribute("lqe.rgpStore");
        }
        catch (Throwable e)
        {
            throw new HttpServiceUnavailableException(
                Messages.getClientString(
                    "RGPCollectionServlet.noStore", //$NON-NLS-1$
                    LQEUtil.getResponseLocale(req)));
        }
        
        if (rgpStore == null)
        {
            throw new HttpServiceUnavailableException(
                Messages.getClientString(
                    "RGPCollectionServlet.noStore", //$NON-NLS-1$
                    LQEUtil.getResponseLocale(req)));
        }
        
        return rgpStore;   
    }
    
    /**
     * Same pattern for the group provider under "lqe.rgProvider", with its own message key.
     */
    private IResourceGroupProvider getRGProvider(
        HttpServletRequest req)
        throws HttpServiceUnavailableException
    {
        IResourceGroupProvider rgProvider = null;
        try
        {
            rgProvider = (IResourceGroupProvider)getServletContext()
                .getAttribute("lqe.rgProvider");
        }
        catch (Throwable e)
        {
            throw new HttpServiceUnavailableException(
                Messages.getClientString(
                    "RGPCollectionServlet.noProvider", //$NON-NLS-1$
                    LQEUtil.getResponseLocale(req)));            
        }

        if (rgProvider == null)
        {
            throw new HttpServiceUnavailableException(
                Messages.getClientString(
                    "RGPCollectionServlet.noProvider", //$NON-NLS-1$
                    LQEUtil.getResponseLocale(req)));            
        }

        return rgProvider;        
    }
    
    private String createPermHrefPrefix(HttpServletRequest req)
    {
        // Example: context path "/lqe" gives "/lqe/rgp/", which RGUtil.createPermHref combines
        // with each group id.
        return new StringBuilder(String.valueOf(req.getContextPath()))
                        .append("/rgp/") //$NON-NLS-1$
                        .toString();
    }

}
