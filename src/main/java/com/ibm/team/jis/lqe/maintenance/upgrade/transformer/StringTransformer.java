package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

/**
 * Copies entries whose values are plain strings: the key is kept and the value keeps its UTF-8
 * bytes as read from the legacy table.
 */
public class StringTransformer extends AbstractKeyValueTransformer {
}
