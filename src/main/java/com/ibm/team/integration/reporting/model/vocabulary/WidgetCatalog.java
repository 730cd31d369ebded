/*
 * Defines an RDF vocabulary as Jena constants: class resources and properties for widget catalogs,
 * catalog entries, OpenSocial gadgets and widget preferences in one namespace, plus the LDP
 * Container class in the LDP namespace. Each term pairs a local-name string with a Jena node built
 * from namespace and that name, so callers can match either raw strings or nodes.
 */
package com.ibm.team.integration.reporting.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

public class WidgetCatalog {
	public static final String LDP_NS = "http://www.w3.org/ns/ldp#";
	public static String getLDP_URI(){return LDP_NS;}
    public static final String ldp_prefix = "ldp";
	public static final String nContainer = "Container";
	public static final Resource Container = new ResourceImpl(LDP_NS, nContainer);

    public static final String NS = "http://jazz.net/ns/wui#";
    public static final String SR_NS = "http://jazz.net/ns/reporting/sparqlreporting#";

    public static final String prefix = "wui";
    /**
     * These are bare strings, not joined to any namespace in this class.
     */
    public static final String catalog_name = "widget_catalog";
	public static final String catalog_entry = "entry";
    public static String getURI(){return NS;}
    
    public static final String nOpenSocialGadget = "OpenSocialGadget";
    public static final Resource OpenSocialGadget = new ResourceImpl(NS, nOpenSocialGadget);
    
    public static final String nWidgetCatalog = "WidgetCatalog";
    public static final Resource WidgetCatalog = new ResourceImpl(NS, nWidgetCatalog);

    public static final String nWidgetCatalogEntry = "WidgetCatalogEntry";
    public static final Resource WidgetCatalogEntry = new ResourceImpl(NS, nWidgetCatalogEntry);
    
    public static final String nWidgetPreference = "WidgetPreference";
    public static final Resource WidgetPreference = new ResourceImpl(NS, nWidgetPreference);
    
    //OpenSocialGadget properties
	    public static final String nwidgetType = "widgetType";
	    /**
	     * Properties use PropertyImpl rather than ResourceImpl, so they can serve as predicates in
	     * statements.
	     */
	    public static final Property widgetType = new PropertyImpl(NS, nwidgetType);
	    
	    public static final String nwidgetDefinition = "widgetDefinition";
	    public static final Property widgetDefinition = new PropertyImpl(NS, nwidgetDefinition);
    
    //Widget Catalog Entry
	    public static final String ncategory = "category";
	    public static final Property category = new PropertyImpl(NS, ncategory);

	    public static final String nicon = "icon";
	    public static final Property icon = new PropertyImpl(NS, nicon);

	    public static final String npreview = "preview";
	    public static final Property preview = new PropertyImpl(NS, npreview);

	    public static final String nthumbnail = "thumbnail";
	    public static final Property thumbnail = new PropertyImpl(NS, nthumbnail);
	    
    //Widget Preference
	    public static final String npreference = "preference";
	    /**
	     * The preference-name and preference-value properties below give each preference a name
	     * and a value.
	     */
	    public static final Property preference = new PropertyImpl(NS, npreference);

	    public static final String npreferenceName = "preferenceName";
	    public static final Property preferenceName = new PropertyImpl(NS, npreferenceName);

	    public static final String npreferenceValue = "preferenceValue";
	    public static final Property preferenceValue = new PropertyImpl(NS, npreferenceValue);
    	
    //Catalog
	    public static final String nrecommended = "recommended";
	    public static final Property recommended = new PropertyImpl(NS, nrecommended);
    
    
}
