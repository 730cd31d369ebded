/*
 * Declares no members of its own; it is a named subtype of HttpServletRequest.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import javax.servlet.http.HttpServletRequest;

public interface IMetamodelServletRequest extends HttpServletRequest {}
