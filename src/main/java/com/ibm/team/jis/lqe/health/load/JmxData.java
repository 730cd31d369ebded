/*
 * Takes one snapshot of heap, post-collection heap, physical memory and CPU figures from the
 * platform MXBeans when it is constructed, and holds the results for the getters and toString. The
 * constructor runs computeData, logs any Throwable it throws, and then rewrites missing or invalid
 * heap and CPU percentages to fixed negative markers, so callers can tell a missing figure by its
 * sign. Sizes are in bytes and percentages run from 0 to 100. Native sizes and the native
 * percentage stay at -1 when they are not computed.
 */
package com.ibm.team.jis.lqe.health.load;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.io.FileUtils;
import org.apache.wink.json4j.JSONException;

class JmxData {

	private static final String OS_BEAN_NAME = "java.lang:type=OperatingSystem"; //$NON-NLS-1$

	private static final String TOTAL_NATIVE_MEM_PROP = "TotalPhysicalMemory"; //$NON-NLS-1$

	private static final String FREE_NATIVE_MEM_PROP = "FreePhysicalMemorySize"; //$NON-NLS-1$

	private static final String SYSTEM_CPU_PROP = "SystemCpuLoad"; //$NON-NLS-1$

	private static final String PROCESS_CPU_PROP = "ProcessCpuLoad"; //$NON-NLS-1$

	/**
	 * Only pools with exactly these names count toward the post-collection heap total; pools with
	 * any other name are skipped.
	 */
	private static final List<String> HEAP_MEM_POOLS = new ArrayList<String>(5);
	static {
		/*
		 * Heap memory pools whose usage after collection is summed up.
		 */
		HEAP_MEM_POOLS.add("Java heap"); //$NON-NLS-1$
		HEAP_MEM_POOLS.add("tenured-LOA"); //$NON-NLS-1$
		HEAP_MEM_POOLS.add("tenured-SOA"); //$NON-NLS-1$
		HEAP_MEM_POOLS.add("nursery-allocate"); //$NON-NLS-1$
		HEAP_MEM_POOLS.add("nursery-survivor"); //$NON-NLS-1$
	}

	/**
	 * Stays -1 when the JVM reports no defined heap maximum, and then every other heap figure is
	 * skipped as well.
	 */
	private long totalHeapSize = -1;

	private long usedHeapSize = -1;

	/**
	 * Sum of the listed pools' used bytes after their last collection; stays -1 when that sum is
	 * zero.
	 */
	private long collectedHeapSize = -1;

	private long totalNativeSize = -1;

	private long usedNativeSize = -1;

	/*
	 * Values between 0-100
	 */
	private float usedHeap = -1;

	private float collectedHeap = -1;

	private float usedNative = -1;

	private float systemCpu = -1;

	private float processCpu = -1;

	JmxData(final boolean monitorNative, final boolean monitorCpu) {
		try {
			computeData(monitorNative, monitorCpu);
		} catch (final Throwable e) {
			LoadMonitor.logger.error("", e); //$NON-NLS-1$
		} finally {
			// Heap percentages that were never set, or that came out NaN from the division, become
			// -3, which getUsageLoad rejects like any negative value.
			if (usedHeap == -1 || Float.isNaN(usedHeap)) {
				usedHeap = -3;
			}
			if (collectedHeap == -1 || Float.isNaN(collectedHeap)) {
				collectedHeap = -3;
			}
			// An unavailable CPU reading comes back as a negative fraction and stays negative
			// after scaling by 100, so it is clamped to a single -1 marker.
			if (systemCpu < 0) {
				systemCpu = -1;
			}
			if (processCpu < 0) {
				processCpu = -1;
			}
		}
	}

	private void computeData(final boolean monitorNative, final boolean monitorCpu) throws JSONException, AttributeNotFoundException,
			InstanceNotFoundException, MalformedObjectNameException, MBeanException, ReflectionException {

		final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		final MemoryUsage heap = memoryBean.getHeapMemoryUsage();
		// getMax returns -1 when no maximum is defined, so percentages are only derived against a
		// real maximum.
		totalHeapSize = heap.getMax();
		if (totalHeapSize != -1) {
			usedHeapSize = heap.getUsed();

			// Example: 512 MiB used of a 2048 MiB maximum gives 25.0.
			usedHeap = (float) ((double) usedHeapSize / (double) totalHeapSize * 100);

			/*
			 * Loop through the beans in get to get the memory usage after a collection.
			 */
			final List<MemoryPoolMXBean> poolBeans = ManagementFactory.getMemoryPoolMXBeans();
			long collectedSize = 0;
			for (final MemoryPoolMXBean bean : poolBeans) {
				if (HEAP_MEM_POOLS.contains(bean.getName())) {
					final MemoryUsage usage = bean.getCollectionUsage();
					if (usage.getUsed() > 0) {
						collectedSize += usage.getUsed();
					}
				}
			}
			if (collectedSize > 0) {
				collectedHeapSize = collectedSize;
				collectedHeap = (float) ((double) collectedHeapSize / (double) totalHeapSize * 100);
			}
		}

		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// A missing CPU attribute throws out of computeData, so the native block below is skipped
		// too, which makes the order of the two blocks matter.
		if (monitorCpu) {
			final Object beanProp = server.getAttribute(new ObjectName(OS_BEAN_NAME), SYSTEM_CPU_PROP);
			if (beanProp instanceof Double) {
				// The attribute is a fraction of one: 0.37 becomes 37.0. A value that is not a
				// Double leaves the field at -1.
				systemCpu = ((Double) beanProp).floatValue() * 100;
			}

			final Object beanProp2 = server.getAttribute(new ObjectName(OS_BEAN_NAME), PROCESS_CPU_PROP);
			if (beanProp2 instanceof Double) {
				processCpu = ((Double) beanProp2).floatValue() * 100;
			}
		}

		// Unlike the CPU block, a missing attribute here is swallowed, and only the native figures
		// stay at their defaults.
		if (monitorNative) {
			try {
				Object beanProp = server.getAttribute(new ObjectName(OS_BEAN_NAME), TOTAL_NATIVE_MEM_PROP);
				if (beanProp instanceof Long) {
					totalNativeSize = (Long) beanProp;
				}
				beanProp = server.getAttribute(new ObjectName(OS_BEAN_NAME), FREE_NATIVE_MEM_PROP);
				if (beanProp instanceof Long) {
					final Long free = (Long) beanProp;
					// Example: 16 GiB total and 4 GiB free give 12 GiB used, and 75.0 percent
					// below.
					usedNativeSize = totalNativeSize - free;
				}

				usedNative = (float) ((double) usedNativeSize / (double) totalNativeSize * 100);
			} catch (final javax.management.AttributeNotFoundException e) {
				/* ignore */
			}
		}
	}

	float getCollectedHeap() {
		return collectedHeap;
	}

	float getUsedHeap() {
		return usedHeap;
	}

	float getUsedNative() {
		return usedNative;
	}

	float getProcessCpu() {
		return processCpu;
	}

	float getSystemCpu() {
		return systemCpu;
	}

	long getCollectedHeapSize() {
		return collectedHeapSize;
	}

	long getTotalHeapSize() {
		return totalHeapSize;
	}

	long getUsedHeapSize() {
		return usedHeapSize;
	}

	long getTotalNativeSize() {
		return totalNativeSize;
	}

	long getUsedNativeSize() {
		return usedNativeSize;
	}

	/**
	 * Sizes print in readable units through FileUtils, while percentages print as raw floats,
	 * including any -1 or -3 marker.
	 */
	@Override
	public String toString() {
		return MessageFormat.format(
				"Heap Used: {0},  Max: {1}, Percent: {2}, Heap Used After Collection: {3}, Percent: {4}, Native Memory Used: {5}, Max: {6}, Percent: {7}, System CPU Load: {8}, Process CPU Load: {9}", //$NON-NLS-1$
				FileUtils.byteCountToDisplaySize(usedHeapSize), FileUtils.byteCountToDisplaySize(totalHeapSize), usedHeap,
				FileUtils.byteCountToDisplaySize(collectedHeapSize), collectedHeap, FileUtils.byteCountToDisplaySize(usedNativeSize),
				FileUtils.byteCountToDisplaySize(totalNativeSize), usedNative, systemCpu, processCpu);
	}
}
