/*
 * Load rating from LOW to HIGH, plus UNKNOWN.
 */
package com.ibm.team.integration.lqe.lib.health.load;

/**
 * LoadLevel
 */
public enum LoadLevel {

  LOW,
  MEDIUM,
  HIGH,
  UNKNOWN ;

}
