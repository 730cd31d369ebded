package com.ibm.team.integration.lqe.lib.foundation.version;

/**
 * JtsVersionCheck does software version validation for a given JTS version
 * and application version
 */
public class JtsVersionCheck
{
    // Valid JTS version range
    public static final String VALID_JTS_VERSION_RANGE = "[,8.1)";

    /**
     *
     * Check that the versions of a single JTS client meet the required versions
     * (1) Provide the JTS version
     * (2) Provide the application version
     * (3) Provide the required JTS versions as a version range
     *
     * (1) If requiredJtsVersionsString is empty or null then the JTS version must be
     * the same as the application version. If the application version is missing too,
     * no check is done.
     *
     * (2) If requiredJtsVersionsString is provided, an empty lower or upper bound in the
     * range is replaced by the application version.
     *
     * (3) This routine will return a non-null String if the versions are incompatible; otherwise it
     * will return null.
     */
    public static String checkValidJtsVersion( String jtsVersionString, String applicationVersionString, String requiredJtsVersionsString )
    {
        // Delegates unchanged; jtsVersionString must not be null, and the disable property, the
        // default range and the IllegalStateException cases all come from JtsVersionCheckInternal.
        return JtsVersionCheckInternal.checkValidJtsVersion(jtsVersionString, applicationVersionString, requiredJtsVersionsString);
    }
}
