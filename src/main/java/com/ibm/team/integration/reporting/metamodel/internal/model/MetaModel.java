/*
 * Builds and holds a metamodel: a set of MetaType objects indexed both by lower-cased name and by
 * URI, a map of properties that have no domain type, and a table of project area names keyed by
 * URI. The constructor derives the URI and name from its arguments or the extension. It then
 * queries ontology types through the metamodel type and service when a service is given, adds the
 * extension's types, and finally computes the reporting path, which decides public visibility.
 * createType is the path through which all types are registered, under their main keys plus legacy
 * alias keys; the lookup methods read those two tables. applyExtension reuses or creates the types
 * an extension names and then applies each type extension, on a thread pool when this is an
 * LqeMetaModel.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.icu.lang.UCharacter;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaDataExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaTypeExt;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Equality and hash code extend the superclass ones with the revision string.
 */
public class MetaModel extends MetaData implements IMetaModel {

  private static final Logger logger = Logger.getLogger(MetaModel.class.getName());
  
//// Fields ////

  private String revision		= null;
  /**
   * Null until computeReportingPath runs; a non-empty value makes the model public.
   */
  private String reportingPath 	= null;
  
  /**
   * The constructor sets this only from the ontologyUri argument, so a URI that comes from the
   * extension alone leaves it false.
   */
  protected boolean hasOntology					= true;
  protected MetaModelKind metaModelKind 		= MetaModelKind.Unknown;
  protected String metaModelPrefix 				= null;
  /**
   * Null means not computed yet; getRequiredProjectTypes fills it once under _lock.
   */
  protected Set<String> requiredProjectTypes 	= null;
  
  /**
   * Filled by MetaType.processPropertyResults for LQE_RDF models; the getter hands out this same
   * map.
   */
  private Map<String, IMetaProperty>	propertiesWithNoDomain = new ConcurrentHashMap<String,IMetaProperty>();
  
  private Object _lock = new Object();
  
  /**
   * Named alias of ConcurrentHashMap used for both type tables.
   */
  protected static class TypeTable extends ConcurrentHashMap<String, MetaType> {
  }
  /**
   * Keys are lower-cased names plus their "%20"-stripped and "_20" variants, so several keys can
   * point at the same MetaType.
   */
  private final TypeTable metaTypesByName = new TypeTable();
  /**
   * Keys are full URIs plus their "%20" variants and, for LQE shape kinds, the model URI followed
   * by the type name.
   */
  private final TypeTable metaTypesByUri = new TypeTable();
  /**
   * Guards createType so that the name lookup, collision handling and all puts happen as one step.
   */
  private final Object typesLock = new Object();
  
  /**
   * Holds the first name recorded for each project area URI.
   */
  private final Map<String, String> projectAreaNameForUri = new ConcurrentHashMap<String, String>();
  /**
   * Key under which the project table is cached and reported in comparison data.
   */
  private static final String attrNameProjectUriNameTable = "projectUriNameTable";
    
  /**
   * An explicit URI wins over the extension's URI; with neither, the result is null.
   */
  private static String computeOntologyUri(String uri, MetaModelExt ext){
    String ontologyUri = null;
    if (uri != null) {
      ontologyUri = uri;
    } else if (ext != null) {
      ontologyUri = ext.getURI();
    }
    return ontologyUri;
  }

  
  private static String computeMetamodelName(String name, String uri, MetaModelExt ext){
    
    if (ext != null && ext.getName() != null) {
      name = ext.getName();
    } else if (name == null) {
      int index = uri.lastIndexOf("/");
      name = uri.substring(index + "/".length());
    }
    if (name == null){
      name = "unknown";
    }
    return name;
  }


  /**
   * Same as the full constructor with no resource shape prefix.
   */
  public MetaModel(MetamodelType metamodelType, String ontologyUri, String name, MetaModelKind metaModelKind, String revision, MetaModelExt ext, BaseRestService service){
    this(metamodelType, ontologyUri, name,  metaModelKind, revision, ext, null, service);
  }
  
  
  public MetaModel(MetamodelType metamodelType, String ontologyUri, String name, MetaModelKind metaModelKind, String revision, MetaModelExt ext, String prefix, BaseRestService service){
    super(null, computeOntologyUri(ontologyUri, ext), computeMetamodelName(name, ontologyUri, ext), null);
    Logger traceLogger = getTraceLogger();
    if (traceLogger.isTraceEnabled()){
      traceMethodEntry(getClass().getSimpleName(), false, "metamodelType", metamodelType, "name", name, "metaModelKind", metaModelKind);
    }
    // Must come before createTypes, because createType asks the metamodel type for data names.
    setMetamodelType(metamodelType);
    
    // "<live>" marks a model with no revision; equals and hashCode compare this value.
    this.revision = (revision != null)? revision : "<live>";
    this.metaModelPrefix = prefix;
    this.metaModelKind   = metaModelKind;
    hasOntology 	     = ontologyUri != null;

    if (service != null){
      // Service types are created before extension types, so an extension type with the same name
      // and URI reuses the queried one.
      createTypes(service);
    }
    
    if (ext != null){
      if (ext.getDescription() != null){
        addDescription(null, ext.getDescription());
      }
      
      for (MetaTypeExt typeExt : ext.getTypeExts()) {
        createType(typeExt.getURI(), typeExt.getName());
      }      
    }
    
    // Runs last, after the name is final; visibility follows from its result.
    computeReportingPath(ext);
    
    boolean visible = ((reportingPath != null) && (reportingPath.length() > 0));
    
    setPublic(visible);
  }


/**
   * Return the resource shape prefix if present and null if not.
   * @return  String containing the resource shape prefix or null.
   */
  public String getResourceShapePrefix(){
    return metaModelPrefix;
  }
  


  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getRequiredProjectTypes()
   */
  public final Set<String> getRequiredProjectTypes() {
    // Double-checked lazy initialization. The set from computeRequiredProjectTypes must be mutable
    // when empty, because PROJECT_TYPE_ANY is added to it, so the returned set is never empty.
    if (null == requiredProjectTypes) {
      synchronized (_lock) {
        if (null == requiredProjectTypes) {
          Set<String> temp = null;
          MetamodelType  metaModelType = getMetamodelType();
          temp = metaModelType.computeRequiredProjectTypes(this);
          // Ensure there is at least one required project type: answer 'any'
          if (0 == temp.size()) {
            temp.add(QueryBuilderConstants.PROJECT_TYPE_ANY);
          }
          requiredProjectTypes = temp;
        }
      }
    }
    return requiredProjectTypes;
  }

  
  /**
   * The extension's reporting path overrides the model name. The path is split on "/", each
   * segment goes through convertToUseableName, and the segments are joined again with "/". A null
   * path string leaves reportingPath null.
   */
  private void computeReportingPath(MetaModelExt ext){
  	
    reportingPath = null;
  	String pathString = getName();
  	
  	if (ext != null && ext.getReportingPath() != null) {
  		pathString = ext.getReportingPath();
  	}
  	
  	if (pathString != null){
  		String[] segments = pathString.split("/");
  
  		StringBuilder path = new StringBuilder();
  		for (String segment : segments) {
  			if (path.length() > 0) {
  				path.append("/");
  			}
  			path.append(convertToUseableName(segment));
  		}
  		reportingPath = path.toString();
  	}
  }
 	
	/**
	 * 
	 * The reporting path specifies where this MetaModel element should be rendered.
	 * 
	 * Null or empty indicates that the element should not be rendered.
	 * 
	 * The grouping delimiter is the slash ("/") character.
	 * 
	 * For example "Work Items/Attributes/Historical"
	 * 
	 * The data in this field has already been converted with convertToUseableName method
	 * 
   * @return String:  the path to this element
	 */
  public String getReportingPath() {
  	return reportingPath;
  }

		


  /**
   * Each query row carries "uri", "predicate", "value" and "value_lang" entries. Rows are grouped
   * by type URI, a display name is chosen from the label rows, and one MetaType is created and
   * initialized per URI.
   */
  protected void createTypes(BaseRestService service) {

    Logger traceLogger = getTraceLogger();
    
    if (traceLogger.isTraceEnabled()){
      traceMethodEntry("createTypes", false);
    }
    
    String ontologyUri = getURI();
    
    if (traceLogger.isTraceEnabled()) {
      traceLogger.trace("Querying Ontology types for " + ontologyUri + "...");
    }
    
    // The loop below iterates the result directly, so this query must not return null.
    List<QueryResultsEntry> queryResults = getMetamodelType().queryOntologyTypes(this, metaModelKind, ontologyUri, service);
    
    if (traceLogger.isTraceEnabled()){
      if (queryResults != null && !queryResults.isEmpty()){
        traceLogger.trace("Results including injected ontology data (" + queryResults.size() + "):\n" + QueryResultsEntry.formatQueryResultsEntries(queryResults, ""));
      }
      else{
        traceLogger.trace("No types were found.");
      }
    }
    
    Set<String> processedTypeUris = new HashSet<String>();
    String LABEL_LANG_VAR = "value_lang";
    
    for (QueryResultsEntry oneResult : queryResults){
      String typeUri = oneResult.get("uri");
      // A type URI appears in many rows; the set ensures each one is grouped and created only
      // once.
      if (!processedTypeUris.contains(typeUri)){
        List<QueryResultsEntry> typeTriples = filterTriples(queryResults, "uri", typeUri);
        processedTypeUris.add(typeUri);
        List<QueryResultsEntry> typeLabels = filterTriples(typeTriples, "predicate", "http://www.w3.org/2000/01/rdf-schema#label", DCTerms.title.getURI());
        String name = null;
        String fallbackName = null;
        
        // Among rdfs:label and dcterms:title rows, a language tag starting with "en" overrides
        // what came before, so the last such row wins. An untagged row is taken only while no name
        // is set. The first label of any language is kept as a fallback.
        for (QueryResultsEntry labelEntry : typeLabels) { //we may get multiple label entries per type because of different languages
          if (fallbackName == null) {
            fallbackName = labelEntry.get("value");
          }
          String localeName = labelEntry.get(LABEL_LANG_VAR);
          if (localeName != null && localeName.toLowerCase(Locale.ENGLISH).startsWith("en")) { //take en preferably
            name = labelEntry.get("value");
          } else if ((localeName == null || localeName.isEmpty()) && name == null) {
            //ok, that might have already been set
            name = labelEntry.get("value");
          }
          
          // Only rdfs:label values are passed through formatForDisplay; dcterms:title values are
          // kept as they are.
          if (labelEntry.get("predicate").equals("http://www.w3.org/2000/01/rdf-schema#label")) { //this is not proper casing
            name = formatForDisplay(name);
          }
        }
        if (name == null) {
          //fall back to the first label found
          name = formatForDisplay(fallbackName);
        }

        
        MetaType type = createType(typeUri, name);
        // A type with no usable name is still registered but starts hidden.
        type.setHidden(name == null); //if we had no name, we hide the type by default
        // Gives the new type every row for its URI, not just the label rows.
        type.initialize(typeTriples);
      }
    }
    

    // For RDF ontologies, domain-less properties are collected only after all types exist.
    if (metaModelKind == MetaModelKind.LQE_RDF) {
      MetaType.processPropertyResults(ontologyUri, null, false, this.propertiesWithNoDomain, this, service);
    }
  }
  

  
  /**
   * Creates a type in context of this meta-model
   * @param typeUri
   * @param name
   * @return the existing or newly created type
   */
  public MetaType createType(String typeUri, String name) {
    
    Logger traceLogger = getTraceLogger();
    if (traceLogger.isTraceEnabled()){
      traceMethodEntry("createType", false, "typeUri", typeUri, "name", name);
    }
    MetamodelType metamodelType = getMetamodelType();
    // The metamodel type computes the data name, and it is made usable before a case-insensitive
    // lookup.
    String typeName = convertToUseableName(metamodelType.computeDataName(typeUri, name));
    
    synchronized(typesLock) {
      MetaType metaType = metaTypesByName.get(UCharacter.toLowerCase(typeName));
      
      // An existing entry counts only if both its name and its URI match; the same name with
      // another URI leads to a new type with a changed name.
      boolean typeExists =  metaType != null && metaType.getURI().equals(typeUri);
      
      if (!typeExists)  {
        String lastUriSegment = null;
        if (typeUri == null){
          // A missing URI is built from the model URI and the type name.
          typeUri = formatResourceURI(getURI(), typeName, null);
        } else {
          lastUriSegment = typeUri.substring(typeUri.lastIndexOf('/')+1);
        }
        
        // On a name clash the last URI segment is appended, then a counter. Example: "Defect" is
        // taken by another URI and the new URI ends in "/Defect", giving "DefectDefect"; if that
        // is also taken, "DefectDefect1", then "DefectDefect2", and so on.
        if (metaType != null){
          String newTypeName = typeName + lastUriSegment;
          int typeNameNum = 1;
          while (metaTypesByName.keySet().contains(UCharacter.toLowerCase(newTypeName))){
            // even the name + uri segment were used - get a unique name
            newTypeName = typeName + lastUriSegment + typeNameNum++;
          }
          typeName = newTypeName;
        }

        
        metaType = doCreateMetaType(this, typeUri, typeName, name);
        metaType.setMetamodelType(metamodelType);
        // The type keeps its original case; only the table key is lower-cased.
        typeName = UCharacter.toLowerCase(typeName);
        
        metaTypesByName.put(typeName, metaType);
        // Also register the type name without %20
        String legacyTypeName1 = typeName.replace("%20", "");
        // Alias keys are added only when free, so they never displace a key that another type
        // already holds.
        if (!metaTypesByName.containsKey(legacyTypeName1)) {
          metaTypesByName.put(legacyTypeName1, metaType);
        }
        // Legacy naming scheme using _20
        String legacyTypeName2 = typeName.replace("%20", "_20");
        if (!metaTypesByName.containsKey(legacyTypeName2)) {
          metaTypesByName.put(legacyTypeName2, metaType);
        }
        
        // A second type with the same URI replaces the earlier one here, so URI lookups return the
        // most recently created type.
        metaTypesByUri.put(typeUri, metaType);
        // Also register the type URI without %20
        String legacyTypeUri1 = typeUri.replace("%20", "");
        if (!metaTypesByUri.containsKey(legacyTypeUri1)) {
          metaTypesByUri.put(legacyTypeUri1, metaType);
        }
        // Legacy naming scheme using _20
        String legacyTypeUri2 = typeUri.replace("%20", "_20");
        if (!metaTypesByUri.containsKey(legacyTypeUri2)) {
          metaTypesByUri.put(legacyTypeUri2, metaType);
        }
        
        if (metaModelKind == MetaModelKind.LQE_MergedShape ||
            metaModelKind == MetaModelKind.LQE_ResourceShape ||
            metaModelKind == MetaModelKind.LQE_MetricShape) {
          
          // For LQE shapes, also register the type under the meta-model URI followed by the type name
          String typeUri3 = getURI() + metaType.getName();
          // Put without a check, so this shape key always points at the newest type of that name.
          metaTypesByUri.put(typeUri3, metaType);
          // also perform same legacy conversion
          String legacyTypeUri3 = typeUri3.replace("%20", "");
          if (!metaTypesByUri.containsKey(legacyTypeUri3)) {
            metaTypesByUri.put(legacyTypeUri3, metaType);
          }
          String legacyTypeUri4 = typeUri3.replace("%20", "_20");
          if (!metaTypesByUri.containsKey(legacyTypeUri4)) {
            metaTypesByUri.put(legacyTypeUri4, metaType);
          }
          
        }
      }
      return metaType;
    }
    
  }

  
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#duplicateType(com.ibm.team.integration.reporting.common.metamodel.IMetaType, java.lang.String, java.lang.String)
   */
  public IMetaType duplicateType(IMetaType origType, String typeUri, String typeName) {
    // The copy may land on an existing type when one already has this name and URI.
    MetaType srcType = (MetaType)origType;
    MetaType dupType = createType(typeUri, typeName);
    dupType.copyMetaData(srcType);
    return dupType;
  }
  
  public boolean hasOntology() {
    return hasOntology;
  }

  public void initialize() {
    
  }


  
  /**
   * Applies the extension to this meta-model and to its types.
   */
  @Override
  public boolean applyExtension(MetaDataExt ext, BaseRestService service) {
    // The superclass decides whether the extension applies; only MetaModelExt extensions go on to
    // type handling.
    boolean canApply = super.applyExtension(ext, service);

    // Start by creating types (if needed)
    if ((canApply) && (ext instanceof MetaModelExt)){
      
      if (ext.getName() != null) {
        addDisplayName(null, ext.getName());
      }
      
      // Keeps the extension order for the sequential branch.
      Map<MetaTypeExt, MetaType> metaTypeForExtension = new LinkedHashMap<MetaTypeExt, MetaType>();

      // Create any types from the type extensions (does not apply the extensions yet)
      for (MetaTypeExt typeExt : ((MetaModelExt)ext).getTypeExts()) {
        String typeUri = typeExt.getURI();
        // Types are looked up by URI first, so types created earlier are reused and not duplicated
        // under a new name.
        MetaType type = (MetaType) getTypeByURI(typeUri);
        if (null == type) {
          type = createType(typeExt.getURI(), typeExt.getName());
        }
        metaTypeForExtension.put(typeExt, type);
      }
      
      // Apply the extensions to the types and their underlying properties
      ExecutorService executorService = MetaModelManager.getInstance().getExecutorService();
      
      // Runs in parallel only when the manager has an executor and this is an LqeMetaModel;
      // otherwise extensions are applied one by one in order.
      if (executorService != null && this instanceof LqeMetaModel) {
        List<Future<Void>> futures = new ArrayList<Future<Void>>();
        for (Map.Entry<MetaTypeExt, MetaType> entry : metaTypeForExtension.entrySet()) {
          futures.add(executorService.submit(new ApplyExtensionCallable(entry.getValue(), entry.getKey(), service)));
        }
        RuntimeException futureException = null;
        // Waits for every task before failing, logs each failure, and rethrows only the first one,
        // wrapped in a RuntimeException unless it already is one.
        for (Future<Void> future : futures) {
          try {
            future.get();
          } catch (final Throwable throwable) {
            logger.error("Could not get future", throwable);
            if (null == futureException) {
              futureException = (throwable instanceof RuntimeException)? ((RuntimeException)throwable) : new RuntimeException(throwable);
            }
          }
        }
        if (null != futureException) {
          throw futureException;
        }
      } else {
        for (Map.Entry<MetaTypeExt, MetaType> entry : metaTypeForExtension.entrySet()) {
          MetaType metaType = entry.getValue();
          metaType.applyExtension(entry.getKey(), service);
        }
      }
      
    } 
    
    return canApply;
  }

  
  public String getRevision() {
  	return revision;
  }
  
//// Methods of IMetaModel ////

  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getTypeByName(java.lang.String)
   */
  public IMetaType getTypeByName(String typeName) {
    MetaType type = null;
    
    if (typeName != null){
      // Lookups ignore case and also match the legacy "%20" alias keys; a null name gives null.
      String name = UCharacter.toLowerCase(typeName);
      type = metaTypesByName.get(name);
    }
    return type;
  }
  
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getTypeByURI(java.lang.String)
   */
  public IMetaType getTypeByURI(String typeUri) {
    MetaType type = null;
    
    if (typeUri != null){
      // Exact, case-sensitive match against main and alias URI keys; a null URI gives null.
      type = metaTypesByUri.get(typeUri);
    }
    return type;
  }
  
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getTypes(boolean, java.util.Locale)
   */
  public List<IMetaType> getTypes(boolean sort, final Locale locale) {
    List<IMetaType> types = null;
    
    // The HashSet removes the duplicates added by alias keys; without sorting, the order is
    // unspecified.
    types = new ArrayList<IMetaType>(new HashSet<IMetaType>(metaTypesByName.values()));
    
    if (sort){
      Collections.sort(types, new Comparator<IMetaType> (){
        public int compare(IMetaType o1, IMetaType o2) {
          // Every type must have a non-null display name in this locale for the sort to succeed.
          return o1.getDisplayName(locale).compareTo(o2.getDisplayName(locale));
        }
      });
    }
    
    return types;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getTypes()
   */
  public List<IMetaType> getTypes() {
    // Unsorted, with no locale.
    return getTypes(false, null);
  }

  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getPropertiesWithNoDomain()
   */
  public Map<String, IMetaProperty> getPropertiesWithNoDomain(){
    // Callers get the live map, not a copy.
    return propertiesWithNoDomain;
  }
  
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getProjectAreaNameForUriMap()
   */
  public Map<String, String> getProjectAreaNameForUriMap() {
    // Read-only view that still reflects later additions.
    return Collections.unmodifiableMap(projectAreaNameForUri);
  }
  
  
  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#addProjectArea(java.lang.String, java.lang.String)
   */
  public void addProjectArea(String uri, String name) {
    if (uri == null) {
      throw new NullPointerException("null uri");  //$NON-NLS-1$
    }
    if (name == null) {
      throw new NullPointerException("null name");  //$NON-NLS-1$
    }
    // The first name recorded for a URI is kept; later names for the same URI are ignored.
    if (!projectAreaNameForUri.containsKey(uri)) {
      projectAreaNameForUri.put(uri, name);
    }

  }
  

  /* (non-Javadoc)
   * @see com.ibm.team.integration.reporting.common.metamodel.IMetaModel#getProjectAreaName(java.lang.String)
   */
  public String getProjectAreaName(String uri) {
    if (uri == null) {
      throw new NullPointerException("null uri");  //$NON-NLS-1$
    }
    // Null for a URI that was never added.
    return projectAreaNameForUri.get(uri);
  }

  public boolean equals(Object obj){
    boolean result = super.equals(obj);
    
    if (result && (obj instanceof MetaModel)){
      MetaModel that = (MetaModel)obj;
      
      // validate that revisions are the same
      String thisRevision = this.getRevision();
      String thatRevision = that.getRevision();
      // The revision is compared only after the superclass reports equality.
      result =  ((thisRevision == null) && (thatRevision == null)) || 
                ((thisRevision != null) && (thisRevision.equals(thatRevision)));
      
    }
    return result;
  }
  
  public int hashCode(){
    int hashCode = super.hashCode();
    
    String revision = this.getRevision();
    
    if (revision != null){
      // Combines the revision the same way equals does, so equal models hash alike.
      hashCode += revision.hashCode() * 13;
    }
    return hashCode;
  }
  
  public String toString(){
    return getClass().getSimpleName() + " " + "(name=" + getName() + ", URI=" + getURI() + "  revision=" + getRevision() + ")";
  }
  
  /**
   * Factory hook that subclasses override to create their own MetaType subclass.
   */
  protected MetaType doCreateMetaType(MetaModel owner, String typeUri, String typeName, String name){
    return new MetaType(this, typeUri, typeName, name);
  }
  

  /**
   * Creates a new {@link MetaProperty} with null {@link MetaType}. This
   * indicates that the property not directly contributed by any type. In
   * the case of LQE Meta Model, the only properties that have no MetaType
   * are those residing in the RDF ontology.
   * 
   * @param propertyUri
   * @param propertyName
   * @param displayName
   * @return the new property
   */
  protected MetaProperty createPropertyWithNoDomain(String propertyUri, String propertyName, String displayName){
    Logger traceLogger = getTraceLogger();
    if (traceLogger.isTraceEnabled()){
      traceMethodEntry("createPropertyWithNoDomain", false, "propertyUri", propertyUri, "propertyName", propertyName, "displayName", displayName);
    }

    // Null owning type marks the property as not contributed by any type.
    return new MetaProperty(null, propertyUri, propertyName, displayName);
  }

  @Override
  public void writeMetaDataToCache(MetaModelCache cache)
      throws Exception {
    super.writeMetaDataToCache(cache);
    // The table is written only when it has entries.
    if (!this.projectAreaNameForUri.isEmpty()) {
      cache.writeAttributeMap(attrNameProjectUriNameTable, projectAreaNameForUri);
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public void readMetaDataFromCache(MetaModelCache cache)
      throws Exception {
    super.readMetaDataFromCache(cache);
    Map<String, String> nameForUri = (Map<String, String>)cache.readAttributeMap(attrNameProjectUriNameTable, MetaModelCache.Attr_Kind.String);
    // Cleared first, so a cache without this attribute leaves the table empty and not stale.
    projectAreaNameForUri.clear();
    if (null != nameForUri) {
      projectAreaNameForUri.putAll(nameForUri);
    }
  }

  @Override
  public Map<String, Object> getComparisonData() {
    Map<String, Object> data = super.getComparisonData();
    
    // Adds the live project table so comparisons include project areas.
    data.put(attrNameProjectUriNameTable, projectAreaNameForUri);
    
    return data;
  }

  /**
   * Runs one type extension on a pool thread, carrying the submitting thread's ThreadContext with
   * it.
   */
  private static class ApplyExtensionCallable implements Callable<Void> {

    private static final Logger callableLogger = Logger.getLogger(ApplyExtensionCallable.class);
    
    private final MetaType metaType;
    private final MetaTypeExt extension;
    private final BaseRestService service;
    private HttpContext httpContext;
    
    private ApplyExtensionCallable(final MetaType metaType, final MetaTypeExt extension, final BaseRestService service) {
      super();
      this.metaType = metaType; 
      this.extension = extension;
      this.service = service;
      // Captured in the constructor, which runs on the submitting thread, and set again on the
      // worker in call.
      this.httpContext = ThreadContext.get();
    }

    public Void call() throws Exception {
      try {
        ThreadContext.set(httpContext);

        String threadName = Thread.currentThread().getName();
        if (callableLogger.isTraceEnabled()){
          callableLogger.trace(new StringBuilder().append("Thread ").append(threadName).append(", ").append(toString()).append(" started.").toString());
        }
        
        this.metaType.applyExtension(this.extension, this.service);
        
        if (callableLogger.isTraceEnabled()){
          callableLogger.trace(new StringBuilder().append("Thread ").append(threadName).append(", ").append(toString()).append(" completed.").toString());
        }
      }
      catch (Throwable t){
        MetaModel.logger.error(new StringBuilder().append("Thread ").append(Thread.currentThread().getName()).append(", Could not apply extension for ").append(metaType).toString(), t);
        // Rethrown so that Future.get in applyExtension sees the failure.
        throw t;
      }
      finally {
        // Clear the thread context
        ThreadContext.set(null);
      }
      
      // Void task; the result carries no value.
      return null;
    }
    
    @SuppressWarnings("boxing")
    @Override
    public String toString() {
      // Used in trace lines to name the type being extended.
      return new StringBuilder().append(getClass().getSimpleName()).append("(").append(metaType).append(")").toString();
    }
    
  }
}
