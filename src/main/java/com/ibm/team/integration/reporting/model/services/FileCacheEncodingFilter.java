/*
 * Ensures request and response character encodings are set from the inherited encoding when
 * absent. For URIs containing any configured substring, it adds two-day caching headers and passes
 * the request straight down the chain instead of through the parent filter.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.services.EncodingFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCacheEncodingFilter extends EncodingFilter {
	/**
	 * 60 * 60 * 48 = 172800 seconds.
	 */
	static final int CACHE_DURATION_IN_SECOND = 60 * 60 * 48; // 2 days
	/**
	 * 172800 * 1000 = 172,800,000 ms.
	 */
	static final long CACHE_DURATION_IN_MS = CACHE_DURATION_IN_SECOND * 1000L; // 2
																				// days

	static final String CACHEABLE_PARAM_NAME = "cacheable-patterns";

	/**
	 * Filled by init from the "cacheable-patterns" parameter, e.g. "/img/;.js" gives ["/img/",
	 * ".js"].
	 */
	private String[] cacheables; // variable pattern, separated by ';'

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding(encoding);
		}

		if (resp.getCharacterEncoding() == null) {
			resp.setCharacterEncoding(encoding);
		}

		if (req instanceof HttpServletRequest) {

			HttpServletRequest httpReq = (HttpServletRequest) req;
			String uri = httpReq.getRequestURI();
			if (isCacheable(uri)) {

				//get current time in milliseconds
				long now = System.currentTimeMillis();
				
				
				HttpServletResponse httpresp = (HttpServletResponse) resp;
				httpresp.addHeader("Cache-Control", "max-age=" + CACHE_DURATION_IN_SECOND);
				httpresp.addHeader("Cache-Control", "must-revalidate");

				//set  Last-Modified header to the current time 
				httpresp.setDateHeader("Last-Modified", now);
				// Expires is now plus 48 hours, matching the max-age value.
				now = now + CACHE_DURATION_IN_MS;
				httpresp.setDateHeader("Expires", now);
				
				// Returning here means the parent filter's doFilter is skipped for cacheable URIs.
				chain.doFilter(req, resp);
				
				return;
			}
		}
		super.doFilter(req, resp, chain);
	}

	public boolean isCacheable(String uri) {

		// Matching is a plain substring test, not a wildcard or regex, so ".js" also matches
		// "/a.json".
		for (int i = 0; i < cacheables.length; i++) {

			if (uri.contains(cacheables[i])) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		super.init(fConfig);
		String patterns = filterConfig.getInitParameter(CACHEABLE_PARAM_NAME);
		cacheables = patterns.split(";");
	}
}
