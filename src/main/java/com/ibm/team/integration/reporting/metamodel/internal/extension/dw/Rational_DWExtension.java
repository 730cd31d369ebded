package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Rational_DWExtension extends AbstractSQLExtension {

	private static String requestEnumTable = "RICALM.VW_RQST_ENUMERATION";

	/** static logger */
	private static Logger logger = Logger
			.getLogger(Rational_DWExtension.class.getName());
	
	/**
	 * List of Attributes for which the UserName is added to internal representation
	 */
	public static List<String> haveUserNameProperty = new ArrayList<String>(3);

	private static Map<String, String> referencesAsEnumerations;
	private static Map<String, String> referencePropToNameProp;
	private static Map<String, String> attributesAsEnumerations;
	private static Map<String, String[]> relationshipsAsEnumerations;
	private static Map<String, List<String>> hiddenPropertiesByType;
	private static Map<String, String> multiValuedStringProperties;
	private static Set<String> customMultiValuedStringTypes;
	public static Set<String> inverseRelationshipProperties;
	public static Set<String> secondaryAsPrimaryExceptions;

	private static Map<String, String> datatypeToExtensionTableMap;
	private static Map<String, String> datatypeToHistoryExtensionTableMap;

	private static final String[][] crossResourceLinkTypes;

	private static Map<String, String[]> complexCustomAttrLinkTypes;
	private static Map<String, String[]> complexCustomHistAttrLinkTypes;
	// renamed properties, keyed by type
	public static Map<String, Map<String, String>> renamedProperties;

	/** properties with alternative keys instead of unique identifiers */
	private static Map<String, String> alternativeKeyProperties;
	private static final String RANK_PROPERTY_NAME = "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ";
	private final String ontologyURI;
	private final String ontologyName;
	/**
	 * Each thread sees its own map, so statuses recorded on one thread are not visible to another.
	 */
	private static ThreadLocal<Map<String, EndpointComputationStatus>> threadLocalEndpointComputationStatusForEndpointUri;

	/**
	 * Ends in '#' so an XSD type name appended to it forms a full datatype URI.
	 */
	private static final String xsdSchema = "http://www.w3.org/2001/XMLSchema#";
	
	public static List<String> requirementMixedCustomProps;


	/**
	 * A wrapper that counts the number of Entries that this iterator returns.
	 *
	 */
	private static class CountingWrapperIterator implements
			Iterator<QueryResultsEntry> {
		private final Iterator<QueryResultsEntry> queryResultIterator;
		private final EndpointComputationStatus endpointComputationStatus;

		/**
		 * The status may be null; the iterator then behaves exactly like the wrapped one.
		 */
		private CountingWrapperIterator(
				Iterator<QueryResultsEntry> queryResultIterator,
				EndpointComputationStatus endpointComputationStatus) {
			this.queryResultIterator = queryResultIterator;
			this.endpointComputationStatus = endpointComputationStatus;
		}

		@Override
		public boolean hasNext() {
			// Pure delegation with no counting, so calling hasNext repeatedly never inflates the
			// total.
			return queryResultIterator.hasNext();
		}

		@Override
		public QueryResultsEntry next() {
			// If the wrapped iterator throws here, the exception propagates before any increment,
			// so a failed call never adds to the count.
			QueryResultsEntry entry = queryResultIterator.next();
			// Only non-null entries are counted, and counting is skipped entirely when no status
			// was supplied; the entry is still returned unchanged either way.
			if (entry != null && endpointComputationStatus != null) {
				// count the entry retrieved from the wrapped iterator
				endpointComputationStatus.incrementTotalNumberOfQueryResults();
			}
			return entry;
		}

	}
}
