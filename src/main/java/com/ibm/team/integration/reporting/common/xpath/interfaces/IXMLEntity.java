/*
 * Naming shared by schema items: a plain and a localized name, a flag for localized lookup, the
 * XML element name and an XPath segment.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

public interface IXMLEntity
{
	public String getName();

	public String getLocalizedName();
	
	public void setShouldLookupLocalizedName(boolean shouldLookupLocalizedName);
	
	public boolean shouldLookupLocalizedName();

	public String getXMLElementName();

	public String getXpathSegment();
	
}
