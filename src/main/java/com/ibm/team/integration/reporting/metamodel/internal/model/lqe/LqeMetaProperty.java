/*
 * Describes one property of a metamodel type and extends the base property with per-project
 * enumeration values, inverse-relationship labels and predicates, and a flag for values held in a
 * container. initialize reads the property's query triples and any enumeration triples, then
 * merges the per-project enumeration map through initProjectEnumPropertyValues. applyExtension may
 * add inverse data later, but only when shape triples did not already supply it.
 * getListOfPossibleValues answers from the in-memory per-project map first. Otherwise it does a
 * live lookup, run as a functional user when one exists, and restores the request's original user
 * afterwards. copyMetaData, the cache read and write methods and getComparisonData carry the same
 * fields through copies, the metamodel cache and comparisons.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.ILqeMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaPropertyExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaData;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.LQEMetaModelMessages;
import com.ibm.team.integration.reporting.model.validation.ResourceShapeManager;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LqeMetaProperty extends MetaProperty implements ILqeMetaProperty {

    /**
     * Keys are project ids, or LQEEnumerationExtension.ALL_PROJECTS when the values apply to every
     * project. A null list means the project is known but has no values loaded yet, and
     * initProjectEnumPropertyValues only fills such null slots.
     */
    private Map<String, List<EnumerationValue>> projectEnumPropertyValues = null;  // cached enum values per project
	
	/**
	 * Set to true by initialize only when some project holds a non-empty list; it can also arrive
	 * through copyMetaData or the cache. isEnumerationProperty returns true on it without asking
	 * the enumeration extension.
	 */
	private boolean hasEnumValues = false;
	
	/**
	 * Pairs an inverse label with its optional language tag and gives them value equality, so that
	 * List.contains can drop duplicates in inverseLabels.
	 */
	public static class LabelLang {
		private String label;
		private String lang;
		
		public LabelLang(String label, String lang) { this.label = label; this.lang = lang; }

		public String getLabel() { return label; }
		public String getLanguage() { return lang; }
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LabelLang))
				return false;
			LabelLang that = (LabelLang)obj;
			// Labels compare case-sensitively, and two languages match only when both are null or
			// equal. equals and hashCode both call methods on label, so label must not be null
			// when they are used.
			if (this.label.equals(that.label) && ((this.lang == null && that.lang == null) || (this.lang != null && this.lang.equals(that.lang))))
				return true;
			return false;
		}
		@Override
		public int hashCode() {
			// Consistent with equals: a null language adds nothing, so "Parent" and "Parent"@en
			// usually hash differently and never compare equal.
			int hashCode = label.hashCode();
			if (lang != null)
				hashCode += (lang.hashCode() * 13);   // 13 is an arbitrary prime number
			return hashCode;
		}

		@Override
		public String toString() {
			String quotedLabel = (label == null) ? "null" : '"' + label + '"';
			// For example, label Parent with lang en gives "Parent"@en, and a null label with no
			// lang gives null.
			return (lang == null) ? quotedLabel : quotedLabel + '@' + lang;
		}
	};
	
	/**
	 * Set only by a shape-data run of extractInverseRelationshipData; once true, applyExtension
	 * ignores extension triples for inverse data.
	 */
	private boolean inverseDataSetByShape = false;
	private List<LabelLang> inverseLabels = null;  // normally one label, but multiple for multilingual inverse
	private IMetaProperty.PropertyConflict inverseConflict = null;  // conflict if multilingual inverse labels differ
	private List<String> inversePredicates = null; // normally one predicate, but multiple for shared inverse node

	private boolean storesValuesInContainer = false; // to differentiate between meta model properties and jrs:Containers
	
    /**
     * Column name in query result rows that holds the language tag of the value.
     */
    private static final String OBJECT_LANG_VAR = "value_lang";
    
    /**
     * Constructs a LQE meta property object
     * 
     * @param owner
     *            The type owning this property
     * @param uri
     *            The property uri in endpoint
     * @param name
     *            The property name
     * @param displayName
     *            The property display name
     */
    public LqeMetaProperty(IMetaType owner, String uri, String name, String displayName) {
        super(owner, uri, name, displayName);
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The message key is derived from the property URI. For some owner types, a few property
        // URIs are pointed at the key of another property below so that they show that property's
        // display name.
        String key = getUriAsMessageKey();
    	
    	// Remapping only happens when the owner is an LqeMetaType; for any other owner the
    	// URI-derived key is used as is.
    	if (getOwner() instanceof LqeMetaType) {
    		LqeMetaType parentType = (LqeMetaType) getOwner();
    		if (parentType.rtcInternalWorkItemTypeUri != null || parentType.getURI().equals("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem") || parentType.getURI().equals("http://open-services.net/ns/cm#ChangeRequest")) {
    			// Mappings from LQE metamodel property names to display names for work items and change requests
    			if (getURI().equals("http://jazz.net/ns/process#iteration"))
    				key = "jazz_net_xmlns_prod_jazz_rtc_cm_1_0_plannedFor";
    			else if (getURI().equals("http://open-services.net/ns/cm#fixed"))
    				key = "open_services_net_ns_cm_resolved";
    		}
    		else if (parentType.getURI().equals("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/TimeSheetEntry")) {
    			// Mappings from LQE metamodel property names to display names for time sheets
    			if (getURI().equals("http://purl.org/dc/terms/creator"))
    				key = "purl_org_dc_terms_contributor";
    			else if (getURI().equals("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/startDate"))
    				key = "jazz_net_xmlns_prod_jazz_rtc_cm_1_0_workDate";
            }
    	}
    	
        String result = LQEMetaModelMessages.getClientString(key, locale);
        // A null result or one starting with "!" is treated as a missing message, and the base
        // class display name is used instead.
        if (null == result || result.indexOf("!") == 0) { //$NON-NLS-1$
            result = super.getDisplayName(locale);
        }
        return result;
    }

    @Override
    public String getDescription(Locale locale) {
        // Same lookup and fallback as getDisplayName, using the URI key with a "_description"
        // suffix and no per-type remapping.
        String key = getUriAsMessageKey() + "_description"; //$NON-NLS-1$
        String result = LQEMetaModelMessages.getClientString(key, locale);
        if (null == result || result.indexOf("!") == 0) { //$NON-NLS-1$
            result = super.getDescription(locale);
        }
        return result;
    }

    public void initialize(List<QueryResultsEntry> propTriples, List<QueryResultsEntry> enumTriples, String enumValueType) {
        Logger traceLogger = getTraceLogger();
        final String METHOD_NAME = "initialize"; //$NON-NLS-1$
        if (traceLogger.isTraceEnabled()) {
            traceMethodEntry(METHOD_NAME, true, "propTriples", //$NON-NLS-1$
                    QueryResultsEntry.formatQueryResultsEntries(propTriples, "    "), "enumTriples", QueryResultsEntry.formatQueryResultsEntries(enumTriples, "    "), "enumValueType", enumValueType); //$NON-NLS-1$
        }

        // The base initialization runs first, so the type URI, attribute flag and conflict it sets
        // can be overridden below for enumerations.
        super.initialize(propTriples);
        
        Map<String, List<EnumerationValue>> projectEnumValues = null;
        // Each distinct project id from the project-area triples becomes a key with a null list.
        // The map is then passed to processEnumValueTriples and checked afterwards for non-empty
        // lists.
        List<QueryResultsEntry> projectTriples = filterTriples(propTriples, "predicate", ResourceShapeManager.process_projectArea.getURI());
        if (projectTriples.size() > 0) {
            projectEnumValues = new HashMap<String, List<EnumerationValue>>();
            for(QueryResultsEntry triple : projectTriples) {
            	String projectId = triple.get("value");
            	// A repeated project id is skipped, so it keeps a single entry.
            	if (!projectEnumValues.keySet().contains(projectId))
            		projectEnumValues.put(projectId, null);
            }
        }
        
        /**** Check if the property stores its values directly, or if it references a jrs:Container. ******************/
        List<QueryResultsEntry> inContainerTriples = filterTriples(propTriples, "predicate", MergedShape.inContainer.getURI(), JrsVocabulary.inContainer.getURI());
        // Only the first matching triple counts, and only a value that Boolean.parseBoolean
        // accepts (for example "true" or "TRUE") sets the flag. Nothing here sets it back to
        // false.
        if (inContainerTriples.size() > 0) {
        	String booleanStr = inContainerTriples.get(0).get("value");
        	if (Boolean.parseBoolean(booleanStr))
        		storesValuesInContainer = true;
        }

        /**** Check if the property has associated inverse property info ****/
        IMetaModel.MetaModelKind metaModelKind = getMetaModelKind();
        // Inverse data is read from the property triples only for resource-shape and merged-shape
        // metamodels. Passing true marks that data as coming from the shape, which blocks
        // applyExtension from replacing it.
        if (metaModelKind == IMetaModel.MetaModelKind.LQE_ResourceShape || metaModelKind == IMetaModel.MetaModelKind.LQE_MergedShape)
        	extractInverseRelationshipData(propTriples, true);
        
        if (enumTriples != null && enumTriples.size() > 0) {
            // Enumeration triples with no project triples are filed under the single ALL_PROJECTS
            // key, so getListOfPossibleValues returns them for any project filter.
            if (projectTriples == null || projectTriples.isEmpty()) {
                // No projects listed, mark with ALL_PROJECTS
                projectEnumValues = new HashMap<String, List<EnumerationValue>>();
                projectEnumValues.put(LQEEnumerationExtension.ALL_PROJECTS, null);
            }

            setIsAttribute(true);        // an enum should be treated as a literal value
            setTypeURI("http://www.w3.org/2001/XMLSchema#string");             // an enum must be treated as a literal value
            boolean isTree = false;   
            // The values form a tree as soon as any one enumeration triple has a non-empty
            // enumParent.
            for (QueryResultsEntry enumResult : enumTriples) {
                String enumParent = enumResult.get("enumParent");
                if (enumParent != null && !enumParent.isEmpty()) {
                    isTree = true;
                    break;
                }
            }
            
            // Kind selection: a Reference or Resource value type gives DEREF_TREE_VALUES for a
            // tree or DEREF_VALUES for a flat list. Any other value type, including null, keeps
            // MULTI_VALUES.
            EnumPropertyKind enumTypeFlag = EnumPropertyKind.MULTI_VALUES;
            // Tree-style names are requested when there are two or more project keys, even for a
            // flat list, or when the URI is a known tree property. For example, projects A and B
            // give true.
            boolean formatNamesForTree = ((projectEnumValues != null && projectEnumValues.keySet().size() > 1) || (LQEEnumerationExtension.isEnumTreeProperty(getURI())));
            // This must run before the isHierarchicalProperty reads below, or the kind and the FQN
            // filter would use a stale value.
            setIsHierarchicalProperty(isTree);
            if (ResourceShapeManager.OslcReference.getURI().equals(enumValueType) || ResourceShapeManager.OslcResource.getURI().equals(enumValueType))
                enumTypeFlag = isHierarchicalProperty() ? EnumPropertyKind.DEREF_TREE_VALUES : EnumPropertyKind.DEREF_VALUES;
            setEnumPropertyKind(enumTypeFlag);
            // Filter by fully qualified name for hierarchical properties
            setFilterByFQN(isHierarchicalProperty());

            // A conflict is only set, never cleared, so a conflict recorded by super.initialize
            // survives when the enumeration names agree.
            PropertyConflict enumNameConflict = LQEEnumerationExtension.processEnumValueTriples(projectEnumValues, enumTriples, formatNamesForTree, this.getURI());
            if (enumNameConflict != null) {
            	this.setConflict(enumNameConflict);
            }
            // Recomputed from the filled map: true only when at least one project, ALL_PROJECTS
            // included, ended up with a non-empty list.
            hasEnumValues = false;
            if (projectEnumValues != null) {
            	for (String projectId : projectEnumValues.keySet()) {
            		List<EnumerationValue> enumValues = projectEnumValues.get(projectId);
            		if (enumValues != null && enumValues.size() > 0) {
            			hasEnumValues = true;
            			break;
            		}
            	}
            }
        }
        else if (LQEEnumerationExtension.getInstance().isEnumerationProperty(this)) {
            setIsAttribute(true);        // an enum should be treated as a literal value
            setTypeURI("http://www.w3.org/2001/XMLSchema#string");             // an enum must be treated as a literal value
            hasEnumValues = false;
        }
        
        // Merges rather than replaces: an existing map keeps its non-null lists, and a null
        // argument leaves the field unchanged.
        initProjectEnumPropertyValues(projectEnumValues);
        
    }
    
    /**
     * With the map gone, getListOfPossibleValues skips the in-memory path and getProjects returns
     * null until values or projects are added again.
     */
    public void clearProjectEnumPropertyValues() {
        this.projectEnumPropertyValues = null;
    }

    /**
     * Returns whether anything changed. With an existing map {A:[x], B:null} and new {A:[w],
     * B:[y], C:[z]}, B and C are stored, A keeps [x], and the result is true.
     */
    public boolean initProjectEnumPropertyValues(Map<String, List<EnumerationValue>> newProjectEnumPropertyValues) {
        Logger traceLogger = getTraceLogger();
        final String METHOD_NAME = "initProjectEnumPropertyValues"; //$NON-NLS-1$
        if(traceLogger.isTraceEnabled()) {
            traceMethodEntry(METHOD_NAME, true, "newProjectEnumPropertyValues", formatEnumPropertyValues(newProjectEnumPropertyValues)); //$NON-NLS-1$
        }
        
        boolean updated = false;
        if (projectEnumPropertyValues != null) {
            // Add the per-project arrays from newProjectEnumPropertyValues onto the projectEnumPropertyValues, (but don't modify values off existing keys)
            if (newProjectEnumPropertyValues != null) {
                for (String projectId : newProjectEnumPropertyValues.keySet()) {
                    // get returning null covers both a missing key and a key with a null list. The
                    // new entry is put in either case, and updated becomes true even if the new
                    // list is itself null.
                    if (projectEnumPropertyValues.get(projectId) == null) {
                        projectEnumPropertyValues.put(projectId, newProjectEnumPropertyValues.get(projectId));
                        updated = true;
                    }
                }
            }
        }
        else if (newProjectEnumPropertyValues != null && !newProjectEnumPropertyValues.isEmpty()) {
            // With no map yet, the caller's map becomes the field itself rather than a copy, so
            // later changes made through either reference are shared. An empty new map is ignored.
            projectEnumPropertyValues = newProjectEnumPropertyValues;
            updated = true;
        }

        return updated;
    }

    /**
     * Builds the trace text, one indented line per project and one further-indented line per
     * value; a null map yields null.
     */
    private String formatEnumPropertyValues(Map<String, List<EnumerationValue>> projectEnumPropertyValues) {
        if (projectEnumPropertyValues == null)
            return null;
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, List<EnumerationValue>> entry : projectEnumPropertyValues.entrySet()) {
            if (!first) {
                builder.append('\n');
            }
            builder.append("    ").append(entry.getKey()).append('=');
            if (entry.getValue() != null) {
                for (EnumerationValue enumerationValue : entry.getValue()) {
                    builder.append("\n        ").append(enumerationValue); //$NON-NLS-1$
                }
            }
            first = false;
        }
        return builder.toString();
    }
    @Override
    public boolean isEnumerationProperty() {
        // A non-attribute is never an enumeration. Otherwise a cached hasEnumValues answers at
        // once, and only then is the extension asked.
        if (!isAttribute())
            return false;
        if (hasEnumValues)
        	return true;
        else
        	return LQEEnumerationExtension.getInstance().isEnumerationProperty(this);
    }

    /**
     * Returns the list of possible values associated with this enum value.
     * 
     * @param projectIds
     *            the list of project to query.
     * @param limitNumberOfResults
	 *            whether the number of results should be limited
     * @return  List of EnumerationValues, or null if the property has no enum values
     */
    @Override
    public List<EnumerationValue> getListOfPossibleValues(List<String> projectIds, String searchString, boolean showArchived, boolean limitNumberOfResults, BaseRestService service)
    {
        // The component property goes on to the lookup even when it is not an attribute.
        boolean isComponentProperty = "http://open-services.net/ns/config#component".equals(getURI());
        if (!isAttribute() && !isComponentProperty)
            return null;
        
        // Needs a servlet request on the current thread; it is used for duplicate removal and for
        // switching the user account below.
        HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
        
        // First handle enum values cached for this property in-memory.
        
        if (projectEnumPropertyValues != null) {
            // Unions the lists of the requested projects. A null projectIds accepts every project,
            // and ALL_PROJECTS lists are always included. For example, {A:[x], B:[y], ALL:[z]}
            // with projectIds [A] gives [x, z].
            List<EnumerationValue> enumPropertyValues = new ArrayList<EnumerationValue>();
            for (String projectId : projectEnumPropertyValues.keySet()) {
                List<EnumerationValue> enumValues = projectEnumPropertyValues.get(projectId);
                if (enumValues != null && (projectIds == null || projectIds.contains(projectId) || LQEEnumerationExtension.ALL_PROJECTS.equals(projectId))) {
                	enumPropertyValues.addAll(enumValues);
                }
            }
            // An empty union, for instance when all matching projects have null lists, falls
            // through to the live lookup instead of returning an empty list.
            if (enumPropertyValues.size() > 0) {
            	enumPropertyValues = LQEEnumerationExtension.removeDuplicateEnumValues(enumPropertyValues, servletRequest);
            	return enumPropertyValues;
            }
        }
        
        // Without a service no live lookup is possible, so null is returned even though cached
        // projects may exist.
        if (service == null)
            return null;

        List<EnumerationValue> values = null;
        
        // The owner must be a MetaData, because its metamodel type supplies the endpoint that is
        // queried.
        EndpointBean endpoint = ((MetaData) getOwner()).getMetamodelType().getDataSource();
        
		// Run the lookup as the functional user, if there is one
		UserAccountBean origUser = HttpUtil.getUserAccountFromRequest(servletRequest);
		// The original account is read before any switch so that the finally block can put it
		// back.
		UserAccountBean functionalUser = null;
		functionalUser = AuthenticationUtil.getFunctionalUserAccount(servletRequest);
		if (functionalUser != null) {
			HttpUtil.addUserAccountToRequest(servletRequest, functionalUser);
		}

        // The try/finally puts the original account back even when getEnumeration throws.
        try {
            values = LQEEnumerationExtension.getInstance().getEnumeration(this, projectIds, endpoint, searchString, service);
        } finally {
            // The original account, or none, is restored whenever a functional user was put on the
            // request (a null attribute value removes the attribute).
            if (functionalUser != null) {
                servletRequest.setAttribute("userAccount", origUser); //$NON-NLS-1$
            }
        }
		
        return values;
        
    }

    public List<IMetaType> getReferencedTypes() {
        // When no candidate type URIs exist, the single resolved type is returned, or an empty
        // list if it is null. Otherwise every URI is resolved through resolvesTypes.
        List<IMetaType> targetTypes = new ArrayList<IMetaType>();

        IMetaType targetType = null;
        List<String> possibleTypeURIs = this.getTypeURIs();
        if ((possibleTypeURIs == null) || (possibleTypeURIs.size() == 0)) {
            targetType = getType();
            if (targetType != null) {
                targetTypes.add(targetType);
            }
        } else {
            targetTypes.addAll(this.resolvesTypes(possibleTypeURIs));            
        }

        return targetTypes;
    }

	@Override
	public Collection<String> getProjects() {
		// Returns a copy of the keys without ALL_PROJECTS, so editing it does not touch the map.
		// Projects with null lists are included, and an unset map gives null rather than an empty
		// list.
		if(projectEnumPropertyValues != null) {
			Collection<String> projectIds = new ArrayList<String>(projectEnumPropertyValues.keySet());
			projectIds.remove(LQEEnumerationExtension.ALL_PROJECTS);
			return projectIds;
		} else {
			return null;
		}
	}
	
	@Override
	public void addProjects(Collection<String> projectIds) {
        // Registers project ids with null lists, creating the map if needed. Existing entries keep
        // their lists.
        Logger traceLogger = getTraceLogger();
        final String METHOD_NAME = "setProjects"; //$NON-NLS-1$
        if(traceLogger.isTraceEnabled()) {
            traceMethodEntry(METHOD_NAME, false, "projectIds", projectIds); //$NON-NLS-1$
        }

        // A null or empty collection is a no-op and does not create the map.
        if(projectIds == null || projectIds.size()<=0) {
            return;
        }
        if(projectEnumPropertyValues == null) {
            projectEnumPropertyValues = new HashMap<String,List<EnumerationValue>>();
        }
        for(String projectId : projectIds) {
            if(!projectEnumPropertyValues.keySet().contains(projectId)) {
                projectEnumPropertyValues.put(projectId, null);
            }
        }
	}
	
	/**
	 * These getters return the live lists, not copies.
	 */
	public List<LabelLang> getInverseLabels() { return inverseLabels; }
	public IMetaProperty.PropertyConflict getInverseConflict() { return inverseConflict; }
	public List<String> getInversePredicates() { return inversePredicates; }

	public void clearInverseData() {
        Logger traceLogger = getTraceLogger();
        final String METHOD_NAME = "clearInverseData"; //$NON-NLS-1$
        if(traceLogger.isTraceEnabled()) {
            traceMethodEntry(METHOD_NAME, false);
        }
		// inverseDataSetByShape is left unchanged, so if the shape had supplied inverse data,
		// applyExtension still skips extension triples after this reset.
		inverseLabels = null;
		inverseConflict = null;
		inversePredicates = null;
		setReversibleProperty(null);
	}

	/**
	 * True only when initialize found a true in-container triple, or the flag came from
	 * copyMetaData or the cache.
	 */
	public boolean valuesResideInContainer() { return storesValuesInContainer; }
	
    @Override
	public boolean applyExtension(MetaPropertyExt ext, BaseRestService service) {
		// The base extension is applied first, and its result is returned unchanged whatever
		// happens to the inverse data.
		boolean result = super.applyExtension(ext, service);
	    List<QueryResultsEntry> extraTriples = ext.getExtraTriples();
		// Extension triples fill inverse data only when the shape has not already set it, and with
		// false they never set the shape flag themselves.
		if (extraTriples != null && !inverseDataSetByShape)
			extractInverseRelationshipData(extraTriples, false);
		return result;
	}    

	/**
	 * Fills in inverseLabel and inversePredicate from the passed-in triples.
	 * Collects multi-valued and multi-lingual inverse labels.
	 *
	 * @param triples  The list of triples containing inverse metadata
	 * @param processingShapeData  Whether the triples come from the shape data
	 */
	private void extractInverseRelationshipData(List<QueryResultsEntry> triples, boolean processingShapeData) {
        Logger traceLogger = getTraceLogger();
        final String METHOD_NAME = "extractInverseRelationshipData"; //$NON-NLS-1$
        if(traceLogger.isTraceEnabled()) {
            traceMethodEntry(METHOD_NAME, true, "triples", QueryResultsEntry.formatQueryResultsEntries(triples, "    "), "processingShapeData", processingShapeData); //$NON-NLS-1$
        }
		if (triples == null)
			return;

		// Labels under the JRS or merged-shape predicates take priority. The oslc inverse-label
		// predicate is only searched when neither is present.
		List<QueryResultsEntry> invLabelTriples = filterTriples(triples, "predicate", JrsVocabulary.inversePropertyLabel.getURI(), MergedShape.inversePropertyLabel.getURI());
		if (invLabelTriples == null || invLabelTriples.size() == 0) {
			invLabelTriples = filterTriples(triples, "predicate", ResourceShapeManager.oslcinverseLabel.getURI());
			if (traceLogger.isTraceEnabled()) {
				traceLogger.trace("invLabelTriples=\n" + QueryResultsEntry.formatQueryResultsEntries(invLabelTriples, "    ")); //$NON-NLS-1$
			}
		}
		// With no label triples at all, the existing labels, predicates and conflict stay as they
		// were.
		if (invLabelTriples != null && invLabelTriples.size() > 0) {
			String defaultLabel = null;
			// A fresh list replaces any labels from an earlier call, and later triples are added
			// to it in order.
			inverseLabels = new ArrayList<LabelLang>();
			for (QueryResultsEntry triple : invLabelTriples) {
				String inverseLabel = triple.get("value");
				String inverseLabelLang = triple.get(OBJECT_LANG_VAR); // get the language localization for the specified value
				// Only untagged labels can conflict: the first becomes the default, and a later
				// one that differs ignoring case sets PropertyNames. For example, "Parent of" then
				// "parent of" gives no conflict, but "Parent of" then "Child of" does.
				if (inverseLabelLang == null || inverseLabelLang.isEmpty()) {
					// Track the default inverse property label, and look for conflicts among properties in different languages without
					// a language suffix
					if (defaultLabel == null)
						defaultLabel = inverseLabel;
					else if (!defaultLabel.equalsIgnoreCase(inverseLabel))
						inverseConflict = PropertyConflict.PropertyNames;  // not enough to bail when the first conflict is discovered because we want to track all LabelLangs.
				}
				// Duplicates follow LabelLang.equals, so "Parent"@en twice is stored once, while
				// "Parent" and "Parent"@en are both kept.
				LabelLang labelLang = new LabelLang(inverseLabel, inverseLabelLang);
				if (!inverseLabels.contains(labelLang))
					inverseLabels.add(labelLang);
			}
			
			// Inverse predicates are only read when at least one inverse label exists.
			List<QueryResultsEntry> invPredicateTriples = filterTriples(triples, "predicate", JrsVocabulary.inversePropertyDefinition.getURI(), MergedShape.inversePropertyDefinition.getURI());
			if (invPredicateTriples != null && invPredicateTriples.size() > 0) {
				if (traceLogger.isTraceEnabled()) {
					traceLogger.trace("invPredicateTriples=\n" + QueryResultsEntry.formatQueryResultsEntries(invPredicateTriples, "    ")); //$NON-NLS-1$
				}	
				// Repeated predicate URIs are kept once, in first-seen order.
				inversePredicates = new ArrayList<String>();
				for (QueryResultsEntry triple : invPredicateTriples) {
					String inversePredicate = triple.get("value");
					if (!inversePredicates.contains(inversePredicate))
						inversePredicates.add(inversePredicate);
				}
			}
			// When no predicate was found, a list left non-empty by an earlier call is kept.
			// Otherwise a fallback is added.
			if (inversePredicates == null || inversePredicates.size() == 0) {
				// default to forward property URI if no inverse defined
				if (inversePredicates == null)
					inversePredicates = new ArrayList<String>();
				if (inverseLabels.size() == 1 && inverseLabels.get(0).label.equals(getName()))
					inversePredicates.add(getURI());
				else {
					String fakeInversePredicate = getURI() + "_inv";
					inversePredicates.add(fakeInversePredicate);
				}
			}
			// The flag is only raised after label data was actually found in shape triples.
			if (processingShapeData)
				inverseDataSetByShape = true;
		}
	}
	
    /*
     * Keeps any oslc:Reference or oslc:Resource target types after the derived target types
     * have been processed, so that they can be dereferenced.
     */
    @Override
    public void processDerivedTargetTypes() {
        if (includeDerivedTargetTypes) {
            String typeUri;
            // Reference and Resource entries in the current type list are remembered before the
            // base call, because they are added back after it.
            List<String> typesToAdd = new ArrayList<String>();
            
            // Honor the original types and include any oslc:Reference or oslc:Resource types ...
            for (Iterator<String> typeURIsIter = getTypeURIs().iterator(); typeURIsIter.hasNext();) {
            	typeUri= typeURIsIter.next();
                if ("http://open-services.net/ns/core#Reference".equals(typeUri) || "http://open-services.net/ns/core#Resource".equals(typeUri))
                    typesToAdd.add(typeUri);
            }
            // The base processing may replace the type list with derived target types.
            super.processDerivedTargetTypes();
            if (!typesToAdd.isEmpty()) {
                // Put the original types back
                List<String> possibleTypes = new ArrayList<String>(getTypeURIs());
                for (Iterator<String> typeURIsIter = typesToAdd.iterator(); typeURIsIter.hasNext();) {
                	typeUri = typeURIsIter.next();
                    if (!possibleTypes.contains(typeUri))
                        possibleTypes.add(typeUri);
                }
                setTypeURIs(possibleTypes);
            }
        }
    }
    
    /**
     * The filter-by-FQN setting is left unchanged for the RQM category property.
     */
    @Override
    public void setFilterByFQN(boolean isCompareByName) {
    	// For the category property, the inherited setting keeps whatever value it had, including
    	// when initialize calls this method.
    	if (!LQEEnumerationExtension.RQM_Category.equals(getURI()))
    		super.setFilterByFQN(isCompareByName);
    }
    
    @Override
    protected Class<?> getTraceClass() {
        // Reports the base class, not this subclass, as the trace class.
        return MetaProperty.class;
    }

	@Override
	protected void copyMetaData(IMetaData srcMetaData) {
		// A source of any other class is ignored completely, including its base-class data,
		// because super.copyMetaData is not reached.
		if (!(srcMetaData instanceof LqeMetaProperty))
			return;
		LqeMetaProperty srcLqeProperty = (LqeMetaProperty) srcMetaData;
		super.copyMetaData(srcLqeProperty);
		
		// Shallow copy of the map; the value lists are shared
		if (srcLqeProperty.projectEnumPropertyValues != null && srcLqeProperty.projectEnumPropertyValues.size() > 0)
			projectEnumPropertyValues = new HashMap<String, List<EnumerationValue>>(srcLqeProperty.projectEnumPropertyValues);
		
		// Scalar fields are copied as they are, so a null inverseConflict in the source clears the
		// one here.
		hasEnumValues = srcLqeProperty.hasEnumValues;
		inverseDataSetByShape = srcLqeProperty.inverseDataSetByShape;
		inverseConflict = srcLqeProperty.inverseConflict;
		// A null or empty list in the source is not copied, so this object keeps whatever list it
		// already had.
		if (srcLqeProperty.inverseLabels != null && srcLqeProperty.inverseLabels.size() > 0)
			inverseLabels = new ArrayList<LabelLang>(srcLqeProperty.inverseLabels);
		if (srcLqeProperty.inversePredicates != null && srcLqeProperty.inversePredicates.size() > 0)
			inversePredicates = new ArrayList<String>(srcLqeProperty.inversePredicates);
		storesValuesInContainer = srcLqeProperty.storesValuesInContainer;  // primitive boolean
	}

	/**
	 * These names are used both to write and to read the cache and as comparison keys. Renaming
	 * one means entries written under the old name are no longer found.
	 */
	private static final String attrNameStoresValuesInContainer = "storesValuesInContainer";
	private static final String attrNameHasEnumValues = "hasEnumValues";
	private static final String attrNameProjectEnumPropertyValues = "projectEnumPropertyValues";

	@Override
	public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
		super.writeMetaDataToCache(cache);
		// Only a true flag or a non-empty map is written. On reading, an absent Boolean leaves the
		// field as it was, which for a fresh object is false.
		if (storesValuesInContainer)
			cache.writeAttributeValue(attrNameStoresValuesInContainer, storesValuesInContainer);
		if (hasEnumValues)
			cache.writeAttributeValue(attrNameHasEnumValues, hasEnumValues);
		if (projectEnumPropertyValues != null && projectEnumPropertyValues.size() > 0)
			cache.writeAttributeMap(attrNameProjectEnumPropertyValues, projectEnumPropertyValues);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
		super.readMetaDataFromCache(cache);
		Object value;
		// Anything other than a Boolean, including an absent attribute, leaves the flag unchanged.
		value = cache.readAttributeValue(attrNameStoresValuesInContainer, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
			storesValuesInContainer = ((Boolean) value).booleanValue();
		value = cache.readAttributeValue(attrNameHasEnumValues, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
			hasEnumValues = ((Boolean) value).booleanValue();
		// Unlike the flags, the map is always replaced by whatever readAttributeMap returns,
		// through an unchecked cast.
		projectEnumPropertyValues = (Map<String, List<EnumerationValue>>) cache.readAttributeMap(attrNameProjectEnumPropertyValues, MetaModelCache.Attr_Kind.Enum);
	}

	@Override
	public Map<String, Object> getComparisonData() {
		// Both flags are always included, so objects that differ only in a flag compare as
		// different.
		Map<String, Object> data = super.getComparisonData();
		data.put(attrNameStoresValuesInContainer, storesValuesInContainer);
		data.put(attrNameHasEnumValues, hasEnumValues);
		// Enumeration values are compared by URI, as a Map<ProjectUri, Map<EnumUri, Set<..._Wrapper>>>. The set
		// prevents duplicated enumeration values.
		if(projectEnumPropertyValues != null) {
			// Projects whose list is null or empty are left out, so a project known without values
			// compares the same as an absent one.
			Map<String, Map<String, Set<EnumerationValue.EnumerationValueComparisonWrapper>>> nonNullProjectEnumPropertyValues = new HashMap<String, Map<String, Set<EnumerationValue.EnumerationValueComparisonWrapper>>>();
			for(Map.Entry<String, List<EnumerationValue>> entry : projectEnumPropertyValues.entrySet()) {
				List<EnumerationValue> enumerationValues = entry.getValue();
				if(enumerationValues != null && !enumerationValues.isEmpty()) {
					String projectUri = entry.getKey();
					Map<String, Set<EnumerationValue.EnumerationValueComparisonWrapper>> enumerationWrappersByUri = nonNullProjectEnumPropertyValues.get(projectUri);
					if(enumerationWrappersByUri == null) {
						enumerationWrappersByUri = new HashMap<String, Set<EnumerationValue.EnumerationValueComparisonWrapper>>();
						nonNullProjectEnumPropertyValues.put(projectUri, enumerationWrappersByUri);
					}
					for(EnumerationValue enumerationValue : entry.getValue()) {
						String enumerationValueId = enumerationValue.getId();
						// Wrappers are grouped by enumeration id, and the set collapses wrappers
						// that are equal to each other.
						Set<EnumerationValue.EnumerationValueComparisonWrapper> enumerationValueWrappers = enumerationWrappersByUri.get(enumerationValueId);
						if(enumerationValueWrappers == null) {
							enumerationValueWrappers = new HashSet<EnumerationValue.EnumerationValueComparisonWrapper>();
							enumerationWrappersByUri.put(enumerationValueId, enumerationValueWrappers);
						}
						enumerationValueWrappers.add(enumerationValue.getEnumerationValueComparisonWrapper());
					}
					nonNullProjectEnumPropertyValues.put(entry.getKey(), enumerationWrappersByUri);
				}
			}
			// The key is present only when the map is non-null. A null map adds no entry, while a
			// map holding only null lists adds an empty map, so the two compare as different.
			data.put(attrNameProjectEnumPropertyValues, nonNullProjectEnumPropertyValues);
		}
		return data;
	}

}
