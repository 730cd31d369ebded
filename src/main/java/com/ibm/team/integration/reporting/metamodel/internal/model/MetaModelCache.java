package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetricsMetamodel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

public class MetaModelCache {
	private static Logger logger = Logger.getLogger(MetaModelCache.class.getName());

	// Incrementing the version means that any MetaModelCache for incompatible previous versions will be ignored
	private static final String MetaDataVersion = "6.0.6.1-1";

	// List any versions of the MetaModelCache data that are compatible with the current version
	private static final Set<String> CompatibleMetaDataVersions = new HashSet<>( Arrays.asList(  
			new String [] { "6.0.5-1" ,
							MetaDataVersion }));

	// This application property determines whether we attempt to use the cached MetaModel data
	private static final String AppPropertiesFlag = "use.cached.metadata";  

	/**
	 * Useful tags and attributes for the meta-model
	 */
	private static final String NO_PREFIX = "";
	private static final String RB_NS_URI = "http://jazz.net/ns/rb#";
	private static final String RB_NS_PREFIX = "rb";
	private static final String NEWLINE = "\n";
	private static final String INDENT_SPACE = "  ";

	// Meta-data of different kinds for simple Java types
	private static final String T_AttrValue = "Attr";
	private static final String T_AttrValueList = "List";
	private static final String T_AttrValueMap = "Map";
	private static final String T_AttrValueSet = "Set";

	// Top-level tag of the cached meta-data.
	private static final String T_MetaModelType = "MetaModelType"; 

	// This is the shared top-level meta-model for a specific data source (endpoint)
	// or even an aggregate data source containing multiple underlying data sources
	private static final String T_MetaModel = "Model"; 

	// Meta-types and properties are the meta-data for the different resource types and their properties
	// See IMetaType and IMetaProperty for details
	private static final String T_MetaType = "Type"; 
	private static final String T_MetaProperty = "Property";

	// There are cases where a property is owned by a type and still used by another type.
	// In this case only the owning type provides a full <Property> element.
	// Other types that use this property provide a simple <PropertyRef> element
	private static final String T_RefProperty = "PropertyRef"; 

	// Common XML attributes
	public static final String A_Kind = "kind";
	public static final String A_Name = "name";
	public static final String A_Owner = "owner";
	public static final String A_Prefix = "prefix";
	public static final String A_Type = "type";
	public static final String A_URI = "uri";
	public static final String A_Value = "value";
	public static final String A_Version = "version";

	// Shared factories for all MetaModelCache instances
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	private static XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	static {
		// External entities are off and namespaces are resolved. IS_COALESCING makes each text run
		// arrive as a single Characters event, which readCachedMetaData relies on when it stores
		// an <Attr> value.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
	}

	/**
	 * The parent MetamodelType object that owns us
	 */
	private MetamodelType metaModelType;

	/**
	 * The name of the data source's cache file
 	 */
	private String dsModelCacheFilename;
	private File dsModelCacheFile = null;

	/**
	 * True if we explicitly set the file and name to use for cached meta-data
	 */
	private boolean overrideUseCache = false;

	/**
	 * Cache properties used to read/write the MetaModelType cache to/from disk
	 */
	private XMLEventWriter writer = null;
	private boolean addNewlineBeforeStart = false;
	private boolean addSpacesBeforeClose = false;
	private int indent = 0;

	/**
	 * XML reader reads an XML each Element (tag) at a time
	 * Build a stack of the Element elements
	 */
	private XMLEventReader reader = null;
	/**
	 * Its top is always the element whose nested <Attr> children the readAttribute methods look
	 * up.
	 */
	private Stack<Element> elements = new Stack<>();

	/**
	 * Class returns whether we read the cache data from disk or had to bypass it
	 */
	private boolean readComplete = false;

	/**
	 * Compaction (used for writing and reading) is used to reduce the size of the cache files
	 * on disk.  The server URI and the resource prefix URIs are stored in a "compaction" map;
	 * strings starting with one of them are written with an "@prefix@" shortcut instead,
	 * which is expanded back to the whole hyperlink when reading.
	 */
	private Map<String,String> compactionMap = null;

	/**
	 * Save a thread-specific current meta-model while reading the cache.
	 * This is not needed to save a MetaModel but to restore enumeration values
	 * that include a specific project area URI.
	 */
	private ThreadLocal<IMetaModel> contextMetaModel = new ThreadLocal<>();

	/**
	 * Full constructor for a MetamodelType for a specific data source instance
	 */
	public MetaModelCache(MetamodelType metaModelType)
	{
		AppConfiguration appConfig = AppConfiguration.getInstance();

		this.metaModelType = metaModelType;

		EndpointBean dataSource = metaModelType.getDataSource();

		File configFolder = appConfig.getAppConfigFolder();
		File dsModelCacheFolder = new File(configFolder.getAbsolutePath() + '/' + "MetaModelCache");
		if ( !dsModelCacheFolder.exists() )
			dsModelCacheFolder.mkdirs();

		this.dsModelCacheFilename = dataSource.getFileNameSuffix();
		this.dsModelCacheFile = new File(dsModelCacheFolder.getAbsolutePath() + '/' + dsModelCacheFilename + ".xml");
		if ( ! this.dsModelCacheFile.exists()) {
			logger.debug(String.format("No metamodel cache file exists for data source '%s. %s", dataSource.getTitle(), this.dsModelCacheFile.getAbsolutePath()));
		
			// Rename a cache file that uses the previous file name structure
			String endpointURLWithoutQueryParameters = dataSource.getEndpointURLWithoutQueryParameters();
			String nameBase = removeUrlPrefix(endpointURLWithoutQueryParameters);
			String configurationUri = dataSource.getConfigurationUri();
			if (configurationUri != null) {
				nameBase += '-' + removeUrlPrefix(configurationUri);
			}
			String pre701CacheFileName = Utils.computeSafeFilename(nameBase, ".xml");
			File pre701CacheFile = new File(dsModelCacheFolder.getAbsolutePath() + '/' + pre701CacheFileName);
			if (pre701CacheFile.exists()) {
				// A failed rename is only logged. The cache file still has the new name and does
				// not exist, so that data source reads no cache.
				if (pre701CacheFile.renameTo(this.dsModelCacheFile))
					logger.info(String.format("Successfully renamed metamodel cache file.\nFrom :%s\nTo   :%s", 
							pre701CacheFile.getAbsolutePath(), this.dsModelCacheFile.getAbsolutePath()));
				else
					logger.error(String.format("Unable to rename pre701 metamodel cache file.\nFrom :%s\nTo   :%s", 
							pre701CacheFile.getAbsolutePath(), this.dsModelCacheFile.getAbsolutePath()));
			}
		} else {
			logger.debug(String.format("Metamodel file exists for data source %s. %s", dataSource.getTitle(), this.dsModelCacheFile.getAbsolutePath()));
		}
	}

	private String removeUrlPrefix(String url) {
		int slashesIndex = url.indexOf("//");
		if (slashesIndex >= 0) {
			return url.substring(slashesIndex + 2);
		}
		return url;
	}


	/**
	 * Constructor for a MetamodelType using an explicitly given cache file
	 */
	public MetaModelCache(MetamodelType metaModelType, String cacheFile)
	{
		this.metaModelType = metaModelType;

		this.dsModelCacheFile = new File(cacheFile);
		this.dsModelCacheFilename = dsModelCacheFile.getName();
		// overrideUseCache lets hasCachedData use this file even for DW data sources. This
		// constructor creates no folder and renames nothing.
		this.overrideUseCache = true;
	}

	/**
	 * Minimal safe accessors for this object
	 */
	public MetamodelType getMetaModelType() {
		return metaModelType;
	}


	/**
	 * Write this MetaModelType meta-data to the filesystem cache.
	 * We're overwriting any existing cache file contents if there are any.
	 */
	public boolean writeToDisk()
	{
		if (dsModelCacheFile == null)
			// We are not writing any cache file
			return false;

		// XML file is not going to have a model or anything in it - no sense writing anything
		Map<String,IMetaModel> metaModels = metaModelType.getMetaModels();
		if (metaModels != null &&  metaModels.size() == 0)
			return false;

		boolean cacheComplete = true;
		// An existing non-empty file is truncated first. If that fails, nothing is written and
		// false is returned.
		if ( dsModelCacheFile.exists() && dsModelCacheFile.length() > 0)
		{
			// Erase the contents of cache file - if any - first
			try {
				FileOutputStream fos = new FileOutputStream(dsModelCacheFile);
				fos.write( new byte[0] );
				fos.flush();
				fos.close();
			} catch (Exception e) {
				logger.error("Cannot erase contents of cache file '" + dsModelCacheFilename +"' ", e);
				cacheComplete = false;
			}
		}

		if (cacheComplete)
		{
			try {
				writeMetaModelType();
			} catch (Exception e) {
				logger.error("Cannot write contents of cache file '" + dsModelCacheFilename +"' ", e);
				// The partly written file is truncated to zero length. hasCachedData treats that
				// the same as no file, so a later read skips it.
				cacheComplete = false;

				// self-cleanup - erase the contents of cache file created earlier (if necessary) 
				try {
					FileOutputStream fos = new FileOutputStream(dsModelCacheFile);
					fos.write( new byte[0] );
					fos.flush();
					fos.close();
				} catch (Exception e1) {
					// Ignored - this method never throws
				}

			}
		}

		return cacheComplete;
	}

	/**
	 * Only cache the meta-data when no endpoint errors occurred while reading it.
	 */
	public boolean canCacheData() {
		// Determine if the error count for the meta-model is zero
		return getMetaModelType().getEndpointErrorCount() == 0;
	}

	/**
	 * @return true if the cached MetaModelType is available for this MetaModelType instance
	 */
	public boolean hasCachedData() {
		String useCachedMetaData = AppConfiguration.getInstance().getRawProperty(AppPropertiesFlag);
		// A missing property means caching is on. Any value other than "true", case ignored, turns
		// it off.
		boolean hasMetaData = (useCachedMetaData == null || Boolean.parseBoolean(useCachedMetaData));

		// DW data sources only use the cache when a cache file was given explicitly
		EndpointBean dataSource = metaModelType.getDataSource();
		String dsType = dataSource.getDataSourceType();
		// For "ds.sql.dw" sources the property is ignored, and only the constructor taking an
		// explicit cache file enables the cache.
		if ("ds.sql.dw".equals(dsType))
			hasMetaData = overrideUseCache;

		// A zero-length file counts as absent, matching the truncation done when a write fails.
		if (hasMetaData)
			// Even if caching allowed, there still needs to be a file written
			hasMetaData = ( dsModelCacheFile.exists() && dsModelCacheFile.length() > 0);

		return hasMetaData;
	}


	/**
	 * @return true if the MetaModel instances were built from cached data from the disk
	 */
	public boolean usingCachedData() {
		return readComplete;
	}


	/**
	 * Read the cache file and meta-data into this meta-model.
	 * @return True if the cached data was read fully and is ready
	 */
	public boolean readFromDisk() {
		return readFromDisk(false);
	}

	/**
	 * Read the cache file and meta-data into this meta-model.
	 * @param requireExactVersion - true accepts only the current version; false also accepts compatible older versions
	 * @return True if the cached data was read fully and is ready
	 */
	public boolean readFromDisk(boolean requireExactVersion) {
		if ( hasCachedData()) {
			try {
				// Build a MetaModelType that is basically a shell that gets filled in when we read the cache
				HashMap<String,IMetaModel> metaModels = new HashMap<>();
				// The metamodels are installed as an empty shell before reading.
				// createModelHierarchy adds each model to the map returned by
				// metaModelType.getMetaModels().
				MetaModelManager.PrefixMaps prefixes = new MetaModelManager.PrefixMaps();
				metaModelType.setMetaModels(metaModels, prefixes);

				// Read the first step of the cached MetaModelType meta-data and validate it
				// We need cached data to be compatible with our current version    
				MetaDataElement metaModelTypeData = readCachedMetaData();
				// The root is pushed so that the MetaModelType's attribute reads, which peek at
				// the stack top, find its direct <Attr> children.
				elements.clear();
				elements.push( metaModelTypeData );
				metaModelType.readMetaDataFromCache(this);
				elements.pop();

				String version = metaModelTypeData.getTagAttr(A_Version);
				boolean isCompatibleVersion = false;
				// A cache without a version attribute is never compatible. The version is read
				// before the compaction map exists, so it comes back unchanged.
				if (version != null) {
					if (requireExactVersion) {
						isCompatibleVersion = MetaDataVersion.equals(version);
					} else {
						isCompatibleVersion = CompatibleMetaDataVersions.contains(version);
					}
				}

				// On a rejected version the shell set above is removed again, so callers never see
				// a partly read MetaModelType.
				if (! isCompatibleVersion) {
					logger.warn("Wrong version of cached data so ignoring the cache file '" + dsModelCacheFilename +"' ");
					readComplete = false;
					// Cleanup the nearly created MetaModelType meta-data
					metaModelType.setMetaModels(null, null);
				}
				else {

					// Version is okay. Next step - create all the Model/Type/Property children
					createCompactionMap();

					// Model, Type and Property URIs and tag attributes are expanded from here on.
					// This call and processModelHierarchy must therefore follow
					// createCompactionMap, which needs the prefixes of the MetaModelType just
					// read.
					createModelHierarchy(metaModelTypeData);

					// Now read in all the associated elements details, into the newly created child element MetaModel/MetaType/MetaProperty instances
					processModelHierarchy(metaModelTypeData);

					readComplete = true;
				}

			} catch (Exception e) {
				// Any failure, such as an unknown element, a missing reference or a bad number,
				// drops the partly built metamodels. The file itself is left as it is.
				logger.error("Cannot read contents of cache file '" + dsModelCacheFilename +"' ", e);
				readComplete = false;
				// Cleanup the nearly created MetaModelType meta-data
				metaModelType.setMetaModels(null, null);
			}
		}

		return readComplete;
	}

	
	/**
	 * Create a set of shortcuts that will be used to compact much of the resource and prefix URIs to smaller text.
	 */
	private void createCompactionMap()
	{
		MetaModelManager.PrefixMaps prefixes = metaModelType.getPrefixes();
		// Without prefixes no map is built here.
		if (prefixes == null || prefixes.prefixToResourceURL.size() <= 0)
			// Nothing we can do to compact the URIs without any prefix data
			return;

		compactionMap = new HashMap<>();
		
		// Get the server name from the endpoint URI
		// "http://host:port/context/webui"
		String serverUri = metaModelType.getDataSource().getEndpointURL();
		int index = serverUri.indexOf('/',8); // first context slash
		
		// Store this server URI for the minimum expansion 
		compactionMap.put("@uri@", serverUri.substring(0, index));

		// Add a shortcut for each resource prefix
		for ( Map.Entry<String,String> entry : prefixes.prefixToResourceURL.entrySet())
			{
				String prefix = entry.getKey();
				String uri = entry.getValue();
				// Each prefix becomes the shortcut "@prefix@" for its resource URL.
				compactionMap.put('@' + prefix + '@', uri);
			}
	}

	/**
	 * Replace the start of a hyperlink with its compaction shortcut, if one matches
	 */
	private String compactString(String value)
	{
		String compactedString = value; 

		// Check for no shortcuts or a string that is not a hyperlink
		if (compactionMap == null  ||  value == null  ||  !value.startsWith("http"))
			return compactedString;
		
		// If string starts with any of the prefix shortcut sets, replace them
		for ( Map.Entry<String, String> entry : compactionMap.entrySet())
			if (value.startsWith(entry.getValue()))
			{
				compactedString = value.replace(entry.getValue(), entry.getKey());
				break;
			}

		return compactedString;
	}

	
    /*
     * Replace any compacted shortcuts with the correct cached values
     */
    private String expandString(String compactedString) throws Exception
    {
    	// Okay to expand an empty string or all real strings
    	String value = compactedString;

    	// If there is a shortcut delimiter here then there must be a shortcut to look for
    	if (compactionMap == null || compactedString == null || !compactedString.startsWith("@"))
    		return value;

    	// Find the end of the shortcut
    	int endOfPrefix = compactedString.indexOf('@', 1);
    	// The shortcut runs from the leading '@' to the next '@' inclusive, so "@p@/x" uses "@p@".
    	// Without a second '@' the string is returned unchanged. An unknown shortcut throws, which
    	// fails the whole read.
    	if (endOfPrefix > 0)
    	{
    		// Recover the shortcut - e.g. "@lqe@"
    		String prefix = compactedString.substring(0, endOfPrefix + 1);
    		String uri = compactionMap.get(prefix);
    		if (uri == null)
    		{
    			// We have an unknown shortcut and can do nothing more
    			String msg = "Unknown compaction prefix '" + prefix + "' in string: " + compactedString;
				logger.error(msg);
				throw new Exception(msg);
    		}

    		// Convert it to the actual string value
    		value = compactedString.replace(prefix, uri);
    	}

    	return value;	
    }


	// -----------------------------------------------------
	// Cache writing utility methods
	// -----------------------------------------------------
	/**
	 * The attribute values so far are Boolean, EnumValues, int, String, meta-types or meta-properties
	 * 
	 * @param attrName - the value's simple name
	 * @param attrValue - the actual value
	 * @throws Exception 
	 */
	public void writeAttributeValue(String attrName, Object attrValue) throws Exception
	{
		if (attrName == null || attrName.length() <= 0  ||  attrValue == null)
			// This attribute never becomes part of the XML file
			return;

		Attr_Kind attrKind = determineAttributeKind(attrValue);

		if (attrKind == null)
			// We found an attribute type we don't yet support
			// Cannot properly write the document without throwing some exception
		{
			String msg = "Attributes of type '" + attrValue.getClass().getSimpleName() + "' are not supported yet in MetaModelCache.";
			logger.error(msg);
			throw new Exception(msg);
		}

		// Write the appropriate attribute for the object type
		writeAttrValueElement(attrName, attrValue, attrKind);
	}


	/**
	 * Write a List or Set attribute to the XML cache
	 * 
	 * @param attrName - the value's simple name
	 * @param attrCollection - the actual values
	 * @throws Exception 
	 */
	public void writeAttributeList(String attrName, Collection<?> attrCollection) throws Exception
	{
		if (attrName == null || attrName.length() <= 0  ||  attrCollection == null)
			// This attribute never becomes part of the XML file
			return;

		// Get any non-null object from the collection to determine the attribute kind
		Object firstValue = null;
		// Only the first non-null entry decides kind and nesting. Every other entry must be of the
		// same kind, or the cast in writeAttrValueElement throws ClassCastException.
		for ( Iterator<?> iterator = attrCollection.iterator();
				firstValue == null && iterator.hasNext(); )
			firstValue = iterator.next();

		// If the collection contains collections then determine the first element
		CollectionType valueType = CollectionType.None;
		if  (firstValue instanceof List) valueType = CollectionType.List; 
		else if (firstValue instanceof Set) valueType = CollectionType.Set;
		if (valueType != CollectionType.None)
		{
			Collection<?> valueCollection = (Collection<?>)firstValue;

			// Determine the underlying type
			firstValue = null;
			for ( Iterator<?> iterator = valueCollection.iterator();
					firstValue == null && iterator.hasNext(); )
				firstValue = iterator.next();
		}
		
		// An empty or all-null collection gets kind Unknown; verifyAttributeKind accepts that for
		// any expected kind.
		Attr_Kind attrKind = determineAttributeKind(firstValue);
		if (attrKind == null && firstValue == null)
			// All null values or all using null for some other reason
			// Kind does not matter - pick something without affecting the List/Kinds choices below
			attrKind = Attr_Kind.Unknown;

		String elementTag = null;
		// Only List and Set have a tag. Any other Collection ends in the exception below.
		if (attrCollection instanceof List)
			elementTag = T_AttrValueList;
		else if (attrCollection instanceof Set)
			elementTag = T_AttrValueSet;

		if (attrKind != null  &&  elementTag != null)
		{
			Map<String, String> attributes = new HashMap<>();
			attributes.put(A_Name, attrName );
			attributes.put(A_Kind, attrKind.name());
		
			writeElementStart(elementTag, attributes);
			attributes.clear();
		
			// Now write the elements for each value in the list
			// Each value is identified by its index in the collection, used as its "name"
			int listEntryIndex = 0;
			// Entries are named by position, "0", "1" and so on, which is how readAttributeList
			// finds them. A Set is written in its iteration order.
			for (Object attrValue : attrCollection) {
				String listEntryName = Integer.toString(listEntryIndex);
				listEntryIndex++;

				if (valueType != CollectionType.None) // Process list-of-lists as attributes
				{
					// A null nested entry writes nothing, because writeAttributeList returns early
					// for a null collection.
					Collection<?> valueCollection = (Collection<?>)attrValue;
					writeAttributeList(listEntryName, valueCollection);
				}

				else // Process nested attributes but identified by index as "names"
					writeAttrValueElement(listEntryName, attrValue, attrKind);
			}
		
			writeElementClose(elementTag);
		}
		else
		{
			String msg = "An attribute " + attrCollection.getClass().getSimpleName() +
					" of type '" + firstValue.getClass().getSimpleName() + "' is not supported yet in MetaModelCache.";
			logger.error(msg);
			throw new Exception(msg);
		}
	}


	/**
	 * Write any Map attribute to the XML cache
	 * The value might be either a simple, List or Set value
	 * Map keys are all Strings
	 * 
	 * @param attrName - the value's simple name
	 * @param attrMap - the actual values
	 * @throws Exception 
	 */
	public void writeAttributeMap(String attrName, Map<String, ?> attrMap) throws Exception
	{
		if (attrName == null || attrName.length() <= 0  ||  attrMap == null)
			// This attribute never becomes part of the XML file
			return;

		// Get any non-null object from the MAP to determine the attribute kind
		Object firstValue = null;
		for ( Iterator<?> iterator = attrMap.values().iterator();
				firstValue == null && iterator.hasNext(); )
			firstValue = iterator.next();

		// If the collection contains collections then determine the first element
		CollectionType valueType = CollectionType.None;
		if  (firstValue instanceof List) valueType = CollectionType.List; 
		else if (firstValue instanceof Set) valueType = CollectionType.Set;
		if (valueType != CollectionType.None)
		{
			Collection<?> valueCollection = (Collection<?>)firstValue;

			// Determine the underlying type
			firstValue = null;
			for ( Iterator<?> iterator = valueCollection.iterator();
					firstValue == null && iterator.hasNext(); )
				firstValue = iterator.next();
		}
		
		Attr_Kind attrKind = determineAttributeKind(firstValue);
		if (attrKind == null && firstValue == null)
			// All null values or all using null for some other reason
			// Kind does not matter - pick something without affecting the List/Kinds choices below
			attrKind = Attr_Kind.Unknown;

		if (attrKind != null)
		{
			Map<String, String> attributes = new HashMap<>();
			attributes.put(A_Name, attrName );
			attributes.put(A_Kind, attrKind.name());

			writeElementStart(T_AttrValueMap, attributes);
			attributes.clear();
	
			// Now write the elements for each key-value in the map
			for ( Map.Entry<String, ?> mapEntry : attrMap.entrySet() )
			{
						
				// Each key becomes the name of its entry. For nested lists, a null key or null
				// list writes nothing for that entry. Simple values pass the Map.Entry itself so
				// writeAttrValueElement can use the key as the name.
				if (valueType != CollectionType.None) // Process map-of-lists as attributes
				{
					String attrKey = mapEntry.getKey();
					Collection<?> valueList = (Collection<?>)mapEntry.getValue();					
					writeAttributeList(attrKey, valueList);
				}
				
				else // Process nested simple attribute
					writeAttrValueElement(null, mapEntry, attrKind);
			}

			writeElementClose(T_AttrValueMap);
		}
		else
		{
			String msg = "Attribute maps of type '" + firstValue.getClass().getSimpleName() + "' are not supported yet in MetaModelCache.";
			logger.error(msg);
			throw new Exception(msg);
		}
	}


	/**
	 * After building this meta-model completely, each child utilizes this
	 * method to write the associated meta-data using our preferred custom
	 * format. The <MetaModelType> tag contains <Model> children who in turn contain
	 * <Type> children who in turn contain <Property> children.
	 * 
	 * @throws Exception
	 *             if anything goes wrong, include full control and associated
	 *             error in the message
	 */
	private void writeMetaModelType() throws Exception {
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(dsModelCacheFile), "UTF-8");
		try {
		writer = outputFactory.createXMLEventWriter( osw );
		writer.add( eventFactory.createStartDocument("UTF-8") );
		writer.add( eventFactory.createCharacters(NEWLINE) );

		// <MetaModelType
		// xmlns:rb="http://jazz.net/ns/rb#"
		// rb:version="6.0.6.1-1"
		// >
		List<Attribute> attrs = new ArrayList<>(1);
		// The version is written as rb:version. readFromDisk checks it against
		// CompatibleMetaDataVersions.
		attrs.add( eventFactory.createAttribute(new QName(RB_NS_URI, A_Version, RB_NS_PREFIX), MetaDataVersion ));		
		List<Namespace> nsList = new ArrayList<>(2);
		nsList.add( eventFactory.createNamespace("xs", "http://www.w3.org/2001/XMLSchema-instance" ));
		nsList.add( eventFactory.createNamespace(RB_NS_PREFIX, RB_NS_URI ));
		writer.add( eventFactory.createStartElement(NO_PREFIX, null , T_MetaModelType, attrs.iterator(), nsList.iterator()));
		writer.add( eventFactory.createCharacters(NEWLINE) );

		// The MetaModelType's own attributes are written before the compaction map is built below.
		// Reading consumes them before createCompactionMap runs, so they must not be compacted.
		metaModelType.writeMetaDataToCache(this);

		// Now compact the URIs to write them most efficiently
		createCompactionMap();

		Map<String,String> attrModel = new HashMap<>();
		Map<String,String> attrType = new HashMap<>();
		Map<String,String> attrProperty = new HashMap<>();

		Map<String,IMetaModel> metaModels = metaModelType.getMetaModels();
		for ( IMetaModel metaModel : metaModels.values() )
		{
			// All the attributes of the meta-model, even if not populated yet
			attrModel.clear();
			attrModel.put(A_Name, metaModel.getName());
			attrModel.put(A_URI, metaModel.getURI());
			attrModel.put(A_Kind, metaModel.getMetaModelKind().name());
			// Only the prefix is optional. createModelHierarchy reads it back with getTagAttr, and
			// a missing one gives null.
			String prefix = ((MetaModel)metaModel).getResourceShapePrefix();
			if (prefix != null)
				attrModel.put(A_Prefix, prefix);

			// <Model name="..." uri="..." kind="..." prefix="..." >
			writeElementStart(T_MetaModel, attrModel);

			// Write any properties at the MetaModel level
			((MetaModel)metaModel).writeMetaDataToCache(this);


			for ( IMetaType metaType : metaModel.getTypes() )
			{
				// All the attributes
				attrType.put(A_Name, metaType.getName());
				attrType.put(A_URI, metaType.getURI());

				// <Type name="..." uri="..." >
				writeElementStart(T_MetaType, attrType);

				// Nested meta-data are the attributes of this MetaType
				MetaType metaTypeImpl = (MetaType)metaType;
				// After the type's own attributes, a type whose initProperties is still true gets
				// no Property children. On reading, createModelHierarchy sets initProperties false
				// on every type it creates, whether or not the type had properties.
				metaTypeImpl.writeMetaDataToCache(this);
				
				// If this type has no properties yet then nothing else will be written
				if (metaTypeImpl.initProperties == true)
				{
					writeElementClose(T_MetaType);
					continue;
				}

				
				// Only owned properties are written in full; properties owned by other types are written as references
				for (IMetaProperty property : metaType.getProperties(null, true))
				{
					// A property is written in full only under its owner. Every other type gets a
					// <PropertyRef> carrying the owner's URI, so reading creates one MetaProperty
					// per property.
					if ( !metaType.equals(property.getOwner()))
					{
						// The owner writes the full property; here just write a reference to it
						Map<String,String> attrRefProperty = new HashMap<>();
						attrRefProperty.put(A_Name, property.getName());
						attrRefProperty.put(A_URI, property.getURI());
						attrRefProperty.put(A_Owner, property.getOwner().getURI());

						// <PropertyRef name="..." uri="..." owner="..." />
						writeElementStart(T_RefProperty, attrRefProperty);
						writeElementClose(T_RefProperty);
					}
					else
					{

						attrProperty.put(A_Name, property.getName());
						attrProperty.put(A_URI, property.getURI());

						// <Property name="..." uri="...">
						writeElementStart(T_MetaProperty, attrProperty);						
						((MetaProperty)property).writeMetaDataToCache(this);
						writeElementClose(T_MetaProperty);
					}
				}

				writeElementClose(T_MetaType);
			}

			writeElementClose(T_MetaModel);
		}

		// </MetaModelType>
		writer.add( eventFactory.createEndElement(NO_PREFIX, null, T_MetaModelType));
		writer.add( eventFactory.createEndDocument());
		writer.flush();
		writer.close();
		} finally {
			osw.close();
		}
	}

	/**
	 * We only have one Map parameter when writing start tags
	 * @throws Exception 
	 */
	private void writeElementStart(String tag, Map<String, String> attributes) throws Exception
	{
		if (addNewlineBeforeStart)
			writer.add( eventFactory.createCharacters(NEWLINE) );

		// indent counts open elements below the root, so a <Model> gets 2 spaces, a <Type> 4 and a
		// <Property> 6. A newline goes first only after a start tag, because a close has already
		// written one.
		indent += 1;
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < indent; ++i)
			spaces.append(INDENT_SPACE);
		writer.add( eventFactory.createCharacters(spaces.toString()) );

		addNewlineBeforeStart = true;
		addSpacesBeforeClose = false;

		NamespaceContext nsContext = writer.getNamespaceContext();   

		if (attributes != null  &&  attributes.size() > 0)
		{
			List<Attribute> attrs = new ArrayList<>(attributes.size());
			for (String attrName : attributes.keySet())
			{
				// Every attribute value, the name included, passes through compactString. An empty
				// name keeps the element readable, because readCachedMetaData rejects elements
				// that have no name attribute.
				String attrValue = compactString( attributes.get(attrName) );

				// A null name is written as an empty string
				if ( A_Name.equals(attrName) && attrValue == null)
					attrValue = "";

				attrs.add( eventFactory.createAttribute(new QName(null, attrName, NO_PREFIX), attrValue) );
			}

			writer.add( eventFactory.createStartElement(NO_PREFIX, null, tag, attrs.iterator(), null, nsContext) );
		}
		else
		{
			writer.add( eventFactory.createStartElement(NO_PREFIX, null, tag) );
		}
	}
	

	private void writeElementClose(String tag) throws Exception
	{
		// Spaces are written only when a child was closed just before. That puts the parent's end
		// tag on its own line at its start tag's indentation, while a leaf closes right after its
		// text.
		if (addSpacesBeforeClose) {
			StringBuilder spaces = new StringBuilder();
			for (int i = 0; i < indent; ++i)
				spaces.append(INDENT_SPACE);
			writer.add( eventFactory.createCharacters(spaces.toString()) );
		}

		indent -= 1;
		addNewlineBeforeStart = false;
		addSpacesBeforeClose = true;
		writer.add( eventFactory.createEndElement(NO_PREFIX, null, tag));
		writer.add( eventFactory.createCharacters(NEWLINE) );
	}

	private Attr_Kind determineAttributeKind(Object attrValue) {

		Attr_Kind attrKind = null;

		if (attrValue instanceof Boolean ) attrKind = Attr_Kind.Bool;
		else if ( attrValue instanceof EnumerationValue ) attrKind = Attr_Kind.Enum;
		else if (attrValue instanceof Integer ) attrKind = Attr_Kind.Int;
		else if ( attrValue instanceof String ) attrKind = Attr_Kind.String;
		else if ( attrValue instanceof IMetaType ) attrKind = Attr_Kind.MetaType;
		else if ( attrValue instanceof IMetaProperty ) attrKind = Attr_Kind.MetaProperty;
		
		else if ( attrValue == null) attrKind = Attr_Kind.Unknown;

		return attrKind;

	}
	

	/**
	 * Write the simple attrValue as specified by the kind into the XML
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void writeAttrValueElement(String attrName, Object valueObject, Attr_Kind attrKind) throws Exception
	{
		Map<String, String> attributes = new HashMap<>();
		if (attrName != null)
			attributes.put(A_Name, attrName );
		attributes.put(A_Kind, attrKind.name() );

		// A Map entry contains the actual value we need inside
		Object attrValue = valueObject;

		// A Map.Entry supplies both the value and the name, with a null key written as "". A name
		// given by the caller takes precedence over the key.
		if ( valueObject instanceof Map.Entry)
		{
			Map.Entry<String,Object> entry = (Map.Entry<String,Object>)valueObject;
			String attrKey = entry.getKey();
			attrValue = entry.getValue();

			if (attrKey == null)
				attrKey = "";
			if (attrName == null)
				attributes.put(A_Name, attrKey);
		}

		// Null Enums have NULL values too
		String value = null;
		// A null value writes an <Attr> with no text, which reads back as null. With kind Enum
		// nothing is written at all, because only writeEnumerationAttr writes enum elements.
		if (attrValue != null)
		{
			switch (attrKind) {

			case Bool:
				value = ((Boolean)attrValue).toString();
				break;

			case Enum:
				writeEnumerationAttr(attributes, (EnumerationValue)attrValue);
				// The value of an enum is in its sub-attributes
				value = null;
				break;

			case Int:
				value = ((Integer)attrValue).toString();
				break;

			case String:
				value = (String)attrValue;
				break;

			case MetaType:
				IMetaType metaType = (IMetaType)attrValue;
				value = metaType.getURI();
				break;

			case MetaProperty:
				IMetaProperty metaProperty = (IMetaProperty)attrValue;
				// The owner's URI is kept so reading can find the property through that type.
				attributes.put(A_Owner, metaProperty.getOwner().getURI() );
				value = metaProperty.getURI();
				break;

			case Unknown:
				// Well, that might be null
				// If some kind other than NULL, then we've made an error upstream
				value = null;

			}
		}

		if ( attrKind != Attr_Kind.Enum) 
		{
			// EnumerationValue already wrote this tag but with sub-attributes
			writeElementStart(T_AttrValue, attributes);
			if (value != null) {
				// Invalid XML characters are replaced before compaction. Reading expands the text
				// but does not restore replaced characters.
				value = compactString( removeInvalidXML(value));
				writer.add( eventFactory.createCharacters(value) );
			}
			writeElementClose(T_AttrValue); 
		}
	}

	/**
	 * Write an enumeration object out to the cache
	 * @throws Exception 
	 */
	private void writeEnumerationAttr(Map<String, String> attributes, EnumerationValue enumValue) throws Exception
	{
		// All fields are nested <Attr> children of one Enum <Attr>. readEnumerationAttr reads them
		// by these same names, so a name changed here must change there too.
		writeElementStart(T_AttrValue, attributes);
		// writeAttributeValue skips a null label or id, and reading then yields no enum at all.
		writeAttributeValue("label", enumValue.getRawDefaultLabel());
		writeAttributeValue("id", enumValue.getId());
		writeAttributeValue("hasProjectAreaSpecificLabels", enumValue.hasProjectAreaSpecificLabels());

		if (enumValue.getComment() != null)
			writeAttributeValue("comment", enumValue.getComment());

		if (enumValue.getProjectAreaUri() != null)
			writeAttributeValue("projectAreaUri", enumValue.getProjectAreaUri());

		if (enumValue.getProjectAreaName() != null)
			writeAttributeValue("project", enumValue.getProjectAreaName());

		if (enumValue.getParentId() != null)
			writeAttributeValue("parentId", enumValue.getParentId());

		// The value is only written when it differs from the id
		if ( ! enumValue.getId().equals(enumValue.getValue()) )
			writeAttributeValue("value", enumValue.getValue());

		// Empty maps are not written
		Map<String,String> labelDisplayNames = enumValue.getRawLabelDisplayNames();
		// getId(), getRawLabelDisplayNames() and getProperties() must not return null here. A
		// value equal to the id is left out above, so on reading setValue is not called for it.
		if ( ! labelDisplayNames.isEmpty())
			writeAttributeMap("labelDisplayNames", labelDisplayNames);

		Map<String,String> properties = enumValue.getProperties();
		if ( ! properties.isEmpty())
			writeAttributeMap("properties", properties);

		writeElementClose(T_AttrValue);
	}

	
    private static String removeInvalidXML(String text)
    {
            StringBuilder sb = new StringBuilder((int) (text.length() * 1.1));
            // Replace characters that are not valid in XML;
            // valid characters are passed as they are
            char[] chars = text.toCharArray();
            int numChars = chars.length;

            int hiSurrogateIndex = -1;
            for (int i=0; i < numChars; ++i)
            {
                    // Letters and digits are written as is
                    if ( Character.isLetter(chars[i]) || Character.isDigit(chars[i]))
                            sb.append(chars[i]);
                    //
                    // Keep the valid XML character ranges,
                    // including CR, LF and TAB
                    //
                    else if ( chars[i] >= (char) 0x20 && chars[i] <= (char) 0xD7FF
                            || chars[i] == '\t' || chars[i] == '\n' || chars[i] == '\r'
                            || chars[i] >= (char) 0xE000 && chars[i] <= (char) 0xFFFD
                            || chars[i] >= 0x10000 && chars[i] <= 0x10FFFF)
                            sb.append(chars[i]);

                    // A high surrogate was seen before: append the pair
                    // if this is the low surrogate directly following it
                    else if(hiSurrogateIndex != -1)
                    {
                            int charCount = i - hiSurrogateIndex;
                            if (charCount == 1
                                            && chars[i] >= (char) 0xDC00 && chars[i] <= (char) 0xDFFF)
                            {
                                    sb.append(chars[hiSurrogateIndex]);
                                    sb.append(chars[i]);

                            }
                            // (otherwise the surrogate is dropped)
                            hiSurrogateIndex = -1;
                    }
                    // Save the index of the Unicode High surrogate
                    // to check the next character to be the pair Low surrogate
                    else if(chars[i] >= (char) 0xD800 && chars[i] <= (char) 0xDBFF)
                    {
                            hiSurrogateIndex = i;
                    }

                    // Any other invalid character is replaced
                    else
                            sb.append('_');
            }

            return sb.toString();
    }
	
	

	// -----------------------------------------------------
	// Cache reading utility methods
	// -----------------------------------------------------

	/**
	 * The attribute values can be Boolean, EnumValues, int, String, meta-types or meta-properties
	 * 
	 * @param attrName
	 * @return
	 * @throws Exception 
	 */
	public Object readAttributeValue(String attrName, Attr_Kind attrKind) throws Exception
	{
		Object attrValue = null;
		if (attrName == null || attrName.length() <= 0  ||  attrKind == null)
			// This attribute never becomes part of the XML file
			return attrValue;

		attrValue = readAttrValueObject(attrName, attrKind);
		return attrValue;
	}


	/**
	 * Get list/set of Values
	 * @param attrName
	 * @param attrKind
	 * @return
	 * @throws Exception 
	 */
	public Collection<?> readAttributeList(String attrName, Attr_Kind attrKind) throws Exception
	{
		// If nothing or error, return null rather than some empty object
		// The empty list might erase a different setting elsewhere.
		Collection<?> attrCollection = null;

		if (attrName == null || attrName.length() <= 0  ||  attrKind == null)
			// This attribute never becomes part of the XML file
			return attrCollection;

		// Simple attributes are sub-attributes of the current element
		Element current = elements.peek(); 
		AttrElement attribute = current.getAttribute(attrName);
		if (attribute != null)
		{
			CollectionType collectionType = CollectionType.None;
			if  (attribute.tag.equals(T_AttrValueList)) collectionType = CollectionType.List; 
			else if (attribute.tag.equals(T_AttrValueSet)) collectionType = CollectionType.Set;
			if (collectionType != CollectionType.None)
			{
				verifyAttributeKind(attribute, attrKind);

				// We have a List or Set
				AttrElement firstValue = attribute.getAttribute(null); // Returns first list/set element, which might be a List or Set
				
				// If the collection contains collections then determine the first element
				CollectionType valueType = CollectionType.None;
				// getAttribute(null) returns an arbitrary entry. One is enough, because the writer
				// decides from a single entry whether a collection holds nested lists or sets.
				if  (firstValue != null && firstValue.tag.equals(T_AttrValueList)) valueType = CollectionType.List; 
				else if (firstValue != null && firstValue.tag.equals(T_AttrValueSet)) valueType = CollectionType.Set;

				// Create the appropriate kind of collection for the object type
				attrCollection = createCollection(collectionType, attrKind, valueType);

				// Any attribute elements are sub-attributes of the list/set element
				elements.push(attribute);

				// Now process the attributes and add to this container
				// The entries are named by their index, so just stay within the number of attributes
				for (int listEntryIndex = 0; listEntryIndex < attribute.attributes.size(); listEntryIndex++) {
					// Entries are looked up by the index names "0" to "n-1" written by
					// writeAttributeList, where n is the number of nested elements read. Nested
					// List or Set entries recurse through readAttrValueObject into
					// readAttributeList.
					String listEntryName = Integer.toString(listEntryIndex);

					// Nested lists/sets are read recursively
					Object value = readAttrValueObject(listEntryName, attrKind);
					addValueToCollection(attrCollection, collectionType, value, attrKind, valueType);
				}

				elements.pop();
				return attrCollection;
			}
			else // Elements obviously not <List> or <Set>
			{
				String msg = "Element is not a List or Set attribute type: " + attribute.toString();
				logger.error(msg);
				throw new Exception(msg);
			}
		}
		// error or missing attribute - nothing set
		return attrCollection;
	}


	/**
	 * Get map of String to values, lists or sets
	 * @param attrName
	 * @return
	 * @throws Exception 
	 */
	public Map<String,?> readAttributeMap(String attrName, Attr_Kind attrKind) throws Exception
	{
		// If nothing or error, return null rather than some empty object
		// The empty map might erase a different setting elsewhere.
		Map<String,?> attrMap = null;

		if (attrName == null || attrName.length() <= 0  ||  attrKind == null)
			// This attribute never becomes part of the XML file
			return attrMap;

		// Simple attributes are sub-attributes of the current element
		Element current = elements.peek(); 
		AttrElement attribute = current.getAttribute(attrName);
		if (attribute != null)
		{
			String attrType = attribute.tag;
			if (attrType.equals(T_AttrValueMap))
			{
				verifyAttributeKind(attribute, attrKind);

				// We have a Map
				AttrElement firstValue = attribute.getAttribute(null); // Returns first map entry, which might be a List or Set
				
				// If the map contains collections then determine the first element
				CollectionType valueType = CollectionType.None;
				if  (firstValue != null && firstValue.tag.equals(T_AttrValueList)) valueType = CollectionType.List; 
				else if (firstValue != null && firstValue.tag.equals(T_AttrValueSet)) valueType = CollectionType.Set;

				// Create the appropriate kind of map for the object type
				attrMap = createMap(attrKind, valueType);

				// Any attribute elements are sub-attributes of the map element
				elements.push(attribute);

				// Now process each map entry and add it to this container
				for (String mapEntryName : attribute.attributes.keySet() )
				{
					Object value = readAttrValueObject(mapEntryName, attrKind);
					// Expand the map-entry as well
					mapEntryName = expandString(mapEntryName);
					addValueToMap(attrMap, mapEntryName, value, attrKind, valueType);
				}

				elements.pop();
			}
			else // Elements obviously not <Map>
			{
				String msg = "Element is not a Map attribute type: " + attribute.toString();
				logger.error(msg);
				throw new Exception(msg);
			}
		}
		// error or missing attribute - nothing set
		return attrMap;
	}


	/**
	 * Read all of the MetaModelCache into memory
	 * 
	 * @throws Exception
	 *             if anything goes wrong, include full control and associated
	 *             error in the message
	 */
	public MetaDataElement readCachedMetaData() throws Exception {

		MetaDataElement metaModelTypeData = null; // the top level data
		
		// The file is always read as UTF-8, the encoding writeMetaModelType uses.
		FileInputStream fis = new FileInputStream( dsModelCacheFile);
		try {
		this.reader = inputFactory.createXMLEventReader(fis, "UTF-8");

		if (this.reader != null) {

			boolean readingValue = false;
			elements.clear();
			Map<String, String> tagAttrs = new HashMap<>();

			while (this.reader.hasNext()) {  
				XMLEvent event = this.reader.nextEvent();  
				if (event.isStartElement()) {  
					
					Element current = null;
					if (elements.size() > 0)
						current = elements.peek();

					StartElement start = event.asStartElement();
					String tag = start.getName().getLocalPart();

					String elementName=null, kind=null, uri=null;
					tagAttrs.clear();

					Iterator<Attribute> attrIter = start.getAttributes();
					// name, kind and uri are pulled out of the attribute set. kind is also kept in
					// tagAttrs, but name and uri are not, so getTagAttr never returns them.
					// Attributes are keyed by local name, which is how rb:version on the root is
					// found as "version".
					while (attrIter.hasNext()) {
						Attribute attribute = attrIter.next();
						String name = attribute.getName().getLocalPart();
						String value = attribute.getValue();

						if (A_Name.equals(name)) {
							elementName = value;
						} else if (A_Kind.equals(name)) {
							kind = value;
							tagAttrs.put(A_Kind, value);
						} else if (A_URI.equals(name)) {
							uri = value;
						} else  {
							tagAttrs.put(name, value);
						}
					}

					// Only a <MetaModelType> opened while nothing else is open starts the tree.
					// One anywhere else falls through to the unknown-element error.
					if ( T_MetaModelType.equals(tag) && current == null)
					{
						// Process the root-level tag
						metaModelTypeData = new MetaDataElement(tag, elementName, uri, tagAttrs);		
						elements.push(metaModelTypeData);
					}

					else if ( T_MetaModel.equals(tag) || T_MetaType.equals(tag) 
							|| T_MetaProperty.equals(tag) || T_RefProperty.equals(tag))
					{
						// Just add the new Element to the current top of elements stack
						if (elementName != null && uri != null) {
							MetaDataElement metaData = new MetaDataElement(tag, elementName, uri, tagAttrs);
							if (current instanceof MetaDataElement)
								((MetaDataElement)current).addChildMetaData(metaData);
							// And add this element to the top of the instance stack
							elements.push(metaData);
							readingValue = false;		
						}
						else {
							String msg = "MetaData start element <" + tag + "> is missing attributes: " + start.toString(); 
							logger.error(msg);
							throw new Exception(msg);
						}
					}
					
					else if ( T_AttrValue.equals(tag) ||  T_AttrValueList.equals(tag)
							|| T_AttrValueSet.equals(tag) || T_AttrValueMap.equals(tag))
					{
						// An unparseable kind string leaves attrKind null and fails below just
						// like a missing kind.
						Attr_Kind attrKind = null;
						if (kind != null) try {
							attrKind = Attr_Kind.valueOf(kind);
						} catch (Exception e) {
							attrKind = null;
						}

						if (elementName != null && attrKind != null) {
							// Add the new attribute to the current element and push it on the elements stack
							AttrElement attribute = new AttrElement(tag, elementName, attrKind, tagAttrs);
							if (current instanceof Element)
								current.addAttribute(attribute);
							elements.push(attribute);
							// Text is collected once an <Attr> has started. Starting a List, Set,
							// Map or metadata element turns collection off.
							readingValue = T_AttrValue.equals(tag);
						}
						else {
							String msg = "Attribute value start element <" + tag + "> is missing attributes: " + start.toString(); 
							logger.error(msg);
							throw new Exception(msg);
						}							
					}
					
					else {
						String msg = "Unknown start element <" + tag + ">: " + start.toString(); 
						logger.error(msg);
						throw new Exception(msg);						
					}

				} // event.isStartElement()
				
				else if (event.isEndElement()) {
					String tag = event.asEndElement().getName().getLocalPart();
					// Every start element is pushed, so an end tag normally finds its own element
					// on top. An end tag that does not match leaves the stack unchanged.
					Element current = elements.peek();
					if ( current.tag.equals(tag) )
						elements.pop();  
				}
				
				else if (event.isCharacters() && readingValue) {
					// Coalescing delivers each text run as one event, so setValue receives the
					// whole text of an <Attr>. Whitespace between elements also lands here and is
					// stored on the element on top of the stack. For an Enum <Attr> that
					// whitespace is its only value, so the writer's newline and indent before
					// nested children must stay.
					Element current = elements.peek();
					String value = event.asCharacters().getData();
					if (value != null && current instanceof AttrElement) {
						((AttrElement)current).setValue(value);
					}
				}
   
			} // while (reader.hasNext()) 
			
			try {
				this.reader.close();
			} catch ( XMLStreamException e) {
				// don't care
			}

			this.reader = null;
		}
		} finally {
			fis.close();
		}

		return metaModelTypeData;
	}
	

	/**
	 * Create the new MetaModel, Type and Property instances as a bare-bones nested hierarchy.
	 * @param metaModelTypeData The root-level element that represents the MetaModelType
	 * @throws Exception
	 */
	private void createModelHierarchy(MetaDataElement metaModelTypeData) throws Exception
	{
		Map<String,IMetaModel> metaModels = metaModelType.getMetaModels();

		for (MetaDataElement metaModelElement : metaModelTypeData.children) {

			if (! T_MetaModel.equals(metaModelElement.tag) ) {
				String msg = "Element out of sequence. Expecting <" + T_MetaModel + "> : " + metaModelElement.toString();
				logger.error(msg);
				throw new Exception(msg);
			}

			String modelPrefix = metaModelElement.getTagAttr(A_Prefix);
			IMetaModel.MetaModelKind mmKind = null;
			if (metaModelElement.getTagAttr(A_Kind) != null) 
				mmKind = IMetaModel.MetaModelKind.valueOf( metaModelElement.getTagAttr(A_Kind) );

			// Create the appropriate kind of MetaModel implementation
			IMetaModel metaModel = null;
			// A <Model> without a kind leaves mmKind null, and switching on a null enum throws
			// NullPointerException. An unrecognized kind already fails in valueOf. Both end the
			// read in readFromDisk's catch. Kinds not listed leave metaModel null, and that model
			// is skipped with all its children.
			switch (mmKind) {
			case DW:
				metaModel = new DwMetaModel(metaModelType, metaModelElement.getUri(), metaModelElement.name, null, null, null);
				break;
			case LQE_RDF:
			case LQE_MergedShape:
			case LQE_ResourceShape:
				metaModel = new LqeMetaModel(metaModelType, metaModelElement.getUri(), metaModelElement.name, mmKind , null, null, modelPrefix, null );
				break;
			case LQE_MetricShape:
				metaModel = new LqeMetricsMetamodel(metaModelType, metaModelElement.getUri(), metaModelElement.name, mmKind , null, null, modelPrefix, null );
				break;
			default:
				break;
			}
			if (metaModel != null) {
				metaModels.put(metaModel.getURI(), metaModel);
				metaModelElement.setMetaData(metaModel);
				metaModelElement.setMetaModel(metaModel); // so all descendants can find it if they need it
			
				for (MetaDataElement metaTypeElement : metaModelElement.children) {
					if (! T_MetaType.equals(metaTypeElement.tag) ) {
						String msg = "Element out of sequence. Expecting <" + T_MetaType + "> : " + metaTypeElement.toString();
						logger.error(msg);
						throw new Exception(msg);
					}
					
					IMetaType metaType = ((MetaModel)metaModel).createType(metaTypeElement.getUri(), metaTypeElement.name);
					if (metaType != null) {
						metaTypeElement.setMetaData(metaType);
						
						// Create each owned property of the type
						for (MetaDataElement metaPropertyElement : metaTypeElement.children) {
							if (! T_MetaProperty.equals(metaPropertyElement.tag) ) {
								if ( T_RefProperty.equals(metaPropertyElement.tag)  ) {
									// referenced properties are linked later
									continue;
								}
								else {
									String msg = "Element out of sequence. Expecting <" + T_MetaProperty + "> : " + metaPropertyElement.toString();
									logger.error(msg);
									throw new Exception(msg);
								}
							}

							// Prime the type's internal property list manually, directly
							IMetaProperty metaProperty = ((MetaType)metaType).createOwnedProperty(metaPropertyElement.getUri(), metaPropertyElement.name, null);
							if (metaProperty != null)
								metaPropertyElement.setMetaData(metaProperty);
						}

						// Mark the type's properties as initialized
						((MetaType)metaType).initProperties = false; 
					}
				}
			}
		}
	}


	/**
	 * Now read in all the associated elements details, into the newly created child element MetaModel/MetaType/MetaProperty instances
	 * @param metaModelTypeData The root-level element that contains the MetaModelType data
	 * @throws Exception
	 */
	private void processModelHierarchy(MetaDataElement metaModelTypeData) throws Exception
	{
		// The finally clears the thread-local even when reading throws, so a later read on the
		// same thread cannot pick up an earlier meta-model.
		try {
			for (MetaDataElement metaModelElement : metaModelTypeData.children)
			{ 
				// Each element is pushed while its meta-data reads its attributes, because those
				// reads peek at the top of the stack. Every push is popped in the same loop.
				elements.push(metaModelElement);
				if ( metaModelElement.metaData instanceof IMetaModel) 
				{
					IMetaModel metaModel = (IMetaModel)metaModelElement.metaData;
					// Read all the attributes into the meta-data instance
					((MetaModel)metaModel).readMetaDataFromCache(this);

					// Save the context meta-model for enumerations with a project area URI
					this.contextMetaModel.set(metaModel);

					for (MetaDataElement metaTypeElement : metaModelElement.children)
					{ // Read attributes and properties for the new type
						elements.push(metaTypeElement);

						if ( metaTypeElement.metaData instanceof IMetaType) 
						{
							IMetaType metaType = (IMetaType)metaTypeElement.metaData;
							((MetaType)metaType).readMetaDataFromCache(this);

							for (MetaDataElement metaPropertyElement : metaTypeElement.children)
							{ // Now properties and referenced properties
								elements.push(metaPropertyElement);
								if ( metaPropertyElement.metaData instanceof IMetaProperty) 
								{
									// the property now fully loaded
									IMetaProperty metaProperty = (IMetaProperty)metaPropertyElement.metaData;
									((MetaProperty)metaProperty).readMetaDataFromCache(this);
									// Once its data is read, a hidden property is also hidden on
									// the type it is listed under.
									if (metaProperty.isHidden())
										metaType.hideProperty(metaProperty.getURI());
								}
								else if ( T_RefProperty.equals(metaPropertyElement.tag))
								{ // must link to the type that owns it
									IMetaProperty refProperty = null;

									String typeUri = metaPropertyElement.getTagAttr(A_Owner);
									String propertyUri = metaPropertyElement.getUri();
									// Linking waits for this second pass because the owning type
									// may belong to a later <Model>. By now createModelHierarchy
									// has created every type and owned property, so resolveType
									// can find the owner. A property already present on the type
									// is not added twice, and the same MetaProperty object is
									// shared with its owner.
									if ( metaType.getProperty( propertyUri, null ) == null) {
										// not added yet so need to add it now
										IMetaType propertyOwner = metaModelType.resolveType(typeUri);
										if (propertyOwner != null)
											refProperty = propertyOwner.getProperty( propertyUri, null, true );// this type must exist else we have an error
										if (refProperty == null) {
											String msg = "Cannot find referenced property: " + metaPropertyElement.toString();
											logger.error(msg);
											throw new Exception(msg);
										}
										// Finally add the property to this parent type
										((MetaType)metaType).addProperty( refProperty);
									}
								}
								elements.pop();
							}
						}
						elements.pop();
					}
				}
				elements.pop();
			}
		}
		
		finally {
			this.contextMetaModel.set(null);	// always clear this thread-local
		}
	}

	
	/**
	 * The name and kind values have already been separated from the attributes parameters and the
	 * kind value translated into the correct enum value.
	 * This method verifies the value is the same as the kind expected for the attribute's use. 
	 * 
	 * @param attribute
	 * @param expectedKind
	 * @throws Exception 
	 */
	private void verifyAttributeKind(AttrElement attribute, Attr_Kind expectedKind) throws Exception
	{
		Attr_Kind actualKind = null;
		if (attribute != null) {
			actualKind = attribute.attrKind;
			// Unknown is written for empty or all-null collections and for entries without a
			// value, so it matches whatever kind is expected. Example: an empty List<String> is
			// written as <List kind="Unknown"> and reads back as an empty ArrayList when String is
			// expected.
			if (actualKind == Attr_Kind.Unknown) {
				// The element does not have an actual kind (as in Map attributes) so use the expected
				actualKind = expectedKind;
			}
		}

		if (actualKind != expectedKind)
		{
			String msg = "Attribute kind mismatch. Expecting '" + expectedKind.name() + "': " +attribute.toString();
			logger.error(msg);
			throw new Exception(msg);
		}
	}

	
	/**
	 * The "kind" attribute of the name will tell us how to read the value.
	 * 
	 * @param attrName
	 * @param attrKind
	 * @return the object value
	 * @throws Exception 
	 */
	private Object readAttrValueObject(String attrName, Attr_Kind attrKind) throws Exception
	{
		Object attrValue = null;

		// Simple attributes are sub-attributes of the current element
		Element current = elements.peek(); 
		// A missing attribute yields null rather than an error.
		AttrElement attribute = current.getAttribute(attrName);

		if (attribute != null)
		{
			// Make sure we'll get the value properly
			verifyAttributeKind(attribute, attrKind);

			String value = attribute.getValue();

			if ( attribute.tag.equals(T_AttrValueList) || attribute.tag.equals(T_AttrValueSet))
				attrValue = readAttributeList(attrName, attrKind);
			else if (attribute.tag.equals(T_AttrValueMap))
				attrValue = readAttributeMap(attrName, attrKind);
			else if (attribute.tag.equals(T_AttrValue) )
			{	
				// Some object default to a null value, do not attempt to convert those
				if (value != null)
					switch (attrKind) {

					case Bool:
						attrValue = Boolean.valueOf( value );
						break;

					// An Enum <Attr> has no text of its own. Its value is the indentation read in
					// front of its nested <Attr> children, which keeps value non-null so this case
					// is reached. The enum itself is rebuilt from those children.
					case Enum:
						// reconstruct the enum from its sub-attributes
						attrValue = readEnumerationAttr(attribute);
						break;

					case Int:
						// A non-numeric value throws NumberFormatException, which fails the whole
						// read.
						attrValue = Integer.valueOf( value );
						break;

					case String:
						attrValue = value;
						break;

					case MetaType:
						// The value of the attribute element is the URI of the type in the data source's MetaModel instance
						String typeUri = value;
						// A URI that resolveType cannot find is returned as a null value.
						attrValue = metaModelType.resolveType(typeUri);
						break;

					case MetaProperty:
						// The value of the attribute element is the URI of the property in the data source's MetaModel type
						String propertyUri = value;
						// The owner URI written with the property selects the type to look it up
						// in. Without that type the value stays null.
						typeUri = attribute.getTagAttr(A_Owner);
						IMetaType metaType = metaModelType.resolveType(typeUri);
						if (metaType != null)
							attrValue = metaType.getProperty( propertyUri, null, true );
						break;

					case Unknown:
					// Only null objects allowed in this branch
					// otherwise throw an exception
					default:
						// Null object values have a null attribute value so this should never execute
						String msg = "Cannot convert a non-NULL element value to an object of unknown type: " + attribute.toString();
						logger.error(msg);
						throw new Exception(msg);
					

					}
			}
			else 
			{
				String msg = "Element is not a valid attribute type: " + attribute.toString();
				logger.error(msg);
				throw new Exception(msg);
			}
		}
	
		return attrValue;
	}


	private EnumerationValue readEnumerationAttr(AttrElement attribute) throws  Exception 
	{
		// The enum's fields are nested <Attr> children. This element is pushed while they are read
		// and popped before the enum is built. Without both label and id the result is null.
		EnumerationValue enumValue = null;

		// The enum's values are sub-attributes of this attribute element; push it as the current element
		elements.push(attribute);

		// Restore the attributes of the object; at least the rawDefaultLabel and Id
		String label = (String)readAttributeValue("label", Attr_Kind.String);
		String id = (String)readAttributeValue("id", Attr_Kind.String);
		String comment = (String)readAttributeValue("comment", Attr_Kind.String);
		String projectAreaName = (String)readAttributeValue("project", Attr_Kind.String);
		String projectAreaUri = (String)readAttributeValue("projectAreaUri", Attr_Kind.String);
		Boolean hasProjectAreaSpecificLabelsBoolean = (Boolean)readAttributeValue("hasProjectAreaSpecificLabels", Attr_Kind.Bool);
		boolean hasProjectAreaSpecificLabels = (hasProjectAreaSpecificLabelsBoolean != null) && hasProjectAreaSpecificLabelsBoolean.booleanValue();
		String parentId = (String)readAttributeValue("parentId", Attr_Kind.String);
		String value = (String)readAttributeValue("value", Attr_Kind.String);
		
		@SuppressWarnings("unchecked")
		Map<String,String> displayNames = (Map<String,String>)readAttributeMap("labelDisplayNames", Attr_Kind.String);
		@SuppressWarnings("unchecked")
		Map<String,String> properties = (Map<String,String>)readAttributeMap("properties", Attr_Kind.String);

		// Reset the stack
		elements.pop();

		// Create an appropriate enum from the basic values
		if (label != null && id != null)
		{
			// projectAreaUri takes precedence over the project name. It needs the context
			// meta-model, which processModelHierarchy sets after each model's own attributes and
			// clears when done. If none is set, such an enum throws.
			if(projectAreaUri != null) {
				IMetaModel metaModel = this.contextMetaModel.get();
				if (metaModel == null)
					throw new IllegalStateException("An enumeration value has a project area URI but no context meta-model was set");
				enumValue = new EnumerationValue(label, id, comment, projectAreaUri, metaModel, parentId, hasProjectAreaSpecificLabels);
			} else if (projectAreaName != null) {
				enumValue = new EnumerationValue(label, id, comment, projectAreaName, parentId);
			} else {
				enumValue = new EnumerationValue(label, id, comment, null, parentId);
			}

			if (value != null) 
				enumValue.setValue(value);
			
			if (displayNames != null) 
				enumValue.setLabelDisplayNames(displayNames);

			if (properties != null)
				enumValue.setProperties(properties);
		}

		return enumValue;
	}
	

	/**
	 * Create a generic List or Set collection of a specific type
	 * @param collectionType
	 * @param valueKind
	 * @param valueType
	 * @return
	 * @throws Exception 
	 */
	private Collection<?> createCollection(CollectionType collectionType, Attr_Kind valueKind, CollectionType valueType) throws Exception {

		Collection<?> collection = null;

		// Only ArrayList versus HashSet makes a difference at runtime. The type arguments are
		// erased, so the branches within one kind differ only for the compiler.
		boolean isList = collectionType == CollectionType.List;
		switch (valueKind) {

		case Bool:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<Boolean>>() : new HashSet<List<Boolean>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<Boolean>>() : new HashSet<Set<Boolean>>();
			else
				collection = isList ? new ArrayList<Boolean>() : new HashSet<Boolean>();
			break;

		case Enum:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<EnumerationValue>>() : new HashSet<List<EnumerationValue>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<EnumerationValue>>() : new HashSet<Set<EnumerationValue>>();
			else
				collection = isList ? new ArrayList<EnumerationValue>() : new HashSet<EnumerationValue>();
			break;

		case Int:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<Integer>>() : new HashSet<List<Integer>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<Integer>>() : new HashSet<Set<Integer>>();
			else
				collection = isList ? new ArrayList<Integer>() : new HashSet<Integer>();
			break;

		case String:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<String>>() : new HashSet<List<String>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<String>>() : new HashSet<Set<String>>();
			else
				collection = isList ? new ArrayList<String>() : new HashSet<String>();
			break;

		case MetaType:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<IMetaType>>() : new HashSet<List<IMetaType>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<IMetaType>>() : new HashSet<Set<IMetaType>>();
			else
				collection = isList ? new ArrayList<IMetaType>() : new HashSet<IMetaType>();
			break;

		case MetaProperty:
			if (valueType == CollectionType.List)
				collection = isList ? new ArrayList<List<IMetaProperty>>() : new HashSet<List<IMetaProperty>>();
			else if (valueType == CollectionType.Set)
				collection = isList ? new ArrayList<Set<IMetaProperty>>() : new HashSet<Set<IMetaProperty>>();
			else
				collection = isList ? new ArrayList<IMetaProperty>() : new HashSet<IMetaProperty>();
			break;

		case Unknown:
			String msg = "Trying to create a " + collectionType + " collection for an unknown attribute type.";
			logger.error(msg);
			throw new Exception(msg);

		}

		return collection;
	}
	
	/**
	 * Add a value of a specific type to a generic List or Set
	 * @param collection
	 * @param collectionType
	 * @param value
	 * @param valueKind
	 * @param valueType
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void addValueToCollection(Collection<?> collection, CollectionType collectionType, Object value, Attr_Kind valueKind, CollectionType valueType) throws Exception {

		// The casts to the element classes are checked at runtime, so a value that does not fit
		// the kind throws ClassCastException. A null value is added as is.
		switch (valueKind) {

		case Bool:
			if (valueType == CollectionType.List)
				((Collection<List<Boolean>>)collection).add((List<Boolean>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<Boolean>>)collection).add((Set<Boolean>)value);
			else
				((Collection<Boolean>)collection).add((Boolean)value);
			break;

		case Enum:
			if (valueType == CollectionType.List)
				((Collection<List<EnumerationValue>>)collection).add((List<EnumerationValue>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<EnumerationValue>>)collection).add((Set<EnumerationValue>)value);
			else
				((Collection<EnumerationValue>)collection).add((EnumerationValue)value);
			break;

		case Int:
			if (valueType == CollectionType.List)
				((Collection<List<Integer>>)collection).add((List<Integer>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<Integer>>)collection).add((Set<Integer>)value);
			else
				((Collection<Integer>)collection).add((Integer)value);
			break;

		case String:
			if (valueType == CollectionType.List)
				((Collection<List<String>>)collection).add((List<String>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<String>>)collection).add((Set<String>)value);
			else
				((Collection<String>)collection).add((String)value);
			break;

		case MetaType:
			if (valueType == CollectionType.List)
				((Collection<List<IMetaType>>)collection).add((List<IMetaType>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<IMetaType>>)collection).add((Set<IMetaType>)value);
			else
				((Collection<IMetaType>)collection).add((IMetaType)value);
			break;

		case MetaProperty:
			if (valueType == CollectionType.List)
				((Collection<List<IMetaProperty>>)collection).add((List<IMetaProperty>)value);
			else if (valueType == CollectionType.Set)
				((Collection<Set<IMetaProperty>>)collection).add((Set<IMetaProperty>)value);
			else
				((Collection<IMetaProperty>)collection).add((IMetaProperty)value);
			break;

		case Unknown:
			String msg = "Trying to add a value to a " + collectionType + " collection for an unknown attribute type.";
			logger.error(msg);
			throw new Exception(msg);

		}
	}

	
	/**
	 * Create an empty Map of a given kind
	 * @param valueKind
	 * @param valueType
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, ?> createMap(Attr_Kind valueKind, CollectionType valueType) throws Exception
	{
		// Every branch creates a HashMap. Only Unknown throws.
		Map<String, ?> map = null; // Happens to be the same for all map kinds
		switch (valueKind)
		{
		case Bool:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<Boolean>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<Boolean>>();
			else
				map = new HashMap<String,Boolean>();
			break;

		case Enum:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<EnumerationValue>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<EnumerationValue>>();
			else
				map = new HashMap<String,EnumerationValue>();
			break;

		case Int:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<Integer>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<Integer>>();
			else
				map = new HashMap<String,Integer>();
			break;

		case String:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<String>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<String>>();
			else
				map = new HashMap<String,String>();
			break;

		case MetaType:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<IMetaType>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<IMetaType>>();
			else
				map = new HashMap<String,IMetaType>();
			break;

		case MetaProperty:
			if (valueType == CollectionType.List)
				map = new HashMap<String,List<IMetaProperty>>();
			else if (valueType == CollectionType.Set)
				map = new HashMap<String,Set<IMetaProperty>>();
			else
				map = new HashMap<String,IMetaProperty>();
			break;

		case Unknown:
			String msg = "Trying to create a Map for an unknown attribute type.";
			logger.error(msg);
			throw new Exception(msg);

		}

		return map;
	}
	
	/**
	 * Add a correctly type-set value to a Map object.
	 * @param map
	 * @param key
	 * @param value
	 * @param valueKind
	 * @param valueType
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void addValueToMap(Map<String, ?> map, String key, Object value, Attr_Kind valueKind, CollectionType valueType) throws Exception
	{
		switch (valueKind) {

		case Bool:
			if (valueType == CollectionType.List)
				((Map<String,List<Boolean>>) map).put(key, (List<Boolean>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<Boolean>>) map).put(key, (Set<Boolean>)value);
			else
				((Map<String,Boolean>) map).put(key, (Boolean)value);
			break;


		case Enum:
			if (valueType == CollectionType.List)
				((Map<String,List<EnumerationValue>>) map).put(key, (List<EnumerationValue>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<EnumerationValue>>) map).put(key, (Set<EnumerationValue>)value);
			else
				((Map<String,EnumerationValue>) map).put(key, (EnumerationValue)value);
			break;

		case Int:
			if (valueType == CollectionType.List)
				((Map<String,List<Integer>>) map).put(key, (List<Integer>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<Integer>>) map).put(key, (Set<Integer>)value);
			else
				((Map<String,Integer>) map).put(key, (Integer)value);
			break;

		case String:
			if (valueType == CollectionType.List)
				((Map<String,List<String>>) map).put(key, (List<String>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<String>>) map).put(key, (Set<String>)value);
			else
				((Map<String,String>) map).put(key, (String)value);
			break;

		case MetaType:
			if (valueType == CollectionType.List)
				((Map<String,List<IMetaType>>) map).put(key, (List<IMetaType>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<IMetaType>>) map).put(key, (Set<IMetaType>)value);
			else
				((Map<String,IMetaType>) map).put(key, (IMetaType)value);
			break;

		case MetaProperty:
			if (valueType == CollectionType.List)
				((Map<String,List<IMetaProperty>>) map).put(key, (List<IMetaProperty>)value);
			else if (valueType == CollectionType.Set)
				((Map<String,Set<IMetaProperty>>) map).put(key, (Set<IMetaProperty>)value);
			else
				((Map<String,IMetaProperty>) map).put(key, (IMetaProperty)value);
			break;

		case Unknown:
			String msg = "Trying to add a value to a Map for an unknown attribute type.";
			logger.error(msg);
			throw new Exception(msg);

		}
	}


	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		buf.append("Cached meta-data for data source '").append(metaModelType.getDataSource().getTitle()).append("'"); 
		buf.append("  File=").append(dsModelCacheFilename);
		
		return buf.toString();
	}

	
	/**
	 * Constant names are written as the kind attribute and parsed back with valueOf. Renaming or
	 * removing one makes existing cache files fail to read at that element.
	 */
	public static enum Attr_Kind {
		Bool,
		Enum,
		Int,
		String,
		MetaType,
		MetaProperty,
		
		Unknown		// Used when list/map value contents are unknown, e.g. all values are null
	}
	
	private enum CollectionType {
		None,
		List,
		Set
	}
	
	
	/**
	 * Base class of the elements read from the cache: a tag with its XML attributes
	 * and the nested attribute elements identified by name.
	 */
	private abstract class Element {
		String tag;
		String name;
		Map<String, String> tagAttrs = new HashMap<String, String>();
		Map<String, AttrElement> attributes = new HashMap<String, AttrElement>();

		public Element(String tag, String name, Map<String, String>  inTagAttrs) {
			this.tag = tag;
			this.name = name;
			if (inTagAttrs != null && inTagAttrs.size() > 0 )
				tagAttrs.putAll(inTagAttrs);
		}

		/**
		 * Attributes are keyed by name, so a second element with the same name replaces the first.
		 */
		public void addAttribute(AttrElement attribute) throws Exception {
			if (attribute != null) {
				// nested attributes are identified by their name
				attributes.put(attribute.name, attribute);
			}
		}

		/**
		 * Tag attribute values come back expanded. name and uri never appear here, because
		 * readCachedMetaData stores them separately.
		 */
		public String getTagAttr(String key) throws Exception {
			return expandString( tagAttrs.get(key) );
		}

		/**
		 * A null name returns an arbitrary entry, which is used only to detect nested collections.
		 * An element without attributes gives null.
		 */
		public AttrElement getAttribute(String attrName) {
			AttrElement attribute = null;
			if (attrName != null)
				attribute = attributes.get(attrName);
			else if (attributes.size() > 0)
				attribute =attributes.values().iterator().next();
			return attribute;
		}
	}


	/**
	 * Describes a complex MetaData elements like <Model>, <Type> and <Property>
	 *
	 */
	private class MetaDataElement extends Element {

		private String uri;
		private IMetaData metaData = null;
		private IMetaModel metaModel = null;
		private List<MetaDataElement> children = new ArrayList<MetaDataElement>();

		private MetaDataElement(String tag, String name, String uri, Map<String, String> tagAttrs) {
			super(tag, name, tagAttrs);
			this.uri = uri;
		}

		void addChildMetaData(MetaDataElement child) {
			if (child != null) {
				this.children.add(child);
				child.setMetaModel(this.metaModel);
			}
		}

		void setMetaData(IMetaData metaData) {
			this.metaData = metaData;
		}

		void setMetaModel(IMetaModel metaModel) {
			this.metaModel = metaModel;
		}

		String getUri()  throws Exception {
			return expandString( uri );
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder("<" + tag);
			buf.append(" name=\"" + name+ "\"") ;
			buf.append(" uri=\""+ uri + "\"") ;

			if (tagAttrs != null)
				for (String aKey : tagAttrs.keySet() )
					buf.append(" " + aKey + "=\"" + tagAttrs.get(aKey) + "\"") ;  

			buf.append(" />") ;

			if (attributes != null)
				buf.append(" Attributes=" + attributes.size()) ;

			if (children != null)
				buf.append(" Nested MetaData=" + children.size()) ;
			
			return buf.toString();
		}
	}


	/**
	 * Contains values for a single elements whose value is not document data but the value itself.
	 */
	private class AttrElement extends Element {

		private Attr_Kind  attrKind;
		private String attrValue = null;

		public AttrElement(String tag, String name, Attr_Kind attrKind, Map<String, String> tagAttrs) {
			super(tag, name, tagAttrs);
			this.attrKind = attrKind;
		}

		public void setValue(String value) {
			this.attrValue = value;
		}

		public String getValue() throws Exception {
			return expandString( this.attrValue  );
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder("<" + tag);
			buf.append(" name=\"" + name+ "\"") ;
			buf.append(" kind=\"" + attrKind.name()+ "\"") ;
			if (tagAttrs != null)
				for (String aKey : tagAttrs.keySet() )
					if (!A_Kind.equals(aKey))
						buf.append(" " + aKey + "=\"" + tagAttrs.get(aKey) + "\"") ;  
			if (attrValue == null)  {
				buf.append(" />") ;
				if (attributes != null)
					buf.append(" Nested Attributes=" + attributes.size()) ;
			} else {
				buf.append('>').append(attrValue).append("</" + tag + ">") ;
			}
			return buf.toString();
		}
	}


}
