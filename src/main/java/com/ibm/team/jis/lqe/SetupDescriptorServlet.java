/*
 * Serves GET requests with JSON that describes a setup wizard of up to four steps: database,
 * backup, data sources and finalize. With no recognised pageId query parameter, doGet returns the
 * descriptor. In it, the backup and data-sources steps are proxies whose url points back here with
 * a pageId, and a later request with that pageId gets the full step content. The builders read
 * shared state from servlet context attributes: file config, JDBC config, node id and discovery
 * helper. They localise every label through Messages using the request. Service args hold %name%
 * tokens whose names match the params declared beside them, and doGet turns any failure into an
 * error response.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.jdbc.Vendor;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.props.JdbcConfigProperties;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@SuppressWarnings("nls")
public class SetupDescriptorServlet extends AbstractServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Read in createResponseJson and written into the proxy fetch URLs built in
     * createSetupDescriptor, so both sides stay in step through this one constant.
     */
    private static final String PAGE_ID_PARAM = "pageId";
    /**
     * Used both to build the backup proxy fetch URL and to recognise it when it comes back. The
     * backup step objects also write this same value as a literal pageId, so a change here should
     * be mirrored there.
     */
    private static final String BACKUP_PAGE_ID = "configure.backup.page";
    /**
     * Same role as the backup id, for the data-sources proxy and its content, whose step objects
     * also write it as a literal pageId.
     */
    private static final String DATA_SOURCES_PAGE_ID = "data.sources.page";

    @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            IOException {

        // The status and content type are set only after the whole JSON tree is built, so a
        // failure while building leaves the response to the error writer instead of sending a 200.
        try {
            JSONObject responseJson = createResponseJson(request, response);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Content-Type", "application/json");
            // The true argument asks JSON4J for indented output rather than a compact single line.
            response.getWriter().write(responseJson.toString(true));
        }
        catch (Exception e) {
            // Catches everything, including an IOException from getWriter and runtime errors such
            // as an unknown stored vendor name in createJdbcOption, and hands the response to
            // HttpErrorWriter.
            HttpErrorWriter.writeUnknownExceptionAsError(request, response,
                    e, true);
            return;
        }
    }

    /**
     * Chooses between the full descriptor and one step's content by the pageId query parameter. A
     * missing query string, a missing pageId or any other pageId value all yield the descriptor.
     */
    private JSONObject createResponseJson(HttpServletRequest request,
            HttpServletResponse response) throws IOException, JSONException {

        String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
        // The slash is added only when absent, so roots written as X and X/ both lead to X/setup
        // and X/backup, with no doubled slash.
        String baseUri = appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/");
        String setupUri = baseUri.concat("setup");
        String backupUri = baseUri.concat("backup");

        // Check for a query parameter
        String queryString = request.getQueryString();
        if (queryString != null) {
            // The value is cast to String, so the map must hold a string under the pageId key for
            // the comparisons below to work.
            Map<String, ?> queryParams = HttpRequestUtil.getSingleValueQueryParams(request.getQueryString());
            String pageId = (String) queryParams.get(PAGE_ID_PARAM);
            if (pageId != null) {
                if (pageId.equals(BACKUP_PAGE_ID)) {
                    // This is a proxy step, and it requests the backup page JSON object
                    return createBackupStepContent(request, setupUri, backupUri);
                } else if (pageId.equals(DATA_SOURCES_PAGE_ID)) {
                    // This is a proxy step, and it requests the JSON object for the
                    // registration page
                    String trsUri = setupUri.concat("/trs"); //$NON-NLS-1$
                    // The per-provider and bulk registration services in the data-sources content
                    // post to the setup URI plus "/trs".
                    return createDataSourcesStepContent(request, setupUri, trsUri);
                }
            }
        }

        // Create a descriptor of the setup pages (i.e., don't create the pages' contents directly)
        return createSetupDescriptor(request, baseUri, setupUri);
    }

    /**
     * Builds the top-level descriptor: the product short name, a fixed runOrder of 800 and the
     * step list. The database and backup steps are always included; the data-sources and finalize
     * steps are added only when the wizard is not switched off.
     */
    private JSONObject createSetupDescriptor(HttpServletRequest request,
            String baseUri, String setupUri) throws JSONException {

        JSONObject desc = new JSONObject();

        // Fetch URLs point at the setup-descriptor path under the base URI with a pageId that
        // createResponseJson dispatches on. For example, the backup one ends in
        // "setup-descriptor?pageId=configure.backup.page".
        String backupFetchUri = new StringBuffer(baseUri).append("setup-descriptor?").append(PAGE_ID_PARAM).append("=").append(BACKUP_PAGE_ID).toString();
        String dataSourcesFetchUri = new StringBuffer(baseUri).append("setup-descriptor?").append(PAGE_ID_PARAM).append("=").append(DATA_SOURCES_PAGE_ID).toString();
        // Target of the vendor services in the database step while no JDBC configuration exists
        // yet.
        String appConfigUri = baseUri.concat("app-config"); //$NON-NLS-1$

        desc.put("application", SCUtil.getProductShortName(getServletContext())); //$NON-NLS-1$
        desc.put("runOrder", 800); //$NON-NLS-1$

        JSONArray steps = new JSONArray();
        steps.add(createDbStep(request, setupUri, appConfigUri));
        steps.add(createBackupStepProxy(request, setupUri, backupFetchUri));
        ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) getServletContext().getAttribute("lqe.fileconfig");
        // Steps 3 and 4 are kept when there is no file config, when it lacks lqe.noSetupWizard, or
        // when that key is false. Only a present key set to true drops them, leaving a two-step
        // descriptor.
        boolean setup = fileConfig == null || !fileConfig.containsKey("lqe.noSetupWizard")
                || !fileConfig.getBoolean("lqe.noSetupWizard");
        if (setup) {
            steps.add(createDataSourcesStepProxy(request, setupUri, dataSourcesFetchUri));
            steps.add(createFinalizeStep(request, setupUri, setupUri.concat("/history")));
        }
        desc.put("steps", steps);

        return desc;
    }

    /**
     * Final step, number 4 and marked runLast, with no choices. Its single service is a POST to
     * the setup history URI.
     */
    private JSONObject createFinalizeStep(HttpServletRequest request,
            String setupUri, String historyUri) throws JSONException {

        JSONObject step = new JSONObject();
        step.put("description", Messages.getClientString("SetupDescriptorServlet.trs.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.trs.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "configure.trs.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 4); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=final"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("proxy", false); //$NON-NLS-1$
        step.put("runLast", true); //$NON-NLS-1$

        JSONArray services = new JSONArray();
        step.put("services", services);
        services.add(createService(historyUri, "POST")); //$NON-NLS-1$

        return step;
    }

    /**
     * Descriptor entry only: proxy is true and url holds the fetch URL, so the choices come later
     * from createBackupStepContent. Keep displayName, description, pageId and stepNumber identical
     * to that method's values.
     */
    private JSONObject createBackupStepProxy(HttpServletRequest request,
            String setupUri, String fetchUri) throws JSONException {
        JSONObject step = new JSONObject();
        step.put("description", Messages.getClientString("SetupDescriptorServlet.backup.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.backup.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "configure.backup.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 2); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=backup"); //$NON-NLS-1$
        step.put("proxy", true); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("url", fetchUri); //$NON-NLS-1$ //$NON-NLS-2$
        return step;
    }

    /**
     * Counterpart of the backup proxy for step 3. Its content comes from
     * createDataSourcesStepContent, and the shared fields must match there too.
     */
    private JSONObject createDataSourcesStepProxy(HttpServletRequest request,
            String setupUri, String fetchUri) throws JSONException {
        JSONObject step = new JSONObject();
        step.put("description", Messages.getClientString("SetupDescriptorServlet.dataSources.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.dataSources.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "data.sources.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 3); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=dataSources"); //$NON-NLS-1$
        step.put("proxy", true); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("url", fetchUri); //$NON-NLS-1$ //$NON-NLS-2$
        return step;
    }

    /**
     * Full backup step with one confirmation choice, backup.enabled, defaulting to "false". Its
     * only option, true, calls the backup URI with a weekly schedule and a user-supplied location.
     */
    private JSONObject createBackupStepContent(HttpServletRequest request,
            String setupUri, String backupUri) throws JSONException {
        JSONObject step = new JSONObject();
        // Passed on unchanged as the nodeid argument of the backup service.
        String nodeId = (String) getServletContext().getAttribute("lqe.node.id");

        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, request.getLocale());
        Calendar calendar = new GregorianCalendar(request.getLocale());
        // Clearing every field and then setting only hour 2 and minute 0 yields a time of 02:00 to
        // format. The description then shows that time in the request locale's short style, for
        // example "2:00 AM" in US English.
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 0);

        step.put("description", Messages.getClientString("SetupDescriptorServlet.backup.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.backup.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "configure.backup.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 2); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=backup"); //$NON-NLS-1$
        step.put("proxy", false); //$NON-NLS-1$ //$NON-NLS-2$
        JSONArray choices = new JSONArray();

        JSONObject choice = new JSONObject();
        choice.put(
                "description", MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.backup.enableDesc", request), timeFormatter.format(calendar.getTime()))); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("displayName", Messages.getClientString("SetupDescriptorServlet.backup.enableName", request)); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("type", "confirmation"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("default", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("name", "backup.enabled"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("validationOnly", false); //$NON-NLS-1$

        // "options":[{"value":true,"services":[{"url":"/lqe/backup","args":{"enabled":true,"nodeid":"lqe01","hour":2,"min":0,"sunday":true,"monday":false,"tuesday":false,"wednesday":false,"thursday":false,"friday":false,"saturday":false,"compress":true,"dir":"%backup.location%"},"params":[{"name":"backup.location","displayName":"Location","description":"Backup Location"}]}]}]

        JSONArray options = new JSONArray();

        JSONObject trueOption = new JSONObject();
        trueOption.put("value", true);//$NON-NLS-1$
        JSONArray services = new JSONArray();
        JSONObject service = new JSONObject();
        service.put("url", backupUri);
        JSONObject args = new JSONObject();
        args.put("enabled", true);
        args.put("nodeid", nodeId);
        // This schedule (hour 2, minute 0, Sunday only) must match the time shown in the
        // description, which is formatted separately from the calendar above.
        args.put("hour", 2);
        args.put("min", 0);
        args.put("sunday", true);
        args.put("monday", false);
        args.put("tuesday", false);
        args.put("wednesday", false);
        args.put("thursday", false);
        args.put("friday", false);
        args.put("saturday", false);
        args.put("compress", true);
        // The token carries the same name as the backup.location param declared below, whose value
        // the user supplies.
        args.put("dir", "%backup.location%");
        service.put("args", args);
        JSONArray params = new JSONArray();
        JSONObject dirParam = new JSONObject();
        dirParam.put("name", "backup.location");
        dirParam.put("displayName", Messages.getClientString("SetupDescriptorServlet.backup.location.name", request));
        dirParam.put("description", Messages.getClientString("SetupDescriptorServlet.backup.location.desc", request));
        params.add(dirParam);
        service.put("params", params);
        services.add(service);
        trueOption.put("services", services);
        // Only a true option is listed, so declining the choice triggers no service.
        options.add(trueOption);

        choice.put("options", options);

        choices.add(choice);
        step.put("choices", choices);

        return step;
    }

    /**
     * Full data-sources step; with discovery absent or nothing discovered it carries no choices.
     * Otherwise it has one confirmation choice, default "true". Its true option registers every
     * provider in a single call; its false option nests one confirmation per provider, each
     * registering that provider alone.
     */
    private JSONObject createDataSourcesStepContent(HttpServletRequest request,
            String setupUri, String registrationUri) throws IOException, JSONException {
        JSONObject step = new JSONObject();
        step.put("description", Messages.getClientString("SetupDescriptorServlet.dataSources.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.dataSources.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "data.sources.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 3); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=dataSources"); //$NON-NLS-1$
        step.put("proxy", false); //$NON-NLS-1$ //$NON-NLS-2$

        IDiscoveryHelper dh = (IDiscoveryHelper) getServletContext().getAttribute("lqe.discoveryHelper");
        if (dh == null) {
            // Discovery is disabled
            return step;
        }
        Map<String, TRSProvider> discoveredProviders = dh.getPreferredTrackedResourceSetProviders();
        if (discoveredProviders.isEmpty()) {
            // No data sources to configure
            return step;
        }

        JSONArray choices = new JSONArray();
        JSONObject bulkRegistrationChoice = new JSONObject();
        // Argument 0 of the message is the number of discovered providers, so the text states how
        // many would be registered.
        bulkRegistrationChoice.put("description", MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.register.all.desc", request), discoveredProviders.size())); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("displayName", Messages.getClientString("SetupDescriptorServlet.register.all.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("type", "confirmation"); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("default", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("name", "register.all.data.sources"); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        bulkRegistrationChoice.put("validationOnly", false); //$NON-NLS-1$

        JSONArray options = new JSONArray();
        JSONObject trueOption = new JSONObject();
        trueOption.put("value", true);//$NON-NLS-1$
        JSONArray services = new JSONArray();
        JSONObject service = new JSONObject();
        service.put("url", registrationUri); //$NON-NLS-1$
        JSONObject args = new JSONObject();
        // One service call with registerAll set stands in for all the individual registrations.
        args.put("SetupTrsSetup.registerAll", true); //$NON-NLS-1$
        service.put("args", args);//$NON-NLS-1$
        services.add(service);
        trueOption.put("services", services);//$NON-NLS-1$
        options.add(trueOption);

        JSONObject falseOption = new JSONObject();
        falseOption.put("value", false);//$NON-NLS-1$
        JSONArray individualRegistrationChoices = new JSONArray();

        // Sorting makes the order of the per-provider choices, and which duplicate gets which
        // numeric suffix, independent of the map's iteration order. This keeps the generated names
        // stable between requests.
        List<String> trsUrls = new ArrayList<String>(discoveredProviders.keySet());
        Map<String, Integer> trsCounts = new HashMap<String, Integer>(trsUrls.size());
        Collections.sort(trsUrls);//need to sort before calculating trsCounts
        for (String trsUrl : trsUrls) {
            // A key that is not a valid URL makes this throw MalformedURLException, an IOException
            // that reaches doGet's error handling. Only the path is used, so the same path on
            // different hosts gives the same property name.
            String pathComponent = new URL(trsUrl).getPath();

            // Get property name for this TRS type, handling possible duplicates
            String propName = null;
            // An empty path means the URL has nothing after the host and port.
            if (pathComponent.isEmpty()) {
                propName = ".server.root"; // JTS server
            } else {
                if (pathComponent.endsWith("/")) {
                    pathComponent = pathComponent.substring(0, pathComponent.length() - 1);
                }
                // Example: the path "/a/b/trs/" loses its trailing slash and becomes ".a.b.trs",
                // always with a leading dot from the first slash.
                propName = pathComponent.replace('/', '.');
            }
            // Counts the sorted URLs so far that mapped to this property name: the first gets 1,
            // the next 2, and so on.
            int counter = trsCounts.containsKey(propName) ? trsCounts.get(propName) + 1 : 1;
            trsCounts.put(propName, counter); // Increment counter

            TRSProvider provider = discoveredProviders.get(trsUrl);
            JSONObject dataSourceChoice = new JSONObject();
            String dataSourceName = new StringBuilder("register.data.source").append(propName).toString(); //$NON-NLS-1$
            // Example: ".../a/b/trs" and ".../a/b/trs/" both give ".a.b.trs". After sorting, the
            // first is named "register.data.source.a.b.trs" and the second
            // "register.data.source.a.b.trs.2".
            if (counter > 1) {
                // Append "." + the counter value to generate a unique name
                dataSourceName = new StringBuilder(dataSourceName).append(".").append(counter).toString(); //$NON-NLS-1$
            }
            // The message takes the provider title and TRS URL. The provider's description
            // sentence is appended only when it is non-null and non-empty.
            StringBuffer description = new StringBuffer(MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.register.desc.trsName", request), provider.getTitle(), provider.getTrsUrl())); //$NON-NLS-1$
            if (provider.getDescription() != null && !provider.getDescription().isEmpty()) {
                description.append(" "); //$NON-NLS-1$
                description.append(MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.register.desc.trsDesc", request), provider.getDescription())); //$NON-NLS-1$
            }
            // This is an if/else-if, so at most one extra note is added. The first note applies to
            // URLs ending in /validity-trs2 or /trsUsers, the SCM note to the two change-set
            // feeds.
            if (trsUrl.endsWith("/validity-trs2") //$NON-NLS-1$
                    || trsUrl.endsWith("/trsUsers")) { //$NON-NLS-1$
                description.append(" "); //$NON-NLS-1$
                description.append(Messages.getClientString("SetupDescriptorServlet.register.desc.jts", request)); //$NON-NLS-1$
            } else if (trsUrl.endsWith("/scm/reportable/trs/cs") //$NON-NLS-1$
                    || trsUrl.endsWith("/scm/cslink/trs")) { //$NON-NLS-1$
                // Add a note for the SCM change set TRS feeds
                description.append(" "); //$NON-NLS-1$
                description.append(Messages.getClientString("SetupDescriptorServlet.register.desc.scm", request)); //$NON-NLS-1$
            }
            dataSourceChoice = new JSONObject();
            dataSourceChoice.put("description", description.toString()); //$NON-NLS-1$
            dataSourceChoice.put("displayName", MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.register.name", request), provider.getTitle())); //$NON-NLS-1$ //$NON-NLS-2$
            dataSourceChoice.put("type", "confirmation"); //$NON-NLS-1$ //$NON-NLS-2$
            dataSourceChoice.put("default", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            dataSourceChoice.put("name", dataSourceName); //$NON-NLS-1$ //$NON-NLS-2$
            dataSourceChoice.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
            dataSourceChoice.put("validationOnly", false); //$NON-NLS-1$

            JSONArray dataSourceOptions = new JSONArray();
            trueOption = new JSONObject();
            trueOption.put("value", true);//$NON-NLS-1$
            services = new JSONArray();
            service = new JSONObject();
            service.put("url", registrationUri); //$NON-NLS-1$
            // Args are built from the provider's own fields and posted to the same registration
            // URI as the bulk option.
            args = createDataSourceRegistrationArgs(provider);
            service.put("args", args);//$NON-NLS-1$
            services.add(service);
            trueOption.put("services", services);//$NON-NLS-1$
            dataSourceOptions.add(trueOption);
            dataSourceChoice.put("options", dataSourceOptions);
            individualRegistrationChoices.add(dataSourceChoice);
        }
        // The false option is completed after the loop so it holds every provider's choice. The
        // true option was added first, so options come out as [true, false].
        falseOption.put("choices", individualRegistrationChoices);
        options.add(falseOption);
        bulkRegistrationChoice.put("options", options);
        choices.add(bulkRegistrationChoice);
        step.put("choices", choices);

        return step;
    }

    /**
     * Builds a service with an explicit method and url and no args; only the finalize step uses
     * it. Services built elsewhere set url and args but no method.
     */
    private JSONObject createService(String serviceUri,
            String serviceMethod) throws JSONException {
        JSONObject service = new JSONObject();
        service.put("method", serviceMethod);//$NON-NLS-1$
        service.put("url", serviceUri);//$NON-NLS-1$
        return service;
    }

    /**
     * Step 1 has a single db.type choice whose only option is JDBC. The vendor is picked through
     * the choices nested in that option.
     */
    private JSONObject createDbStep(HttpServletRequest request,
            String setupUri, String adminUri) throws JSONException {
        JSONObject step = new JSONObject();
        step.put("description", Messages.getClientString("SetupDescriptorServlet.db.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("displayName", Messages.getClientString("SetupDescriptorServlet.db.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("pageId", "configure.database.page"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("stepNumber", 1); //$NON-NLS-1$
        step.put("stepURL", setupUri + "#page=jdbc"); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("fetchMessage", Messages.getClientString("SetupDescriptorServlet.db.working", request)); //$NON-NLS-1$ //$NON-NLS-2$
        step.put("proxy", false); //$NON-NLS-1$

        JSONArray choices = new JSONArray();

        JSONObject choice = new JSONObject();
        choice.put("default", "JDBC"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("description", Messages.getClientString("SetupDescriptorServlet.jdbc.desc", request)); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("displayName", Messages.getClientString("SetupDescriptorServlet.jdbc.name", request)); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("name", "db.type"); //$NON-NLS-1$
        choice.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("validationOnly", false); //$NON-NLS-1$
        JSONArray options = new JSONArray();
        // The wait URI is used only when a JDBC configuration already exists; otherwise the vendor
        // options post to adminUri.
        options.add(createJdbcOption(request, adminUri, setupUri.concat("/wait"))); //$NON-NLS-1$
        choice.put("options", options);

        choices.add(choice);
        step.put("choices", choices);
        return step;
    }

    /**
     * Works in two modes, set by the lqe.jdbcDataSourceConfig attribute. When configured, the
     * stored vendor is both the default and the sole option. When not, seven vendor options are
     * offered, with the default taken from JdbcConfigProperties.
     */
    private JSONObject createJdbcOption(HttpServletRequest request,
            String appConfigUri, String waitUri) throws JSONException {
        JSONObject option = new JSONObject();
        option.put("exit", false); //$NON-NLS-1$
        option.put("value", "JDBC"); //$NON-NLS-1$ //$NON-NLS-2$

        JSONArray choices = new JSONArray();
        JSONObject choice = new JSONObject();
        choice.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.vendor", request)); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("name", "db.vendor"); //$NON-NLS-1$
        choice.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        choice.put("validationOnly", false); //$NON-NLS-1$

        JSONArray options = new JSONArray();
        ILqeFileConfiguration dbConfig = (ILqeFileConfiguration) getServletContext().getAttribute("lqe.jdbcDataSourceConfig");
        if (dbConfig != null) {
            // Setup is already configured.
            Vendor v = Vendor.valueOf(dbConfig.getString("db.vendor"));
            choice.put("default", v.name()); //$NON-NLS-1$
            options.add(createCurrentVendorOption(request, v, waitUri, dbConfig.getString("db.location")));
        } else {
            // Add a choice for each vendor.
            choice.put("default", JdbcConfigProperties.VENDOR_TYPE.getDefaultValue().name()); //$NON-NLS-1$
            // The last three arguments mark which extra params a vendor gets. DB2I gets a schema
            // name, DB2Z a schema prefix and a database name, and the others none.
            options.add(createVendorOption(request, Vendor.DERBY, appConfigUri, null, null, null));
            options.add(createVendorOption(request, Vendor.DB2, appConfigUri, null, null, null));
            options.add(createVendorOption(request, Vendor.DB2I, appConfigUri, null, "LQEX", null)); //$NON-NLS-1$
            options.add(createVendorOption(request, Vendor.DB2Z, appConfigUri, "LQEX", null, "LQEDB")); //$NON-NLS-1$ //$NON-NLS-2$
            options.add(createVendorOption(request, Vendor.POSTGRESQL, appConfigUri, null, null, null));
            options.add(createVendorOption(request, Vendor.ORACLE, appConfigUri, null, null, null));
            options.add(createVendorOption(request, Vendor.SQLSERVER, appConfigUri, null, null, null));
        }
        choice.put("options", options);

        choices.add(choice);
        option.put("choices", choices);
        return option;
    }

    /**
     * Each vendor option carries one service to appConfigUri whose args map config keys to %token%
     * values named after the params listed. Only whether schemaPrefix, schemaName and dbName are
     * null affects the output; the param defaults are fixed below.
     */
    private JSONObject createVendorOption(HttpServletRequest request,
            Vendor vendor, String appConfigUri, String schemaPrefix, String schemaName, String dbName) throws JSONException {

        JSONObject option = new JSONObject();
        option.put("displayName", vendor.getLabel());//$NON-NLS-1$
        option.put("exit", false); //$NON-NLS-1$
        option.put("value", vendor.name());//$NON-NLS-1$

        JSONArray services = new JSONArray();

        JSONObject service = new JSONObject();
        service.put("url", appConfigUri);//$NON-NLS-1$
        JSONObject args = new JSONObject();
        args.put("db.vendor", vendor.name());//$NON-NLS-1$

        // Derby gets neither a password argument nor a password param; every other vendor gets
        // both.
        boolean needsCreds = !Vendor.DERBY.equals(vendor);
        if (needsCreds) {
            args.put("db.password", "%db.password%");//$NON-NLS-1$ //$NON-NLS-2$
        }
        args.put("db.location", "%db.location%");//$NON-NLS-1$ //$NON-NLS-2$
        if (schemaPrefix != null) {
            args.put("db.schema.prefix", "%db.schema.prefix%");//$NON-NLS-1$ //$NON-NLS-2$    
        }
        if (schemaName != null) {
            args.put("db.schema.name", "%db.schema.name%");//$NON-NLS-1$ //$NON-NLS-2$    
        }
        if (dbName != null) {
            args.put("db.name", "%db.name%");//$NON-NLS-1$ //$NON-NLS-2$    
        }
        service.put("args", args);//$NON-NLS-1$

        JSONArray params = new JSONArray();
        JSONObject location = new JSONObject();
        // The default comes from getContextAwareExample, so for Derby it reflects the deployed
        // context path.
        location.put("default", getContextAwareExample(vendor));//$NON-NLS-1$
        location.put("description", Messages.getClientString("SetupDescriptorServlet.jdbc.loc", request));//$NON-NLS-1$ //$NON-NLS-2$
        location.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.location", request));//$NON-NLS-1$ //$NON-NLS-2$
        location.put("name", "db.location");//$NON-NLS-1$
        location.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        location.put("validationOnly", false); //$NON-NLS-1$
        params.add(location);
        if (needsCreds) {
            JSONObject password = new JSONObject();
            password.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.password", request));//$NON-NLS-1$ //$NON-NLS-2$
            password.put("name", "db.password");//$NON-NLS-1$
            // Marked sensitive, unlike every other param and choice in this servlet.
            password.put("sensitivity", "sensitive"); //$NON-NLS-1$ //$NON-NLS-2$
            password.put("validationOnly", false); //$NON-NLS-1$
            params.add(password);
        }
        if (schemaPrefix != null) {
            JSONObject schema = new JSONObject();
            schema.put("default", "LQEX");//$NON-NLS-1$
            schema.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.schema", request));//$NON-NLS-1$ //$NON-NLS-2$
            schema.put("name", "db.schema.prefix");//$NON-NLS-1$
            schema.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
            schema.put("validationOnly", false); //$NON-NLS-1$
            params.add(schema);
        }
        if (schemaName != null) {
            JSONObject schema = new JSONObject();
            schema.put("default", "LQEX");//$NON-NLS-1$
            schema.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.schema.name", request));//$NON-NLS-1$ //$NON-NLS-2$
            schema.put("name", "db.schema.name");//$NON-NLS-1$
            schema.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
            schema.put("validationOnly", false); //$NON-NLS-1$
            params.add(schema);
        }
        if (dbName != null) {
            JSONObject dbname = new JSONObject();
            dbname.put("default", "LQEDB");//$NON-NLS-1$
            dbname.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.name", request));//$NON-NLS-1$ //$NON-NLS-2$
            dbname.put("name", "db.name");//$NON-NLS-1$
            dbname.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
            dbname.put("validationOnly", false); //$NON-NLS-1$
            params.add(dbname);
        }
        service.put("params", params);//$NON-NLS-1$

        services.add(service);
        option.put("services", services);//$NON-NLS-1$

        return option;
    }

    /**
     * GET is the only method listed, matching doGet as the only request handler defined here.
     */
    @Override
    protected String[] getAllowedMethods() {
        return new String[] { "GET" }; //$NON-NLS-1$
    }

    /**
     * Option for a database that is already configured. The vendor label and stored location fill
     * the location description, and its single service targets the wait URI with no args.
     */
    private JSONObject createCurrentVendorOption(HttpServletRequest request,
            Vendor vendor, String waitUri, String currentLocation) throws JSONException {
        JSONObject option = new JSONObject();
        option.put("displayName", vendor.getLabel());//$NON-NLS-1$
        option.put("exit", false); //$NON-NLS-1$
        option.put("value", vendor.name());//$NON-NLS-1$

        JSONArray params = new JSONArray();
        JSONObject location = new JSONObject();
        location.put("default", getContextAwareExample(vendor));//$NON-NLS-1$
        location.put("description", MessageFormat.format(Messages.getClientString("SetupDescriptorServlet.curr.loc", request), vendor.getLabel(), currentLocation));//$NON-NLS-1$ //$NON-NLS-2$
        location.put("displayName", Messages.getClientString("AppConfig.prop.jdbc.location", request));//$NON-NLS-1$ //$NON-NLS-2$
        location.put("name", "db.location");//$NON-NLS-1$
        location.put("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        location.put("validationOnly", false); //$NON-NLS-1$
        params.add(location);

        JSONArray services = new JSONArray();
        JSONObject service = new JSONObject();
        service.put("url", waitUri);//$NON-NLS-1$
        services.add(service);
        option.put("services", services);//$NON-NLS-1$

        return option;
    }

    /**
     * For Derby, replaces the "/lqe" context in the example location with the actual context path.
     */
    private String getContextAwareExample(Vendor vendor) {
        if (!vendor.equals(Vendor.DERBY)) {
            return vendor.getExample();
        } else {
            // replaceFirst treats "/lqe" as a regular expression, but it has no metacharacters,
            // and only the first occurrence is changed. For example, context path "/rs" turns
            // "/lqe/..." into "/rs/...", and an empty root context path removes it.
            return vendor.getExample().replaceFirst("/lqe", this.getServletContext().getContextPath()); //$NON-NLS-1$
        }
    }

    /**
     * url and authType are always set; every other field is set only when non-null. label and
     * hasDefaultLabel both come from the title, while title takes the original title. publicAccess
     * is added only when true.
     */
    private JSONObject createDataSourceRegistrationArgs(TRSProvider provider) throws JSONException {
        JSONObject args = new JSONObject();
        args.put("authType", "jts-preconfigured"); //$NON-NLS-1$ //$NON-NLS-2$
        args.put("url", provider.getTrsUrl()); //$NON-NLS-1$
        if (provider.getAclUrl() != null) {
            args.put("aclUrl", provider.getAclUrl());
        }
        if (provider.getTitle() != null) {
            args.put("label", provider.getTitle()); //$NON-NLS-1$
            args.put("hasDefaultLabel", true); //$NON-NLS-1$
        }
        if (provider.getOriginalTitle() != null) {
            args.put("title", provider.getOriginalTitle()); //$NON-NLS-1$
        }
        if (provider.getDescription() != null) {
            args.put("description", provider.getDescription()); //$NON-NLS-1$
        }
        if (provider.getOriginalType() != null) {
            args.put("type", provider.getOriginalType()); //$NON-NLS-1$
        }
        if (provider.getDiagnosticUrl() != null) {
            args.put("diagnosticUrl", provider.getDiagnosticUrl()); //$NON-NLS-1$
        }
        if (provider.isPublicAccess()) {
            args.put("SetupTrsServlet.publicAccess", true); //$NON-NLS-1$
        }
        return args;
    }

}
