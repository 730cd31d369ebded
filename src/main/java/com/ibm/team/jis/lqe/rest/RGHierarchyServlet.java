/*
 * Serves GET requests with a JSON document describing the resource group hierarchy. doGet first
 * checks that the client accepts JSON. It then takes the resource group provider and the
 * permissions store from servlet context attributes, reads all groups and all permissions, and
 * hands them to RGHierarchyUtil together with a permissions link prefix and the response locale.
 * The resulting object is written as the whole response body with status 200.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.resourcegroups.RGHierarchyUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONObject;

public class RGHierarchyServlet extends AbstractServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Only GET is reported to the base class as allowed.
     */
    private static String[] ALLOWED_METHODS = {"GET"};
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            // The Accept check runs before any store is read, so a client that cannot take JSON
            // gets a not-acceptable error without any groups being loaded.
            if (!RestUtils.verifyAcceptsJson(req))
            {
                HttpErrorWriter.notAcceptable(req, resp,
                    "AbstractJsonServlet.NotAcceptable");
                return;
            }
        
            // get the hierarchy
            ServletContext sc = req.getServletContext();
            IResourceGroupProvider rgProvider =
                (IResourceGroupProvider)sc.getAttribute("lqe.rgProvider");
            IResourceGroupPermissionsStore rgpStore =
                (IResourceGroupPermissionsStore)sc.getAttribute("lqe.rgpStore");
            // Both reads pass false for their flag, the same value the collection servlet names
            // allowCached, so the hierarchy is built from fresh data on each request.
            Map<String,IResourceGroup> groups = rgProvider.getResourceGroups(false);
            Map<String,IResourceGroupPermissions> permissions =
                rgpStore.getAllPermissions(false);
            
            JSONObject hierarchy =
                RGHierarchyUtil.createResourceGroupHierarchy(
                    ContentType.APPLICATION_JSON.getMimeType(),
                    createPermHrefPrefix(req), 
                    groups,
                    permissions,
                    LQEUtil.getResponseLocale(req)
                );
            
            // set up the response
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(ContentType.APPLICATION_JSON.toString());
            hierarchy.write(resp.getWriter(), true);
            resp.flushBuffer();
        }
        catch (Exception e)
        {            
            // Any failure is written as an internal error, including a missing provider or store
            // attribute, which fails at the first call made on it.
            HttpErrorWriter.internalError(req, resp, e, false);
        }
    }
    
    private String createPermHrefPrefix(HttpServletRequest req)
    {
        // Builds the prefix for the permissions links placed in the hierarchy. Example: a context
        // path of "/lqe" gives "/lqe/rgp/", and the root context "" gives "/rgp/".
        return new StringBuilder(String.valueOf(req.getContextPath()))
                        .append("/rgp/")
                        .toString();
    }

    @Override
    protected String[] getAllowedMethods()
    {
        return ALLOWED_METHODS;
    }

    protected String getKeyPrefix(String path)
    {
        return null;
    }

    protected void validateResource(JSONObject resource,
            Enumeration<Locale> locales) throws HttpResponseException
    {
    }

}
