package com.ibm.team.integration.lqe.lib.foundation.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Version type which supports major, minor and service levels and a qualifier.
 */
public class Version implements Comparable<Version> {

    /**
     * Creates a version instance using the specified version parts.
     *
     * @param major string representing the major version number
     * @param minor string representing the minor version number
     * @param service  string representing the service level of a version
     * @param qualifier a String representing the build qualifier
     *
     * @throws IllegalArgumentException
     */
    public Version(String major, String minor, String service, String qualifier) {
        // A non-numeric minor or service ends parsing there, so ("7", "x", "3", "q") yields 7.0.0;
        // an empty qualifier leaves none.
        this(new StringBuilder().append(major).append('.').append(minor).append('.').append(service)
                .append('.').append(qualifier).toString());
    }

    /**
     * Creates a version instance using the specified version string.
     *
     * @param versionString represents a version in the format major[.minor[.service[.qualifier]]]
     * @throws IllegalArgumentException
     */
    public Version(String versionString) {
        // Whitespace-only input passes this test but fails the pattern below, so it also raises
        // IllegalArgumentException.
        if (versionString == null || versionString.length() == 0) {
            throw new IllegalArgumentException(
                    "The versionString argument must not be empty");
                } 

        final String trimmedVersionString = versionString.trim();                                                                    

        // Prefix match: text after the version is ignored, and the qualifier runs to the first
        // whitespace, dots included, so "1.2.3.a.b x" has qualifier "a.b".
        final Matcher m = VERSION_PATTERN.matcher(trimmedVersionString.trim());
        if (!m.lookingAt()) {
            throw new IllegalArgumentException(
                    "The versionString argument is not in the correct format (major[.minor[.service[.qualifier]]])"); //$NON-NLS-1$
        }

        // Groups nest, so each part is read from the innermost group outward, ending where the
        // inner group starts; an absent group has start and end -1. For "7.0.2.q": qualifier "q",
        // service 2, minor 0, major 7. Absent parts stay 0.
        int groupEnd = m.end(3); // Set the initial terminating position to the end of the 3rd group              

        if (m.start(3) < groupEnd) { // Does the 3rd group exist?                                                               
            qualifier = trimmedVersionString.substring(m.start(3) + 1, groupEnd);
            groupEnd = m.start(3); // Set the next terminating position to the start of the 3rd group           
        } else {
            qualifier = EMPTY;
            groupEnd = m.end(2); // Set the next terminating position to the end of the 2nd group                  
        }
        if (m.start(2) < groupEnd) { // Does the 2nd group exist?
            // Digit runs beyond int range raise NumberFormatException, a subclass of
            // IllegalArgumentException.
            service = Integer.valueOf(trimmedVersionString.substring(m.start(2) + 1, groupEnd));
            groupEnd = m.start(2); // Set the next terminating position to the start of the 2nd group                  
        } else {
            groupEnd = m.end(1); // Set the next terminating position to the end of the 1st group
        }                
        if (m.start(1) < groupEnd) { // Does the 1st group exist?                                                               
            minor = Integer.valueOf(trimmedVersionString.substring(m.start(1) + 1, groupEnd));
            groupEnd = m.start(1); // Set the next terminating position to the start of the 1st group                  
        } else {
            groupEnd = m.end(0); // Set the next terminating position to the end of the 0 group
        }                
        if (m.start(0) < groupEnd) { // Does the 0 group exist?
            major = Integer.valueOf(trimmedVersionString.substring(m.start(0), groupEnd));
            groupEnd = m.start(2);
                }
            }

    /**
     *
     * Compares the specified version to this Version instance to determine the qualitative order.
     * A negative value is returned if this version is lower than the specified version, 0 if
     * they are the same version and a positive value if this version is higher.
     *
     * @param version
     *            The test version to compare against this version.
     * @return a negative value, 0 or a positive value
     */
    @Override
    public int compareTo(final Version version) {
        // A null argument raises NullPointerException. Parts are non-negative ints, so the
        // subtractions cannot overflow. Qualifiers compare as strings: 7.0.2 sorts before 7.0.2.q,
        // and qualifier "10" before "9".
        if (version == this) { // quicktest
            return 0;
        }
        if (version.major != major) {
            return major - version.major;
        }
        if (version.minor != minor) {
            return minor - version.minor;
        }
        if (version.service != service) {
            return service - version.service;
        }
        return qualifier.compareTo(version.qualifier);
    }

    /**
     * Compares this Version object to the specified object.
     * The result is true if and only if the specified object is also a Version
     * object, has the same major, minor, service, and qualifier values.
     *
     * @param object
     *            The test Version to compare.
     * @return true if object is identical to this; false otherwise.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) { // quicktest
            return true;
        }

        if (!(object instanceof Version)) {
            return false;
        }

        final Version v = (Version) object;
        // Agrees with compareTo: equal exactly when compareTo returns 0.
        return (v.major == major) && (v.minor == minor) && (v.service == service)
                && v.qualifier.equals(qualifier);
    }

    /**
     * Returns a hash code value for this object. The hash code of two Version objects which are
     * equal will be the same.
     *
     * @return a hash code value for this object
     */
    @Override
    public int hashCode() {
        // Parts above 255 overlap other parts' bits; this only adds collisions, since equal
        // versions still hash alike.
        return (major << 24) + (minor << 16) + (service << 8) + qualifier.hashCode();
    }

    /**
     * Returns the string representation of this version in the major.minor.service.qualifier format
     *
     * @return the string representation of this version
     */
    @Override
    public String toString() {
        // Always three numeric parts: "7" prints as 7.0.0. JtsVersionCheckInternal uses this text
        // for range bounds.
        final StringBuilder sb = new StringBuilder(10 + qualifier.length());
        sb.append(major);
        sb.append('.');
        sb.append(minor);
        sb.append('.');
        sb.append(service);
        if (qualifier.length() > 0) {
            sb.append('.');
            sb.append(qualifier);
        }
        return sb.toString();
    }

    /**
     * Returns the minor part of this version. The minor part ia an integer that represents the 
     * minor level of this version.
     *
     * @return the string representation of the minor part of this version
     */
    public String getMinor() {
        return String.valueOf(minor);
    }

    /**
     * Returns the minor part of this version. The minor part ia an integer that represents the 
     * minor level of this version.
     *
     */
    public int getMinorInt() {
        return minor;
    }

    /**
     * Returns the qualifier part of this version. The qualifier part is a string that represents 
     * the build qualifier of this version.
     *
     * @return the qualifier part of this version
     */
    public String getQualifier() {
        return String.valueOf(qualifier);
    }

    /**
     * Returns the service part of this version. The service part is an integer that represents 
     * the service level of this version.
     *
     * @return the string representation of the service part of this version
     */
    public String getMicro() {
        // The service part is exposed under the name micro.
        return String.valueOf(service);
    }

    /**
     * Returns the major part of this version. The major part ia an integer that represents the 
     * major level of this version.
     *
     * @return the string representation of the major part of this version
     */
    public String getMajor() {
        return String.valueOf(major);
    }

    /**
     * Returns the major part of this version. The major part ia an integer that represents the 
     * major level of this version.
     *
     */
    public int getMajorInt() {
        return major;
    }


    private int minor;

    /**
     * Never null after construction; empty when no qualifier was given.
     */
    private String qualifier;

    private int service;

    private int major;

    private static final Pattern VERSION_PATTERN = Pattern
            .compile("\\d+(\\.\\d+(\\.\\d+(\\.\\S+)?)?)?"); //$NON-NLS-1$

    private static final String EMPTY = new String();
}
