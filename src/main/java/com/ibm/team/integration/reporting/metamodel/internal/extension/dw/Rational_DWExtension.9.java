package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.beans.QueryError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adds handling for custom and enumeration properties.
 * 
 */
public class Rational_DWExtension extends AbstractSQLExtension {

	private static Logger logger = Logger.getLogger(Rational_DWExtension.class
			.getName());

	/**
	 * Must be assigned before handleRMCustomProperties runs. Entries are expected in uppercase
	 * with underscores for spaces.
	 */
	public static List<String> requirementMixedCustomProps;

	/**
	 * Will process the Custom RM requirement attributes and create their
	 * counterparts in the RM meta model
	 */
	private void handleRMCustomProperties(DwMetaModel dwMetaModel,
			BaseRestService service) {

		Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>();
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		StringBuilder sql = new StringBuilder();

		// Get the Attribute Definition list
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
			sql.append("SELECT DISTINCT T.NAME AS name, T.PROJECT_ID AS project_id\n") //$NON-NLS-1$
					.append("FROM RICALM.VW_RQRMENT_ATTRDEF T\n") //$NON-NLS-1$
					.append("WHERE T.IS_ENUMERATION = 1\n") //$NON-NLS-1$
					.append("ORDER BY name, project_id"); //$NON-NLS-1$
		} else {
			sql.append("SELECT DISTINCT T.NAME AS name, T.PROJECT_ID AS project_id\n") //$NON-NLS-1$
					.append("FROM RICALM.VW_RQRMENT_ATTRDEF T\n") //$NON-NLS-1$
					.append("WHERE T.IS_ENUMERATION = 1 AND T.ISSOFTDELETED = 0\n") //$NON-NLS-1$
					.append("ORDER BY name, project_id"); //$NON-NLS-1$
		}

		try {

			Iterator<QueryResultsEntry> results = runQuery(
					"handleRMCustomProperties.1", service, //$NON-NLS-1$
					sql.toString(), dwMetaModel.getMetamodelType()
							.getDataSource(), QueryRunner.CachingType.DiskCaching,
					null, true).getIterator();

			while (results.hasNext()) {
				QueryResultsEntry oneResult = results.next();
				String propertyId = oneResult.get("name"); //$NON-NLS-1$
				// Grouping relies on the ORDER BY name, project_id above, which keeps rows for one
				// name together. If they were not adjacent, a repeated name would get a fresh list
				// and put() would replace the earlier one, losing projects.
				if (!propertyId.equals(currentPropertyId)) {
					currentPropertyId = propertyId;
					currentProjectList = new ArrayList<String>();
					propertiesWithProjectList.put(currentPropertyId,
							currentProjectList);
				}
				currentProjectList.add(oneResult.get("project_id")); //$NON-NLS-1$
			}

			DwMetaType baseDwMetaType = (DwMetaType) dwMetaModel
					.getTypeByName("RIDW.VW_REQUIREMENT"); //$NON-NLS-1$
			DwMetaModel rmUtilMetaModel = (DwMetaModel) MetaModelManager
					.getInstance().getMetaModel(
							dwMetaModel.getMetamodelType().getDataSource(),
							"UTILITIES_RM/"); //$NON-NLS-1$
			DwMetaType enumDwMetaType = (DwMetaType) rmUtilMetaModel
					.getTypeByName("RICALM.VW_RQRMENT_ENUMERATION"); //$NON-NLS-1$

			List<IMetaProperty> list = new ArrayList<IMetaProperty>();

			for (String propId : propertiesWithProjectList.keySet()) {

				/*
				 * Hide the existing requirement property that duplicates this
				 * custom property
				 */
				if (requirementMixedCustomProps.contains(propId
						.toUpperCase(Locale.ENGLISH).replace(" ", "_"))) { //$NON-NLS-1$ //$NON-NLS-2$
					String duplicatePropUri = baseDwMetaType.getMetaModel()
							.getURI()
							+ "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
							+ propId.toUpperCase(Locale.ENGLISH).replace(" ",
									"_"); //$NON-NLS-1$ //$NON-NLS-2$
					IMetaProperty duplicateProp = baseDwMetaType.getProperty(
							duplicatePropUri, null);
					if (duplicateProp != null) {
						baseDwMetaType.hideProperty(duplicatePropUri);
					}
				}

				String propertyUri = "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
						+ "ext_" + cleanupPropId(propId, true); //$NON-NLS-1$

				DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType,
						baseDwMetaType.getOwner().getURI() + propertyUri,
						propertyUri, propId);
				dwProperty.addDisplayName(null, propId);
				dwProperty.addProjects(propertiesWithProjectList.get(propId));
				dwProperty.setReferencedType(enumDwMetaType);
				dwProperty.setTypeURI("UTILITIES_RM/RICALM.VW_RQRMENT_ENUMERATION"); //$NON-NLS-1$
				dwProperty.setColumn("RICALM.VW_RQRMENT_ENUMERATION.LITERAL_NAME"); //$NON-NLS-1$
				dwProperty.setIsCustomProperty(true);
				List<String[]> joins = new ArrayList<String[]>(2);
				String[] nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQRMENT_ENUMERATION.REQUIREMENT_ID"; //$NON-NLS-1$
				nameJoin[1] = "RIDW.VW_REQUIREMENT.REQUIREMENT_ID"; //$NON-NLS-1$
				joins.add(nameJoin);
				nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQRMENT_ENUMERATION.NAME"; //$NON-NLS-1$
				// Single quotes are doubled so the name can sit inside a SQL string literal:
				// O'Brien becomes 'O''Brien'.
				nameJoin[1] = "'" + propId.replace("'", "''") + "'";
				joins.add(nameJoin);
				dwProperty.setJoins(joins);
				dwProperty.setIsEnumerationProperty(true);

				// Add the enumeration of literal names

				String enumValuesSql = "SELECT DISTINCT " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION.LITERAL_NAME" //$NON-NLS-1$
						+ " AS name\n" //$NON-NLS-1$
						+ "FROM " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ "\nWHERE " //$NON-NLS-1$
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ ".NAME = '" + propId.replace("'", "''") + "'\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The holder constant is followed directly by the project id column, and the
				// combined text goes to DWEnumerationExtension.
				enumValuesSql += DWEnumerationExtension.ProjectIdColumnHolder
						+ "RICALM.VW_RQRMENT_ENUMERATION" //$NON-NLS-1$
						+ ".PROJECT_ID"; //$NON-NLS-1$
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty,
						enumValuesSql);
				list.add(dwProperty);
			}

			// Enumeration properties are added before the _EXT pass so that
			// checkForExistingPropertyUri sees them and gives a clashing non-enumeration attribute
			// a suffixed URI. The list is cleared so the second addProperties does not add them
			// again.
			baseDwMetaType.addProperties(list);
			list.clear();

			for (DwMetaType complexCtype : rmUtilMetaModel.getHiddenTypes()
					.values()) {

				// History tables are skipped; of the remaining hidden types, only those whose name
				// contains _EXT are read.
				if (complexCtype.getName().contains("HIS_")) {
					continue;

				}

				if (complexCtype.getName().contains("_EXT")) {
					String extTableName = complexCtype.getName();
					sql.delete(0, sql.length());
					if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
						sql.append("SELECT DISTINCT T1.NAME, T3.PROJECT_ID\n") //$NON-NLS-1$
								.append("FROM ")//$NON-NLS-1$
								.append(extTableName)
								.append(" T1\n")//$NON-NLS-1$
								.append("INNER JOIN RICALM.VW_RQRMENT_ATTRDEF T2 ON T1.NAME = T2.NAME AND T2.IS_ENUMERATION = 0\n")//$NON-NLS-1$
								.append("INNER JOIN RIDW.VW_REQUIREMENT T3 ON T1.REQUIREMENT_ID = T3.REQUIREMENT_ID AND T2.PROJECT_ID = T3.PROJECT_ID\n")//$NON-NLS-1$
								.append("ORDER BY T1.NAME, T3.PROJECT_ID");//$NON-NLS-1$
					} else {
						sql.append("SELECT DISTINCT T1.NAME, T3.PROJECT_ID\n") //$NON-NLS-1$
								.append("FROM ")//$NON-NLS-1$
								.append(extTableName)
								.append(" T1\n")//$NON-NLS-1$
								.append("INNER JOIN RICALM.VW_RQRMENT_ATTRDEF T2 ON T1.NAME = T2.NAME AND T2.IS_ENUMERATION = 0 AND T2.ISSOFTDELETED = 0\n")//$NON-NLS-1$
								.append("INNER JOIN RIDW.VW_REQUIREMENT T3 ON T1.REQUIREMENT_ID = T3.REQUIREMENT_ID AND T2.PROJECT_ID = T3.PROJECT_ID\n")//$NON-NLS-1$
								.append("ORDER BY T1.NAME, T3.PROJECT_ID");//$NON-NLS-1$
					}

					// Get list of non enumeration attributes
					propertiesWithProjectList.clear();
					currentPropertyId = null;
					currentProjectList = null;

					results = runQuery("handleRMCustomProperties.2", service, //$NON-NLS-1$
							sql.toString(), dwMetaModel.getMetamodelType()
									.getDataSource(),
							QueryRunner.CachingType.DiskCaching, null, true)
							.getIterator();

					while (results.hasNext()) {
						QueryResultsEntry oneResult = results.next();
						String propertyId = oneResult.get("name"); //$NON-NLS-1$
						if (!propertyId.equals(currentPropertyId)) {
							currentPropertyId = propertyId;
							currentProjectList = new ArrayList<String>();
							propertiesWithProjectList.put(currentPropertyId,
									currentProjectList);
						}
						currentProjectList.add(oneResult.get("project_id")); //$NON-NLS-1$
					}

					for (String propId : propertiesWithProjectList.keySet()) {

						// Check the metamodel for existing property IDs and change to prevent
						// overwriting duplicates
						String propertyUri = "RIDW.VW_REQUIREMENT." //$NON-NLS-1$
								+ "ext_" + cleanupPropId(propId, true); //$NON-NLS-1$

						// For example, if ext_Priority exists this returns ext_Priority1, then
						// ext_Priority2. The counter is appended to the original URI, not to the
						// previous attempt.
						propertyUri = checkForExistingPropertyUri(
								baseDwMetaType, propertyUri, service);

						DwMetaProperty dwProperty = new DwMetaProperty(
								baseDwMetaType, baseDwMetaType.getOwner()
										.getURI() + propertyUri, propertyUri,
								propId);
						dwProperty.addDisplayName(null, propId);
						dwProperty.addProjects(propertiesWithProjectList
								.get(propId));
						dwProperty.setTypeURI(getExtPropValueType(extTableName));
						// The value of a non-enumeration attribute comes from the VAL column of
						// its _EXT table.
						dwProperty.setColumn(extTableName + ".VAL"); //$NON-NLS-1$

						dwProperty.setIsCustomProperty(true);
						List<String[]> joins = new ArrayList<String[]>(2);
						String[] nameJoin = new String[2];
						nameJoin[0] = extTableName + ".REQUIREMENT_ID"; //$NON-NLS-1$
						nameJoin[1] = "RIDW.VW_REQUIREMENT.REQUIREMENT_ID"; //$NON-NLS-1$
						joins.add(nameJoin);
						nameJoin = new String[2];
						nameJoin[0] = extTableName + ".NAME"; //$NON-NLS-1$
						nameJoin[1] = "'" + propId.replace("'", "''") + "'";
						joins.add(nameJoin);
						dwProperty.setJoins(joins);

						list.add(dwProperty);
					}
				}
			}
			baseDwMetaType.addProperties(list);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		}
	}

	/**
	 * Check the metamodel for existing property IDs and change it to prevent
	 * overwriting duplicates
	 */
	private String checkForExistingPropertyUri(DwMetaType baseDwMetaType,
			String propertyUri, BaseRestService service) {
		IMetaProperty existingProperty = null;
		int propertyIncrement = 1;
		String origPropertyUri = propertyUri;
		do {

			// Swap the type name for the type URI so the lookup uses the full property URI.
			existingProperty = baseDwMetaType.getProperty(
					propertyUri.replace(baseDwMetaType.getName(),
							baseDwMetaType.getURI()), service);
			if (existingProperty != null) {
				propertyUri = origPropertyUri + propertyIncrement++;
			}
		} while (existingProperty != null);
		return propertyUri;
	}

	/**
	 * Marks both properties of a pair in one type when their trimmed display names match, their
	 * URIs differ and both have projects. Models whose URI contains METRICS and metrics types are
	 * skipped. A property with no projects is never marked.
	 */
	public static void detectPropertyConflicts(
			Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			if (metaModel.getURI().indexOf("METRICS") < 0) { //$NON-NLS-1$
				for (IMetaType metaType : metaModel.getTypes()) {
					if (!DWMetricsExtension.isMetricsType(metaType)) {
						List<IMetaProperty> allProps = metaType
								.getAllProperties(null);
						int allPropsLen = allProps.size();
						for (int i = 0; i < allPropsLen; i++) {
							MetaProperty srcProp = (MetaProperty) allProps
									.get(i);
							String srcName = srcProp.getDisplayName(null)
									.trim();
							if (srcProp.getProjects().size() > 0) {
								// Starting at i + 1 compares each pair once.
								for (int j = i + 1; j < allPropsLen; j++) {
									MetaProperty prop = (MetaProperty) allProps
											.get(j);
									String propName = prop
											.getDisplayName(null).trim();
									if (srcName.equals(propName)
											&& !srcProp.getURI().equals(
													prop.getURI())) {
										if (prop.getProjects().size() > 0) {
											srcProp.setConflict(IMetaProperty.PropertyConflict.PropertyPrediates);
											prop.setConflict(IMetaProperty.PropertyConflict.PropertyPrediates);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With true, existing underscores become %5F before '+' (an encoded space) becomes '_', so
	 * spaces and underscores stay distinct. "Due Date" gives Due_Date and "Due_Date" gives
	 * Due%5FDate. Swapping the two replaces would escape the space-derived underscores too. With
	 * false, a space gives %20. If the encoding is rejected, the input is returned unchanged.
	 */
	private String cleanupPropId(String propId, boolean encodeSpaceAsUnderscore) {

		try {
			if (encodeSpaceAsUnderscore) {
				propId = URLEncoder.encode(propId, "UTF-8"). //$NON-NLS-1$
						replace("_", "%5F").replace("+", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				propId = URLEncoder.encode(propId, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (UnsupportedEncodingException e) {
		}

		return propId;
	}

	private static QueryResultsWrapper runQuery(final String queryName,
			final BaseRestService baseRestService,
			final String queryString,
			final EndpointBean endpoint,
			final QueryRunner.CachingType cacheType,
			final String queryResultsName,
			final boolean addErrorMsgToEndpointComputationStatus)
			throws OauthHandleException {

		// Every use below is guarded because the status may be null.
		final EndpointComputationStatus endpointComputationStatus = getEndpointComputationStatus(endpoint); // possibly null

		try {
			QueryRunner queryRunner = new QueryRunner(baseRestService, queryString, endpoint, cacheType,
					queryResultsName);
			long startTimeMillis = System.currentTimeMillis();
			IQueryResults queryResults = queryRunner.runQuery();
			// Times only the runQuery() call. Row totals are added by CountingWrapperIterator as
			// entries are read.
			long durationMillis = System.currentTimeMillis() - startTimeMillis;

			if (endpointComputationStatus != null) {
				endpointComputationStatus.updateTotals(durationMillis, 0L);
			}

			final String errorMessage = queryResults.getQueryResponseError();
			// The error is recorded only when the caller asks. The wrapper keeps the message
			// either way.
			if (errorMessage != null && endpointComputationStatus != null && addErrorMsgToEndpointComputationStatus) {
				endpointComputationStatus.addQueryError(
						new QueryError(Rational_DWExtension.class.getSimpleName() + '.' + queryName, errorMessage));
			}

			return new QueryResultsWrapper(queryResults, endpointComputationStatus);
		} catch (Throwable th) {
			if (endpointComputationStatus != null) {
				endpointComputationStatus.addQueryError(
						new QueryError(Rational_DWExtension.class.getSimpleName() + '.' + queryName, th.getMessage()));
			}
			// Rethrowing the caught Throwable fits the throws clause because the rethrow rule
			// narrows it to what the try block can throw.
			throw th;
		}
	}

	/**
	 * Holds one iterator over the results. Reading through getIterator or convertResultsToList
	 * consumes it for both.
	 */
	private static class QueryResultsWrapper {

		private final boolean hasNullResult;
		private final Iterator<QueryResultsEntry> iterator;
		private final String errorMessage;

		QueryResultsWrapper(final IQueryResults queryResults,
				final EndpointComputationStatus endpointComputationStatus) {
			// A null result gives an empty iterator, so callers loop zero times.
			if (queryResults == null) {
				hasNullResult = true;
				iterator = Collections.emptyIterator();
				errorMessage = null;
			} else {
				hasNullResult = false;
				// Rows are counted only when a status exists.
				iterator = endpointComputationStatus == null
						? queryResults.iterator()
						: new CountingWrapperIterator(queryResults.iterator(), endpointComputationStatus);
				errorMessage = queryResults.getQueryResponseError();
			}
		}

		boolean hasNullResult() {
			return hasNullResult;
		}

		String getErrorMessage() {
			return errorMessage;
		}

		Iterator<QueryResultsEntry> getIterator() {
			return iterator;
		}

		List<QueryResultsEntry> convertResultsToList() {
			List<QueryResultsEntry> resultsList = new ArrayList<>();
			while (iterator.hasNext()) {
				resultsList.add(iterator.next());
			}
			return resultsList;
		}
	}

	/**
	 * An Iterator wrapper for a Iterator&lt;QueryResultsEntry&gt; that
	 * increments
	 * {@link EndpointComputationStatus#incrementTotalNumberOfQueryResults()}
	 * for each non-null entry returned by next().
	 */
	private static class CountingWrapperIterator implements Iterator<QueryResultsEntry> {

		private final Iterator<QueryResultsEntry> queryResultIterator;
		private final EndpointComputationStatus endpointComputationStatus;

		private CountingWrapperIterator(final Iterator<QueryResultsEntry> queryResultIterator,
				final EndpointComputationStatus endpointComputationStatus) {
			super();
			this.queryResultIterator = queryResultIterator;
			this.endpointComputationStatus = endpointComputationStatus;
		}

		@Override
		public boolean hasNext() {
			return queryResultIterator.hasNext();
		}

		@Override
		public QueryResultsEntry next() {
			final QueryResultsEntry entry = queryResultIterator.next();
			// Null entries are returned but not counted.
			if (entry != null && endpointComputationStatus != null) {
				endpointComputationStatus.incrementTotalNumberOfQueryResults();
			}
			return entry;
		}
	}

}
