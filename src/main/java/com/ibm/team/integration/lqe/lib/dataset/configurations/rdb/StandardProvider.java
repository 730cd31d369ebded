/*
 * Builds the SQL text for two tables: one row per selections hash holding the selections, an etag
 * and a TRS hash, and a second table that links a selections hash to many selects rows. Every
 * statement is assembled with String.format from the uppercased table names, fixed column names
 * and protected type and option hooks. A subclass can therefore change column types, create
 * options or the table name used in statements without touching the query text. Queries use
 * positional ? parameters, which callers bind in the order the placeholders appear.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public class StandardProvider implements ISqlProvider {

    private final String selectionsTableName;
    private final String selectsTableName;
    private final String db;
    private final String schema;


    public StandardProvider(String selectionsTableName, String selectsTableName, String db, String schema) {
        // Table names are uppercased here, so a null name throws NullPointerException; db and
        // schema are kept as given.
        this.selectionsTableName = selectionsTableName.toUpperCase();
        this.selectsTableName = selectsTableName.toUpperCase();
        this.db = db;
        this.schema = schema;
    }

    public void intialize() {

    }

    protected String getSelectionsColumnType() {
        return "VARCHAR(4000)";
    }
    protected String getSelectionsHashColumnType() {
        return "CHAR(32)";
    }
    protected String getEtagColumnType() {
        return "VARCHAR(4000)";
    }
    protected String getSelectsColumnType() {
        return "VARCHAR(4000)";
    }
    protected String getSelectsHashColumnType() {
        return "CHAR(32)";
    }
    protected String getTrsHashColumnType() {
        return "CHAR(32)";
    }

    /**
     * Empty by default, so both create statements end with a trailing space after the closing
     * parenthesis.
     */
    protected String getCreateOptions() {
        return "";
    }

    public String generateCreateSelectionsTableSql() {
        // With a table named "sel" and the default hooks this yields CREATE TABLE SEL
        // (SELECTIONS_HASH CHAR(32) NOT NULL, SELECTIONS VARCHAR(4000) NOT NULL, ETAG
        // VARCHAR(4000), TRS_HASH CHAR(32), CONSTRAINT sys_pk_SEL PRIMARY KEY (SELECTIONS_HASH)).
        // The hash alone is the key, so there is one selections row per hash.
        return String.format("CREATE TABLE %s (%s %s NOT NULL, %s %s NOT NULL, %s %s, %s %s, CONSTRAINT sys_pk_%s PRIMARY KEY (%s)) %s",
            getSelectionsTableSelector(),
            "SELECTIONS_HASH", getSelectionsHashColumnType(),
            "SELECTIONS", getSelectionsColumnType(),
            "ETAG", getEtagColumnType(),
            "TRS_HASH", getTrsHashColumnType(),
            getSelectionsTableConstraint(),
            "SELECTIONS_HASH",
            getCreateOptions());
    }


    public String generateCreateSelectsTableSql() {
        // The composite key on both hashes allows many selects per selections hash but only one
        // row per pair.
        return String.format("CREATE TABLE %s (%s %s NOT NULL, %s %s NOT NULL, %s %s NOT NULL, CONSTRAINT sys_pk_%s PRIMARY KEY (%s, %s)) %s",
            getSelectsTableSelector(),
            "SELECTIONS_HASH", getSelectionsHashColumnType(),
            "SELECTS_HASH", getSelectsHashColumnType(),
            "SELECTS", getSelectsColumnType(),
            getSelectsTableConstraint(),
            "SELECTIONS_HASH", "SELECTS_HASH",
            getCreateOptions());
    }

    public String getSelectionsTableName() {
        return selectionsTableName;
    }
    /**
     * The selector is the name placed in statements and the constraint is the suffix of the key
     * name. Both equal the uppercased table name here, but they can be overridden separately.
     */
    public String getSelectionsTableSelector() {
        return selectionsTableName;
    }
    protected String getSelectionsTableConstraint() {
        return selectionsTableName;
    }

    public String getSelectsTableSelector() {
        return selectsTableName;
    }

    protected String getSelectsTableConstraint() {
        return selectsTableName;
    }

    public String getSelectsTableName() {
        return selectsTableName;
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
    public String getSelectionsForSelectedSql() {
        // Joins selects rows b to selections rows a on the shared selections hash and filters by
        // the bound selects hash. It returns the selections text of every selections row linked to
        // that selects hash.
        return String.format("SELECT a.%s FROM %s b JOIN %s a ON b.%s=a.%s WHERE b.%s=?",
            "SELECTIONS",
            getSelectsTableSelector(), getSelectionsTableSelector(),
            "SELECTIONS_HASH", "SELECTIONS_HASH",
            "SELECTS_HASH"
        );
    }


    public String getSelectsFromSelectionsSql() {
        return String.format("SELECT %s FROM %s WHERE %s=?",
            "SELECTS",
            getSelectsTableSelector(),
            "SELECTIONS_HASH"
        );
    }

    public String getSelectionsETagSql() {
        return String.format("SELECT %s FROM %s WHERE %s=?",
            "ETAG",
            getSelectionsTableSelector(),
            "SELECTIONS_HASH"
        );
    }

    public String getUpdateSelectionsETagSql() {
        return String.format("UPDATE %s SET %s=? WHERE %s=?",
            getSelectionsTableSelector(),
            "ETAG",
            "SELECTIONS_HASH"
        );
    }

    public String getTrsSelectionsSql() {
        return String.format("SELECT %s FROM %s WHERE %s=?",
            "SELECTIONS",
            getSelectionsTableSelector(),
            "TRS_HASH"
        );
    }


    public String getDeleteSelectionsSql() {
        return String.format("DELETE FROM %s WHERE %s=?",
            getSelectionsTableSelector(),
            "SELECTIONS_HASH"
        );
    }

    public String getDeleteTrsSelectionsSql() {
        return String.format("DELETE FROM %s WHERE %s=?",
            getSelectionsTableSelector(),
            "TRS_HASH"
        );
    }

    public String getInsertSelectionsSql() {
        return String.format("INSERT INTO %s (%s, %s, %s, %s) VALUES(?, ?, ?, ?)",
            getSelectionsTableSelector(),
            "SELECTIONS_HASH",
            "SELECTIONS",
            "ETAG",
            "TRS_HASH"
        );
    }

    public String getInsertSelectsSql() {
        return String.format("INSERT INTO %s (%s, %s, %s) VALUES(?, ?, ?)",
            getSelectsTableSelector(),
            "SELECTIONS_HASH", "SELECTS_HASH", "SELECTS"
        );
    }

    /**
     * Appended to the insert statement for multi-row inserts. The base plus two continuations
     * gives three rows and nine parameters, bound three per row as selections hash, selects hash,
     * selects.
     */
    public String getInsertSelectsSqlCont() {
        return ", (?, ?, ?)";
    }

    public String getDeleteSelectsSql() {
        return String.format("DELETE FROM %s WHERE %s=? AND %s=?",
            getSelectsTableSelector(),
            "SELECTIONS_HASH",
            "SELECTS_HASH"
        );
    }

    public String getDeleteTopNSelectsSql(int batchSize) {
        // Both placeholders take the same selections hash. The subquery caps each call at
        // batchSize selects rows for that hash; for example, 500 gives FETCH FIRST 500 ROWS ONLY.
        return String.format("DELETE FROM %s WHERE %s=? AND %s IN (SELECT %s FROM %s WHERE %s=? FETCH FIRST %d ROWS ONLY)",
            getSelectsTableSelector(),
            "SELECTIONS_HASH",
            "SELECTS_HASH", "SELECTS_HASH",
            getSelectsTableSelector(),
            "SELECTIONS_HASH",
            batchSize
        );
    }
}
