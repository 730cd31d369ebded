/*
 * DwMetaModel builds its metatypes from the D2RQ classes that DwMetaManager groups under this
 * model's URI for the model's data source. Visible classes go through the base class's createType,
 * while hidden ones are built directly and kept in a separate map flagged as hidden. That hidden
 * map is written to and read from the metamodel cache, and included in comparison data, alongside
 * the base class's metadata.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.Rational_DWExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data warehouse metamodel built from the D2RQ mapping
 *
 */

public class DwMetaModel extends MetaModel  {
	
	/**
	 * Keyed by the usable type name from convertToUseableName; created lazily by getHiddenTypes or
	 * when the cache holds hidden types.
	 */
	private HashMap<String, DwMetaType> hiddenTypes;
	
	
	public DwMetaModel(MetamodelType metamodelType, String ontologyUri, String name, String revision, MetaModelExt ext, BaseRestService service) {
		super(metamodelType, ontologyUri, name, IMetaModel.MetaModelKind.DW, revision, ext, service);
	}

	
	@Override
	protected void createTypes(BaseRestService service) {

		try {
			// The list is looked up by the group URI, so only classes whose owner URI equals this
			// model's URI come back; a null result means none matched and no types are created.
			List<D2rqClass> classes = DwMetaManager.getInstance(getMetamodelType().getDataSource()).getD2rqClassList(this.getURI());
			if (classes == null) return;
			for (D2rqClass cls: classes){
				String metaTypeName = cls.getMetaTypeUri();
				// Both the type URI suffix and the type name come from the class's metatype URI,
				// so the full URI is this model's URI followed by that value.
				String uri = getURI() + metaTypeName;
				String name = cls.getMetaTypeUri();
				//if the metaType is hidden, then we will push that Metatype to "hidden types"
				if (!Rational_DWExtension.isHidden(name)){
					createType(uri, name);
				} else {
					// Hidden types skip createType and go straight to doCreateMetaType, so they
					// are held only in the hidden map and marked hidden.
					MetamodelType metamodelType = getMetamodelType();
					String typeNameWithNamespace = metamodelType.computeDataName(uri, name);
					String typeName = convertToUseableName(typeNameWithNamespace);
					MetaType metaType = doCreateMetaType(this, uri, typeName, name);
					
					if (metaType instanceof DwMetaType) {
						getHiddenTypes().put(typeName, (DwMetaType)metaType);
						metaType.setHidden(true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected MetaType doCreateMetaType(MetaModel owner, String uri, String typeName,
			String name) {
		// Drops everything up to and including the first '/', normalises the rest with
		// fixOdsTableName, and uses it as a key into the manager's map; an unmatched key yields a
		// null D2rqClass passed on to DwMetaType.
		String str = QueryBuilderConstants.fixOdsTableName(uri.substring(uri.indexOf("/") + 1));
		D2rqClass d2rqClass = DwMetaManager.getInstance(getMetamodelType().getDataSource()).getMetaTypeUriToClassMap().get(str);
		return new DwMetaType(this, uri, typeName, name, d2rqClass);
	}

	@Override
	protected MetaProperty createPropertyWithNoDomain(String uri, String name, String label) {
		return new DwMetaProperty(null, uri, name, label);
	}

	public HashMap<String, DwMetaType> getHiddenTypes() {
		if (hiddenTypes == null) {
			hiddenTypes = new HashMap<String, DwMetaType>();
		}
		return hiddenTypes;
	}
	

	@Override
	public void writeMetaDataToCache(MetaModelCache cache)throws Exception {
		super.writeMetaDataToCache(cache);
		// Nothing is written for an empty map; on read, a missing attribute leaves hiddenTypes
		// unchanged.
		if ((hiddenTypes != null) && (hiddenTypes.size() > 0)) {
			cache.writeAttributeMap(attrNameHiddenTypes, hiddenTypes);
		}
	}
		
	private static final String attrNameHiddenTypes = "hiddenTypes";
	
	/**
	 * Read the metadata from cache.
	 * 
	 * @param cache
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readMetaDataFromCache(MetaModelCache cache)	throws Exception {
		super.readMetaDataFromCache(cache);
		Map<String, DwMetaType> mapValue = (Map<String, DwMetaType>)cache.readAttributeMap(attrNameHiddenTypes, MetaModelCache.Attr_Kind.MetaType);
		if (mapValue != null) {
			if (hiddenTypes == null) {
				hiddenTypes = new HashMap<String, DwMetaType>();
			}
			// Merges into any existing entries rather than replacing them.
			hiddenTypes.putAll(mapValue);
		}
	}
	
	/**
	 * Return map of metadata that indicates whether the
	 * this instance is the same as another
	 * 
	 * @return Map of metadata to compare with
	 */
	@Override
	public Map<String, Object> getComparisonData() {
		Map<String, Object> data = super.getComparisonData();
		// Stores null when no hidden types were ever created.
		data.put(attrNameHiddenTypes,  hiddenTypes);
		return data;
	}
	

	@Override
	protected Class<?> getTraceClass() {
		return MetaModel.class;
	}

}
