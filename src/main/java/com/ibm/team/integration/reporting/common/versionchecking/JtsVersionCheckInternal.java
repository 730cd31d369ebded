package com.ibm.team.integration.reporting.common.versionchecking;

import com.ibm.team.integration.reporting.common.messages.SGSMessages;

/**
 * Does the work behind JtsVersionCheck: normalizes the application version, builds or completes
 * the range, then tests the JTS version against it.
 */
public class JtsVersionCheckInternal {
    
    /**
     * Checks if the current JTS version is compatible with the specified JTS
     * version range.
     * 
     * @param jtsVersionString
     *            this version of JTS
     * @param applicationVersionString
     *            this version of the application
     * @param requiredJtsVersionsString
     *            a version range.
     * 
     *            supports version range notation:
     *            "[versionString1, versionString2]" inclusive
     *            "(versionString1, versionString2)" exclusive
     * 
     *            example:
     *            "[2.0,3.0]" includes versions 2.0, 2.0.10, 2.1, 3 and 3.0 but excludes 3.1, 3.0.1
     *            "[,8.1)" the application version up to, but not
     *            including 8.1
     * 
     *            If nothing is specified, then the range is exactly the
     *            version obtained from applicationString
     * 
     * @return errorMessage the error string that will tell the user about the
     *         incompatible versions, or null if there is none
     **/
    public static String 	checkValidJtsVersion(String jtsVersionString, String applicationVersionString,
                                                          String requiredJtsVersionsString) {

        // Boolean.getBoolean is true only when the system property holds "true", in any case; any
        // other value, or no property, keeps the check on.
        if (Boolean.getBoolean(DISABLE_VERSION_CHECK_PROPERTY_NAME)) {
            // The check can be switched off with a system property.
            return null;
        }
        
        // jtsVersionString must not be null. Only its leading numeric part is used, so "8.0.1
        // beta" is checked as 8.0.1.
        Version jtsVersion = ProductRegistry.getVersion(jtsVersionString.trim());

        Version appVersion = null;
        if (applicationVersionString != null && applicationVersionString.trim().length() != 0)
            appVersion = ProductRegistry.getVersion(applicationVersionString.trim());
        
        if (requiredJtsVersionsString == null || requiredJtsVersionsString.trim().length() == 0) {
            if (appVersion == null) {
                // Not an error - there is nothing to check against
                return null;
            }
            // The range is built from the normalized form, so application version "8" gives
            // "[8.0.0,8.0.0]" and only that exact version passes.
            requiredJtsVersionsString = String.format("[%s,%s]", appVersion.toString(), appVersion.toString());
        }

		
		// Runs even when both bounds are given. The application version is passed in its
		// normalized toString form, so "[,8.1)" with application 8.0 becomes "[8.0.0,8.1)".
		requiredJtsVersionsString = addSubstitutionsIfNeeded(requiredJtsVersionsString, (appVersion != null) ? appVersion.toString() : null);

        VersionRange requiredJtsVersionRange = new VersionRange(requiredJtsVersionsString);

        // The message shows the range after substitution, not the string the caller passed.
        if (!requiredJtsVersionRange.isIncluded(jtsVersion))
            return SGSMessages.getString(SGSMessages.JtsVersionCheck_IncompatibleJtsVersion, jtsVersion.toString(),
                                         requiredJtsVersionsString);

        return null;

    }
 
    
    private static final String DISABLE_VERSION_CHECK_PROPERTY_NAME = "com.ibm.team.jfs.app.disableJtsVersionCheck";

	/**
	 * This method allows for version substitution when creating the required
	 * JTS version range. An empty min or max version is replaced by the
	 * application version.
	 * 
	 * @param requiredJtsVersionsString	versions range string
	 * @param appVersionString			application version string, may be null
	 * @return							versions range with substituted versions
	 */
	private static String addSubstitutionsIfNeeded(String requiredJtsVersionsString, String appVersionString) {
		// The brackets are taken from the first and last characters as they stand; VersionRange
		// checks them later.
		final char minBracket = requiredJtsVersionsString.charAt(0);
		final char maxBracket = requiredJtsVersionsString.charAt(requiredJtsVersionsString.length() - 1);
		
		String minVersion = getMinRequiredJtsVersionString(requiredJtsVersionsString, appVersionString);
		String maxVersion = getMaxRequiredJtsVersionString(requiredJtsVersionsString, appVersionString);
		
		final String newRequiredJTSVersionString = String.format("%s%s,%s%s", minBracket, minVersion, maxVersion, maxBracket);
		return newRequiredJTSVersionString;
	}

	private static String getMinRequiredJtsVersionString(String requiredJTSVersionString, String appVersionString) {
		// The range must contain a comma, or index 1 in the max lookup does not exist. Non-empty
		// bounds are returned untrimmed and VersionRange trims them.
		final String[] splitVersion = requiredJTSVersionString.split(",");
		String minVersion = splitVersion[0].substring(1);
		if (minVersion.trim().isEmpty()) {
			// Empty lower bound: use the application version
			if (appVersionString != null) {
				return appVersionString;
			}
			// An empty bound with no application version ends in an exception, not in an error
			// message.
			throw new IllegalStateException(String.format("The requiredJtsVersionsString '%s' requires an app version to determine but no app version was found.", requiredJTSVersionString));
		} 
		
		return minVersion;
	}

	private static String getMaxRequiredJtsVersionString(String requiredJtsVersionsString, String appVersionString) {
		final String[] splitVersion = requiredJtsVersionsString.split(",");
		String maxVersion = splitVersion[1].substring(0, splitVersion[1].length()-1);
		if (maxVersion.trim().isEmpty()) {
			// Empty upper bound: use the application version
			if (appVersionString != null) {
				return appVersionString;
			}
			throw new IllegalStateException(String.format("The requiredJtsVersionsString '%s' requires an app version to determine but no app version was found.", requiredJtsVersionsString));
		} 
		return maxVersion;
	}

        
}
