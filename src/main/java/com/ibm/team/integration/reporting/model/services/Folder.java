/*
 * Serves folder requests at two URL depths. A three-segment path either creates a folder from the
 * request parameters when action=add or, with no action, writes an HTML list of every folder. A
 * four-segment path is forwarded unchanged to the servlet registered as "folderindividual". Folder
 * creation goes through one static ReportFolderHandler shared by all requests, and listing reads
 * the "model2" store from the servlet context.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ReportFolderHandler;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Folder extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Every request thread shares this handler, and its request is set per call, so creation runs
	 * inside a lock on this instance.
	 */
	private static ReportFolderHandler folderHandler = new ReportFolderHandler();
	private static Logger folderLogger = Logger.getLogger(Folder.class.getName());

	private List<String> getAllFolders(String user) throws SGGeneralException {
		ITDBResourceStore model2 = (ITDBResourceStore) AppConfiguration.getInstance()
				.getServletContext().getAttribute("model2");
		// doGet splits each returned entry on its first "::" into a title and a link.
		return model2.getContentsInFolder(null, "", user, null);
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies the rest, so "a<b & c"
	 * becomes "a&lt;b &amp; c"; a null input gives null back.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String addFolder(FolderBean bean) throws ParseException, SGGeneralException {
		// A null result from the handler is read as a name clash in the target folder, and the
		// fixed message is returned in place of the created bean.
		FolderBean created = folderHandler.addFolder(bean);
		if(created!=null){
			return "Folder Created : "+created;
		}
		return "Foler already exists in the current directory";
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String ownerURL = HttpUtil.getUserURL(ownerAccount);

		String uri = request.getRequestURI();
		// The leading slash gives an empty first element, so "/ctx/folder" splits to ["", "ctx",
		// "folder"] (length 3) and "/ctx/folder/5" to four elements; split drops trailing empty
		// strings, so a trailing slash adds none.
		String[] path = uri.split("/");
		if (path.length == 3) {
			Map<String, String[]> parameters = request.getParameterMap();
			String action = null;
			if (parameters != null && parameters.get("action") != null)
				action = parameters.get("action")[0];
			String resp = "Failed";
			if (action != null) {
				if (action.equals("add")) {
					try {
						FolderBean bean = Utils.paramToFolderBean(parameters, -1, ownerURL);
						// The lock keeps setRequest and addFolder paired, so another thread cannot
						// replace the handler's request between the two calls.
						synchronized (folderHandler) {
							folderHandler.setRequest(request);
							resp = addFolder(bean);
						}
						response.getOutputStream().println(resp);
					} catch (ParseException | SGGeneralException e) {
						folderLogger.error(e);
					}
				}else if (action.equals("listall")){

				} else if(action.equals("list")) {

				}
				
			} else {
				try {
					List<String> list = getAllFolders(ownerURL);
					resp = "All Folders List <br /> -----------------------";
					for (String x : list) {
						// For "Sales::/folder/7", part1 is "Sales" and part2 is "/folder/7"; an
						// entry without "::" makes indexOf return -1 and substring throw.
						String part1 = x.substring(0, x.indexOf("::"));
						String part2 = x.substring(x.indexOf("::") + 2, x.length());
						resp += ("<br />\t<a href=\"" + escapeHtml(part2) + "\">" + escapeHtml(part1) + "</a>");
					}
				} catch (SGGeneralException e) {
					e.printStackTrace();
				}
				response.setContentType("text/html");
				response.getOutputStream().println(resp);
			}

		}  else if (path.length == 4) {
			RequestDispatcher rd = null;
			// The lookup is by servlet name, so a missing "folderindividual" registration gives
			// the client a not-found error.
			rd = getServletContext().getNamedDispatcher("folderindividual");
			if (rd == null) {
				HttpServletErrHandler.notFound(
						request,
						response,
						ErrorMsgWithCode
								.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode
								.getClientExceptionMsg(
										"ResourceNonFound",
										request), null);
				return;
			}
			rd.forward(request, response);
		} 
	}
}
