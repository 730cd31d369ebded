/*
 * Reads the product version and build id from the web app's manifest and caches them, and derives
 * a help URL from that version. It also builds, on first use, a map from context roots to short
 * application names found through JTS discovery, fetches the applications registered with the JTS
 * friends service, and prints memory usage. The manifest values and the context-name map are
 * static and shared by all callers. loadFromFile is synchronized, and the map is filled while
 * holding its own lock. Discovery must be pointed at the configured discovery URL before its
 * helper is fetched, so populateApplicationNames does that step first.
 */
package com.ibm.team.integration.reporting.common.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/*
 * 
 * Utility methods for the Servlet and Web app related methods 
 */
public class AppUtils {
    public static final String VALID_JTS_VERSION_RANGE = "[,8.1)";
    public static final String VERSION = "7.0.0"; 
	private static final String manifestFilePath = "META-INF/MANIFEST.MF";
	/**
	 * Cached manifest values; loadFromFile reads the manifest again while either of them is null.
	 */
	private static String version = null;
	private static String buildId = null;
	/**
	 * Manifest line prefixes this class recognises; the text after a prefix is trimmed and kept
	 * only if it is non-empty.
	 */
	private static final String versionNameInFile = "Version:";
	private static final String iterationNameInFile = "Iteration:";
	private static final String buildIdNameInFile = "Build-Id:";
	
	/**
	 * Turns a discovery URL into a friends URL: everything from this segment onward is replaced by
	 * the friends segment.
	 */
	private static final String JTS_DISCOVERY_SEGMENT = "/discovery";
	private static final String JTS_FRIENDS_SEGMENT = "/friends";
	private static final String JD_ROOTSERVICES = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/rootServices";
	private static final String JFS_INTERNAL = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/internal";

	
	
    /**
     * Set after the first discovery pass, even when discovery throws an IOException, so a failed
     * pass leaves the name map empty and is not repeated.
     */
    private static boolean appNameInitDone = false;
    public static String OSLC_PUBLISHER = "http://open-services.net/ns/core#publisher";
    public static final String APPID_JTS = "http://jazz.net/application/jts";
    public static final String APPID_DCC = "http://jazz.net/application/dcc";
    public static final String APPID_LPA = "http://jazz.net/application/lpa";
    public static final String APPID_CCM = "http://jazz.net/application/ccm";
    public static final String APPID_QM = "http://jazz.net/application/qm";
    public static final String APPID_RM = "http://jazz.net/application/rm";
    public static final String APPID_DOORS = "http://jazz.net/application/doors";
    public static final String APPID_CQ = "http://jazz.net/application/cq";
    public static final String APPID_CC = "http://jazz.net/application/cc";
    public static final String APPID_RDB = "http://jazz.net/application/rdb";
    
	private static Logger logger = Logger.getLogger(AppUtils.class);
    /**
     * Maps a context root such as "jts" to a short name taken from appIdToNameMap;
     * populateApplicationNames fills it and also locks on it.
     */
    private static Map<String,String> appContextToNameMap = new HashMap<String,String> ();
    /**
     * Fixed table from application identifiers to short names; the CCM identifier maps to "cm",
     * not "ccm".
     */
    private static Map<String,String> appIdToNameMap = new HashMap<String,String> ();
    static {
        appIdToNameMap.put(APPID_JTS, "jts");
        appIdToNameMap.put(APPID_CCM, "cm");
        appIdToNameMap.put(APPID_DCC, "dcc");
        appIdToNameMap.put(APPID_LPA, "lpa");
        appIdToNameMap.put(APPID_QM, "qm");
        appIdToNameMap.put(APPID_RM, "rm");
        appIdToNameMap.put(APPID_DOORS, "doors");
        appIdToNameMap.put(APPID_CQ, "cq");
        appIdToNameMap.put(APPID_CC, "cc");
        appIdToNameMap.put(APPID_RDB, "rdb");
    }
    
	public static String getVersion(ServletContext servletContext) {
		loadFromFile(servletContext);
		return version;
	}
	
	/**
	 * Builds the help URL from the first space-separated token of the version, and falls back to
	 * the 6.0.0 help base when the version is null. Example: version "4.0 M9" gives token "4.0",
	 * which has length 3 and becomes "4.0.0"; "6.0.1 M2" keeps "6.0.1".
	 */
	public static String getHelpContext(ServletContext servletContext) {
	    String helpContext = "http://www-01.ibm.com/support/knowledgecenter/SSYMRC_6.0.0";
	    String milestoneVersion = getVersion(servletContext);
	    if (milestoneVersion==null)
	        return helpContext; 
	         
	    String[] versions = milestoneVersion.split(" ");
	    if (versions.length==0)
	        return helpContext;
	    String releaseVersion = versions[0];
	    if (releaseVersion==null)
	        return helpContext; 
	    //e.g., release 4.0M9 , the version is 4.0, needs to change the version to 4.0.0 for help knowledge center help context
	    if (releaseVersion.length()==3)
	        releaseVersion = releaseVersion+".0";
	    
	    return "http://www-01.ibm.com/support/knowledgecenter/SSYMRC_"+releaseVersion;
	}
	
	public static String getBuildId(ServletContext servletContext) {
		loadFromFile(servletContext);
		return buildId;
	}

	/**
	 * Runs only while version or buildId is null. buildId starts at VERSION and version at null,
	 * each matching line overwrites them, and a later duplicate line wins. The finally block
	 * appends Iteration after a space, so Version 6.0.1 with Iteration M9 gives "6.0.1 M9". With
	 * no Version line, version becomes VERSION.
	 */
	private static synchronized void loadFromFile(ServletContext servletContext) {
		if ((version == null) || (buildId == null)) {
			// initialize values
			version = null;
			String iteration = null;
			buildId = VERSION;

			// If the manifest can't be opened, the exception is swallowed before the inner finally
			// runs. That leaves version null and buildId at VERSION, so the next call tries again.
			String filePath = servletContext.getRealPath(manifestFilePath);
			try {
				Scanner scanner = new Scanner(new FileInputStream(filePath));
				try {
					while (scanner.hasNextLine()) {
						String nextLine = scanner.nextLine();
						if (nextLine.startsWith(versionNameInFile)) {
							String version2 = nextLine.substring(
									versionNameInFile.length()).trim();
							if (!version2.isEmpty()) {
								version = version2;
							}
						} else if (nextLine.startsWith(iterationNameInFile)) {
							String iteration2 = nextLine.substring(
									iterationNameInFile.length()).trim();
							if (!iteration2.isEmpty()) {
								iteration = iteration2;
							}
						} else if (nextLine.startsWith(buildIdNameInFile)) {
							String buildId2 = nextLine.substring(
									buildIdNameInFile.length()).trim();
							if (!buildId2.isEmpty()) {
								buildId = buildId2;
							}
						}
					}
				} finally {
					if (version != null) {
						if (iteration != null) {
							version = version + " " + iteration;
						}
					} else {
						// initialize to magic string
						version = VERSION;
					}
					scanner.close();
				}
			} catch (Exception e) {
				// IGNORE
			}
		}
	}
	   // points the discovery service at the configured JTS discovery URL
	   private static void initDiscoveryServiceUri()  {
	       AppConfiguration config = AppConfiguration.getInstance();
	       String jtsDiscoveryURL = config.getJts_discovery();
	       Discovery.setDiscoveryServiceUriForAppGroup(jtsDiscoveryURL);
	   }

	   private static void populateApplicationNames() {
           // Holding the map's lock keeps two discovery passes from writing the map at the same
           // time.
           synchronized (appContextToNameMap) {
	           initDiscoveryServiceUri();
	           IDiscoveryHelper discoveryHelper = Discovery.getHelperForAppGroup();
               IServiceResource[] serviceList = null;
               try {
                   // Asks discovery for every service of the Application type.
                   serviceList = discoveryHelper.getServices("http://jazz.net/xmlns/prod/jazz/discovery/1.0/Application", null);
               } catch (IOException e) {
                   // Just leave the map as empty 
                   appNameInitDone = true;
                   return;
               }
               for (IServiceResource eachService : serviceList) {
                   if (eachService != null) {
                       try {
                           IServiceResourceProperty aboutServiceUriProp = eachService.getProperty(OSLC_PUBLISHER);
                           // If reading the publisher URI or its about data fails for one service,
                           // the catch below logs it and the loop moves on to the next service.
                           String aboutServiceUri = aboutServiceUriProp.getResourceURI();
                           AboutServicesUtil aboutServicesUtil = null;
                           aboutServicesUtil = AboutServicesUtil.instance(aboutServiceUri);
                           if (aboutServicesUtil != null) {
                               // the context is the fourth element of the URI
                               //       Context                                   
                               //         |  Domain  |                          
                               //         |    |     |    |--> qm or jts ccm             
                               //         |    |     |  |-|                           
                               // https://host:port/jts/about/a                        
                               String[] path = aboutServiceUri.split("/");   
                               String contextName = path[3];                                                           
                               String identifier = aboutServicesUtil.getIdentifier(); 
                               // Identifiers missing from appIdToNameMap are skipped, so unknown
                               // applications get no entry.
                               if (appIdToNameMap.containsKey(identifier)) {
                                   appContextToNameMap.put(contextName,  appIdToNameMap.get(identifier));
                               }
                           }                                                        
                       } catch (Exception e) {
                           logger.error(e);
                       }
                   }
               }       
               appNameInitDone = true;
           }
       }
	       
	   /** 
	    * return application name registered with JTS.
	    */                    
       public static String getApplicationName(String contextName) {
           // A null context returns an empty string, while a context missing from the map returns
           // null.
           if (contextName != null) {
               // Discovery runs here only while the flag is still false; after that, calls just
               // read the map.
               if (! appNameInitDone) {
                   populateApplicationNames();
               }
               return appContextToNameMap.get(contextName);
           }
           return "";
       }  
       /**
        * Fetches the JTS friends list as RDF and maps each application's root services URI to its
        * title. Returns null when the discovery URL is null or lacks the discovery segment, when
        * the response is missing or not 200, or when the OAuth token is rejected. On any other
        * exception it returns whatever was collected so far, which may be null or partly filled.
        */
       public static Map<String, String> getRegisteredApplications(HttpServletRequest request, String jtsDiscoveryURL){
    	           
           Map<String,String> registeredApps =null;
           
             String jtsFriendsServiceUrl = null ;
                 if(jtsDiscoveryURL != null){
                     
                       
                         // Example: a URL ending in /jts/discovery yields one ending in
                         // /jts/friends. A URL that starts with the segment or lacks it leaves the
                         // friends URL null.
                         int index = jtsDiscoveryURL.indexOf(JTS_DISCOVERY_SEGMENT);
                         if (index > 0) {
                       jtsFriendsServiceUrl =  jtsDiscoveryURL.substring(0,index);
                       jtsFriendsServiceUrl+= JTS_FRIENDS_SEGMENT;
                       }
                         
                 }
           HttpResponse jfsResponse = null;
              
           if(jtsFriendsServiceUrl != null){        
               // build a new functioning context for this request
               HttpContext httpContext = HttpContextFactory.createFunctionalHttpContext(
                               AppConfiguration.getInstance().getServletContext(),
                               AppConfiguration.getInstance());   

               HttpGet get = new HttpGet(jtsFriendsServiceUrl);
               get.addHeader("Accept", "application/rdf+xml");
                     HttpClient httpClient = HTTPClientManager.getJazzHttpClient();
               try {
                      
                       jfsResponse = httpClient.execute(get,  httpContext);
                       // Only a 200 response creates the map; any other status leaves
                       // registeredApps null.
                       if(jfsResponse != null &&  jfsResponse.getStatusLine().getStatusCode() == 200){
                   Model model = null;
                   RDFEntity entity = new RDFEntity(jfsResponse.getEntity());
                               model = entity.getModel();
                               registeredApps = new HashMap<String,String>();
                               
                               Property internal = model.createProperty(JFS_INTERNAL);
                               Property rootServices = model.createProperty(JD_ROOTSERVICES);
                               // Each resource that carries a root services link is one friend
                               // entry.
                               ResIterator iterator = model.listResourcesWithProperty(rootServices);
                               
                               while(iterator.hasNext()){
                                       Resource internalRes = iterator.next();
                                       Resource rootService = internalRes.getPropertyResourceValue(rootServices);
                                       Statement internalStmt = internalRes.getProperty(internal);
                                       Statement dcTitle = internalRes.getProperty(DCTerms.title);
                                       
                                       //get all internal applications (i.e. JFS services)
                                       if (internalStmt != null && !internalStmt.getBoolean())
                                               continue;
                                       // Entries with no internal flag are kept along with those
                                       // flagged true; only an explicit false is skipped. An entry
                                       // without a title throws on the next line, and the generic
                                       // catch ends the loop there.
                                       String url = rootService.getURI();
                                       String appname = dcTitle.getString();
                                       // A repeated root services URI overwrites the earlier
                                       // title.
                                       registeredApps.put(url, appname);
                               }
                       }
                       
               } catch (OAuthInvalidOrExpiredTokenException e) {
                       // A rejected or expired token returns null, unlike other failures, which
                       // return the map collected so far.
                       logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed), e);
                       return null;
               } catch (Exception e) {
                       logger.error(ErrorMsgWithCode.getExceptionMsg("JtsRegistration_errrorGettingRegisteredApps"), e);
                       return registeredApps;
               }finally{
                       // Once a response was received it is closed on every path, including the
                       // early returns in the catch blocks.
                       if(jfsResponse != null){
                               try{
                                       HttpClientUtils.closeQuietly(jfsResponse);
                               }catch(Exception e){}
                       }
               }
           }
           return registeredApps;
       }
       
  
       /**
        * Bytes per megabyte, 1,048,576.
        */
       private static int MB = 1 * 1024 * 1024;
       
    /**
     *   Print the current memory usage to standard output.
     *   Memory values displayed are, in MB, are:  memory_total, memory_free, memory_used.
     *   
     *   @Param callInfo  string representing the location in the code where this method is called.
     *   @Param doGCfirst  true to call gc() before getting the memory metrics.
     */
    public static void printMemoryUsage(String callInfo, boolean doGCfirst) {
               Runtime rt = Runtime.getRuntime();
               // gc and runFinalization only request collection from the JVM, so the free figure
               // can still vary afterward.
               if (doGCfirst) {
                   rt.gc();
                   rt.runFinalization();
               }
               String callInfoResult = "";
               if (callInfo != null && callInfo.length()!=0 )
                       callInfoResult = "  @ "+callInfo;
               // Example: 536,870,912 total bytes and 200,000,000 free give Total=512 and
               // Free=190, since integer division drops the 0.73. Used is then 322; because it
               // comes from truncated values, it can differ by one from the used bytes divided by
               // MB.
               long memory_total = rt.totalMemory() / MB;
               long memory_free = rt.freeMemory() /  MB;
               long memory_used = memory_total - memory_free;
               System.out.println( "** Memory (MB)  Total="+memory_total+
                               "  Free="+memory_free+
                               "  Used="+memory_used+
                               callInfoResult);
       }
    
}
