/*
 * Reads paging and version information from HTTP response headers with the Apache HttpCore header
 * parser. getNextPageUrlFromResponse returns the target of a Link entry whose rel is next.
 * getEtagFromResponse prefers the etag parameter of a rel canonical link and otherwise falls back
 * to the ETag header. The exception is a response that a rel type link marks as an LDP Page: there
 * null is returned without the fallback. Both methods are static and keep no state.
 */
package com.ibm.team.integration.lqe.lib.trsparser.util;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;

public class TrsParserUtil
{
    // Pattern to match nextPage link.
    private static final Pattern LINK_PATTERN = Pattern.compile("^\\s*<([^>]+)>\\s*;.*$");
    private static final String REL = "rel";
    private static final String NEXT = "next";
    private static final String LINK = "Link";
    private static final String CANONICAL = "canonical";
    private static final String ETAG = "etag";
    private static final String TYPE = "type";
    /**
     * The angle brackets are kept because this is compared with the raw element name, which the
     * parser returns with its brackets.
     */
    private static final String LDP_PAGE = "<http://www.w3.org/ns/ldp#Page>";

    private static final Log _logger = LogFactory.getLog(TrsParserUtil.class); 

	public static String getNextPageUrlFromResponse(final HttpResponse response)
    {
    	String nextPage = null;
    	
    	if (response.containsHeader(LINK))
    	{
    		final Header [] headers = response.getHeaders(LINK);
    		for (final Header h : headers)
    		{
    			// Single-quoted rel values are rewritten to double quotes so that the parsed
    			// parameter value compares equal to next. Only the exact text rel='next' is
    			// rewritten.
    			String correctedLinkHeaderValue = h.getValue().replaceAll("rel='next'", "rel=\"next\"");
    			_logger.trace(MessageFormat.format("Parsing link header {0}", correctedLinkHeaderValue));
    			// Each comma-separated link becomes one element, and its semicolon-separated parts
    			// become that element's parameters.
    			final HeaderElement [] elements = BasicHeaderValueParser.parseElements(correctedLinkHeaderValue, BasicHeaderValueParser.INSTANCE);
    			for (final HeaderElement element : elements)
    			{
    				// The element's text form must begin with a bracketed URI followed by a
    				// semicolon, and group 1 is the URI without brackets. For example, <page2>;
    				// rel=next yields page2.
    				final Matcher m = LINK_PATTERN.matcher(element.toString());
    				if (m.matches() && m.groupCount() == 1)
    				{
    					// Now the header element is a link.
    					String link = m.group(1);
    					
    					// Check the link is next page or not.
    					NameValuePair rel = element.getParameterByName(REL);
    					// If several next links appear, the last one wins because each match
    					// overwrites nextPage.
    					if (rel != null && rel.getValue().equals(NEXT))
    					{
    						nextPage = link;
    					}
    				}
    			}
    		}
    	}
    	// The result is null when there is no Link header or when no element is a next link.
    	return nextPage;
    }
    
    public static String getEtagFromResponse(final HttpResponse response)
    {
    	String etag = null;
    	if (response.containsHeader(LINK))
    	{
    		boolean isLdpPage = false;
    		for (final Header h : response.getHeaders(LINK))
    		{
                // Both the canonical and the type rel values are normalised the same way as in
                // getNextPageUrlFromResponse.
                final String correctedLinkHeaderValue = h.getValue()
                        .replaceAll("rel='canonical'", "rel=\"canonical\"")
                        .replaceAll("rel='type'", "rel=\"type\"");
                for (final HeaderElement element : BasicHeaderValueParser
                        .parseElements(correctedLinkHeaderValue,
                                BasicHeaderValueParser.INSTANCE))
    			{
    				// You can get the link itself via element.getName()
    				String name = element.getName();
    				NameValuePair rel = element.getParameterByName(REL);
    				if (rel != null)
    				{
    					// Now the header element is a link.
    					if (rel.getValue().equals(CANONICAL))
    					{
    						NameValuePair etagNvp = element.getParameterByName(ETAG);
    						if (etagNvp != null)
    						{
    							// A later canonical link that carries an etag replaces an earlier
    							// one.
    							etag = etagNvp.getValue();
    						}
    					}
    					//needs to have the type tag with <http://www.w3.org/ns/ldp#Page>
    					if (rel.getValue().equals(TYPE))
    					{
    						if (name.equals(LDP_PAGE))
    						{
    							isLdpPage = true;
    						}
    					}
    				}
    			}
    		}
    		// When the response is an LDP Page, the Link etag is returned even if it is null, and
    		// the ETag header is not consulted.
    		if (isLdpPage)
    		{
    			return etag;
    		}
    	}
    	
    	// fall back to the generic ETag header
    	if (etag ==null)
    	{
    		// This is reached when there is no Link header, or when no canonical etag was found on
    		// a response that is not an LDP Page.
    		if (response.containsHeader("ETag"))
    		{
    			// Only the first ETag header is used, and its raw value is returned, including any
    			// quotes.
    			etag = response.getFirstHeader("ETag").getValue().toString();
    		}
    	}
    	return etag;
    }
}
