// Stand-in for the document generator's (RPE) product home settings; not the real library.
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.net.URI;

public class AppUtils {
	private static String productHome;

	public static void setProductHome(String home) {
		productHome = home;
	}

	public static String getProductHome() throws RPEException {
		if (productHome == null) {
			throw new RPEException("The product home is not set"); //$NON-NLS-1$
		}
		return productHome;
	}

	/**
	 * The configuration file below the product home, or in the working folder without one.
	 */
	public static URI getConfigFileURI() {
		return new File(productHome, "config/rpe.cfg").getAbsoluteFile().toURI(); //$NON-NLS-1$
	}
}
