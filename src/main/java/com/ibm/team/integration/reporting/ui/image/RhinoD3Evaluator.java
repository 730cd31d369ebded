/*
 * Sets up a Rhino JavaScript environment that renders D3 charts into Batik SVG documents.
 * initialize builds one shared scope, loads d3 and a preload script into it, and publishes it
 * through the volatile _scope. getNewThreadedScope then makes lightweight per-thread scopes that
 * use the shared scope as their prototype, each with its own file loader. initializeNewDocument
 * gives a scope a fresh SVG document, bound as chart_document and styled from a CSS file. evaluate
 * runs script in a scope and then runs pending timeouts, so a Rhino Context must already be
 * entered on the calling thread for every method that takes one.
 */
package com.ibm.team.integration.reporting.ui.image;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.data.utils.StreamUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.css.engine.CSSEngine;
import org.apache.batik.css.engine.StyleSheet;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class RhinoD3Evaluator
{

	private static final Logger LOG = Logger.getLogger(JavaScriptFileLoader.class.getName());

	/**
	 * Loader for the shared scope, created during initialize; it stays null until initialize has
	 * run.
	 */
	private JavaScriptFileLoader _jfl = null;
	/**
	 * Non-null only after initialize has fully succeeded; volatile so the unlocked first check in
	 * initialize sees a completed assignment from another thread.
	 */
	private volatile ScriptableObject _scope = null;


	public RhinoD3Evaluator(boolean allowHttpPost) {
	}

    /**
     * Turning on FEATURE_DYNAMIC_SCOPE lets functions defined in the shared prototype scope
     * resolve free variables in the calling thread scope rather than in the scope where they were
     * defined.
     */
    public static class DynamicScopeFactory extends ContextFactory {
        protected boolean hasFeature(Context cx, int featureIndex) {
            if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE) {
                return true;
            }
            return super.hasFeature(cx, featureIndex);
        }
    };

	/**
	 * Replaces _jfl on every call and exposes the loader to scripts as the global
	 * javaScriptFileLoader.
	 */
	private void _initializeJavaScriptFileLoader(ScriptableObject scope, ChartRenderProvider.URLLoader urlLoader)
	{
		_jfl = new JavaScriptFileLoader(scope, urlLoader);

		// Make the javaScriptFileLoader available
		addGlobalPropertyToScope(scope, "javaScriptFileLoader", _jfl); //$NON-NLS-1$
	}

	public JavaScriptFileLoader getJavaScriptFileLoader()
	{
		return _jfl;
	}


	/**
	 * Determines if the evaluator has been initialized yet
	 * @return True if initialized, false otherwise
	 */
	public boolean isInitialized()
	{
		// _scope is assigned only as the last step of initialize, so a failed or partial
		// initialization still reports false here.
		if(_scope != null)
			return true;

		return false;
	}

	/**
	 * Initializes the scope, retrievable with getSharedScope (internal scope).
	 * 
	 * @param urlLoader
	 *            The loader used for pre-loading standard scripts (e.g., d3.js)
	 * @throws RhinoD3Exception
	 */
	public void initialize(ChartRenderProvider.URLLoader urlLoader) throws RhinoD3Exception
	{
		// Double-checked locking: the fast path skips the lock once initialized, and the second
		// check inside the lock stops two racing threads from both building the scope.
		if(isInitialized() == true)
			return;

		synchronized(this)
		{
			if(isInitialized() == true)
				return;

			ContextFactory cf = new DynamicScopeFactory();
			// enterContext binds the new Context to the current thread, and the finally block must
			// call Context.exit to release it even when loading fails.
			Context cx = cf.enterContext();

			try
			{
				initialize(cx, urlLoader);
			}
			catch(Exception e)
			{
				// Clearing _scope after a failure keeps isInitialized false, so a later call can
				// retry from the start.
				_scope = null;

				LOG.error("Failed to initialize RhinoD3Evaluator", e); //$NON-NLS-1$
				throw new RhinoD3Exception(e);
			}
			finally
			{
				Context.exit();
			}
		}
	}

	/**
	 * Initializes the scope, retrievable with getSharedScope (internal scope).
	 * 
	 * @param cx
	 *            Rhino Context
	 * @param urlLoader
	 *            The loader used for pre-loading standard scripts (e.g., d3.js)
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void initialize(Context cx, ChartRenderProvider.URLLoader urlLoader) throws IOException, FileNotFoundException {
		// Each call builds a fresh top-level scope with the standard JavaScript objects.
		ScriptableObject scope = cx.initStandardObjects();

		_initializeJavaScriptFileLoader(scope, urlLoader);
		
		// Make the globalRhinoContext available
		addGlobalPropertyToScope(scope, "globalRhinoContext", cx); //$NON-NLS-1$

		// Add a console object to log to Java console
		addGlobalPropertyToScope(scope, "console", new ConsoleWrapper()); //$NON-NLS-1$

		// Load and compile required scripts
		_jfl.preLoad(cx, "d3.v3.min.js"); //$NON-NLS-1$
		// The loader must exist before preloading, and d3 is loaded first so that it is already
		// defined when the preload script runs.
		_jfl.preLoad(cx,"chart/image/RhinoD3PreLoad.js"); //$NON-NLS-1$

		// Publishing the scope last means other threads never see a scope whose scripts have not
		// finished loading.
		_scope = scope;
	}

	public DocumentWrapper initializeNewDocument(Context cx, ScriptableObject scope, ChartRenderProvider.URLLoader urlLoader, List<String> cssFiles) {
		// A new empty SVG document with its own CSS engine is built on every call, so separate
		// renders do not share DOM state.
		SVGDOMImplementation domImpl = (SVGDOMImplementation)SVGDOMImplementation.getDOMImplementation();
		String svgNS = "http://www.w3.org/2000/svg";
		SVGOMDocument nativeDoc = (SVGOMDocument)domImpl.createDocument(svgNS, "svg", null);
		BridgeContext ctx = new BridgeContext(new UserAgentAdapter());
		CSSEngine eng = domImpl.createCSSEngine(nativeDoc, ctx);
		try {
			// Only the first entry of cssFiles is used, appended to the application URL; an empty
			// list throws, and that is caught below.
			URL cssURL = new URL(AppConfiguration.getInstance().getAppURL()+cssFiles.get(0));
			if (cssURL != null){
				String cssString = StreamUtil.INSTANCE.toString(urlLoader.openStream(cssURL));
				StyleSheet styleSheet = eng.parseStyleSheet(cssString, null, "all");
				eng.setUserStyleSheet(styleSheet);
			}
		}catch (Exception e){
			// A CSS failure is only logged, so the document is still created and bound, just
			// without the user style sheet.
			LOG.error("A problem occurred setting the custom css file",e);
		}
		
		DocumentWrapper document = new DocumentWrapper(nativeDoc);
		// chart_document is overwritten on the given scope, so each scope holds only its most
		// recent document.
		addGlobalPropertyToScope(scope, "chart_document", document);
		return document;
	}
	
	/**
	 * Retrieves the internally shared scope that can be put into a ThreadLocal
	 * to save scope initialization overhead.
	 * 
	 * @return ThreadLocal ScriptableObject
	 */
	public ScriptableObject getSharedScope() {
		return _scope;
	}
	
	/**
	 * Binds rhinoContext on the given scope, then returns a new loader, or null if creating the
	 * loader threw.
	 */
	private JavaScriptFileLoader initializeLoaderForScope(Context cx, ScriptableObject scope, ChartRenderProvider.URLLoader urlLoader) {
		// Make the rhinoContext available
		addGlobalPropertyToScope(scope, "rhinoContext", cx); //$NON-NLS-1$
		
		try {
			return new JavaScriptFileLoader(scope, urlLoader);
		} catch (Exception e) {
			LOG.error("A problem occurred creating a new thread scope", e);
		}
		return null;
	}
	
	/**
	 * Holds a per-thread scope together with its file loader.
	 */
	public static class ThreadInfo {
		public ScriptableObject scope;
		public JavaScriptFileLoader fileLoader;
		ThreadInfo (ScriptableObject scope, JavaScriptFileLoader fileLoader) {
			this.scope = scope;
			this.fileLoader = fileLoader;
		}
	}
	
	/**
	 * Returns a new scope for a multi-threaded environment, or null if its
	 * file loader could not be created.
	 */
	public ThreadInfo getNewThreadedScope(Context cx, ChartRenderProvider.URLLoader urlLoader) {
		// Since all the pre-loaded functions are in the prototype chain, the lookups above the prototype object are much fast.
		ScriptableObject threadScope = (ScriptableObject)cx.newObject(getSharedScope());

		// The thread scope falls back to the shared scope for names it lacks, while new globals
		// are written onto the thread scope itself; the null parent makes it a top-level scope.
		threadScope.setPrototype(getSharedScope());
		threadScope.setParentScope(null);
		// Initialize the file loader
		JavaScriptFileLoader jsfl = initializeLoaderForScope(cx, threadScope, urlLoader);
		// Returns null when the loader could not be created, so callers must check before using
		// the result.
		if (jsfl != null) {
			return new ThreadInfo(threadScope, jsfl);
		}
		return null;
	}
	
	/**
	 * Adds a property to the given scope
	 * 
	 * @param scope
	 *            The scope to add the property to
	 * @param propertyName
	 *            The name of the property to add
	 * @param obj
	 *            The object to represent the property
	 */
	public void addGlobalPropertyToScope(ScriptableObject scope, String propertyName, Object obj)
	{
		// javaToJS wraps the Java object so that scripts can call its public methods through the
		// property.
		Object jsObj = Context.javaToJS(obj, scope);
		ScriptableObject.putProperty(scope, propertyName, jsObj);
	}

	/**
	 * Retrieves a property value from the given scope
	 * 
	 * @param scope
	 *            The scope to retrieve from
	 * @param propertyName
	 *            The name of the property to search for
	 * @return The property value
	 */
	public Object getGlobalPropertyFromScope(ScriptableObject scope, String propertyName)
	{
		Object jsObj = ScriptableObject.getProperty(scope, propertyName);

		// jsToJava unwraps a wrapped Java object back to the original instance.
		return Context.jsToJava(jsObj, Object.class);
	}

	/**
	 * Evaluates a Javascript string
	 * 
	 * @param cx
	 *            Required Rhino context
	 * @param scope
	 *            The scope object
	 * @param javaScriptString
	 *            The javascript to evaluate
	 */
	public void evaluate(Context cx, ScriptableObject scope, String javaScriptString)
			throws RhinoD3Exception
	{
		try
		{
			cx.evaluateString(scope, javaScriptString, "RhinoD3RootSource", 1, null);
			
			// Need to process timeouts to ensure delayes/async actions happen
			cx.evaluateString(scope, "processTimeouts()", "process timeouts", 1, null);
		}
		catch(Exception e)
		{
			// The full script text goes into the log message, so large scripts produce large log
			// entries.
			LOG.error("A problem occurred evaluating expression: " + javaScriptString, e); //$NON-NLS-1$
			throw new RhinoD3Exception(e);
		}
	}

}
