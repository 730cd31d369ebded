/*
 * Loads JavaScript files from the application URL's "js/" folder through a URLLoader, compiles
 * them with Rhino and runs them against one scope object. evaluate is the usual entry point: it
 * maps a file name to its full URL and returns the earlier result if this instance already ran
 * that file. It returns null for skipped modules and otherwise calls evaluateURL. Compiled scripts
 * are reused from a static map shared by all threads (filled by preLoad) or from this instance's
 * own map, and each URL is compiled and run under its own lock object. After every evaluation the
 * scope's processTimeouts() function is called.
 */
package com.ibm.team.integration.reporting.ui.image;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * Responsible for loading javascript files relative to the application URL,
 * compiling them and evaluating them on a scriptable object.
 */
public class JavaScriptFileLoader 
{
	//Scriptable object to use on
	private ScriptableObject _so = null;
	
	//A Map of scripts to be loaded/loaded
	private Map<String,Object> _loadedFiles = new HashMap<String,Object>();
	
	//Map of modules to be skipped
	private Set<String> _skipFiles = new HashSet<String>(); 
	
	private static final Logger LOG = Logger.getLogger(JavaScriptFileLoader.class.getName());
	
	/**
	 * Static, so each constructor call replaces the loader for every instance, including ones
	 * created earlier.
	 */
	private static ChartRenderProvider.URLLoader _urlLoader;
		
	//Note: this is a global map of scripts that are intended to 
	//be accessed by all threads
	static Map<String,Script> _preCompiledFiles = new ConcurrentHashMap<String, Script>();
	
	//Map used to store file to object lock
	//To allow multiple threads to enter the context when 
	//processing files
	static Map<String,Object> _urlLockMap = new ConcurrentHashMap<String,Object>();
	
	//Specific scripts, accessed by 1 thread
	Map<String,Script> _compiledFiles = new HashMap<String,Script>();
	
	public JavaScriptFileLoader(ScriptableObject so,ChartRenderProvider.URLLoader urlLoader)
	{
		_so = so;
		_urlLoader = urlLoader;
	}
	
	/**
	 * @param jsFile
	 * @return
	 * @throws MalformedURLException
	 */
	private URL getFileURL (String jsFile) throws MalformedURLException
	{
		URL fileURL = null; 
		fileURL = new URL(AppConfiguration.getInstance().getAppURL() + "js/" + jsFile);
			
		return fileURL;
	}
	
	/**
	 * Function to skip loading a module.
	 * @param jsFile
	 * @throws MalformedURLException
	 */
	public void skipModule(String jsFile) throws MalformedURLException
	{
		// Stored in external form so it matches the key evaluate builds from the same file name.
		URL fileURL = getFileURL(jsFile);
		if (fileURL != null)
		{
			//Add it to the skipped map
			_skipFiles.add(fileURL.toExternalForm());
		}
	}
	
	/**
	 * Determine if a module should be skipped
	 * @param fileURL - this is the external form of the URL (string) to be tested
	 * @return - true if there is an entry in the skip module list.
	 */
	public boolean shouldSkipModule(String fileURL)
	{
		return _skipFiles.contains(fileURL);
	}
	
	/**
	 * Put a script file into a map for lookup later when the same
	 * file is requested. If a script is determined not to be reusable,
	 * it should not be added to the map.
	 * @param fileURL - the string representation of the URL requested
	 * @param compiledFile - the compiled script
	 */
	void putCompiledFile(String fileURL, Script compiledFile)
	{
		_compiledFiles.put(fileURL,compiledFile);	
	}
	
	/**
	 * Get a script file out of the <code>compiledFiles</code> 
	 * map.  This allows for significant performance improvements
	 * if scripts can be used multiple times.
	 * @param fileURL - the fileURL requested to be retrieved
	 * @return - the compiled script, or null if it has not been compiled yet.
	 */
	Script getCompiledFile(String fileURL)
	{
		//Check the global pre-compiled file map first
		Script compiledFile = _preCompiledFiles.get(fileURL);
		// A script in the shared static map takes priority over one compiled by this instance.
		if (compiledFile != null)
		{
			return compiledFile;
		}
		//Check local map
		else
		{
			compiledFile = _compiledFiles.get(fileURL);
		}
		return compiledFile;
	}
	
	void setLoadedFile(String fileURL, Object retObj)
	{
		// A null result is stored as Boolean.TRUE so that evaluate's non-null check still sees the
		// file as loaded and doesn't run it again.
		_loadedFiles.put(fileURL, retObj == null ? Boolean.TRUE : retObj );
	}
	
	Object getLoadedFile(String fileURL)
	{
		return _loadedFiles.get(fileURL);
	}	
	   
	  public void preLoad(Context cx, String jsFile) throws IOException, FileNotFoundException 
	  {	    
		  Object urlLock = getURLLock(jsFile);
		  synchronized(urlLock) 
		  {
			  URL codeURL = getFileURL(jsFile);

			  String codeFile = codeURL.toExternalForm();
			  
			  // Already compiled by some thread, so a repeated preload does no further work.
			  Script compiledFile = _preCompiledFiles.get(codeFile);
			  if (compiledFile != null)
			  {
				  return;
			  }

			  //Else we have to open the file through the URL loader
			  InputStreamReader reader = null;
			  InputStream fileStream = null;

			  try {
				  // Only FileNotFoundException is reported through Context; other IOExceptions
				  // from the loader propagate unchanged.
				  fileStream = _urlLoader.openStream(codeURL);
				  reader = new InputStreamReader(fileStream, "UTF-8");
			  } 
			  catch (FileNotFoundException ex) 
			  {
				  Context.reportError("Couldn't open file \"" + codeURL + "\".");
				  throw ex;
			  }

			  // Compiles without executing; the script goes into the static map where every loader
			  // instance will pick it up.
			  compiledFile = cx.compileReader(reader, codeFile, 1, null);

			  if (compiledFile != null)
			  {
				  _preCompiledFiles.put(codeFile,compiledFile);
			  }
			  
			  if (fileStream != null)
				  fileStream.close();
		  }
	  }
	  
	  /**
	   * Retrieves a file via a URL, caches the compiled file based on the passed
	   * in URL
	   * @param cx The Context to use to evaluate the file being requested
	   * @param fileURL the EXTERNAL FORM of the URL to be retrieved
	   * @return The Object representing the result, or null if nothing was returned
	   * @throws IOException If there's a problem reading the file
	   * @throws FileNotFoundException If the file to be opened doesn't exist
	   */
	  public Object evaluateURL(Context cx,  String fileURL) throws IOException, FileNotFoundException 
	  {
		    //Lock on the synchronized object for the file .. so only one thread can retrieve the object at a time
		    Object urlLock = getURLLock(fileURL);
		    // Stays null when a cached script runs, because that exec result isn't kept; only a
		    // freshly compiled script's result is returned and recorded.
		    Object retObj = null;		    
		    		    
		    //Only one!!!
		    synchronized(urlLock) 
			{
		    	try {
					URL codeURL = new URL(fileURL);
									
					Script compiledFile = getCompiledFile(fileURL);
	
					if (compiledFile != null)
					{
							compiledFile.exec(cx, _so);
					}
					else
					{
						 InputStreamReader dojoReader = null;
						 InputStream fileStream = null;
			
						 try {
							 fileStream = _urlLoader.openStream(codeURL);
							 dojoReader = new InputStreamReader(fileStream, "UTF-8");
						 } 
						 catch (FileNotFoundException ex) 
						 {
							 Context.reportError("Couldn't open file \"" + fileURL + "\".");
							 throw ex;
						 }
			
						 compiledFile = cx.compileReader(dojoReader, fileURL, 1, null);
			
						 if (compiledFile != null)
							 retObj = compiledFile.exec(cx, _so);
						 
						 if (fileStream != null)
							 fileStream.close();
						 
						 // Cached for this instance only, not in the static map, so other loader
						 // instances compile the file again.
						 putCompiledFile(fileURL,compiledFile);
					}
			
					//Set a return value of true if nothing was returned
					setLoadedFile(fileURL, retObj);			
			
					//Run the processTimeouts function after the file has been evaluated
					cx.evaluateString(_so, "processTimeouts()", "process timeouts", 1, null);
		    	}
		    	catch(Exception e)
		    	{
					// Every failure, including the FileNotFoundException rethrown above and errors
					// from processTimeouts, leaves this method as RhinoD3Exception.
					LOG.error("Failed to evaluate file: " + fileURL, e);
					throw new RhinoD3Exception(e);
		    	}
			}
			  
	    	return retObj;
	  }
	  	  
	  /**
	   * Return a unique object lock so that threads wanting to evaluate files can make sure
	   * only 1 thread at a time is able to get the file
	   * @param fileURL
	   * @return
	   */
	  private synchronized Object getURLLock (String fileURL)
	  {
		  Object urlLock = null;
		  // Later calls with the same key get the same object, so all evaluations of one URL are
		  // serialised on it; entries are never removed.
		  urlLock = _urlLockMap.get(fileURL);
		  if (urlLock == null)
		  {
			  //Be CAREFUL - this should be synchronized
			  urlLock = new Object();
			  _urlLockMap.put(fileURL,urlLock);
		  }
		  return urlLock;
	  }
	  
	  /**
	   * Evaluates the file - checks if the file has already been loaded, and if it has, it does not load it again.
	   * returns the result from the first execution, obtained from the loadedFileMap
	   * @param cx
	   * @param jsFile
	   * @return
	   * @throws IOException 
	   * @throws FileNotFoundException 
	   */
	  public Object evaluate(Context cx, String jsFile) throws IOException, FileNotFoundException
	  { 
			//The path key is the full path to the dojo file
			URL dojoURL = getFileURL(jsFile);
			
			if (dojoURL == null)
			{
				Context.reportError("Couldn't find file: " + jsFile);
				return false;
			}
			// This full URL text is the key for the loaded, skipped and compiled lookups alike.
			String pathKey = dojoURL.toExternalForm();
			
			//Here we just inspect the Map containing loaded files
			Object retObj = getLoadedFile(pathKey);
			// An earlier result, or Boolean.TRUE for a file that returned nothing, is returned
			// here without running the file again.
			if (retObj != null)
		  	{
			  	return retObj;
		  	}
			
			//Skip the file if we should do so
			if ( shouldSkipModule(pathKey))
				return null;
	
			return evaluateURL(cx,pathKey);			
		  
	  }
}
