package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.extensions.BaseJtsRegistrationHandler;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.ClassLoaderUtil;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.versionchecking.JtsVersionCheckInternal;
import com.ibm.team.integration.reporting.common.versionchecking.ProductElementDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides the servlet to handle JTS registration request
 */
public class JtsRegistrationServlet extends AbstractServlet {
    /**
     * Static, so it is created on the first POST and shared by every instance. The init parameter
     * is read on each request but only used while this is still null.
     */
    private static BaseJtsRegistrationHandler handler = null;
    private static final long serialVersionUID = 1L;

    /**
     * Provides the method to handle the specific HTTP requests for registering with JTS
     * 
     * @param request
     *            The HttpServletRequest that represents the type of request that came in for
     *            registering with
     *            JTS.
     * @param response
     *            The HttpServletResponse that receives an error if the JTS version or JTS root URL
     *            is not accepted.
     * 
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the first value of each parameter is used; parameters sent with no value are
        // dropped.
        Map<String, String> params = getSingleValueQueryParams(request);

        String jtsVersion = params.get("jtsVersion");
        // isValidJtsVersion has already written the conflict response when it returns false.
        if (!isValidJtsVersion(jtsVersion, request, response))
            return;

        String jtsRootURL = params.get("rooturl");

        // A request without rooturl skips the root URL check entirely.
        if (jtsRootURL != null && !isValidJtsRootURL(jtsRootURL, request, response))
            return;

        String jtsRegistrationHandlerClassString = getServletConfig().getInitParameter("jtsRegistrationHandler");
        if (handler == null) {
            // With no "jtsRegistrationHandler" init parameter the base handler is used. Otherwise
            // the named class is instantiated and must be a BaseJtsRegistrationHandler, or the
            // cast throws ClassCastException.
            if (jtsRegistrationHandlerClassString == null)
                handler = new BaseJtsRegistrationHandler();
            else
                handler = (BaseJtsRegistrationHandler) ClassLoaderUtil
                        .createInstance(jtsRegistrationHandlerClassString);
        }

        // handler is null here only when createInstance returned null; then no configuration is
        // done.
        if (handler != null)
            handler.setupConfiguration(getServletContext(), request, params);
    }

    /**
     * Returns a Map of query parameters from an http request. We assume that each parameter only has
     * 1 value. Parameters without any value are left out.
     * 
     * @param request
     *            The http request
     * 
     * @return Map of query parameters with 1 value
     */
    private Map<String, String> getSingleValueQueryParams(HttpServletRequest request) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        Map<String, String[]> reqMap = request.getParameterMap();
        for (String key : reqMap.keySet()) {
            String[] value = reqMap.get(key);
            // Empty value arrays are skipped, so such parameters are absent from the result.
            if (value.length > 0) {
                params.put(key, value[0]);
            }
        }
        return params;
    }

    protected boolean isValidJtsVersion(String jtsVersion, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String appVersion = AppUtils.getVersion(getServletContext());
        String requiredJtsVersionRange = ProductElementDescriptor.formatRequiredJtsVersions(appVersion);

        // A missing jtsVersion is checked as "3.0.0" against the range required by this
        // application's version.
        if (jtsVersion == null) {
            // The query did not define jtsVersion, so fall back to a default JTS version.
            jtsVersion = "3.0.0";
        }

        String versionCheckError = JtsVersionCheckInternal.checkValidJtsVersion(jtsVersion, appVersion,
                requiredJtsVersionRange);
        // A non-null result is the error text and means the version was rejected; null means
        // accepted.
        if (versionCheckError != null) {
            HttpServletErrHandler.conflict(request, response, null, versionCheckError, null);
            return false;
        }

        return true;
    }

    /**
     * Checks that the given JTS Root URL matches the existing JTS.
     * 
     * @param jtsRootURL
     * @param request
     * @param response
     * @return true if jtsRootURL matches the configured JTS Root URL, or if the JTS Root URL is still
     *         the default one. Returns false for a null or empty jtsRootURL; otherwise returns false
     *         and writes an error response.
     * @throws IOException
     */
    protected boolean isValidJtsRootURL(String jtsRootURL, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (jtsRootURL == null || jtsRootURL.isEmpty())
            return false;

        // no validation while the JTS root URL is still the default one
        if (AppConfiguration.getInstance().hasDefaultJTSRootURL())
            return true;

        String existingJTSRoot = AppConfiguration.getInstance().getJTSRootURL();
        if (existingJTSRoot.toLowerCase().startsWith(jtsRootURL))
            return true;

        HttpServletErrHandler.forbidden(request, response, null,
                SGSMessages.getString(SGSMessages.JtsRegistration_alreadyRegisteredWithAnotherJTS), null);
        return false;
    }

}
