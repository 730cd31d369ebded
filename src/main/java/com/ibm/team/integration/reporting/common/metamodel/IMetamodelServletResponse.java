/*
 * Declares no members of its own; it is a named subtype of HttpServletResponse.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import javax.servlet.http.HttpServletResponse;

public interface IMetamodelServletResponse extends HttpServletResponse {}
