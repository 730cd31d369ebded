/*
 * Source of the current load level as a LoadLevel value.
 */
package com.ibm.team.integration.lqe.lib.health.load;

public interface ILoadProvider {

  LoadLevel getLoad();
}
