/*
 * Loads per-locale translations for one report definition from
 * "<folder>/properties/<locale>/<fileName>", or from "propertiesUTF8" if "properties" is absent,
 * into a locale → key → value map. Keys have the form "<subject><predicate>", which getKeyString
 * builds. getPropertyValues splits stored values on mvalueSplitter and returns them for a Jena
 * subject and predicate. All loading happens in the constructor; the map is only read afterwards.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ImportedLocalizedData {

	/**
	 * Separator placed between several values stored under the same key. The joining code and
	 * getPropertyValues both use this constant, so it has to stay unique and identical in both
	 * places.
	 */
	public static String mvalueSplitter="0c0fc0b60303";
	private String fileName;
	/**
	 * Becomes false as soon as a properties folder is found. In the code shown it is only read by
	 * debugDump.
	 */
	private boolean escapeUnicode = true;
	
	private Map<String,Map<String,String>> localizedPropertyMap;  // key locale (de_de ...), value (key	subject+predicate, value value) 
	//scan properties directory and create
	public ImportedLocalizedData(File folderFile, String fileName) {
		// Console debugging in FileUtils stays on only while the files load and is turned off
		// again at the end of the constructor.
		this.fileName=fileName;
		FileUtils.debugConsole = true;
		
		File propertyFolder = new File(folderFile,"properties");
		
		// The "propertiesUTF8" folder is tried only when "properties" is missing or is not a
		// directory. If neither exists the map stays empty, and every lookup returns null.
		if (!propertyFolder.exists() || !propertyFolder.isDirectory()) 	{
			propertyFolder = new File(folderFile,"propertiesUTF8");
		}
		if (propertyFolder.exists() && propertyFolder.isDirectory()) {
			escapeUnicode = false;
			importProperties(propertyFolder,fileName);
		}
		FileUtils.debugConsole = false;
	}

	/**
	 * Each subdirectory name is used as the locale. The loop takes the first file in it whose name
	 * matches exactly, so each locale loads at most one file.
	 */
	private void importProperties(File propertyFolder, String fileName) {
		for (File localeFolder :  propertyFolder.listFiles()) {
			String locale = localeFolder.getName();
			if (localeFolder.isDirectory()) {
				for (File propFile : localeFolder.listFiles()) {
					if (propFile.getName().equals(fileName)) {
						importProperties(locale,propFile);
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the file as UTF-8. If reading fails, the error is logged and this locale gets no
	 * entries. Two key forms are accepted, and all other keys are ignored.
	 */
	private void importProperties(String locale, File propFile) {
		
		Properties properties = new Properties();
		try (FileInputStream fileInputStream = new FileInputStream(propFile);
		     InputStreamReader reader = new InputStreamReader(fileInputStream, "UTF-8")) {
	        properties.load(reader);
		} catch (Exception e) {
			FileUtils.getLogger().error(e);
			return;
		}

        final int subjectPredicatePrefixLength = "Subject_Predicate_".length();
        final int subjectPredicate602PrefixLength = "Subject_Predicate_602_".length();
        for (String spKey : properties.stringPropertyNames()) {
        	String propKey = null;
        	String propValue = null;
        	// Indirect form: the map key is the text after the prefix. The value is found by
        	// looking up the property whose name is this entry's value.
        	if (spKey.startsWith("Subject_Predicate_602_")) {
				propKey = spKey.substring(subjectPredicate602PrefixLength);
				propValue = properties.getProperty(properties.getProperty(spKey));
			}
			else if(spKey.startsWith("Subject_Predicate_")) {
				int spIndex = -1;
				try {
			    	spIndex = Integer.parseInt(spKey.substring(subjectPredicatePrefixLength));
				} catch (Exception e) {
					FileUtils.getLogger().error(e);
					spIndex = -1;
				}
				if (spIndex==-1)
					continue;
				String objKey = "Object_Value_"+spIndex;
				propKey = properties.getProperty(spKey);
				propValue = properties.getProperty(objKey);
			}
        	else {
        		continue;
        	}

			if (propKey !=null && propValue != null ) {
				Map<String,String> map = getLocalizedPropertyMap().get(locale);
				if (map == null) {
					map = new HashMap<String,String>();
					getLocalizedPropertyMap().put(locale, map);
				}	
				// A second value for the same key is joined to the first with mvalueSplitter. The
				// joined order follows the iteration order of stringPropertyNames.
				String existingValue = map.get(propKey);
				if (existingValue != null)
					propValue = existingValue + ImportedLocalizedData.mvalueSplitter + propValue;
				map.put(propKey,propValue);
			}
		}
	}

	/**
	 * Creates the map on first use, so callers never see null.
	 */
	private Map<String,Map<String,String>> getLocalizedPropertyMap() {
		if (localizedPropertyMap == null) {
			localizedPropertyMap=new HashMap<String,Map<String,String>>();
		}
		return localizedPropertyMap;
	}

	/**
	 * Returns only locale names that contain no underscore. For example, "de" is kept and "de_de"
	 * is dropped, so region-specific folders are loaded but not listed here.
	 */
	public Set<String> getAllLocales() {
		Set<String> set = new HashSet<String>();
		for (String locale : getLocalizedPropertyMap().keySet()) {
			if (locale.indexOf("_") < 0) {
				set.add(locale);
			}
		}
		return set;
	}

	/**
	 * Returns null if any argument is null, the locale is unknown, or the key is absent. Otherwise
	 * it returns the stored value split back into the separate values it was built from.
	 */
	public List<String> getPropertyValues(Resource subject, Property predicate, String locale) {
		
		if (subject ==null ||predicate == null || locale == null) {
			return null;
		}
		
		Map<String,String> map = getLocalizedPropertyMap().get(locale);
		if (map == null) {
			return null;
		}
		String spKey = getKeyString(subject, predicate);
		String str =map.get(spKey);
		if (str == null)
			return null;
		String[] splitted = str.split(ImportedLocalizedData.mvalueSplitter);
		List<String> valueList = new ArrayList<String>();
		if (splitted != null && splitted.length != 0) {
			for (String v : splitted) {
			valueList.add(v); 
			}
		}
		else {
			valueList.add(str);
		}
		return valueList;
	}
	
	public static String getKeyString(Resource subject, Property predicate) {
		if (subject ==null ||predicate == null ) {
			return "";
		}
		String keyString = 	"<"+subject.toString()+">"+
							"<"+predicate.toString()+">";
		return keyString;
	}
	
	/**
	 * Logs every locale and then each of its key/value pairs, with a blank line after each locale.
	 */
	public void debugDump() {
		
		FileUtils.debug ("-> ImportedLocalizedData: "+this.fileName+", escapeUnicode: " + this.escapeUnicode);
		
		for (Map.Entry<String,Map<String,String>> entry : getLocalizedPropertyMap().entrySet()) {
			String spKey = entry.getKey() ;
			FileUtils.debug("spKey: "+ spKey);
			for (Map.Entry<String,String> entry1 : entry.getValue().entrySet()) {
				String lang = entry1.getKey();
				String value = entry1.getValue();
				FileUtils.debug(lang+": "+ value);
			}
			FileUtils.debug();
		}

		FileUtils.debug ("<- ImportedLocalizedData: "+this.fileName+", escapeUnicode: " + this.escapeUnicode);
		FileUtils.debug();
		
		
	}
	
}
