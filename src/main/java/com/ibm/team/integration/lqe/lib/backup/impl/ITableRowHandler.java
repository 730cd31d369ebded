/*
 * Callback interface that takes one row's column values as strings and may fail with IOException.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import java.io.IOException;
import java.util.List;

public interface ITableRowHandler {
    public void handleRow(List<String> columnValues) throws IOException;
}
