/*
 * Models one D2RQ class map record. It reuses the raw key/value data of a D2rqData record and adds
 * a name-keyed map of its property bridges. It also keeps links to a DwMetaType, an owner URI and
 * the classes it refers to. Table, label, metric labels, primary key and URI pattern are read on
 * demand from the shared data map. Properties must be added before the sorted list is first
 * requested, because that list is built once and kept; dispose breaks the DwMetaType link and
 * disposes every property.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class D2rqClass extends D2rqData {

	private DwMetaType dwMetaType;
	/**
	 * Sorted cache built on the first getD2rqPropertyList(true) call; null until then.
	 */
	private List<D2rqProperty> d2rqPropertyList;
	/**
	 * Keyed by each property's full name, so adding a second property with the same name replaces
	 * the first.
	 */
	private Map<String, D2rqProperty> d2rqPropertyMap;
	private String ownerUri;
	private List<D2rqClass> d2rqRefersToClassList;
	
	/**
	 * Shares the name and data map of rawData rather than copying them, so both objects see the
	 * same entries.
	 */
	public D2rqClass(D2rqData rawData) {
		super(rawData);
	}

	public D2rqProperty getD2rqProperty(String name) {
		return getD2rqPropertyMap().get(name);
	}
	
	public void addD2rqProperty(D2rqProperty d2rqProperty) {
		if(d2rqProperty == null) {
			return;
		}
		// Keyed by getName(), the full name and not the meta name, so getD2rqProperty must be
		// called with the full name.
		getD2rqPropertyMap().put(d2rqProperty.getName(), d2rqProperty);
	}

	public Map<String, D2rqProperty> getD2rqPropertyMap() {
		if(d2rqPropertyMap == null) {
			d2rqPropertyMap = new HashMap<String, D2rqProperty>();
		}
		return d2rqPropertyMap;
	}
	
	public List<D2rqClass> getD2rqRefersToClassList() {
		if(d2rqRefersToClassList == null) {
			d2rqRefersToClassList = new LinkedList<D2rqClass>();
		}
		return d2rqRefersToClassList;
	}
	
	/**
	 * With toSort false and no cache yet, returns a fresh unsorted copy of the map values and
	 * caches nothing. With toSort true, sorts the names (for example "b", "a" becomes "a", "b")
	 * and caches the list. From then on every call returns that same list whatever toSort is, and
	 * properties added later do not appear in it.
	 */
	public List<D2rqProperty> getD2rqPropertyList(boolean toSort) {
		if(d2rqPropertyList == null) {
			Map<String, D2rqProperty> map = getD2rqPropertyMap();
			if(!toSort) {
				return new ArrayList<D2rqProperty>(map.values());
			}
			List<String> nameList = new ArrayList<String>();
			d2rqPropertyList = new ArrayList<D2rqProperty>();
			for(String name: map.keySet()) {
				nameList.add(name);
			}
			Collections.sort(nameList);
			for(String name: nameList) {
				D2rqProperty prop = map.get(name);
				if(prop != null) {
					d2rqPropertyList.add(prop);
				}
			}
		}
		return d2rqPropertyList;
	}
	
	public String getMetaTypeUri() {
		String table = getValue("table");
		// Falls back to the meta name when no table value is recorded.
		return table != null? table : getMetaName();
	}
	
	public String getLabel() {
		return getValue("classDefinitionLabel");
	}
	
	public String[] getMetricLabels() {
		// getList gathers "metricLabel", "metricLabel_1", "metricLabel_2" and so on until the
		// first missing key, giving an empty array when there are none.
		List<String> labels = getList("metricLabel");
		return labels.toArray(new String[labels.size()]);
	}
	
	public String getMetaTypeName() {
		return getMetaName();
	}
	
	private void debugDump_(String indent) {
		super.debugDump(indent);
		if(indent == null) {
			indent = "";
		}
		indent += "\t";
		for(D2rqProperty p: getD2rqPropertyMap().values()) {
			p.debugDump(indent);
		}
	}
	
	/**
	 * Debug modes for debugDump: the first enabled flag, in the order checked there, decides the
	 * output, and only debug_extensions is on.
	 */
	static private boolean debugReferencedTypes = false;
	static private boolean debugReferencingProperties = false;
	static private boolean debugNoUriPatternTypes = false;
	static private boolean debugUriPatterns = false;
	static private boolean debug_ID__ref = false;
	static private boolean debug_extensions = true;
	/**
	 * Created only when debugReferencedTypes is on, the only mode that uses it; it makes each
	 * referenced class map print once across all classes.
	 */
	static private Set<String> referencedTypeSet = debugReferencedTypes? (new HashSet<String>()): null;
	
	@Override
	public void debugDump(String indent) {
		if(debugReferencedTypes) {
			for(D2rqProperty p: getD2rqPropertyMap().values()) {
				String referenced = p.getValue("refersToClassMap");
				if(referenced != null && referencedTypeSet.add(referenced)) {
					// Strips the map model URI and its separator to print the short name.
					FileUtils.debug(referenced.substring(D2rqConstants.mapModelUri.length() + 1));
				}
			}
			return;
		}
		if(debugReferencingProperties) {
			for(D2rqProperty p: getD2rqPropertyMap().values()) {
				String referenced = p.getValue("refersToClassMap");
				if(referenced != null) {
					FileUtils.debug(p.getPropertyName());
				}
			}
			return;
		}
		if(debugNoUriPatternTypes) {
			if(getValue("uriPattern") != null) {
				return;
			}
			super.debugDump(indent);
			return;
		}
		if(debugUriPatterns) {
			getUriPatternColumns();
			return;
		}
		if(debug_ID__ref) {
			String sufix = "_ID__ref";
			Set<String> set = new HashSet<String>();
			Set<String> idRefset = new HashSet<String>();
			for(D2rqProperty p: getD2rqPropertyMap().values()) {
				String name = p.getMetaName();
				set.add(name);
				String referenced = p.getValue("refersToClassMap");
				if(referenced == null) {
					continue;
				}
				if(name.endsWith(sufix)) {
					idRefset.add(name);
				}
			}
			// Reports, for each "X_ID__ref" reference property, whether a property named "X" also
			// exists in this class.
			for(String refName: idRefset) {
				String name = refName.substring(0, refName.length() - sufix.length()); 
				boolean find = set.contains(name);
				FileUtils.debug("Find: " + find + ", " + name);
			}
			return;
		}
		// Prints only classes whose meta name contains "_EXT" and that have at least one property
		// whose meta name contains "_ref". It prints the class name once, then each such property
		// with its join strings, then an empty line.
		if(debug_extensions) {
			if(!getMetaName().contains("_EXT")) {
				return;
			}
			String sufix = "_ref";
			int count = 0;
			for(D2rqProperty p: getD2rqPropertyMap().values()) {
				String name = p.getMetaName();
				if(name.contains(sufix)) {
					++count;
				}
			}
			if(count < 1) {
				return;
			}
			boolean parentDone = false;
			for(D2rqProperty p: getD2rqPropertyMap().values()) {
				String name = p.getMetaName();
				if(!name.contains(sufix)) {
					continue;
				}
				if(!parentDone) {
					FileUtils.debug(getMetaName());
					parentDone = true;
				}
				FileUtils.debug(name);
				for(String joinString:p.getList("join")) {
					FileUtils.debug(joinString);
				}
			}
			if(parentDone) {
				FileUtils.debug();
			}
			return;
		}
		debugDump_(indent);
	}
	
	public DwMetaType getDwMetaType() {
		return dwMetaType;
	}
	
	public void setDwMetaType(DwMetaType dwMetaType) {
		this.dwMetaType = dwMetaType;
	}
	
	/**
	 * Returns null when no primary key is recorded; several columns are separated by "@@".
	 */
	public String[] getPrimaryKeyColumns() {
		String str = getValue("primaryKey");
		if(str == null) {
			return null;
		}
		return str.split("@@");
	}
	
	public String getMetaModelName() {
		String str = getValue("metaModel");
		if(str == null || str.length() == 0) {
			return null;
		}
		return str;
	}
	
	static private String urlify = "|urlify";
	
	public String[] getUriPatternColumns() {
		String str = getValue("uriPattern");
		if(str == null) {
			return new String[0];
		}
		String[] patterns = str.split("@@");
		List<String> list = new ArrayList<String>();
		boolean isAColumn = false;
		for(String p: patterns) {
			if(isAColumn) {
				p = p.trim();
				if(p.endsWith(urlify)) {
					p = p.substring(0, p.length() - urlify.length());
				}
				list.add(p.trim());
			}
			isAColumn = !isAColumn;
		}
		String[] result = list.toArray(new String[0]);
		if(debugUriPatterns) {
			FileUtils.debug("map:" + getMetaName() + " a d2rq:ClassMap");
			for(String p: result) {
				FileUtils.debug(p);
			}
			FileUtils.debug();
			return result;
		}
		return result;
	}
	
	public String getOwnerUri() {
		return ownerUri;
	}
	
	public void setOwnerUri(String ownerUri) {
		this.ownerUri = ownerUri;
	}
	
	@Override
	public void dispose() {
		// The base dispose clears the data map, which is shared with the raw record this object
		// was built from; the DwMetaType back-reference is then cleared so that type no longer
		// points here.
		super.dispose();
		if(dwMetaType != null) {
			dwMetaType.setD2rqClass(null);
			dwMetaType = null;
		}
		if(d2rqPropertyMap != null) {
			for(D2rqProperty p: d2rqPropertyMap.values()) {
				p.dispose();
			}
			d2rqPropertyMap.clear();
			d2rqPropertyMap = null;
		}
		if(d2rqPropertyList != null) {
			d2rqPropertyList.clear();
			d2rqPropertyList = null;
		}
	}
}
