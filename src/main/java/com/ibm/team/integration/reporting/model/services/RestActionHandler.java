/*
 * Base class for REST handlers. Each do*Service method returns false by default, meaning
 * unhandled, until a subclass overrides it. Helpers turn the Accept header (read format) and the
 * Content-Type header (write format) into RDF format names. Media-type parameters after ';' are
 * dropped, application/ld+json maps to "RDF/JSON-LD", and any other type goes to HttpUtil.
 * isRestRequest and isSafeToSkipCheckModifiable build on these format helpers.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.stores.HttpActionHandler;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RestActionHandler extends HttpActionHandler {

	public RestActionHandler(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
		super(servletContext, request, response);
	}

	public boolean doGetService() throws ServletException, IOException {
		return false;
	}
	public boolean doPostService() throws ServletException, IOException {
		return false;
	}
	public boolean doPutService() throws ServletException, IOException {
		return false;
	}
	public boolean doDeleteService() throws ServletException, IOException {
		return false;
	}

	protected String getReadFormat() {
		return getReadFormat(this.getRequest());
	}

	protected String getWriteFormat() {
		return getWriteFormat(this.getRequest());
	}

	/**
	 * For example, "application/ld+json;charset=UTF-8" becomes "application/ld+json" and then
	 * "RDF/JSON-LD".
	 */
	private static String getReadFormat(final HttpServletRequest request) {
		if (request == null) {return null;}
		String type = request.getHeader("Accept");
		type = getRDFDataFormat(type);
		if ("application/ld+json".equals(type)) {
			return "RDF/JSON-LD";
		}
		return HttpUtil.getRDFDataFormat(type);
	}

	private static String getRDFDataFormat(String type) {
		if (type == null) {return null;}
		// Without a ';' the whole value is returned. Whitespace is not trimmed, so
		// "application/ld+json ;q=1" keeps a trailing space and does not match the JSON-LD check.
		return type.split(";")[0];
	}

	private static String getWriteFormat(final HttpServletRequest request) {
		if (request == null) {return null;}
		String type = request.getContentType();
		type = getRDFDataFormat(type);
		if ("application/ld+json".equals(type)) {
			return "RDF/JSON-LD";
		}
		return HttpUtil.getRDFDataFormat(type);
	}

	/**
	 * True only for a request that carries an RDF Accept or Content-Type header and has
	 * action=validate, compared case-insensitively.
	 */
	public static boolean isSafeToSkipCheckModifiable(final HttpServletRequest request) {
		if (!isRestRequest(request)) {
			return false;
		}
		Map<String, String[]> parameters = request.getParameterMap();
		String action = FileUtils.getParaValue(parameters, "action");
		if (action != null && action.equalsIgnoreCase("validate")) {
			return true;
		}
		return false;
	}

	public static boolean isRestRequest(final HttpServletRequest request) {
		// A request counts as REST when either its Accept header or its Content-Type header yields
		// a format.
		if (getReadFormat(request) == null && getWriteFormat(request) == null) {
			return false;
		}
		return true;
	}

}
