/*
 * Applies history metric configurations from key-value store change events. Each added or updated
 * value is parsed as a HistoryMetricConfig and passed to ResourceShapeUtil.update together with
 * the advisor. Removed keys are ignored.
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class HistoryConfigListener implements IKVStoreChangeListener {

  private final static Log logger = LogFactory.getLog(HistoryConfigListener.class);

  /**
   * The advisor is fixed at construction and is shared by every update this listener makes.
   */
  private final IHistoryAdvisor advisor;

  public HistoryConfigListener(IHistoryAdvisor advisor) {
    this.advisor = advisor;
  }

  @Override
  public void added(KeyValuePair added) {
    try {
      ResourceShapeUtil.update(advisor, new HistoryMetricConfig(added.value));
    } catch (JSONException e) {
      // A value that fails to parse is logged with an empty message and is then dropped, so the
      // advisor keeps its earlier state for that key.
      logger.error("", e); //$NON-NLS-1$
    }
  }

  @Override
  public void updated(KeyValuePair updated) {
    try {
      ResourceShapeUtil.update(advisor, new HistoryMetricConfig(updated.value));
    } catch (JSONException e) {
      logger.error("", e); //$NON-NLS-1$
    }
  }

  @Override
  public void removed(String keyRemoved) {
  }

}
