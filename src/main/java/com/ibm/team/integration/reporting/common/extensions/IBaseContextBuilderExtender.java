/*
 * Extension point for the context-building steps that vary by application. Implementations set up
 * the servlet context from an app name and root URL, refresh or tear it down at later moments such
 * as JTS registration, server rename and cleanup, and report storage locations. Only building and
 * the registration refresh declare the project's checked exceptions; the rename step may throw
 * IOException.
 */
package com.ibm.team.integration.reporting.common.extensions;

import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameConfig;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

public interface IBaseContextBuilderExtender {
    public void buildContext(String appName, String appRootUrl, ServletContext servletContext) throws ConfigurationException, ModelHandleException;
    public void updateServletContextByJTSRegistration(ServletContext servletContext) throws ModelHandleException;
    public void cleanupContext(ServletContext servletContext);
    public void processServerRename(ServletContext servletContext, ServerRenameConfig serverRenameConfig) throws IOException;
    public void addDataSourceApplicationURLs(List<String> validJTSServerApplications, ServletContext servletContext);
    public String getDbLocation();
    public String getMetadataLocation();
    public void updateEndpointStrings(ServletContext servletContext);
}
