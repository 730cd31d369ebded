package com.ibm.team.integration.lqe.lib.foundation.version;

import com.ibm.team.integration.lqe.lib.foundation.nls.Messages;

import java.text.MessageFormat;

/**
 * JtsVersionCheckInternal does software version validation for a given JTS version
 * and application version
 */
public class JtsVersionCheckInternal
{
    /**
     * Boolean.getBoolean is true only when this system property equals "true", ignoring case.
     */
    private static final String DISABLE_VERSION_CHECK_PROPERTY_NAME = "com.ibm.team.jfs.app.disableJtsVersionCheck";

    /**
     * Returns null when compatible, when the check is disabled, or when neither a range nor an
     * application version is given; otherwise returns the localized message. Throws
     * IllegalStateException for an unparsable version or an empty bound without an application
     * version.
     */
    public static String checkValidJtsVersion( String jtsVersionString, String applicationVersionString, String requiredJtsVersionsString )
    {
        // Disable the validation through the property com.ibm.team.jfs.app.disableJtsVersionCheck.
        if (Boolean.getBoolean(DISABLE_VERSION_CHECK_PROPERTY_NAME))
        {
            return null;
        }

        Version jtsVersion = null;
        Version appVersion = null;
        VersionRange requiredJtsVersionRange = null;

        // jtsVersionString must not be null; only its leading version is used, so "7.0.2 build"
        // parses as 7.0.2.
        jtsVersion = ProductRegistry.getVersion(jtsVersionString.trim());
        if (applicationVersionString != null && applicationVersionString.trim().length() != 0)
        {
            appVersion = ProductRegistry.getVersion(applicationVersionString.trim());
        }

        // Construct a Version range to use to test for a match
        String versionRange ;
        if (requiredJtsVersionsString == null || requiredJtsVersionsString.trim().length() == 0 )
        {
            // With no range given, the application version becomes an exact range, e.g. 7.0.2
            // gives "[7.0.2,7.0.2]".
            if( appVersion == null)
            {
                // If they don't give us an appVersionString for the default case then we can't do any checking
                return null;
            }
            // If no required versions are provided construct a default range containing
            // only the version of the application
            versionRange = String.format("[%s,%s]",appVersion.toString(),appVersion.toString());
        }
        else
        {
            versionRange = requiredJtsVersionsString;
        }

        // Empty bounds of the range are filled with the version of the application.
        String newrange = addSubstitutionsIfNeeded(versionRange, ( (appVersion != null)? appVersion.toString():null ) );
        // With application version 7.0.2, "[,8.1)" has become "[7.0.2,8.1)" by this point.
        requiredJtsVersionRange = new VersionRange(newrange);
        if (!requiredJtsVersionRange.isIncluded(jtsVersion))
        {
            // Reports the substituted range, so the message shows the bounds actually tested.
            return MessageFormat.format(Messages.getString("JtsVersionCheck_IncompatibleJtsVersion"), jtsVersion.toString(), newrange);
        }
        return null;
    }

    /**
     * If the lower or upper bound of a version range is empty then it is replaced by
     * the version of the application.
     *
     * This method constructs a version range which uses the substitution.
     *
     * @param versionrange input version range specified in the form produced by VersionRange.toString(),
     * for example "[3.0.0, 4.0.0)"
     * @return updated version range with any empty bound replaced by the application version
     */
    private static String addSubstitutionsIfNeeded(String versionrange, String applicationVersionString)
    {
        // Keep the brackets and replace empty bounds with the application version.
        final char minchar = versionrange.charAt(0);
        // The first and last characters are kept as the range brackets; the text between must hold
        // a comma or the bound lookups fail.
        final char maxchar = versionrange.charAt(versionrange.length()-1);

        final String minVersion = getMinRequiredJtsVersionString (versionrange, applicationVersionString);
        final String maxVersion = getMaxRequiredJtsVersionString (versionrange, applicationVersionString);

        // Construct the new range
        return String.format("%s%s,%s%s",minchar, minVersion, maxVersion,maxchar);
    }

    private static String getMinRequiredJtsVersionString( String requiredJTSVersionString, String applicationVersionString )
    {
        String[] splitVersion = requiredJTSVersionString.split(",");
        // Drops the opening bracket; a non-empty bound is kept untrimmed.
        String minVersion = splitVersion[0].substring(1);
        if (minVersion.trim().isEmpty())
        {
            if (applicationVersionString != null)
            {
                return applicationVersionString;
            }
            else
            {
                throw new IllegalStateException(String.format("The requiredJtsVersionsString '%s' requires an app version to determine but no app version was found.", requiredJTSVersionString));
            }
        }

        return minVersion;
    }

    private static String getMaxRequiredJtsVersionString( String requiredJtsVersionsString, String applicationVersionString )
    {
        String[] splitVersion = requiredJtsVersionsString.split(",");
        // Drops the closing bracket from the text after the first comma.
        String maxVersion = splitVersion[1].substring(0, splitVersion[1].length() -1);
        if(maxVersion.trim().isEmpty())
        {
            if (applicationVersionString != null)
            {
                return applicationVersionString;
            }
            else
            {
                throw new IllegalStateException(String.format("The requiredJtsVersionsString '%s' requires an app version to determine but no app version was found.", requiredJtsVersionsString));
            }
        }
        return maxVersion;
    }
}
