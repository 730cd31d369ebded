package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * This class applies the DW specific logic to a meta-model
 */
public class Rational_DWExtension extends AbstractSQLExtension {
	
	private static Logger logger = Logger.getLogger(Rational_DWExtension.class.getName());
	// Names of hidden properties, keyed by the URI of their type
	private static Map<String, List<String>> hiddenPropertiesByType;
	public static Set<String> secondaryAsPrimaryExceptions;
	
	/**
	 * Maps a DW table or view name to the URI of the meta-model it belongs to, or null when the
	 * type gets no category.
	 */
	public static String getMetatypeForTypeName(String metaTypeName){

		if(metaTypeName.startsWith("RIDW_D_DATE")){
			return "RIDW_D/";
		}else if(metaTypeName.startsWith("RIDW_VW_REQUEST") ||
				metaTypeName.startsWith("RICALM_VW_REQUEST") ||
				metaTypeName.startsWith("RICALM_VW_RQST") ||
				metaTypeName.startsWith("RIDW_VW_TASK") ||
				metaTypeName.startsWith("RIDW_VW_COMMENT") ||
				metaTypeName.startsWith("RIDW_VW_TIME") ||
				metaTypeName.startsWith("RIDW_VW_COMPONENT") ||
				metaTypeName.startsWith("RIDW_VW_RELEASE") ||
				metaTypeName.startsWith("RIDW_VW_ACTIVITY") ||
				metaTypeName.equals("RICALM_VW_TIMESHEET_ENTRY") ||
				metaTypeName.startsWith("RIDW_VW_ITERATION")){
			if(metaTypeName.equals("RIDW_VW_REQUEST")||
					metaTypeName.equals("RIDW_VW_REQUEST_STATE_HISTORY")||
					metaTypeName.equals("RICALM_VW_RQST_HISTORY")){
				return "CM/";
			}else if(metaTypeName.equals("RIDW_VW_TIMESHEET")){
				return null;
			}else{
				return "UTILITIES_CM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_BUILD") ||
				metaTypeName.startsWith("RIDW_VW_JOB") ||
				metaTypeName.startsWith("RIDW_VW_UNIT_TEST_RESULT")){
			if(metaTypeName.equals("RIDW_VW_BUILD")){
				return "CONFIGM/";
			}else{
				return "UTILITIES_CONFIGM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_RISK") ||
				metaTypeName.startsWith("RIDW_BD_PORTFOLIO") ||
				metaTypeName.startsWith("RIDW_VW_CHARGECODE") ||
				metaTypeName.startsWith("RIDW_VW_CITY") ||
				metaTypeName.startsWith("RIDW_VW_COMPETENCY") ||
				metaTypeName.startsWith("RIDW_VW_COUNTRY") ||
				metaTypeName.startsWith("RIDW_VW_CURRENCY") ||
				metaTypeName.startsWith("RIDW_VW_CUSTOMER") ||
				metaTypeName.startsWith("RIDW_VW_FACTOR") ||
				metaTypeName.startsWith("RIDW_VW_OPERATING_TERRITORY") ||
				metaTypeName.startsWith("RIDW_VW_ORGANIZATION") ||
				metaTypeName.startsWith("RIDW_VW_PHASE") ||
				metaTypeName.startsWith("RIDW_VW_POOL") ||
				metaTypeName.startsWith("RIDW_VW_PORTFOLIO") ||
				metaTypeName.startsWith("RIDW_VW_PRODUCT") ||
				metaTypeName.startsWith("RIDW_VW_PROFILE") ||
				metaTypeName.startsWith("RIDW_VW_PROGRAM") ||
				metaTypeName.startsWith("RIDW_VW_PROVINCE") ||
				metaTypeName.startsWith("RIDW_VW_SKILL") ||
				metaTypeName.endsWith("VW_ASSET") ||
				metaTypeName.endsWith("VW_ASSETREGISTRY")){
			if(metaTypeName.equals("RIDW_VW_PORTFOLIO") ||
					metaTypeName.equals("RIDW_VW_PRODUCT") ||
					metaTypeName.equals("RIDW_VW_PROGRAM")){
				return null;				
			}else{
				return "UTILITIES_PM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_REQUIREMENT") ||
				 metaTypeName.startsWith("RICALM_VW_REQUIREMENT") ||
				 metaTypeName.startsWith("RICALM_VW_RQRMENT")){
			if(metaTypeName.equals("RIDW_VW_REQUIREMENT_REVISION_HIST")){
				return null;
			}else if(metaTypeName.equals("RIDW_VW_REQUIREMENT") ||
					 metaTypeName.equals("RIDW_VW_REQUIREMENT_COLLECTION")){
				return "RM/";
			}else{
				return "UTILITIES_RM/";
			}
		}else if(metaTypeName.startsWith("RIDW_VW_TEST") ||
				 metaTypeName.startsWith("RIDW_VW_EXEC") ||
				 metaTypeName.startsWith("RICALM_VW_TEST") ||
				 metaTypeName.startsWith("RICALM_VW_EXEC") ||
				 metaTypeName.startsWith("RICALM_VW_QUALITY") || 
				 metaTypeName.startsWith("RIDW_VW_LAB") ||
				 metaTypeName.startsWith("RICALM_VW_LAB") ||
				 metaTypeName.startsWith("RIDW_VW_CONFIGURATION") ||
				 metaTypeName.startsWith("RIDW_VWCONFIGURATION") ||
				 metaTypeName.startsWith("RICALM_VW_KEYWORD") ||
				 metaTypeName.startsWith("RICALM_VW_OBJECTIVE") ||
				 metaTypeName.startsWith("RIDW_VW_RESERVATION")){
			if(metaTypeName.equals("RIDW_VW_EXECUTION_RESULT") ||
					metaTypeName.equals("RIDW_VW_EXECUTION_WORKITEM") ||
					metaTypeName.equals("RIDW_VW_LAB_RESOURCE") ||
					metaTypeName.equals("RIDW_VW_TESTCASE") ||
					metaTypeName.equals("RIDW_VW_TESTPLAN") ||
					metaTypeName.equals("RIDW_VW_TESTSCRIPT") ||
					metaTypeName.equals("RIDW_VW_TESTSUITE") ||
					metaTypeName.equals("RIDW_VW_TESTSUITE_EXECUTION_RECORD")){
				return "QM/";				
			}else if(metaTypeName.equals("RIDW_VW_CONFIGURATION") ||
					 metaTypeName.equals("RIDW_VW_TESTSUITELOG")){
				return null;	
			}else{
				return "UTILITIES_QM/";
			}
		}else if(metaTypeName.startsWith("RIDW_D")){
			return "RIDW_D/";
		}else if(metaTypeName.startsWith("RIDW_F_") || metaTypeName.startsWith("RIDW_VW_F_")){
			// "REQUE" (requests, CM) is tested before the later "REQU" (requirements, RM), so the
			// branch order decides which category a name lands in. Task variance metrics are
			// excluded here so that they fall to METRICS_PM.
			if( metaTypeName.contains("REQUE") || 
					(metaTypeName.contains("TASK") && !metaTypeName.contains("F_C_TASK_PRO_VARIANCE_METRICS") &&
							!metaTypeName.contains("F_TASK_PROJ_VARIANCE_METRICS") &&
							!metaTypeName.contains("TASK_ITER_VARIANCE_METRICS")&&
							!metaTypeName.contains("TASK_ITE_VARIANCE_METRICS")) || 
							metaTypeName.contains("STORY") ||
							metaTypeName.contains("F_REQU_CREATI_REQUI_DT_METRICS") ||
							metaTypeName.contains("F_TIME_TO_MARKET_RELEA_METRICS")){
				return "METRICS_CM/";
			}else if(metaTypeName.contains("ACTIVITY") ||
					 metaTypeName.contains("_ACT_") ||
					 metaTypeName.contains("BUILD") ||
					 metaTypeName.contains("FILE")){
				return "METRICS_CONFIGM/";	
			}else if(metaTypeName.contains("RESOURCE") || 
					 metaTypeName.contains("TIME") ||
					 metaTypeName.contains("PROJECT") ||
					 metaTypeName.contains("RISK") ||
					 metaTypeName.contains("RESDEMSUP") ||
					 metaTypeName.contains("F_C_TASK_PRO_VARIANCE_METRICS") ||
					 metaTypeName.contains("F_TASK_PROJ_VARIANCE_METRICS") ||
					 metaTypeName.contains("TASK_ITER_VARIANCE_METRICS")||
					 metaTypeName.contains("TASK_ITE_VARIANCE_METRICS")||
					 metaTypeName.endsWith("ASSET_UTIL_DT_METRICS")){
				return "METRICS_PM/";
			}else if(metaTypeName.contains("TEST") || 
					 metaTypeName.contains("LAB") ||
					 metaTypeName.contains("EXEC")){
				return "METRICS_QM/";
			}else if(metaTypeName.contains("REQU") || 
					 metaTypeName.contains("RQRM") ||
					 metaTypeName.contains("COLLECTION")){
				return "METRICS_RM/";
			} 				
		}
		// Reached by any name no branch above returned for, including fact tables whose inner
		// tests all failed.
		if (metaTypeName.contains("RQRMNT")){
			return "METRICS_RM/";
		}else if(metaTypeName.contains("_SC_") || metaTypeName.contains("QUESTION") || metaTypeName.contains("ANSWER")){
			// return null so that none of these survive
			return null; 
		}
		if(metaTypeName.equals("RIDW_VW_PROJECT") ||
		   metaTypeName.equals("RIDW_VW_RESOURCE") ||
		   metaTypeName.equals("RIDW_VW_TEAM") ||
		   metaTypeName.equals("RICALM_VW_TEAM_CAPACITY")){
			return "Common/";
		}
		// Default category for everything not matched above.
		return "UTILITIES_Common/";		
		
	}
	
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		// Only a DwMetaModel registered under this extension's ontology URI is processed, and only
		// when it is not hidden.
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		DwMetaModel dwMetaModel = null;
		if (metaModel instanceof DwMetaModel) {
			dwMetaModel = (DwMetaModel) metaModel;
		}
		if (dwMetaModel == null)
			return;
		
		if (isMetamodelHidden(getOntologyURI())) {
			return;
		}
		for (IMetaType metaType : metaModel.getTypes()) {
			DwMetaType dwMetaType = null;
			if(metaType instanceof DwMetaType){
				dwMetaType = (DwMetaType) metaType;					
			}
			// Types of any other class are left untouched.
			if (dwMetaType == null)
				continue;

			// DW names use a dot between schema and view, e.g. "RIDW.VW_REQUEST" becomes
			// "RIDW_VW_REQUEST", which is the form getMetatypeForTypeName matches on.
			String metaDWName = metaType.getName().replace(".VW_", "_VW_");

			String metaModelName = dwMetaType.getMetaModelName();
			
			// A meta-model name stored on the type overrides the mapping by name.
			String metaTypeName = metaModelName == null ? getMetatypeForTypeName(metaDWName)
					: metaModelName + "/";
			// Only a category other than UTILITIES, METRICS or Common makes a type primary. A null
			// category counts as secondary, and so does "Common/".
			if (metaTypeName != null && !metaTypeName.contains("UTILITIES") && !metaTypeName.contains("METRICS") && !metaTypeName.contains("Common"))
				metaType.setPrimary(true);
			else {
				// secondaryAsPrimaryExceptions must be set before this runs. A listed type is made
				// primary but also hidden, so it never shows up as a top-level choice.
				if (secondaryAsPrimaryExceptions.contains(metaDWName)) {
					metaType.setPrimary(true);
					metaType.setHidden(true);
					
				} else
					metaType.setPrimary(false);
			}
			

			dwMetaType
					.initProperties(service);
		}
		
		// Runs over every model in the map, not only this one, after this model's properties have
		// been initialised.
		setNameProperty(metaModels);
		if (dwMetaModel.getURI().equals("UTILITIES_QM/")
				|| dwMetaModel.getURI().equals("UTILITIES_Common/")) {

			for (DwMetaType hiddenType : dwMetaModel.getHiddenTypes()
					.values()) {
				handleExtensionProperties(hiddenType, service, true);
			}
		} else {
			if (dwMetaModel.getURI().equals("UTILITIES_CM/")) {
				// A result of -1 falls back to handling each hidden type individually, with the
				// flag set to false.
				if (handleCMExtensionProperties(dwMetaModel, service) == -1) {

					for (DwMetaType hiddenType : dwMetaModel
							.getHiddenTypes().values()) {
						handleExtensionProperties(hiddenType,
								service, false);
					}
				}
			} else if (dwMetaModel.getURI().equals("RM/")) {
				handleRMCustomProperties(dwMetaModel, service);
			} else if (dwMetaModel.getURI().equals("QM/")) {

				try {
					// The test-category type lives in UTILITIES_QM on the same data source. If the
					// lookup fails, the error is logged and none of the category columns below are
					// added.
					final IMetaModel qmUtilMetaModel = MetaModelManager
							.getInstance().getMetaModel(
									dwMetaModel.getMetamodelType()
											.getDataSource(),
									"UTILITIES_QM/");
					IMetaType testCategoryMetaType = qmUtilMetaModel
							.getTypeByName("RIDW.VW_TEST_CATEGORY");

					// add lookup test category column to Testcase
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTCASE", "TESTCASE_ID",
							"TESTCASE_ID",
							"RIDW.VW_TESTCASE_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testplan
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTPLAN", "TESPLAN_ID",
							"TESTPLAN_ID",
							"RIDW.VW_TESTPLAN_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testsuite
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTSUITE", "TESTSUITE_ID",
							"TESTSUITE_ID",
							"RIDW.VW_TESTSUITE_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to
					// execution_workitem
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_EXECUTION_WORKITEM",
							"EXECWORKITEM_ID", "EXECWORKITEM_ID",
							"RIDW.VW_EXECWI_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to
					// execution_result
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_EXECUTION_RESULT",
							"EXECUTION_RESULT_ID", "EXECUTION_RESULT_ID",
							"RIDW.VW_EXECRESULT_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

					// add lookup test category column to testscript
					handleRQMTestCategoryProperties(dwMetaModel,
							"RIDW.VW_TESTSCRIPT", "TESTSCRIPT_ID",
							"TESTSCRIPT_ID",
							"RIDW.VW_TESTSCRIPT_CATEGORY_LOOKUP",
							testCategoryMetaType, service);

				} catch (ModelHandleException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}
	}

	public static void setEnumerations( Map<String, IMetaModel> metaModels){

		// References and attributes are processed before relationships.
		processReferencesAndAttributesAsEnumerations(metaModels);
	
		processRelationshipsAsEnumerations(metaModels);

	}



	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		String metaTypeURI = QueryBuilderConstants.fixOdsTableName(metaType
				.getURI());
		List<String> fullyQualifiedHiddenProperties = new ArrayList<String>();
		List<String> hiddenProperties = hiddenPropertiesByType.get(metaTypeURI);
		if (hiddenProperties != null) {
			for (String prop : hiddenProperties) {
				// Plain names are qualified with the type URI and a dot, e.g. "X/T" with "P" gives
				// "X/T.P". Names ending in "__NoChange" are already fully qualified and only lose
				// the suffix. "__link" and "_ref" names are appended to the model URI with no
				// separator.
				if (!prop.endsWith("__link") && !prop.endsWith("_ref") && !prop.endsWith("__NoChange"))
					fullyQualifiedHiddenProperties.add(metaTypeURI
							+ "." + prop);
				else {
					if(prop.endsWith("__NoChange")){
						fullyQualifiedHiddenProperties.add(prop.replace("__NoChange", ""));
					}
					else{
						fullyQualifiedHiddenProperties.add(metaType.getMetaModel().getURI()+prop);
					}
				}
			}
		}

		final List<String> commonHiddenProperties = new ArrayList<String>();
		commonHiddenProperties.add("EXTERNAL_ID");
		commonHiddenProperties.add("EXTERNAL_KEY1");
		commonHiddenProperties.add("EXTERNAL_KEY2");

		// Soft-delete flags stay visible only when the configuration says soft-deleted records are
		// shown.
		if (!AppConfiguration.getInstance().softDeleteRecordsAreVisible())
			commonHiddenProperties.add("ISSOFTDELETED");

		for (IMetaProperty prop : metaType.getProperties(null)) {
			String propURI = prop.getURI();

			for (String hiddenPropName : commonHiddenProperties) {
				// This is a substring match, so any property URI containing one of these names is
				// hidden. The result may therefore hold duplicates.
				if (propURI.contains(hiddenPropName))
					fullyQualifiedHiddenProperties.add(propURI);
			}
		}

		return fullyQualifiedHiddenProperties;
	}



	
	private void setNameProperty(Map<String, IMetaModel> metaModels){
		for(IMetaModel metaModel:metaModels.values()){
			for(IMetaType metaType:metaModel.getTypes()){
				IMetaProperty nameProperty = null;
				IMetaProperty urlProperty=null;
				IMetaProperty referenceIDProperty=null;
				String tableName = QueryBuilderConstants
						.fixOdsTableName(metaType.getURI());
				// The fixed URI must contain "/", or substring(0, -1) throws.
				String metamodelId = tableName.substring(0,tableName.indexOf("/"));
				tableName = tableName.substring(tableName.indexOf("/")+1);
				
				
				String resultColumnPropertyName = QueryBuilderConstants.nameColumn;
				String resultColumnPropertyReferenceID = QueryBuilderConstants.referenceIDColumn;
				
				String propertyName = tableName + QueryBuilderConstants.dot
						+ resultColumnPropertyName;
				String propertyReferenceID = tableName + QueryBuilderConstants.dot
						+ resultColumnPropertyReferenceID;
				
				nameProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				
				if (nameProperty == null) {
					// Fallback name column: drop the schema and any "VW_" prefix, then append
					// underscore and nameColumn. For a view part "VW_TESTCASE" the column tried is
					// "TESTCASE" + underscore + nameColumn.
					resultColumnPropertyName = tableName.substring(tableName.indexOf(QueryBuilderConstants.dot)+1);
					// Locale.ENGLISH keeps the upper-casing independent of the default locale. The
					// prefix is then cut by length, so any case of "vw_" is removed.
					if(resultColumnPropertyName.toUpperCase(Locale.ENGLISH).startsWith("VW_")){
						resultColumnPropertyName = resultColumnPropertyName.substring(3);
					}
					
					resultColumnPropertyName = resultColumnPropertyName+
							QueryBuilderConstants.underscore
							+QueryBuilderConstants.nameColumn;
					propertyName = tableName + QueryBuilderConstants.dot
							+ resultColumnPropertyName;
					nameProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				}
				
				metaType.setNameProperty(nameProperty);
				
				referenceIDProperty = metaType.getProperty(metamodelId+"/"+propertyReferenceID, null);
				metaType.setReferenceIDProperty(referenceIDProperty);
				// get columns that are used as id
				String primaryKeyColumns[] = ((DwMetaType)metaType).getPrimaryKeyColumns();
				// Types without key columns keep whatever db-ID properties they already had.
				if(primaryKeyColumns != null && primaryKeyColumns.length > 0){
					IMetaProperty[] dbID = new IMetaProperty[primaryKeyColumns.length];
					for(int i = 0;i < primaryKeyColumns.length;i++){
						IMetaProperty prop = metaType.getProperty(metamodelId+"/"+primaryKeyColumns[i], null,true);
						if(prop == null) {
							// A key column that has no plain property is looked up as its
							// reference property, with dots replaced by underscores and "__ref"
							// appended. If neither exists, that slot of dbID stays null.
							prop = metaType.getProperty(metamodelId+"/"+primaryKeyColumns[i].replace(QueryBuilderConstants.dot,QueryBuilderConstants.underscore)+"__ref", null,true);
						}
						dbID[i] = prop;
					}
					metaType.setDbIDProperties(dbID);
				}
				
				propertyName = tableName + QueryBuilderConstants.dot
						+ QueryBuilderConstants.urlColumn;
				urlProperty = metaType.getProperty(metamodelId+"/"+propertyName, null);
				metaType.setURLProperty(urlProperty);
			}
		}
	}
	
}
