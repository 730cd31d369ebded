/*
 * Wraps a parent loader so that a failed resource lookup is retried under alternative names in a
 * fixed order. ClientMessages creates and caches these wrappers and sets the prefix used by the
 * last retry.
 */
package com.ibm.team.integration.lqe.lib.utils.nls;

import java.net.URL;

/**
 * Class loader that retries failed resource lookups with the English suffix
 * stripped, with a dot-separated resource name and with an optional prefix.
 */
class LocaleLookupClassLoader extends ClassLoader {

	private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
	private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$
	
	/**
	 * Prepended to the dotted resource name in the final retry; null disables that step.
	 */
	private String prefix = null;
	
	/*
	 * Package visibility so this class is only used from
	 * the ClientMessages class.
	 */
	LocaleLookupClassLoader(ClassLoader parent, String prefix) {
		super(parent);
		this.prefix = prefix;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Trace for "a/b/msg_en.properties" with prefix "p.": first "a/b/msg_en.properties", then
	 * "a/b/msg.properties", then "a.b.msg_en.properties", then "a.b.msg.properties", then
	 * "p.a.b.msg_en.properties", and finally "p.a.b.msg.properties". The first hit wins.
	 */
	@Override
	public URL getResource(String resName) {
		URL resource = super.getResource(resName);
		if (resource == null) {
			String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
			if (newResourceName != null) {
				resource = super.getResource(newResourceName);
			}
		}
		if (resource == null) {
			String newResourceName = resName.replace('/', '.');
			resource = super.getResource(newResourceName);
			if (resource == null) {
				newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
				if (newResourceName != null) {
					resource = super.getResource(newResourceName);
				}
			}
		}
		if (resource == null && prefix != null) {
			String newResourceName = new StringBuilder(String.valueOf(prefix)).append(resName.replace('/', '.')).toString();
			resource = super.getResource(newResourceName);
			if (resource == null) {
				newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
				if (newResourceName != null) {
					resource = super.getResource(newResourceName);
				}
			}
		}
		return resource;
	}

	/**
	 * Returns null when the name does not end with suffix, which tells callers to skip that retry.
	 */
	private String checkAndStripSuffix(String resName, String suffix, String newSuffix) {
		String newResourceName = null;
		if (resName != null && resName.endsWith(suffix)) {
			String withoutSuffix = resName.substring(0, resName.length() - suffix.length());
			newResourceName = new StringBuilder(String.valueOf(withoutSuffix)).append(newSuffix).toString();
		}
		return newResourceName;
	}

}
