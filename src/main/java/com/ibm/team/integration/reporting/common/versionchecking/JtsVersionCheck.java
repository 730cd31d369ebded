package com.ibm.team.integration.reporting.common.versionchecking;

/**
 * Entry point to check the JTS version against the range of JTS versions an
 * application requires.
 *
 */
public class JtsVersionCheck {

    /**
     * Checks if the current JTS version is compatible with the specified JTS version range.
     * 
     * @param jtsVersionString
     *            this version of JTS
     * @param applicationVersionString
     *            this version of the application
     * @param requiredJtsVersionsString
     *            a version range.
     * 
     * <b>supports version range notation:</b>
     * "[versionString1, versionString2]" <b>inclusive </b> "(versionString1,
     * versionString2)" <b>exclusive </b>
     * 
     * "[2.0,3.0]" includes versions 2.0, 2.0.10, 2.1, 3 and 3.0 but excludes
     * 3.1, 3.0.1
     * 
     * An empty lower or upper bound, as in "[,8.1)", is replaced by the
     * application version.
     * 
     * If no range is specified, the range is exactly the application version.
     * 
     * <b>applicationString must be set </b> when a bound is left empty
     * 
     * @return errorMessage null if there is no error or neither a range nor an
     *         application version is given, String if there is an error
     */
    public static String checkValidJtsVersion(String jtsVersionString, String applicationVersionString,
                                              String requiredJtsVersionsString) {

        // Delegates with the arguments unchanged, so every rule lives in JtsVersionCheckInternal.
        // The check is skipped when the disable system property is true, and jtsVersionString must
        // not be null. A malformed version, a malformed range or an empty bound with no
        // application version throws an exception instead of returning a message.
        return JtsVersionCheckInternal.checkValidJtsVersion(jtsVersionString, applicationVersionString,
                                                                      requiredJtsVersionsString);
    }
}
