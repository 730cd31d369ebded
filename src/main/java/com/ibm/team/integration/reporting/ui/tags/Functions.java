/*
 * Static helpers that take a JSP PageContext and answer from its request: role checks, localized
 * version and build strings, the instance name, and URL encoding.
 */
package com.ibm.team.integration.reporting.ui.tags;

import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.stores.ServiceStore;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class Functions {
	
	
	public static boolean isAdminUser(PageContext pageContext){
		
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// True when the user holds either the JazzAdmins or the ReportManager role.
		if(!request.isUserInRole("JazzAdmins") && !request.isUserInRole("ReportManager"))
			return false;
		else
			return true;
		
	}
	
	
	public static String getVersion(PageContext pageContext){
		
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		String version = AppUtils.getVersion(request.getServletContext());
		String[] substitutionStrings = new String[]{version};
		// The version fills the placeholder of the About_Version message through getString.
		return  getString(pageContext, "About_Version", substitutionStrings);
		
	}

	
	public static String encodeUriComponent(String str){
		
		try{
		// Form encoding in UTF-8, so "a b&c" becomes "a+b%26c". A null input makes URLEncoder
		// throw, and the catch turns that into an empty string.
		return URLEncoder.encode(str, "UTF-8");
		}catch(Exception e){
			return "";
		}
		
	}
	
	public static String getBuildID(PageContext pageContext) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		String buildId = AppUtils.getBuildId(request.getServletContext());
		String[] substitutionStrings = new String[] {buildId};
		return  getString(pageContext, "About_BuildID", substitutionStrings);
		
	}
	
	public static String getInstanceName(PageContext pageContext) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The store is read from the servlet context attribute service_store.
		ServiceStore serviceStore = (ServiceStore) ThreadSafeServletContextHandler.getAttribute(pageContext.getServletContext(), "service_store");
		return serviceStore.getInstanceName(request);
		
	}
	
private static String getString(PageContext pageContext, String key, String[] substitutionStrings) {
	HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
	// Without a request the message comes from SGSMessages.getString; with one, getClientString
	// localizes it for that client.
	if(request == null){
		return SGSMessages.getString(key, substitutionStrings);
	}
	return SGSMessages.getClientString(key, request, substitutionStrings);
	
}

}
