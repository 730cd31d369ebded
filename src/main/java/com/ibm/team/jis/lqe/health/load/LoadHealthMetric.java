/*
 * Holds one load-health sample as a JSON object inherited from JSONMetric. The constructor writes
 * each reading, its low and high thresholds and its level string under the key constants below,
 * and the getters read them back. The overall load string also sets a derived status value, which
 * setStatus can later overwrite from a LoadLevel. Numeric getters turn a missing or mistyped entry
 * into IllegalStateException, while string getters use optString and do not throw on a missing
 * key. LoadHealthMetricFormatter reads the same keys from this JSON to build notification text.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;

public class LoadHealthMetric extends JSONMetric {

	/**
	 * Key names for the stored values; LoadHealthMetricFormatter reads the JSON through these same
	 * constants, so changing a value changes what both classes expect.
	 */
	public static final String LOAD = "load";
	public static final String END_TIME = "endTime";
	public static final String STATUS = "status";

	public static final String GC = "gc";
	public static final String MEMORY = "memory";
	public static final String MEMLO = "memLo";
	public static final String MEMHI = "memHi";
	public static final String MEMLOAD = "memLoad";

	public static final String CPU = "cpu";
	public static final String CPULO = "cpuLo";
	public static final String CPUHI = "cpuHi";
	public static final String CPULOAD = "cpuLoad";

	public static final String PHY = "phy";
	public static final String PHYLO = "phyLo";
	public static final String PHYHI = "phyHi";
	public static final String PHYLOAD = "phyLoad";

	public static final String SYS = "sys";
	public static final String SYSLO = "sysLo";
	public static final String SYSHI = "sysHi";
	public static final String SYSLOAD = "sysLoad";

	public static final String DISK = "disk";
	public static final String DISKLO = "diskLo";
	public static final String DISKHI = "diskHi";
	public static final String DISKLOAD = "diskLoad";
	public static final String DISKTOTAL = "diskTotal";
	public static final String DISKFREE = "diskFree";

	public static final String SYS_MIN = "sysMin";
	public static final String SYS_MAX = "sysMax";
	public static final String SYS_SD = "sysSd";

	public static final String PHY_MIN = "phyMin";
	public static final String PHY_MAX = "phyMax";
	public static final String PHY_SD = "phySd";

	public static final String CPU_MIN = "cpuMin";
	public static final String CPU_MAX = "cpuMax";
	public static final String CPU_SD = "cpuSd";

	public static final String MEMORY_MIN = "memoryMin";
	public static final String MEMORY_MAX = "memoryMax";
	public static final String MEMORY_SD = "memorySd";

	public static final String DISK_MIN = "diskMin";
	public static final String DISK_MAX = "diskMax";
	public static final String DISK_SD = "diskSd";

	public static final String GC_MIN = "gcMin";
	public static final String GC_MAX = "gcMax";
	public static final String GC_SD = "gcSd";

	/**
	 * Each name maps by position to a constructor parameter for bean tooling: "gc" names the
	 * collected parameter and "phy" names phy1, so this list and the parameter order must change
	 * together.
	 */
	@ConstructorProperties({ "load", "gc", "memory", "memLo", "memHi", "memLoad", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"cpu", "cpuLo", "cpuHi", "cpuLoad", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"phy", "phyLo", "phyHi", "phyLoad", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"sys", "sysLo", "sysHi", "sysLoad", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"disk", "diskLo", "diskHi", "diskLoad", "diskTotal", "diskFree", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			END_TIME })
	public LoadHealthMetric(String load, float collected, float memory, int memLo, int memHi, String memLoad, float cpu, int cpuLo,
			int cpuHi, String cpuLoad, float phy1, int phyLo, int phyHi, String phyLoad, float sys, int sysLo, int sysHi, String sysLoad,
			float disk, int diskLo, int diskHi, String diskLoad, long diskTotal, long diskFree, long endTime) {
		// Any JSONException from put is rethrown as the unchecked IllegalArgumentException, so
		// callers of the constructor never handle the checked exception.
		try {
			json.put(MEMORY, memory);
			json.put(MEMLO, memLo);
			json.put(MEMHI, memHi);
			json.put(MEMLOAD, memLoad);

			json.put(GC, collected);

			json.put(CPU, cpu);
			json.put(CPULO, cpuLo);
			json.put(CPUHI, cpuHi);
			json.put(CPULOAD, cpuLoad);

			json.put(PHY, phy1);
			json.put(PHYLO, phyLo);
			json.put(PHYHI, phyHi);
			json.put(PHYLOAD, phyLoad);

			json.put(SYS, sys);
			json.put(SYSLO, sysLo);
			json.put(SYSHI, sysHi);
			json.put(SYSLOAD, sysLoad);

			json.put(DISK, disk);
			json.put(DISKLO, diskLo);
			json.put(DISKHI, diskHi);
			json.put(DISKLOAD, diskLoad);
			json.put(DISKTOTAL, diskTotal);
			json.put(DISKFREE, diskFree);

			json.put(LOAD, load);
			json.put(END_TIME, endTime);

			// Status comes from an exact, case-sensitive match of the load string against
			// LoadLevel constant names: "HIGH" gives failed, "MEDIUM" warnings, "LOW" success, and
			// anything else, such as "high", gives unknown. A null load throws
			// NullPointerException here, after every other value has already been put.
			if (load.equals(LoadLevel.HIGH.name())) {
				json.put(STATUS, "failed"); //$NON-NLS-1$
			} else if (load.equals(LoadLevel.MEDIUM.name())) {
				json.put(STATUS, "warnings"); //$NON-NLS-1$
			} else if (load.equals(LoadLevel.LOW.name())) {
				json.put(STATUS, "success"); //$NON-NLS-1$
			} else {
				json.put(STATUS, "unknown"); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Delegates to the JSONMetric constructor that takes another metric; a JSONException from it
	 * propagates unchanged rather than being wrapped.
	 */
	public LoadHealthMetric(LoadHealthMetric source) throws JSONException {
		super(source);
	}

	/**
	 * Overwrites the status set by the constructor with the same four-way mapping, but compares
	 * enum constants instead of names; a null status throws NullPointerException before anything
	 * is written.
	 */
	public void setStatus(LoadLevel status) {
		try {
			if (status.equals(LoadLevel.HIGH)) {
				json.put(STATUS, "failed"); //$NON-NLS-1$
			} else if (status.equals(LoadLevel.MEDIUM)) {
				json.put(STATUS, "warnings"); //$NON-NLS-1$
			} else if (status.equals(LoadLevel.LOW)) {
				json.put(STATUS, "success"); //$NON-NLS-1$
			} else {
				json.put(STATUS, "unknown"); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Numeric getters share one pattern: a missing or non-numeric key becomes
	 * IllegalStateException, since a metric built by the constructor holds every one of these
	 * values.
	 */
	public double getMemory() {
		try {
			return json.getDouble(MEMORY);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public double getCpu() {
		try {
			return json.getDouble(CPU);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public double getPhy() {
		try {
			return json.getDouble(PHY);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public double getSys() {
		try {
			return json.getDouble(SYS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public double getDisk() {
		try {
			return json.getDouble(DISK);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Threshold getters read the int values the constructor stored; a getInt failure surfaces as
	 * IllegalStateException, as with the double readings above.
	 */
	public int getMemLo() {
		try {
			return json.getInt(MEMLO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getMemHi() {
		try {
			return json.getInt(MEMHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getCpuLo() {
		try {
			return json.getInt(CPULO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getCpuHi() {
		try {
			return json.getInt(CPUHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPhyLo() {
		try {
			return json.getInt(PHYLO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPhyHi() {
		try {
			return json.getInt(PHYHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getSysLo() {
		try {
			return json.getInt(SYSLO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getSysHi() {
		try {
			return json.getInt(SYSHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getDiskLo() {
		try {
			return json.getInt(DISKLO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getDiskHi() {
		try {
			return json.getInt(DISKHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public double getEndTime() {
		try {
			return json.getLong(END_TIME);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Disk totals are stored from long parameters and read back with getLong, so large byte counts
	 * are not narrowed to int.
	 */
	public long getDiskTotal() {
		try {
			return json.getLong(DISKTOTAL);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getDiskFree() {
		try {
			return json.getLong(DISKFREE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * String getters use optString, so a missing key yields the library default instead of an
	 * exception, unlike the numeric getters above.
	 */
	public String getLoad() {
		return json.optString(LOAD);
	}

	public String getMemLoad() {
		return json.optString(MEMLOAD);
	}

	public String getCpuLoad() {
		return json.optString(CPULOAD);
	}

	public String getPhyLoad() {
		return json.optString(PHYLOAD);
	}

	public String getSysLoad() {
		return json.optString(SYSLOAD);
	}

	public String getDiskLoad() {
		return json.optString(DISKLOAD);
	}

	/**
	 * When set by this class's constructor or setStatus, the value is one of failed, warnings,
	 * success or unknown.
	 */
	public String getStatus() {
		return json.optString(STATUS);
	}
}
