/*
 * Handles schedule tagging requests and the add/edit schedule page on top of the model-layer
 * Schedule servlet. The three tag handlers follow one flow: fetch the shared resource store from
 * the servlet context attribute "model2", reject a missing account when authentication is enabled,
 * and split the comma-separated "tag" value into a tag list. They then change only the schedules
 * the caller may modify. On success they answer with the refreshed tag list through
 * ScheduleExplorer.getScheduleTags; on a refusal they return status 420 with a URI-encoded
 * localized errMsg header and a new CSRF nonce. showAddSchedule fills request attributes and
 * forwards to the schedule JSP.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Schedule extends com.ibm.team.integration.reporting.model.services.Schedule
{

  private static final long serialVersionUID = 1L;  
    
  private static final String JSP_ROOT = "/WEB-INF/jsp";

  private static final String SCHEDULE_ADD_EDIT_JSP  = JSP_ROOT+"/report-builder/schedule-page.jsp";

  private static final String PARAM_TAG = "tag";
  /**
   * Sentinel value of the "tag" parameter: deleteTagAllSchedules treats it as every known schedule
   * tag rather than as a literal tag name.
   */
  private static final String TAG_ALL = "__all__";
  
  /**
   * Values accepted for the "visibility" parameter of deleteTagAllSchedules; "undefined", null or
   * empty fall back to VISIBILITY_ALL.
   */
  private static final String PARAM_VISIBILITY = "visibility";
  private static final String VISIBILITY_MINE = "mine";
  private static final String VISIBILITY_PUBLIC = "public";
  private static final String VISIBILITY_PUBLIC_MINE = "public-mine";
  private static final String VISIBILITY_PRIVATE = "private";
  private static final String VISIBILITY_PRIVATE_MINE = "private-mine";
  private static final String VISIBILITY_ALL = "all";
  private static final String UNDEFINED = "undefined";
    
    
  protected void getTableRows(HttpServletRequest request, HttpServletResponse response)
  {
    throw new UnsupportedOperationException();
  }
    
  protected void getTags(HttpServletRequest request, HttpServletResponse response)
  {
    throw new UnsupportedOperationException();
  }
    
  /**
   * Adds every tag in the comma-separated "tag" parameter to each schedule whose index appears in
   * the comma-separated "selections" parameter. Schedules the caller may modify are saved as they
   * are visited, even when others in the same request are refused.
   */
  protected void tagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
  
    ITDBResourceStore model = (ITDBResourceStore)this.getServletContext().getAttribute("model2");
  
    

    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
    // A null account is only rejected when authentication is enabled; otherwise processing
    // continues with that null account.
    if ((ownerAccount==null) && (AppConfiguration.getInstance().isAuthenticationEnabled()))
    {
      scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
      HttpServletErrHandler.unauthorizedUser(request, response, 
      ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
      ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),
      null);
      return;
    }
        
    String userURL = HttpUtil.getUserURL(ownerAccount);
  
    Map<String,String[]>parameters = request.getParameterMap();
    // Only the first "tag" value is used. This lookup sits outside the try block. Example: "a,b"
    // gives [a, b], "a,,b" gives [a, "", b], and "a," gives [a], because String.split drops
    // trailing empty strings.
    String tags = parameters.get("tag")[0];
  
    List<String> tagList = new ArrayList();
    for (String tag : tags.split(",")) {
      tagList.add(tag);
    }
  
    // The tags are registered in the store before any schedule is checked, so they are recorded
    // even if every selection is refused.
    model.addScheduleTags(tagList);
    
    // Collects the titles of refused schedules as "T1, T2" for the permission error message.
    StringBuffer noModifyList = new StringBuffer();
  
    
    try {
    
      String [] selectionValues = parameters.get("selections");
      
      if (selectionValues != null && selectionValues.length != 0) {
        for (String selectionId : selectionValues[0].split(","))
        {
          // A non-numeric id throws NumberFormatException, which is caught below and ends in
          // status 420 without an errMsg header. Schedules already replaced earlier in the loop
          // stay changed.
          int scheduleIndex = Integer.parseInt(selectionId);
          ScheduleBean scheduleBean = model.getSchedule(scheduleIndex);
          if (Utils.checkModifiableResource(userURL, scheduleBean, request, response)) {
            // Passes null where untagSelected passes the request language.
            scheduleBean.addAndUpdateTags(tagList, null);
            model.replaceSchedule(scheduleBean);
          } else {        
           if (noModifyList.length() > 0)
             noModifyList.append(", ");
           String title = scheduleBean.getTitle4UI();
           noModifyList.append(title);
         }
       }  // for selections        
      } // if select          
    
      // With no refused schedule the client receives the updated tag list; otherwise it receives
      // only the error, although permitted schedules were already saved.
      if (noModifyList.length() == 0) {
        ScheduleExplorer.getScheduleTags(model, request, response);
      } else {
        String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", request,
                                                       new Object[] { noModifyList.toString() });
        // A fresh CSRF nonce accompanies the error response.
        response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
        response.setHeader("errMsg", Utils.encodeURIComponent(clientMsg));
        // 420 is the non-standard status these handlers use for every failure.
        response.setStatus(420);    
      }
         
    } catch (Exception e) {          
      // Any failure, including an unparsable selection id, is logged with its stack trace and
      // reported only through status 420.
      scheduleLogger.error(e.getMessage(), e);
      response.setStatus(420);
    }

  }
    
  /**
   * Mirror of tagSelected that removes the listed tags from the selected schedules, with the same
   * per-schedule permission check and partial-save behaviour.
   */
  protected void untagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
  
    ITDBResourceStore model = (ITDBResourceStore)this.getServletContext().getAttribute("model2");
  
  
    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
    if ((ownerAccount==null) && (AppConfiguration.getInstance().isAuthenticationEnabled()))
    {
      scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
      HttpServletErrHandler.unauthorizedUser(request, response, 
      ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
      ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),
      null);
      return;
    }
        
    String userURL = HttpUtil.getUserURL(ownerAccount);
    
    Map<String,String[]>parameters = request.getParameterMap();
    String tags = parameters.get("tag")[0];
  
    List<String> tagList = new ArrayList();
    for (String tag : tags.split(",")) {
      tagList.add(tag);
    }
 
    // The language derived from Accept-Language is passed to removeAndUpdateTags; tagSelected
    // passes null instead.
    String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
            
  
    // Unlike tagSelected, which adds to the store's schedule tag set, this invalidates that set
    // before any schedule is edited.
    model.invalidateScheduleTags();

    StringBuffer noModifyList = new StringBuffer();
  
    try {
      String [] selectionValues = parameters.get("selections");
      
      if (selectionValues != null && selectionValues.length != 0) {
        for (String selectionId : selectionValues[0].split(","))
        {
          int scheduleIndex = Integer.parseInt(selectionId);
          
          ScheduleBean scheduleBean = model.getSchedule(scheduleIndex);
          if (Utils.checkModifiableResource(userURL, scheduleBean, request, response)) {

            scheduleBean.removeAndUpdateTags(tagList, language);
            model.replaceSchedule(scheduleBean);
       
          } else {
        
             if (noModifyList.length() > 0)
               noModifyList.append(", ");
             String title = scheduleBean.getTitle4UI();
             noModifyList.append(title);
         }
       }  // for selections     
      } // if select   
      
      if (noModifyList.length() == 0) {
        ScheduleExplorer.getScheduleTags(model, request, response);
      } else {
         String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", request,                                                    new Object[] { noModifyList.toString() });
        response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
       response.setHeader("errMsg", Utils.encodeURIComponent(clientMsg));
       response.setStatus(420);
      } 
         
    } catch (Exception e) {          
      scheduleLogger.error(e.getMessage(), e);
      response.setStatus(420);
    }

    
  }
    
  
  /**
   * Removes one tag, or every tag when "tag" is __all__, from all schedules matching the owner and
   * visibility filters. Unlike tagSelected and untagSelected, it is all-or-nothing: if any shown
   * schedule is not modifiable, no schedule is changed.
   */
  protected void deleteTagAllSchedules(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    ITDBResourceStore model = (ITDBResourceStore)this.getServletContext().getAttribute("model2");

    UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
    if ((ownerAccount==null) && (AppConfiguration.getInstance().isAuthenticationEnabled()))
    {
      scheduleLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
      HttpServletErrHandler.unauthorizedUser(request, response, 
      ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
      ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),
      null);
      return;
    }
        
    String userURL = HttpUtil.getUserURL(ownerAccount);
    StringBuffer noModifyList = new StringBuffer();
    // Either role makes the caller an admin. Admins see private schedules of other owners and are
    // not narrowed to their own schedules for "private".
    boolean userIsAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");

    String ownerURL = null; // owner for listed schedules - all owners might apply
    
    String visibility = request.getParameter(PARAM_VISIBILITY);
    // && binds tighter than ||, so "private" limits the list to the caller's own schedules only
    // for non-admins, while the three "mine" values always do. Example: an admin sending "private"
    // keeps ownerURL null and sees every owner; "public" also keeps ownerURL null.
    if (VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin || (VISIBILITY_MINE.equals(visibility)) ||
       VISIBILITY_PRIVATE_MINE.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility) )
      ownerURL = userURL; // specific user for listing schedules
    else if (visibility == null || visibility.equals(UNDEFINED) || visibility.isEmpty())
      visibility = VISIBILITY_ALL;

    // Maps the request visibility to the stored schedule visibility; "mine" and "all" leave it
    // null, meaning no visibility match is required.
    String resourceVisibility = null;
    if (VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility))
      resourceVisibility = "private";
    else if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility))
      resourceVisibility = "public";
   
    try {
      Map<String,String[]>parameters = request.getParameterMap();
      // Here the tag lookup is inside the try, so a missing "tag" parameter ends in status 420.
      String tag = parameters.get("tag")[0];
      List<String>tagList;
      if (tag.equals(TAG_ALL)) {
        // A null tag makes getScheduleList return schedules regardless of tag, while tagList holds
        // a copy of every known schedule tag to remove.
        tag = null;
        tagList = new ArrayList(model.getAllScheduleTags());
      } else {
         tagList = new ArrayList();
        tagList.add(tag);
      }
      
      // Invalidated before the list is read, as in untagSelected.
      model.invalidateScheduleTags();
      String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
 
      
     
      // get list of schedule by owner and tag (maybe null)
      ListBean scheduleList = model.getScheduleList(ownerURL, tag);
      
      
      ResourceBean[] listMembers = scheduleList.getMembers();

      // for each resource, check if updatable
      List<ScheduleBean> listMembersModifiable = new ArrayList<ScheduleBean>();
      for (ResourceBean member : listMembers)
      {
        ScheduleBean schedule = (ScheduleBean)member;
        // Reloads the schedule by its index rather than using the list member directly.
        ScheduleBean scheduleBean = model.getSchedule(schedule.getIndex());

        boolean showResource = false;
        // Without a visibility filter, a schedule is considered when the caller is an admin, the
        // schedule is public, or the caller created it. With a filter, only an exact visibility
        // match counts.
        if (resourceVisibility == null) {
          showResource = userIsAdmin || scheduleBean.getVisibility().equals("public") || userURL.equals(scheduleBean.getCreator());
        } else
         showResource = scheduleBean.getVisibility().equals(resourceVisibility);   
        
        if (showResource) {
          if (Utils.checkModifiableResource(userURL, scheduleBean, request, response)) {
            // After the first refusal, modifiable schedules are no longer collected because
            // nothing will be changed anyway.
            if (noModifyList.length() == 0)
              listMembersModifiable.add(scheduleBean);
          } else {        
	            if (noModifyList.length() > 0)
	              noModifyList.append(", ");
	            String title = scheduleBean.getTitle4UI();
	            noModifyList.append(title);
	          }
       } // visibility
      } // for each member

      // Changes are applied only when every considered schedule passed the permission check.
      if (noModifyList.length() == 0) {
         for (ScheduleBean scheduleBean : listMembersModifiable) {
           scheduleBean.removeAndUpdateTags(tagList, language);
           model.replaceSchedule(scheduleBean);
         }       
         ScheduleExplorer.getScheduleTags(model, request, response);
      } else {
        String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", request,
                                                       new Object[] { noModifyList.toString() });
        response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
        response.setHeader("errMsg", Utils.encodeURIComponent(clientMsg));
        response.setStatus(420);    
      }
              
    } catch (Exception e) {          
      scheduleLogger.error(e.getMessage(), e);
      response.setStatus(420);
    }
    
    
  }

  
  /**
   * Prepares the add/update schedule form: sets the page title, a new CSRF nonce, the frequency
   * and weekday choices, the app-level email notification flag, whether the report has a graph,
   * and the help context, then forwards to SCHEDULE_ADD_EDIT_JSP.
   */
  @Override  
  protected void showAddSchedule(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    scheduleLogger.trace("showAddSchedule: Displaying the add/update schedule page");
    
  
    request.setAttribute("pageTitle", SGSMessages.getClientString("WebUI_Schedule_Create_Header", request));
    // The nonce is generated per page display and handed to the JSP as a request attribute.
    request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
    request.setAttribute("frequencies", ScheduleUtils.FREQUENCIES_LIST);
    request.setAttribute("daysofweek", ScheduleUtils.dayOfWeek.values());
    request.setAttribute("appLevelEmailNotificationEnabled", AppConfiguration.getInstance().isScheduleReportEmailNotificationEnabled());         
    // Resolved from the report definition of the current request through reportHasGraph below.
    request.setAttribute("hasGraph", reportHasGraph(request));
    request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));


    RequestDispatcher dispatcher = request.getRequestDispatcher(SCHEDULE_ADD_EDIT_JSP);
        
    scheduleLogger.trace(SGSMessages.getString("Redirect_message", new String[] {SCHEDULE_ADD_EDIT_JSP}));
        
    // Forwarding keeps the same request, so every attribute set above is visible to the JSP.
    dispatcher.forward(request, response);    
    
  }

  /*
   * Check to see if report has graph.
   */

  private boolean reportHasGraph(HttpServletRequest servletRequest) {
    
   // The report definition comes from the inherited getReportDefinition for this request and is
   // passed unchanged to ScheduleUtils.reportHasGraph.
   ReportDefinitionBean reportDefinition = getReportDefinition(servletRequest);
   
        
   return ScheduleUtils.reportHasGraph(reportDefinition);
    
  }
  
}
