/*
 * Collects facts about the host and JVM into a JSON object: start time, operating system name,
 * version, architecture and processor count, VM vendor, name, version and details, launch
 * arguments, and optional physical memory. The first constructor reads them from the platform
 * MXBeans, system properties and an MBean server attribute. The second rebuilds an instance from
 * stored JSON by copying the known keys. Physical memory is the only getter that reports absence
 * as null.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SysInfoHealthMetric extends JSONMetric {

	/**
	 * These two are system property names passed to System.getProperty, unlike the JSON keys that
	 * follow.
	 */
	private static final String SYSPROP_JAVA_VERSION = "java.version";

	private static final String SYSPROP_VM_INFO = "java.vm.info";

	private static final String START_TIME = "startTime";

	private static final String OS_NAME = "osName";

	private static final String OS_VERSION = "osVersion";

	private static final String OS_ARCH = "osArch";

	private static final String OS_PROC_COUNT = "osProcCount";

	private static final String JVM_VENDOR = "jvmVendor";

	private static final String JVM_NAME = "jvmName";

	private static final String JVM_VERSION = "jvmVersion";

	private static final String JVM_DETAILS = "jvmDetails";

	private static final String JVM_ARGS = "jvmArgs";
	
	private static final String PHY_MEM = "phyMem";
	
	/**
	 * Physical memory is not part of the java.lang.management OperatingSystemMXBean interface, so
	 * it is fetched by attribute name from this MBean through the server.
	 */
	private static final String OS_BEAN_NAME = "java.lang:type=OperatingSystem";

	private static final String TOTAL_NATIVE_MEM_PROP = "TotalPhysicalMemory";

	public SysInfoHealthMetric(OperatingSystemMXBean osBean, RuntimeMXBean runtimeBean, MBeanServer mbs) {
		Long phyMem = null;

		/*
		 * The amount of physical memory is read as an attribute of the
		 * operating system MBean.
		 */
		try {
			Object beanProp = mbs.getAttribute(new ObjectName(OS_BEAN_NAME), TOTAL_NATIVE_MEM_PROP);
			// The value is kept only when the attribute is a Long; any other type, a missing
			// attribute or a lookup error leaves phyMem null.
			if (beanProp instanceof Long) {
				phyMem = (Long)beanProp;
			}
		} catch (Exception e) {
			/*
			 * Physical memory is optional; failures are ignored.
			 */
		}
		try {
			json.put(START_TIME, runtimeBean.getStartTime());
			json.put(OS_NAME, osBean.getName());
			json.put(OS_VERSION, osBean.getVersion());
			json.put(OS_ARCH, osBean.getArch());
			json.put(OS_PROC_COUNT, osBean.getAvailableProcessors());
			json.put(JVM_VENDOR, runtimeBean.getVmVendor());
			json.put(JVM_NAME, runtimeBean.getVmName());
			json.put(JVM_VERSION, System.getProperty(SYSPROP_JAVA_VERSION));
			json.put(JVM_DETAILS, System.getProperty(SYSPROP_VM_INFO));
			StringBuilder jvmArgs = new StringBuilder();
			// Arguments are joined with single spaces; for example [-Xmx4g, -Dx=1] becomes "-Xmx4g
			// -Dx=1". An argument that itself contains a space can't be told apart after joining.
			for (String arg : runtimeBean.getInputArguments()) {
				if (jvmArgs.length() > 0) {
					jvmArgs.append(" ");
				}
				jvmArgs.append(arg);
			}
			json.put(JVM_ARGS, jvmArgs.toString());
			// phyMem is null when the lookup above failed; getPhysicalMemory turns any unreadable
			// value into null.
			json.put(PHY_MEM, phyMem);
		} catch (JSONException e) {
			/*
			 * Should be impossible
			 */
			throw new IllegalArgumentException(e);
		}
	}

	public SysInfoHealthMetric(JSONObject jsonParam) {
		try {
			// Only the eleven known keys are copied, using opt so that missing keys do not throw
			// here.
			json.put(START_TIME, jsonParam.opt(START_TIME));
			json.put(OS_NAME, jsonParam.opt(OS_NAME));
			json.put(OS_VERSION, jsonParam.opt(OS_VERSION));
			json.put(OS_ARCH, jsonParam.opt(OS_ARCH));
			json.put(OS_PROC_COUNT, jsonParam.opt(OS_PROC_COUNT));
			json.put(JVM_VENDOR, jsonParam.opt(JVM_VENDOR));
			json.put(JVM_NAME, jsonParam.opt(JVM_NAME));
			json.put(JVM_VERSION, jsonParam.opt(JVM_VERSION));
			json.put(JVM_DETAILS, jsonParam.opt(JVM_DETAILS));
			json.put(JVM_ARGS, jsonParam.opt(JVM_ARGS));
			json.put(PHY_MEM, jsonParam.opt(PHY_MEM));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

	}

	public long getStartTime() {
		try {
			return json.optLong(START_TIME);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getOSName() {
		// The String and int getters use opt reads, so a missing field gives the library's default
		// instead of an exception.
		return json.optString(OS_NAME);
	}

	public String getOSVersion() {
		return json.optString(OS_VERSION);
	}

	public String getOSArchitecture() {
		return json.optString(OS_ARCH);
	}

	public int getOSProcessorCount() {
		return json.optInt(OS_PROC_COUNT);
	}

	public String getJVMVendor() {
		return json.optString(JVM_VENDOR);
	}

	public String getJVMName() {
		return json.optString(JVM_NAME);
	}

	public String getJVMVersion() {
		return json.optString(JVM_VERSION);
	}

	public String getJVMDetails() {
		return json.optString(JVM_DETAILS);
	}

	public String getJVMArgs() {
		return json.optString(JVM_ARGS);
	}
	
	public Long getPhysicalMemory() {
		try {
			// Unlike the other getters, this one uses getLong, which throws when the value is
			// absent or not numeric. That case maps to null, so callers can tell unknown from
			// zero.
			return json.getLong(PHY_MEM);
		} catch (JSONException e) {
			// no physical memory information available
			return null;
		}
	}
}
