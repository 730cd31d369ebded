/*
 * Shared status strings for health metrics; HistoryEnumJob reports a finished run as
 * STATUS_SUCCESS, or as STATUS_WARNINGS when warnings were collected.
 */
package com.ibm.team.integration.lqe.lib.health.util;

/**
 * Health metric enumerations and constants.
 */
public interface HealthMetricsConstants {

  public static final String STATUS_SUCCESS = "success";
  public static final String STATUS_WARNINGS = "warnings";
  public static final String STATUS_FAILED = "failed";
  public static final String STATUS_UNKNOWN = "unknown";

  /**
   * These values are upper case, unlike the outcome values above.
   */
  public static final String STATUS_SCHEDULED = "SCHEDULED";
  public static final String STATUS_INPROGRESS = "INPROGRESS";


  public static final String STATUS_BACKUP = "backup";
  public static final String STATUS_COMPACTION = "compaction";
}
