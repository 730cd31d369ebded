package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class EncodingFilter implements Filter {
	
	protected String encoding;
	protected FilterConfig filterConfig;
	
	@Override
	public void destroy() {
	}
	
	/*
			cache policy so static files may be cached but dynamic ones are not
	*/
	private static String JAVASCRIPT_FILE = ".js";
	private static String CSS_FILE = ".css";
	private static String GRAPHIC_CONTENT = "/graphics/";
	private static String FONTS = "/fonts/";
	
	/**
	 * getRequestURI excludes the query string, so "app.js?v=2" still ends with ".js". Paths
	 * containing "/graphics/" or "/fonts/" count whatever their extension.
	 */
	private boolean isStaticContent(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			final HttpServletRequest hreq = (HttpServletRequest) req;
			final String uri = hreq.getRequestURI();
			if (uri.endsWith(EncodingFilter.JAVASCRIPT_FILE) || uri.endsWith(EncodingFilter.CSS_FILE)) {
				return true;
			}
			if (uri.contains(EncodingFilter.GRAPHIC_CONTENT) || uri.contains(EncodingFilter.FONTS)) {
				return true;
			}
		} 
		return false;
	}
	
	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
			throws IOException, ServletException {
		/*
		use the configured encoding where the request or a response writer has none
		*/
		if (req.getCharacterEncoding() == null) {
			// Set before the chain, so it is in place before any parameter is read. An encoding
			// already supplied by the client is kept.
			req.setCharacterEncoding(encoding);
		}
		ServletResponse out = resp;
		if (encoding != null && resp instanceof HttpServletResponse) {
			// The container reports a default response encoding, never null. The configured one is
			// set when a writer is taken with no charset given, so binary answers get no charset.
			out = new HttpServletResponseWrapper((HttpServletResponse) resp) {
				@Override
				public PrintWriter getWriter() throws IOException {
					String type = getContentType();
					if (type == null || !type.toLowerCase(Locale.ENGLISH).contains("charset=")) { //$NON-NLS-1$
						setCharacterEncoding(encoding);
					}
					return super.getWriter();
				}
			};
		}
		if (resp instanceof HttpServletResponse) {
			final HttpServletResponse httpResp = (HttpServletResponse) resp;
			/*
			static content may be cached privately for up to one day
			*/
			if (isStaticContent(req)) {
				// max-age 86400 is 24 * 60 * 60 seconds, one day. must-revalidate forces a check
				// once that time has passed.
				httpResp.setHeader("Cache-Control", "private, must-revalidate, max-age=86400");
	
			} else {
			/*
			dynamic content must not be cached
			*/
				httpResp.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate");
				httpResp.setHeader("Pragma", "no-cache");
			}
		}
		
		/* optionally override the request locale from the configuration */
		ServletRequest next = req;
		final String overrideLocale = AppConfiguration.getInstance().getOverriddenLocale();
		if (overrideLocale != null) {
			// Built only when an override is configured, and it casts the request to
			// HttpServletRequest. It answers Accept-Language, getLocale and getLocales with the
			// single override tag. Other headers pass through.
			next = new HttpServletRequestWrapper((HttpServletRequest)req) {
				@Override
				public String getHeader(final String name) {
					// The name is compared with exact case, so a spelling such as
					// "accept-language" reaches the real header.
					if (name.equals("Accept-Language")) { //$NON-NLS-1$
						return overrideLocale;
					}
					return super.getHeader(name);
				}
				@Override
				public Locale getLocale() {
					return overrideLocale == null ? super.getLocale() : Locale.forLanguageTag(overrideLocale);
				}
				@SuppressWarnings("unchecked")
				@Override
				public Enumeration<Locale> getLocales() {
					if (overrideLocale == null) {
						return super.getLocales();
					}
					final Vector<Locale> locales = new Vector<Locale>();
					locales.add(Locale.forLanguageTag(overrideLocale));
					return locales.elements();
				}
			};
		}
		chain.doFilter(next, out);
	}

	@Override
	public void init(final FilterConfig fConfig) throws ServletException {
		filterConfig = fConfig;
		// The encoding comes from the "encoding" init parameter.
		encoding = filterConfig.getInitParameter("encoding");
	}
	
}
