/*
 * Gives a real HttpServletResponse the IMetamodelServletResponse type through
 * HttpServletResponseWrapper, adding no method of its own.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.metamodel.IMetamodelServletResponse;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The servlet response handed to metamodel processing: it passes everything on to the response it
 * wraps.
 */
public class MetamodelServletResponse extends HttpServletResponseWrapper implements IMetamodelServletResponse {

	public MetamodelServletResponse(HttpServletResponse response) {
		// The wrapper base rejects a null response with IllegalArgumentException.
		super(response);
	}
}
