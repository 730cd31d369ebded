package com.ibm.team.integration.reporting.model.constants;

import java.io.File;

/**
 * Folders on the server where report exports are written and imports are unpacked.
 */
public class EI_Constants {
	public static String serverExportFolder = System.getProperty("java.io.tmpdir") + File.separator + "ReportBuilder" + File.separator + "export"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	public static String serverImportFolder = System.getProperty("java.io.tmpdir") + File.separator + "ReportBuilder" + File.separator + "import"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
}
