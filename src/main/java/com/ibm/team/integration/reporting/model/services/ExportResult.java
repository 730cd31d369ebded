/*
 * Serves HTTP requests for a collection of export results and routes each one by how many
 * slash-separated segments its URI has. On the collection URI itself, GET lists results as RDF or
 * runs the add and tag-deletion actions. POST runs selection actions (delete, download, tag,
 * untag) after a CSRF check and a login check, and PUT replaces the list from an RDF body. Longer
 * URIs ending in the rows or tags segment go to abstract hooks that subclasses implement, and any
 * other longer URI is forwarded to the servlet named exportresultindividual. All storage goes
 * through the ITDBResourceStore kept in the servlet context under "model2".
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
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Subclasses supply tagging, tag deletion, table rows and the tag listing; this class does
 * routing, access checks, listing, deletion and the RDF update.
 */
public abstract class ExportResult extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Compared only against the last URI segment, so ".../exportresult/5/rows" selects
	 * getTableRows whatever the segments before it are.
	 */
	protected static final String ROWS_PATH = "rows";
	protected static final String TAGS_PATH = "tags";
	

	/**
	 * Static, so every instance and subclass shares it, and it logs under this class's name even
	 * when a subclass handles the request.
	 */
	protected static Logger exportResultLogger = Logger
			.getLogger(ExportResult.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
	{
		exportResultLogger.trace("Schedule doGet");
		
		String uri = request.getRequestURI();
		// A leading slash yields an empty first element, so "/ctx/exportresult" gives ["", "ctx",
		// "exportresult"], length 3, the collection itself; String.split drops trailing empty
		// strings, so "/ctx/exportresult/" also gives 3.
		String[] path = uri.split("/");
		
		if(path.length == 3){	//list all
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			// A missing account is rejected only when authentication is enabled; with it disabled
			// the request goes on with a null owner account.
			if(ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()){
				exportResultLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
				HttpServletErrHandler.unauthorizedUser(request, response, 
						ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
						ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}

			Map<String, String[]> parameters = request.getParameterMap();
			if(parameters.get("action") != null)
			{
				String action = parameters.get("action")[0];
				if (action.equals("add")){
					// prepare add resource
					ExportResultBean bean = new ExportResultBean();
					// The empty bean is published under "scheduleBean" for showAddExportResult to
					// render; the base implementation does nothing with it.
					request.setAttribute("scheduleBean", bean);
					showAddExportResult(request,response);
				} else if ("deleteTagAllResults".equals(action)){
					String[] csrfKeys = parameters.get("csrf_key");
					// The action passes either when the REST CSRF check succeeds or when a
					// csrf_key is given and isNonceValid returns exactly 0; a missing, unknown or
					// expired nonce all get the same forbidden code, whereas doPost reports the
					// expired case with its own code.
					if(!HttpUtil.isRestRequestPassCSRF(request) && (csrfKeys == null || NonceList24.isNonceValid(csrfKeys[0]) != 0)){
						HttpServletErrHandler.forbidden(request, response, 
								ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), 
								ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
						return;
					}
					deleteTagAllResults(request, response);
					return;
				}
			} 
			else{
				// list all resources
				try {

					// A null content type makes listExportResults fall back to the Accept header;
					// a SGGeneralException is only printed to standard error and the response is
					// left as it is.
					listExportResults(request,response,ownerAccount, null);
				} catch(SGGeneralException e){
					e.printStackTrace();
				}
			}
		}
		else if(path.length > 3){
			// With more than three segments, "rows" and "tags" as the last segment go to the
			// subclass hooks; every other longer URI goes to the individual-result servlet.
			if (path[path.length-1].equals(ROWS_PATH)) {
				try {
					getTableRows(request, response);
				} catch (SGGeneralException | ParseException e) {
					e.printStackTrace();
				}
			} else if (path[path.length-1].equals(TAGS_PATH)) {
				getTags(request, response);
			} else {
				//redirect to exportresultindividual
				RequestDispatcher rd = null;
				
				// Looked up by servlet name rather than by path; if no servlet is registered under
				// that name the client gets not-found instead of a forward.
				rd = getServletContext().getNamedDispatcher("exportresultindividual");
				if(rd == null){
					HttpServletErrHandler.notFound(request, response, 
							ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
							ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
					return;
				}
				exportResultLogger.trace(SGSMessages.getString("Redirect_message", new String[] {"exportresultindividual"}));
				// Nothing has been written to the response before this point, which
				// RequestDispatcher.forward requires because it fails on a committed response.
				rd.forward(request, response);
			}
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
	{
		String uri = request.getRequestURI();
		String[] path = uri.split("/");
		
		exportResultLogger.trace("ExportResult doPost");
		Map<String, String[]> parameters = request.getParameterMap();
		// Only the collection URI accepts POST; any other segment count is answered with
		// method-not-allowed.
		if(path.length == 3){
			// check CSRF
			if(!HttpUtil.isRestRequestPassCSRF(request))
			{
				if (parameters.get("csrf_key") == null)
				{
					HttpServletErrHandler.forbidden(request, response, 
							ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), 
							ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
					return;
				}

				String csrf_key = parameters.get("csrf_key")[0];
				int nonceStatus = NonceList24.isNonceValid(csrf_key);
				if (nonceStatus < 0) // CSFR check failed since nonce not found
				{
					HttpServletErrHandler.forbidden(request, response, 
							ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), 
							ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
					return;
				}
				if (nonceStatus > 0) // CSFR check failed since nonce expired
				{
					HttpServletErrHandler.forbidden(request, response, 
							ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"), 
							ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", request), null);
					return;
				}
			}
			
			String action = FileUtils.getParaValue(parameters, "action");

			//validate the user
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			if(ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()){
				exportResultLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
				HttpServletErrHandler.unauthorizedUser(request, response,
						ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}
			// The tag actions go to subclass hooks and return at once; deleteSelected and download
			// are tested after them.
			if(action != null) {
				if ("tagSelected".equals(action)){
					tagSelected(request, response);
					return;
				} else if ("untagSelected".equals(action)){
					untagSelected(request, response);
					return;
				} else if ("deleteTagAllResults".equals(action)){
					deleteTagAllResults(request, response);
					return;
				}
			}
			if (action != null && action.equals("deleteSelected")) {
				deleteSelected(request, response);
				return;
			}
			if (action != null && action.equals("download")) {
				try {
					// A ModelHandleException from the store lookup is printed to standard error
					// only, and the method then returns.
					downloadSelected(request, response);
				} catch (ModelHandleException e) {
					e.printStackTrace();
				}
				return;
			}
		} else{
			HttpServletErrHandler.methodNotAllowed(request, response, 
					ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"), 
					ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", request),null);
		}
	}

	/**
	 * Re-checks the account, then parses the first "selections" value as one integer index, e.g.
	 * "4", and fetches that export result from the store; a missing selections parameter or a
	 * non-numeric value throws out of this method.
	 */
	private void downloadSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ModelHandleException {
		exportResultLogger.trace("download selected");
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		if(ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()){
			exportResultLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
			HttpServletErrHandler.unauthorizedUser(request, response, 
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
			return;
		}

		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
		Map<String, String[]> parameters = request.getParameterMap();
		String[] selections = parameters.get("selections");
		int resultIndex = Integer.parseInt(selections[0]);
		resourceStore.getExportResult(resultIndex);
	}

	/**
	 * The first "selections" value is read as a comma-separated list of indices, e.g. "3,7"
	 * becomes ["3","7"]; with no selections both loops run zero times and nothing changes.
	 * Permission is checked for every index before any deletion, so one forbidden result means
	 * none are removed.
	 */
	private void deleteSelected(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		exportResultLogger.trace("delete selected");	
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		if(ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()){
			exportResultLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
			HttpServletErrHandler.unauthorizedUser(request, response, 
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
			return;
		}
		// checkModifiableResource compares each result against this user URL to decide whether the
		// user may delete it.
		String userURL = HttpUtil.getUserURL(ownerAccount);

		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
		Map<String, String[]> parameters = request.getParameterMap();
		String[] selections = parameters.get("selections");
		String[] resultIndices = new String[0];
		if (selections != null && selections.length != 0){
			resultIndices = selections[0].split(",");
		} 
		
		//First check permission for deleting on selected export results
		for(String resultIndex : resultIndices){
			try{
				ExportResultBean exportResultBean = resourceStore.getExportResult(Integer.parseInt(resultIndex));
				// On refusal, an alert naming the result's UI title is added and the method stops
				// before the delete loop starts.
				if(Utils.checkModifiableResource(userURL, exportResultBean, request, response, true) == false){
					String msg = SGSMessages.getString("NoPermissionsToDeleteMove", new String[] {exportResultBean.getTitle4UI()});
					HttpServletErrHandler.addErrorForAlertSection(request, response, msg, "NoPermissionsToDeleteMove");
					return;
				}
			}catch(Exception e){
				exportResultLogger.error(e);
				return;
			}
		}

		//delete export results
		for(String resultIndex : resultIndices){
			// In the delete pass, a failure on one index is logged and the loop goes on with the
			// rest, so some results can be removed while others fail.
			try{
				resourceStore.removeExportResult(Integer.parseInt(resultIndex));
			} catch(Exception e){
				exportResultLogger.error(e);
			}
		}
	}
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		exportResultLogger.trace("Export Result doPut");
		String uri = req.getRequestURI();
		String[] path = uri.split("/");
		
		if(path.length == 3){
			String content_type = req.getContentType();
			exportResultLogger.trace(SGSMessages.getString("RequestContentType", new String[]{content_type}));
			// getRDFDataFormat maps the Content-Type to an RDF format or returns null; only an RDF
			// body is accepted, and anything else gets method-not-allowed.
			String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
			if(rdfDataFormat != null){
				//rdf format
				try {
					UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
					if(ownerAccount == null &&  AppConfiguration.getInstance().isAuthenticationEnabled()){
						exportResultLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
						HttpServletErrHandler.unauthorizedUser(req, resp,
								ErrorMsgWithCode.getExceptionCode("Authenication_Failed"), 
								ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
						return;
					}
					String ownerURL = HttpUtil.getUserURL(ownerAccount);
					// The owner's URL is passed as the updater, and the store reads the request
					// body stream directly.
					updateExportResultListRDF(req.getInputStream(), ownerURL, rdfDataFormat);
				} catch(Exception e){
					String msg = ""; String clientMsg = "";
					// A SGGeneralException is answered through handleKnownException, which is
					// given the exception itself; any other exception becomes an internal error
					// under the fixed key ExportResult_UpdateExportResult_catchAnException.
					if(e instanceof SGGeneralException)
					{
						msg = e.getMessage();
						exportResultLogger.error(msg, e);
						
						HttpServletErrHandler.handleKnownException(req, resp, e);
						return;
					}
					else
					{
						msg = ErrorMsgWithCode.getExceptionMsg("ExportResult_UpdateExportResult_catchAnException");
						clientMsg = ErrorMsgWithCode.getClientExceptionMsg("ExportResult_UpdateExportResult_catchAnException", req);
						exportResultLogger.error(msg, e);
						HttpServletErrHandler.internalError(req, resp, 
								ErrorMsgWithCode.getExceptionCode("ExportResult_UpdateExportResult_catchAnException"), 
								clientMsg, e);
						return;
					}
				}
			} else {
				String msg = ErrorMsgWithCode.getExceptionMsg("Delete_MedthodNotAllowed", new String[]{uri});
				exportResultLogger.error(msg);
				HttpServletErrHandler.methodNotAllowed(req, resp, 
						ErrorMsgWithCode.getExceptionCode("Delete_MedthodNotAllowed"), 
						msg, null);
				return;
			}
		}
		else if(path.length > 3){
			//redirect to individual export result servlet
			RequestDispatcher rd = null;
			
			// Same forwarding as in doGet: if no servlet named exportresultindividual is
			// registered, the client gets not-found.
			rd = getServletContext().getNamedDispatcher("exportresultindividual");
			if(rd == null){
				HttpServletErrHandler.notFound(req, resp, 
						ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
				return;
			}
			exportResultLogger.info(SGSMessages.getString("Redirect_message", new String[] {"exportresultindividual"}));
			rd.forward(req, resp);
		}
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		exportResultLogger.trace("Export Result dodelete");
		String uri = req.getRequestURI();
		String[] path = uri.split("/");
		
		// DELETE is never allowed on the collection itself; several results are deleted through
		// POST with action deleteSelected, and DELETE on a longer URI is forwarded below.
		if(path.length == 3){
			String msg = ErrorMsgWithCode.getExceptionMsg("Delete_MedthodNotAllowed", new String[]{uri});
			exportResultLogger.error(msg);
			HttpServletErrHandler.methodNotAllowed(req, resp, 
					ErrorMsgWithCode.getExceptionCode("Delete_MedthodNotAllowed"), 
					msg, null);
			return;
		}
		else if(path.length > 3){
			//redirect to individual export result servlet
			RequestDispatcher rd = null;
			
			rd = getServletContext().getNamedDispatcher("exportresultindividual");
			if(rd == null){
				HttpServletErrHandler.notFound(req, resp, 
						ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
				return;
			}
			exportResultLogger.trace(SGSMessages.getString("Redirect_message", new String[] {"exportresultindividual"}));
			rd.forward(req, resp);
		}
	}
	private void updateExportResultListRDF(ServletInputStream inputStream,
			String updater, String rdfDataFormat) throws ModelHandleException {
		// The store is read from the servlet context on every call rather than kept in a field.
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
		resourceStore.updateExportResultListFromRDF(inputStream, updater, rdfDataFormat);
		exportResultLogger.trace("updateScheduleListRDF: Attempted to update ScheduleList from RDF.");
	}
	/**
	 * An explicit contentType takes precedence over the request's Accept header; doGet always
	 * passes null, so the header decides there.
	 */
	private void listExportResults(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean ownerAccount, String contentType)
					throws SGGeneralException, IOException {
		exportResultLogger.trace("listExportResults : listing export results");
		String acceptContent = null;
		if(contentType != null){
			acceptContent = contentType;
		} else {
			acceptContent = request.getHeader("accept");
		}
		// The response is written only when the chosen value maps to an RDF format; its content
		// type is that format's type with a UTF-8 charset added.
		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		if (rdfDataFormat != null){
			ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
			exportResultLogger.trace("List export results in RDF");
			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			// Users in the ReportManager or JazzAdmins role get a list marked as modifiable;
			// everyone else gets it marked as not modifiable.
			boolean modifiable = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
			String rdf = resourceStore.getExportResultListRDF(null,rdfDataFormat, modifiable);
			response.getWriter().write(rdf);
		}

	}

	/**
	 * Called for action=add after the empty bean is set as a request attribute; the default does
	 * nothing and subclasses may override it.
	 */
	protected void showAddExportResult(HttpServletRequest request,
			HttpServletResponse response) {
	}
	/**
	 * Called from doPost only after the CSRF and authentication checks have passed for the
	 * collection URI.
	 */
	protected abstract void tagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException;
	
	protected abstract void untagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException;
	
	/**
	 * Reached from GET, which runs its own CSRF check first, and from POST after the shared CSRF
	 * and login checks.
	 */
	protected abstract void deleteTagAllResults(HttpServletRequest request,
			HttpServletResponse response) throws IOException;

	/**
	 * Called for URIs ending in "rows"; doGet catches a SGGeneralException or ParseException from
	 * it and only prints it.
	 */
	protected abstract void getTableRows(HttpServletRequest request,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException, SGGeneralException, ParseException;
	/**
	 * Called for URIs ending in "tags"; it declares no checked exceptions, so doGet calls it
	 * without a try block.
	 */
	protected abstract void getTags(HttpServletRequest request,
			HttpServletResponse response);

}
