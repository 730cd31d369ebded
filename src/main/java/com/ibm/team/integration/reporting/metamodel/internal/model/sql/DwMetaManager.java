package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.Rational_DWExtension;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Keeps one manager per endpoint URL, each caching the parsed mapping model and the class and
 * property maps derived from it. Everything is built lazily on first use and dropped by cleanUp.
 */
public class DwMetaManager {

	

	private static Map<String, DwMetaManager> managerMap = new HashMap<String, DwMetaManager>();
	/**
	 * Managers are keyed by the endpoint URL, so endpoints with the same URL share one manager. A
	 * null endpoint or URL yields null. The map is recreated here after cleanupAllInstances has
	 * set it to null.
	 */
	public static synchronized DwMetaManager getInstance(EndpointBean endpoint){
		String datasourceName = endpoint == null? null: endpoint.getEndpointURL();
		if (datasourceName == null) return null;
		if (managerMap == null) managerMap = new HashMap<String, DwMetaManager>();
		DwMetaManager mgr = managerMap.get(datasourceName);
		if (mgr == null) { 
			mgr = new DwMetaManager();
			managerMap.put(datasourceName, mgr);
		}
		return mgr;
	}
	
	/**
	 * Disposes every manager and then drops the map. The next getInstance starts with fresh
	 * managers that reload the mapping files.
	 */
	public static void cleanupAllInstances(){
		if (managerMap == null) return;
		for (DwMetaManager mgr: managerMap.values()){
			mgr.cleanUp();
		}
		managerMap.clear();
		managerMap = null;
	}
	
	private DwMetaManager(){}
		
	public D2rqProperty createD2RqProperty(){
		D2rqProperty p = new D2rqProperty();
		// Tracked so that cleanUp can dispose properties that have no class map behind them.
		getInstancesNotLoadedFromMapFile().add(p);
		return p;
	}
	
	private Model mapModel;
	// Properties created in code rather than loaded from the mapping model
	private Set<D2rqProperty> instancesNotLoadedFromMapFile;
	private Set<D2rqProperty> getInstancesNotLoadedFromMapFile(){
		if (instancesNotLoadedFromMapFile==null)
			instancesNotLoadedFromMapFile = new HashSet<D2rqProperty>();
		return instancesNotLoadedFromMapFile;
	}
	
	private List<D2rqClass> d2rqClassList ;
	private Map<String, D2rqClass> metaTypeUriToClassMap ;
	private Map<String, List<D2rqClass>> ontologyUriToD2rqClassListMap;
	private Map<String, List<D2rqClass>> getOntologyUriToD2rqClassListMap(){
		if (ontologyUriToD2rqClassListMap == null)
			ontologyUriToD2rqClassListMap = new HashMap<String, List<D2rqClass>>();
		return ontologyUriToD2rqClassListMap;
	}
	
	/**
	 * Returns null for a group that has no classes. The grouping is built once and reused
	 * afterwards. If no class produces a key, the map stays empty and the scan repeats on every
	 * call.
	 */
	public List<D2rqClass> getD2rqClassList(String groupUri){
		
		
		Map<String, List<D2rqClass>> map = getOntologyUriToD2rqClassListMap();
		
		if (!map.isEmpty()){
			return map.get(getGroupName(groupUri));
		}
		
		// First time initialization of this Manager; we will parse the map file to find out
		// metatypes for each groupUri.
		
		for (D2rqClass cls: getMetaTypeUriToClassMap().values()){
			
			String groupUriKey = cls.getMetaModelName();
			// A class with a metamodel name such as "X" is filed under "X/". Otherwise the
			// extension maps its type name to a key, and classes with no key are skipped.
			String metatypeName = groupUriKey == null ?  Rational_DWExtension.getMetatypeForTypeName(cls.getMetaTypeName()) : groupUriKey + '/';
			if (metatypeName == null) continue;
			List<D2rqClass> list = map.get(metatypeName);
			if (list == null){
				list = new ArrayList<D2rqClass>();
				map.put(metatypeName, list);
			}
			
			// The owner URI is the same key the class is grouped under.
			cls.setOwnerUri(metatypeName);
			list.add(cls);
		}
		
		return map.get(getGroupName(groupUri));
	}
	
	private String getGroupName(String groupUri){
		// The group URI itself is used as the group name
		return groupUri;
	}
	
	
	/**
	 * Unsorted requests get a fresh, unordered copy that is not cached. Once a sorted list has
	 * been cached, it is returned for both flag values.
	 */
	public List<D2rqClass> getD2rqClassList(boolean toSort){
		
		if (d2rqClassList == null){
			Map<String, D2rqClass> map = getMetaTypeUriToClassMap();
			if (!toSort) return new ArrayList<D2rqClass>(map.values());
			List<String> nameList = new ArrayList<String>();
			d2rqClassList = new ArrayList<D2rqClass>();
			for (String name: map.keySet()){
				nameList.add(name);
			}
			// Sorting by metatype URI gives a stable order for callers.
			Collections.sort(nameList);
			for (String name: nameList){
				D2rqClass cls = map.get(name);
				if (cls != null)
					d2rqClassList.add(cls);
			}
		}
		return d2rqClassList;
	}
	
	public Map<String, D2rqClass> getMetaTypeUriToClassMap(){
		if (metaTypeUriToClassMap == null){
			if (getMapModel() == null) return new HashMap<String, D2rqClass>();
			metaTypeUriToClassMap = parseMapModel();
		}
		return metaTypeUriToClassMap;
	}
	
	/**
	 * Builds the class map in two passes: first link each property to its owner and target class,
	 * then key the classes by metatype URI.
	 */
	private Map<String, D2rqClass> parseMapModel(){
		Map<String, D2rqClass> nameToClassMap = new HashMap<String, D2rqClass>();
		Map<String, D2rqProperty> nameToPropertyMap = new HashMap<String, D2rqProperty>();
		
		buildD2rqDataMaps(nameToClassMap, nameToPropertyMap);

		// Complete the data members for the D2rqClass and D2rqProperty categories of objects
		
		// Figure out the owner class for each D2rqProperty
		Iterator<D2rqProperty> propertyItor = nameToPropertyMap.values().iterator();
		while (propertyItor.hasNext()){
			D2rqProperty p = propertyItor.next();
			// The value is the subject string of a class map. A property whose owner is not found
			// stays unowned but is still kept.
			String ownerName = p.getValue("belongsToClassMap");
			D2rqClass owner= nameToClassMap.get(ownerName);
			if (owner != null) {
				owner.addD2rqProperty(p);
				p.setOwner(owner);
			}
			
			// At the same time, let's find out the table it refers to, if there is one.
			String refersToClassName = p.getValue("refersToClassMap");
			if (refersToClassName != null){
				D2rqClass refersToClass = nameToClassMap.get(refersToClassName);
				if (refersToClass != null){
					p.setRefersToClass(refersToClass);
				}
			}
		}
		
		Map<String, D2rqClass> map = new HashMap<String, D2rqClass>();
		
		Iterator<D2rqClass> itor = nameToClassMap.values().iterator();
		
		while(itor.hasNext()){
			D2rqClass cls = itor.next();
			// If two class maps share a metatype URI, only one of them survives.
			map.put(cls.getMetaTypeUri(), cls);
			List<String> refersToClassNames = cls.getList("refersToClassMap");
			for (String refersToClassName: refersToClassNames){
				if (refersToClassName != null){
					D2rqClass refersToClass = nameToClassMap.get(refersToClassName);
					if (refersToClass != null) cls.getD2rqRefersToClassList().add(refersToClass);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * One D2rqData is made per subject and shared by all of its statements. Because of this, a
	 * class or property wrapper also sees values from statements that come after its rdf:type
	 * statement.
	 */
	private void buildD2rqDataMaps(Map<String, D2rqClass> nameToClassMap, Map<String, D2rqProperty> nameToPropertyMap){
		Model model = getMapModel();
		
		StmtIterator iter = model.listStatements();
		
		// Resource resourceInstance: D2rqData
		Map<String, D2rqData> nameToDataMap = new HashMap<String, D2rqData>();
		
		while (iter.hasNext()) {
			Statement statement = iter.next();
			Resource s = statement.getSubject();
			Property p = statement.getPredicate();
			RDFNode o = statement.getObject();
	
			String name = s.toString();
			
			
			D2rqData data = nameToDataMap.get(name);
			if (data == null) {
				data = new D2rqData(name);
				nameToDataMap.put(name, data);
			}
	
			// Is this a ClassMap?
			if (p.equals(RDF.type)){
				if (o.equals(D2rqConstants.ClassMap)){
					// Yes.
					D2rqClass cls = new D2rqClass(data);
					nameToClassMap.put(name, cls);
				} else if (o.equals(D2rqConstants.PropertyBridge)){
					D2rqProperty property = new D2rqProperty(data);
					nameToPropertyMap.put(name, property);
				}
			}
			
			// Is this a property belonging to the D2RQ namespace?
			if (p.toString().startsWith("http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#")){
				// The namespace is stripped, so "...D2RQ/0.1#belongsToClassMap" is stored under
				// "belongsToClassMap".
				String key = p.toString().substring("http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#".length());
				String val = o.toString();
				data.add(key, val);
			}
			
			// Is this a property belonging to the DW namespace?
			if (p.toString().startsWith("http://jazz.net/jrs/reportbuilder/datawarehouse#")){
				String key = p.toString().substring("http://jazz.net/jrs/reportbuilder/datawarehouse#".length());
				String val = o.toString();
				data.add(key, val);
			}
		}
	
	}

	/**
	 * Loaded on first use. A null result is not cached, so the load is retried on each call.
	 */
	private Model getMapModel(){
		if (mapModel == null){
			mapModel = loadMapModel();
		}
		return mapModel;
	}

	private void cleanUp(){
		// A manager whose model was never loaded has nothing to release.
		if (mapModel == null) return;
		mapModel.close();
		mapModel = null;
		// Clean up the list of D2rqclass instances
		for (D2rqClass cls: this.getMetaTypeUriToClassMap().values()){
			cls.dispose();
		}
		// Clean up instances that were not really loaded form the map file
		if (instancesNotLoadedFromMapFile != null){
			for (D2rqProperty prop: instancesNotLoadedFromMapFile){
				prop.dispose();
			}
			instancesNotLoadedFromMapFile.clear();
			instancesNotLoadedFromMapFile = null;
		}
		
		
		// Clearing the caches forces a full reparse the next time this manager is used.
		d2rqClassList = null;
		metaTypeUriToClassMap = null;
		ontologyUriToD2rqClassListMap = null;
	}

	private String overrideDwseMapFilePath = null;
	
	/**
	 * Takes effect only while no model is loaded, that is, before the first use or after cleanUp.
	 */
	public void setOverrideDwseMapFilePath(String overrideDwseMapFilePath) {
		this.overrideDwseMapFilePath = overrideDwseMapFilePath;
	}
	
	/**
	 * We will read first from the standard map file WEB-INF/mappingFiles/dw-mapping.ttl,
	 * or from the override path if one was set.
	 * Then we will append to it all the '.ttl' files found in the metadata location.
	 * @return the loaded model, or null if no metadata location is available
	 */
	private Model loadMapModel(){
		// With an override path, metadataLocation stays null, so the user .ttl files are not read.
		// Without an override, both the servlet context and the metadata location are required.
		ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
		String metadataLocation = null;
		
		if (overrideDwseMapFilePath == null){
			if (servletContext == null) return null;

			metadataLocation = BaseContextBuilder.getMetadataLocation(servletContext);
			if (metadataLocation == null) return null;
		}
		
		String path = null;
		
		if (overrideDwseMapFilePath != null){
			path = overrideDwseMapFilePath;
		} else {
			// get the path of the super-model (aka config mapping file)
			String dwseMapFilePath = "WEB-INF/mappingFiles/dw-mapping.ttl";
			path = FileUtils.getInstance().getRealPath(dwseMapFilePath);
			if (path.equals(dwseMapFilePath)){
				// That means that getRealPath() couldn't resolve the specified path;
				// we need soething relative to the project
				path = "./WebContent/" + path;
			}
		}
		
		Model model = FileUtils.readModel(path, "http://dwse", "TURTLE");
		
		
		// Load all the user defined relational mappings
		if (metadataLocation == null) return model;
		File metadataFolder = new File(metadataLocation);
		if (!metadataFolder.exists()) return model;
		
		File[] files =  metadataFolder.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        if (name == null) return false;
		    	// The match ignores case, so "a.TTL" is also loaded.
		    	if (name.toLowerCase(Locale.ENGLISH).endsWith(".ttl"))  // Restrict searches to files with a .ttl extension
		    	{
		            return true;
		        } else
		    	{
		            return false;
		        }
		    }
		});
		
		for (File file: files){
			// Every file is merged into the same model. Statements about the same subject
			// therefore combine across files.
			FileUtils.readModel(model, file.getAbsolutePath(), "http://dwse", "TURTLE");
		}
		
		return model;
	}

	/**
	 * Despite the parameter name, the lookup key is a metatype URI.
	 */
	public DwMetaType getDwMetaType(String tableName) {
		D2rqClass d2rqClass = getMetaTypeUriToClassMap().get(tableName);
		if (d2rqClass != null) {
			return d2rqClass.getDwMetaType(); 
		}
		return null;
	}
	
}
