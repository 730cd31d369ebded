/*
 * Keeps one shared registry of the database drivers the application offers, built once on the
 * first getInstance call. Each driver is wrapped with its vendor and display names and recorded in
 * two places: a map keyed by the lowercased vendor name for lookups, and a list that sorts by
 * vendor name when it is read. The Derby driver is included only if the application configuration
 * enables it at construction time.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.db.jdbcdriver.db2.DB2Driver;
import com.ibm.team.integration.reporting.db.jdbcdriver.db2i.DB2iDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.db2z.DB2zDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.derby.DerbyDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.oracle.OracleDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.sqlserver.SqlServerDriver;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DbDriverRegistry {
	
    /**
     * Compares vendor names with a Collator for the default locale, obtained fresh on each
     * comparison.
     */
    private static Comparator<DbDriver> dbDriverSorter = 
    		new Comparator<DbDriver>() {
				public int compare(DbDriver t1, DbDriver t2) {
    			return Collator.getInstance().compare(t1.getVendorName(), t2.getVendorName());
    		}
    	};
	    	
	public static class DbDriver {
		private final IDbDriver driver;
		private final String vendorName;
		private final String name;
		
		public DbDriver(IDbDriver driver) {
			this.driver = driver;
			this.vendorName = driver.getVendorName();
			this.name = driver.getDisplayName();
		}

		public String getName() {
			return name;
		}
    	
    	public String getName4UI() {
    		return Utils.getSafeHTMLStr(getName());
    	}

		public String getVendorName() {
			return vendorName;
		}
		
		public IDbDriver getDriver(){
			return this.driver;
		}
	}
	
	public static class DbDriverList {
		private final List<DbDriver> members = new ArrayList<DbDriver>();
		/**
		 * Reset by every add, so the list is sorted again on the next getMembers call.
		 */
		private boolean sorted = false;

		private void addMember(DbDriver dbDriver) {
		    members.add(dbDriver);
		    sorted = false;
	    }

		/**
		 * Sorts in place only when needed, then returns a new array, so callers cannot change the
		 * stored list.
		 */
		public DbDriver[] getMembers() {
	    	if (!sorted) {
	    		Collections.sort(members, dbDriverSorter);
	    		sorted = true;
	    	}
	    	DbDriver[] list = new DbDriver[members.size()];
	    	list = members.toArray(list);
	    	return list;
	    }
	}
	
    private static DbDriverRegistry instance = null;
    private static final Object LOCK = new Object();

    /**
     * Lazy creation under LOCK ensures only one registry is built, even when several threads make
     * the first call.
     */
    public static DbDriverRegistry getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DbDriverRegistry();
            }
        }
        return instance;
    }
    
    private final DbDriverList dbDriverList = new DbDriverList();
    private final Map<String,DbDriver> dbDriversByVendor = new HashMap<String,DbDriver>();
	
	private DbDriverRegistry(){
		addDriver(new DB2Driver());
		addDriver(new DB2iDriver());
		addDriver(new DB2zDriver());
		
		// Read once here. Later changes to the configuration do not add or remove Derby.
		if(AppConfiguration.getInstance().isDerbyDbSupported()){
			addDriver(new DerbyDriver());
		}
		
		addDriver(new OracleDriver());
		addDriver(new SqlServerDriver());
	}
	
	private void addDriver(IDbDriver driver){
		final DbDriver dbDriver = new DbDriver(driver);
	    // Keys are lowercased with Locale.ENGLISH, so lookups ignore case. A second driver with
	    // the same vendor name would replace the first in the map but stay in the list.
	    dbDriversByVendor.put(dbDriver.getVendorName().toLowerCase(Locale.ENGLISH), dbDriver);
	    dbDriverList.addMember(dbDriver);
	}
	
	public DbDriverList getDrivers(){
		return dbDriverList;
	}

	/**
	 * Returns null for an unknown vendor name.
	 */
	public IDbDriver getDriverByVendorName(String vendorName) {
		IDbDriver driver = null;
	    final DbDriver dbDriver = dbDriversByVendor.get(vendorName.toLowerCase(Locale.ENGLISH));
	    if (dbDriver != null) {
	    	driver = dbDriver.getDriver();
	    }
	    return driver;
	}

}
