/*
 * Describes the values read from the about-services XML document as getters, each annotated with
 * an XPath location under the oslc:Publisher element. AboutServicesUtil passes this interface and
 * the response body to BindingFactory to obtain an instance.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

/**
 * Every prefix used in the XPath paths below must be bound here to its namespace URI.
 */
@Namespaces({
    @Namespace(prefix="jd",   uri="http://jazz.net/xmlns/prod/jazz/discovery/1.0/"),
    @Namespace(prefix="jfs",  uri="http://jazz.net/xmlns/prod/jazz/jfs/1.0/"), 
    @Namespace(prefix="dcterms",   uri="http://purl.org/dc/terms/"), 
    @Namespace(prefix="oslc",   uri="http://open-services.net/ns/core#"), 
    @Namespace(prefix="rdf",   uri="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
})
public interface Publisher {
    // The title, description and identifier use the Dublin Core terms namespace, while the other
    // text values sit in the jfs namespace.
    @XPathLocation(path="oslc:Publisher/dcterms:title")
    public String getTitle();

    @XPathLocation(path="oslc:Publisher/jfs:shortTitle")
    public String getShortTitle();
    
    @XPathLocation(path="oslc:Publisher/dcterms:description")
    public String getDescription();
    
    @XPathLocation(path="oslc:Publisher/dcterms:identifier")
    public String getIdentifier();
    
    @XPathLocation(path="oslc:Publisher/jfs:version")
    public String getVersion();
    
    // Selects the rdf:resource attribute of oslc:icon, not the element's text.
    @XPathLocation(path="oslc:Publisher/oslc:icon/@rdf:resource")
    public String getIcon();

    /**
     * @return The instance name of the service.
     */
    @XPathLocation(path="oslc:Publisher/jfs:instanceName")    
    public String getInstanceName();

    /**
     * @return The non-localized version of the service title
     */
    @XPathLocation(path="oslc:Publisher/jfs:nonLocalizedTitle")
    public String getNonLocalizedTitle();
    
    /**
     * @return The product name
     */
    @XPathLocation(path="oslc:Publisher/jfs:productName")
    public String getProductName();

    /**
     * @return The product short name
     */
    @XPathLocation(path="oslc:Publisher/jfs:productShortName")
    public String getProductShortName();
    
    /**
     * @return The product abbreviation
     */
    @XPathLocation(path="oslc:Publisher/jfs:productAbbreviation")
    public String getProductAbbreviation();
}
