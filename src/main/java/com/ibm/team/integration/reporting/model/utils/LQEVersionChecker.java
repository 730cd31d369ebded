/*
 * Checks whether a version string lies inside a range string. Version parses
 * "major[.minor[.service[.qualifier]]]" into numbers and a qualifier and orders them. VersionRange
 * parses an interval like "[6.0,7.0)" with "*" for an open end and tests bounds against it.
 * isVersionInRange ties the two together.
 */
package com.ibm.team.integration.reporting.model.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for checking if a version of LQE is within a version range.
 *
 */
public class LQEVersionChecker {

	private static class Version implements Comparable<Version> {

		/**
		 * Group 1 holds everything after major, group 2 everything after minor, and group 3 the
		 * qualifier with its leading dot; lookingAt accepts a prefix, so "6.0.1 beta" parses as
		 * 6.0.1.
		 */
		private static final Pattern VERSION_PATTERN = Pattern
				.compile("\\d+(\\.\\d+(\\.\\d+(\\.\\S+)?)?)?");
		/**
		 * Qualifier of versions without a fourth part; a missing minor or service stays 0.
		 */
		private static final String EMPTY = new String();

		private int major;
		private int minor;
		private int service;
		private String qualifier;

		public Version(String versionString) {
			if ((versionString == null) || (versionString.length() == 0)) {
				throw new IllegalArgumentException(
						"The versionString argument must not be empty");
			}
			String trimmedVersionString = versionString.trim();
			Matcher m = VERSION_PATTERN.matcher(trimmedVersionString.trim());
			if (!m.lookingAt()) {
				throw new IllegalArgumentException(
						"The versionString argument is not in the correct format (major[.minor[.service[.qualifier]]])");
			}
			// Parts are peeled from the right, and an absent group has start and end -1. For
			// "6.0.1.RC2" the qualifier is "RC2", service 1, minor 0 and major 6. For "6" every
			// group is absent, so only major is read, from 0 to end(0).
			int groupEnd = m.end(3);
			if (m.start(3) < groupEnd) {
				qualifier = trimmedVersionString.substring(m.start(3) + 1,
						groupEnd);
				groupEnd = m.start(3);
			} else {
				qualifier = EMPTY;
				groupEnd = m.end(2);
			}
			if (m.start(2) < groupEnd) {
				// Integer.valueOf throws NumberFormatException for digit runs beyond int range.
				service = Integer.valueOf(trimmedVersionString.substring(
						m.start(2) + 1, groupEnd));
				groupEnd = m.start(2);
			} else {
				groupEnd = m.end(1);
			}
			if (m.start(1) < groupEnd) {
				minor = Integer.valueOf(trimmedVersionString.substring(
						m.start(1) + 1, groupEnd));
				groupEnd = m.start(1);
			} else {
				groupEnd = m.end(0);
			}
			if (m.start(0) < groupEnd) {
				major = Integer.valueOf(trimmedVersionString.substring(
						m.start(0), groupEnd));
				groupEnd = m.start(2);
			}
		}

		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Version)) {
				return false;
			}
			Version v = (Version) o;
			if ((v.major == major) && (v.minor == minor)
					&& (v.service == service) && (v.qualifier.equals(qualifier))) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			// Consistent with equals; parts above 255 overlap in the shifts, which can only cause
			// hash collisions.
			return (major << 24) + (minor << 16) + (service << 8)
					+ qualifier.hashCode();
		}

		public String toString() {
			// Always prints three numeric parts, e.g. "6" prints as "6.0.0".
			StringBuilder sb = new StringBuilder(10 + qualifier.length());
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

		public int compareTo(Version v) {
			if (v == this) {
				return 0;
			}
			if (v.major != major) {
				// The parts are non-negative digits, so the subtraction cannot overflow.
				return major - v.major;
			}
			if (v.minor != minor) {
				return minor - v.minor;
			}
			if (v.service != service) {
				return service - v.service;
			}
			// Qualifiers compare as plain strings, so "" sorts before "RC", and "RC10" before
			// "RC2".
			return qualifier.compareTo(v.qualifier);
		}
	}
	
	private static class VersionRange {

		private Version minVersion;
		private boolean includeMin;
		private Version maxVersion;
		private boolean includeMax;
		
		public VersionRange(String rangeString) {
			if ((rangeString == null) || (rangeString.length() == 0)) {
				throw new IllegalArgumentException(
						"The rangeString argument must not be empty");
			}
			// The comma separates exactly two sides; "[6.0," splits to one part because trailing
			// empties are dropped, so it fails this check.
			String[] parts = rangeString.trim().split(",");
			if (parts.length != 2) {
				throw new IllegalArgumentException(
						"The rangeString argument is not in the correct format");
			}
			String minVersionString = parts[0].trim();
			String maxVersionString = parts[1].trim();
			if (minVersionString.charAt(0) == '[') {
				includeMin = true;
			} else if (minVersionString.charAt(0) != '(') {
				throw new IllegalArgumentException(
						"The rangeString argument must start with '[' or '('");
			}
			minVersionString = minVersionString.substring(1).trim();
			// "*" leaves the bound null, meaning that side is unbounded, e.g. "(*,7.0]".
			if (!"*".equals(minVersionString)) {
				minVersion = new Version(minVersionString);
			}
			int lastIndex = maxVersionString.length() - 1;
			char lastChar = maxVersionString.charAt(lastIndex);
			if (lastChar == ']') {
				includeMax = true;
			} else if (lastChar != ')') {
				throw new IllegalArgumentException(
						"The rangeString argument must end with ']' or ')'");
			}
			maxVersionString = maxVersionString.substring(0, lastIndex).trim();
			if (!"*".equals(maxVersionString)) {
				maxVersion = new Version(maxVersionString);
			}
		}

		/**
		 * Example: 6.0.1 in "[6.0,7.0)" is above 6.0.0 and below 7.0.0, so true; 7.0 itself fails
		 * because the maximum is exclusive.
		 */
		public boolean isIncluded(Version version) {
			if (version == null) {
				throw new IllegalArgumentException(
						"The version argument must not be null");
			}
			if (minVersion != null) {
				int minCompare = version.compareTo(minVersion);
				if ((minCompare < 0)
						|| (!includeMin && (minCompare == 0))) {
					return false;
				}
			}
			if (maxVersion != null) {
				int maxCompare = version.compareTo(maxVersion);
				if ((maxCompare > 0)
						|| (!includeMax && (maxCompare == 0))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Check if the given LQE version is in the given version range.
	 * 
	 * @param jtsVersionString
	 *            An LQE version string; see {@link Version} for the expected
	 *            format.
	 * @param allowedVersionRangeString
	 *            A version range string; see {@link VersionRange}
	 *            for the expected format.
	 * @return <code>true</code> if <code>jtsVersion</code> is in the range
	 *         <code>allowedVersionRange</code>, <code>false</code> otherwise.
	 */
	public static boolean isVersionInRange(String jtsVersionString,
			String allowedVersionRangeString) {
		// Parse errors surface as IllegalArgumentException, since NumberFormatException is a
		// subclass of it.
		Version jtsVersion = new Version(jtsVersionString);
		VersionRange allowedVersionRange = new VersionRange(
				allowedVersionRangeString);
		return allowedVersionRange.isIncluded(jtsVersion);
	}

}
