package com.ibm.team.integration.lqe.lib.indexer.nls;

import java.net.URL;

/**
 *
 * This class loader creates a customized resource lookup function. In the case
 * of a multi-locale properties file (i.e. MyPlugin_en.properties,
 * MyPlugin_fr.properties, etc.), a lookup for "MyPlugin_en.properties" that
 * fails with the standard {@link ClassLoader} is retried as
 * "MyPlugin.properties", also in the dot-qualified form and with the
 * configured package prefix.
 */
class LocaleLookupClassLoader extends ClassLoader
{
    private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$

    private static final String EN_PROPERTIES_SUFFIX = "_en" + PROPERTIES_SUFFIX; //$NON-NLS-1$

    // the prefix for package names, such as "com.ibm.team.ptg.snipit"
    // the dot-qualified package name for messages included in plugins and fragments
    private String prefix = null;

    /**
     * @param parent
     */
    LocaleLookupClassLoader(ClassLoader parent, String prefix)
    {
        super(parent);
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ClassLoader#getResource(java.lang.String)
     */
    @Override
    public URL getResource(String resName)
    {
        // Lookup stops at the first hit. Example: "a/b/msg_en.properties" tries itself, then
        // "a/b/msg.properties", "a.b.msg_en.properties", "a.b.msg.properties", and finally the
        // prefixed dotted forms.
        URL resource = null;
        // try with the name as given
        resource = super.getResource(resName);

        // if it doesn't exist, try with anything _en.properties replaced to
        // .properties
        if (resource == null)
        {
            String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
            if (newResourceName != null)
            {
                resource = super.getResource(newResourceName);
            }
        }

        // if it doesn't exist, try with the "." form
        if (resource == null)
        {
            String newResourceName = resName.replace('/', '.');
            resource = super.getResource(newResourceName);
            // try with the "_en" suffixes removed
            if (resource == null)
            {
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                if (newResourceName != null)
                {
                    resource = super.getResource(newResourceName);
                }
            }
        }
        // if resource is not found qualify the resource name and check again
        if (resource == null && prefix != null)
        {
            // No separator is inserted between prefix and the dotted name, so the prefix is joined
            // exactly as stored.
            String newResourceName = prefix + resName.replace('/', '.');
            resource = super.getResource(newResourceName);
            // try with the "_en" suffixes removed
            if (resource == null)
            {
                newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX);
                if (newResourceName != null)
                {
                    resource = super.getResource(newResourceName);
                }
            }
        }

        return resource;
    }

    /**
     * Returns null when resName is null or lacks the suffix. For example, "msg_en.properties"
     * gives "msg.properties", while "msg_fr.properties" gives null.
     */
    private String checkAndStripSuffix(String resName, String suffix, String newSuffix)
    {
        String newResourceName = null;
        if (resName != null && resName.endsWith(suffix))
        {
            String withoutSuffix = resName.substring(0, resName.length() - suffix.length());
            newResourceName = withoutSuffix + newSuffix;
        }
        return newResourceName;
    }
}
