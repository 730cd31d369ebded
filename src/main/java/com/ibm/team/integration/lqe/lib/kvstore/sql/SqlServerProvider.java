/*
 * Adapts the standard key-value table SQL to SQL Server. It replaces the value and timestamp
 * column types used by the inherited CREATE TABLE template. It also rewrites the two paging
 * queries into the OFFSET ... ROWS FETCH form.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

class SqlServerProvider extends StandardSqlProvider {

    SqlServerProvider(String db, String schema, String table) {
        super(db, schema, table);
    }

    @Override
    protected String getValueColumnType() {
        return "VARBINARY(MAX)";
    }

    @Override
    protected String getTimestampColumnType() {
        return "DATETIME DEFAULT CURRENT_TIMESTAMP";
    }

    @Override
    public String generateSelectTimestampForLimitSql() {
        // Matches the parent query, except that it fetches "NEXT 1 ROWS" rather than "NEXT ROW".
        // The parameters are still name, key pattern and offset.
        final String fmt = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT 1 ROWS ONLY";
        return String.format(fmt, "changetimestamp", getTableSelector(), "aname", "akey", "changetimestamp");
    }

    @Override
    public String generateSelectAllSeekSql(String columns, int limit, String... keys) {
        if (keys.length == 1) {
            // Adds "OFFSET 0 ROWS" before FETCH FIRST, because T-SQL accepts FETCH only after an
            // OFFSET clause. The keyset logic is unchanged from the parent.
            final String fmt = "SELECT %s FROM %s WHERE %s < ? ORDER BY %s DESC OFFSET 0 ROWS FETCH FIRST %d ROWS ONLY";
            return String.format(fmt, columns, getTableSelector(),
                    keys[0], keys[0], limit);
        }

        final String fmt = "SELECT %s FROM %s WHERE %s <= ? AND NOT (%s = ? AND %s >= ?) ORDER BY %s DESC, %s DESC OFFSET 0 ROWS FETCH FIRST %d ROWS ONLY";
        return String.format(fmt, columns, getTableSelector(),
                keys[0], keys[0], keys[1], keys[0], keys[1], limit);
    }

}
