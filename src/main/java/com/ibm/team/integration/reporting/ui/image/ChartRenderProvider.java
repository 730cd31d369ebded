/*
 * Renders a chart to image bytes by running chart JavaScript in Rhino against a DOM document and
 * then passing that document to a Batik transcoder. getChartImage picks a locale and an output
 * format, enters a Rhino context, initializes the evaluator with a URLLoader, and creates a
 * threaded scope and a document. It then publishes chart configuration values as chart_* globals,
 * evaluates the preload, d3, defaults and render scripts, and transcodes the resulting SVG
 * document. The URLLoader comes from the configuration map, or is a URLInternalLoader that serves
 * resources from the servlet context. A finally block stops the optional debugger and exits the
 * Rhino context.
 */
package com.ibm.team.integration.reporting.ui.image;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.svg2svg.SVGTranscoder;
import org.apache.log4j.Logger;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGElement;

/**
 * Renders a chart configuration as an image (SVG, PNG or JPEG).
 *
 */
public class ChartRenderProvider {
    
    private final static Logger LOG = Logger.getLogger(ChartRenderProvider.class.getName()); //$NON-NLS-1$
    
    /**
     * Key under which a caller may put its own URLLoader in the chart configuration map; when that
     * entry is absent, getChartImage builds a URLInternalLoader from the request's servlet
     * context.
     */
    public static String URL_LOADER = "URL_LOADER";
	
    /**
     * Resolves URLs below the configured application URL to servlet-context resources, and yields
     * null for any other URL.
     */
    private final static class URLInternalLoader implements URLLoader {

    	private static final String D3_PATH = "/js/d3.v3.min.js"; //$NON-NLS-1$
    	private static final String D3_WEBJAR_RESOURCE = "META-INF/resources/webjars/d3/3.5.17/d3.min.js"; //$NON-NLS-1$
    	
    	private ServletContext servletContext;
    	
		public URLInternalLoader(ServletContext servletContext)
		{
			this.servletContext = servletContext;
		}

		synchronized public InputStream openStream(URL url) throws IOException {
	        	String appURL = AppConfiguration.getInstance().getAppURL();
	        	if (appURL.endsWith("/"))
	        		appURL = appURL.substring(0, appURL.length() - 1);
	        	if (url.toExternalForm().startsWith(appURL)) {
	        		String jsPath = url.toExternalForm().substring(appURL.length());
	        		InputStream in = servletContext.getResourceAsStream(jsPath);
	        		if (in == null && D3_PATH.equals(jsPath)) {
	        			// d3 is not in the web app folder: it comes from its webjar on the class path
	        			in = ChartRenderProvider.class.getClassLoader().getResourceAsStream(D3_WEBJAR_RESOURCE);
	        		}
	                    return in;
	            }
	        return null;
		}
		 
	     /**
	      * Returns the URL unchanged; this loader applies no rewriting.
	      */
	     public URL getUnprotectedURL(URL url) throws IOException {
	            return url;
	        }
	        
	}
	/**
	 * Binds an evaluator, a context and a scope together, so that code holding this object,
	 * published to script as dojoLocalEvaluator, can evaluate more source in that same scope by
	 * passing one string.
	 */
	public static class LocalJavaScriptEvaluator {
		private RhinoD3Evaluator _rhinoDojoEval;
		private Context _context;
		private ScriptableObject _scope;
		
		public LocalJavaScriptEvaluator(RhinoD3Evaluator rhinoDojoEval, Context context,  ScriptableObject scope)
		{
			this._rhinoDojoEval = rhinoDojoEval;
			this._context = context;
			this._scope = scope;
		}
		
		public void evaluate(String jsString)
		{
			this._rhinoDojoEval.evaluate(this._context, this._scope, jsString);
		}
	}
    
    /**
     * Pairs the rendered bytes with the content type chosen for them. The array is stored and
     * returned as given, with no copy.
     */
    public static class TypedImage
    {
    	private byte[] imageBytes;
    	private String contentType;
    
    	public TypedImage(byte[] imageBytes, String contentType)
    	{
    		this.imageBytes = imageBytes;
    		this.contentType = contentType;
    	}
    
    	public byte[] getImageBytes() {
			return imageBytes;
		}
		
		public String getContentType() {
			return contentType;
		}
    }
    /**
     * Any failure inside the try block is logged and rethrown as RhinoD3Exception. debugParameters
     * must not be null, because it is read unconditionally. origRequest is needed for the servlet
     * context whenever no URL_LOADER is supplied, and it is also used for the localized messages.
     */
    public TypedImage getChartImage(HttpServletRequest origRequest, Map<String, Object> chartConfiguration, String clientLocale, String[] acceptableFormats, Map<String, String[]> debugParameters) throws RhinoD3Exception
    {
        	// Prefer the locale passed in by the client over the locale of the request
		String locale = Locale.ENGLISH.toString();
		// A null or blank clientLocale falls back to the request locale, and that one falls back
		// to "en".
		if ((clientLocale != null) && (!clientLocale.trim().isEmpty()))
			locale = clientLocale;
		else if((origRequest != null) && (origRequest.getLocale() != null)) 
			locale = origRequest.getLocale().toString();
        	
        ContextFactory contextFactory = new RhinoD3Evaluator.DynamicScopeFactory();
        
        // Only the first value of debugPort is used; without it no debugger is created.
        String[] ports = debugParameters.get("debugPort");
        String debugPort = null;
        if (ports != null)
		debugPort = debugParameters.get("debugPort")[0];
        RhinoDebugger rhinoDebug = debugPort != null ? new RhinoDebugger("transport=socket,suspend=y,address=" + debugPort) : null;
        
        URLLoader urlLoader = (URLLoader) chartConfiguration.get(ChartRenderProvider.URL_LOADER);
        if(urlLoader == null)
        {
            // Default loader reads resources below the application URL from the servlet context
            urlLoader = new URLInternalLoader(origRequest.getServletContext());
        }
        try 
        {
        	
            // The debugger is started and registered on the factory before enterContext, so it is
            // already listening when the context is created.
            if(rhinoDebug != null)
            {
            	rhinoDebug.start();
            	contextFactory.addListener(rhinoDebug);
            }
                    
            // Init Engine
        	Context origContext = contextFactory.enterContext();
			// The context entered just above is the one passed to initialization, to every script
			// evaluation and to the local evaluator.
			RhinoD3Evaluator _rhinoDojoEval = new RhinoD3Evaluator(true);
			_rhinoDojoEval.initialize(origContext, urlLoader);
        
		    // Build Image Output sources
		    // Render type requires factory support and output in supporter mime-type
		    if(acceptableFormats == null)
		    	acceptableFormats = new String[] { "image/png" };
        	String imgformat = null;
        	int chart_width = 0;
        	int chart_height = 0;
        	String chart_export_type = "";
		    Transcoder transcoder = null;
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    TranscoderOutput output = new TranscoderOutput(baos);
		    // Formats are tried in array order and the first one containing svg, jpeg/jpg or png
		    // wins. For example, {"text/html", "image/svg+xml"} skips html and picks SVG. SVG
		    // output goes through a UTF-8 writer over baos, while raster output writes bytes
		    // straight to baos.
		    if(acceptableFormats != null)
		    {
		        for (String format : acceptableFormats)
		        {
		        	// For the JPEG and PNG branches the returned content type is the caller's
		        	// matching string as written, so a format of "image/png;q=0.9" is returned as
		        	// is. Only SVG is normalized to image/svg+xml.
		        	imgformat = format;
		            if(format.contains("svg"))
		            {
		            	imgformat = "image/svg+xml";
		            	output  = new TranscoderOutput(new OutputStreamWriter(baos, "UTF-8"));
		            	transcoder = new SVGTranscoder();
		            	chart_export_type = "svg";
		            	break;
		            }
		            else if(format.contains("jpeg") || format.contains("jpg")) 
		            {
		                transcoder = new JPEGTranscoder();
		                // JPEG takes the maximum quality hint and leaves chart_width, chart_height
		                // and chart_export_type at 0, 0 and "".
		                transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0));
		                break;
		            }
		            else if(format.contains("png")) 
		            {
		                transcoder = new PNGTranscoder();
		                chart_width = 800;
		                chart_height = 800;
		                chart_export_type = "png";
		                break;
		            }
		        }
		        // When nothing matched, output is PNG with an 800x800 chart size and type
		        // image/png.
		        if(transcoder == null)
		        {
		            imgformat = "image/png";
		            transcoder = new PNGTranscoder();
		            chart_width = 800;
		            chart_height = 800;
		            chart_export_type = "png";
		        }
		    }
        
		    // Each call renders in a new threaded scope, and the document is built in that scope
		    // with the chart print stylesheet.
		    RhinoD3Evaluator.ThreadInfo threadedScope = _rhinoDojoEval.getNewThreadedScope(origContext, urlLoader);

		    List<String> cssFiles = new ArrayList<String>();
		    cssFiles.add("css/query-chart-render.css");
            DocumentWrapper document = _rhinoDojoEval.initializeNewDocument(origContext, threadedScope.scope, urlLoader, cssFiles);
            
            boolean isThumb = false;
            // A thumb entry must be a Boolean; any other type throws ClassCastException, which is
            // reported as RhinoD3Exception.
            Object thumbValue = chartConfiguration.get("thumb"); //$NON-NLS-1$
            if(thumbValue != null)
                isThumb = ((Boolean) thumbValue).booleanValue();
		        
		    // The document's first child serves as the chart container: it gets the print classes
		    // when it is an Element and is exposed as chart_container. With no children,
		    // chart_container is never set.
		    NodeList nodeList = document.getChildNodes();
		    if(nodeList.getLength() > 0)
		    {
		        Node chartContainer = nodeList.item(0);
		        if(chartContainer instanceof Element) {
		        	Element chartContainerEl = (Element)chartContainer;
		        	chartContainerEl.setAttribute("class", "query chart-site-print");
		        }
		        
		        _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_container", chartContainer); 
		    }  
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_locale", locale); 
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_data", chartConfiguration.get("chartData"));
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_type", chartConfiguration.get("type"));
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_sort", chartConfiguration.get("sort"));
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_side", chartConfiguration.get("side"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_dateScale", (chartConfiguration.get("dateScale")));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_calcs", chartConfiguration.get("calcs"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_seriesTypes", chartConfiguration.get("seriesTypes"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_seriesSorts", chartConfiguration.get("seriesSorts"));
            // Script receives the string form of isTimeSeries when the entry is present, and the
            // boolean false otherwise.
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_isTimeSeries", chartConfiguration.get("isTimeSeries") != null ? chartConfiguration.get("isTimeSeries").toString(): Boolean.valueOf(false));
            
		    _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_detail", true); 
		    
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_groupTitle", chartConfiguration.get("groupTitle"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_countTitle", chartConfiguration.get("countTitle"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_chartTitle", chartConfiguration.get("chartTitle"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_showValues", chartConfiguration.get("showValues"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_showTotals", chartConfiguration.get("showTotals"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_preview", chartConfiguration.get("preview"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_colors", chartConfiguration.get("colors"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_thumb", isThumb);  
            
            // Labels are resolved for the request, so they follow its language rather than the
            // chart_locale chosen above.
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_unassignedMsg", SGSMessages.getClientString("WebUI_NoSetValue", origRequest)); 
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_WebUI_Totals", SGSMessages.getClientString("WebUI_Totals", origRequest));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_WebUI_Total", SGSMessages.getClientString("WebUI_Total", origRequest));
            
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_measureMode", chartConfiguration.get("measureMode"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_group", chartConfiguration.get("group"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_series", chartConfiguration.get("series"));
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_count", chartConfiguration.get("count"));
            // These carry 800x800 for PNG and 0x0 for SVG and JPEG.
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_width", chart_width);  
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_height", chart_height);
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "chart_export_type", chart_export_type);
            // Build up the dojo local evaluator which is used to add custom javascript into the scope 
            _rhinoDojoEval.addGlobalPropertyToScope(threadedScope.scope, "dojoLocalEvaluator", new LocalJavaScriptEvaluator(_rhinoDojoEval, origContext, threadedScope.scope));
            
            // pre-configure the needed libaries for the rendering context.
        	    threadedScope.fileLoader.evaluate(origContext, "chart/image/RhinoD3PreLoad.js"); 
        	    // The scripts run in this order and only after every chart_* global is set, so
        	    // each of them can read those values.
        	    threadedScope.fileLoader.evaluate(origContext, "d3.v3.min.js"); 
        	    threadedScope.fileLoader.evaluate(origContext, "chart/chartDefaults.js"); 
        	    threadedScope.fileLoader.evaluate(origContext, "chart/image/RunRender.js"); 
            // The root of the delegate document is read after the render scripts have run; a
            // non-SVG root fails the cast and is reported as RhinoD3Exception.
            SVGElement svgElement = (SVGElement)document.getDelegateDocument().getDocumentElement();
        		
        		document.cleanElementWrappers();
            
            // Thumbnails are forced to 200x100, both as transcoder hints and as attributes on the
            // SVG root.
            if(isThumb)
            {
                int docwidth = 200;
            	int docheight = 100;
            	transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(docwidth));
            	transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, new Float(docheight));
                svgElement.setAttributeNS(null, "width", docwidth + "");//$NON-NLS-1$ //$NON-NLS-2$
                svgElement.setAttributeNS(null, "height", docheight + "");//$NON-NLS-1$ //$NON-NLS-2$
            } 
        		
        	// The transcoder writes into baos through output, so the bytes are read from baos only
        	// after transcode returns.
        	TranscoderInput input = new TranscoderInput(document.getDelegateDocument());
        		
        		transcoder.transcode(input, output);
        		
        		return new TypedImage(baos.toByteArray(), imgformat);

        } 
        catch (Exception e) 
        {
            // The full configuration and the cause go to the log; the thrown exception carries
            // only the message text.
            LOG.error("Chart " + chartConfiguration.toString() + " failed to render as an image due to: " + e.getMessage(), e);
            throw new RhinoD3Exception("Chart " + chartConfiguration.toString() + " failed to render as an image due to: " + e.getMessage());
        }
        finally {
            // Stop the debugger if set up
            if(rhinoDebug != null)
            {
		// A failure to stop the debugger is only logged, so it never replaces the returned image
		// or the exception already being thrown.
		try {
			rhinoDebug.stop();
		} catch (Exception e) {
			LOG.error("ERROR could not stop the debug session due to: "+e.getMessage(),e);
		}
            }
            // Exits the Rhino context that this thread entered for the render.
            Context.exit();
        }
    }
    
    /**
     * openStream supplies script resources for a URL and may return null; getUnprotectedURL maps a
     * URL to the one to use.
     */
    public interface URLLoader
    {
        public InputStream openStream(URL url) throws IOException;
        
        public URL getUnprotectedURL(URL url) throws IOException;
    }
}
