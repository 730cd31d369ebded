package com.ibm.team.integration.reporting.common.versionchecking;

/**
 * A representation of a version range.
 *
 */
public class VersionRange {

    /**
     * The minimum version in the range.
     */
    private Version minVersion;

    /**
     * true if the minimum version is included in the range.
     */
    private boolean includeMin;

    /**
     * The maximum version in the range.
     */
    private Version maxVersion;

    /**
     * true if the maximum version is included in the range.
     */
    private boolean includeMax;

    /**
     * Creates a version range from the specified String.
     * 
     * @param rangeString representation of a version range. It can be of the forms:
     *        '[min,max]', '(min,max]', '[min,max)', '(min,max)'.
     * @exception IllegalArgumentException If rangeString is improperly formatted.
     */
    public VersionRange(String rangeString) {
        if (rangeString == null || rangeString.length() == 0)
            throw new IllegalArgumentException("The rangeString argument must not be empty");
        // Exactly one comma is allowed, so a bound whose qualifier contains a comma is rejected.
        String[] parts = rangeString.trim().split(",");
        if (parts.length != 2)
            throw new IllegalArgumentException("The rangeString argument is not in the correct format");
        String minVersionString = parts[0].trim();
        String maxVersionString = parts[1].trim();
        // A '(' leaves includeMin at its default of false.
        if (minVersionString.charAt(0) == '[')
            includeMin = true;
        else if (minVersionString.charAt(0) != '(')
            throw new IllegalArgumentException("The rangeString argument must start with '[' or '('");

        // An empty bound, as in "[,8.1)", is rejected here by Version, so empty bounds must be
        // filled in before this constructor runs.
        minVersion = new Version(minVersionString.substring(1).trim());
        int endIndex = maxVersionString.length() - 1;
        char lastChar = maxVersionString.charAt(endIndex);
        if (lastChar == ']')
            includeMax = true;
        else if (lastChar != ')')
            throw new IllegalArgumentException("The rangeString argument must end with ']' or ')'");
        maxVersion = new Version(maxVersionString.substring(0, endIndex).trim());
    }

    /**
     * Returns true if the specified version is included in this VersionRange.
     * 
     * @param version The Version to check.
     * @return true if the specified version is included in this VersionRange.
     * @exception IllegalArgumentException If version is null.
     */
    public boolean isIncluded(Version version) {
        if (version == null)
            throw new IllegalArgumentException("The version argument must not be null");
        int compare = version.compareTo(minVersion);
        // A version equal to a bound passes only if that bound's bracket is square: 3.0 is in
        // "[2.0,3.0]" but not in "[2.0,3.0)".
        if (compare < 0 || (!includeMin && compare == 0))
            return false;
        compare = version.compareTo(maxVersion);
        if (compare > 0 || (!includeMax && compare == 0))
            return false;

        return true;
    }
}
