package com.ibm.team.integration.lqe.lib.foundation.version;

public class ProductElementDescriptor
{
    private static final String DEFAULT_REQUIRED_JTS_VERSIONS = "[,8.1)";

    /**
     * Format the required JTS version as a version range.
     * The value typically may be specified in a configuration file. If it is blank the
     * required JTS version is considered to be the default "[,8.1)"
     */
    public static String formatRequiredJtsVersions( String requiredJtsVersionString )
    {
        if (requiredJtsVersionString == null || requiredJtsVersionString.trim().isEmpty())
        {
            return DEFAULT_REQUIRED_JTS_VERSIONS;
        }

        // Increments both major and minor for an exclusive upper bound: "7.0.2" gives "[,8.1)".
        // The empty lower bound is later filled with the application version.
        Version v = ProductRegistry.getVersion(requiredJtsVersionString);
        int major = v.getMajorInt();
        int minor = v.getMinorInt();
        return String.format("[,%d.%d)", major+1, minor+1);
    }
}
