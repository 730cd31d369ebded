/*
 * Holds the shared behaviour of LQE metamodel extensions. It builds a template list of default
 * properties, copies them onto root types and wires each other type under its merged type, the RTC
 * work item type or its declared supertypes. A static pass over all metamodels pairs each link
 * property with its inverse, reusing or creating the inverse on the target type. It then moves
 * project ids between the paired properties. processBidirectionalLinks runs the linking over every
 * type before any project step, because the project step only follows pairs the linking has set.
 * The class also decides which metamodels are hidden and fills the prefix maps.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.metamodel.internal.extension.IMetamodelExtensionDefinition;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaData;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class AbstractLQEExtension implements IMetamodelExtensionDefinition {

	public final static String TypeUri_ChangeRequest = "http://open-services.net/ns/cm#ChangeRequest";
	public final static String TypeUri_WorkItem = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem";
	public final static String TypeUri_TimeSheetEntry = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/TimeSheetEntry";
	
	public final static String TypeUri_Uml = "http://jazz.net/ns/lqe/merge/gensym/dm/Rhapsody%20%20UML";

    public final static String TypeUri_AMResource = "http://open-services.net/ns/am#Resource";
    public final static String TypeUri_ArchitecureElement = "http://jazz.net/ns/lqe/merge/gensym/am/Architecture%20Element";

	/**
	 * Matched by prefix in isMetamodelHidden, so the entry without a trailing separator also
	 * covers any URI that merely begins with that text.
	 */
	private static List<String> hiddenMetamodels = new ArrayList<String>(5);

	static {
		hiddenMetamodels.add("http://open-services.net/ns/basicProfile#");
		hiddenMetamodels.add("http://open-services.net/ns/asset#");
		hiddenMetamodels.add("http://jazz.net/ns/pd#");
		hiddenMetamodels.add("http://www.w3.org/ns/ldp#");
		hiddenMetamodels.add("http://open-services.net/ns/core#");
		hiddenMetamodels.add("http://www.w3.org/2001/XMLSchema#");
		hiddenMetamodels.add("http://open-services.net/ns/config#");
		hiddenMetamodels.add("http://jazz.net/ns/dm");
	}
	
	/**
	 * Reads the configuration on every call: only a value that Boolean.parseBoolean accepts as
	 * true (case-insensitive "true") shows the types; a missing value or any other text hides
	 * them.
	 */
	public static boolean hideDMTypes() {
		String showDMTypes = AppConfiguration.getInstance().getRawProperty("show.dm.types"); 
		if (showDMTypes != null && Boolean.parseBoolean(showDMTypes)) {
			return false;
		} else { 
			return true;
		}
	}

	private static final Logger logger = Logger.getLogger(AbstractLQEExtension.class);

	/**
	 * Positions in the list built by getDefaultProperties: title, then URL, then identifier.
	 * addDefaultPropertiesToType picks the name, URL and reference ID roles by these slots, so
	 * reordering that list moves the roles.
	 */
	protected static final int NAME_PROPERTY_INDEX = 0;
	protected static final int URL_PROPERTY_INDEX = 1;
	protected static final int ID_PROPERTY_INDEX = 2;

	@Override
	public String getMetaTypes() {
		return null;
	}

	@Override
	public String getMetaProperties() {
		return null;
	}

	@Override
	public String getOntologyName() {
		return null;
	}

	@Override
	public List<EnumerationValue> getListOfPossibleValues() {
		return null;
	}

	/**
	 * Returns the property used as reference ID of a type. Subclasses may override this to return a different property.
	 */
	protected MetaProperty getIdentifierProperty() {
		// The result lands in the ID_PROPERTY_INDEX slot. A null return is tolerated, because
		// addDefaultPropertiesToType skips null entries, but the type then gets no reference ID
		// property.
		return createOwnerlessProperty(DCTerms.identifier, "http://www.w3.org/2001/XMLSchema#string");
	}

	protected List<MetaProperty> getDefaultProperties() {
		List<MetaProperty> properties = new ArrayList<MetaProperty>();
		properties.add(createOwnerlessProperty(DCTerms.title, "http://www.w3.org/2001/XMLSchema#string"));
		// Built by hand because it has no Jena Property: its URI is the xsd anyURI datatype
		// itself, and its name and label are both "URL".
		MetaProperty property = new LqeMetaProperty(null, "http://www.w3.org/2001/XMLSchema#anyURI", "URL", "URL");
		property.setIsAttribute(true);
		property.setUpperBound(1);
		property.setTypeURI("http://www.w3.org/2001/XMLSchema#anyURI");
		properties.add(property);
		properties.add(getIdentifierProperty());
		properties.add(createOwnerlessProperty(DCTerms.description, "http://www.w3.org/2001/XMLSchema#string"));
		properties.add(createOwnerlessProperty(DCTerms.creator, FOAF.Person.getURI()));
		properties.add(createOwnerlessProperty(DCTerms.created, "http://www.w3.org/2001/XMLSchema#dateTime"));
		properties.add(createOwnerlessProperty(DCTerms.contributor, FOAF.Person.getURI()));
		properties.add(createOwnerlessProperty(DCTerms.modified, "http://www.w3.org/2001/XMLSchema#dateTime"));
		// Built by hand so the name can be "shortName" while the URI stays shortTitle;
		// createOwnerlessProperty would take the name from the URI's local name.
		property = new LqeMetaProperty(null, "http://open-services.net/ns/core#shortTitle", "shortName", "Short Name");
		property.setIsAttribute(true);
		property.setUpperBound(1);
		property.setTypeURI("http://www.w3.org/2001/XMLSchema#string");
		properties.add(property);
		properties.add(createOwnerlessProperty(DCTerms.subject, "http://www.w3.org/2001/XMLSchema#string"));
		return properties;
	}

	/**
	 * Copies each template through metaType.createProperty and marks the copy as default. Role
	 * matching compares the template entries, not the copies. With a non-empty list of fewer than
	 * three entries, the get calls for the URL and ID slots throw.
	 */
	protected void addDefaultPropertiesToType(IMetaType metaType, List<MetaProperty> defProperties, IMetaModel.MetaModelKind metaModelKind) {

		if (defProperties.isEmpty())
			return;

		MetaProperty nameProperty = defProperties.get(NAME_PROPERTY_INDEX);
		MetaProperty urlProperty = defProperties.get(URL_PROPERTY_INDEX);
		MetaProperty idProperty = defProperties.get(ID_PROPERTY_INDEX);

		// Only LQE RDF types get all default properties, the others just name and URL
		int numProperties = metaModelKind == IMetaModel.MetaModelKind.LQE_RDF ? defProperties.size() : 2;
		for (int i = 0; i < numProperties; i++) {
			MetaProperty prop = defProperties.get(i);
			if (prop != null) {
				IMetaProperty newProp = metaType.createProperty(prop, null);
				((MetaProperty) newProp).setAsDefaultProperty();
				if (prop.equals(nameProperty)) {
					metaType.setNameProperty(newProp);
				} else if (prop.equals(idProperty)) {
					metaType.setReferenceIDProperty(newProp);
				} else if (prop.equals(urlProperty)) {
					metaType.setURLProperty(newProp);
				}
			}
		}
	}

	/**
	 * Hides the types returned by getHiddenTypes, copies the component descriptions, adds the default properties to types without super
	 * types and sets up the subtype relations, including those to merged types and to the RTC work item type.
	 * 
	 * @param metaModels
	 *            is the map of all metaModels in the system
	 */
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {

		if (logger.isTraceEnabled()) {
			logger.trace(toString() + ".updateProgrammatically()");
		}

		// One template list per call is shared by every type in the loop. Each type receives its
		// own copies through createProperty.
		List<MetaProperty> defProperties = getDefaultProperties();
		IMetaModel metaModel = metaModels.get(getOntologyURI());

		IMetaProperty versionSkew = null;
		IMetaProperty rbComponent = null;

		// RbInternalType in the core metamodel supplies the versionSkew and component properties.
		// When that type is absent both stay null, and the steps that use them below are skipped.
		IMetaModel coreMetaModel = metaModels.get("http://open-services.net/ns/core#");
		IMetaType rbInternalType = coreMetaModel.getTypeByURI("http://open-services.net/ns/core#RbInternalType");
		if (rbInternalType != null) {
			versionSkew = rbInternalType.getProperty(JrsVocabulary.versionSkew.getURI(), service);
			rbComponent = rbInternalType.getProperty(JrsVocabulary.component.getURI(), service);
		}
		// Metric shapes and the metric ontology get neither the version skew property nor the
		// component descriptions.
		if ((metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape) ||
				metaModel.getURI().equals("http://jazz.net/ns/lqe/metric#")) {
			versionSkew = null;
			rbComponent = null;
		}

		for (IMetaType metaType : metaModel.getTypes()) {

			logger.trace("Processing " + metaType + "...");
			// The base getHiddenTypes returns null, which hides nothing.
			List<String> hiddenTypeUris = getHiddenTypes();
			if ((hiddenTypeUris != null) && (hiddenTypeUris.contains(metaType.getURI()))) {
				logger.trace(toString() + ", hiding type because hiddenTypeUris=" + hiddenTypeUris);
				metaType.setHidden(true);
			}

			// The component property's descriptions are replaced with those of RbInternalType's
			// component, except on configuration types.
			IMetaProperty componentProp = metaType.getProperty("http://open-services.net/ns/config#component", service);
			if ((rbComponent != null) && (componentProp != null) &&
					(!OSLC_ConfigExtension.isConfigurationType(metaType))) {
				((MetaData)componentProp).copyDescriptions(rbComponent);
			}

			IMetaType mergedType = ((LqeMetaType) metaType).getMergedType();
			boolean rtcShapeType = ((LqeMetaType) metaType).getRtcInternalWorkItemType() != null;

			// The branches exclude each other. A type with supertypes that also has a merged type
			// is registered only under the merged type, not under its declared supertypes, and an
			// RTC shape type only under the work item type.
			List<IMetaType> superTypes = metaType.getSuperTypes();

			if (superTypes.size() == 0) {
				logger.trace("Type " + metaType + " has no superTypes. Adding default properties to type.");
				addDefaultPropertiesToType(metaType, defProperties, metaType.getMetaModelKind());
				if ((metaType.isPrimary()) && (versionSkew != null)) {
					metaType.createProperty(versionSkew, null);
				}
			} else if (mergedType != null) {
				logger.trace("Type " + mergedType + " is a merged type. Adding type " + metaType + " as a subtype of the merged type.");
				((MetaType) mergedType).addSubType(metaType.getURI());
			} else if (rtcShapeType) {
				logger.trace("The type is an RTC shape type");
				MetamodelType metamodelType = ((LqeMetaType) metaType).getMetamodelType();
				IMetaType workItemType = metamodelType.resolveType(TypeUri_WorkItem);
				if (workItemType != null) {
					logger.trace("Adding " + metaType + " as a subtype of the workItemType" + workItemType);
					((MetaType) workItemType).addSubType(metaType.getURI());
				}
			} else {
				logger.trace("Adding this type as a subtype of the superTypes " + superTypes);
				for (IMetaType superType : superTypes) {
					((MetaType) superType).addSubType(metaType.getURI());
				}
			}
		}
	}

	/**
	 * Links the properties of all types in the metamodels to their inverse properties and then propagates the projects between
	 * the linked properties.
	 */
	public static void processBidirectionalLinks(Map<String, IMetaModel> metaModels, BaseRestService service) {
		// Every type in every metamodel is linked before any project step runs, because
		// processProjectsForType only acts on properties whose reversible property was set here.
		for (IMetaModel metaModel : metaModels.values()) {

			for (IMetaType metaType : metaModel.getTypes()) {
				processReversiblePropertiesForType(metaType, service);
			}
		}

		// Runs exactly twice. Projects that a property gains after its pair was already visited,
		// for example through the supertype copy step, can reach the inverse only on the second
		// pass. Longer chains are not followed.
		for (int i = 0; i < 2; i++) {
			for (IMetaModel metaModel : metaModels.values()) {
				for (IMetaType metaType : metaModel.getTypes()) {
					processProjectsForType(metaType, service);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected static void processReversiblePropertiesForType(IMetaType sourceType, BaseRestService service) {
		// The source type plus all its supertypes. An existing inverse is accepted only if its
		// range contains one of these.
		List<IMetaType> sourceTypes = sourceType.getAllSuperTypes();
		sourceTypes.add(sourceType);

		for (IMetaProperty prop : sourceType.getProperties(service)) {
			List<LqeMetaProperty.LabelLang> inverseLabels = ((LqeMetaProperty)prop).getInverseLabels();
			List<String> inversePredicates = ((LqeMetaProperty)prop).getInversePredicates();
			IMetaProperty.PropertyConflict inverseConflict = ((LqeMetaProperty)prop).getInverseConflict();
			
			// Only link properties that carry inverse labels are paired; attributes and unlabelled
			// links are left alone.
			if ((!prop.isAttribute()) && (inverseLabels != null)) {
				String propertyURI = prop.getURI();
				IMetaProperty invProp = prop.getReversibleProperty(null);
				// Already paired one way, so the link is just made mutual and no search is done.
				if (invProp != null) { // Inverse property already exists
					invProp.setReversibleProperty(prop);
					prop.setReversibleProperty(invProp);
				} else {
					// Creation is allowed when there is exactly one inverse predicate containing
					// "_inv" after its first character, for example "...#parent_inv". It is also
					// allowed when the first inverse predicate is the property's own URI, which
					// makes it self-inverse.
					boolean createPropertyIfNotExists = ((inversePredicates != null) && (inversePredicates.size() == 1) && (inversePredicates.get(0).indexOf("_inv") > 0)) ||
							(inversePredicates.get(0).equals(propertyURI));

					
			// A validatedBy inverse also tries validatedByTestPlan, appended to the list searched
			// below.
			if (inversePredicates.contains("http://open-services.net/ns/rm#validatedBy")) {
						inversePredicates.add("http://open-services.net/ns/rm#validatedByTestPlan");
			}
					
					List<IMetaType> propTargetTypes = getUniqueTargetTypes(prop);
					// Generic Reference and Resource targets get no inverse.
					for (IMetaType targetType : propTargetTypes) {
						if (((targetType.getURI().equals("http://open-services.net/ns/core#Reference")) ||
							 (targetType.getURI().equals("http://open-services.net/ns/core#Resource")))) {
							continue;
						}
						// Takes the first predicate found on the target whose range reaches the
						// source hierarchy. When creation is allowed, the range check is skipped,
						// but invProp keeps the last lookup. An inverse already on the target,
						// such as one created for another source type, is then reused by the found
						// branch rather than created again.
						for (String inversePropertyURI : inversePredicates) {							
							invProp = targetType.getProperty(inversePropertyURI, null);
							if ((invProp == null) || createPropertyIfNotExists) {
								continue;
							}
							// Check that domain of inverse property agrees with range of forward property
							List<IMetaType> invPropTargetTypes = getUniqueTargetTypes(invProp);
							boolean invPropertyIsValid = false;
							for (IMetaType invPropertyTargetType : invPropTargetTypes) {
								if (sourceTypes.contains(invPropertyTargetType)) {
									invPropertyIsValid = true;
									break;
								}
							}
							if (!invPropertyIsValid) {
								// Special case for the Rhapsody UML type
								if ((invProp.getURI().equals("http://open-services.net/ns/qm#validatesRequirement")) &&
										(sourceType.getURI().equals(TypeUri_Uml))) {
									invPropertyIsValid = true;
								} else {
									invProp = null;
									continue;
								}
							}
							break;
						}
						if (invProp != null) {  // Found the inverse property so set it
							// Reuse widens the inverse's range to the source type. Existing
							// reversible links are kept, so the first pairing made stays in place.
							invProp.addTypeURIs(Collections.singletonList(sourceType.getURI()));
							if (invProp.getReversibleProperty(null) == null) {
								invProp.setReversibleProperty(prop);
							}
							if (prop.getReversibleProperty(null) == null) {
								prop.setReversibleProperty(invProp);
							}
						} else if (createPropertyIfNotExists) { // Inverse property doesn't exist so we are creating it
							// The new inverse starts as a copy of prop under the inverse URI. It
							// is marked pending so that processProjectsForType will either fill or
							// clear its projects, and its range is reset here and rebuilt below.
							String inverePropertyUri = inversePredicates.get(0);
							invProp = targetType.createProperty(prop, inverePropertyUri);
							((MetaProperty) invProp).setInverseProcessingPending(true);
							invProp.setTypeURIs(null);
							// Labels are grouped by language in sorted sets. Several labels in one
							// language are joined alphabetically, for example "Validated By" and
							// "Tested By" give "Tested By, Validated By". The label with no
							// language also becomes the property name.
							Map<String, TreeSet<String>> displayNamesMap = new HashMap<String, TreeSet<String>>();
							for (LqeMetaProperty.LabelLang labelLang : inverseLabels) {
								String language = labelLang.getLanguage();
								String label = labelLang.getLabel();
								TreeSet<String> labels = displayNamesMap.get(language);
								if (labels == null) {
									labels = new TreeSet<String>();
									displayNamesMap.put(language, labels);
								}
								labels.add(label);
							}
							for (Map.Entry<String, TreeSet<String>> e : displayNamesMap.entrySet()) {
								String language = e.getKey();
								TreeSet<String> displayNames = e.getValue();
								String displayName = null;
								if (displayNames.size() == 1) {
									displayName = displayNames.first();
								} else {
									displayName = FormatUtils.joinStrings(displayNames, ", ");
								}
								((MetaData)invProp).addDisplayName(language, displayName);
								if (language == null) {
									((LqeMetaProperty)invProp).setName(displayName);
								}
							}
							((LqeMetaProperty)invProp).clearInverseData();
							List<String> invPropTargetTypes = new ArrayList<String>();
							// When the target is a supertype of the source, the inverse's range is
							// prop's own unique targets, without Reference or Resource,
							// deduplicated and sorted. Otherwise the range is just the source
							// type.
							if (sourceType.getAllSuperTypes().contains(targetType)) {
								for (IMetaType propTargetType : propTargetTypes) {
									if (((propTargetType.getURI().equals("http://open-services.net/ns/core#Reference")) ||
										 (propTargetType.getURI().equals("http://open-services.net/ns/core#Resource"))) ||
										 (invPropTargetTypes.contains(propTargetType.getURI()))) {
										continue;
									}
									invPropTargetTypes.add(propTargetType.getURI());
								}
							} else {
								invPropTargetTypes.add(sourceType.getURI());
							}
							if (invPropTargetTypes.size() > 1) {
								Collections.sort(invPropTargetTypes);
							}
							invProp.addTypeURIs(invPropTargetTypes);
							invProp.setReversibleProperty(prop);
							// The inverse takes the stored inverse conflict only when prop itself
							// has no conflict.
							if (prop.getConflict() == null) {
								((LqeMetaProperty)invProp).setConflict(inverseConflict);
							}
							if (prop.getReversibleProperty(null) == null) {
								prop.setReversibleProperty(invProp);
							}
							// When the inverse's range leaves out the source and the target lacks
							// the forward property, the target also gets a pending copy of prop
							// pointing at the new inverse. invProp's own reverse link stays on
							// prop.
							if ((!(invPropTargetTypes.contains(sourceType.getURI()))) &&
									(targetType.getProperty(propertyURI, null) == null)) {
								IMetaProperty targetProp = targetType.createProperty(prop, null);
								((MetaProperty) targetProp).setInverseProcessingPending(true);
								targetProp.setReversibleProperty(invProp);
							}
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected static void processProjectsForType(IMetaType sourceType, BaseRestService service) {
		List<IMetaType> superTypes = sourceType.getAllSuperTypes();

		for (IMetaProperty prop : sourceType.getProperties(service)) {
			if (!prop.isAttribute()) {
				IMetaProperty invProp = prop.getReversibleProperty(null);
				if (invProp != null) {
					String propertyURI = prop.getURI();
					Collection<String> projectIds = prop.getProjects();
					Collection<String> invProjectIds = invProp.getProjects();
					if (prop.isInverseProcessingPending() || ((projectIds != null) && (!(projectIds.isEmpty())))) {
						if ((invProjectIds != null) && (!(invProjectIds.isEmpty()))) {
							prop.addProjects(invProjectIds);
						} else if (!(invProp.isInverseProcessingPending())) {
							((LqeMetaProperty)prop).clearProjectEnumPropertyValues();
							((LqeMetaProperty)prop).setInverseProcessingPending(false);
						}
					}
					if (invProp.isInverseProcessingPending() || ((invProjectIds != null) && (!(invProjectIds.isEmpty())))) {
						if ((projectIds != null) && (!(projectIds.isEmpty()))) {
							invProp.addProjects(projectIds);
						} else if (!(prop.isInverseProcessingPending())) {
							((LqeMetaProperty)invProp).clearProjectEnumPropertyValues();
							((LqeMetaProperty)invProp).setInverseProcessingPending(false);
						}
					}
					// When the inverse lives on a supertype, the supertype's own copy of the
					// forward property also receives the source's projects, but only if that copy
					// is pending or already has projects.
					IMetaType targetType = ((IMetaType) invProp.getOwner());
					if (superTypes.contains(targetType)) {
						IMetaProperty superTypeProp = targetType.getProperty(propertyURI, null);
						if (superTypeProp != null) {
							if (superTypeProp.isInverseProcessingPending() ||
									(((superTypeProp.getProjects()) != null) &&
									(!((superTypeProp.getProjects()).isEmpty())))) {
								if ((projectIds != null) && (!(projectIds.isEmpty()))) {
									superTypeProp.addProjects(projectIds);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps only referenced types that have no supertype in the same list, that is, the most
	 * general ones. Example: targets [Requirement, SubRequirement], where SubRequirement extends
	 * Requirement, give [Requirement].
	 */
	private static List<IMetaType> getUniqueTargetTypes(IMetaProperty property) {
		List<IMetaType> uniqueTypes = new ArrayList<IMetaType>();
		List<IMetaType> targetTypes = ((LqeMetaProperty)property).getReferencedTypes();
		for (IMetaType targetType : targetTypes) {
			List<IMetaType> superTypes = targetType.getAllSuperTypes();
			boolean targetTypeIsUnique = true;
			for (IMetaType superType : superTypes) {
				if (targetTypes.contains(superType)) {
					targetTypeIsUnique = false;
					break;
				}
			}
			if (targetTypeIsUnique) {
				uniqueTypes.add(targetType);
			}
		}
		return uniqueTypes;
	}

	protected MetaProperty createOwnerlessProperty(Property prop, String typeUri) {
		// No owner and single-valued. The name is the predicate's local name, for example
		// DCTerms.title gives "title", and the label is derived from it by formatForDisplay.
		MetaProperty property = new LqeMetaProperty(null, prop.getURI(), prop.getLocalName(), MetaType.formatForDisplay(prop.getLocalName()));
		property.setIsAttribute(true);
		property.setUpperBound(1);
		property.setTypeURI(typeUri);
		return property;
	}

	/**
	 * Prefix match against the fixed list first. Design Manager URIs are then hidden unless the
	 * configuration asks to show them.
	 */
	public static boolean isMetamodelHidden(String metamodelURI) {
		for (String hiddenmetaModelUri : hiddenMetamodels) {
			if (metamodelURI.startsWith(hiddenmetaModelUri)) {
				return true;
			}
		}
		// Design Manager types are hidden unless show.dm.types is set
		if (hideDMTypes() && metamodelURI.startsWith("http://jazz.net/ns/lqe/merge/gensym/dm/")) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getHiddenTypes() {
		return null;
	}

	@Override
	public List<String> getHiddenProperties(IMetaType metaType) {
		// An immutable empty list, so callers must not add to it.
		return Collections.emptyList();
	}

	@Override
	public void setUpPrefix(Map<String, String> resourceURLToPrefix, Map<String, String> prefixToResourceURL) {
		// Registers the pair in both directions. Map.put overwrites, so a later extension or
		// common prefix with the same key replaces this one.
		resourceURLToPrefix.put(getOntologyURI(), getPrefix());
		prefixToResourceURL.put(getPrefix(), getOntologyURI());
	}

	protected abstract String getPrefix();

	/**
	 * Fixed namespace and prefix pairs entered in both maps. Because put overwrites, whichever of
	 * this method and setUpPrefix runs last wins on a clash.
	 */
	public static void addCommonPrefixes(Map<String, String> resourceURLToPrefix, Map<String, String> prefixToResourceURL) {

		resourceURLToPrefix.put("http://purl.org/dc/terms/", "dcterms");
		prefixToResourceURL.put("dcterms", "http://purl.org/dc/terms/");

		resourceURLToPrefix.put("http://www.w3.org/2000/01/rdf-schema#", "rdfs");
		prefixToResourceURL.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");

		resourceURLToPrefix.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf");
		prefixToResourceURL.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

		resourceURLToPrefix.put("http://xmlns.com/foaf/0.1/", "foaf");
		prefixToResourceURL.put("foaf", "http://xmlns.com/foaf/0.1/");

		resourceURLToPrefix.put("http://jazz.net/ns/lqe/merge/", "merge");
		prefixToResourceURL.put("merge", "http://jazz.net/ns/lqe/merge/");

		resourceURLToPrefix.put("http://www.w3.org/2002/07/owl#", "owl");
		prefixToResourceURL.put("owl", "http://www.w3.org/2002/07/owl#");

		resourceURLToPrefix.put("http://www.w3.org/2001/XMLSchema#", "xsd");
		prefixToResourceURL.put("xsd", "http://www.w3.org/2001/XMLSchema#");

		resourceURLToPrefix.put("http://open-services.net/ns/config#", "oslc_config");
		prefixToResourceURL.put("oslc_config", "http://open-services.net/ns/config#");

		resourceURLToPrefix.put("http://www.w3.org/2004/02/skos/core#", "skos");
		prefixToResourceURL.put("skos", "http://www.w3.org/2004/02/skos/core#");

		resourceURLToPrefix.put("http://open-services.net/ns/cm-x#", "oslc_cmx");
		prefixToResourceURL.put("oslc_cmx", "http://open-services.net/ns/cm-x#");

		resourceURLToPrefix.put("http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/", "rtc_cmx");
		prefixToResourceURL.put("rtc_cmx", "http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/");

		resourceURLToPrefix.put("http://jazz.net/ns/scm#", "rtc_scm");
		prefixToResourceURL.put("rtc_scm", "http://jazz.net/ns/scm#");

		resourceURLToPrefix.put("http://jazz.net/ns/jrs#", "jrs");
		prefixToResourceURL.put("jrs", "http://jazz.net/ns/jrs#");

	}
	
	@Override
	public String toString() {
		// The text used in the trace logs of updateProgrammatically.
		return getClass().getSimpleName() + "(ontologyUri=" + getOntologyURI() + ", ontologyName=" + getOntologyName() + ')';
	}

}
