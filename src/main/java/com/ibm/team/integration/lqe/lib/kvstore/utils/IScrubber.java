/*
 * Contract for one retention task that trims stored history by age and by count.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

public interface IScrubber {
    void scrub();
    void setOlderThan(long olderThan);
    void setMaxItems(int maxItems);
}
