package com.ibm.team.jis.lqe.nls;

import java.net.URL;

/**
 * Wraps a parent loader and retries failed resource lookups under alternate names. Only
 * getResource is changed.
 */
class LocaleLookupClassLoader extends ClassLoader {
    
    private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
    private static final String PROPERTIES_SUFFIX = ".properties";       //$NON-NLS-1$
    
    private String prefix = null;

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
    
    @Override
    public URL getResource(String resName) {
        /*
         * Normal processing is to get the resource first, if it is found, then return it.
         * If it is not found, we modify to verify that resources that end with _en.properties
         * will be returned if it cannot find other resources.
         * 
         * if the file not found is ClientMessages_en.properties then modify to ClientMessages.properties and search again.
         */
        URL resource = super.getResource(resName);
        // Retry order: strip _en to .properties; then replace slashes with dots; then apply the
        // same strip to the dotted name; then repeat with the prefix prepended. For example,
        // "a/b/m_en.properties" next tries "a/b/m.properties", then "a.b.m_en.properties", then
        // "a.b.m.properties".
        if (resource == null) {
            String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); // $NON-NLS-1$ //$NON-NLS-2$
            if (newResourceName != null) {
                resource = super.getResource(newResourceName);
            }
        }
        if (resource == null) {
            // <whatever>.properties
            String newResourceName = resName.replace('/', '.');
            resource = super.getResource(newResourceName);
            
            if (resource == null) {
                // <whatever>_en.properties
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); // $NON-NLS-1$ //$NON-NLS-2$
                if (newResourceName != null) {
                    resource = super.getResource(newResourceName);
                }
            }
        }
        if (resource == null && prefix != null) {
            // try with the prefix
            String newResourceName = prefix + resName.replace('/', '.');
            resource = super.getResource(newResourceName);
            
            if (resource == null) {
                // <whatever>_en.properties
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); // $NON-NLS-1$ //$NON-NLS-2$
                if (newResourceName != null) {
                    resource = super.getResource(newResourceName);
                }
            }
        }
        
        return resource;
    }
    
    /**
     * Returns null when the name lacks the suffix, so the caller skips that retry.
     */
    private String checkAndStripSuffix(String resName, String suffix, String newSuffix) {
        String newResourceName = null;
        if (resName != null && resName.endsWith(suffix)) {
            // <whatever>.properties
            String withoutSuffix = resName.substring(0, resName.length() - suffix.length());
            newResourceName = withoutSuffix + newSuffix;
        }
        return newResourceName;
    }
}
