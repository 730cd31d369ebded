/*
 * Builds the SQL text for a key-value table whose rows are identified by (aname, akey) and carry a
 * value, a change timestamp and a version counter. Each generate method fills a fixed template
 * with the column names and the table name from getTableSelector, leaving ? placeholders for the
 * caller to bind in order. Column types and the current-timestamp expression come from protected
 * hooks, so subclasses change dialect details and reuse the templates. An instance holds only
 * three final strings set in the constructor, so the same call always returns the same text.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

class StandardSqlProvider implements ISqlProvider {


    /**
     * Upper-cased in the constructor and returned by getTableSelector, getTableName and
     * getTableConstraint, so every statement uses the upper-cased form.
     */
    private final String table;
    /**
     * db and schema are not checked for null and are only handed back by getDbName and
     * getSchemaName.
     */
    private final String db;
    private final String schema;

    StandardSqlProvider(final String db, final String schema, final String table) {
        if(table == null || table.length() == 0)
            throw new IllegalArgumentException("Argument table must not be null or empty string");

        // toUpperCase uses the default locale; for example "pairs" becomes "PAIRS", and the
        // primary key is then named sys_pk_PAIRS.
        this.table = table.toUpperCase();
        this.db = db;
        this.schema = schema;
    }

    /**
     * The type hooks are read only by generateCreateStorageTableSql, which puts each one after its
     * column name.
     */
    protected String getNameColumnType() {
        return "VARCHAR(256) NOT NULL";
    }

    protected String getKeyColumnType() {
        return "VARCHAR(1048) NOT NULL";
    }

    protected String getValueColumnType() {
        return "BLOB";
    }

    protected String getTimestampColumnType() {
        return "TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
    }

    protected String getVersionColumnType() {
        return "BIGINT DEFAULT 1";
    }

    /**
     * Appended after the closing parenthesis of CREATE TABLE; because it is empty here, the
     * statement ends with a trailing space.
     */
    protected String getCreateOptions() {
        return "";
    }

    @Override
    public String generateCreateStorageTableSql() {
        // For table PAIRS this gives "CREATE TABLE PAIRS (aname VARCHAR(256) NOT NULL, akey
        // VARCHAR(1048) NOT NULL, avalue BLOB, ..., CONSTRAINT sys_pk_PAIRS PRIMARY KEY (aname,
        // akey))". The composite key allows only one row per name and key.
        final String fmt = "CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s, %s %s, CONSTRAINT sys_pk_%s PRIMARY KEY (%s, %s)) %s";
        return String.format(fmt, getTableSelector(), "aname", getNameColumnType(),
                "akey", getKeyColumnType(), "avalue", getValueColumnType(),
                "changetimestamp", getTimestampColumnType(), "aversion", getVersionColumnType(), getTableConstraint(),
                "aname", "akey", getCreateOptions());
    }

    @Override
    public String generateRenameStorageTableSql(ISqlProvider oldTableProvider) {
        // Copies rows rather than renaming the table. SELECT * fills the target columns by
        // position, so both tables need the same column order.
        final String fmt = "INSERT INTO %s SELECT * FROM %s";
        return String.format(fmt, getTableSelector(), oldTableProvider.getTableSelector());

    }

    @Override
    public String generateMovePairsSql(ISqlProvider oldTableProvider) {
        // Binds a name and a LIKE pattern and copies only the matching rows from the old table
        // into this one.
        final String fmt = "INSERT INTO %s SELECT * FROM %s WHERE %s=? AND %s LIKE ?";
        return String.format(fmt, getTableSelector(), oldTableProvider.getTableSelector(), "aname", "akey");

    }

    @Override
    public String generateDropStorageTableSql() {
        final String fmt = "DROP TABLE %s";
        return String.format(fmt, getTableSelector());
    }

    @Override
    public String generateSelectSinglePairSql() {
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s=?";
        return String.format(fmt, "changetimestamp", "akey", "avalue", "aversion",
                getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateSelectSingleKeySql() {
        final String fmt = "SELECT %s FROM %s WHERE %s=? AND %s=?";
        return String.format(fmt, "akey",
                getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateInsertSinglePairSql() {
        // Binds aname, akey and avalue. changetimestamp takes the dialect's current-timestamp
        // expression, and aversion falls back to the column default, which is 1 with the standard
        // type.
        final String fmt = "INSERT INTO %s (%s, %s, %s, %s) VALUES(?, ?, ?, %s)";
        return String.format(fmt, getTableSelector(),
                "aname", "akey", "avalue", "changetimestamp", getCurrentTimestampValue());
    }

    @Override
    public String generateDeleteSinglePairSql() {
        // Binds name, key and expected version. If the row changed since it was read, its version
        // differs, nothing is deleted and the affected-row count is 0.
        final String fmt = "DELETE FROM %s WHERE %s=? AND %s=? AND %s=?";
        return String.format(fmt, getTableSelector(), "aname", "akey", "aversion");
    }

    @Override
    public String generateUpdateSinglePairSql() {
        // Binds the new value, the new version, then name, key and expected version. The caller
        // computes the next version, and the update affects no row if the stored version no longer
        // matches.
        final String fmt = "UPDATE %s SET %s=?, %s=%s, %s=? WHERE %s=? AND %s=? AND %s=?";
        return String.format(fmt, getTableSelector(),
                "avalue", "changetimestamp", getCurrentTimestampValue(), "aversion",
                "aname", "akey", "aversion");
    }

    @Override
    public String generateSelectAllPairsSql() {
        // The key parameter is a LIKE pattern, so a prefix scan binds something like "a/%". Every
        // *AllPairs statement binds the name first and the pattern second.
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC";
        return String.format(fmt, "changetimestamp", "akey", "avalue", "aversion",
                getTableSelector(), "aname", "akey", "changetimestamp");
    }

    @Override
    public String generateCountAllPairsSql() {
        final String fmt = "SELECT COUNT(%s) AS %s FROM %s WHERE %s=? AND %s LIKE ?";
        return String.format(fmt, "akey", "akeycount", getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateFindKeysSql() {
        final String fmt = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ?";
        return String.format(fmt, "akey", getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateNoVersionSelectAllPairsSql() {
        final String fmt = "SELECT %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC";
        return String.format(fmt, "changetimestamp", "akey", "avalue", getTableSelector(),
                "aname", "akey", "changetimestamp");
    }

    @Override
    public String generateSelectAllPairsNewerThenSql() {
        // Newer uses >= and older uses <, so for the same bound the two queries split the rows
        // with no overlap and no gap.
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s >= ? ORDER BY %s DESC";
        return String.format(fmt,
                "changetimestamp", "akey", "avalue", "aversion", getTableSelector(),
                "aname", "akey", "changetimestamp",
                "changetimestamp");

    }

    @Override
    public String generateSelectAllPairsOlderThenSql() {
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s < ? ORDER BY %s DESC";
        return String.format(fmt,
                "changetimestamp", "akey", "avalue", "aversion", getTableSelector(),
                "aname", "akey", "changetimestamp",
                "changetimestamp");
    }

    @Override
    public String generateSelectAllPairsBetweenThenSql() {
        // include the end of the range
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s >= ? AND %s <= ? ORDER BY %s ASC";
        // Sorts oldest first, unlike the other timestamp filters, which sort newest first.
        return String.format(fmt, "changetimestamp", "akey", "avalue", "aversion", getTableSelector(),
                "aname", "akey", "changetimestamp", "changetimestamp",
                "changetimestamp");
    }

    @Override
    public String generateDeleteAllPairsSql() {
        final String fmt = "DELETE FROM %s WHERE %s=? AND %s LIKE ?";
        return String.format(fmt, getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateSelectTimestampForLimitSql() {
        // Binds name, pattern and offset, and returns one timestamp at that position in
        // newest-first order. Offset 0 gives the newest; offset 99 gives the 100th newest.
        final String fmt = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT ROW ONLY";
        return String.format(fmt, "changetimestamp", getTableSelector(), "aname", "akey", "changetimestamp");
    }

    @Override
    public String generateSelectOffsetSql() {
        // Binds name, pattern, offset and then the page size.
        final String fmt = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        return String.format(fmt, "changetimestamp", "akey", "avalue", "aversion",
                getTableSelector(), "aname", "akey", "changetimestamp");
    }

    @Override
    public String generateSelectKeyOffsetSql() {
        // Binds name, pattern and a timestamp bound, and lists only keys and timestamps, without
        // values.
        final String fmt = "SELECT %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s < ? ORDER BY %s DESC";
        return String.format(fmt, "akey", "changetimestamp", getTableSelector(),
                "aname", "akey", "changetimestamp", "changetimestamp");
    }

    @Override
    public String generateDeleteAllPairsOlderThenSql() {
        final String fmt = "DELETE FROM %s WHERE %s=? AND %s LIKE ? AND %s < ?";
        return String.format(fmt, getTableSelector(), "aname", "akey", "changetimestamp");
    }

    @Override
    public String getCurrentTimestampValue() {
        return "CURRENT_TIMESTAMP";
    }


    @Override
    public String generateImportSinglePairSql() {
        // Unlike generateInsertSinglePairSql, the caller binds the timestamp and the version too,
        // so imported rows keep the values they had.
        final String fmt = "INSERT INTO %s (%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)";
        return String.format(fmt, getTableSelector(),
                "aname", "akey", "avalue", "changetimestamp", "aversion");
    }

    @Override
    public String generateForceDeleteSinglePairSql() {
        // Ignores the version, so the pair is removed even if another writer changed it.
        final String fmt = "DELETE FROM %s WHERE %s=? AND %s=?";
        return String.format(fmt, getTableSelector(), "aname", "akey");
    }

    @Override
    public String generateForceUpdateSinglePairSql() {
        // Increments the version in SQL, so no expected version is bound; the parameters are
        // value, name and key.
        final String fmt = "UPDATE %s SET %s=?, %s=%s, %s=%s + 1 WHERE %s=? AND %s=?";
        return String.format(fmt, getTableSelector(),
                "avalue", "changetimestamp", getCurrentTimestampValue(), "aversion", "aversion",
                "aname", "akey");
    }

    @Override
    public String generateForceUpdateWithTimestampSinglePairSql() {
        // Like the forced update, but the caller binds the timestamp: value, timestamp, name, key.
        final String fmt = "UPDATE %s SET %s=?, %s=?, %s=%s + 1 WHERE %s=? AND %s=?";
        return String.format(fmt, getTableSelector(),
                "avalue", "changetimestamp", "aversion", "aversion",
                "aname", "akey");
    }

    @Override
    public String generateSelectAllKeysSql() {
        // Binds only the name and returns every key of that name with its version, newest change
        // first.
        final String fmt = "SELECT %s, %s FROM %s WHERE %s=? ORDER BY %s DESC";
        return String.format(fmt, "akey", "aversion", getTableSelector(),
                "aname", "changetimestamp");
    }

    @Override
    public String generateUpdateNameSql() {
        // Binds the new name and then the old one, moving every pair stored under the old name.
        final String fmt = "UPDATE %s SET %s=? WHERE %s=?";
        return String.format(fmt, getTableSelector(), "aname", "aname");
    }

    @Override
    public String getTableSelector() {
        return table;
    }

    /**
     * Used only in the sys_pk_ constraint name, while getTableSelector names the table in each
     * statement; here both return the upper-cased table.
     */
    protected String getTableConstraint() {
        return table;
    }

    @Override
    public String getTableName() {
        return table;
    }
    @Override
    public String getSchemaName() {
        return schema;
    }
    @Override
    public String getDbName() {
        return db;
    }

    @Override
    public boolean supportsRowValues() {
        return false;
    }

    @Override
    public boolean optimizedForSeek() {
        return false;
    }

    @Override
    public String generateSelectAllSeekSql(String columns, int limit, String... keys) {
        // Keyset paging with one key column: rows strictly below the bound value, newest first.
        // limit is written into the text rather than bound, and an empty keys array throws
        // ArrayIndexOutOfBoundsException.
        if (keys.length == 1) {
            final String fmt = "SELECT %s FROM %s WHERE %s < ? ORDER BY %s DESC FETCH FIRST %d ROWS ONLY";
            return String.format(fmt, columns, getTableSelector(),
                    keys[0], keys[0], limit);
        }

        // With two key columns, returns rows after the bound pair (v0, v1) in (k0, k1) descending
        // order, binding v0, v0, v1. For bound (5, 'b'), rows (5, 'a') and (4, 'z') are kept,
        // while (5, 'b') and (5, 'c') are dropped. Keys after the second are ignored.
        final String fmt = "SELECT %s FROM %s WHERE %s <= ? AND NOT (%s = ? AND %s >= ?) ORDER BY %s DESC, %s DESC FETCH FIRST %d ROWS ONLY";
        return String.format(fmt, columns, getTableSelector(),
                keys[0], keys[0], keys[1], keys[0], keys[1], limit);
    }

    @Override
    public String generateSelectAllOffsetLimitSql(String columns, String orderBy) {
        // columns and orderBy go into the text as given; the parameters are offset and then row
        // count.
        final String fmt = "SELECT %s FROM %s ORDER BY %s OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        return String.format(fmt, columns, getTableSelector(), orderBy);
    }

    @Override
    public String generateInsertFullRowSql(String columns, String values) {
        // values goes in as given, so it carries its own placeholders or literals, one for each
        // entry in columns.
        return String.format("INSERT INTO %s (%s) VALUES (%s) ", getTableSelector(), columns, values);
    }

    @Override
    public String generateDeleteAllRowsSql() {
        // Deletes every row of the table and leaves the table itself in place.
        return String.format("DELETE FROM %s", getTableSelector());
    }
}
