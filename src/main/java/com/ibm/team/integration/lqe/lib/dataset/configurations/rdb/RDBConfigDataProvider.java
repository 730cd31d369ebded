/*
 * Keeps configuration selections and the URIs each selection selects in two relational tables,
 * keyed by MD5 hex hashes of the URIs. The constructor picks a vendor-specific ISqlProvider from
 * the database product name, and every database method gets its SQL text from that provider, opens
 * its own connection from the shared DataSource, commits, and closes in a finally block. A full
 * selections update deletes the selection row and all its selects, reinserts the selects from the
 * complete model, and writes the selection row with its etag last. A patch changes only the added
 * or removed selects, and only when the stored etag equals the patch's before-etag; the after-etag
 * is then stored. Batch mode, batch size and retry count sit in atomics so the setters can change
 * them between calls.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.QuadAction;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetListener;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.pgs.ImportMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.jdbc.DatabaseInfo;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trspatch.PatchLine;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchException;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchUtils;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract relational store for selections that does its own database work first and then passes
 * each event on to ConfigDataProvider through the matching super call, so superclass listeners see
 * a change only after the tables reflect it.
 */
public abstract class RDBConfigDataProvider extends ConfigDataProvider
        implements IConfigurationsProvider, IDatasetListener {

    private static final Log logger = LogFactory.getLog(RDBConfigDataProvider.class);
    /**
     * Tag passed to every JDBCUtilities.logStart call so this class's SQL log entries can be told
     * apart.
     */
    private static final String LOG_NAME = RDBConfigDataProvider.class.getSimpleName();
    /**
     * Shared pool that every method draws a fresh connection from; no connection is held between
     * calls.
     */
    private final DataSource datasource;
    /**
     * Chosen once in the constructor by database vendor and never replaced, so all SQL for the
     * object's lifetime comes from the same dialect.
     */
    private final ISqlProvider sqlProvider;
    /**
     * When false, multi-row inserts and deletes run one statement per row, each on its own
     * connection, instead of JDBC batches.
     */
    private final AtomicBoolean batchEnabled;
    /**
     * Rows per chunk for batched inserts and deletes, and the N in the top-N delete of a whole
     * selection; it must be positive, because the chunk sizing divides by it and a zero throws
     * ArithmeticException.
     */
    private final AtomicInteger batchSize;
    /**
     * Number of attempts the retry loops make before rethrowing; a value of zero or less makes
     * those loops skip their work entirely without raising an error.
     */
    private final AtomicInteger maxRetries;

    /**
     * The vendor lookup in createProvider runs here, so the DataSource must be reachable at
     * construction; a null DataSource fails with IllegalArgumentException and an unknown vendor
     * with UnsupportedOperationException.
     */
    public RDBConfigDataProvider(final String selectionsTableName, final String selectsTableName,
            final DataSource datasource, boolean batchEnabled, int batchSize, int maxRetries) {
        this.datasource = datasource;
        this.sqlProvider =
                RDBConfigDataProvider.createProvider(selectionsTableName, selectsTableName, datasource);
        this.batchEnabled = new AtomicBoolean(batchEnabled);
        this.batchSize = new AtomicInteger(batchSize);
        this.maxRetries = new AtomicInteger(maxRetries);
    }

    @Override
    public void datasetOpened() {
        super.datasetOpened();
    }

    @Override
    public void datasetClosed() {
        super.datasetClosed();
    }

    /**
     * Maps the JDBC product name to a provider. Anything after the first slash is dropped, all
     * whitespace is removed and the result is lowercased, then substrings are tested in a fixed
     * order where the first match wins. For example "Microsoft SQL Server" becomes
     * "microsoftsqlserver" and selects SqlServerProvider, while "DB2/XYZ" becomes "db2". Only the
     * Oracle provider also receives the full DatabaseInfo.
     */
    public static ISqlProvider createProvider(final String selectionsTableName,
            final String selectsTableName, final DataSource datasource) throws RuntimeException {
        if (datasource == null) {
            throw new IllegalArgumentException("datasource must not be null");
        }
        DatabaseInfo product;
        try {
            product = JDBCUtilities.getVendor(datasource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        String db = JDBCUtilities.getDatabase(datasource);
        String schema = JDBCUtilities.getSchema(datasource);

        String productName = product.getProductName();
        // An empty or null name cannot be matched, so it is rejected before the substring tests.
        if (productName == null || productName.isEmpty()) {
            throw new UnsupportedOperationException("Unsupported DBMS Vendor");
        }

        int idx = productName.indexOf("/");
        if (idx != -1) {
            productName = productName.substring(0, idx);
        }
        productName = productName.replaceAll("\\s", "").toLowerCase();

        if (productName.contains("derby")) {
            return new StandardProvider(selectionsTableName, selectsTableName, db, schema);
        }
        if (productName.contains("db2")) {
            return new Db2Provider(selectionsTableName, selectsTableName, db, schema);
        }
        if (productName.contains("sqlserver")) {
            return new SqlServerProvider(selectionsTableName, selectsTableName, db, schema);
        }
        if (productName.contains("oracle")) {
            return new OracleProvider(selectionsTableName, selectsTableName, db, schema, product);
        }
        if (productName.contains("mysql")) {
            return new MySqlProvider(selectionsTableName, selectsTableName, db, schema);
        }
        if (productName.contains("postgresql")) {
            return new PostgresProvider(selectionsTableName, selectsTableName, db, schema);
        }

        throw new UnsupportedOperationException("Unsupported DBMS Vendor");
    }

    /**
     * Reads all SELECTS values stored for one selection, matching on the selection URI's hash;
     * when the selection has no rows the result is an empty set, never null. SQL failures surface
     * as RuntimeException.
     */
    @Override
    final public Set<String> getSelectsFromSelections(String selections) {

        Set<String> selected = new HashSet<String>();

        String sql = sqlProvider.getSelectsFromSelectionsSql();
        JDBCUtilities.logStart(sql, selections, LOG_NAME);
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(datasource);
            pstmt = conn.prepareStatement(sql);
            // Fetches 500 rows per round trip; the max-rows value of zero means no row limit under
            // JDBC, so every stored select is returned.
            pstmt.setFetchSize(500);
            int index = 1;
            pstmt.setString(index++, getUrlHash(selections));
            pstmt.setMaxRows(0);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String configUri = rs.getString("SELECTS");
                selected.add(configUri);
            }
            // Commits even though the query only reads, ending the read before the connection goes
            // back through JDBCUtilities.close.
            conn.commit();
            return selected;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // The debug line runs in finally, so after a failure it reports however many rows had
            // been read before the error.
            long endTime = System.currentTimeMillis();
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
            logger.debug(MessageFormat.format("Selected {0} selects for selection {1} in {2} ms", selected.size(),
                    selections, endTime - start));
        }
    }

    /**
     * Reverse lookup: returns every selection URI whose selects include the given graph, matched
     * on the graph URI's hash. Besides the debug log, the elapsed time is reported to
     * ImportMetrics under the "SelectionsProvider.getConfigs" key.
     */
    @Override
    final public Set<String> getSelectionsForSelect(String graphUri) {
        Set<String> selected = new HashSet<String>();

        String sql = sqlProvider.getSelectionsForSelectedSql();
        JDBCUtilities.logStart(sql, graphUri, LOG_NAME);
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(datasource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setFetchSize(500);
            int index = 1;
            pstmt.setString(index++, getUrlHash(graphUri));
            pstmt.setMaxRows(0);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String selectionUri = rs.getString("SELECTIONS");
                selected.add(selectionUri);
            }
            conn.commit();
            return selected;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            long endTime = System.currentTimeMillis();
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
            logger.debug(MessageFormat.format("Found {0} selections for selected {1} in {2} ms", selected.size(),
                    graphUri, endTime - start));
            ImportMetrics.report("SelectionsProvider.getConfigs", endTime - start);

        }
    }

    /**
     * Acts only when a stored etag exists for the name, which costs one query per deleted graph.
     * The selection row is removed before its selects, and super.graphDeleted is called for every
     * graph whether or not it was a selection.
     */
    @Override
    public void graphDeleted(String name) {
        if (isSelection(name)) {
            DevDump.debug("RDBConfigDataProvider.graphDeleted() " + name);
            deleteSelections(name);
            deleteSelects(name);
        }
        super.graphDeleted(name);
    }

    /**
     * Removes the selection row for one name in its own committed transaction. The count stays
     * zero if executeUpdate itself throws, so a rollback is attempted only when the update
     * succeeded and the commit failed.
     */
    private void deleteSelections(String name) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            String sql = sqlProvider.getDeleteSelectionsSql();
            JDBCUtilities.logStart(sql, name, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, getUrlHash(name));
            count = pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Deletes a given set of selects for one selection. The set is first split into chunks of
     * batchSize: 7 URIs with a batch size of 3 give chunks of 3, 3 and 1, and the list capacity
     * 7/3+1 = 3 matches. An empty set produces no chunks and no database work.
     */
    private void deleteSelects(String name, Set<String> selected) {

        final boolean batchEnabled = this.batchEnabled.get();
        final int batchSize = this.batchSize.get();
        ArrayList<ArrayList<String>> batches = new ArrayList<>(selected.size() / batchSize + 1);
        ArrayList<String> batch = new ArrayList<>(batchSize);
        for (String selection : selected) {
            if (batch.size() == batchSize) {
                batches.add(batch);
                batch = new ArrayList<>(batchSize);
            }
            batch.add(selection);
        }
        if (batch.size() > 0) {
            batches.add(batch);
        }

        int count = 0;
        long start = System.currentTimeMillis();
        // Non-batch path: each URI is deleted by its own statement and commit, so a failure
        // partway leaves the earlier deletions committed.
        if (!batchEnabled) {
            for (ArrayList<String> curBatch : batches) {
                deleteIndividualSelects(name, curBatch);
                count += curBatch.size();
            }
            long endTime = System.currentTimeMillis();
            logger.debug(MessageFormat.format(
                    "deleteIndividualSelects finished {0}  deletes in {1} ms", count, (endTime - start)));
            return;
        }
        /////////executeBatchSQL

        for (ArrayList<String> curBatch : batches) {

            // Batch path: each chunk gets its own connection and commit, so chunks that completed
            // before a failure stay deleted while the failing chunk is rolled back.
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = JDBCUtilities.getConnection(datasource);
                String sql = sqlProvider.getDeleteSelectsSql();
                JDBCUtilities.logStart(sql, name, LOG_NAME);
                pstmt = conn.prepareStatement(sql);
                for (String graph : curBatch) {
                    int index = 1;
                    // Both parameters are hashes: the selection hash, then the selected graph's
                    // hash.
                    pstmt.setString(index++, getUrlHash(name));
                    pstmt.setString(index++, getUrlHash(graph));
                    pstmt.addBatch();
                    count++;
                }
                pstmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                if (conn != null && count > 0) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex1) {
                        logger.error("", e);
                        logger.error("", ex1);
                    }
                }
                throw new RuntimeException(e);
            } finally {
                JDBCUtilities.logEnd(start);
                JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
            }
        }
        long endTime = System.currentTimeMillis();
        logger.debug(MessageFormat.format(
                "deleteSelects finished {0} deletes  with executeBatchSQL in {1} ms", count, (endTime - start)));

    }

    /**
     * Deletes each listed select through the single-pair deleteSelects, one connection and commit
     * per URI.
     */
    private void deleteIndividualSelects(String name, List<String> batch) {
        for (String selects : batch) {
            deleteSelects(name, selects);
        }
    }

    /**
     * Removes every select of a selection in rounds of at most batchSize rows, committing after
     * each round until a round deletes nothing. For example, with 2500 rows and a batch size of
     * 1000 the updates delete 1000, 1000, 500 and then 0 rows, which ends the loop.
     */
    private void deleteSelects(String name) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            String sql = sqlProvider.getDeleteTopNSelectsSql(batchSize.get());
            JDBCUtilities.logStart(sql, name, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            String selectionHash = getUrlHash(name);
            int index = 1;
            // The SQL Server top-N statement binds the selection hash once; the other dialects'
            // statements bind it twice.
            if (sqlProvider instanceof SqlServerProvider) {
                pstmt.setString(index++, selectionHash);
            } else {
                pstmt.setString(index++, selectionHash);
                pstmt.setString(index++, selectionHash);
            }
            boolean done = false;
            int retry = 0;
            // On an SQLException the loop logs the attempt number and tries again, reopening and
            // rebinding the statement only if the connection or statement was closed; once the
            // attempts reach maxRetries the exception is rethrown to the outer handler. Rounds
            // committed before the failure stay deleted.
            while (!done && retry < maxRetries.get()) {
                if (conn.isClosed() || pstmt.isClosed()) {
                    JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
                    conn = JDBCUtilities.getConnection(datasource);
                    pstmt = conn.prepareStatement(sql);
                    index = 1;
                    if (sqlProvider instanceof SqlServerProvider) {
                        pstmt.setString(index++, selectionHash);
                    } else {
                        pstmt.setString(index++, selectionHash);
                        pstmt.setString(index++, selectionHash);
                    }
                }
                try {
                    do {
                        count = pstmt.executeUpdate();
                        conn.commit();
                    } while (count > 0);
                    done = true;
                } catch (SQLException e) {
                    logger.error(MessageFormat.format("SQLException for selection {0}. Delete Attempt {1}.", name,
                            ++retry), e);
                    if (retry >= maxRetries.get()) {
                        throw e;
                    }
                }
            }
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Writes the selection row with four parameters in this order: the name hash, the raw name,
     * the etag and the TRS URL hash. The TRS is stored only as a hash, which is what
     * getTrsSelections and the TRS delete later match on.
     */
    private void insertSelections(String name, String etag, String trs) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        String sql = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            sql = sqlProvider.getInsertSelectionsSql();
            JDBCUtilities.logStart(sql, name, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, getUrlHash(name));
            pstmt.setString(index++, name);
            pstmt.setString(index++, etag);
            pstmt.setString(index++, getUrlHash(trs));
            count += pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Inserts a set of selects for one selection using the same chunking as the set delete. In
     * batch mode one connection serves every chunk, and each chunk is bound, executed as a JDBC
     * batch and committed on its own. The insertions counter counts bound rows, including rows
     * bound again on a retry, not rows actually written.
     */
    private void insertSelects(String selections, Set<String> selected) {

        logger.trace(MessageFormat.format("Preparing to insert {0} selects for {1}", selected.size(), selections));
        int insertions = 0;
        Connection conn;
        PreparedStatement pstmt;

        final boolean batchEnabled = this.batchEnabled.get();
        final int batchSize = this.batchSize.get();
        ArrayList<ArrayList<String>> batches = new ArrayList<>(selected.size() / batchSize + 1);
        ArrayList<String> batch = new ArrayList<>(batchSize);
        for (String selection : selected) {
            if (batch.size() == batchSize) {
                batches.add(batch);
                batch = new ArrayList<>(batchSize);
            }
            batch.add(selection);
        }
        if (batch.size() > 0) {
            batches.add(batch);
        }

        long startInserts = System.currentTimeMillis();
        // Non-batch path: rows go in one at a time through insertIndividualSelects, which skips
        // rows that already exist.
        if (!batchEnabled) {
            for (ArrayList<String> curBatch : batches) {
                insertIndividualSelects(selections, curBatch);
                insertions += curBatch.size();
            }
            long endTime = System.currentTimeMillis();
            logger.debug(MessageFormat.format("insertIndividualSelects finished {0}  inserts in {1} ms", insertions,
                    (endTime - startInserts)));
            return;
        }

        /////////// execute batch
        conn = null;
        pstmt = null;
        String sql = sqlProvider.getInsertSelectsSql();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            pstmt = conn.prepareStatement(sql);
            int batchNumber = 0;
            for (ArrayList<String> curBatch : batches) {
                batchNumber++;
                // Reset for every chunk, so only a chunk that hit a duplicate falls back to
                // row-by-row inserts.
                boolean constraintViolation = false;

                JDBCUtilities.logStart(sql, selections, LOG_NAME);
                long start = System.currentTimeMillis();
                try {
                    boolean done = false;
                    int retry = 0;
                    // The retry wraps only the parameter binding; reconnection happens only when
                    // the connection or statement reports closed. executeBatch and commit run
                    // once, after the loop, and are not retried.
                    while (!done && retry < maxRetries.get()) {
                        if (conn.isClosed() || pstmt.isClosed()) {
                            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
                            conn = JDBCUtilities.getConnection(datasource);
                            pstmt = conn.prepareStatement(sql);
                        }
                        try {
                            for (String graph : curBatch) {
                                int index = 1;
                                pstmt.setString(index++, getUrlHash(selections));
                                pstmt.setString(index++, getUrlHash(graph));
                                pstmt.setString(index++, graph);
                                pstmt.addBatch();
                                insertions++;
                            }
                            done = true;
                        } catch (SQLException e) {
                            logger.error(MessageFormat.format("SQLException for selection {0}. Attempt {1}.", selections,
                                    ++retry), e);
                            if (retry >= maxRetries.get()) {
                                throw e;
                            }
                        }
                    }
                    pstmt.executeBatch();
                    conn.commit();
                } catch (SQLException e) {
                    logger.debug(
                            MessageFormat.format(Messages.getServerString("RDBConfigDataProvider.insertSelectsError"),
                                    selected.size(), selections, batchNumber, batches.size(), curBatch.size()), e);
                    // Decides the recovery path: a constraint violation means at least one row of
                    // the chunk already exists, and the whole chunk is rolled back so it can be
                    // redone row by row.
                    constraintViolation = SqlConstants.isConstraintViolation(e);

                    // rollback the set
                    if (conn != null) {
                        try {
                            conn.rollback();
                        } catch (SQLException ex1) {
                            logger.error("", ex1);
                        }
                    }

                    // A batch error that isn't a constraint violation is logged and fails the insert
                    if (e instanceof BatchUpdateException && !constraintViolation) {
                        // The driver's chained exception often carries the detailed cause of a
                        // batch failure, so it is logged separately.
                        SQLException e2 = e.getNextException();
                        logger.error("", e2);
                        // print out information about each of the batch items that fails
                        int[] count = ((BatchUpdateException) e).getUpdateCounts();
                        // Update counts line up with the rows of the chunk by position. The bounds
                        // check guards against a driver that returns more counts than the chunk
                        // has rows.
                        for (int i = 0; i < count.length; i++) {
                            // -3 marks a batch item that failed and has no update count
                            if (count[i] == java.sql.Statement.EXECUTE_FAILED) {
                                // take a look at the values at i for the attributes
                                if (i < curBatch.size()) {
                                    logger.error(MessageFormat.format(
                                            Messages.getServerString("RDBConfigDataProvider.batchUpdateError"),
                                            curBatch.get(i), selections));
                                }
                            }
                        }
                        throw new RuntimeException(e);
                    }

                    // a constraint violation means one of the rows already exists in the selects table;
                    // we process this batch of selects individually instead
                    if (!constraintViolation) {
                        logger.error(MessageFormat.format(
                                Messages.getServerString("RDBConfigDataProvider.insertSelectsError"),
                                selected.size(), selections, batchNumber, batches.size(), curBatch.size()), e);
                        throw new RuntimeException(e);
                    }
                } finally {
                    JDBCUtilities.logEnd(start);
                }
                // Runs after the chunk's rollback and while the batch connection is still open;
                // the individual inserts each use their own connection and ignore duplicates, so
                // the new rows of the chunk are still written.
                if (constraintViolation) {
                    insertIndividualSelects(selections, curBatch);
                }
            }
        } catch (SQLException e) {
            logger.error("", e);
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        long endTime = System.currentTimeMillis();
        logger.debug(MessageFormat.format(
                "insertSelects finished {0} inserts  with executeBatchSQL in {1} ms", insertions, (endTime - startInserts)));

    }

    /**
     * Overwrites only the etag of an existing selection row, binding the etag first and the name
     * hash second; when no row matches, nothing changes and no error is raised.
     */
    private void setSelectionsETag(String name, String eTag) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        String sql = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            sql = sqlProvider.getUpdateSelectionsETagSql();
            JDBCUtilities.logStart(sql, name, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, eTag);
            pstmt.setString(index++, getUrlHash(name));
            count += pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * A name counts as a selection exactly when a non-null etag is stored for it, so a row whose
     * ETAG column is null is treated as absent.
     */
    private boolean isSelection(String selections) {
        if (getSelectionsETag(selections) != null)
            return true;

        return false;
    }

    @Override
    final public String getSelectionsETag(String selections) {
        return getSelectionsETag(selections, sqlProvider, datasource);
    }

    /**
     * Static so callers holding only a provider and a DataSource can read an etag. It reads at
     * most one row and returns null when the selection has no row; unlike the other reads it
     * closes the connection without committing.
     */
    static final public String getSelectionsETag(String selections, ISqlProvider sqlProvider, DataSource datasource) {

        Connection conn = null;
        String etag = null;
        String sql = sqlProvider.getSelectionsETagSql();
        JDBCUtilities.logStart(sql, selections, LOG_NAME);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(datasource);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, getUrlHash(selections));
            pstmt.setMaxRows(1);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                etag = rs.getString("ETAG");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
        return etag;
    }

    /**
     * Deletes the single row that pairs a selection hash with one selected graph hash, in its own
     * transaction.
     */
    private void deleteSelects(String selections, String selects) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            String sql = sqlProvider.getDeleteSelectsSql();
            JDBCUtilities.logStart(sql, selects, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, getUrlHash(selections));
            pstmt.setString(index++, getUrlHash(selects));
            count = pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Rebuilds a selection from scratch. The etag literal and the TRS resource URI are read from
     * the model passed in, and each falls back to an empty string when it is missing or of the
     * wrong node kind. Then the selection row and its selects are deleted, the selects are
     * reinserted from the complete model, and the selection row is written last. Until that final
     * insert getSelectionsETag returns null for this name. A database failure at any step throws
     * before super is called, leaving the tables in whatever state the completed steps produced.
     */
    @Override
    protected void handleSelectionsUpdated(INamedModel namedModel) {
        final String name = namedModel.getName();
        final Model partialModel = namedModel.getModel();

        DevDump.debug("RDBConfigDataProvider.handleSelectionsUpdated() " + name);

        ////////// get the etag of the selections
        String etag = "";
        StmtIterator etagStatements = partialModel.listStatements(partialModel.createResource(name),
                DatasetConstants.TRS_ETAG_PROPERTY, (RDFNode) null);
        if (etagStatements.hasNext()) {
            try {
                etag = etagStatements.next().getObject().asLiteral().getString();
            } catch (Exception e) {
                logger.warn(Messages.getServerString("RDBConfigDataProvider.errorGettingEtagFromSelections"), e);
            }
        }
        // Iterators from listStatements are closed explicitly because only the first statement is
        // read.
        etagStatements.close();

        ////////// get the trs url of the selections
        String trs = "";
        StmtIterator trsStatements = partialModel.listStatements(partialModel.createResource(name),
                DatasetConstants.TRS_PROVIDER_PROPERTY, (RDFNode) null);
        if (trsStatements.hasNext()) {
            try {
                trs = trsStatements.next().getObject().asResource().getURI();
            } catch (Exception e) {
                logger.warn(Messages.getServerString("RDBConfigDataProvider.errorGettingTrsFromSelections"), e);
            }
        }
        trsStatements.close();

        deleteSelections(name);
        DevDump.debug(String.format("[RDB] Selection %s deleted.", name));
        deleteSelects(name);
        DevDump.debug(String.format("[RDB] Selects deleted for selection %s", name));
        insertAllSelects(namedModel);
        DevDump.debug(String.format("[RDB] Selects inserted for %s.", name));
        insertSelections(name, etag, trs);
        DevDump.debug(String.format("[RDB] Selection inserted %s, with etag %s, for trs %s.", name, etag, trs));

        super.handleSelectionsUpdated(namedModel);
    }

    /**
     * Runs a SPARQL query over one model piece for objects of the config selects property whose
     * subject is the selection URI. Each binding is read as a resource URI, and the set removes
     * duplicate objects.
     */
    private Set<String> extractSelects(String name, Model partialModel) {
        Set<String> selected = new HashSet<>();
        com.hp.hpl.jena.query.ResultSet rs = QueryExecutionFactory
                .create(String
                        .format("SELECT ?selected WHERE { <%s> <http://open-services.net/ns/config#selects> ?selected }",
                                name), partialModel)
                .execSelect();
        while (rs.hasNext()) {
            selected.add(rs.next()
                    .getResource("selected")
                    .getURI());
        }
        return selected;
    }

    /**
     * consumeCompleteModel hands the model to the consumer as one or more Model pieces, and each
     * piece's selects are inserted as they arrive. A URI that appears in more than one piece is
     * absorbed by the duplicate handling in the insert paths.
     */
    private void insertAllSelects(INamedModel namedModel) {
        final String name = namedModel.getName();
        namedModel.consumeCompleteModel(new Consumer<Model>() {

            @Override
            public void accept(Model partialModel) {
                Set<String> selected = extractSelects(name, partialModel);
                insertSelects(name, selected);
            }
        });
    }

    /**
     * Patches typed as config Configuration go to handleConfigurationUpdated and are announced,
     * and nothing else happens for them. Non-selection patches are ignored. For a selection patch,
     * the stored etag decides: with stored "e1", before "e1" and after "e2", the select changes
     * are applied and "e2" is stored. With stored "e2", the patch is already reflected and is
     * rejected. With stored "e3", it is rejected as out of order. With no stored etag, it is
     * announced without any table change.
     */
    @Override
    public void graphPatched(ITrsNamedModel patch) {
        String graphUri = patch.getName();
        if (patch.isRdfType("http://open-services.net/ns/config#Configuration")) {
            handleConfigurationUpdated(graphUri, patch.getModel());
            notifyResourcePatched(patch);
            return;
        }
        if (patch != null) {
            if (!patch.isSelectionsPatch()) {
                return;
            }

            // The added and removed URIs are collected for the superclass notification; the
            // deletes set is kept separately from the local deletions set used for the database
            // work.
            HashSet<String> insertions = new HashSet<>();
            HashSet<String> deletes = new HashSet<>();
            try {
                String currentETag = getSelectionsETag(patch.getName());
                if (patch.getBeforeEtag()
                        .equals(currentETag)) {
                    Node expectedSubject = NodeFactory.createURI(patch.getName());
                    Node selectsPredicate = NodeFactory.createURI("http://open-services.net/ns/config#selects");
                    HashSet<String> deletions = new HashSet<>();
                    // Only patch lines whose subject is the selection and whose predicate is
                    // config selects are considered, and their object must be a URI node.
                    for (PatchLine pl : RDFPatchUtils.getPatchLineListFromPatchLine(expectedSubject,
                            patch.getPatchString())) {
                        Quad q = pl.getQuad();
                        if (expectedSubject.equals(q.getSubject())) {
                            if (selectsPredicate.equals(q.getPredicate())) {
                                // we only care about collecting modified selects
                                String curSelected = q.getObject()
                                        .getURI();
                                QuadAction action = pl.getQuadAction();
                                if (action == QuadAction.ADD) {
                                    insertions.add(curSelected);
                                } else if (action == QuadAction.DELETE) {
                                    deletions.add(curSelected);
                                    deletes.add(curSelected);
                                }
                            }
                        }
                    }
                    // Inserts run before deletes, so a URI that a patch both adds and removes ends
                    // up absent from the table.
                    if (insertions.size() > 0) {
                        insertSelects(patch.getName(), insertions);
                    }
                    if (deletions.size() > 0) {
                        deleteSelects(patch.getName(), deletions);
                    }
                    // The etag moves forward only after the select changes have been committed. If
                    // an insert or delete throws, the old etag remains and the same patch still
                    // matches its before-etag.
                    setSelectionsETag(patch.getName(), patch.getAfterEtag());
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format(
                                "[Relational Store] For selection %s, currentETag %s was updated to the afterEtag %s. "
                                        + "The beforeEtag was %s.",
                                patch.getName(), currentETag, patch.getAfterEtag(), patch.getBeforeEtag()));
                    }
                    DevDump.debug(MessageFormat.format(
                            "RDBConfigDataProvider patched resource: {0} Etag updated from {1} to {2}", patch.getName(),
                            currentETag, patch.getAfterEtag()));
                    super.handleSelectionsPatched(patch, insertions, deletes);
                } else if (patch.getAfterEtag()
                        .equals(currentETag)) {
                    DevDump.debug(MessageFormat.format(
                            "RDBConfigDataProvider mismatch. Ignored patch because up to date. Resource: {0} "
                                    + "currentEtag: {1} beforeEtag: {2} afterEtag: {3}", patch.getName(), currentETag,
                            patch.getBeforeEtag(), patch.getAfterEtag()));
                    super.notifyResourcePatchRejected(currentETag, patch);
                } else if (currentETag != null) {
                    DevDump.debug(
                            MessageFormat.format("TdbDatasetProvider mismatch. Resource: {0} currentEtag: {1} "
                                            + "beforeEtag: {2} afterEtag: {3}",
                                    patch.getName(), currentETag, patch.getBeforeEtag(), patch.getAfterEtag()));
                    super.notifyResourcePatchRejected(currentETag, patch);
                } else {
                    DevDump.debug(
                            MessageFormat.format("RDBConfigDataProvider mismatch. ETag not found. Resource: {0} "
                                            + "beforeEtag: {1} afterEtag: {2}",
                                    patch.getName(), patch.getBeforeEtag(), patch.getAfterEtag()));
                    notifyResourcePatched(patch);
                }

            } catch (RDFPatchException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Every table lookup keys on the 32-character lowercase MD5 hex of the URI string, so the
     * exact same string must be used on write and on read; raw URIs are kept only in the name and
     * graph columns.
     */
    private static String getUrlHash(String url) {
        return DigestUtils.md5Hex(url);
    }

    /**
     * Deletes the selects of every selection registered under the TRS first, while the selection
     * rows that list them still exist, and then deletes those selection rows by TRS hash.
     */
    @Override
    public void deleteTrsSelections(String trsUrl) {
        for (String selections : getTrsSelections(trsUrl)) {
            deleteSelects(selections);
        }
        _deleteTrsSelections(trsUrl);
    }

    /**
     * Removes every selection row whose stored TRS hash matches the given URL, in one statement
     * and commit.
     */
    private void _deleteTrsSelections(String trsUrl) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(datasource);
            String sql = sqlProvider.getDeleteTrsSelectionsSql();
            JDBCUtilities.logStart(sql, trsUrl, LOG_NAME);
            pstmt = conn.prepareStatement(sql);
            int index = 1;
            pstmt.setString(index++, getUrlHash(trsUrl));
            count = pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                } catch (SQLException ex1) {
                    logger.error("", e);
                    logger.error("", ex1);
                }
            }
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

    }

    public Set<String> getTrsSelections(String trsUrl) {
        return getTrsSelections(trsUrl, sqlProvider, datasource);
    }

    /**
     * Lists the raw selection URIs stored under a TRS URL hash, fetching 100 rows per round trip
     * with no row limit. Returns an empty set when nothing matches.
     */
    public static Set<String> getTrsSelections(String trsUrl, ISqlProvider sqlProvider, DataSource datasource) {

        Set<String> selected = new HashSet<String>();

        String sql = sqlProvider.getTrsSelectionsSql();
        JDBCUtilities.logStart(sql, trsUrl, LOG_NAME);
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(datasource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setFetchSize(100);
            int index = 1;
            pstmt.setString(index++, getUrlHash(trsUrl));
            pstmt.setMaxRows(0);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String configUri = rs.getString("SELECTIONS");
                selected.add(configUri);
            }
            conn.commit();
            return selected;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * Inserts one row per URI, each on its own connection and commit. A constraint violation,
     * meaning the row already exists, is swallowed and the loop moves on; any other error throws,
     * while earlier rows remain committed.
     */
    private void insertIndividualSelects(String selections, List<String> batch) {
        for (String graph : batch) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            String sql = null;
            sql = sqlProvider.getInsertSelectsSql();
            long start = System.currentTimeMillis();
            int count = 0;
            try {
                conn = JDBCUtilities.getConnection(datasource);
                JDBCUtilities.logStart(sql, selections, LOG_NAME);
                pstmt = conn.prepareStatement(sql);
                int index = 1;
                pstmt.setString(index++, getUrlHash(selections));
                pstmt.setString(index++, getUrlHash(graph));
                pstmt.setString(index++, graph);
                count += pstmt.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                boolean constraintViolation = SqlConstants.isConstraintViolation(e);
                if (conn != null && count > 0) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex1) {
                        logger.error("", e);
                        logger.error("", ex1);
                    }
                }
                if (constraintViolation == false) {
                    throw new RuntimeException(e);
                }
            } finally {
                JDBCUtilities.logEnd(start);
                JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
            }
        }
    }

    /**
     * The new setting takes effect at the next insert or delete that reads it; set operations
     * already running keep the mode they read at their start.
     */
    @Override
    public void setBatchEnabled(boolean enabled) {
        batchEnabled.set(enabled);
    }

    /**
     * Running chunked operations keep the size they read at start, but the top-N delete reads it
     * when it builds its SQL.
     */
    @Override
    public void setBatchSize(int size) {
        batchSize.set(size);
    }

    /**
     * The retry loops read this value on every check, so a change made while a retry is in
     * progress can lengthen or shorten it.
     */
    @Override
    public void setMaximumRetries(int retries) {
        maxRetries.set(retries);
    }

}
