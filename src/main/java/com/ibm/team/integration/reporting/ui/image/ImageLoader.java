/*
 * Loads images from absolute URLs and returns them as raw bytes, as decoded BufferedImages, or as
 * ImageInfo records that pair a content type with encoded data. getImageInfo is the main path. It
 * resolves the URL and looks in a shared layered cache under a key built from the URL plus every
 * rendering option. On a miss it keeps SVG text as it is or re-encodes raster images as PNG. For
 * SVG it may then swap white and black paints through replaceDocumentColors and setColorAttribute,
 * and rasterise to PNG when SVG isn't supported, before caching the finished record.
 */
package com.ibm.team.integration.reporting.ui.image;

import com.ibm.team.integration.reporting.common.cache.CacheManager;
import com.ibm.team.integration.reporting.common.cache.ILayeredCache;
import com.ibm.team.integration.reporting.data.utils.StreamUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.svg2svg.SVGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class ImageLoader 
{
	private static final Logger LOG = Logger.getLogger(ConsoleWrapper.class.getName());
	
	public static URL getImageURL(String imageSource)
	{
		String[] paths = imageSource.split("/");
		int pathIndex = 0;
		if(paths[pathIndex].equals(""))
			pathIndex++;

		try {
			return new URL(imageSource);
		} 
		catch (MalformedURLException e) 
		{
			return null;
		}
	}

	/**
	 * Returns the bytes at the URL unconverted, or null when the URL is malformed or opening or
	 * reading fails; try-with-resources closes the stream on both the success and failure paths.
	 */
	public static byte[] loadImageBytes(String imageSource)
	{
		byte[] byteDataArray = null;
		URL imageURL = getImageURL(imageSource);
		if (imageURL == null)
		{
			LOG.error("Failed to load image: " + imageSource);
			return null;
		}
		
		try (InputStream imageStream = imageURL.openStream())
		{
			byteDataArray = getImageBinary(imageStream);
			return byteDataArray;			
		} 
		catch (IOException e) 
		{
			LOG.error("Failed to load image: " + imageSource + " due to: " + e.getMessage(),e);
			return null;
		}		
	}
	
	/**
	 * Decodes from an in-memory copy rather than the URL stream, so a null from either stage (bad
	 * URL, read error, or a format ImageIO can't read) becomes a null image.
	 */
	public static BufferedImage load(String imageSource)
	{	
		byte[] imageBytes = loadImageBytes(imageSource);
		if (imageBytes == null)
			return null;
		return getImageData(new ByteArrayInputStream(imageBytes));
	}
	
	/**
	 * Reads the whole input stream into a byte array. Be careful not to 
	 * load huge image files this way.
	 * @param imageStream
	 * @return the bytes read, or null if reading failed
	 */
	private static byte[] getImageBinary(InputStream imageStream)
	{
		// Copies one byte per read() call until -1 marks the end of the stream; an empty stream
		// gives a zero-length array, not null.
		try 
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int line;
			// read bytes from the input stream, and write them to the output stream

			while ((line = imageStream.read()) != -1) {
				bos.write(line);
			}
			bos.flush();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			LOG.error("Failed to load from input stream due to: " + e.getMessage(),e);
			return null;
		}
	}
	
	/**
	 * ImageIO.read returns null rather than throwing when no installed reader recognises the data,
	 * so callers must handle both a null image and the logged IOException case.
	 */
	public static BufferedImage getImageData(InputStream imageStream)
	{
		try 
		{
			return ImageIO.read(imageStream);
		}
		catch (IOException e)
		{
			LOG.error("Failed to load from input stream due to: " + e.getMessage(),e);
			return null;
		}
	}

	/**
	 * Goes through getImageInfo with default options, so an SVG source is rasterised to PNG at its
	 * own size and the record comes from, or is added to, the image cache; a bad URL or load
	 * failure throws RhinoD3Exception instead of returning null.
	 */
	public static BufferedImage getImageData(String imageSource)
	{
		BufferedImage imageDataArray = null;			
		ImageInfo imageInfo = getImageInfo(imageSource);
		imageDataArray = getImageData(new ByteArrayInputStream(imageInfo.imageData));
		
		if (imageDataArray != null)
			return imageDataArray;
		return null;
	}
	
	/**
	 * Static cache shared by all callers, mapping the option-laden key built in getImageInfo to
	 * finished ImageInfo records.
	 */
	private static ILayeredCache imageInfoMap = CacheManager.getManager().getCache("ImageInfoCache");
	
	/**
	 * Result record of getImageInfo: contentType ends up as either "image/svg+xml" or "image/png",
	 * and imageData holds the bytes encoded in that format.
	 */
	public static class ImageInfo
	{
		public String jsonInfo;
		public byte[] imageData;
		public String contentType;
	}
	
	/**
	 * Defaults: -1 sizes add no size hints, empty colours skip recolouring, and supportsSVG false
	 * means an SVG always comes back as PNG.
	 */
	static ImageInfo getImageInfo(String rawSource)
	{		
		return getImageInfo(rawSource, -1, -1, true, "", "", false);
	}
		
	
	//Cut up a svg information
	public static final String SEMICOLON = ";";
	public static final String COLON = ":";
	
	/**
	 * Throws RhinoD3Exception for a malformed URL, a read or decode failure, or a failed
	 * SVG-to-PNG conversion; a failed recolouring is only logged and the SVG is kept with its
	 * original colours.
	 */
	public static ImageInfo getImageInfo(String rawSource, int width, int height, boolean maintainAspectRatio, String fillColor, String lineColor, boolean supportsSVG)
	{
				URL imageURL = getImageURL(rawSource);
				if (imageURL == null)
					throw new RhinoD3Exception("Failed to load image: " + rawSource);
				
				String imageSource = imageURL.toString();
				
				String cacheKey = imageSource + width + height + fillColor + lineColor + maintainAspectRatio + supportsSVG;
				
				ImageInfo imageInfo = (ImageInfo) imageInfoMap.get(cacheKey);			
				if (imageInfo == null)
				{
					imageInfo = new ImageInfo();
					
					try
					{
						// SVG is recognised only by the URL text ending in "svg"; anything else
						// must be a format ImageIO can decode, and it is re-encoded to PNG
						// whatever its source format.
						if (imageSource.endsWith("svg") )
						{
							imageInfo.contentType = "image/svg+xml";
							String svgString = StreamUtil.INSTANCE.toString(imageURL.openStream());
							// getBytes encodes the text with the JVM's default charset.
							imageInfo.imageData = svgString.getBytes();						
						}
						else
						{
							BufferedImage imageData;
							try (InputStream imageStream = imageURL.openStream())
							{
								imageData = getImageData(imageStream);
							}
							// ImageIO signals an unknown format with null, so it is turned into an
							// IOException to reach the shared error handling below.
							if (imageData == null)
								throw new IOException("unsupported or unreadable image format");
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							ImageIO.write( imageData, "png", outputStream );
							imageInfo.contentType = "image/png";
							imageInfo.imageData = outputStream.toByteArray();
						}
					} 
					catch (IOException e) 
					{
						String errorMsg = "Failed to load image: " + imageSource  + " due to: " + e.getMessage();
						LOG.error(errorMsg,e);
						throw new RhinoD3Exception(errorMsg);
					}

					if (imageInfo.contentType.contains("image/svg+xml"))
					{
						Color fill = null;
						// Colours must be "#RRGGBB": each pair is parsed as hex, so "#FF8000"
						// gives red 255, green 128, blue 0; a shorter string throws
						// StringIndexOutOfBoundsException.
						if ( (fillColor != null) && (!fillColor.isEmpty()) )
						{
							fill = new Color(Integer.parseInt(fillColor.substring(1, 3), 16), 
									Integer.parseInt(fillColor.substring(3, 5), 16), 
									Integer.parseInt(fillColor.substring(5, 7), 16) );
						}
						
						Color line = null;
						if ( (lineColor != null) && (!lineColor.isEmpty()) )
						{
							line = new Color(Integer.parseInt(lineColor.substring(1, 3), 16), 
									Integer.parseInt(lineColor.substring(3, 5), 16), 
									Integer.parseInt(lineColor.substring(5, 7), 16) );
						}
						
						try
						{
							// Recolouring runs only when both colours are present; if either is
							// empty the SVG bytes are left as loaded.
							if (fill != null && line != null)
							{
								String parser = XMLResourceDescriptor.getXMLParserClassName();
								SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
								
								//figure out how to get baseURI from somewhere - check factory setup
								 SVGOMDocument doc = (SVGOMDocument) factory.createDocument(imageSource, new ByteArrayInputStream(imageInfo.imageData) );
								 
								 // Edits the parsed DOM in place: white fills and stop-colours
								 // take the fill colour, and black strokes, fills and stop-colours
								 // take the line colour.
								 replaceDocumentColors(doc, fill, line);
								 
								 //Create a transcoder to convert svg to svg.  Creating new byte array
								 SVGTranscoder transcoder = new SVGTranscoder();
								  
								 //Set up the transcoder input and output.
								 TranscoderInput  input  = new TranscoderInput(doc);
								 ByteArrayOutputStream  baos  = new ByteArrayOutputStream();
								 // SVGTranscoder writes the edited DOM back out as UTF-8 SVG text,
								 // which then replaces imageData; if any exception below is
								 // caught, imageData keeps the original SVG bytes.
								 TranscoderOutput output = new TranscoderOutput( new OutputStreamWriter(baos, "UTF-8") );
								  
								  //Perform the transcoding.
								  transcoder.transcode(input, output);
								  imageInfo.imageData= baos.toByteArray();
							}
						} 
						catch (TranscoderException e) 
						{
							 LOG.info("Unable to convert SVG Colors: " + imageSource );
						} 
						catch (UnsupportedEncodingException e) 
						{
							LOG.info("Unable to convert SVG Colors: " + imageSource );
						} 
						catch (IOException e) 
						{
							LOG.info("Unable to convert SVG Colors: " + imageSource );
						}
						
						//If the browser does not support svg, convert it to a png
						if (supportsSVG == false)
						{
							// Positive width or height becomes a PNG size hint; with non-positive
							// values no hint is added and the SVG's own size applies.
							ImageTranscoder transcoder = new PNGTranscoder();
							
							if (width > 0)
								transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(width));
							if (height > 0)
								transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(height));
							
							TranscoderInput input = null;
							InputStream inputStream = new ByteArrayInputStream(imageInfo.imageData);
							input = new TranscoderInput(inputStream);
	
							ByteArrayOutputStream ostream = new ByteArrayOutputStream();
							TranscoderOutput output = new TranscoderOutput(ostream);
							try 
							{
								transcoder.transcode(input, output);
							} 
							catch (TranscoderException e) 
							{
								// Throws before imageInfoMap.set, so nothing is cached and the
								// next call with the same options tries the conversion again.
								throw new RhinoD3Exception("Unable to convert SVG to PNG: " + imageSource);
							}
							
							imageInfo.contentType = "image/png";
							imageInfo.imageData= ostream.toByteArray();
						}
					}
					// Only fully built records reach the cache, because every hard failure above
					// throws first.
					imageInfoMap.set(cacheKey, imageInfo);
				}
							
				return imageInfo;
	}
	
	/**
	 * Walks every node under the root in document order and rewrites paint only on elements; a
	 * null colour skips its half, so passing only an outline colour changes black paints alone.
	 */
	public static void replaceDocumentColors(SVGOMDocument svgDoc, Color fillColor, Color outlineColor)
	{
		SVGSVGElement svgRoot = svgDoc.getRootElement();
        
		NodeIterator ni = svgDoc.createNodeIterator(svgRoot, NodeFilter.SHOW_ALL, null, true);

		Node node = ni.nextNode();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	       	  Element element = (Element)node;
	       	  
	       	  //Convert the different types of shape coloring
	       	  if (fillColor != null)
	       	  {
	       		  setColorAttribute(svgDoc,element,"fill",false,fillColor); 
	       		  setColorAttribute(svgDoc,element,"stop-color",false,fillColor); 
	       	  }
	       	  if (outlineColor != null)
	       	  {
	       		  setColorAttribute(svgDoc,element,"stroke",true, outlineColor); 
              
	       		  setColorAttribute(svgDoc,element,"stop-color",true, outlineColor);
	       		  setColorAttribute(svgDoc,element,"fill",true, outlineColor);
	       	  }

       	  }
       	  node = ni.nextNode();
        }

	}
	
	/**
	 * Spaces are stripped before comparing, so "rgb( 0, 0, 0 )" matches; the name and rgb forms
	 * ignore case, and "#000000" has no letters for case to affect.
	 */
	private static boolean isBlack (String color)
	{
		String cleanColorStr  = cleanFromSpaces(color) ;
		
		//Beginning of tests - try to ignore spaces, case and alternative formats
		if( cleanColorStr.equals("#000000") ||
			cleanColorStr.equalsIgnoreCase("BLACK") ||
			cleanColorStr.equalsIgnoreCase("rgb(0,0,0)"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same rules as isBlack, but the hex form also ignores case, so "#ffffff" counts as white.
	 */
	private static boolean isWhite (String color)
	{
		String cleanColorStr  = cleanFromSpaces(color) ;
		//Beginning of tests - try to ignore spaces, case and alternative formats
		if( cleanColorStr.equalsIgnoreCase("#FFFFFF") ||
			cleanColorStr.equalsIgnoreCase("WHITE") ||
			cleanColorStr.equalsIgnoreCase("rgb(255,255,255)"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes only the space character: " #FF FFFF" becomes "#FFFFFF", but tabs and newlines stay
	 * in place and prevent a match.
	 */
	private static String cleanFromSpaces (String s)
	{
		char[] chars = new char[s.length()];
		
		int index = 0; 
		 
		for (int i = 0; i < s.length(); i++) { 
		   if (s.charAt(i) != ' ') { 
		      chars[index++] = s.charAt(i); 
		   } 
		} 

		String cleanS = new String(chars, 0, index);
		
		return cleanS;
	}

	//Set the color attribute in a given node with keyword , black or white to replace its color with a given color
	protected static void setColorAttribute(SVGOMDocument svgDoc, Element element,String attributeName, boolean black, Color color)
	{
		// A direct attribute takes priority: the style attribute is examined only when the element
		// has no attribute of that name. In the attribute branch only "stroke" and "fill" are
		// replaced, while the style branch also replaces "stop-color"; black true replaces black
		// values and false replaces white ones.
		SVGPaintDescriptor svgPD = SVGColor.toSVG(color, SVGGeneratorContext.createDefault(svgDoc));
		
		if (element.hasAttribute(attributeName)) 
		 {
    	   String value = element.getAttribute(attributeName);
    	   //Currently limited to equal black or white
    	   if( (attributeName.equals("stroke") || attributeName.equals("fill") ) &&
    		   
    		   ( (black && isBlack(value)) ||
    		   ( !black && isWhite(value) ))	 )
    	   {
    		   element.setAttribute(attributeName,svgPD.getPaintValue());
    	   }
       	 } 		
		else if(element.hasAttribute("style")) 
		{ 
			//style="fill:#000000;fill-opacity:1;stroke:#000000;stroke-opacity:1;stroke-width:1;stroke-miterlimit:4;stroke-dasharray:none" 
   			String style = element.getAttribute("style"); 
   			String preColor = ""; 
   			   	   			
   			// Finds the first "name:" in the style; preColor keeps everything before it, including
   			// the preceding declaration's semicolon.
   			int nStart = style.indexOf(attributeName + COLON); 		          	   			
   			if ( nStart != -1)
   			{ 
   				if (nStart > 0)
   				{
   					preColor = style.substring(0, nStart ); 
   				}

   				String postColor = ""; 
   				// Color terminates at either a semi colon or the end of the document  				
   				int nEnd = style.indexOf(SEMICOLON, nStart); 
   				if (nEnd == -1) 
   				{ 
   					nEnd = style.length(); 
   				}  
   				
   				// Worked example: style "fill:#FFFFFF;stroke:#000000" with "fill" gives nStart 0,
   				// nEnd 12, postColor "stroke:#000000"; when the semicolon is the final character
   				// or absent, postColor stays empty.
   				if (nEnd < (style.length() - 1))
   				{
   					postColor = style.substring(nEnd + 1, style.length()); 
   				}
   			         			   				
   				// Skips the name and its colon, so in the example currentColor is "#FFFFFF".
   				String currentColor = style.substring(nStart + attributeName.length() + 1, nEnd);
   				
   				//Currently limited to equal black or white   				
   				if( ( (black && isBlack(currentColor)) ||
   					  ( !black && isWhite(currentColor)) )&&
   				    (!currentColor.equals("none"))  )
	    		{
					// The style is rebuilt as preColor, a space, name:paint, then ";" and the
					// rest, so the example gives " fill:<paint>;stroke:#000000"; the other
					// declarations keep their text and order.
					StringBuffer styleBuffer = new StringBuffer(style.length() + 5);
					styleBuffer.append( preColor );
	    			styleBuffer.append( " " );
	    			styleBuffer.append( attributeName ); 
	    			styleBuffer.append( COLON ); 
	    			styleBuffer.append( svgPD.getPaintValue() ); 
	    			if (!postColor.equals(""))
	    			{
	    				styleBuffer.append(SEMICOLON);
	    				styleBuffer.append(postColor);
	    			}
					String styleNew = styleBuffer.toString();
					
			        element.setAttribute("style",styleNew); 
	    		}
   			}
		}
	}
}
