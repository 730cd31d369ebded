/*
 * Base for per-request action handlers, holding the servlet context, request and response and
 * giving subclasses lazy access to the shared resource store, the requesting user's URL, a
 * per-class logger and the request locale. The store is read from the "model2" servlet context
 * attribute and the owner URL is derived from the request's user account, and each is cached in
 * the handler once it is non-null. hasModelAndOwner gates work that needs both, and download
 * streams a file through whatever response the handler holds at that moment.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.constants.EI_Constants;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * An instance of this class handles a single HTTP post or get request
 * This should be one class per action that is sent by HTTP layer
 */
public abstract class HttpActionHandler 
{
	/**
	 * Shared by all handler instances and keyed by concrete class, so each subclass creates its
	 * logger once.
	 */
	private static Map<Class, Logger> loggerMap = new HashMap<Class, Logger>();
	
	private final ServletContext servletContext;
	private final HttpServletRequest request;
	/**
	 * Not final, unlike the context and request, so setResponse can supply it after construction.
	 */
	private HttpServletResponse response;
	private ITDBResourceStore model2;
	private String ownerURL;
	
	/*
	 * Sets the response after creation
	 */
	protected void setResponse(HttpServletResponse response)
	{
		this.response = response;
	}
	
	
	public HttpActionHandler(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) 
	{
		this.servletContext = servletContext;
		this.request = request;
		this.response = response;
	}
	
	protected ServletContext getServletContext()
	{
		return servletContext;
	}
	
	protected HttpServletRequest getRequest() 
	{
		return request;
	}
	
	protected HttpServletResponse getResponse() 
	{
		return response;
	}
	
	protected ITDBResourceStore getModel2()
	{
		// A null attribute is not cached, so each call reads the context again until the store is
		// present.
		if (model2 == null)
		{
			model2 = (ITDBResourceStore)servletContext.getAttribute("model2");
		}
		
		return model2;
	}
	
	
	/**
	 * A lazily evaluated convenience function to determine the URL of the user who owns the request
	 */
	protected String getOwnerURL()
	{
		// Same lazy pattern: a null URL leaves the field null, and the lookup is repeated on the
		// next call.
		if (ownerURL == null)
		{
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			ownerURL = HttpUtil.getUserURL(ownerAccount);
		}
		
		return ownerURL;
	}

	protected boolean hasModelAndOwner()
	{
		// Short-circuits, so the owner URL is not looked up when no store is present.
		if (getModel2() == null || (getOwnerURL() == null))
		{
			return false;
		}
		return true;
	}

	/**
	 * Subclasses override this to perform the action
	 */
	public void execute() throws IOException {}
	
	protected Logger getLogger()
	{
		// getClass gives the runtime subclass, so log output is attributed to the concrete
		// handler.
		Class cls = getClass();
		
		Logger logger = loggerMap.get(cls);
		
		if (logger == null)
		{
			logger = Logger.getLogger(cls);
			loggerMap.put(cls, logger);
		}
		
		return logger;
	}
	
	protected Locale getLocale()
	{
		// Falls back to the JVM default locale when the handler has no request.
		return getRequest() != null ? getRequest().getLocale() : Locale.getDefault();
	}
	
	public static String getServerExportFolder() {
		return EI_Constants.serverExportFolder;
	}

	public static String getServerImportFolder() {
		return EI_Constants.serverImportFolder;
	}
	
	
	/**
	 * Download the file
	 */
	protected void download(File file) throws IOException, FileNotFoundException
	{
		// Uses the response held at call time, so setResponse must come first when the handler was
		// built with a null response.
		FileUtils.download(getServletContext(), getRequest(),getResponse(), file);
	}

	
}
