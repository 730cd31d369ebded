/*
 * Serves the web UI pages for a single report definition on top of the model-layer servlet. GET
 * requests for sub-resources other than the gadget, and any request whose Accept header starts
 * with application/json, go to the application container. The rest go to the superclass. The
 * overriding hooks load the definition from the "model2" store in TURTLE form. They then redirect
 * to the query results editor, forward to the report or gadget JSP, or stream a preview, thumbnail
 * or icon image.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.ui.utils.PageUtils;
import com.ibm.team.integration.reporting.ui.utils.ViewQueryUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ReportDefinitionIndividual extends com.ibm.team.integration.reporting.model.services.ReportDefinitionIndividual{
    
    private static final long serialVersionUID = -3852700557547568013L;

    private static Logger reportIndividualLogger = Logger.getLogger(ReportDefinitionIndividual.class.getName());
    
    private final static String JSP_ROOT = "/WEB-INF/jsp";
    private final static String REPDEF_ADD_EDIT_JSP = JSP_ROOT + "/reportdefinition-page.jsp";
    private final static String METADATA_WIDGET_JSP = JSP_ROOT + "/gadget/gadget-metadata.jsp";

    /**
     * The report's results (view), export and widget parts, and the report asked for as JSON,
     * are REST services.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The header is null-checked before use. The match uses startsWith, so
        // application/json;charset=utf-8 counts as JSON, but text/html, application/json does not.
        boolean json = request.getHeader("Accept") != null && request.getHeader("Accept").startsWith("application/json");
        // URIs ending in /gadget are excluded, so the gadget request stays in this servlet while
        // other sub-resources go to the container.
        if ((com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.isSubResourceRequest(request, "reportdefinition")
                && !request.getRequestURI().endsWith("/gadget")) || json) {
            com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.forwardToContainer(getServletContext(), request, response);
            return;
        }
        super.doGet(request, response);
    }

    /**
     * With wysiwyg=true, sends a 307 redirect to the results page of the report's query, carrying
     * reportID, or copyReportID when copy=true. For example, query URL .../query/5, index 12 and
     * copy=true redirect to .../query/5/results?copyReportID=12. Otherwise the definition is shown
     * as an HTML page. Nothing is written when wysiwyg=true but the query URL is empty, or when
     * the response type is not HTML.
     */
    protected void editReportDefinition(HttpServletRequest request, HttpServletResponse response, int reportDefinitionIndex)
    throws ServletException, IOException, ModelHandleException {
        ReportDefinitionBean repDefBean = this.getReportDefinitionBean(reportDefinitionIndex);
        if (repDefBean != null) {
            Map<String, String[]> parameters = request.getParameterMap();
            String editMode = FileUtils.getParaValue(parameters,"wysiwyg");
            String copy = FileUtils.getParaValue(parameters,"copy");
            if(editMode!=null && editMode.equals("true")){
            	String queryUri = repDefBean.getReportQueryURL();
            	if(queryUri != null && queryUri.length()>0){
            		int index = repDefBean.getIndex();
            		String ridirectUrl = queryUri + '/' + "results";
            		
            		if(copy != null && copy.equals("true")){
            			ridirectUrl += "?copyReportID=" + index;
            		}else{
            			ridirectUrl += "?reportID=" + index;
            		}

                    // The status and Location header are set directly because sendRedirect would
                    // send a 302. A 307 keeps the original request method on the redirected
                    // request.
                    response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                    response.setHeader("Location", ridirectUrl);
                    return;	
            	}
            }else{
                reportIndividualLogger.trace("showReportDefinition: Displaying report definition, index = " + reportDefinitionIndex);                 
                UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
                String userURL = ownerAccount == null ? null : HttpUtil.getUserURL(ownerAccount);
                boolean modifiable = Utils.checkModifiableResource(userURL, repDefBean, request, null);
                repDefBean.setModifiable(modifiable);
                // The locale comes from the Accept-Language header through
                // StringUtils.getLanguage.
                String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
                repDefBean.setLocale(language);
                
                String responseContent = HttpUtil.getResponseContentType(request);
                if (HttpUtil.isHTMLRequest(responseContent)) {
                	// For a private definition that the user cannot modify and whose creator is
                	// not a functional user, the status becomes 403. The page is still forwarded,
                	// so it renders under that status.
                	if ( !modifiable && !repDefBean.isCreatorAFunctionalUser()
                            && repDefBean.isVisibilityPrivate() ){
                          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                      }
                    reportIndividualLogger.trace("Show report definition with index " + reportDefinitionIndex + " in html");
                    request.setAttribute("reportDefinitionBean", repDefBean);

                    RequestDispatcher rd = request.getRequestDispatcher(REPDEF_ADD_EDIT_JSP);
                    reportIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{REPDEF_ADD_EDIT_JSP}));
                    rd.forward(request, response);	
                }
            }
            
        } else {
            HttpServletErrHandler.notFound(request, 
                    response, 
                    ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                    ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), 
                    null);
        }       
    }
    /**
     * Resolves an index through the shared "model2" store in TURTLE form. The result can be null,
     * and callers check for that.
     */
    private ReportDefinitionBean getReportDefinitionBean(int reportDefinitionIndex) throws ModelHandleException {
        ITDBResourceStore model2 = (ITDBResourceStore)getServletContext().getAttribute("model2");
        return TDBReportDefinitionResourceOperations.getReportDefinition(model2,reportDefinitionIndex,"TURTLE");
    }
    /**
     * For type application/html, redirects to the app URL with reportdefinition/<index>/view
     * appended directly. For example, index 7 gives <appURL>reportdefinition/7/view. For other
     * types, the mode parameter selects a preview, thumbnail or icon image. A missing or unknown
     * mode, or an unknown definition, gives not found.
     */
    protected void displayReportDefinition(HttpServletRequest request, HttpServletResponse response, int reportDefinitionIndex, String type)
            throws ServletException, IOException, ModelHandleException {
            reportIndividualLogger.trace("showReportDefinition: Displaying report definition, index = " + reportDefinitionIndex);                 
            if("application/html".equals(type)){
           	   String viewURL = AppConfiguration.getInstance().getAppURL() + "reportdefinition"
                       + "/" + reportDefinitionIndex +  "/" + "view";
            
                response.sendRedirect(viewURL);
                return;
           }
            ReportDefinitionBean repDefBean = this.getReportDefinitionBean(reportDefinitionIndex);  
            ViewQueryUtil chartParams = new ViewQueryUtil(request, repDefBean);
            
            if (repDefBean != null) {
                ViewQueryUtil.ImageResponse reportImage = null;
                String mode = request.getParameter("mode");
                if ("preview".equals(mode)) {
                    reportImage = chartParams.getPreviewImage(request, type);
                }
                else if ("thumb".equals(mode)) {
                    reportImage = chartParams.getThumbNailImage(request, type);
                }
                else if ("icon".equals(mode)) {
                    reportImage = chartParams.getIconImage();
                }
                
                // A null image here means the mode matched none of the three values.
                if (reportImage != null) {
                    reportImage.processResponse(request.getServletContext(), response);
                } else {
                    HttpServletErrHandler.notFound(request, 
                            response, 
                            ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                            ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), 
                            null);
                }
            }
            else {
                HttpServletErrHandler.notFound(request, 
                        response, 
                        ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                        ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), 
                        null);
            }
    }
	/**
	 * Exposes the definition's title, description and index, the OAuth section and the inline
	 * gadget message bundle as request attributes, then forwards to the gadget metadata JSP. The
	 * bean must be non-null, because it is read without a check.
	 */
	protected void getGadgetXml(HttpServletRequest request,
			HttpServletResponse response,
			ReportDefinitionBean reportDefinitionBean)
			throws ServletException, IOException, ModelHandleException {	
	    request.setAttribute("queryTitle", reportDefinitionBean.getTitle4UI());
	    request.setAttribute("queryDesc", reportDefinitionBean.getDescription4UI());
	    request.setAttribute("reportID", reportDefinitionBean.getIndex());
	    request.setAttribute("OAuthSection", SR_Utils.getOAuthServiceUrlSection());
	    request.setAttribute("gadgetMessageBundle", SGSMessages.getOpenSocialInlineMessageBundles(new String[]{"WebUI_Gadget_GadgetHeightTitle"}));
	    // Debug-mode request state is set before the forward so the JSP can read it.
	    PageUtils.instrumentDebugMode(request);
	    RequestDispatcher rd = request.getRequestDispatcher(METADATA_WIDGET_JSP);
	    rd.forward(request, response);
	}

}
