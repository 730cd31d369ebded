package com.ibm.team.integration.reporting.common.versionchecking;

/**
 * Helper for the required JTS version ranges of products
 *
 */
public class ProductElementDescriptor {

	/**
	 * The default application support range is determined and returned.
	 * 
	 * @param versionString
	 *            providesProductVersions
	 * @return versionString the compatible versions range
	 */
	public static String formatRequiredJtsVersions(String versionString) {

		// With no product version, the default range has an empty lower bound, which is later
		// filled with the application version.
		if (versionString == null || versionString.trim().isEmpty()) {
			return "[,8.1)";
		}

		Version version = ProductRegistry.getVersion(versionString);

		// Only major and minor are used, so 8.0.2 also gives "[,9.1)".
		int major = version.getMajorInt();
		int minor = version.getMinorInt();
		// Version range of: [,(major+1).(minor+1)), e.g. [,9.1) for 8.0
		return String.format("[,%d.%d)", major + 1, minor + 1);
	}
}
