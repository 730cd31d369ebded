/*
 * Describes a named UI group that can be hidden, lists metamodel URIs, and returns its types
 * sorted for a locale from given metamodels.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface IUIGroup {
	String getName();
	void setName(String name);
	String getDisplayName(Locale locale);
	boolean isHidden();
	void setHidden(boolean isHidden);
	List<String> getMetaModelURIs();
	void setMetaModelURIs(List<String> metaModelURIs);
	void addMetaModelURI(String metaModelURI);
	List<IMetaType> getSortedTypes(Map<String, IMetaModel> metamodels, Locale locale);
}
