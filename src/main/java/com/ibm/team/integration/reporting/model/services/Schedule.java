/*
 * Serves the schedule collection over HTTP. A URI that splits into exactly three slash-separated
 * parts addresses the collection itself. Longer URIs are forwarded to the servlet registered as
 * "scheduleindividual", except GET requests whose last segment is "rows" or "tags". At collection
 * level, GET lists schedules in RDF or opens the add form, and POST creates a schedule from an RDF
 * body or form parameters, or runs tag and bulk-delete actions. PUT updates the list from RDF, and
 * DELETE is refused. All handlers use the store kept in the servlet context under "model2", and
 * subclasses supply rendering, tagging and table rows through the abstract hooks.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Abstract base servlet: it owns URI dispatch, authentication, CSRF and store access, and leaves
 * page output and tag handling to a subclass, which must implement every abstract hook below.
 */
public abstract class Schedule extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Defined path for extra resources on a schedule.
     */
    protected static final String ROWS_PATH = "rows";
    /**
     * Like ROWS_PATH, this is compared only against the final URI segment in doGet, so it matters
     * only for GET requests on URIs longer than the collection path.
     */
    protected static final String TAGS_PATH = "tags";

    /**
     * One static logger is shared by every instance and subclass, so all trace and error output
     * from this servlet family goes to this class's logger name.
     */
    protected static Logger scheduleLogger = Logger.getLogger(Schedule.class.getName());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        scheduleLogger.trace("Schedule doGet");
        String uri = request.getRequestURI();
        // String.split drops trailing empty strings, so "/app/schedule" and "/app/schedule/" both
        // give three parts ("", "app", "schedule"), while "/app/schedule/5" gives four and is
        // treated as an item request.
        String path[] = uri.split("/");

        // get service path
        if (path.length == 3) {
            UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
            //security check
            if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
                scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
                HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
                return;
            }
            Map<String, String[]> parameters = request.getParameterMap();
            // check action parameter value
            if (parameters.get("action") != null) {
                // Only the first value of a repeated action parameter is used, and only "add" is
                // acted on in this branch.
                String action = parameters.get("action")[0];
                if (action.equals("add")) {
                    // Before showing the add page first check that the report
                    // exists so that you will get a more meaningfull error message
                    ReportDefinitionBean reportBean = getReportDefinition(request);
                    if (reportBean == null) {
                        HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("Schedule_AddSchedule_reportNotFound"), ErrorMsgWithCode.getClientExceptionMsg("Schedule_AddSchedule_reportNotFound", request), null);
                        return;
                    }

                    ScheduleBean bean = new ScheduleBean();
                    // The empty bean is put on the request under "scheduleBean" before
                    // showAddSchedule runs, so the subclass's add page can read it from there.
                    request.setAttribute("scheduleBean", bean);
                    showAddSchedule(request, response);
                }
            } else {
                try {
                    // A null content type makes listSchedules negotiate the format from the Accept
                    // header. SGGeneralException is only printed here, so the client gets no error
                    // body for it.
                    listSchedules(request, response, ownerAccount, null);
                } catch (SGGeneralException e) {
                    e.printStackTrace();
                }
            }
        } else if (path.length > 3) {
            // The "rows" check comes before the "tags" check, and anything else goes to the
            // individual-schedule servlet, so a schedule index in the last segment is never
            // handled here.
            if (path[path.length - 1].equals(ROWS_PATH)) {
                try {
                    getTableRows(request, response);
                } catch (SGGeneralException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (path[path.length - 1].equals(TAGS_PATH)) {
                //Get All the tags.
                getTags(request, response);
            } else {
                // forward to client to handle
                RequestDispatcher rd = null;
                rd = getServletContext().getNamedDispatcher("scheduleindividual");
                // If no servlet is registered under "scheduleindividual", the request ends as not
                // found instead of failing on a null dispatcher.
                if (rd == null) {
                    HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
                    return;
                }
                scheduleLogger.trace(SGSMessages.getString("Redirect_message", new String[] { "scheduleindividual" }));
                rd.forward(request, response);
            }
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        String uri = request.getRequestURI();
        String path[] = uri.split("/");
        scheduleLogger.trace("Schedule doPost");
        Map<String, String[]> parameters = request.getParameterMap();

        // add schedule
        if (path.length == 3) {

            // A REST request that passes HttpUtil's CSRF check skips the form nonce entirely.
            // Otherwise a csrf_key parameter is required, and it is checked before authentication,
            // so a missing or bad key is refused even for a logged-in user.
            if (!HttpUtil.isRestRequestPassCSRF(request)) {
                if (parameters.get("csrf_key") == null) {
                    HttpServletErrHandler.forbidden(request, response, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
                    return;
                }

                String csrf_key = parameters.get("csrf_key")[0];
                // The status has three outcomes: below zero means the key is rejected, above zero
                // means it has expired and gets its own message, and exactly zero lets the request
                // continue.
                int nonceStatus = NonceList24.isNonceValid(csrf_key);
                if (nonceStatus < 0) {
                    HttpServletErrHandler.forbidden(request, response, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
                    return;
                } else if (nonceStatus > 0) {
                    HttpServletErrHandler.forbidden(request, response, ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", request), null);
                    return;
                }

            }

            String action = FileUtils.getParaValue(parameters, "action");

            UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
            //security check
            if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
                scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
                HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
                return;
            }

            // The owner URL is taken after the authentication check, so with authentication
            // disabled it is derived from a null account.
            String ownerURL = HttpUtil.getUserURL(ownerAccount);

            if (action != null) {
                // Each tag action is delegated to the subclass and returns at once, so the
                // subclass must write the whole response. None of these actions needs a report
                // parameter.
                if ("tagSelected".equals(action)) {
                    tagSelected(request, response);
                    return;
                } else if ("untagSelected".equals(action)) {
                    untagSelected(request, response);
                    return;
                } else if ("deleteTagAllSchedules".equals(action)) {
                    deleteTagAllSchedules(request, response);
                    return;
                }
            }

            /**
             * 1) clear checked selection 2)AddSchedule(default)
             */
            if (action != null && action.equals("deleteSelected")) {
                deleteSelected(request, response);
                return;
            }

            // Every add path needs an existing report definition. A missing "report" parameter
            // becomes -1, which the int overload maps to null, giving a not-found response.
            ReportDefinitionBean reportBean = getReportDefinition(request);
            if (reportBean == null) {
                HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("Schedule_AddSchedule_reportNotFound"), ErrorMsgWithCode.getClientExceptionMsg("Schedule_AddSchedule_reportNotFound", request), null);
                return;
            }

            int index = -1;
            ScheduleBean tempBean = null;

            String content_type = request.getContentType();
            try {
                scheduleLogger.trace(SGSMessages.getString("RequestContentType", new String[] { content_type }));
                // A content type that maps to an RDF format sends the raw request body to the
                // store. Any other type, such as a form post, builds the schedule from request
                // parameters.
                String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
                if (rdfDataFormat != null) {
                    index = addScheduleRDF(request.getInputStream(), ownerURL, rdfDataFormat, request);
                } else {
                    tempBean = Utils.paramToScheduleBean(parameters, -1, ownerURL);

                    // A new schedule starts with created and modified set to the same
                    // Date.toString() text, modifier equal to creator, and next run equal to the
                    // start date.
                    tempBean.setCreated(new Date(System.currentTimeMillis()).toString());
                    tempBean.setModified(tempBean.getCreated());
                    tempBean.setModifiedBy(tempBean.getCreator());
                    tempBean.setNextRun(tempBean.getStartDate());

                    // Only the first export data entry gets the locales, taken in the client's
                    // preference order from its Accept-Language values. The code assumes
                    // paramToScheduleBean produced at least one entry.
                    tempBean.getExportDatas().get(0).setLocales(ScheduleUtils.getLanguageTagList(request.getLocales()));

                    index = addSchedule(tempBean, request);
                }
            } catch (Exception e) {
                String msg = "";
                String clientMsg = "";
                // An SGGeneralException carries its own log text and HTML-safe client text. Any
                // other exception gets the generic add-schedule message. Either way the error goes
                // to the alert section, and no 201 status is set.
                if (e instanceof SGGeneralException) {
                    msg = e.getMessage();
                    clientMsg = ((SGGeneralException) e).getHtmlSafeClientMessage(request);
                } else {
                    msg = ErrorMsgWithCode.getExceptionMsg("Schedule_AddSchedule_catchAnException");
                    clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Schedule_AddSchedule_catchAnException", request);
                }
                HttpServletErrHandler.addErrorForAlertSection(request, response, clientMsg, msg);
                scheduleLogger.error(msg, e);
                return;
            }

            // A negative index leaves the response status untouched. Only a non-negative index
            // produces the success headers and the 201 Created status.
            if (index >= 0) {

                response.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_SuccessfullyAddSchedule", request)));

                // A fresh nonce is returned with each successful add, so a form client can make
                // its next POST with a current csrf_key.
                response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
                response.addHeader("sch_id", index + "");
                response.setStatus(HttpServletResponse.SC_CREATED);
                // For example, index 12 gives a Location of the application URL followed by
                // "schedule/12", which matches an item URI that this servlet forwards to
                // "scheduleindividual".
                String newResourceURL = HttpUtil.getAppUrl(request) + "schedule" + "/" + index;
                response.addHeader("Location", newResourceURL);
            }
        } else if (path.length > 3) {

            // forward to client to handle
            RequestDispatcher rd = null;
            // Unlike GET, every POST on a longer URI is forwarded, including ones ending in "rows"
            // or "tags".
            rd = getServletContext().getNamedDispatcher("scheduleindividual");
            if (rd == null) {
                HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
                return;
            }
            scheduleLogger.trace(SGSMessages.getString("Redirect_message", new String[] { "scheduleindividual" }));
            rd.forward(request, response);
        }

    }

    /**
     * remove selected schedules
     *
     * @param request
     * @param response
     */
    private void deleteSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Runs only from doPost's deleteSelected action, after the CSRF and account checks there.
        // It repeats the account check so it does not depend on the caller having done it.
        scheduleLogger.trace("delete selected");

        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
        //security check
        if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
            scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
            HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
            return;
        }

        String userURL = HttpUtil.getUserURL(ownerAccount);

        ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
        Map<String, String[]> parameters = request.getParameterMap();
        // The ids arrive as one comma-separated string in the first "selections" value. For
        // example, "3,7" gives ["3", "7"], and no value at all leaves the array empty, so nothing
        // is deleted.
        String[] selections = parameters.get("selections");
        String[] scheduleIndices = new String[0];
        if (selections == null || selections.length == 0) {
            // no selction
        } else {
            scheduleIndices = selections[0].split(",");
        }

        // Validate that the processing is OK for them
        for (String scheduleIndex : scheduleIndices) {
            try {
                ScheduleBean scheduleBean = model.getSchedule(Integer.parseInt(scheduleIndex));
                if (!Utils.checkModifiableResource(userURL, scheduleBean, request, response, true)) {
                    String msg = SGSMessages.getString("NoPermissionsToDeleteMove", new String[] { scheduleBean.getTitle4UI() });
                    HttpServletErrHandler.addErrorForAlertSection(request, response, msg, "NoPermissionsToDeleteMove");
                    return;
                }
            } catch (Exception e) {
                // A bad id or a failed lookup is only logged in this pass, so that id is not
                // checked for permission here and is attempted again in the removal pass.
                scheduleLogger.error(e);
            }
        }

        for (String scheduleIndex : scheduleIndices) {
            try {
                int index = Integer.parseInt(scheduleIndex);
                ScheduleBean scheduleBean = model.getSchedule(index);
                // The schedule's export data entries are removed by their own indexes before the
                // schedule itself. A failure at any step skips the rest of that schedule's removal
                // and moves on to the next id.
                for (ExportDataBean edBean : scheduleBean.getExportDatas()) {
                    model.removeExportData(edBean.getIndex());
                }
                model.removeSchedule(index, userURL);
            } catch (Exception e) {
                scheduleLogger.error(e);
            }
        }
    }

    /**
     * Only the collection URI accepts PUT, and only with an RDF body, which replaces or updates
     * the schedule list through the store. A longer URI is forwarded to "scheduleindividual".
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        scheduleLogger.trace("Schedule doPut");

        String uri = req.getRequestURI();
        String path[] = uri.split("/");
        // doPut

        // get service path
        if (path.length == 3) {
            String content_type = req.getContentType();
            scheduleLogger.trace(SGSMessages.getString("RequestContentType", new String[] { content_type }));
            String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
            if (rdfDataFormat != null) {

                try {

                    // The account check sits inside the try, so a failure while reading the
                    // account goes through the same error mapping as a failed update.
                    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
                    //security check
                    if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
                        scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
                        HttpServletErrHandler.unauthorizedUser(req, resp, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
                        return;
                    }
                    String ownerURL = HttpUtil.getUserURL(ownerAccount);

                    updateScheduleListRDF(req.getInputStream(), ownerURL, rdfDataFormat);

                } catch (Exception e) {
                    String msg = "";
                    String clientMsg = "";
                    // A known SGGeneralException is turned into a response by
                    // handleKnownException. Anything else becomes an internal error response with
                    // the generic update message.
                    if (e instanceof SGGeneralException) {
                        msg = e.getMessage();
                        scheduleLogger.error(msg, e);
                        HttpServletErrHandler.handleKnownException(req, resp, e);
                        return;
                    } else {
                        msg = ErrorMsgWithCode.getExceptionMsg("Schedule_UpdateSchedule_catchAnException");
                        clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Schedule_UpdateSchedule_catchAnException", req);
                        scheduleLogger.error(msg, e);
                        HttpServletErrHandler.internalError(req, resp, ErrorMsgWithCode.getExceptionCode("Schedule_UpdateSchedule_catchAnException"), clientMsg, e);
                        return;
                    }
                }
                return;
            } else {
                // A non-RDF PUT on the collection is refused as method not allowed, using the
                // "Delete_MedthodNotAllowed" message key with the request URI filled in.
                String msg = ErrorMsgWithCode.getExceptionMsg("Delete_MedthodNotAllowed", new String[] { uri });
                scheduleLogger.error(msg);
                HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("Delete_MedthodNotAllowed"), msg, null);
                return;
            }
        } else if (path.length > 3) {

            // forward request to client
            RequestDispatcher rd = null;
            rd = getServletContext().getNamedDispatcher("scheduleindividual");
            if (rd == null) {
                HttpServletErrHandler.notFound(req, resp, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
                return;
            }
            // This branch logs the forward at info level, while the other handlers log the same
            // message at trace level.
            scheduleLogger.info(SGSMessages.getString("Redirect_message", new String[] { "scheduleindividual" }));
            rd.forward(req, resp);
        }

    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        scheduleLogger.trace("Schedule doDelete");
        String uri = req.getRequestURI();
        String path[] = uri.split("/");
        // doDelete

        // get service path
        if (path.length == 3) {
            // doDelete
            String msg = ErrorMsgWithCode.getExceptionMsg("Delete_MedthodNotAllowed", new String[] { uri });
            scheduleLogger.error(msg);
            HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("Delete_MedthodNotAllowed"), msg, null);
        } else if (path.length > 3) {

            // doDelete schedule with index in the path
            // forward request to client
            RequestDispatcher rd = null;
            rd = getServletContext().getNamedDispatcher("scheduleindividual");
            if (rd == null) {
                HttpServletErrHandler.notFound(req, resp, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
                return;
            }
            scheduleLogger.trace(SGSMessages.getString("Redirect_message", new String[] { "scheduleindividual" }));
            rd.forward(req, resp);
        }
    }

    private void updateScheduleListRDF(ServletInputStream in, String updater, String rdfDataFormat)
            throws ModelHandleException {
        // The updater URL is passed to the store with the RDF stream, and any ModelHandleException
        // reaches doPut's error handling.
        ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
        model.updateScheduleListFromRDF(in, updater, rdfDataFormat);
        scheduleLogger.trace("updateScheduleListRDF: Attempted to update ScheduleList from RDF.");
    }

    private int addSchedule(ScheduleBean tempBean, HttpServletRequest request) throws ModelHandleException {
        scheduleLogger.trace("addSchedule: Attempted to add schedule.");

        ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");

        // Each export data entry is stored first, and its store index is written back onto the
        // bean, so the schedule created next holds the indexes of its saved export data.
        for (ExportDataBean dataBean : tempBean.getExportDatas()) {
            int dataIndex = model.createExportData(dataBean);
            dataBean.setIndex(dataIndex);
        }
        // The index returned by the store becomes the new schedule's id. doPost uses it for the
        // sch_id and Location headers and treats a negative value as no success.
        int index = model.createSchedule(tempBean);
        scheduleLogger.trace("addSchedule, create a schedule with the index is " + index);
        return index;
    }

    private int addScheduleRDF(ServletInputStream in, String tempBeanCreator, String rdfDataFormat,
            HttpServletRequest request) throws ModelHandleException {
        scheduleLogger.trace("addScheduleRDF: Attempted to add schedule from RDF.");
        ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
        // The empty bean is handed to the store with the stream and creator URL; only the returned
        // index is used here.
        ScheduleBean tempBean = new ScheduleBean();
        int index = model.createScheduleFromRDF(in, tempBeanCreator, rdfDataFormat, tempBean);
        return index;
    }

    private void listSchedules(HttpServletRequest request, HttpServletResponse response, UserAccountBean ownerAccount,
            String contentType) throws SGGeneralException, IOException {
        scheduleLogger.trace("listSchedules : listing schedules");
        String acceptContent = null;
        // An explicit content type overrides the Accept header. doGet always passes null, so
        // listing is driven by the client's Accept value.
        if (contentType != null) {
            acceptContent = contentType;
        } else {
            acceptContent = request.getHeader("accept");// accept
        }

        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
        // If the negotiated type is not an RDF format, nothing is written and the response is left
        // empty with the container's default status.
        if (rdfDataFormat != null) {
            ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
            scheduleLogger.trace("List schedules in RDF");
            response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
            // Determine if we can modify the items in the list
            boolean modifiable = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
            // The null first argument goes to the store unchanged; the owner account is not used
            // when building the list.
            String rdf = model.getScheduleListRDF(null, rdfDataFormat, modifiable);
            response.getWriter().write(rdf);
        }
    }

    /**
     * Attempts to retrieve the user defined report definition from the page request.
     *
     * @param servletRequest
     * @return ReportDefinitionBean (can be null).
     */
    protected ReportDefinitionBean getReportDefinition(HttpServletRequest servletRequest) {
        int repDefId = -1;
        String repDefIdParam = servletRequest.getParameter("report");
        // A non-numeric "report" value makes Integer.parseInt throw NumberFormatException, which
        // this method does not catch.
        if (repDefIdParam != null) {
            repDefId = Integer.parseInt(repDefIdParam);
        }
        return getReportDefinition(repDefId);
    }

    /**
     * Attempts to retrieve the report definition with the given index from the model.
     *
     * @param repDefId
     * @return ReportDefinitionBean (can be null).
     */
    protected ReportDefinitionBean getReportDefinition(int repDefId) {
        // Any negative id, including the -1 used for a missing parameter, returns null without
        // touching the store.
        if (repDefId >= 0) {
            try {
                ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
                // TODO: could cache the rep Def bean in the request so it does
                // not have to repeatedly get it from the model
                ReportDefinitionBean repDef = TDBReportDefinitionResourceOperations.getReportDefinition(model, repDefId,
                        "TURTLE");
                return repDef;
            } catch (ModelHandleException mhe) {
                // allow code to continue - the caller handles the null result
                return null;
            }
        }
        return null;
    }

    /**
     * Called from doGet after the report check and after a new ScheduleBean is stored under
     * "scheduleBean". The implementation must write the add page response.
     */
    protected abstract void showAddSchedule(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    /**
     * Called from doPost for action "tagSelected" after the CSRF and account checks. doPost
     * returns right after it, so the implementation owns the response.
     */
    protected abstract void tagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException;

    /**
     * Called from doPost for action "untagSelected" after the CSRF and account checks. No report
     * definition is required first.
     */
    protected abstract void untagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException;

    /**
     * Called from doPost for action "deleteTagAllSchedules". Like the other tag hooks, it runs
     * before any report lookup.
     */
    protected abstract void deleteTagAllSchedules(HttpServletRequest request, HttpServletResponse response)
            throws IOException;

    /**
     * Called from doGet when the last URI segment is "rows". SGGeneralException and ParseException
     * thrown here are only printed, so the implementation must report its own errors to the
     * client.
     */
    protected abstract void getTableRows(HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException, IOException, SGGeneralException, ParseException;

    /**
     * Called from doGet when the last URI segment is "tags". It declares no checked exceptions, so
     * the implementation handles its own I/O errors.
     */
    protected abstract void getTags(HttpServletRequest request, HttpServletResponse response);

}
