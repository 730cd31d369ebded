package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages a list of the data source types supported by RB. Use this to determine
 * if a given data source is a SPARQL LQE endpoint.
 */
public class DataSourceTypeRegistry {
	
	/**
	 * sort an array of DataSourceType objects by their name
	 */
	private static Comparator<DataSourceType> dsTypeSorter = new Comparator<DataSourceType>() {
		@Override
		public int compare(DataSourceType t1, DataSourceType t2) {
			// Sorts by message key, not the localized name, using the default-locale Collator.
			return Collator.getInstance().compare(t1.getNameKey(), t2.getNameKey());
		}
	};
	
	public static class DataSourceType {
		
		private final String dsTypeId;
		private final String name;
		private final boolean isSPARQL_LQE;
		private final boolean isGREMLIN_LQE;
		private final boolean isLQE;
		private final boolean isSQL_DW;
		
		public DataSourceType(String dsTypeId, String name) {
			this.dsTypeId = dsTypeId;
			this.name = name;
			// Flags are fixed at construction. dsTypeId must be non-null, or equals throws
			// NullPointerException.
			this.isSPARQL_LQE = dsTypeId.equals("ds.sparql.lqe");
			this.isSQL_DW = dsTypeId.equals("ds.sql.dw");
			this.isGREMLIN_LQE = dsTypeId.equals("ds.gremlin.lqe");
			// LQE covers both the SPARQL and Gremlin variants.
			this.isLQE = isSPARQL_LQE || isGREMLIN_LQE;
		}
		
		public String getNameKey() {
			return this.name;
		}
		public String getName4UI(HttpServletRequest request) {
			String name = SGSMessages.getClientString(this.getNameKey(), request);
			// Localized for the request, then passed through getSafeHTMLStr for use in HTML.
			return com.ibm.team.integration.reporting.common.utils.Utils.getSafeHTMLStr(name);
		}
		public String getTypeId() {
			return this.dsTypeId;
		}
		public boolean isSPARQL_LQE() {
			return this.isSPARQL_LQE;
		}
		public boolean isGREMLIN_LQE() {
			return this.isGREMLIN_LQE;
		}
		public boolean isLQE() {
			return this.isLQE;
		}
		public boolean isSQL_DW() {
			return this.isSQL_DW;
		}
	}
	
	public static class DataSourceTypeList {
		private List<DataSourceType> members = new ArrayList<DataSourceType>();
		private boolean sorted = false;
		
		public void addMember(DataSourceType dsType) {
			this.members.add(dsType);
			// Clearing the flag makes the next getMembers re-sort.
			this.sorted = false;
		}
		
		public DataSourceType[] getMembers() {
			if (!sorted) {
				// Sorting reorders the stored list itself. Each call then returns a fresh array.
				Collections.sort(members, dsTypeSorter);
				sorted = true;
			}
			
			DataSourceType[] list = new DataSourceType[members.size()];
			list = members.toArray(list);
			return list;
		}
	}
	
	private static DataSourceTypeRegistry instance = null;
	private static final Object LOCK = new Object();
	private final DataSourceTypeList dsTypeList;
	private final Map<String, DataSourceType> dsTypes;
	
	public static DataSourceTypeRegistry getInstance() {
		// The lock guards only creation, so the registry is built once.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new DataSourceTypeRegistry();
			}
		}
		
		return instance;
	}
	
	private DataSourceTypeRegistry() {
		this.dsTypeList = new DataSourceTypeList();
		this.dsTypes = new HashMap<String, DataSourceType>();
		
		// Registration order does not matter, since members are returned sorted by name key.
		this.addDataSourceType("ds.sparql.lqe", "DsTypeName_SPARQL_LQE");
		this.addDataSourceType("ds.sql.dw", "DsTypeName_SQL_DW");
		this.addDataSourceType("ds.gremlin.lqe", "DsTypeName_GREMLIN_LQE");
	}
	
	private void addDataSourceType(String dsTypeId, String nameKey) {
		DataSourceType dsType = new DataSourceType(dsTypeId, nameKey);
		this.dsTypes.put(dsTypeId, dsType);
		this.dsTypeList.addMember(dsType);
	}
	
	public DataSourceTypeList getDataSourceTypes() {
		return dsTypeList;
	}
	
	public DataSourceType getDataSourceType(String dsTypeId) {
		DataSourceType dsType = null;
		
		// A null or unregistered id yields null.
		if (dsTypeId != null) {
			dsType = this.dsTypes.get(dsTypeId);
		}
		
		return dsType;
	}
	
	/**
	 * Return true if the given data source is of type: ds.sparql.lqe,
	 * or if it is null or of an unknown type
	 * @param endpoint
	 * @return
	 */
	public static boolean isSparqlLqeDataSource(EndpointBean endpoint) {
		boolean result = true;
		
		if (endpoint != null) {
			DataSourceTypeRegistry dsTypeRegistry = DataSourceTypeRegistry.getInstance();
			DataSourceType dsType = dsTypeRegistry.getDataSourceType(endpoint.getDataSourceType());
			if (dsType != null) {
				result = dsType.isSPARQL_LQE();
			}
		}
		
		return result;
	}
	
	/**
	 * Return true if the given data source is of type: ds.gremlin.lqe,
	 * or if it is null or of an unknown type
	 * @param endpoint
	 * @return
	 */
	public static boolean isGremlinLqeDataSource(EndpointBean endpoint) {
		boolean result = true;
		
		if (endpoint != null) {
			DataSourceTypeRegistry dsTypeRegistry = DataSourceTypeRegistry.getInstance();
			DataSourceType dsType = dsTypeRegistry.getDataSourceType(endpoint.getDataSourceType());
			if (dsType != null) {
				result = dsType.isGREMLIN_LQE();
			}
		}
		
		return result;
	}
	
	/**
	 * Return true if the given data source is of type: ds.sparql.lqe or ds.gremlin.lqe,
	 * or if it is null or of an unknown type
	 * @param endpoint
	 * @return
	 */
	public static boolean isLqeDataSource(EndpointBean endpoint) {
		boolean result = true;
		
		if (endpoint != null) {
			DataSourceTypeRegistry dsTypeRegistry = DataSourceTypeRegistry.getInstance();
			DataSourceType dsType = dsTypeRegistry.getDataSourceType(endpoint.getDataSourceType());
			if (dsType != null) {
				result = dsType.isLQE();
			}
		}
		
		return result;
	}
	
	/**
	 * Return true if the given data source is of type:  ds.sql.dw
	 * @param endpoint
	 * @return
	 */
	public static boolean isSqlDwDataSource(EndpointBean endpoint) {
		// Unlike the LQE checks, a null endpoint or an unknown type gives false here.
		boolean result = false;
		
		if (endpoint != null) {
			DataSourceTypeRegistry dsTypeRegistry = DataSourceTypeRegistry.getInstance();
			DataSourceType dsType = dsTypeRegistry.getDataSourceType(endpoint.getDataSourceType());
			if (dsType != null) {
				result = dsType.isSQL_DW();
			}
		}
		
		return result;
	}
	
}
