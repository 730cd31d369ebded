/*
 * A ClassLoader wrapper that retries failed resource lookups under other names, so bundle files
 * stored under a flattened dotted name or a prefix can still be found. Only getResource is
 * overridden. ClientMessages creates and caches one instance per parent loader and sets its
 * prefix.
 */
package com.ibm.team.integration.lqe.lib.trsparser.nls;

import java.net.URL;

class LocaleLookupClassLoader extends ClassLoader {
    private static final String EN_PROPERTIES_SUFFIX = "_en.properties";
    private static final String PROPERTIES_SUFFIX = ".properties";
    /**
     * May be null, in which case the prefixed lookup step is skipped.
     */
    private String prefix = null;
    LocaleLookupClassLoader(ClassLoader parent, String alternatePrefix) {
        super(parent);
        this.prefix = alternatePrefix;
    }
    public String getPrefix() {
        return this.prefix;
    }
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    @SuppressWarnings("nls")
    @Override
    public URL getResource(String resName) {
        // For example, "a/b/msg_en.properties" is tried as given, then "a/b/msg.properties", then
        // "a.b.msg_en.properties", then "a.b.msg.properties", and finally the prefix plus each
        // dotted form. The first hit is returned.
        URL curResource = super.getResource(resName);
        if (curResource == null) {
            String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
            if (newResourceName != null) {
                curResource = super.getResource(newResourceName);
            }
        }
        if (curResource == null) {
            String newResourceName = resName.replace('/', '.');
            curResource = super.getResource(newResourceName);
            if (curResource == null) {
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                if (newResourceName != null) {
                    curResource = super.getResource(newResourceName);
                }
            }
        }
        if (curResource == null && prefix != null) {
            String newResourceName = prefix + resName.replace('/', '.');
            curResource = super.getResource(newResourceName);
            if (curResource == null) {
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                if (newResourceName != null) {
                    curResource = super.getResource(newResourceName);
                }
            }
        }
        return curResource;
    }
    /**
     * Returns null when the name does not end with the suffix, which tells the caller to skip that
     * attempt.
     */
    private String checkAndStripSuffix(String resName, String suffix, String newSuffix) {
        String newResourceName = null;
        if (resName != null) {
            if (resName.endsWith(suffix)) {
                String withoutSuffix = resName.substring(0, resName.length() - suffix.length());
                newResourceName = withoutSuffix + newSuffix;
            }
        }
        return newResourceName;
    }
}
