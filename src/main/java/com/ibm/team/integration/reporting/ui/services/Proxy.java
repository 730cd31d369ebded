/*
 * Builds a JSON home menu for the banner from the services that the Jazz discovery service
 * registers under the home-menu type, on GET requests only. A first pass over those services
 * counts project-section entries per application identifier. A second pass titles each service and
 * sorts it into dashboards or application menus. A third stage fetches each service's RDF menu
 * document over HTTP and turns every titled resource into a display, icon and link entry. Fixed
 * administration links are then added from two entry-point services, and the groups are sorted and
 * written as one JSON object.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.ApplicationAboutsManager;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.ui.messages.SGSMessages;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class Proxy extends HttpServlet {

	private static final long serialVersionUID = -9043592385838046254L;
	/**
	 * Shared by all requests; the servlet only logs at trace level.
	 */
	protected static Logger logger = Logger.getLogger(Proxy.class.getName());
	
	/**
	 * Type URI passed to discovery to list every service that contributes to the home menu.
	 */
	private static final String HOME_MENU_SERVICES = "http://jazz.net/ns/ui#HomeMenu";
	private static final String MENU_SECTION = "http://jazz.net/ns/ui#menuSection";
	/**
	 * The value of the menuSection property picks a service's group: dashboard services merge into
	 * one group, project services get an "All Projects" link, and admin services get no group of
	 * their own.
	 */
	private static final String MENU_SECTION_DASHBOARD = "http://jazz.net/ns/ui/menuSection#dashboard";
	private static final String MENU_SECTION_PROJECT = "http://jazz.net/ns/ui/menuSection#project";
	private static final String MENU_SECTION_ADMIN = "http://jazz.net/ns/ui/menuSection#admin";
	
	private static final String MENU_ICON = "http://jazz.net/ns/ui#icon";
	private static final String MENU_LINK = "http://jazz.net/ns/ui#link";
	
	/**
	 * The OSLC publisher value is the key into the application abouts JSON, while the Dublin Core
	 * publisher below only supplies the text appended to a title to tell instances apart.
	 */
	private static final String OSLC_PUBLISHER = "http://open-services.net/ns/core#publisher";
	private static final String PUBLISHER = "http://purl.org/dc/terms/publisher";
	private static final String ENTRYPOINT_JTS = "http://jazz.net/ns/ui/entry#JazzTeamServerHome";
	private static final String ENTRYPOINT_LPA = "http://jazz.net/ns/ui/entry#LifecycleProjectAdmin";
	
	/**
	 * Keys read from each application's abouts object; the three name keys are tried in a fixed
	 * order when titling a service.
	 */
	private static final String APP_ABOUTS_IDENTIFIER = "identifier";
	private static final String APP_ABOUTS_PROD_SHORT_NAME = "productShortName";
	private static final String APP_ABOUTS_PROD_NAME = "productName";
	private static final String APP_ABOUTS_TITLE = "title";
	
	/**
	 * Keys of the entries in the response; each entry has display and link plus either icon or
	 * icon_class.
	 */
	private static final String ATTR_DISPLAY = "display";
	private static final String ATTR_LINK = "link";
	private static final String ATTR_ICON = "icon";
	private static final String ATTR_ICON_CLASS = "icon_class";
	private static final String ATTR_HOMEMENU = "homemenu";
	
	
	/**
	 * Answers only paths with exactly three segments; for any other path nothing is written, so
	 * the container's default response is sent.
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		logger.trace("Proxy doGet");
		String uri = request.getRequestURI();
		String[] path = uri.split("/");
		// For example "/app/proxy" splits into "", "app" and "proxy", which is three parts;
		// "/app/proxy/x" gives four and is ignored.
		if (path.length == 3) {
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			// A missing user account is rejected only when authentication is enabled in the
			// configuration; otherwise the request goes on anonymously.
			if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
				logger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
				HttpServletErrHandler.unauthorizedUser(request, response,ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
						ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}
			
			// The discovery URI must be set before the helper is fetched, since the helper is
			// obtained per app group rather than passed the URI.
			Discovery.setDiscoveryServiceUriForAppGroup(AppConfiguration.getInstance().getJts_discovery());
			IDiscoveryHelper discoveryHelper = Discovery.getHelperForAppGroup();
			HttpContext httpContext = HttpContextFactory.createHttpContext(request, AppConfiguration.getInstance());
			HttpClient httpClient = HTTPClientManager.getJazzHttpClient();
			JSONObject applicationAbouts = ApplicationAboutsManager.getAppAboutData();
			IServiceResource[] homeMenuServices = null;
			try {
				// A discovery failure ends the request with no body and no error status.
				homeMenuServices = discoveryHelper.getServices(HOME_MENU_SERVICES, null);
			} catch (IOException e) {
				// In case Exception is raised, no exception message will be shown up.
				return;
			}
			// Without abouts data or services there is nothing to title, so the request ends with
			// an empty response.
			if (applicationAbouts==null || applicationAbouts.isEmpty() || homeMenuServices == null || homeMenuServices.length == 0)
				return;

			String personalDashboardsStr = SGSMessages.getClientString("WebUI_Banner_HomeMenu_Personal_Dashboards", request);
			String allProjectsStr = SGSMessages.getClientString("WebUI_Banner_HomeMenu_All_Projects", request);
			String administrationStr = SGSMessages.getClientString("WebUI_Banner_Administration", request);
			String jtsHomeStr = SGSMessages.getClientString("WebUI_Banner_HomeMenu_JTS_Home", request);
			String lpaStr = SGSMessages.getClientString("WebUI_Banner_HomeMenu_LPA", request);
						
			// Counts project-section services per application identifier; a count above one means
			// several instances of one application are registered, and their titles later get a
			// publisher suffix.
			HashMap<String, Integer> publisherMap = new HashMap<String, Integer>();
			for (IServiceResource resource: homeMenuServices) {
				if (resource == null)
					continue;
				
				String menuSectionPropertyValue = getPropValue(resource.getProperty(MENU_SECTION));
				// Only project-section services are counted, so applications with no project entry
				// have no count at all.
				if(StringUtils.isNullOrEmpty(menuSectionPropertyValue) || !MENU_SECTION_PROJECT.equals(menuSectionPropertyValue))
					continue;					
				
				JSONObject about = (JSONObject) applicationAbouts.get(getPropValue(resource.getProperty(OSLC_PUBLISHER)));
				if(about == null || about.get(APP_ABOUTS_IDENTIFIER) == null)
					continue;
				
				String identifier = (String)about.get(APP_ABOUTS_IDENTIFIER);
				
				Integer count = publisherMap.get(identifier);
				if (count==null) {
					 publisherMap.put(identifier, 1);
				} else {
					publisherMap.put(identifier, ++count);
				}				
			}
						
			String serviceTitle = null;
			List<IServiceResource> allDashboards = new ArrayList<IServiceResource>();
			List<IServiceResource> allAppMenus = new ArrayList<IServiceResource>();
			// The map is local to this request, so titles from an earlier or concurrent request
			// do not carry over.
			HashMap<IServiceResource, String> serviceTitleMap = new HashMap<IServiceResource, String>();
			for (IServiceResource resource: homeMenuServices) {
				if (resource != null) {
					JSONObject about = (JSONObject) applicationAbouts.get(getPropValue(resource.getProperty(OSLC_PUBLISHER)));
					String menuSectionPropValue = getPropValue(resource.getProperty(MENU_SECTION));
					// Reset on each service so an admin-section service keeps a null title and
					// never enters the title map.
					serviceTitle = null;

					// Every dashboard service gets the same localized title, which makes them
					// share one group below.
					if (MENU_SECTION_DASHBOARD.equals(menuSectionPropValue)){
						serviceTitle = personalDashboardsStr;
						allDashboards.add(resource);
					} else if (!MENU_SECTION_ADMIN.equals(menuSectionPropValue)) {
						// Without an abouts entry the title falls back to the contextRoot
						// property; otherwise productShortName, then productName, then title, each
						// taken only when not empty.
						if (about==null || about.get(APP_ABOUTS_IDENTIFIER) == null) {
							serviceTitle = getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/contextRoot"));
						} else {
							if (!StringUtils.isNullOrEmpty((String)about.get(APP_ABOUTS_PROD_SHORT_NAME))) {
								serviceTitle = (String) about.get(APP_ABOUTS_PROD_SHORT_NAME);
							} else if (!StringUtils.isNullOrEmpty((String)about.get(APP_ABOUTS_PROD_NAME))) {
								serviceTitle = (String) about.get(APP_ABOUTS_PROD_NAME);
							} else {
								serviceTitle = (String) about.get(APP_ABOUTS_TITLE);
							}
						}
						// For example, identifier X with two project services gives count 2, so
						// "(publisher)" is appended; with count 1 the title stays bare; a null
						// count, when there is no abouts entry or no project service for the
						// identifier, also takes the suffix path.
						Integer count = about != null? publisherMap.get((String)about.get(APP_ABOUTS_IDENTIFIER)) : null;

						if (count == null || count > 1) {
							String publisherPropValue = getPropValue(resource.getProperty(PUBLISHER));
							// The suffix is added only when the Dublin Core publisher is present
							// and not empty.
							if(!StringUtils.isNullOrEmpty(publisherPropValue)) {
								serviceTitle += " (" + publisherPropValue + ")";
							}
						}
						
						allAppMenus.add(resource);
					}

					if (!StringUtils.isNullOrEmpty(serviceTitle)) {
						serviceTitleMap.put(resource, serviceTitle);
					}
				}
			}
			
			JSONObject result = new JSONObject();
			// valueMap holds each group's entries by title, and keyList records the titles so they
			// can be sorted before output.
			Map<String, JSONArray> valueMap = new HashMap<String, JSONArray>();
			List<String> keyList = new ArrayList<String>();
			
			JSONArray resultValue = new JSONArray();
			result.put(ATTR_HOMEMENU, resultValue);
			
			HttpResponse jfsResponse = null;
			JSONArray arr; 
			
			for(IServiceResource resource : allDashboards) {

				// The first dashboard service creates the shared array and later ones append to
				// it, so all dashboard entries end up under one key.
				if (!StringUtils.isNullOrEmpty(serviceTitleMap.get(resource))){
					arr = valueMap.get(serviceTitleMap.get(resource));
					if (arr == null) {
						arr = new JSONArray();
						valueMap.put(serviceTitleMap.get(resource), arr);
						keyList.add(serviceTitleMap.get(resource));
					}
				} else {
					continue;
				}
				
				String serviceURL = getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/service"));
				if(StringUtils.isNullOrEmpty(serviceURL))
					continue;
				
				HttpGet get = new HttpGet(serviceURL);
				// Forwards the caller's language so the fetched menu titles come back localized.
				get.addHeader("Accept-Language", request.getHeader("Accept-Language"));
				jfsResponse = httpClient.execute(get, httpContext);
				// A missing or non-200 response is closed and that service contributes nothing.
				if(jfsResponse == null || jfsResponse.getStatusLine().getStatusCode() != 200) {
					HttpClientUtils.closeQuietly(jfsResponse);
					continue;
				}
				
				RDFEntity entity = new RDFEntity(jfsResponse.getEntity());
				Model model = entity.getModel();
				Property menuIcon = model.createProperty(MENU_ICON);
				Property menuLink = model.createProperty(MENU_LINK);
				// Each RDF resource with a Dublin Core title becomes one entry, using the string
				// form of its title, icon and link nodes.
				ResIterator iter = model.listResourcesWithProperty(DCTerms.title);
				while(iter.hasNext()) {
					JSONObject obj = new JSONObject();					
					Resource res = iter.next();
					Statement smt = res.getProperty(DCTerms.title);
					obj.put(ATTR_DISPLAY, smt.getObject().toString());
					smt = res.getProperty(menuIcon);
					obj.put(ATTR_ICON, smt.getObject().toString());
					smt = res.getProperty(menuLink);
					obj.put(ATTR_LINK, smt.getObject().toString());
					arr.add(obj);
				}				
			}			

			for(IServiceResource resource : allAppMenus) {
				if (!StringUtils.isNullOrEmpty(serviceTitleMap.get(resource))){
					// Each application service gets a new array under its title, added before the
					// checks below, so a service that fails them still shows as an empty group.
					arr = new JSONArray();
					valueMap.put(serviceTitleMap.get(resource), arr);
					keyList.add(serviceTitleMap.get(resource));
				} else {
					continue;
				}				
				
				JSONObject about = (JSONObject) applicationAbouts.get(getPropValue(resource.getProperty(OSLC_PUBLISHER)));
				if(about == null || about.get(APP_ABOUTS_IDENTIFIER) == null)
					continue;
				
				String menuSectionPropertyValue = getPropValue(resource.getProperty(MENU_SECTION));
				// Project-section services are not fetched; they get one fixed "All Projects"
				// entry linking to contextRoot plus "/web".
				if(!StringUtils.isNullOrEmpty(menuSectionPropertyValue) && MENU_SECTION_PROJECT.equals(menuSectionPropertyValue)) {
					JSONObject obj = new JSONObject();
					arr.add(obj);
					obj.put(ATTR_DISPLAY, allProjectsStr);
					obj.put(ATTR_LINK, getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/contextRoot")) + "/web");
					obj.put(ATTR_ICON_CLASS, "icon-all-projects");
					continue;
				}
				
				String serviceURL = getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/service"));
				if(StringUtils.isNullOrEmpty(serviceURL))
					continue;
				
				HttpGet get = new HttpGet(serviceURL);
				get.addHeader("Accept-Language", request.getHeader("Accept-Language"));
				// Unlike the dashboard loop, a failed request here is caught and treated the same
				// as a non-200 response.
				try {
					jfsResponse = httpClient.execute(get, httpContext);
				} catch (Exception ex) {
					jfsResponse = null;
				}
				
				if(jfsResponse == null || jfsResponse.getStatusLine().getStatusCode() != 200) {
					HttpClientUtils.closeQuietly(jfsResponse);
					continue;
				}
				
				RDFEntity entity = new RDFEntity(jfsResponse.getEntity());
				Model model = entity.getModel();
				Property menuIcon = model.createProperty(MENU_ICON);
				Property menuLink = model.createProperty(MENU_LINK);
				ResIterator iter = model.listResourcesWithProperty(DCTerms.title);
				while(iter.hasNext()) {
					JSONObject obj = new JSONObject();					
					Resource res = iter.next();
					Statement smt = res.getProperty(DCTerms.title);
					obj.put(ATTR_DISPLAY, smt.getObject().toString());
					smt = res.getProperty(menuIcon);
					obj.put(ATTR_ICON, smt.getObject().toString());
					smt = res.getProperty(menuLink);
					obj.put(ATTR_LINK, smt.getObject().toString());
					arr.add(obj);
				}

			}

			// The administration group is always added, even if neither entry point is found,
			// since addServiceEntry accepts an empty array.
			arr = new JSONArray();
			valueMap.put(administrationStr, arr);
			keyList.add(administrationStr);
			
			// Only the first registered entry point of each kind is used, and its service property
			// becomes the link.
			IServiceResource[] entryPoints = discoveryHelper.getServices(ENTRYPOINT_LPA, null);
			if(entryPoints.length > 0) {
				IServiceResource resource = entryPoints[0];
				JSONObject obj = new JSONObject();
				obj.put(ATTR_DISPLAY, lpaStr);
				obj.put(ATTR_LINK, getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/service")));
				obj.put(ATTR_ICON_CLASS, "icon-lpa");
				arr.add(obj);
			}
			
			entryPoints = discoveryHelper.getServices(ENTRYPOINT_JTS, null);
			if(entryPoints.length > 0) {
				IServiceResource resource = entryPoints[0];
				JSONObject obj = new JSONObject();
				obj.put(ATTR_DISPLAY, jtsHomeStr);
				obj.put(ATTR_LINK, getPropValue(resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/service")));
				obj.put(ATTR_ICON_CLASS, "icon-jts-admin");
				arr.add(obj);
			}
			
			//Sort the keys	
			Comparator<String> keyComparator = new Comparator<String>(){
				// Keeps dashboards first and administration last, and sorts the rest ignoring
				// case; for example "Admin", "rm", "Dashboards", "CCM" becomes "Dashboards",
				// "CCM", "rm", "Admin", with those localized titles.
				public int compare(String o1, String o2) {
					if (personalDashboardsStr.equals(o1)) return -1;
					if (personalDashboardsStr.equals(o2)) return 1;
					if (administrationStr.equals(o1)) return 1;
					if (administrationStr.equals(o2)) return -1;
					
				    return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			};

		    Collections.sort(keyList, keyComparator);
			
			
			// The result has the shape {"homemenu":[{title:[entries]}, ...]}, one single-key
			// object per group in sorted order.
			for (String key: keyList) {
				addServiceEntry(resultValue, key, valueMap.get(key));
			}
			
			response.setStatus(200);
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
			return;			
		}
		
	}
	
	/**
	 * Wraps one group as a single-key object and appends it; a null array, null or empty key, or
	 * null target is silently dropped.
	 */
	private void addServiceEntry(final JSONArray resultValue, final String key, final JSONArray value) {
		if(resultValue == null || StringUtils.isNullOrEmpty(key) || value == null)
			return;
		
		JSONObject obj = new JSONObject();		
		obj.put(key, value);
		resultValue.add(obj);
	}
	
	/**
	 * Returns the literal text for literal properties and the resource URI otherwise, or null when
	 * the property is absent, so callers can compare and null-check one string.
	 */
	private static String getPropValue(IServiceResourceProperty resProperty) {
		if(resProperty == null)
			return null;
		
		return resProperty.isLiteral() ? resProperty.getLiteral() : resProperty.getResourceURI();
	}
	
	/**
	 * Every method other than GET throws UnsupportedOperationException, which propagates out of
	 * the servlet's service call.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}

	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}

	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}

	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new UnsupportedOperationException();
	}
}
