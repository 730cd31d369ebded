/*
 * Serves one schedule resource whose numeric index is the fourth segment of the request path. GET
 * returns the schedule as RDF or forwards to the edit page, and with action=run it starts the
 * schedule at once. PUT replaces the schedule from an RDF body or from form parameters and
 * recomputes its next run. DELETE removes the schedule together with its export data. POST only
 * tunnels PUT or DELETE through a "method" parameter. Every handler reads the shared "model2"
 * resource store from the servlet context, and each one checks authentication and existence before
 * doing any work.
 */
package com.ibm.team.integration.reporting.model.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.CronExpressionBuilder;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Keeps no per-request state in fields, so one instance can serve concurrent requests; all data
 * flows through the request, the response and the shared store.
 */
public class ScheduleIndividual extends HttpServlet
{

  private static final long serialVersionUID = 1L;
  private static final String JSP_ROOT = "/WEB-INF/jsp";
  /**
   * Only showEditSchedule forwards here; every other response is written or headed directly.
   */
  private static final String SCHEDULE_ADD_EDIT_JSP = JSP_ROOT + "/report-builder/schedule-page.jsp";
  private static Logger scheduleIndividualLogger = Logger.getLogger(ScheduleIndividual.class.getName());

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    scheduleIndividualLogger.trace("ScheduleIndividual doGet");
    String uri = request.getRequestURI();
    String[] path = uri.split("/");

    // When no account is found and authentication is disabled, neither branch rejects the request,
    // so the request continues anonymously.
    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
    if (ownerAccount == null)
    {
    	if (AppConfiguration.getInstance().isAuthenticationEnabled())
    	{
    		scheduleIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
    		HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed",request), null);
    		return;
    	}
    }else{
    	UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
    	// Guest users may not view or run a schedule, even though they do carry an account.
    	if (jtsAccount != null && jtsAccount.isGuestUser())
    	{
    		scheduleIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[]{uri}));
    		HttpServletErrHandler.unauthorizedUser(request, response, ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"), ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize",new String[]{uri}), null);
    		return;
    	
    	}

    }
    
    try
    {
      // Returns null both for a non-numeric or missing fourth path segment and for an index the
      // store does not know, so both cases become a 404.
      if (this.intParsableAndExists(path) == null)
      {
        scheduleIndividualLogger.trace("Schedule may not exist, return 404");
        HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound",request), null);
        return;
      }

      // Cannot throw here because the existence check has already parsed the same segment; for a
      // URI such as /a/b/7 the split gives ["", "a", "b", "7"], so index 7 is used.
      int scheduleIndex = Integer.parseInt(path[3]);
      
      //check if it is to run schedule job immediately
      Map<String, String[]> parameters = request.getParameterMap();
      String action = null;
      if (parameters != null && parameters.get("action") != null)
      {
    	  // Only the first value counts when the action parameter is repeated.
    	  action = parameters.get("action")[0];
      }
      if (!StringUtils.isNullOrEmpty(action) && action.equals("run"))
      {
    	  // A run request ends here and never renders the schedule.
    	  triggerScheduledJob(scheduleIndex, request, response);
    	  return;
      }
      
      scheduleIndividualLogger.trace(new StringBuilder("doGet, get schedule index ").append(scheduleIndex).toString());
      try
      {
        // A ParseException from the date conversion in showEditSchedule is only printed, and the
        // response is left as it stands.
        this.showNewUpdateSchedule(request, response, scheduleIndex);
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }
    }
    catch (ModelHandleException e1)
    {
      HttpServletErrHandler.handleKnownException(request, response, e1);

	  return;

    }
    catch (SGGeneralException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Starts the schedule immediately for the caller and answers 201 with a success message header
   * and a fresh CSRF nonce, so the page can issue its next modifying request.
   */
  private void triggerScheduledJob(int scheduleIndex, HttpServletRequest request, HttpServletResponse response) throws IOException, SGGeneralException
  {
	  ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
	  // The caller has already confirmed that this index exists, so the bean is non-null here.
	  ScheduleBean schedule = model2.getSchedule(scheduleIndex);
	  //Look up the report the schedule belongs to
      ReportDefinitionBean repDef = TDBReportDefinitionResourceOperations.getReportDefinition(model2, schedule.getExportDatas().get(0).getReportIdentifier(), "TURTLE");
	  
      if (repDef == null)
      {
    	  scheduleIndividualLogger.trace("Schedule Report does not exist, return 404");
    	  // A missing report gives a 404 that tells the user the report was deleted, which differs
    	  // from the generic not-found message.
    	  HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), SGSMessages.getString("WebUI_Schedule_ReportDeleted"), null);
    	  return;
      }
      else
      {
    	  //run the schedule on behalf of the requesting user
    	  AppConfiguration.getInstance().getScheduleInformer().runScheduleWithUser(scheduleIndex, HttpUtil.getUserAccountFromRequest(request));
    	  // The message is URI-encoded because header values cannot carry arbitrary characters
    	  // such as non-ASCII titles.
    	  response.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_Schedule_Run_Msg", request, new Object[]{schedule.getTitle4UI()})));
    	  response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
	      response.setStatus(201);
      }


	  
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    scheduleIndividualLogger.trace("ScheduleIndividual doPost");
    Map<String, String[]> parameters = request.getParameterMap();

    // Form posts cannot send PUT or DELETE, so the verb arrives as a parameter; without this
    // parameter a POST is always refused.
    if (parameters.get("method") != null)
    {
      String method = parameters.get("method")[0];
      // Locale.ENGLISH keeps the lowercase comparison independent of the server locale, so values
      // such as "PUT" still match where default-locale rules would change the letter i.
      if (method.toLowerCase(Locale.ENGLISH).equals("put"))
      {
        // This is a put
        scheduleIndividualLogger.trace("This should be a PUT request, call doPut");
        // The delegated handler performs its own CSRF, authentication and ownership checks, so
        // tunnelling skips none of them.
        this.doPut(request, response);
        return;
      }
      if (method.toLowerCase(Locale.ENGLISH).equals("delete"))
      {
        // This is a delete
        scheduleIndividualLogger.trace("This should be a DELETE request, call doDelete");
        this.doDelete(request, response);
        return;
      }
      HttpServletErrHandler.methodNotAllowed(request, response, ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"), ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed",request), null);
    }
    else
    {
      String msg = ErrorMsgWithCode.getExceptionMsg("Individual_CannotPost", new String[]{request.getRequestURI()});
      scheduleIndividualLogger.error(msg);
      HttpServletErrHandler.methodNotAllowed(request, response, ErrorMsgWithCode.getExceptionCode("Individual_CannotPost"), msg, null);
    }
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    scheduleIndividualLogger.trace("ScheduleIndividual doPut");
    Map<String, String[]> parameters = req.getParameterMap();
    
    // Here, we first check if we need to verify the X-CSRF-Token
    if (!HttpUtil.isRestRequestPassCSRF(req))
    {
      if (parameters.get("csrf_key") == null)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden",req), null);
        return;
      }
      String csrf_key = parameters.get("csrf_key")[0];
      // A negative status means the nonce is unknown, a positive one means it expired, and only
      // zero lets the request through; each failure gives a 403 with its own message code.
      int nonceStatus = NonceList24.isNonceValid(csrf_key);
      if (nonceStatus < 0)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden",req), null);
        return;
      }
      if (nonceStatus > 0)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired",req), null);
        return;
      }
    }

    String uri = req.getRequestURI();
    String[] path = uri.split("/");
    
    ScheduleBean scheduleBean = null ;
    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
    // The CSRF check runs before authentication, so a request missing its nonce gets a 403 even
    // when it is also unauthenticated.
    if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled())
    {
    	scheduleIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
    	HttpServletErrHandler.unauthorizedUser(req, resp, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed",req), null);
    	return;
    }
    
    try
    {
      scheduleBean = this.intParsableAndExists(path);
      if (scheduleBean == null)
      {
        // A missing schedule is answered with method-not-allowed here, whereas GET and DELETE
        // answer 404.
        scheduleIndividualLogger.trace("Schedule may not exist, return 405");
        HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"), ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed",req), null);
        return;
      }
      ExportDataBean exportData = scheduleBean.getExportDatas().get(0);
      ReportDefinitionBean reportBean = getReportDefinition(exportData.getReportIdentifier());
      // A schedule whose report was deleted cannot be edited; the error goes to the page alert
      // section instead of a status response.
      if (reportBean == null)
      {
    	  HttpServletErrHandler.addErrorForAlertSection(req, resp, ErrorMsgWithCode.getClientExceptionMsg("Schedule_AddSchedule_reportNotFound", req), "Schedule_AddSchedule_reportNotFound");
          return;
      }
    }
    catch (ModelHandleException e2)
    {
      HttpServletErrHandler.handleKnownException(req, resp, e2);
      return;
    }
    
    String userURL = HttpUtil.getUserURL(ownerAccount);
    // When the caller may not modify this schedule, checkModifiableResource writes the error
    // response itself, so the method only returns.
    if (!Utils.checkModifiableResource(userURL, scheduleBean, req, resp))
    {
      return;
    }

    // Path lengths below four never reach this point because the existence check needs path[3];
    // longer paths such as /a/b/7/x are refused below.
    if (path.length == 4)
    {
      int index = Integer.parseInt(path[3]);
      scheduleIndividualLogger.trace(new StringBuilder("doPut, get schedule index ").append(index).toString());
      ScheduleBean tempBean = null;
      String content_type = req.getContentType();
      try
      {
        scheduleIndividualLogger.trace(SGSMessages.getString("RequestContentType", new String[]{content_type}));

        String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
        // The Content-Type decides the body format: an RDF type replaces the schedule from the raw
        // body, and anything else is read as form parameters.
        if (rdfDataFormat != null)
        {
          this.replaceScheduleRDF(index, req.getInputStream(), userURL, rdfDataFormat, req);
        }
        else
        {
          scheduleIndividualLogger.trace("doPut, isWebUIRequest is true");
          tempBean = Utils.paramToScheduleBean(parameters, index, userURL);
         
		  tempBean.setModified(new Date(System.currentTimeMillis()).toString());
		  // The modifier is taken from the bean's creator, and the creator comes from the caller's
		  // user URL passed to paramToScheduleBean.
		  tempBean.setModifiedBy(tempBean.getCreator());
          
          Date startDate = ScheduleUtils.parseMSTZFormattedDate(tempBean.getStartDate());
          String daysOfWeek = StringUtils.getCommaSeparatedValue(tempBean.getDaysOfWeek());
          
          Date nextRun = null;
          
          // Weekly schedules need the selected days to find the next firing; every other frequency
          // uses only the cron expression and the start date.
          if (tempBean.getFrequency().equals("Weekly"))
          {
        	  nextRun = CronExpressionBuilder.getNextRunForWeeklySchedule(tempBean.getCronExpression(), startDate, daysOfWeek);
          }
          else
          {
        	  nextRun = CronExpressionBuilder.getNextRun(tempBean.getCronExpression(), startDate);
          }
          
          // A next run within one second of the start is snapped to the exact start; for example,
          // a start at 09:00:00.000 and a computed run at 09:00:00.400 differ by 400 ms, so the
          // stored next run becomes 09:00:00.000.
          if (nextRun != null && startDate != null && Math.abs(nextRun.getTime() - startDate.getTime()) < 1000) 
          {
        	  nextRun = startDate;
          }

          // Having no future firing means the schedule can never run again, so it is marked
          // expired instead of keeping a stale next run.
          if (nextRun == null)
          {
        	  tempBean.setNextRun(null);      
        	  tempBean.setStatus(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString());
          }
          else
          {
        	  tempBean.setNextRun(ScheduleUtils.getMSTZFormattedDate(nextRun)); 
          }
          this.replaceSchedule(tempBean, req);
        }
      }
      catch (Exception e)
      {
    	  String msg = "";
    	  String clientMsg = "";
          if (e instanceof SGGeneralException)
          {
            msg = ((SGGeneralException)e).getMessageKey();
            clientMsg = ((SGGeneralException)e).getHtmlSafeClientMessage(req);
            
          }
          else{
        	  msg = "Schedule_UpdateSchedule_catchAnException";
        	  clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Schedule_UpdateSchedule_catchAnException",req);
          }
          HttpServletErrHandler.addErrorForAlertSection(req, resp, clientMsg, msg);
	        
          scheduleIndividualLogger.error(msg, e);
          return;
      }
      resp.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_SuccessfullyUpdateSchedule", req)));
      // A success header is always set, while a body is written only when the client asked for
      // RDF.
      this.showUpdateStatus(req, resp, index);
      
    }
    else if (path.length > 4)
    {
      String msg = ErrorMsgWithCode.getExceptionMsg("BeyondScheduleIndividual_Put_MethodNotAllowed", new String[]{uri});
      String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("BeyondScheduleIndividual_Put_MethodNotAllowed",req, new Object[]{uri});
      scheduleIndividualLogger.error(msg);
      HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("BeyondScheduleIndividual_Put_MethodNotAllowed"), clientMsg, null);
    }

  }
  
  /**
   * Writes the updated schedule as RDF when the Accept header names an RDF format; otherwise the
   * response body stays empty.
   */
  private void showUpdateStatus(HttpServletRequest request, HttpServletResponse response, int scheduleIndex) throws IOException 
  {
    String acceptContent = request.getHeader("Accept");
    String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
    if (rdfDataFormat != null)
    {
      scheduleIndividualLogger.trace("Show schedule in RDF");
      ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
      response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
      String rdf = model2.getScheduleRDF(scheduleIndex, rdfDataFormat);
      response.getWriter().write(rdf);
    }
  }
  
  /**
   * Edits submitted from the form replace the export data wholesale, so the stored export data
   * index and filters are copied onto the new one first; without this copy the replacement would
   * target the wrong record and would lose the existing filters.
   */
  private void replaceSchedule(ScheduleBean tempBean, HttpServletRequest req) throws ModelHandleException
  {
    ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
    ExportDataBean oldExportData = model2.getSchedule(tempBean.getIndex()).getExportDatas().get(0);
    ExportDataBean newExportData = tempBean.getExportDatas().get(0);
    newExportData.setIndex(oldExportData.getIndex());
    newExportData.setFilters(oldExportData.getFilters());
    // Export data is replaced before the schedule that refers to it.
    model2.replaceExportData(newExportData);
    // The request parameter is not used here, which is why showEditSchedule can pass null.
    model2.replaceSchedule(tempBean);
    
    scheduleIndividualLogger.trace("replaceSchedule: Attempted to replace schedule");
  }

  private void replaceScheduleRDF(int index, ServletInputStream in, String tempBeanCreator, String rdfDataFormat, HttpServletRequest request) throws ModelHandleException
  {
    ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
    // The empty bean is handed to the store, which fills it while parsing the RDF body.
    ScheduleBean tempBean = new ScheduleBean();
    model2.replaceScheduleFromRDF(index, in, tempBeanCreator, rdfDataFormat, tempBean);

    scheduleIndividualLogger.trace("replaceScheduleRDF: Attempted to update schedule from RDF");
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    scheduleIndividualLogger.trace("ScheduleIndividual doDelete");

    Map<String, String[]> parameters = req.getParameterMap();
    boolean isWebUIRequest = false;
    
    // Here, we first check if we need to verify the X-CSRF-Token
    if (!HttpUtil.isRestRequestPassCSRF(req))
    {
      isWebUIRequest = true;
      if (parameters.get("csrf_key") == null)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden",req), null);
        return;
      }
      String csrf_key = parameters.get("csrf_key")[0];
      int nonceStatus = NonceList24.isNonceValid(csrf_key);
      if (nonceStatus < 0)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden",req), null);
        return;
      }
      if (nonceStatus > 0)
      {
        //This should be 403 error
        HttpServletErrHandler.forbidden(req, resp, ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"), ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired",req), null);
        return;
      }
    }


    String uri = req.getRequestURI();
    String[] path = uri.split("/");
    ScheduleBean scheduleBean = null ;
    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
    if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled())
    {
    	scheduleIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
    	HttpServletErrHandler.unauthorizedUser(req, resp, ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed",req), null);
    	return;
    }
    
    try
    {
      scheduleBean = this.intParsableAndExists(path);
      if (scheduleBean == null)
      {
        scheduleIndividualLogger.trace("Schedule may not exist, return 404");
        HttpServletErrHandler.notFound(req, resp, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound",req), null);
        return;
      }
    }
    catch (ModelHandleException e1)
    {
      HttpServletErrHandler.handleKnownException(req, resp, e1);
      return;
    }
    
    String userURL = HttpUtil.getUserURL(ownerAccount);
    // The extra true argument makes a refusal here be reported as a missing delete permission,
    // naming the schedule's title.
    if (!Utils.checkModifiableResource(userURL, scheduleBean, req, resp, true))
    {
      String msg = SGSMessages.getString("NoPermissionsToDeleteMove", new String[]{scheduleBean.getTitle4UI()});
      HttpServletErrHandler.addErrorForAlertSection(req, resp, msg, "NoPermissionsToDeleteMove");
      return;
    }

    // The existence check has already required path[3], so only longer paths reach this branch,
    // and the else-if condition always holds.
    if (path.length != 4)
    {
      String msg = ErrorMsgWithCode.getExceptionMsg("Individual_CannotDelete", new String[]{uri});
      scheduleIndividualLogger.error(msg);
      HttpServletErrHandler.methodNotAllowed(req, resp, ErrorMsgWithCode.getExceptionCode("Individual_CannotDelete"), msg, null);

    }
    else if (path.length == 4)
    {
      int scheduleIndex = Integer.parseInt(path[3]);
      scheduleIndividualLogger.trace(new StringBuilder("doDelete, delete schedule index ").append(scheduleIndex).toString());
      try
      {
        this.deleteSchedule(req, resp, scheduleIndex);
      }
      catch (SGGeneralException e)
      {
        scheduleIndividualLogger.error(e.getTranslatedExceptionCodeMsg());
        if (isWebUIRequest)
        {
          scheduleIndividualLogger.trace("Web UI request, print the error message in the JSP page");
          HttpServletErrHandler.addErrorForAlertSection(req, resp, e.getHtmlSafeClientMessage(req), e.getMessageKey());

        }
        else
        {
          scheduleIndividualLogger.trace("not web UI request, returns error messages");
          HttpServletErrHandler.handleKnownException(req, resp, e);

        }
        return;
      }
    }
  }

  /**
   * Removes the schedule together with every export data it owns and returns the store's result
   * for the schedule removal.
   */
  private boolean deleteSchedule(HttpServletRequest request, HttpServletResponse response, int index) throws SGGeneralException
  {
    ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
    String user = HttpUtil.getUserURL(HttpUtil.getUserAccountFromRequest(request));
    // Called before any removal, so if it throws, none of the export data or the schedule below is
    // removed.
    model2.canRemoveSchedule(index, request);

    ScheduleBean scheduleBean = model2.getSchedule(index);
    // Export data are removed first so that none of them is left pointing at a schedule that no
    // longer exists.
    for (ExportDataBean edBean : scheduleBean.getExportDatas())
    {
      model2.removeExportData(edBean.getIndex());
    }
    boolean deleteResponse = model2.removeSchedule(index, user);

    scheduleIndividualLogger.trace("deleteSchedule: Attempted to delete schedule");
    return deleteResponse;

  }
  
  private void showNewUpdateSchedule(HttpServletRequest request, HttpServletResponse response, int scheduleIndex) throws ModelHandleException, IOException, ServletException, ParseException
  {
	//Check if schedule exists
    ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
    // Looked up again although the caller checked existence, so a schedule removed in between
    // still yields a 404.
    ScheduleBean scheduleBean = model2.getSchedule(scheduleIndex);
    if (scheduleBean == null)
    {
      HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound",request), null);
      return;
    }

    String acceptContent = request.getHeader("Accept");
    String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
    // An RDF Accept header returns the serialized schedule; any other value, including a missing
    // header, renders the HTML edit page.
    if (rdfDataFormat != null)
    {
      scheduleIndividualLogger.trace("Show schedule in RDF");
      response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));

      String rdf = model2.getScheduleRDF(scheduleIndex, rdfDataFormat);
      response.getWriter().write(rdf);
    }
    else
    {
      this.showEditSchedule(request, response, scheduleBean);
    }
  }

  /**
   * Prepares every request attribute the schedule page needs and forwards to it; as a side effect
   * it may rewrite the stored report title filter and convert the bean's dates for display.
   */
  private void showEditSchedule(HttpServletRequest request, HttpServletResponse response, ScheduleBean scheduleBean) throws ServletException, IOException, ParseException, ModelHandleException
  {
	
    scheduleIndividualLogger.trace("showEditSchedule: Displaying the add/update schedule page");
    ExportDataBean exportData = scheduleBean.getExportDatas().get(0);
    ReportDefinitionBean reportBean = getReportDefinition(exportData.getReportIdentifier());
    String reportTitle = null;
    // A null report means the report was deleted; the page then opens in read-only view mode with
    // hasExpired set.
    if (reportBean != null)
    {
    	reportBean.setLocale(request.getLocale().toLanguageTag());
    	reportTitle = Utils.decodeForHTML(reportBean.getTitle4UI());
    }
    List<String> displayFiltersList = exportData.getDisplayFilters();
    // Sorts the display filter list in place, so the entry with the lowest prefix comes first and
    // is treated as the report title filter.
    Collections.sort(displayFiltersList);
    
    if (!StringUtils.isNullOrEmpty(displayFiltersList)) {
    	String displayFilterStr = "";
    	for (int i = 0; i < displayFiltersList.size(); i++) 
    	{
    		String df = displayFiltersList.get(i);
			// Drops everything up to the first underscore; for example "1_Report=Old" becomes
			// "Report=Old".
			df = df.substring(df.indexOf("_") + 1);
			if (i == 0)
			{
				//check if report title in the stored report filter is identical to the report title in report def, if not, update the schedule with report title in the definition
				String storedreportTitleInDisplay = Utils.decodeForHTML(df.substring(df.indexOf("=") + 1));
				// If the report was renamed, for example stored "Old" against the current title
				// "New", the filter becomes "Report=New", is written back as "1_Report=New", and
				// the schedule is saved again so the next view already matches.
				if (reportTitle != null && !storedreportTitleInDisplay.equals(reportTitle))
				{
					df = df.replace(storedreportTitleInDisplay, reportTitle);
					displayFiltersList.set(0, "1_" + df);
					this.replaceSchedule(scheduleBean, null);
				}
				displayFilterStr = Utils.getSafeHTMLStr(df);
			}
			else
			{
				// Later filters are joined with " & "; each part is escaped separately through
				// getSafeHTMLStr before it reaches the page.
				displayFilterStr += " & " + Utils.getSafeHTMLStr(df);
			}
		}
    	request.setAttribute("displayFilters", displayFilterStr);

    }
    
    if (!StringUtils.isNullOrEmpty(scheduleBean.getStartDate()))
    {
    	// Stored dates use the MSTZ format, and the form needs ISO 8601, so both dates are
    	// converted on the bean before it is exposed.
    	scheduleBean.setStartDate(ScheduleUtils.getSDFISO8601().format(ScheduleUtils.parseMSTZFormattedDate(scheduleBean.getStartDate())));
    }
    
    if (!StringUtils.isNullOrEmpty(scheduleBean.getEndDate()))
    {
    	scheduleBean.setEndDate(ScheduleUtils.getSDFISO8601().format(ScheduleUtils.parseMSTZFormattedDate(scheduleBean.getEndDate())));

    }
    
    if (scheduleBean.getExportDatas() != null && scheduleBean.getExportDatas().get(0) != null && scheduleBean.getExportDatas().get(0).getConfiguration() != null)
    {
    	// All whitespace is stripped from the stored configuration before it is parsed and handed
    	// to the page.
    	String configuration = scheduleBean.getExportDatas().get(0).getConfiguration().replaceAll("\\s+","");
    	boolean hasGraph = ScheduleUtils.reportHasGraph(reportBean);
    	// A graph is shown if the report definition has one, or else if the stored configuration's
    	// templateFormat is "graph"; the attribute stays unset when neither holds.
    	if (hasGraph)
    	{
    		request.setAttribute("hasGraph", hasGraph);
    	}
    	else
    	{
	    	// check for a graph template format in the stored JSON configuration
	    	JsonNode jsonNode = JSONUtils.load(configuration);
			JsonNode templateFormatNode = jsonNode.get("templateFormat");
	    	if (templateFormatNode != null && "graph".equals(templateFormatNode.textValue()))
	    	{
		    	request.setAttribute("hasGraph", true);
	    	}
    	}
    	request.setAttribute("configuration", configuration);
    }
    
    if (reportBean == null)
    {
    	request.setAttribute("hasExpired", true);
    	request.setAttribute("pageTitle", SGSMessages.getClientString("WebUI_Schedule_View_Header", request));
    }
    else
    {
    	request.setAttribute("pageTitle", SGSMessages.getClientString("WebUI_Schedule_Edit_Header", request));
    }

    // Every render issues a fresh nonce, which the page must send back as csrf_key on its next PUT
    // or DELETE.
    request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
    request.setAttribute("resourceBean", scheduleBean);
    //Add list of all possible scheduling frequencies
    request.setAttribute("frequencies", ScheduleUtils.FREQUENCIES_LIST);
    request.setAttribute("daysofweek", ScheduleUtils.dayOfWeek.values());
    request.setAttribute("appLevelEmailNotificationEnabled", AppConfiguration.getInstance().isScheduleReportEmailNotificationEnabled());

   
    request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));
    
    RequestDispatcher rd = request.getRequestDispatcher(SCHEDULE_ADD_EDIT_JSP);
    scheduleIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{SCHEDULE_ADD_EDIT_JSP}));
    rd.forward(request, response);
  }
  
  /**
   * Returns null for a negative id and for any lookup failure, so callers cannot tell a deleted
   * report from an error.
   */
  private ReportDefinitionBean getReportDefinition(int repDefId)
  {
	//option to return report definition bean
	  if (repDefId >= 0){
		  try {
			  ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
			  return TDBReportDefinitionResourceOperations.getReportDefinition(model2, repDefId, "TURTLE");
		  } catch (ModelHandleException e) {
			  //nothing to do. If report definition couldn't be found we return null.
		  }
	  }
	  return null;
  }

  // Check if index is valid at all. If yes, return the ScheduleBean. If not, return null.
  private ScheduleBean intParsableAndExists(String[] path) throws ModelHandleException
  {
    if (this.intParsable(path))
    {
      return this.intExists(path);
    }

    return null;
  }

  private ScheduleBean intExists(String[] path) throws ModelHandleException
  {
    int index = Integer.parseInt(path[3]);
    ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
    ScheduleBean scheduleBean = model2.getSchedule(index);
    scheduleIndividualLogger.trace(new StringBuilder("intExists: Checking for existance of index, returning: ").append(scheduleBean != null).toString());
    return scheduleBean;
  }

  /**
   * Catches out-of-range as well as non-numeric input, so "/a/b" with only three parts and
   * "/a/b/x" both return false instead of throwing.
   */
  private boolean intParsable(String[] path)
  {
    boolean response;
    try
    {
      Integer.parseInt(path[3]);
      response = true;
    }
    catch (NumberFormatException e)
    {
      response = false;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      response = false;
    }

    scheduleIndividualLogger.trace(new StringBuilder("intParsable: Checking parsability of index, returning: ").append(response).toString());
    return response;
  }

}
