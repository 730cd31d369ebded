package com.ibm.team.integration.reporting.common.services;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.extensions.IBaseContextBuilderExtender;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.stores.ServiceStore;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Provides the 'Rename URL Provider' capability.
 */
public class RenameURLProviderServlet extends AbstractServlet{
	// Affected url 
	// {0} = Destination (JTS rootservices i.e., /jts/rootservices)
	//       Data Source (i.e, /dc/service)
	// {1} = URL Description string (i.e.: "Friend Entry",
	//                                     "Data source URL")
  	private static String affectedUrlEntry =
  			"  <jfs:affectedUrl>\n" +
            "    <rdf:Description rdf:about=\"{0}\">\n" +
            "      <jfs:urlDescription>{1}</jfs:urlDescription>\n" +
            "    </rdf:Description>\n" +
            "  </jfs:affectedUrl>\n";
  	/**
  	 * Description for the first URL in the list; every later URL gets DataSourceEntry.
  	 */
  	private static final String FriendEntry = "Friend Entry";
  	private static final String DataSourceEntry = "Data source URL";
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(RenameURLProviderServlet.class
            .getName());
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.trace("doGet");

        // Without configuration, answers service unavailable before the service store is touched.
        if (!AppConfiguration.getInstance().isAppConfigured()) {
                String errmsg = ErrorMsgWithCode.getExceptionMsg("Front_AppNotConfigured");
                logger.error(errmsg);
                HttpServletErrHandler.serviceUnavailable(
                        request,
                        response,
                        ErrorMsgWithCode.getExceptionCode("Front_AppNotConfigured"),
                        ErrorMsgWithCode.getExceptionMsg("Front_AppNotConfigured"),
                    null);
            return;
        }
        ServiceStore serviceStore = (ServiceStore) ThreadSafeServletContextHandler
                .getAttribute(getServletContext(), "service_store");

        // Stays null when building the content throws. handleKnownException deals with that case,
        // so the else branch below only logs.
        String rDfStr = null;
        try {
        	List <String> friendServiceURLs = computeServerRenameApplicationURLs();
        	String friendEntries = formatRenameUrlMappingEntries(friendServiceURLs);
            rDfStr = serviceStore.getRenameURLProvider(friendEntries);
        } catch (ModelHandleException e) {
            HttpServletErrHandler.handleKnownException(request, response, e);
        }

        if (rDfStr != null) {
            response.setStatus(200);
            response.setContentType("application/rdf+xml;charset=UTF-8");
            logger.info(rDfStr);
            response.getWriter().write(rDfStr);
        } else {
            logger.error(ErrorMsgWithCode.getExceptionMsg("discovery_CannotCreateRDFContent",
                    request.getRequestURI()));

        }
    }

	/*
	 *  Compute list of connected rootservices URLs.
	 *  (a) the JTS rootservices URL (empty if no JTS root URL is configured)
	 *  (b) url of any/all DataSources
	 *  
	 *  @return List of URL strings
	 */
	private List<String> computeServerRenameApplicationURLs() {
		// The JTS entry always goes first, even when empty, because formatRenameUrlMappingEntries
		// labels index 0 as the friend entry.
		List<String> applicationURLs = new ArrayList<String>();
		String jtsServerURL_str = AppConfiguration.getInstance().getJTSRootURL();
		String jtsRootServicesURL_str = "";
		if (jtsServerURL_str != null) {
	    	URI jtsServerURL = URI.create(jtsServerURL_str);
	    	jtsRootServicesURL_str = jtsServerURL.resolve("rootservices").toString();
		}
	    applicationURLs.add(jtsRootServicesURL_str);

	    ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
	    IBaseContextBuilderExtender extender = BaseContextBuilder.getContextExtender(servletContext);
	    // With no extender, only the JTS entry is listed.
	    if (extender != null) {
	       extender.addDataSourceApplicationURLs(applicationURLs, servletContext);
	    } 
	       
		return applicationURLs;
	}

	/*
	 * Produce rdf/xml describing the rename URL mapping to use in the response.
	 * The first URL is described as the friend entry, all others as data source URLs.
	 * <p>
	 * Example:
	 *       <jfs:affectedUrl>
	 *	    	<rdf:Description rdf:about="https://server.example:9443/jts/rootservices">
	 *		        <jfs:urlDescription>Friend Entry</jfs:urlDescription>
	 *		    </rdf:Description>
	 *		 </jfs:affectedUrl>
	 *       <jfs:affectedUrl>
	 *       	<rdf:Description rdf:about="https://server.example:9443/dc/service">
	 *		        <jfs:urlDescription>Data source URL</jfs:urlDescription>
	 *		    </rdf:Description>
	 *       </jfs:affectedUrl>
	 * </p>
	 * @param applicationURLs - A list of 0 or more rootservices URL strings.
	 */
	
	private String formatRenameUrlMappingEntries(List<String> applicationURLs) {
		StringBuffer buf = new StringBuffer();
		boolean first=true;
		
		for (String url : applicationURLs) {
			
	        // URLs are inserted into the XML exactly as given. The template goes through ICU
	        // MessageFormat, where a single quote starts quoted text, so any apostrophe added to
	        // affectedUrlEntry must be doubled.
	        Object[] args = {url, first ? FriendEntry: DataSourceEntry};
	        first = false;
	        String entry = MessageFormat.format(affectedUrlEntry, args);
	        buf.append(entry);
       }
        // An empty list gives an empty string.
        return buf.toString();
    }
}
