package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.Rational_DWExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DwMetaType extends MetaType {

	/**
	 * This class extends the MetaType and adds additional functionalities.
	 * 
	 * Each class is based on a DB table (dbTableName) and has row identifying
	 * columns (primaryKeyColumns or uriPatternColumns) defined for the DB table.
	 * These columns can be used for filtering.
	 * 
	 */

	private D2rqClass d2rqClass; // the original D2rqClass used to create this MetaType
	
	// link the references property, for which also the value of the property will be included
	public static String refStr = "_ID__ref";
	/**
	 * Order matters: see getNameProperty, where the first matching suffix is stripped.
	 */
	private static String [] userPropSufixStrs = {"_ID__ref", "_LOOKUP__link", "__ref"};
	
	private String dbTableName;
	
	private String metaModelName;
	private String label;
	
    /**
     * a list of columns used to build the ID of the instance
     */
	private String[] primaryKeyColumns;
	
	/**
	 * a list of columns used to build the ID of instances of this type
	 */
	private String[] uriPatternColumns;
	
	/**
	 * metric fact labels
	 */
	private String[] metricLabels;
	
	private Set<DwMetaProperty> referencingProperties;
	
	private List<DwMetaType> associatedArtifactTypes;
		
	// Map for references external properties (like VW_USER.xxx__NAME) to VW_EXECUTION_WORKITEM_TEST.TEST_xxx
	private static Map<String, String> refPropertyToNameProperty = new HashMap<>();
	static {
		// Execution Result
		refPropertyToNameProperty.put("http://dwse#RIDW_VW_EXECUTION_WORKITEM_TEST_PRIORITY", "http://dwse#RIDW_VW_EXECUTION_WORKITEM_PRIORITY");
	}
	

	/**
	 * @param owner is the MetaModel
	 * @param uri is the table name        
	 * @param name is the row class name in the DB
	 * @param displayName is the row class name
	 * @param d2rqClass is the D2rq Class information
	 * 
     */
	public DwMetaType(IMetaModel owner, String uri, String name, String displayName, D2rqClass d2rqClass) {
		// d2rqClass must not be null; it is dereferenced immediately.
		super(owner, uri, name, displayName);
		
		// Set CMM specific members
		this.dbTableName = d2rqClass.getMetaTypeUri();
		this.uriPatternColumns = d2rqClass.getUriPatternColumns();
		this.primaryKeyColumns = d2rqClass.getPrimaryKeyColumns();
		this.metaModelName = d2rqClass.getMetaModelName();
		this.label = d2rqClass.getLabel();
		this.metricLabels = d2rqClass.getMetricLabels();

		this.d2rqClass = d2rqClass;
		// Back-link from the D2RQ class to this type. initProperties of other types uses it to
		// resolve their associated artifact types.
		d2rqClass.setDwMetaType(this);
	}
	
	public String getDbTableName() {
		return this.dbTableName;
	}	
	
	public String getMetaModelName() {
		return this.metaModelName;
	}		
	
	public String[] getMetricLabels() {
		return this.metricLabels;
	}	
	
	public DwMetaType[] getAssociatedArtifactTypes() {
		if (this.associatedArtifactTypes == null) {
			// Never returns null. The result is a fresh array, so changing it does not affect this
			// type.
			return new DwMetaType[0];
		}
		else {
			return this.associatedArtifactTypes.toArray(new DwMetaType[this.associatedArtifactTypes.size()]);
		}
	}

	@Override
	public void initProperties(BaseRestService service) {
		// The service is not used; properties always come from this type's D2RQ class.
		initProperties(getD2rqClass());
	}
	
	@Override
	protected MetaProperty createPropertyInstance(String uri, String name, String displayName) {
		return new DwMetaProperty(this, uri, name, displayName);
	}	
	
	@Override
	public void setTypeProperty(IMetaProperty aTypeProperty) {
		// Only the first type property is kept and later calls are ignored. In initProperties, the
		// first enumeration attribute labelled "Type" wins.
		if(this.getTypeProperty() == null) {
			super.setTypeProperty(aTypeProperty);
		}
	}
	
	/**
	 * Display name of the type. Uses the label if there is one, otherwise a
	 * message from DWMetaModelMessages if there are no related types.
	 * Otherwise just uses the inherited display name.
	 */
	@Override
	public String getDisplayName(Locale locale) {
		// A non-empty label always takes precedence over message lookups.
		if (this.label != null  &&  this.label.length() > 0) {
			// We have a label from D2RQ or data warehouse table
			return this.label;
		} else if (this.getRelatedMetaTypes().isEmpty()) {
			// The message key is the URI with "/", dots and spaces replaced by underscores.
			String messageKey = this.getURI().replace("/", QueryBuilderConstants.underscore).
					replace(QueryBuilderConstants.dot, QueryBuilderConstants.underscore).
					replace(" ", QueryBuilderConstants.underscore);
			return DWMetaModelMessages.getClientString(messageKey, locale);
		} else {
			return super.getDisplayName(locale);
		}
	}	
	
	/**
	 * Override getDescription to get description from client properties file
	 */
	@Override
	public String getDescription(Locale locale) {	
			
		String messageKey = this.getURI().replace("/", QueryBuilderConstants.underscore).
					replace(QueryBuilderConstants.dot, QueryBuilderConstants.underscore).
					replace(" ", QueryBuilderConstants.underscore) + "_DESC";
		String desc =  DWMetaModelMessages.getClientString(messageKey, locale);
		// A value that both starts and ends with "!" counts as no description, and the inherited
		// description is used.
		if (desc != null  &&  (!desc.startsWith("!")  ||  !desc.endsWith("!"))) {
			// we have a description
			return desc;
		} else {
			return super.getDescription(locale);
		}
				
	}	
	

	public void initProperties(D2rqClass d2rqClass) {
		
		// The flag is cleared before the null check, so this runs at most once per instance; a
		// null D2RQ class still uses up the single initialisation.
		if (!initProperties) {
			return;
		}
		
		initProperties = false;
		if (d2rqClass == null) {
			return;
		}
		
		// Remove VW_USER.USER_ID__ref or other reference columns that are contained in the result
		// and create a map contained the original property and the referencing identifier
		Set<D2rqProperty> namePropSet = new HashSet<>();
		List<D2rqProperty> d2rqPropList = d2rqClass.getD2rqPropertyList(true);
		for (D2rqProperty d2rqProperty : d2rqPropList) {
			
			String propUri = d2rqProperty.getName();

				// Console debug output is switched off for each property and restored at the end
				// of the same iteration.
				boolean isDebug = FileUtils.debugConsole; FileUtils.debugConsole = false;
					
				// Check if we have added a xxx_ID__ref to a property and not row object
				if (d2rqProperty.isEnumerationProperty() && propUri.endsWith(refStr)) {
		
					FileUtils.debug("LD> d2rqProperty: " + d2rqProperty.getPropertyUri());
					
					// Strips the 8-character "_ID__ref" suffix, e.g. "PRIORITY_ID__ref" becomes
					// "PRIORITY". The name column is then looked up in order: the explicit remap
					// table, the stripped name, and finally the stripped name plus "_NAME".
					propUri = propUri.substring(0, propUri.length() - refStr.length());
					
					D2rqProperty nameProperty = null;
					if(refPropertyToNameProperty.containsKey(propUri)) {
						nameProperty = d2rqClass.getD2rqPropertyMap().get(refPropertyToNameProperty.get(propUri));
					}
					else {
						nameProperty = d2rqClass.getD2rqPropertyMap().get(propUri);
						if (nameProperty == null) {
							propUri += "_NAME"; // XXXX_ID__ref properties (as opposed to XXXX__ref) should also be TEXT
							nameProperty = d2rqClass.getD2rqPropertyMap().get(propUri);
						}
					}
					
					String uri = d2rqProperty.getPropertyUri();
					if (nameProperty != null) {
						FileUtils.debug("LD> nameProperty: " + nameProperty.getPropertyUri());
						namePropSet.add(nameProperty);
						
						// We have found the Name column, we have to bind this property later to the new one the process below
						uri = nameProperty.getPropertyUri();

						// Replace the column if the _NAME column was found
						d2rqProperty.setColumn(nameProperty.getColumn());
					}
					else {	
						uri = uri.substring(0, uri.length() - refStr.length());
					}

					d2rqProperty.setPropertyUri(uri);
				}
			
				FileUtils.debugConsole = isDebug;
		}
			
		// Map from MetaProperty name withotu xxx_ID__ref to property (used to identify names)
		Map<String,DwMetaProperty> mapNamePropertyToLinkProperty = new HashMap<>();
		
		// create and add properties
		Set<DwMetaProperty> userPropSet = new HashSet<>();
		for (D2rqProperty d2rqProperty : d2rqClass.getD2rqPropertyList(true)) {
			
			// Ignore properties if we have found the _NAME 
			if (namePropSet.contains(d2rqProperty)) {
				continue;
			}
			
			String propUri = d2rqProperty.getPropertyUri();
			
			if (!propUri.endsWith("__label")
					&&  !propUri.endsWith("__access")
					&&  !d2rqProperty.getName().endsWith("_access")) {
				
				// Ignore aliased columns that are reached over two or more joins
				if (d2rqProperty.getAlias() != null  &&   d2rqProperty.getJoins().size() >= 2) {
					continue;
				}

				DwMetaProperty metaProperty = new DwMetaProperty(this, getOwner().getURI() + propUri, propUri, propUri, d2rqProperty);
			
				// Properties are keyed by URI, so a later property with the same URI replaces an
				// earlier one.
				this.properties.put(metaProperty.getURI(), metaProperty);	
				
				// Remember the property by its meta name to find the _NAME properties later
				mapNamePropertyToLinkProperty.put(d2rqProperty.getMetaName(), metaProperty);	
				
				// Register the user property if it is refering to the RIDW.VW_RESOURCE.RESOURCE_ID only
				if (! d2rqProperty.getMetaName().endsWith("link")  &&  d2rqProperty.joinsContain("RIDW.VW_RESOURCE.RESOURCE_ID")) {
					userPropSet.add(metaProperty);
				}
				
				if (metaProperty.isAttribute() && "Type".equals(metaProperty.getDisplayName(null)) 
						&& metaProperty.isEnumerationProperty()) {
					setTypeProperty(metaProperty);
				}
			}
		}
		
		// Set the "_NAME" property for filtering of user properties
		for (DwMetaProperty userProp : userPropSet) {
			
			DwMetaProperty namePropert = this.getNameProperty(userProp, mapNamePropertyToLinkProperty);
			if (namePropert != null) {
				// Link the name property (like xxx__NAME)
				namePropert.setOfUserType(true);
			}
			
			FileUtils.debug("LD1> " + (namePropert != null) + ", " + userProp.getName());
		}
			
		// initiate the associatedArtifactTypes
		List<D2rqClass> d2rqClassList = d2rqClass.getD2rqRefersToClassList();
		// Only referenced classes whose DwMetaType already exists are linked. The back-link is set
		// in the constructor, so a referenced type built after this call is left out.
		this.associatedArtifactTypes = new ArrayList<DwMetaType>(d2rqClassList.size());
		for (D2rqClass d2rq_Class : d2rqClassList) {
			DwMetaType dwMetaType = d2rq_Class.getDwMetaType();
			if(dwMetaType == null) {
				continue;
			}
			this.associatedArtifactTypes.add(dwMetaType);
		}
	}

	/**
	 * Returns the _NAME property or creates one if it is not found
	 */
	private DwMetaProperty getNameProperty(DwMetaProperty userProp, Map<String, DwMetaProperty> mapNamePropertyToLinkProperty) {
		
		String metaName = userProp.getD2rqProperty().getMetaName();
		if (metaName == null) {
			return null;
		}
		
		// Try to find the _NAME metatype
		String metaNameNameProp = null;
		// The suffixes are tried in array order and the first match wins. "_ID__ref" must come
		// before "__ref" because it also ends with "__ref": "OWNER_ID__ref" gives "OWNER_NAME",
		// not "OWNER_ID_NAME".
		for(String sufix : userPropSufixStrs) {
			if (metaName.endsWith(sufix)) {
				metaNameNameProp = metaName.substring(0, metaName.length() - sufix.length());
				metaNameNameProp += "_NAME"; // XXXX_ID__ref properties should also be TEXT

				break;
			}
		}
		
		if (metaNameNameProp == null) {
			return null;
		}
			
		
		DwMetaManager dwMetaManager = DwMetaManager.getInstance(this.getEndpoint());
		
		DwMetaProperty nameProperty = null;
		// Manually create the entry in the model
		String nameUri = metaNameNameProp;
		nameProperty = mapNamePropertyToLinkProperty.get(metaNameNameProp);
		// A _NAME property is built here only when none was registered and the meta name is not in
		// haveUserNameProperty. It reuses the user property's joins.
		if (nameProperty == null  &&  !Rational_DWExtension.haveUserNameProperty.contains(metaName)) {

			// We need to add it ourself if the _NAME property not has been found (for custom metamodels)
			D2rqProperty nameD2rqProperty = dwMetaManager.createD2RqProperty();
			nameD2rqProperty.setPropertyUri(nameUri);

			nameProperty = new DwMetaProperty(this, getOwner().getURI() + nameUri, nameUri, nameUri, nameD2rqProperty);
			nameProperty.setJoins(userProp.getJoins());
			
			// Register the property
			this.properties.put(nameProperty.getURI(), nameProperty);	
		}
		
		// Set the column of the name property from the first join
		if (nameProperty != null  &&  userProp.getJoins() != null  &&  userProp.getJoins().size() > 0  ) {
			
			String [] firstJoins = userProp.getJoins().get(0);
			
			if (firstJoins.length > 0) {
				
				// Only dots are replaced, e.g. "RIDW.VW_X.OWNER_ID" becomes
				// "RIDW_VW_X_OWNER_ID__ref". The first column is used only when this equals the
				// user property's URI without the model URI prefix.
				String  resourceIdCol =  firstJoins[0].replace(".", "_")  + "__ref";
				if ((getOwner().getURI() + resourceIdCol).equals(userProp.getURI())) {
					
					// We have a link table on the ID_ref - we have to take the first column (because the second is n/a as it is just a LINK)
					nameProperty.setColumn(firstJoins[0]); 
				}
				else {
					if (firstJoins.length > 1) {
						nameProperty.setColumn(firstJoins[1]); // this is the column - should be in two col csv is [0]=TABLE1.COL, [1]=TABLE2.COL, 
					}
				}
			}
		}
		
		return nameProperty;
		
	}
	
	@Override
	public String getShortID() {
		// Short ID is the URI with every "/" replaced by ":".
		return (getURI().replace("/",":"));
	}

	@Override
	public String getPrefix() {
		// The URI must contain ":", otherwise substring throws StringIndexOutOfBoundsException.
		return (getURI().substring(0,getURI().indexOf(":")));
	}
	
	public String getPrefixFromUri() {
		// The URI must contain "/", otherwise substring throws StringIndexOutOfBoundsException.
		return getURI().substring( 0, getURI().indexOf("/") );
	}
	
    /**
     * a list column names used to to create the uri for the instance
     * @return the column names
     */
	public String[] getUriPatternColumns() {
		return this.uriPatternColumns;
	}
	
	public String[] getPrimaryKeyColumns() {
		return this.primaryKeyColumns;
	}
	
	public Set<DwMetaProperty> getReferencingProperties() {
		// Created lazily, so callers always get the same non-null, mutable set.
		if(this.referencingProperties == null) {
			this.referencingProperties = new HashSet<DwMetaProperty>(); 
		}
		return this.referencingProperties;
	}
		
	public void addProperties(List<IMetaProperty> props) {
		// Null or empty input is ignored; entries with an existing URI replace the old property.
		if (props==null || props.isEmpty()) {return; }
		for (IMetaProperty prop: props) {
			this.properties.put(prop.getURI(), prop);
		}
	}
	
	/**
	 * @return the d2rqCalss which is the basis for this meta type
	 */
	public D2rqClass getD2rqClass() {
		return this.d2rqClass;
	}
	
	/**
	 * @param d2rqClass which is the basis for this meta type
	 */
	public void setD2rqClass(D2rqClass d2rqClass) {
		this.d2rqClass = d2rqClass;
	}
	
	@Override
	public IMetaProperty getProjectProperty() {

		IMetaProperty projectProperty = null;
		// Two URI forms are tried: the "__ref" column form first, then "table.column" under the
		// model URI with a "/" separator.
		String projectColumn = dbTableName.replace(QueryBuilderConstants.dot, QueryBuilderConstants.underscore) + QueryBuilderConstants.underscore + QueryBuilderConstants.projectIdColumn + "__ref"; 
		String projectURI = this.getMetaModel().getURI() + projectColumn;
        projectProperty = getProperty(projectURI, null, true);		
		if (projectProperty == null) {
			projectColumn = this.dbTableName + QueryBuilderConstants.dot + QueryBuilderConstants.projectIdColumn;
			projectURI = this.getMetaModel().getURI() + "/" + projectColumn;
	        projectProperty = getProperty(projectURI, null, true);
		}
		return projectProperty;
	}
	
	@Override
	public IMetaProperty getProjectNameProperty() {
		// Project name URI is the type URI plus the dot constant and "PROJECT_NAME".
		String name = this.getURI() + QueryBuilderConstants.dot + "PROJECT_NAME";
		return getProperty(name, null);
	}
	
	@Override
	public boolean hasCustomProperties() {
		for (IMetaProperty property : this.properties.values()) {
			if (property.isCustomProperty()) {
				return true;
			}
		}
		
		return false;
	}

	public IMetaProperty createSameTypeRelationship(DwMetaProperty.LinkTypeInfo linkInfo) {
		return createRelationship(linkInfo, null, null);
	}
	
	public IMetaProperty createRelationship(DwMetaProperty.LinkTypeInfo linkInfo, IMetaType targetMetaType, String targetIDProperty) {
		return createRelationship(linkInfo, targetMetaType, targetIDProperty, false);
	}
	
	public IMetaProperty createRelationship(DwMetaProperty.LinkTypeInfo linkInfo, IMetaType targetMetaType, String targetIDProperty, boolean useNormalDirectionOnTargetJoin) {

		// Create the link property
		DwMetaProperty metaProperty = (DwMetaProperty)this.createPropertyInstance(linkInfo.getLinkPropertyURI(), linkInfo.linkType, null);
		metaProperty.setLinkTypeInfo(linkInfo);
		metaProperty.setIsAttribute(false);
		// Lower bound 0 makes the link optional.
		metaProperty.setLowerBound(0);
		if (linkInfo.projectIds != null  &&  !linkInfo.projectIds.isEmpty()) {
			// We have a link which is not valid for all projects
			metaProperty.addProjects(linkInfo.projectIds);
		}
		
		if (targetMetaType != null) {
			metaProperty.setTypeURI(targetMetaType.getURI());
			metaProperty.setReferencedType(targetMetaType);
		}
		else {
			// With no target type the link points back to this type.
			metaProperty.setTypeURI(this.getURI());
			metaProperty.setReferencedType(this);
		}
		this.properties.put(linkInfo.getLinkPropertyURI(), metaProperty);

		// Create the join
		String sourceTable = this.getURI().split("/")[1];
		String linkTable = linkInfo.linkTableURI;
		
		List<String[]> joins = new ArrayList<String[]>(); 
		
		// First join is from the source table to the link table
		String [] join1 = new String[4];
		join1[0] = sourceTable + "." + linkInfo.rootIDProperty;
		
		// Add a column from the link table depending on the root_table and the link direction
		join1[1] = linkTable + "." + (linkInfo.source ? (useNormalDirectionOnTargetJoin ? linkInfo.rootIDProperty : linkInfo.sourceIDProperty) : linkInfo.targetIDProperty); 
		
		// A bidirectional link matches either end of the link row, so the opposite column is added
		// as an OR alternative.
		if (linkInfo.isBiDirectional()) {
			join1[1] += " OR " + linkTable + "." + (linkInfo.source ? linkInfo.targetIDProperty : linkInfo.sourceIDProperty); 
		}
		
		// Slots 2 and 3 hold the link type column and its quoted value; they stay null when the
		// link table has no type column.
		if (linkInfo.linkTypeProperty != null) {
			join1[2] =  linkTable + "." + linkInfo.linkTypeProperty;
			join1[3] = QueryBuilderConstants.quote + linkInfo.linkType + QueryBuilderConstants.quote;
		}

		// Add the join
		joins.add(join1);
		
		// Second join from the link table to the target object or table
		String [] join2 = new String[2];
		// This mirrors join1: it takes the link table column on the other end of the link.
		join2[0] = linkTable + "."  + (linkInfo.source ? linkInfo.targetIDProperty : (useNormalDirectionOnTargetJoin ? linkInfo.rootIDProperty : linkInfo.sourceIDProperty));
		
		if (linkInfo.isBiDirectional()) {
			join2[0] += " OR " + linkTable + "."  + (linkInfo.source ? linkInfo.sourceIDProperty : linkInfo.targetIDProperty);
		}
		
		if (targetMetaType != null) {
			// Add the target table join
			String targetTable = targetMetaType.getURI().split("/")[1];
			join2[1] = targetTable + "." + targetIDProperty;
		}
		else {
			// The target meta type is the source meta type - we have to base on the table alias
			join2[1] = sourceTable + "__alias." + linkInfo.rootIDProperty;
		}

		// Add the join
		joins.add(join2);

		// Add the link joins
		metaProperty.setJoins(joins);
		
		return metaProperty;	
	}

	@Override
	protected void copyMetaData(IMetaData srcMetaData) {
		// Nothing is copied, not even superclass data, unless the source is a DwMetaType. Arrays
		// and collections get new containers, but the elements and the D2RQ class are shared.
		if (srcMetaData instanceof DwMetaType) {
			DwMetaType srcMetaType = (DwMetaType)srcMetaData;
			super.copyMetaData(srcMetaType);
			
			this.d2rqClass = srcMetaType.d2rqClass;
			this.dbTableName = srcMetaType.dbTableName;
			this.metaModelName = srcMetaType.metaModelName;
			this.label = srcMetaType.label;
			if (srcMetaType.primaryKeyColumns != null) {
				this.primaryKeyColumns = Arrays.copyOf(srcMetaType.primaryKeyColumns, srcMetaType.primaryKeyColumns.length);
			}
			if (srcMetaType.uriPatternColumns != null) {
				this.uriPatternColumns = Arrays.copyOf(srcMetaType.uriPatternColumns, srcMetaType.uriPatternColumns.length);
			}
			if (srcMetaType.metricLabels != null) {
				this.metricLabels = Arrays.copyOf(srcMetaType.metricLabels, srcMetaType.metricLabels.length);
			}
			if (srcMetaType.referencingProperties != null) {
				this.referencingProperties = new HashSet<DwMetaProperty>(srcMetaType.referencingProperties);
			}
			if (srcMetaType.associatedArtifactTypes != null) {
				this.associatedArtifactTypes = new ArrayList<DwMetaType>(srcMetaType.associatedArtifactTypes);
			}
		}
	}
	
	@Override
	protected Class<?> getTraceClass() { return MetaType.class; }
	
	private static final String attrNamePrimaryKeyColumns = "primaryKeyColumns";
	private static final String attrNameUriPatternColumns = "uriPatternColumns";
	private static final String attrNameMetricLabels = "metricLabels";
	private static final String attrNameReferencingProperties = "referencingProperties";
	private static final String attrNameAssociatedArtifactTypes = "associatedArtifactTypes";
	private static final String attrNameDbTableName = "dbTableName";
	private static final String attrNameMetaModelName = "metaModelName";
	private static final String attrNameLabel = "label";
	
	@Override
	public void writeMetaDataToCache(MetaModelCache modelCache) throws Exception {
		super.writeMetaDataToCache(modelCache);
		// Null or empty arrays and collections are not written, so reading them back leaves the
		// current field values unchanged.
		if (this.primaryKeyColumns != null  &&  this.primaryKeyColumns.length > 0) {
			modelCache.writeAttributeList(attrNamePrimaryKeyColumns, Arrays.asList(this.primaryKeyColumns));
		}
		if (this.uriPatternColumns != null  &&  this.uriPatternColumns.length > 0) {
			modelCache.writeAttributeList(attrNameUriPatternColumns, Arrays.asList(this.uriPatternColumns));
		}
		if (this.metricLabels != null  &&  this.metricLabels.length > 0) {
			modelCache.writeAttributeList(attrNameMetricLabels, Arrays.asList(this.metricLabels));
		}
		if (this.referencingProperties != null  &&  this.referencingProperties.size() > 0) {
			modelCache.writeAttributeList(attrNameReferencingProperties, this. referencingProperties);
		}
		if (this.associatedArtifactTypes != null  &&  this.associatedArtifactTypes.size() > 0) {
			modelCache.writeAttributeList(attrNameAssociatedArtifactTypes, this.associatedArtifactTypes);
		}
		if (this.dbTableName != null) {
			modelCache.writeAttributeValue(attrNameDbTableName, this.dbTableName);
		}
		if (this.metaModelName != null) {
			modelCache.writeAttributeValue(attrNameMetaModelName, this.metaModelName);
		}
		if (this.label != null) {
			modelCache.writeAttributeValue(attrNameLabel, this.label);
		}
	}

	@Override
	public void readMetaDataFromCache(MetaModelCache modelCache) throws Exception {
		super.readMetaDataFromCache(modelCache);
		
		List<String> valueList = (List<String>)modelCache.readAttributeList(attrNamePrimaryKeyColumns, MetaModelCache.Attr_Kind.String);
		if (valueList != null  &&  valueList.size() > 0) {
			this.primaryKeyColumns = new String[valueList.size()];
			this.primaryKeyColumns = valueList.toArray(this.primaryKeyColumns);
		}
		
		valueList = (List<String>)modelCache.readAttributeList(attrNameUriPatternColumns, MetaModelCache.Attr_Kind.String);
		if (valueList != null  &&  valueList.size() > 0) {
			this.uriPatternColumns = new String[valueList.size()];
			this.uriPatternColumns = valueList.toArray(this.uriPatternColumns);
		}

		valueList = (List<String>)modelCache.readAttributeList(attrNameMetricLabels, MetaModelCache.Attr_Kind.String);
		if (valueList != null  &&  valueList.size() > 0) {
			this.metricLabels = new String[valueList.size()];
			this.metricLabels = valueList.toArray(this.metricLabels);
		}
		
		// These fields are assigned whatever the cache returns, including when nothing was
		// written.
		this.referencingProperties = (Set<DwMetaProperty>)modelCache.readAttributeList(attrNameReferencingProperties, MetaModelCache.Attr_Kind.MetaProperty);
		this.associatedArtifactTypes = (List<DwMetaType>)modelCache.readAttributeList(attrNameAssociatedArtifactTypes, MetaModelCache.Attr_Kind.MetaType);
		this.dbTableName = (String)modelCache.readAttributeValue(attrNameDbTableName, MetaModelCache.Attr_Kind.String);
		this.metaModelName = (String)modelCache.readAttributeValue(attrNameMetaModelName, MetaModelCache.Attr_Kind.String);
		this.label = (String)modelCache.readAttributeValue(attrNameLabel, MetaModelCache.Attr_Kind.String);
	}

	@Override
	public Map<String, Object> getComparisonData() {
		Map<String, Object> comparisonData = super.getComparisonData();
		
		// Arrays are wrapped as lists so comparison is by content rather than by array identity.
		comparisonData.put(attrNamePrimaryKeyColumns, this.primaryKeyColumns == null ? null : Arrays.asList(this.primaryKeyColumns));
		comparisonData.put(attrNameUriPatternColumns, this.uriPatternColumns == null ? null : Arrays.asList(this.uriPatternColumns));
		comparisonData.put(attrNameMetricLabels, this.metricLabels == null ? null : Arrays.asList(this.metricLabels));
		comparisonData.put(attrNameReferencingProperties, this.referencingProperties);
		comparisonData.put(attrNameAssociatedArtifactTypes, this.associatedArtifactTypes);
		comparisonData.put(attrNameDbTableName, this.dbTableName);
		comparisonData.put(attrNameMetaModelName, this.metaModelName);
		comparisonData.put(attrNameLabel, this.label);
		
		return comparisonData;
	}
	
}
