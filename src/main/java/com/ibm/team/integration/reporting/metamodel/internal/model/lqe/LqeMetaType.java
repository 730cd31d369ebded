package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.model.messages.LQEMetaModelMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Derived from the MetaType for LQE ResourceShape meta model processing
 */
public class LqeMetaType extends MetaType {

	//These are set only for resource and merged shapes
	protected String rtcInternalWorkItemTypeUri = null;
	/**
	 * mergedTypeUri is set by initialize only for LQE_ResourceShape. Both fields can also be
	 * filled by copyMetaData or readMetaDataFromCache.
	 */
	protected String mergedTypeUri = null;

	private static final String attrNameRtcInternalWorkItemTypeUri = "rtcInternalWorkItemTypeUri"; //$NON-NLS-1$
	private static final String attrNameMergedTypeUri = "mergedTypeUri"; //$NON-NLS-1$


	/**
	 * Construct a resource shape meta type
	 * @param owner
	 * @param typeUri
	 * @param typeName
	 * @param rootUri
	 */
	public LqeMetaType(IMetaModel owner, String typeUri, String typeName, String rootUri) {
		super(owner, typeUri, typeName, rootUri);
	}

	/**
	 * Create a property instance for the type.
	 * @param uri
	 * @param propertyName
	 * @param typeUri the display name
	 * @return property instance
	 */
	@Override
	protected MetaProperty createPropertyInstance(String uri, String propertyName, String typeUri) {
		Logger traceLogger = getTraceLogger();
		if(traceLogger.isTraceEnabled()){
			 traceMethodEntry("createPropertyInstance", false, "uri", uri,  //$NON-NLS-1$//$NON-NLS-2$
					 "propertyName", propertyName, "displayName", typeUri); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new LqeMetaProperty(this, uri, propertyName, typeUri);
	}

	/**
	 * Initialize the metatype
	 * @param typeTriples for the metatype
	 */
	@Override
	public void initialize(List<QueryResultsEntry> typeTriples) {
		// The base class runs first so that superTypes is populated before it is inspected below.
		super.initialize(typeTriples);

		String mergedAttrName = MergedShape.mergeShape.getURI();
		if (getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape) {
			for (QueryResultsEntry triple : typeTriples) {
				// Only the first triple with the merge-shape predicate is used; later ones are
				// ignored.
				if (mergedAttrName.equals(triple.get("predicate"))) { //$NON-NLS-1$
					mergedTypeUri = triple.get("value"); //$NON-NLS-1$
					break;
				}
			}
		}
		
		if ((getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape) || 
			(getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape)) {
			if (superTypes.contains("http://open-services.net/ns/cm#ChangeRequest")) { //$NON-NLS-1$
				// A ChangeRequest with no other super type has no internal work item type to find.
				if (superTypes.size() > 1) {
					//Find the internal work item type among the super types.
					List<String> sortedSuperTypes = new ArrayList<String>(superTypes);
					// Sorting makes the choice independent of set order. The lexically first URI
					// containing "/oslc/types/" after position 0 is chosen.
					Collections.sort(sortedSuperTypes);
					//Select the first super type whose URI contains "/oslc/types/"
					for (String superTypeUri : sortedSuperTypes) {
						if (superTypeUri.indexOf("/oslc/types/") > 0) {
							rtcInternalWorkItemTypeUri = superTypeUri;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Determine the meta type display name.  Honor local and if not available, server.
	 * @param locale
	 * @return the localized type name
	 */
	@Override
	public String getDisplayName(Locale locale) {
		String key = getUriAsMessageKey();
		String result = LQEMetaModelMessages.getClientString(key, locale); // Try to localize the name
		// A null result, or a result starting with "!", counts as a missing message key, so the
		// server-provided name is used instead.
		if (result == null || result.indexOf("!") == 0) { //$NON-NLS-1$
			result = super.getDisplayName(locale);
		}
		return result;
	}

	
	/**
	 * Resolve the property which determines the project name the item was created in. 
	 * @return the project for this type may be null.
	 */
	@Override
	public IMetaProperty getProjectNameProperty() {
		IMetaProperty nameProp = getPropertyForShortId("process:projectArea", null);
		// A hidden projectArea property is reported as null, as if absent.
		if ((nameProp != null) && (nameProp.isHidden())) {
			//Hidden properties are not used as the project name property.
			nameProp = null;
		}
		return nameProp;
	}

	/**
	 * Find any merged type for this meta type
	 * @return the related merged type, or null if there is none
	 */
	public IMetaType getMergedType() {
		return (mergedTypeUri != null) ? resolveType(mergedTypeUri) : null;
	}

	/**
	 * Return the internal work item type URI found among the super types
	 * @return the type URI, may be null
	 */
	public String getRtcInternalWorkItemType() {
		return rtcInternalWorkItemTypeUri;
	}

	/**
	 * Is this generic meta type
	 * @return true if generic metatype otherwise false
	 */
	@Override
	public boolean isGenericType() {
		return "http://open-services.net/ns/core#Resource".equals(getURI()); //$NON-NLS-1$
	}

	/**
	 * Is this a visible root meta type?
	 * @return true if a visible root metatype otherwise false
	 */
	@Override
	public boolean isVisibleRootType() {
		// WorkItem itself is a visible root when its first super type is hidden. Any subtype of
		// WorkItem is never a visible root. All other types follow the base rule.
		IMetaType workItem = LqeMetaType.this.resolveType("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem"); //$NON-NLS-1$
		if (workItem != null) {
			if (this.equals(workItem)) {
				List<IMetaType> superTypes = getSuperTypes();
				if ((!superTypes.isEmpty()) && (superTypes.get(0).isHidden())) {
					return true;
				}
			}

			List<IMetaType> childTypes = workItem.getAllSubTypes();
			if (childTypes.contains(this)) {
				return false;	//Child of workitem override
			}

		}
		return super.isVisibleRootType();
	}

	/**
	 * @see com.ibm.team.integration.reporting.metamodel.internal.model.MetaType#getTraceClass()
	 */
	@Override
	protected Class<?> getTraceClass() {
		return MetaType.class;
	}


	//******************************** Persistent Cache support  **********************************

	/**
	 * Copy all of the persistent meta data from the source when it is an LqeMetaType.
	 * @param srcMetaData
	 */
	@Override
	protected void copyMetaData(IMetaData srcMetaData) {
		// A source that is not an LqeMetaType copies nothing at all, not even the base data.
		if (srcMetaData instanceof LqeMetaType) {
			LqeMetaType srcLqeType = (LqeMetaType)srcMetaData;
			super.copyMetaData(srcLqeType);

			this.rtcInternalWorkItemTypeUri = srcLqeType.rtcInternalWorkItemTypeUri;
			this.mergedTypeUri = srcLqeType.mergedTypeUri;
		}
	}

	/**
	 * Write the meta type data.
	 * @param cache is the current cache.
	 * @throws Exception on io error
	 */
	@Override
	public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
		super.writeMetaDataToCache(cache);

		// Null values are not written to the cache.
		if (rtcInternalWorkItemTypeUri != null) {
			cache.writeAttributeValue(attrNameRtcInternalWorkItemTypeUri, rtcInternalWorkItemTypeUri);
		}

		if (mergedTypeUri != null) {
			cache.writeAttributeValue(attrNameMergedTypeUri, mergedTypeUri);
		}
	}

	/**
	 * Read the cached meta type data.
	 * @param cache is the current cache.
	 * @throws Exception on io error
	 */
	@Override
	public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
		super.readMetaDataFromCache(cache);
		
		// These reads run after the base read, in the same order as the writes, and use the same
		// attribute names.
		this.rtcInternalWorkItemTypeUri = (String)cache.readAttributeValue(attrNameRtcInternalWorkItemTypeUri, MetaModelCache.Attr_Kind.String);
		this.mergedTypeUri = (String)cache.readAttributeValue(attrNameMergedTypeUri, MetaModelCache.Attr_Kind.String);
	}

	/**
	 * Get the cached meta type data.
	 * @return the attribute name/value map of the meta type
	 */
	@Override
	public Map<String, Object> getComparisonData() {
		Map<String, Object> data = super.getComparisonData();

		// Both values are included even when null, so a change to or from null shows up in
		// comparisons.
		data.put(attrNameRtcInternalWorkItemTypeUri, rtcInternalWorkItemTypeUri);
		data.put(attrNameMergedTypeUri, mergedTypeUri);
		return data;

	}
}
