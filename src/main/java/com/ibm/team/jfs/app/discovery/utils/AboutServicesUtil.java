/*
 * Fetches an about-services XML document over HTTP, binds it to a Publisher, and caches one
 * instance per pair of physical URL and logical host in a static map. instance() looks up or
 * creates the entry while holding the map's lock, then calls validateAboutServicesDocument, which
 * fetches again only when no publisher is held or its one-hour expiry has passed. A fetch sends a
 * GET to the physical host with the Host header naming the logical host, binds the buffered body,
 * sets a new expiry and clears the lazily filled string fields. The getters fill those fields from
 * the current publisher on first use, and refresh() drops map entries so that the next instance()
 * call builds and fetches again.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHttpRequest;
import org.xml.sax.SAXException;

public class AboutServicesUtil {
    /**
     * The value of this header comes from the logical host, while the TCP connection goes to the
     * physical host taken from the URL.
     */
    private static final String HEADER_HOST                 = "Host"; //$NON-NLS-1$
    private static final String CONTENT_TYPE_APPLICATION_XML    = "application/xml";//$NON-NLS-1$
    /**
     * Guarded by synchronizing on this map in both instance() and refresh(), so lookups, inserts
     * and removals never interleave.
     */
    private static final Map<Key, AboutServicesUtil> instances = new HashMap<Key, AboutServicesUtil>();   
    private static final int DEFAULT_LIFETIME_MS=3600000; //cache lifetime in milliseconds. default is 1 hour.
    
    private Publisher publisher=null; //metadata returned from discovery
    /**
     * Zero means no successful fetch has happened yet, and cachedResourceValid treats that as
     * expired.
     */
    private long     expirationTime; //epoch expiration time
    //these strings are lazily extracted from the publisher. We try to avoid needing to do the extraction to save CPU cycles.
    private volatile String title;
    private volatile String shortTitle;
    private volatile String nonLocalizedTitle;
    private volatile String description;
    private volatile String identifier;
    private volatile String version;
    private volatile String icon;
    private volatile String instanceName;
    private volatile String productName;
    private volatile String productShortName;
    private volatile String productAbbreviation;
    
    /**
     * A single client is shared by every cached instance; when this client object is finalized,
     * its connection manager is shut down.
     */
    private static final HttpClient CLIENT = new JazzHttpClient(){
        @Override
        protected void finalize() throws Throwable {
            getConnectionManager().shutdown();
        }
    };


    private AboutServicesUtil() {
    }

    /**
     * A null logical host makes the Host header use the host and port of the URL itself.
     */
    public static AboutServicesUtil instance(String physicalUrl) throws URISyntaxException, IOException, ParserConfigurationException, HttpException, SAXException {
        return instance(physicalUrl,null);    
    }

    /**
     * Returns a cached {@link AboutServicesUtil} for the provided url/httpHost combination. When no cached {@link AboutServicesUtil} exists
     * one will be created and cached.
     * 
     * @param physicalUrl The about services url to get
     * @param logicalHost The logical host to set in the Host: header or null to use the host of the url.
     *  
     * @return The cached aboutServicesUtil or null if no url was provided
     * @throws IOException 
     * @throws URISyntaxException 
     */
    public static AboutServicesUtil instance(String physicalUrl,HttpHost logicalHost) throws URISyntaxException, IOException, ParserConfigurationException, HttpException, SAXException {
        // The lock is held through the fetch as well, so a slow fetch for one URL makes callers
        // for any other URL wait.
        synchronized (instances) {
            AboutServicesUtil result=null;
            if (physicalUrl != null) {
                Key key=new Key(physicalUrl,logicalHost);
                result=instances.get(key);
                if (result == null) {
                    // The entry is stored before validation, so if the fetch throws, an instance
                    // with no publisher stays cached and the next call tries again.
                    instances.put(key,result = new AboutServicesUtil());
                }
                // Runs on every call, but returns at once while the cached document has not
                // expired.
                result.validateAboutServicesDocument(physicalUrl, logicalHost);
            }
            // Null only when physicalUrl is null.
            return result;
        }        
    }
    
    /**
     * Refreshes cached {@link AboutServicesUtil}s corresponding to the provided service url. This allows to refresh the contents
     * of a cached AboutServicesUtil so that the next call to instance() will perform fetching and caching of a new AboutServicesUtil.
     */
    public static void refresh(String aboutServicesUrl) {                
        synchronized (instances) {
            Iterator<Key> keys=instances.keySet().iterator();
            while(keys.hasNext()){
                Key curKey=keys.next();
                if(aboutServicesUrl.equals(curKey.physicalUrl)
                || (curKey.logicalHost != null && aboutServicesUrl.startsWith(curKey.logicalHost.toURI())))
                {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the key set.
                    keys.remove();                    
                }
            }
        }
    }
    
    
    private void validateAboutServicesDocument(String aboutServicesUriStr, HttpHost httpHost) throws URISyntaxException, IOException, ParserConfigurationException, HttpException, SAXException{    	
		// check if we need to update
    	if(cachedResourceValid()){
    	    return;
    	}
    	HttpClient httpClient = null;
		HttpResponse aboutServicesResponse=null;
		HttpHost logicalHost=httpHost;
		try{
    		URI aboutServicesUri = new URI(aboutServicesUriStr);
    		// URI.getPort() gives -1 when the URL has no explicit port.
    		HttpHost physicalHost = new HttpHost(aboutServicesUri.getHost(), aboutServicesUri.getPort(), aboutServicesUri.getScheme());

    		if (logicalHost == null) {
    		    logicalHost=physicalHost;
    		}
    		
    		httpClient = getHttpClient();		
    		// The request line carries the full absolute URI string, not just its path.
    		HttpRequest aboutServicesRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), aboutServicesUri.toString());
    		aboutServicesRequest.setHeader(HEADER_HOST, logicalHost.toHostString());
            // Ask for the XML representation of the document
    		aboutServicesRequest.addHeader("Accept", CONTENT_TYPE_APPLICATION_XML); //$NON-NLS-1$
    		
    		aboutServicesResponse = httpClient.execute(physicalHost, aboutServicesRequest);
    		if(aboutServicesResponse.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
    			// A 302 that has a Location header gets a message naming the target; a 302 without
    			// one falls through to the generic status error.
    			if(aboutServicesResponse.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY){
    				Header location = aboutServicesResponse.getFirstHeader("Location"); //$NON-NLS-1$
    				if(location!=null){
    					throw new HttpException(MessageFormat.format("While fetching the about services document from \"{0}\" a 302 HTTP status code was received with location set to \"{1}\" ", aboutServicesUriStr, location.getValue())); //$NON-NLS-1$
    				}
    			}
    			throw new HttpException(MessageFormat.format("While fetching the about services document from \"{0}\" a \"{1}\" HTTP status code was received",aboutServicesUriStr, aboutServicesResponse.getStatusLine().getStatusCode())); //$NON-NLS-1$
    		}

            // Buffering keeps the whole body in memory, so the binding reads it separately from
            // the connection stream.
            BufferedHttpEntity buffer=new BufferedHttpEntity(aboutServicesResponse.getEntity());
    		BindingFactory factory = new BindingFactory();
    		publisher = factory.createBinding(Publisher.class, buffer.getContent());
    		// The expiry is set only after the binding succeeds; on an exception, publisher and
    		// expirationTime keep their earlier values, so the next call retries.
    		this.expirationTime = System.currentTimeMillis() + DEFAULT_LIFETIME_MS;
    		// Clearing makes each getter read its value again from the newly bound publisher
    		// instead of returning strings from the old document.
    		clearCachedAttributes();
       }finally{
    	  // Runs on both success and failure; the response is still null if execute or URI parsing
    	  // threw.
    	  HttpResponseUtil.finalize(aboutServicesResponse);
    	}    	
    }

    /**
     * Returns true if the currently cached about services document is valid.
     * @return False if the cached document is invalid.
     */
    private boolean cachedResourceValid(){
        if (publisher == null) {
            return false;
        }
        if(expirationTime==0){
            return false;
        }
        // Example: a fetch at time 1000 gives an expiry of 3601000; a check at 3600999 is valid,
        // and one at 3601000 causes a refetch.
        if (System.currentTimeMillis() < this.expirationTime)
          return true;
        return false;
    }

    /**
     * Clears all the cached attributes so they are extracted again from the current publisher.
     */
    private void clearCachedAttributes(){
        this.description=null;
        this.icon=null;
        this.identifier=null;
        this.instanceName=null;
        this.title=null;
        this.shortTitle=null;
        this.version=null;
        this.nonLocalizedTitle=null;
        this.productName=null;
        this.productShortName=null;
        this.productAbbreviation=null;
    }
    

    private HttpClient getHttpClient(){
        return CLIENT;
    }    
    
    /**
     * Double-checked lazy read: the volatile field is tested without a lock, then tested again
     * under the instance lock before it is filled from the publisher. With no publisher the result
     * is null, and a null from the publisher means the lock is taken again on every call.
     */
    public String getTitle() {
        if(title==null && publisher!=null){
            synchronized(this){
                if (title != null) {
                    return title;
                }
                this.title=publisher.getTitle();
                return this.title;
            }
        }else{
            return title;
        }
    }

    /**
     * Same lazy pattern as getTitle, for the short title.
     */
    public String getShortTitle() {
        if(shortTitle==null && publisher!=null){
            synchronized(this){
                if (shortTitle != null) {
                    return shortTitle;
                }
                this.shortTitle=publisher.getShortTitle();
                return this.shortTitle;
            }
        }else{
            return shortTitle;
        }
    }
    
    /**
     * Same lazy pattern, for the non-localized title.
     */
    public String getNonLocalizedTitle() {
        if(nonLocalizedTitle==null && publisher!=null){
            synchronized(this){
                if (nonLocalizedTitle != null) {
                    return nonLocalizedTitle;
                }
                this.nonLocalizedTitle=publisher.getNonLocalizedTitle();
                return this.nonLocalizedTitle;
            }
        }else{
            return nonLocalizedTitle;
        }
    }

    /**
     * Same lazy pattern, for the description.
     */
    public String getDescription() {
        if(description==null && publisher!=null){
            synchronized(this){
                if (description != null) {
                    return description;
                }
                this.description=publisher.getDescription();
                return this.description;
            }
        }else{
            return description;
        }
    }

    /**
     * Same lazy pattern, for the identifier.
     */
    public String getIdentifier() {
        if(identifier==null && publisher!=null){
            synchronized(this){
                if (identifier != null) {
                    return identifier;
                }
                this.identifier=publisher.getIdentifier();
                return this.identifier;
            }
        }else{
            return identifier;
        }
    }

    /**
     * Same lazy pattern, for the version.
     */
    public String getVersion() {
        if(version==null && publisher!=null){
            synchronized(this){
                if (version != null) {
                    return version;
                }
                this.version=publisher.getVersion();
                return this.version;
            }
        }else{
            return version;
        }
    }

    /**
     * Same lazy pattern, for the icon resource.
     */
    public String getIcon() {
        if(icon==null && publisher!=null){
            synchronized(this){
                if (icon != null) {
                    return icon;
                }
                this.icon=publisher.getIcon();
                return this.icon;
            }
        }else{
            return icon;
        }
    }

    /**
     * Same lazy pattern, for the instance name.
     */
    public String getInstanceName() {
        if(instanceName==null && publisher!=null){
            synchronized(this){
                if (instanceName != null) {
                    return instanceName;
                }
                this.instanceName=publisher.getInstanceName();
                return this.instanceName;
            }
        }else{
            return instanceName;
        }
    }
    
    /**
     * Same lazy pattern, for the product name.
     */
    public String getProductName() {
        if(productName==null && publisher!=null){
            synchronized(this){
                if (productName != null) {
                    return productName;
                }
                this.productName=publisher.getProductName();
                return this.productName;
            }
        }else{
            return productName;
        }
    }
    
    /**
     * Same lazy pattern, for the product short name.
     */
    public String getProductShortName() {
        if(productShortName==null && publisher!=null){
            synchronized(this){
                if (productShortName != null) {
                    return productShortName;
                }
                this.productShortName=publisher.getProductShortName();
                return this.productShortName;
            }
        }else{
            return productShortName;
        }
    }
    
    /**
     * Same lazy pattern, for the product abbreviation.
     */
    public String getProductAbbreviation() {
        if(productAbbreviation==null && publisher!=null){
            synchronized(this){
                if (productAbbreviation != null) {
                    return productAbbreviation;
                }
                this.productAbbreviation=publisher.getProductAbbreviation();
                return this.productAbbreviation;
            }
        }else{
            return productAbbreviation;
        }
    }

    /**
     * Cache key: a null logical host differs from any non-null one, so instance(url) and
     * instance(url, hostOfUrl) create separate entries.
     */
    static class Key {
        
        public final String physicalUrl;
        public final HttpHost logicalHost;
        
        Key(String url,HttpHost logicalHost) {
            this.physicalUrl=url;
            this.logicalHost=logicalHost;
        }
        
        @Override
        public int hashCode() {
            // physicalUrl must be non-null; instance() only builds a Key after checking it.
            int result=physicalUrl.hashCode();
            if (logicalHost != null) result ^= logicalHost.hashCode();
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Key) {
                Key key=(Key)obj;
                if (!physicalUrl.equals(key.physicalUrl)) return false;
                // The reference check treats two null hosts as equal; otherwise HttpHost.equals
                // decides.
                if (logicalHost != key.logicalHost && (logicalHost == null || !logicalHost.equals(key.logicalHost))) return false;
                return true;
            }
            return false;
        }        
    }
}
