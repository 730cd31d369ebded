/*
 * Exposes the permissions of a single resource group and answers which groups a user may see. A
 * GET whose trimmed path has the form users/<id>/member-of is handled here: the user's user
 * groups, all groups and all permissions are combined by RGUtil.getPermittedResourceGroups into a
 * list of group ids. Every other GET goes to the base resource servlet, which calls
 * getRequestedResource to load the group's stored permissions, or defaults when none are stored.
 * Patch and replace share handlePatchOrReplace, which validates the submitted JSON, reads the
 * current version and writes through the store. Provider, stores and configuration all come from
 * servlet context attributes, looked up on each request.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpMethodNotAllowedException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpServiceUnavailableException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGPKey;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceVersionConflictException;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.RestSet;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Permissions for a single resource group.  All IDs are expected to be presented in a URL-encoded form. 
 */
public class RGPResourceServlet extends AbstractJsonResourceServlet
{
    private static final Log _logger = LogFactory.getLog(AbstractJsonResourceServlet.class);
    
    private static final long serialVersionUID = 1L;
    
    /**
     * HEAD, GET, PUT and POST are reported as allowed; a delete that still reaches removeResource
     * is answered with 405.
     */
    private static final String[] ALLOWED_METHODS =
        { 
            HttpConstants.HttpMethod.HEAD.name(), 
            HttpConstants.HttpMethod.GET.name(),
            HttpConstants.HttpMethod.PUT.name(),
            HttpConstants.HttpMethod.POST.name(),
        };

    /**
     * Matched against the slash-trimmed path info. Group 1 is the user id segment, which cannot
     * contain a slash.
     */
    private final static Pattern USER_MEMBER_OF_PATTERN = Pattern.compile("^users/([^/]+)/member-of$"); //$NON-NLS-1$

    private static final String APPLICATION_JSON_UTF8 = ContentType.APPLICATION_JSON.toString();
    /**
     * Key of each element in the member-of response array.
     */
    private static final String JSON_ID_KEY = "id"; //$NON-NLS-1$
    
    /** Retrieve the key into the lib-store for the resource represented by the URI of the request.
     * @param req the ServletRequest for the get request.
     * @return the RGPKey for the resource.
     * @throws UnsupportedEncodingException if the group Id contained in the request cannot be URL-decoded
     */
    protected RGPKey getKeyForResource(HttpServletRequest req) throws UnsupportedEncodingException
    {
        // Every leading slash is removed, so "//g1" becomes "g1", and the remainder is URL-decoded
        // into the group id. Unlike getPathInfo, this method leaves a trailing slash in place.
        String path = req.getPathInfo(); // strip off the beginning slash
        while (path.startsWith("/"))
            path = path.substring(1);
        return new RGPKey(RGUtil.urlDecodeGroupId(path));
    }
    
/* (non-Javadoc)
 * @see com.ibm.team.jis.lqe.rest.AbstractJsonResourceServlet#getAllowedMethods()
 */
@Override
protected String[] getAllowedMethods()
    {
        return ALLOWED_METHODS;
    }

    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp)
      throws ServletException,
             IOException
    {
        // Example: path info "/users/u1/member-of/" is trimmed to "users/u1/member-of", which
        // matches with user id "u1"; "/g1" becomes "g1" and goes to the base class.
        String pathInfo = getPathInfo(req);

        // If the path ends in "member-of" then the request is some variant
        // of http://server:port/context/rgr/users/<user-id>/member-of and
        // it returns the resource groups the given user has permission to see.
        Matcher matcher;
        if ((matcher = USER_MEMBER_OF_PATTERN.matcher(pathInfo)).matches())
        {
            try {
                IResourceGroupPermissionsStore rgpStore = getRGPStore(req);
                IResourceGroupProvider rgProvider = getRGProvider(req);
                String userId = matcher.group(1); // expected to be URL encoded and escaped
                IUserGroupStore userGroupStore =  getUserGroupStore(req);

                // The configured caching choice applies to all three reads below.
                boolean useCaching = ConfigUtil.useGroupCaching(getServletContext());
                Map<String,IResourceGroup> groups =
                        rgProvider.getResourceGroups(useCaching);
                Map<String,IResourceGroupPermissions> permissions = null;
                RestSet<String> userGroupIds = null;

                permissions = rgpStore.getAllPermissions(useCaching);
                // The same flag goes to both the user-group lookup and the permission check, so
                // user ids are compared the same way in each.
                boolean caseInsensitive = getQueryConfig().get(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON);
                userGroupIds = userGroupStore.getGroupsUserBelongsTo(userId, caseInsensitive, useCaching);
                // A null result from the user group store is passed on as null rather than as an
                // empty set.
                Map<String, IResourceGroup> permittedGroups = RGUtil.getPermittedResourceGroups
                        (userId, userGroupIds == null? null : userGroupIds.resources(), groups, permissions, caseInsensitive);

                resp.setStatus(200);
                resp.setContentType(APPLICATION_JSON_UTF8);
                JSONObject collection = new JSONObject();
                // Response shape: {"collection":[{"id":"g1"},{"id":"g2"}]}, with one object per
                // permitted group id, in the key order of the returned map.
                collection.put("collection", idsToJsonArray(permittedGroups.keySet())); //$NON-NLS-1$
                collection.write(resp.getWriter());
                
            } catch (ResourceGroupException e) {
                HttpErrorWriter.internalError(req, resp, e, false);
            } catch (JSONException e) {
                // Any JSONException is reported as a bad request, whether it comes from reading
                // the query configuration or from building this output.
                HttpErrorWriter.badRequest(req, resp, e);
            } catch (UserGroupException.UserGroupStorageException e) {
                HttpErrorWriter.internalError(req, resp, e, false);
            }
        }
        else
        {
            // standard RGP
            super.doGet(req, resp);
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONArray idsToJsonArray(Set<String> ids) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String id : ids) {
            JSONObject jsonUser = new JSONObject();
            jsonUser.put(JSON_ID_KEY, id);
            jsonArray.add(jsonUser);
        }
        return jsonArray;
    }

    private String getPathInfo(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        // A null path info is treated as the empty path, which never matches the member-of
        // pattern.
        if (pathInfo == null)
            return ""; //$NON-NLS-1$

        // A doGet() on path /rgp/objects/my/object results in a
        // request to a servlet mapped to /rgr/* being passed the
        // path-info of /rgp/objects/my/object and a servlet mapped
        // to /rgr/objects/* being passed the path-info /my/object.
        // (note that the request attributes javax.servlet.include.*
        // might be what we want to parse to find the path, but
        // that route overcomplicates the code).        
        if (pathInfo.startsWith("/")) //$NON-NLS-1$
            pathInfo = pathInfo.substring(1);

        // cut off trailing slash.
        if (pathInfo.endsWith("/")) //$NON-NLS-1$
            pathInfo = pathInfo.substring(0, pathInfo.length()-1);

        return pathInfo;
    }

    @Override
    protected Resource getRequestedResource(HttpServletRequest req)
            throws HttpResponseException
    {
        // These lookups happen before the try, so their 503s are thrown directly.
        IResourceGroupPermissionsStore rgpStore = getRGPStore(req);
        IResourceGroupProvider rgProvider = getRGProvider(req);
        try
        {
            RGPKey key = getKeyForResource(req);
            IResourceGroupPermissions rgp;
            // The group list is read uncached. A group must currently be reported by the provider
            // for its permissions to be served, even if the store holds an entry for it.
            Map<String,IResourceGroup> groups = rgProvider.getResourceGroups(false);

            // 404 when the resource group is unknown
            if (!groups.containsKey(key.getGroupId()))
            {
                throw new HttpNotFoundException(
                        Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));  //$NON-NLS-1$
            }
            try
            {
                // A known group with nothing stored yields RGUtil's default permissions instead of
                // a 404, so every known group has a readable resource.
                rgp = rgpStore.getPermissions(key.getGroupId(), false);
            }
            catch (ResourceNotFoundException e)
            {
                // return default permissions
                rgp = RGUtil.getDefaultPermissions(key.getGroupId());
            }
            catch (ResourceGroupException e)
            {
                throw new HttpInternalServerErrorException(e.getMessage());
            }
            // The ETag combines the permissions version with the JSON media type. No last-modified
            // date is supplied.
            return  new Resource(
                        rgp.toJSON(LQEUtil.getResponseLocale(req)),
                        RGUtil.constructETag(
                            rgp.getVersion(), 
                            ContentType.APPLICATION_JSON.getMimeType()),
                        key.getGroupId(), null
                );
        }
        catch (HttpResponseException e)
        {
            // let HttpResponseExceptions through (eg. HttpNotFoundException 
            // from above)
            throw e;
        }
        catch (JSONException e)
        {
            throw new HttpInternalServerErrorException(e.getMessage());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new HttpInternalServerErrorException(e.getMessage());
        }
        catch (ResourceGroupProviderException e)
        {
            throw new HttpInternalServerErrorException(e.getMessage());
        }
    }
    
    /**
     * Same lookup rules as the collection servlet: a failed cast or an absent "lqe.rgpStore"
     * attribute gives a 503.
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
     * Provider under "lqe.rgProvider", with the same 503 handling.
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

    /**
     * The user group store comes from "lqe.userGroupStore". Only member-of requests call this, so
     * its absence does not affect plain permission reads.
     */
    private IUserGroupStore getUserGroupStore(
        HttpServletRequest req)
        throws HttpServiceUnavailableException
    {
        IUserGroupStore userGroupStore = null;
        try
        {
            userGroupStore = (IUserGroupStore) getServletContext()
                .getAttribute("lqe.userGroupStore");
        }
        catch (Throwable e)
        {
           throw new HttpServiceUnavailableException(
               Messages.getClientString(
                   "RGPCollectionServlet.noUserGroupStore", //$NON-NLS-1$
                   LQEUtil.getResponseLocale(req)));
        }

        if (userGroupStore == null)
        {
            throw new HttpServiceUnavailableException(
                Messages.getClientString(
                    "RGPCollectionServlet.noUserGroupStore", //$NON-NLS-1$
                    LQEUtil.getResponseLocale(req)));
        }

        return userGroupStore;
    }

    /**
     * Reads the query configuration through the key-value reader registered for the config store.
     * Here it is used only for the case-insensitive user comparison flag.
     */
    private IQueryConfig getQueryConfig() throws JSONException
    {
        IKVStoreReader<ConfigStoreId> kvReader = SCUtil.lookupReaderByName(getServletContext(), StoreIdFactory.Config);
        return ConfigUtil.getQueryConfig(kvReader);   
    }

    /**
     * Returns the ETag of the permissions after the write. With isPatch set, the submitted members
     * overlay the current entity; otherwise the submitted entity is used as it stands.
     */
    private String handlePatchOrReplace(HttpServletRequest req, boolean isPatch)
            throws HttpResponseException
    {
        try
        {
            JSONObject jsonEntity = RestUtils.readJsonFromRequest(req, _logger);
            
            if (isPatch)
            {
                // getRequestedResource supplies the stored permissions, or defaults, and already
                // raises the 404 for unknown groups. putAll replaces top-level members only.
                // Example: current members A and B patched with {"B": x} keep A and set B to x,
                // and a nested object under B is replaced whole rather than merged.
                JSONObject patchedJson = getRequestedResource(req).getEntity();
                patchedJson.putAll(jsonEntity);
                jsonEntity = patchedJson;
            }
            
            // perform minor validation of the submitted permissions
            IResourceGroupPermissions rgpValidation =
                new ResourceGroupPermissions(
                        jsonEntity.toString().getBytes(Consts.UTF_8),
                        Long.valueOf(0)
                        );
            // Rendering the permissions just built from the entity's UTF-8 bytes, with version 0,
            // is the validation step. Content that cannot be parsed or rendered fails here, before
            // the stores are looked up or written.
            rgpValidation.toJSON(LQEUtil.getResponseLocale(req));
                
            IResourceGroupPermissionsStore rgpStore = getRGPStore(req);
            IResourceGroupProvider rgProvider = getRGProvider(req);
            
            RGPKey key = getKeyForResource(req);
            // Built from the JSON object directly. Only its inherit flag, authorized users and
            // authorized user group ids reach the store; its version 0 is not passed on.
            IResourceGroupPermissions rgpUpdate =
                new ResourceGroupPermissions(jsonEntity, Long.valueOf(0));
            
            IResourceGroupPermissions rgpCurrent;
            try
            {
                // Group existence is checked for replace as well as patch, so neither can write
                // permissions for a group the provider does not report.
                Map<String,IResourceGroup> groups = rgProvider.getResourceGroups(false); 
                if (!groups.containsKey(key.getGroupId()))
                    throw new HttpNotFoundException(
                            Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));  //$NON-NLS-1$
                
                rgpCurrent = rgpStore.getPermissions(key.getGroupId(), false);
            }
            catch (ResourceNotFoundException e)
            {
                // For a group with nothing stored, the default permissions' version is given to
                // the store as the expected version.
                rgpCurrent = RGUtil.getDefaultPermissions(key.getGroupId());
            }
            // The expected version is the one just read, so the store can report a change made
            // between that read and this write as a version conflict, which the catch below turns
            // into a 500. The returned permissions replace rgpUpdate and supply the new version.
            rgpUpdate = rgpStore.setPermissions(
                    key.getGroupId(), 
                    rgpUpdate.getInheritPermissions(), 
                    rgpUpdate.getAuthorizedUsers(), 
                    rgpUpdate.getAuthorizedUserGroupIDs(), 
                    rgpCurrent.getVersion());

            // Example: if the store returns version 5, the ETag is built from 5 and the JSON media
            // type, the same construction getRequestedResource uses for a later GET.
            return RGUtil.constructETag(
                    rgpUpdate.getVersion(), ContentType.APPLICATION_JSON.getMimeType()
                    );
        }
        catch (HttpResponseException e)
        {
            // let HttpResponseExceptions through (eg. HttpNotFoundException
            // from above)
            throw e;
        }
        catch (IOException e)
        {
            // Read, parse, version conflict and store failures all map to 500 with the exception's
            // localized message.
            throw new HttpInternalServerErrorException(e.getLocalizedMessage());
        }
        catch (JSONException e)
        {
            throw new HttpInternalServerErrorException(e.getLocalizedMessage());
        }
        catch (ResourceVersionConflictException e)
        {
            throw new HttpInternalServerErrorException(e.getLocalizedMessage());
        }
        catch (ResourceGroupException e)
        {
            throw new HttpInternalServerErrorException(e.getLocalizedMessage());
        }
    }

    @Override
    protected String patchResource(HttpServletRequest req)
            throws HttpResponseException
    {
        // Patch path: submitted members are merged over the current permissions.
        return handlePatchOrReplace(req, true);
    }

    @Override
    protected String replaceResource(HttpServletRequest req)
            throws HttpResponseException
    {
        // Replace path: the submitted entity is used without merging.
        return handlePatchOrReplace(req, false);
    }

    @Override
    protected void removeResource(HttpServletRequest req)
            throws HttpResponseException
    {
        // Deleting permissions is not offered; the request is refused with 405.
        throw new HttpMethodNotAllowedException();
    }
}
