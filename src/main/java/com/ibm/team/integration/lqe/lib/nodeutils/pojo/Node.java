/*
 * Holds one node's name, time zone ID, low/high watermark pairs for memory, CPU, phy, sys, disk
 * and query timeout, and two indexing flags, and converts them to and from JSON bytes. The name
 * constructor fills in defaults, and the byte constructor reads the same KEY_* names that toBytes
 * writes. equals and hashCode compare all sixteen fields, including the time zone and flags that
 * can change after construction, so changing a Node that sits in a hash-based collection changes
 * its hash.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.pojo;

import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.util.GregorianCalendar;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class Node implements INode {
	// Keys for serialization of Node where names in code are distinct from names
	// on wire
	/** JSON Key for Name:=name */
	public static final String KEY_NAME = "name";
	/** JSON Key for Name:=memLo - for memory */
	public static final String KEY_MEM_LOW = "memLo";
	/** JSON Key for Name:=memHi - for memory */
	public static final String KEY_MEM_HIGH = "memHi";
	/** JSON Key for Name:=cpuLo - for cpu */
	public static final String KEY_CPU_LOW = "cpuLo";
	/** JSON Key for Name:=cpuHi - for cpu */
	public static final String KEY_CPU_HIGH = "cpuHi";
	/** JSON Key for Name:=phyLo */
	public static final String KEY_PHY_LOW = "phyLo";
	/** JSON Key for Name:=phyHi */
	public static final String KEY_PHY_HIGH = "phyHi";
	/** JSON Key for Name:=sysLo - for system metrics */
	public static final String KEY_SYS_LOW = "sysLo";
	/** JSON Key for Name:=timezoneId */
	public static final String KEY_TIMEZONE_ID = "timezoneId";
	/** JSON Key for Name:=sysHi - for system metrics */
	public static final String KEY_SYS_HIGH = "sysHi";
	/** JSON Key for Name:=diskLo - for disk metrics */
	public static final String KEY_DISK_LOW = "diskLo";
	/** JSON Key for Name:=diskHi - for disk metrics */
	public static final String KEY_DISK_HIGH = "diskHi";
	/** JSON Key for Name:=queryLo - for query timeout metrics */
	public static final String KEY_QUERY_LOW = "queryLo";
	/** JSON Key for Name:=queryHi - for query timeout metrics */
	public static final String KEY_QUERY_HIGH = "queryHi";
	/** JSON Key for Name:=indexing */
	public static final String KEY_INDEXING = "indexing";
	/** JSON Key for Name:=pgsindexing */
	public static final String KEY_PGS_INDEXING = "pgsindexing";

	/**
	 * Final; the name constructor guarantees it is non-null and non-empty.
	 */
	private final String name;
	/**
	 * Can change after construction and can become null through setTimezoneId; toBytes then leaves
	 * the key out.
	 */
	private String timezoneId;
	/**
	 * Watermark fields are final, so their values can only come from a constructor; the name
	 * constructor sets every one to 0.
	 */
	private final Integer memoryLow;
	private final Integer memoryHigh;
	private final Integer cpuLow;
	private final Integer cpuHigh;
	private final Integer phyLow;
	private final Integer phyHigh;
	private final Integer sysLow;
	private final Integer sysHigh;
	private final Integer diskLow;
	private final Integer diskHigh;
	private final Integer queryLow;
	private final Integer queryHigh;
	/**
	 * The name constructor and the byte constructor both default indexing to true and pgsIndexing
	 * to false.
	 */
	private Boolean indexing;
	private Boolean pgsIndexing;
	
	/**
	 * Constructor. Sets node name and time zone and default values for all other fields.
	 * @param name must not be null or empty
	 */
	public Node(String name) {
		// An empty name is rejected as well, with the same message used for null.
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name can not be null");
		}
		this.name = name;
		// Uses the JVM default time zone ID at construction time, such as "Europe/Paris".
		this.timezoneId = new GregorianCalendar().getTimeZone().getID();
		this.memoryLow = 0;
		this.memoryHigh = 0;
		this.cpuLow = 0;
		this.cpuHigh = 0;
		this.phyLow = 0;
		this.phyHigh = 0;
		this.sysLow = 0;
		this.sysHigh = 0;
		this.diskLow = 0;
		this.diskHigh = 0;
		this.queryLow = 0;
		this.queryHigh = 0;
		this.indexing = true;
		this.pgsIndexing = false;		
	}

	/**
	 * Constructor from JSON
	 * @param serialized
	 * @throws JSONException
	 */
	public Node(byte[] serialized) throws JSONException {
		// Unlike the name constructor, this path does not check the name for emptiness.
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null");
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.name = json.getString(KEY_NAME);
		this.timezoneId = json.optString(KEY_TIMEZONE_ID);
		// An absent key falls back to the same default the name constructor uses, so a document
		// holding only a name yields the same watermarks and flags as new Node(name).
		this.memoryLow = getInteger(json, KEY_MEM_LOW, 0);
		this.memoryHigh = getInteger(json, KEY_MEM_HIGH, 0);
		this.cpuLow = getInteger(json, KEY_CPU_LOW, 0);
		this.cpuHigh = getInteger(json, KEY_CPU_HIGH, 0);
		this.phyLow = getInteger(json, KEY_PHY_LOW, 0);
		this.phyHigh = getInteger(json, KEY_PHY_HIGH, 0);
		this.sysLow = getInteger(json, KEY_SYS_LOW, 0);
		this.sysHigh = getInteger(json, KEY_SYS_HIGH, 0);
		this.diskLow = getInteger(json, KEY_DISK_LOW, 0);
		this.diskHigh = getInteger(json, KEY_DISK_HIGH, 0);
		this.queryLow = getInteger(json, KEY_QUERY_LOW, 0);
		this.queryHigh = getInteger(json, KEY_QUERY_HIGH, 0);
		this.indexing = getBoolean(json, KEY_INDEXING, true);
		this.pgsIndexing =  getBoolean(json, KEY_PGS_INDEXING, false);
	}

	/**
	 * Accepts numbers sent either as JSON numbers or as strings: "42" and 42 both give 42. A
	 * non-numeric string such as "abc" throws NumberFormatException from Integer.parseInt, which
	 * is unchecked and is not turned into a JSONException.
	 */
	public static Integer getInteger(JSONObject json, String key, Integer defaultValue) throws JSONException {
		if (json.containsKey(key)) {
			return json.get(key) instanceof String ? Integer.parseInt((String) json.get(key))
					: json.getInt(key);
		}
		return defaultValue;
	}

	/**
	 * A string value is read with Boolean.parseBoolean, so "TRUE" gives true, while "yes" or "1"
	 * silently give false instead of failing. Non-string values go through getBoolean.
	 */
	public static Boolean getBoolean(JSONObject json, String key, Boolean defaultValue) throws JSONException {
		if (json.containsKey(key)) {
			return json.get(key) instanceof String ? Boolean.parseBoolean((String) json.get(key))
					: json.getBoolean(key);
		}
		return defaultValue;
	}
	
	@Override
	public String getName() { return name; }
	@Override
	public String getTimezoneId() { return timezoneId; }
	@Override
	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId; 
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cpuHigh == null) ? 0 : cpuHigh.hashCode());
		result = prime * result + ((cpuLow == null) ? 0 : cpuLow.hashCode());
		result = prime * result + ((diskHigh == null) ? 0 : diskHigh.hashCode());
		result = prime * result + ((diskLow == null) ? 0 : diskLow.hashCode());
		result = prime * result + ((indexing == null) ? 0 : indexing.hashCode());
		result = prime * result + ((memoryHigh == null) ? 0 : memoryHigh.hashCode());
		result = prime * result + ((memoryLow == null) ? 0 : memoryLow.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pgsIndexing == null) ? 0 : pgsIndexing.hashCode());
		result = prime * result + ((phyHigh == null) ? 0 : phyHigh.hashCode());
		result = prime * result + ((phyLow == null) ? 0 : phyLow.hashCode());
		result = prime * result + ((queryHigh == null) ? 0 : queryHigh.hashCode());
		result = prime * result + ((queryLow == null) ? 0 : queryLow.hashCode());
		result = prime * result + ((sysHigh == null) ? 0 : sysHigh.hashCode());
		result = prime * result + ((sysLow == null) ? 0 : sysLow.hashCode());
		result = prime * result + ((timezoneId == null) ? 0 : timezoneId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance is never equal to a plain Node.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Node other = (Node) obj;
		if (cpuHigh == null) {
			if (other.cpuHigh != null) {
				return false;
			}
		} else if (!cpuHigh.equals(other.cpuHigh)) {
			return false;
		}
		if (cpuLow == null) {
			if (other.cpuLow != null) {
				return false;
			}
		} else if (!cpuLow.equals(other.cpuLow)) {
			return false;
		}
		if (diskHigh == null) {
			if (other.diskHigh != null) {
				return false;
			}
		} else if (!diskHigh.equals(other.diskHigh)) {
			return false;
		}
		if (diskLow == null) {
			if (other.diskLow != null) {
				return false;
			}
		} else if (!diskLow.equals(other.diskLow)) {
			return false;
		}
		if (indexing == null) {
			if (other.indexing != null) {
				return false;
			}
		} else if (!indexing.equals(other.indexing)) {
			return false;
		}
		if (memoryHigh == null) {
			if (other.memoryHigh != null) {
				return false;
			}
		} else if (!memoryHigh.equals(other.memoryHigh)) {
			return false;
		}
		if (memoryLow == null) {
			if (other.memoryLow != null) {
				return false;
			}
		} else if (!memoryLow.equals(other.memoryLow)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (pgsIndexing == null) {
			if (other.pgsIndexing != null) {
				return false;
			}
		} else if (!pgsIndexing.equals(other.pgsIndexing)) {
			return false;
		}
		if (phyHigh == null) {
			if (other.phyHigh != null) {
				return false;
			}
		} else if (!phyHigh.equals(other.phyHigh)) {
			return false;
		}
		if (phyLow == null) {
			if (other.phyLow != null) {
				return false;
			}
		} else if (!phyLow.equals(other.phyLow)) {
			return false;
		}
		if (queryHigh == null) {
			if (other.queryHigh != null) {
				return false;
			}
		} else if (!queryHigh.equals(other.queryHigh)) {
			return false;
		}
		if (queryLow == null) {
			if (other.queryLow != null) {
				return false;
			}
		} else if (!queryLow.equals(other.queryLow)) {
			return false;
		}
		if (sysHigh == null) {
			if (other.sysHigh != null) {
				return false;
			}
		} else if (!sysHigh.equals(other.sysHigh)) {
			return false;
		}
		if (sysLow == null) {
			if (other.sysLow != null) {
				return false;
			}
		} else if (!sysLow.equals(other.sysLow)) {
			return false;
		}
		if (timezoneId == null) {
			if (other.timezoneId != null) {
				return false;
			}
		} else if (!timezoneId.equals(other.timezoneId)) {
			return false;
		}
		return true;
	}

	/**
	 * Always writes every watermark and both flags, under the same key names the byte constructor
	 * reads.
	 */
	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_NAME, getName());
		json.put(KEY_MEM_LOW, this.memoryLow);
		json.put(KEY_MEM_HIGH, this.memoryHigh);
		json.put(KEY_CPU_LOW, this.cpuLow);
		json.put(KEY_CPU_HIGH, this.cpuHigh);
		json.put(KEY_PHY_LOW, this.phyLow);
		json.put(KEY_PHY_HIGH, this.phyHigh);
		json.put(KEY_SYS_LOW, this.sysLow);
		json.put(KEY_SYS_HIGH, this.sysHigh);
		json.put(KEY_DISK_LOW, this.diskLow);
		json.put(KEY_DISK_HIGH, this.diskHigh);
		json.put(KEY_QUERY_LOW, this.queryLow);
		json.put(KEY_QUERY_HIGH, this.queryHigh);
		json.put(KEY_INDEXING, this.indexing);
		json.put(KEY_PGS_INDEXING, this.pgsIndexing);		
		// A null time zone is left out rather than written.
		if (this.timezoneId != null) {
			json.put(KEY_TIMEZONE_ID, this.timezoneId);
		}
		// String.getBytes() uses the platform default charset, so any non-ASCII name is encoded
		// with whatever charset the JVM defaults to.
		return json.toString(false).getBytes();
	}

	@Override
	public Integer getMemoryLowWatermark() {
		return memoryLow;
	}
	@Override
	public Integer getCpuLowWatermark() {
		return cpuLow;
	}
	@Override
	public Integer getMemoryHighWatermark() {
		return memoryHigh;
	}
	@Override
	public Integer getCpuHighWatermark() {
		return cpuHigh;
	}

	@Override
	public Integer getPhyLowWatermark() {
		return this.phyLow;
	}

	@Override
	public Integer getPhyHighWatermark() {
		return this.phyHigh;
	}

	@Override
	public Integer getSysLowWatermark() {
		return this.sysLow;
	}

	@Override
	public Integer getSysHighWatermark() {
		return this.sysHigh;
	}

	@Override
	public Integer getDiskLowWatermark() {
		return this.diskLow;
	}

	@Override
	public Integer getDiskHighWatermark() {
		return this.diskHigh;
	}

	@Override
	public Boolean isIndexing() {
		return this.indexing;
	}
	
	@Override
	public void setIndexing(boolean indexingOn) {
		this.indexing = indexingOn;
	}

	@Override
	public Boolean isPgsIndexing() {
		return this.pgsIndexing;
	}
	
	@Override
	public void setPgsIndexing(boolean indexingOn) {
		this.pgsIndexing = indexingOn;
	}	
	
	/**
	 * The query timeout pair travels under the queryLo and queryHi keys.
	 */
	@Override
	public Integer getQueryTimeoutLowWatermark() {
		return this.queryLow;
	}

	@Override
	public Integer getQueryTimeoutHighWatermark() {
		return this.queryHigh;
	}
}
