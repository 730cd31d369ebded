/*
 * Stores binary values under string keys in one relational table, with the store's name bound into
 * every statement so that each store sees only its own rows. The SQL text comes from a provider
 * that is built on first use and then cached. Each data operation opens its own connection from
 * the data source, binds parameters by position, ends with an explicit commit or rollback, and
 * closes its resources through JDBCUtilities. Versioned writes (set, setAll, delete) change a row
 * only when its stored version equals the caller's expected version. When such a write touches no
 * rows, a follow-up existence check tells a missing key apart from a version conflict. Force
 * variants ignore versions and fall back from update to insert, while the batch insert falls back
 * from one batch to single-row inserts.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.nls.Messages;
import com.ibm.team.integration.lqe.lib.kvstore.sql.ISqlProvider;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlConstants;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;

import java.io.ByteArrayInputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic over the store identifier type. The identifier only supplies the name that scopes rows,
 * and getStoreId hands it back unchanged.
 */
public class KeyValueStore<S extends IKeyValueStoreId> implements IKeyValueStore<S>
{
    /**
     * Used mainly to record rollback failures next to the error that caused them, and the per-key
     * detail of failed batches.
     */
    static final Log logger = LogFactory.getLog(KeyValueStore.class.getName());

    private final DataSource dataSource;
    /**
     * Stays null until ensureProvider first runs, which is why it is not final. Every method that
     * reads it must call ensureProvider first, either directly or through its public caller.
     */
    private ISqlProvider provider;
    private final String tableName;
    /**
     * Read from storeId once, at construction. Every statement binds this value as its
     * store-scoping parameter.
     */
    private final String name;
    private final S storeId;


    /**
     * Only datasource is checked for null. A null storeId fails with a NullPointerException on
     * getName. Creating the provider is put off until the first operation, so the constructor
     * itself issues no SQL.
     */
    public KeyValueStore(final DataSource datasource, final String tableName, final S storeId) {
        super();

        if (datasource == null) throw new IllegalArgumentException("Argument datasource must not be null");

        this.dataSource = datasource;
        this.provider = null;
        this.storeId = storeId;
        this.name = storeId.getName();
        this.tableName = tableName;
    }

    /**
     * Looks up one row by store name and exact key. A missing row becomes KeyNotFoundException,
     * which is raised only after the finally block has closed the connection, statement and result
     * set.
     */
    @Override
    public KeyValuePair get(final String key) throws KeyValueStoreException, KeyNotFoundException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateSelectSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, key);

        KeyValuePair row = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            // A fetch-size hint for the driver; the query itself is keyed to a single row.
            pstmt.setFetchSize(100);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);

            rs = pstmt.executeQuery();
            // Only the first returned row is used; any further rows are ignored.
            if (rs.next()) {
                row = getPairFromCurrentRow(rs);
            }

            // Commits even though nothing was written, so the read transaction ends before the
            // connection is closed.
            conn.commit();
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }

        // Checked outside the try so that the not-found exception is not wrapped as a
        // KeyValueStoreException by the SQLException handler.
        if (row == null) {
            throw new KeyNotFoundException(MessageFormat.format(Messages.getServerString("KeyValueStore.get.missing"), key)); //$NON-NLS-1$
        }
        else {
            return row;
        }
    }

    /**
     * Inserts a new pair through the plain insert SQL. The SQL text decides the version and
     * timestamp of the new row, since neither is bound here. A duplicate key surfaces as
     * KeyAlreadyExistsException.
     */
    @Override
    public long add(final String key, final byte[] value) throws KeyValueStoreException, KeyAlreadyExistsException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");
        if (value == null) throw new IllegalArgumentException("Value must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateInsertSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, key, value);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);
            // The value is streamed with its exact length, so an empty array inserts a zero-length
            // value.
            pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);

            count = pstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLIntegrityConstraintViolationException e) {
            // count is positive only if executeUpdate returned and the commit then failed. A
            // failure inside executeUpdate leaves count at 0, and the rollback is skipped.
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            // The original exception is kept as the cause, so driver details of the duplicate stay
            // available to callers.
            throw new KeyAlreadyExistsException(MessageFormat.format(Messages.getServerString("KeyValueStore.insert.conflict"), key), e); //$NON-NLS-1$
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            // Covers drivers that report a duplicate key with a plain SQLException rather than the
            // integrity-violation subclass.
            if (SqlConstants.isConstraintViolation(e)) {
                throw new KeyAlreadyExistsException(MessageFormat.format(Messages.getServerString("KeyValueStore.insert.conflict"), key), e); //$NON-NLS-1$
            }
            else {
                throw new KeyValueStoreException(e);
            }
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        // Returns 1 on every successful path, whatever executeUpdate reported.
        return 1;
    }

    /**
     * Queues every pair into one batch insert inside a single transaction and returns the number
     * queued. If the batch fails with a constraint violation, the whole batch is rolled back and
     * each pair is retried on its own, with duplicates skipped. Example: three pairs where the
     * second key already exists: the batch fails and rolls back, the retries insert the first and
     * third, and the method returns 2. Any other failure is wrapped and thrown.
     */
    @Override
    public long add(final List<KeyValuePair> kvps) throws KeyValueStoreException {
        if (kvps == null) throw new IllegalArgumentException("kvps must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateInsertSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, kvps);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        boolean constraintViolation = false;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            for (final KeyValuePair kvp : kvps) {
                int index = 1;
                pstmt.setString(index++, this.name);
                pstmt.setString(index++, kvp.key);
                // A pair with a null value fails here with a NullPointerException from
                // value.length, because the list's entries are not validated.
                pstmt.setBinaryStream(index++, new ByteArrayInputStream(kvp.value), kvp.value.length);

                pstmt.addBatch();
                count += 1;
            }

            // The per-row counts of a successful batch are not examined; the method reports pairs
            // queued, not rows inserted.
            pstmt.executeBatch();

            conn.commit();

            // With an empty list an empty batch runs and 0 is returned.
            return count;
        }
        catch (SQLException e) {
            // Captured before the rollback attempt so that the flag survives past the finally
            // block and chooses the fallback path.
            constraintViolation = SqlConstants.isConstraintViolation(e);

            // Rolls back without checking count because a batch may have applied some rows before
            // it failed.
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            // For a non-duplicate batch failure, logs the chained exception and then the key of
            // every entry the driver marked as failed. The index of an update count matches the
            // order of the list, since pairs were queued in that order.
            if (e instanceof BatchUpdateException && !constraintViolation) {
                final SQLException e2 = e.getNextException();
                logger.error("", e2); //$NON-NLS-1$

                final int[] counts = ((BatchUpdateException) e).getUpdateCounts();
                for (int i = 0; i < counts.length; i++) {
                    // The size check guards against a driver returning more counts than pairs were
                    // queued.
                    if ((counts[i] == Statement.EXECUTE_FAILED) && (i < kvps.size())) {
                        logger.error(MessageFormat.format(Messages.getServerString("KeyValueStore.insert.error"), kvps.get(i).key)); //$NON-NLS-1$
                    }
                }

                throw new KeyValueStoreException(e);
            }
            else if (!constraintViolation) {
                throw new KeyValueStoreException(e);
            }

        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        // There was a constraint violation; fallback to using single inserts...
        count = 0;

        // Reached with constraintViolation false only on the success path, which already returned,
        // so count can be non-zero only after this loop.
        if (constraintViolation) {
            for (final KeyValuePair kvp : kvps) {
                try {
                    // Each retry uses the timestamped insert, so the pair's timestamp is reused
                    // and the row starts at version 1. Each retry commits on its own connection,
                    // so if a later pair fails with a KeyValueStoreException, the rows inserted
                    // before it stay committed.
                    this.add(kvp.key, kvp.value, kvp.timestamp);
                    count += 1;
                }
                catch (final KeyAlreadyExistsException e) {
                    // A key exists, skip it...
                }
            }
        }

        return count;
    }

    /**
     * Deletes the row only when its stored version equals expectedVersion. Example: a key stored
     * at version 3 deleted with expected 2 affects 0 rows; exists then returns true, and
     * VersionMismatchException is thrown. Had the key been absent, KeyNotFoundException would be
     * thrown instead.
     */
    @Override
    public void delete(final String key, final long expectedVersion) throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException {
        if (key == null) throw new IllegalArgumentException("Argument key must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateDeleteSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, key, expectedVersion);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        boolean keyExists = false;
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);
            pstmt.setLong(index++, expectedVersion);

            count = pstmt.executeUpdate();

            // Ends the timing of the delete alone, so the existence check below is timed
            // separately inside exists.
            JDBCUtilities.logEnd(start);
            if (count <= 0) {
                // Runs on the same connection before the rollback. Nothing was changed, so the
                // rollback only closes the transaction.
                keyExists = this.exists(conn, key);
                conn.rollback();
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e) {
            // count is positive here only when the commit after a successful delete failed.
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        // Decided after the finally block so that both exceptions are raised with the connection
        // already closed.
        if (count <= 0) {
            if (!keyExists) {
                throw new KeyNotFoundException(Messages.getServerString("KeyValueStore.delete.missing")); //$NON-NLS-1$
            }
            else {
                throw new VersionMismatchException(Messages.getServerString("KeyValueStore.delete.conflict")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Optimistic update. The value and version expectedVersion + 1 are written only if the stored
     * version equals expectedVersion. Example: expected 4 writes version 5 and returns 5 when the
     * row is at 4. If the row is at 6, zero rows change, exists finds the key, and
     * VersionMismatchException is thrown.
     */
    @Override
    public long set(final String key, final byte[] value, final long expectedVersion) throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");
        if (value == null) throw new IllegalArgumentException("Value must not be null");

        // Versions below 1 are rejected as a conflict without a database round trip. The
        // timestamped insert writes version 1, the lowest version this class binds for a new row.
        if (expectedVersion < 1) throw new VersionMismatchException(Messages.getServerString("KeyValueStore.update.conflict")); //$NON-NLS-1$

        this.ensureProvider();
        final String sql = this.provider.generateUpdateSinglePairSql();

        // The logged arguments follow the same order as the bound parameters below: value, new
        // version, name, key, expected version.
        JDBCUtilities.logStart(sql, value, expectedVersion + 1, this.name, key, expectedVersion);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        boolean keyExists = false;
        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            // Parameter order differs from the other statements: the SET values come first, then
            // name, key and expected version for the WHERE clause.
            pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
            pstmt.setLong(index++, expectedVersion + 1);
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);
            pstmt.setLong(index++, expectedVersion);

            count = pstmt.executeUpdate();

            JDBCUtilities.logEnd(start);
            // Zero rows means either the key is absent or its version differs. The existence check
            // below decides which exception is thrown.
            if (count <= 0) {
                keyExists = this.exists(conn, key);
                conn.rollback();
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        if (count <= 0) {
            if (!keyExists) {
                throw new KeyNotFoundException(Messages.getServerString("KeyValueStore.update.missing")); //$NON-NLS-1$
            }
            else {
                throw new VersionMismatchException(Messages.getServerString("KeyValueStore.update.conflict")); //$NON-NLS-1$
            }
        }

        // The new version is derived from the argument rather than read back from the row.
        return expectedVersion + 1;
    }

    /**
     * All-or-nothing batch of optimistic updates in one transaction. If any entry updates no row,
     * the whole batch is rolled back. Example: entries a and b, where a matches its version and b
     * is stale: the counts are [1, 0], every requested key is found among the stored keys, the
     * update of a is undone as well, and VersionMismatchException is thrown.
     */
    @Override
    public void setAll(final Map<String, byte[]> entries, final Map<String, Long> expectedVersions) throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException {
        if (entries == null) throw new IllegalArgumentException("entries must not be null");
        if (expectedVersions == null) throw new IllegalArgumentException("expectedVersions must not be null");
        // Equal key sets guarantee that every key of entries has an expected version to look up in
        // the loop below.
        if (!entries.keySet().equals(expectedVersions.keySet())) throw new IllegalArgumentException("entries and expectedVersions key sets must be equal");

        // All null checks run before any connection is opened, so invalid input never reaches the
        // database.
        for (final String key : entries.keySet()) {
            if (entries.get(key) == null) throw new IllegalArgumentException("Each key must have a value");
            if (expectedVersions.get(key) == null) throw new IllegalArgumentException("Each key must have an expected version");
        }

        this.ensureProvider();
        // Collects every statement prepared here, including the key query created after a failure,
        // so that the finally block closes them all.
        final List<PreparedStatement> stmts = new ArrayList<PreparedStatement>(2);
        String sql = this.provider.generateUpdateSinglePairSql();
        Connection conn = null;
        PreparedStatement pstmt = null;
        int counts[] = null;

        boolean failed = false;
        boolean allKeysExist = true;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);

            pstmt = conn.prepareStatement(sql);
            stmts.add(pstmt);

            // Entries are queued in the iteration order of entries.keySet(). The returned counts
            // follow that same order.
            for (final String key : entries.keySet()) {
                final byte[] value = entries.get(key);
                final Long expectedVersion = expectedVersions.get(key);

                int index = 1;
                pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
                // expectedVersion is a Long and is unboxed here; the earlier null check is what
                // keeps this from throwing.
                pstmt.setLong(index++, expectedVersion + 1);
                pstmt.setString(index++, this.name);
                pstmt.setString(index++, key);
                pstmt.setLong(index++, expectedVersion);
                pstmt.addBatch();
            }

            // Logs the statement's own string form, which depends on the driver, instead of the
            // SQL text and its arguments.
            JDBCUtilities.logStart(pstmt.toString());
            counts = pstmt.executeBatch();

            // The first non-positive count triggers one query of all stored keys. The break then
            // stops the loop, so that query runs at most once.
            for (final int count : counts) {
                if (count <= 0) {
                    sql = this.provider.generateSelectAllKeysSql();
                    pstmt = conn.prepareStatement(sql);
                    stmts.add(pstmt);

                    int index = 1;
                    pstmt.setString(index++, this.name);

                    final Set<String> list = new HashSet<String>();
                    // This result set is not listed for closing on its own; it is released when
                    // its statement in stmts is closed.
                    final ResultSet rs = pstmt.executeQuery();
                    while (rs.next()) {
                        list.add(rs.getString("akey"));
                    }

                    // Any requested key missing from the store makes the outcome
                    // KeyNotFoundException, even if other entries failed only on their version.
                    for (final String key : entries.keySet()) {
                        if (!list.contains(key)) {
                            allKeysExist = false;
                            break;
                        }
                    }

                    failed = true;
                    break;
                }
            }
            // Rolling back on failure undoes the entries in the batch that did update, keeping the
            // all-or-nothing rule.
            if (failed) {
                conn.rollback();
            }
            else {
                conn.commit();
            }

            JDBCUtilities.logEnd(start);
        }
        catch (final SQLException e) {
            // counts is non-null only once the batch has executed, so a failure while preparing or
            // binding skips the rollback.
            if (conn != null && counts != null) {
                try {
                    conn.rollback();
                }
                catch (final SQLException ex0) {
                    logger.error("", e);
                    logger.error("", ex0);
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, stmts);
        }

        if (failed) {
            if (!allKeysExist) {
                throw new KeyNotFoundException(Messages.getServerString("KeyValueStore.update.missing"));
            }
            else {
                throw new VersionMismatchException(Messages.getServerString("KeyValueStore.update.conflict"));
            }
        }
    }

    /**
     * Returns one page of pairs whose keys match the pattern, starting offset rows in. Both the
     * SQL and setMaxRows(limit) cap the result at limit rows.
     */
    @Override
    public List<KeyValuePair> find(final String keyLike, final int offset, final int limit) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (offset < 0) throw new IllegalArgumentException("Offset must be greater then or equal to 0");
        if (limit <= 0) throw new IllegalArgumentException("Limit must be greater then 0");

        this.ensureProvider();
        final String sql = this.provider.generateSelectOffsetSql();

        JDBCUtilities.logStart(sql, this.name, keyLike, offset, limit);

        // ROW_NUMBER based SQL takes an upper row bound instead of a row count
        final boolean rowNumSql = sql.contains("ROW_NUMBER");

        final List<KeyValuePair> list = new ArrayList<KeyValuePair>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            // Resets both settings to their JDBC defaults first. A fetch size of 100 is set only
            // for limits above 100, and smaller pages use the driver's default.
            pstmt.setMaxRows(0);
            pstmt.setFetchSize(0);

            if (limit > 100) {
                pstmt.setFetchSize(100);
            }

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            pstmt.setInt(index++, offset);
            // The last parameter is the row count, or the upper row position when ROW_NUMBER SQL
            // is used.
            pstmt.setInt(index++, limit + (rowNumSql ? offset : 0));
            // Applied after binding. It caps the rows the driver returns even if the SQL yields
            // more.
            pstmt.setMaxRows(limit);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                final KeyValuePair row = getPairFromCurrentRow(rs);
                list.add(row);
            }

            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * A null since selects every matching pair; otherwise only pairs newer than since are
     * selected, using a query that takes one more parameter. A null limit means no row cap, since
     * max rows 0 means unlimited in JDBC.
     */
    @Override
    public List<KeyValuePair> find(final String keyLike, final Timestamp since, final Integer limit) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (limit != null && limit <= 0) throw new IllegalArgumentException("Limit must be greater then 0");

        this.ensureProvider();
        String sql = null;

        if (since == null) {
            sql = this.provider.generateSelectAllPairsSql();
            JDBCUtilities.logStart(sql, this.name, keyLike);
        }
        else {
            sql = this.provider.generateSelectAllPairsNewerThenSql();
            JDBCUtilities.logStart(sql, this.name, keyLike, since);
        }

        final List<KeyValuePair> list = new ArrayList<KeyValuePair>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setMaxRows(0);
            pstmt.setFetchSize(0);

            // Without a limit the fetch size stays at the driver default set just above.
            if (limit != null) {
                if (limit > 100) {
                    pstmt.setFetchSize(100);
                }
            }

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            // The timestamp parameter exists only in the newer-than SQL, so it is bound only when
            // that SQL was chosen.
            if (since != null) {
                pstmt.setTimestamp(index++, since);
            }
            pstmt.setMaxRows(limit != null ? limit : 0);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                final KeyValuePair row = getPairFromCurrentRow(rs);
                list.add(row);
            }

            conn.commit();

            // The debug line reports the fetch size and max rows read back from the statement
            // after the query ran.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("find: limit: %d ; setFetchSize: %d ; getFetchSize: %d ; getMaxRows: %d ;", limit, 100, pstmt.getFetchSize(), pstmt.getMaxRows())); //$NON-NLS-1$
            }

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * Counts the pairs whose keys match the pattern, reading the akeycount column. It stays 0 if
     * the query returns no row.
     */
    @Override
    public long count(final String keyLike) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateCountAllPairsSql();

        JDBCUtilities.logStart(sql, this.name, keyLike);

        long count = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                count = rs.getLong("akeycount");
            }

            conn.commit();
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }

        return count;
    }

    /**
     * Returns only the matching keys, in the order the SQL delivers them, without loading values.
     */
    @Override
    public List<String> findKeys(final String keyLike) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateFindKeysSql();

        JDBCUtilities.logStart(sql, this.name, keyLike);

        final List<String> list = new ArrayList<String>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("akey"));
            }

            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * Returns pairs whose keys match the pattern and whose timestamps fall within the bounds set
     * by since and olderThan. The exact comparison rules live in the provider's SQL. All three
     * arguments are required.
     */
    @Override
    public List<KeyValuePair> findBetween(final String keyLike, final Timestamp since, final Timestamp olderThan) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (since == null) throw new IllegalArgumentException("since must not be null");
        if (olderThan == null) throw new IllegalArgumentException("olderThan must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateSelectAllPairsBetweenThenSql();

        JDBCUtilities.logStart(sql, this.name, keyLike, olderThan);

        final List<KeyValuePair> list = new ArrayList<KeyValuePair>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setMaxRows(0);
            pstmt.setFetchSize(0);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            // Bound in the order since, then olderThan, which matches the two timestamp
            // placeholders of the provider's SQL.
            pstmt.setTimestamp(index++, since);
            pstmt.setTimestamp(index++, olderThan);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                final KeyValuePair row = getPairFromCurrentRow(rs);
                list.add(row);
            }

            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * Returns every pair matching the pattern that is older than the given timestamp. No row cap
     * is set, since max rows 0 means unlimited.
     */
    @Override
    public List<KeyValuePair> find(final String keyLike, final Timestamp olderThan) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (olderThan == null) throw new IllegalArgumentException("olderThan must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateSelectAllPairsOlderThenSql();

        JDBCUtilities.logStart(sql, this.name, keyLike, olderThan);

        final List<KeyValuePair> list = new ArrayList<KeyValuePair>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setMaxRows(0);
            pstmt.setFetchSize(0);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            pstmt.setTimestamp(index++, olderThan);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                final KeyValuePair row = getPairFromCurrentRow(rs);
                list.add(row);
            }

            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    /**
     * Deletes the pairs matching the pattern that are older than olderThan, in one transaction. A
     * null olderThan deletes every matching pair.
     */
    @Override
    public void deleteAll(final String keyLike, final Timestamp olderThan) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");

        // Must run before the delegation below, because the private deleteAll uses the provider
        // without making sure it exists.
        this.ensureProvider();
        if (olderThan == null) {
            this.deleteAll(keyLike);
            return;
        }

        final String sql = this.provider.generateDeleteAllPairsOlderThenSql();

        JDBCUtilities.logStart(sql, this.name, keyLike, olderThan);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            // Copying through getTime keeps millisecond precision and drops any sub-millisecond
            // nanos carried by the argument.
            pstmt.setTimestamp(index++, new Timestamp(olderThan.getTime()));

            count = pstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Keeps up to keepMax matching rows and deletes older ones. It skips keepMax - 1 rows in the
     * provider query's order, reads the change timestamp of the next row, and deletes rows older
     * than that cutoff. Example: with keepMax 5, four rows are skipped and the fifth row's
     * timestamp becomes the cutoff. With fewer than five matching rows no row comes back, and
     * nothing is deleted.
     */
    @Override
    public void deleteAll(final String keyLike, final int keepMax) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (keepMax < 0) throw new IllegalArgumentException("keepMax must not be >= 0");

        this.ensureProvider();
        // Keeping zero rows is treated as deleting every matching pair.
        if (keepMax == 0) {
            this.deleteAll(keyLike);
            return;
        }


        String sql = this.provider.generateSelectTimestampForLimitSql();

        // Count the bound parameters in the SQL
        final int parameterCount = StringUtils.countMatches(sql, "?");

        JDBCUtilities.logStart(sql, this.name, keyLike, keepMax - 1);

        Connection conn = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;
        int count = 0;

        long start = System.currentTimeMillis();

        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);

            final int rowsToSkip = keepMax - 1;
            pstmt.setInt(index++, rowsToSkip);

            // After three bindings index is 4. A four-placeholder SQL therefore gets rowsToSkip a
            // second time, while a three-placeholder SQL is left as is.
            if (parameterCount == index) {
                // Some SQL variants bind rowsToSkip twice
                pstmt.setInt(index++, rowsToSkip);
            }
            // Only the single row at the cutoff position is needed.
            pstmt.setMaxRows(1);

            rs = pstmt.executeQuery();
            JDBCUtilities.logEnd(start);
            if (rs.next()) {
                final Timestamp cutoff = rs.getTimestamp("changetimestamp");

                // Restarts the timer so that the delete is timed separately from the cutoff query.
                start = System.currentTimeMillis();

                sql = this.provider.generateDeleteAllPairsOlderThenSql();
                JDBCUtilities.logStart(sql, this.name, keyLike, cutoff);

                pstmt2 = conn.prepareStatement(sql);

                index = 1;
                pstmt2.setString(index++, this.name);
                pstmt2.setString(index++, keyLike);
                pstmt2.setTimestamp(index++, new Timestamp(cutoff.getTime()));

                count = pstmt2.executeUpdate();
                JDBCUtilities.logEnd(start);
            }

            // Commits whether or not a cutoff row was found, so the read-only case also ends its
            // transaction.
            conn.commit();
        }
        catch (SQLException e) {
            // count is positive only if the delete ran and the commit then failed.
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt, pstmt2));
        }
    }

    /**
     * Maps the columns akey, aversion, avalue and changetimestamp into a pair. Every query whose
     * rows pass through here must select these four columns.
     */
    private static KeyValuePair getPairFromCurrentRow(final ResultSet rs) throws SQLException {
        final byte[] b = rs.getBytes("avalue");
        return new KeyValuePair(rs.getString("akey"), rs.getLong("aversion"), b, rs.getTimestamp("changetimestamp"));
    }

    /**
     * Runs on the caller's connection and neither commits nor closes it; the caller owns the
     * transaction. It passes null for the connection so that only its own result set and statement
     * are closed. The SQLException is left unwrapped for the caller's handler.
     */
    private boolean exists(final Connection conn, final String key) throws SQLException {
        final String sql = this.provider.generateSelectSingleKeySql();

        JDBCUtilities.logStart(sql, this.name, key);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean exists = false;

        long start = System.currentTimeMillis();
        try {
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);

            rs = pstmt.executeQuery();
            // True when at least one row exists for this name and key.
            exists = rs.next();
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(null, Arrays.asList(rs), Arrays.asList(pstmt));
        }

        return exists;
    }

    /**
     * Deletes every pair matching the pattern in one transaction. Both callers call ensureProvider
     * before delegating here; this method does not.
     */
    private void deleteAll(final String keyLike) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");

        final String sql = this.provider.generateDeleteAllPairsSql();

        JDBCUtilities.logStart(sql, this.name, keyLike);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);

            count = pstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Builds the provider from the table name and data source on first use and reuses it
     * afterwards. Factory failures surface as KeyValueStoreException from whichever operation ran
     * first.
     */
    private void ensureProvider() throws KeyValueStoreException {
        if (this.provider == null) {
            this.provider = SqlProviderFactory.createProvider(this.tableName, this.dataSource);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Inserts a pair with an explicit change timestamp and version 1, through the import SQL. It
     * is also the per-row fallback of the batch add and the insert fallback of the timestamped
     * forceSet. Duplicates surface as KeyAlreadyExistsException.
     */
    @Override
    public long add(final String key, final byte[] value, final Timestamp timestamp) throws KeyValueStoreException, KeyAlreadyExistsException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");
        if (value == null) throw new IllegalArgumentException("Value must not be null");
        if (timestamp == null) throw new IllegalArgumentException("timestamp must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateImportSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, key, value);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);
            pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
            pstmt.setTimestamp(index++, timestamp);
            // The fixed version 1 matches the lowest expected version that set accepts.
            pstmt.setLong(index++, 1);

            count = pstmt.executeUpdate();

            conn.commit();
        }
        catch (SQLIntegrityConstraintViolationException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            throw new KeyAlreadyExistsException(MessageFormat.format(Messages.getServerString("KeyValueStore.insert.conflict"), key), e); //$NON-NLS-1$
        }
        catch (SQLException e) {
            // Classified up front so that the result is fixed before any rollback attempt touches
            // the connection.
            boolean isConstraintViolation = SqlConstants.isConstraintViolation(e);

            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            if (isConstraintViolation) {
                throw new KeyAlreadyExistsException(MessageFormat.format(Messages.getServerString("KeyValueStore.insert.conflict"), key), e); //$NON-NLS-1$
            }
            else {
                throw new KeyValueStoreException(e);
            }
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        return 1;
    }

    /**
     * Tries a plain insert, and on a duplicate key overwrites the value with forceSet. The two
     * steps run as separate transactions. If the row disappears in between, forceSet inserts it
     * again itself.
     */
    @Override
    public void forceAdd(final String key, final byte[] value) throws KeyValueStoreException {
        try {
            this.add(key, value);
        }
        catch (final KeyAlreadyExistsException e) {
            this.forceSet(key, value);
        }
    }

    /**
     * Overwrites the value whatever the stored version is. If no row was updated and the key does
     * not exist, the value is inserted with add. If no row was updated but the key does exist, the
     * method returns without error.
     */
    @Override
    public void forceSet(final String key, final byte[] value) throws KeyValueStoreException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");

        if (value == null) throw new IllegalArgumentException("Value must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateForceUpdateSinglePairSql();

        // The logged arguments follow the binding order: value first, then name and key.
        JDBCUtilities.logStart(sql, value, this.name, key);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        boolean keyExists = false;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);

            count = pstmt.executeUpdate();

            JDBCUtilities.logEnd(start);
            // A zero count leads to the existence check. The rollback only ends the transaction,
            // because nothing was changed.
            if (count <= 0) {
                keyExists = this.exists(conn, key);
                conn.rollback();
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        // A zero count with keyExists true falls through here, so the call ends quietly.
        if (count <= 0) {
            if (!keyExists) {
                // key does not exist yet; insert it
                try {
                    // The key was absent a moment ago. If another writer inserts it before this
                    // add, the duplicate is reported as a KeyValueStoreException carrying the
                    // force-update message.
                    this.add(key, value);
                }
                catch (final KeyAlreadyExistsException e) {
                    throw new KeyValueStoreException(Messages.getServerString("KeyValueStore.update.force")); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Same flow as the two-argument forceSet, except that the update also writes the given
     * timestamp. The insert fallback keeps that timestamp and starts the row at version 1.
     */
    @Override
    public void forceSet(final String key, final byte[] value, final Timestamp timestamp) throws KeyValueStoreException {
        if (key == null) throw new IllegalArgumentException("Key must not be null");
        if (value == null) throw new IllegalArgumentException("Value must not be null");
        if (timestamp == null) throw new IllegalArgumentException("Timestamp must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateForceUpdateWithTimestampSinglePairSql();

        JDBCUtilities.logStart(sql, value, this.name, key);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;
        boolean keyExists = false;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
            // The timestamp is the second SET value, bound before name and key.
            pstmt.setTimestamp(index++, timestamp);
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);

            count = pstmt.executeUpdate();

            JDBCUtilities.logEnd(start);
            if (count <= 0) {
                keyExists = this.exists(conn, key);
                conn.rollback();
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        if (count <= 0) {
            if (!keyExists) {
                // key does not exist yet; insert it
                try {
                    this.add(key, value, timestamp);
                }
                catch (final KeyAlreadyExistsException e) {
                    throw new KeyValueStoreException(Messages.getServerString("KeyValueStore.update.force")); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Overwrites or inserts every entry within one transaction and commits only after the last
     * entry. For each entry, the force update runs first; if it changed nothing and the key is
     * absent, a plain insert follows on the same connection. Any SQLException rolls back all the
     * entries.
     */
    @Override
    public void forceSetAll(final Map<String, byte[]> entries) throws KeyValueStoreException {
        if (entries == null) throw new IllegalArgumentException("entries must not be null");

        this.ensureProvider();
        final String sqlForceUpdate = this.provider.generateForceUpdateSinglePairSql();
        final String sqlInsertSingle = this.provider.generateInsertSinglePairSql();

        Connection conn = null;
        final List<PreparedStatement> stmts = new ArrayList<PreparedStatement>(2);

        // Reused as the start time for each statement's timing, and reset before every execution.
        long start = 0;

        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            final PreparedStatement forceUpdateStmt = conn.prepareStatement(sqlForceUpdate);
            final PreparedStatement insertSingleStmt = conn.prepareStatement(sqlInsertSingle);
            stmts.add(forceUpdateStmt);
            stmts.add(insertSingleStmt);

            for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
                final String key = entry.getKey();
                // A null key or value throws IllegalArgumentException from inside the try. The
                // SQLException handler does not catch it, so no explicit rollback runs, but the
                // finally block still closes the connection.
                if (key == null) throw new IllegalArgumentException("Key must not be null");

                final byte[] value = entry.getValue();
                if (value == null) throw new IllegalArgumentException("Value must not be null");

                // Update the existing row first
                int index = 1;
                // Both statements are reused for every entry, so the parameters of the previous
                // entry are cleared before binding.
                forceUpdateStmt.clearParameters();
                forceUpdateStmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);
                forceUpdateStmt.setString(index++, this.name);
                forceUpdateStmt.setString(index++, key);

                int count = 0;
                try {
                    start = System.currentTimeMillis();
                    JDBCUtilities.logStart(sqlForceUpdate, this.name, key, value);

                    count = forceUpdateStmt.executeUpdate();
                }
                finally {
                    JDBCUtilities.logEnd(start);
                }

                // Thanks to short-circuit evaluation, the existence query runs only when the
                // update touched no row.
                if (count <= 0 && !this.exists(conn, key)) {
                    // No row for this key yet; insert it in the same transaction
                    index = 1;
                    insertSingleStmt.clearParameters();
                    insertSingleStmt.setString(index++, this.name);
                    insertSingleStmt.setString(index++, key);
                    insertSingleStmt.setBinaryStream(index++, new ByteArrayInputStream(value), value.length);

                    try {
                        start = System.currentTimeMillis();
                        JDBCUtilities.logStart(sqlInsertSingle, this.name, key, value);

                        insertSingleStmt.executeUpdate();
                    }
                    finally {
                        JDBCUtilities.logEnd(start);
                    }
                }
            }

            // One commit for all entries, so readers see either every change or none of them.
            conn.commit();
        }
        catch (final SQLException e) {
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (final SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.close(conn, null, stmts);
        }
    }

    /**
     * Queues one delete per key into a single batch and commits it. The count returned is the
     * number of keys queued, not the number of rows removed. Example: three keys where one is
     * absent still return 3. On failure the whole batch is rolled back and wrapped.
     */
    @Override
    public int forceDeleteBatch(final List<String> keys) throws KeyValueStoreException {
        if (keys == null) throw new IllegalArgumentException("Argument keys must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateForceDeleteSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, keys);

        long start = System.currentTimeMillis();
        JDBCUtilities.logEnd(start);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            for (final String key : keys) {

                int index = 1;
                pstmt.setString(index++, this.name);
                pstmt.setString(index++, key);
                pstmt.addBatch();
                count += 1;
            }

            pstmt.executeBatch();

            conn.commit();

            return count;
        }
        catch (SQLException e) {
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }
            // For batch failures, logs the chained exception and then each key whose position the
            // driver marked as failed. Keys were queued in list order, so index i maps to
            // keys.get(i).
            if (e instanceof BatchUpdateException) {
                final SQLException e2 = e.getNextException();
                logger.error("", e2); //$NON-NLS-1$

                final int[] counts = ((BatchUpdateException) e).getUpdateCounts();
                for (int i = 0; i < counts.length; i++) {
                    if ((counts[i] == Statement.EXECUTE_FAILED) && (i < keys.size())) {
                        logger.error(MessageFormat.format(Messages.getServerString("KeyValueStore.delete.error"), keys.get(i))); //$NON-NLS-1$
                    }
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }
    }

    /**
     * Deletes the row for the key whatever its version and returns the number of rows removed. An
     * absent key returns 0 instead of throwing.
     */
    @Override
    public int forceDelete(final String key) throws KeyValueStoreException {
        if (key == null) throw new IllegalArgumentException("Argument key must not be null");

        this.ensureProvider();
        final String sql = this.provider.generateForceDeleteSinglePairSql();

        JDBCUtilities.logStart(sql, this.name, key);

        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, key);

            count = pstmt.executeUpdate();

            JDBCUtilities.logEnd(start);
            // A zero count is rolled back, which only ends the transaction because nothing
            // changed.
            if (count <= 0) {
                conn.rollback();
            }
            else {
                conn.commit();
            }
        }
        catch (SQLException e) {
            if (conn != null && count > 0) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex0) {
                    logger.error("", e); //$NON-NLS-1$
                    logger.error("", ex0); //$NON-NLS-1$
                }
            }

            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
        }

        return count;
    }

    /**
     * Returns every key of this store mapped to its stored version. The HashMap keeps no order,
     * and a key returned twice would keep its last version.
     */
    @Override
    public Map<String, Long> getAllKeys() throws KeyValueStoreException {
        this.ensureProvider();
        final String sql = this.provider.generateSelectAllKeysSql();

        final Map<String, Long> list = new HashMap<String, Long>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setFetchSize(100);

            int index = 1;
            pstmt.setString(index++, this.name);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.put(rs.getString("akey"), rs.getLong("aversion"));
            }
            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }

    @Override
    public S getStoreId() {
        return this.storeId;
    }

    /**
     * Returns up to limit keys matching the pattern and older than olderThen, each mapped to its
     * change timestamp. The LinkedHashMap keeps the order in which the SQL returns the rows.
     */
    @Override
    public Map<String, Timestamp> getKeys(final String keyLike, final Timestamp olderThen, final int limit) throws KeyValueStoreException {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null");
        if (olderThen == null) throw new IllegalArgumentException("olderThen must not be null");
        if (limit <= 0) throw new IllegalArgumentException("Limit must be greater then 0");

        this.ensureProvider();
        final String sql = this.provider.generateSelectKeyOffsetSql();

        JDBCUtilities.logStart(sql, this.name, keyLike, olderThen, limit);

        // limit only sizes the map's initial capacity. The row cap itself comes from setMaxRows
        // below.
        final Map<String, Timestamp> list = new LinkedHashMap<String, Timestamp>(limit);

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        long start = System.currentTimeMillis();
        try {
            conn = JDBCUtilities.getConnection(this.dataSource);
            pstmt = conn.prepareStatement(sql);
            pstmt.setFetchSize(0);

            if (limit > 100) {
                pstmt.setFetchSize(100);
            }

            int index = 1;
            pstmt.setString(index++, this.name);
            pstmt.setString(index++, keyLike);
            pstmt.setTimestamp(index++, olderThen);
            // Caps the rows the driver returns at limit, whatever the SQL would produce.
            pstmt.setMaxRows(limit);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.put(rs.getString("akey"), rs.getTimestamp("changetimestamp"));
            }

            conn.commit();

            return list;
        }
        catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        finally {
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
        }
    }
}
