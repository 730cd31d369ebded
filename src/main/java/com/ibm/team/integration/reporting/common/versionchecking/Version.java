/*
 * Parses version strings of the form major[.minor[.service[.qualifier]]] into three ints and a
 * qualifier string. A part that is left out reads as 0, or as an empty qualifier, so "3" and "3.0"
 * are equal. Comparison goes by major, minor and service, then by the qualifier as text, and
 * equals and hashCode use the same four fields. VersionRange and the JTS version check use these
 * comparisons to decide whether a version falls inside a range.
 */
package com.ibm.team.integration.reporting.common.versionchecking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A representation of a version of the form major[.minor[.service[.qualifier]]].
 *
 */
public class Version implements Comparable<Version> {

    /**
     * Qualifier for versions that have none; it keeps qualifier non-null so that equals, hashCode,
     * compareTo and toString can call its methods.
     */
    private static final String EMPTY = new String();

    private int major;
    private int minor;
    private int service;
    private String qualifier;

    /**
     * Joins the parts with dots and parses the result with the string constructor, so the same
     * format rules and exceptions apply.
     */
    public Version(String major, String minor, String micro, String qualifier) {
        this(new StringBuilder(String.valueOf(major)).append(".").append(minor).append(".").append(micro).append(".").append(qualifier)
                .toString());

    }

    public Version(String versionString) {
        if (versionString == null || versionString.length() == 0)
            throw new IllegalArgumentException("The versionString argument must not be empty");
        String trimmedVersionString = versionString.trim();
        Matcher matcher = VERSION_PATTERN.matcher(trimmedVersionString.trim());
        // Parts are read from the innermost group outward: groupEndIndex marks where the current
        // part ends, and the +1 skips the part's leading dot. For "5.0.1.ap3", group 3 gives
        // qualifier "ap3", service 1 ends where group 3 starts, minor 0 ends where group 2 starts,
        // and major 5 ends where group 1 starts.
        if (matcher.lookingAt()) {
            int groupEndIndex = matcher.end(3);
            // A group that did not match has a start and end of -1, so this test fails and the
            // field keeps its default of 0.
            if (matcher.start(3) < groupEndIndex) {
                this.qualifier = trimmedVersionString.substring(matcher.start(3) + 1, groupEndIndex);
                groupEndIndex = matcher.start(3);
            } else {
                this.qualifier = EMPTY;
                groupEndIndex = matcher.end(2);
            }
            if (matcher.start(2) < groupEndIndex) {
                this.service = Integer.valueOf(trimmedVersionString.substring(matcher.start(2) + 1, groupEndIndex))
                        .intValue();
                groupEndIndex = matcher.start(2);
            } else {
                groupEndIndex = matcher.end(1);
            }
            if (matcher.start(1) < groupEndIndex) {
                this.minor = Integer.valueOf(trimmedVersionString.substring(matcher.start(1) + 1, groupEndIndex))
                        .intValue();
                groupEndIndex = matcher.start(1);
            } else {
                groupEndIndex = matcher.end(0);
            }
            if (matcher.start(0) < groupEndIndex) {
                this.major = Integer.valueOf(trimmedVersionString.substring(matcher.start(0), groupEndIndex))
                        .intValue();
                groupEndIndex = matcher.start(2);
            }
        } else
            throw new IllegalArgumentException(
                    "The versionString argument is not in the correct format (major[.minor[.service[.qualifier]]])");
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) { // quicktest
            return true;
        }

        if (!(object instanceof Version)) {
            return false;
        }
        Version other = (Version) object;
        return (major == other.major) && (minor == other.minor) && (service == other.service)
                && (qualifier.equals(other.qualifier));
    }

    @Override
    public int hashCode() {
        return (major << 24) + (minor << 16) + (service << 8) + qualifier.hashCode();
    }

    /**
     * Always writes three numbers, so a version parsed from "3" prints as "3.0.0"; the qualifier
     * is added, with a dot, only when it is non-empty.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(10 + qualifier.length());
        result.append(major);
        result.append('.');
        result.append(minor);
        result.append('.');
        result.append(service);
        if (qualifier.length() > 0) {
            result.append('.');
            result.append(qualifier);
        }
        return result.toString();
    }

    /**
     * Only the sign of the result is meaningful, because numeric parts return their difference. An
     * empty qualifier sorts before any other, so 3.0.0 is less than 3.0.0.ap3.
     */
    @Override
    public int compareTo(Version other) {
        if (other == this)
            return 0;

        if (other.major != major)
            return major - other.major;

        if (other.minor != minor)
            return minor - other.minor;

        if (other.service != service)
            return service - other.service;

        return qualifier.compareTo(other.qualifier);
    }

    /**
     * Pattern matching for version. This enables the ability to convert to a
     * full version string where version string may not be fully formed.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+" + // major
            "(\\.\\d+" + // minor
            "(\\.\\d+" + // micro
            "(\\.\\S+)?)?)?"); // qualifier

    public String getMinor() {
        return String.valueOf(minor);
    }

    /**
     * ProductElementDescriptor reads major and minor as ints to build its default upper bound.
     */
    public int getMinorInt() {
        return minor;
    }

    public String getQualifier() {
        return String.valueOf(qualifier);
    }

    /**
     * The service part is exposed under the name micro.
     */
    public String getMicro() {
        return String.valueOf(service);
    }

    public String getMajor() {
        return String.valueOf(major);
    }

    public int getMajorInt() {
        return major;
    }
}
