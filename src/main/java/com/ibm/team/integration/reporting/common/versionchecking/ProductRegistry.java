package com.ibm.team.integration.reporting.common.versionchecking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to support Version class API calls
 *
 */
public class ProductRegistry {

	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+(\\.\\d+(\\.\\S+)?)?)?");

	/**
	 * Match a valid version string like, 5.0.ap3
	 * 
	 * @param versionString
	 *            a string that conforms to the version pattern
	 * @return the converted version
	 */
	public static Version getVersion(String versionString) {
		// lookingAt matches a prefix starting at the first character, so text after the version is
		// dropped. "5.0.ap3" yields 5.0, because a qualifier needs a numeric service part before
		// it.
		Matcher matcher = VERSION_PATTERN.matcher(versionString);
		if (matcher.lookingAt())
			return new Version(matcher.group());
		else {
			String message = String.format("The version string \"%s\" is not properly formatted.", versionString);
			throw new IllegalStateException(message);
		}
	}
}
