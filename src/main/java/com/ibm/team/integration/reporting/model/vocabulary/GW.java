/*
 * Declares the store's own vocabulary as constants built from NS plus a local name, so each URI is
 * NS followed by that name; for example, Query is NS + "Query". Other terms are built from
 * getURI() plus their name.
 */
package com.ibm.team.integration.reporting.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

/**
 * RDF vocabulary of the report builder's own store (prefix "gw"): the types of the stored
 * resources and the properties that link them. Other terms are built as getURI() + local name.
 */
public class GW {
	/**
	 * Every constant below is built from this string, so changing it changes the URI of every type
	 * and property here.
	 */
	public static final String NS = "http://jazz.net/ns/reporting/gateway#";
	public static final String prefix = "gw";
	public static String getURI(){return NS;}

	// types
	public static final Resource Query = new ResourceImpl(NS, "Query");
	/**
	 * Each type is paired with a type whose local name adds "List".
	 */
	public static final Resource QueryList = new ResourceImpl(NS, "QueryList");
	public static final Resource Endpoint = new ResourceImpl(NS, "Endpoint");
	public static final Resource EndpointList = new ResourceImpl(NS, "EndpointList");
	public static final Resource Schedule = new ResourceImpl(NS, "Schedule");
	public static final Resource ScheduleList = new ResourceImpl(NS, "ScheduleList");
	public static final Resource ExportData = new ResourceImpl(NS, "ExportData");
	public static final Resource ExportDataList = new ResourceImpl(NS, "ExportDataList");
	public static final Resource ExportResult = new ResourceImpl(NS, "ExportResult");
	public static final Resource ExportResultList = new ResourceImpl(NS, "ExportResultList");
	public static final Resource Folder = new ResourceImpl(NS, "Folder");
	public static final Resource FolderList = new ResourceImpl(NS, "FolderList");

	// data types of report columns
	public static final Resource dayOfWeek = new ResourceImpl(NS, "dayOfWeek");
	public static final Resource monthOfYear = new ResourceImpl(NS, "monthOfYear");
	public static final Resource quarterOfYear = new ResourceImpl(NS, "quarterOfYear");

	// properties
	public static final Property queriesEndpoint = new PropertyImpl(NS, "queriesEndpoint");
	public static final Property queryBuilderOutput = new PropertyImpl(NS, "queryBuilderOutput");
	/**
	 * The field name differs from its local name: archivedProperty has the URI NS + "archived".
	 */
	public static final Property archivedProperty = new PropertyImpl(NS, "archived");
	/**
	 * These two fields start with a capital while their local names start in lowercase; for
	 * example, ScheduleExportData is NS + "scheduleExportData". A URI built by hand must use the
	 * local name.
	 */
	public static final Property ScheduleExportData = new PropertyImpl(NS, "scheduleExportData");
	public static final Property ExportResultSchedule = new PropertyImpl(NS, "exportResultSchedule");
}
