/*
 * Builds the database table names for one context path. There is a key-value config table,
 * metrics, vocabulary and errors tables, and two pairs of selection tables. The constructor cleans
 * the context path, picks either the short or the long naming patterns, and fixes every name at
 * that point. The getters only return these precomputed names.
 */
package com.ibm.team.jis.lqe.config.props;

public class TableNames {

    /**
     * Short patterns; %s is replaced by the cleaned context path.
     */
    private static final String KV_TABLE_NAME_LQE            = "kv_%s";
    private static final String KV_TABLE_NAME_LQE_METRICS    = "kv_%s_met";
    private static final String KV_TABLE_NAME_LQE_VOCAB      = "kv_%s_voc";
    private static final String KV_TABLE_NAME_LQE_ERRORS     = "kv_%s_err";
    private static final String TABLE_NAME_CONFIG_SELECTIONS = "%s_selns";
    private static final String TABLE_NAME_CONFIG_SELECTS    = "%s_sel";    
    private static final String TABLE_NAME_CONFIG_PGS_SELECTIONS = "%s_pgs_selns";
    private static final String TABLE_NAME_CONFIG_PGS_SELECTS    = "%s_pgs_sel";

    /**
     * Long patterns, used when longTableNames is true, with the same %s placement.
     */
    private static final String LONG_KV_TABLE_NAME_LQE            = "kv_table_%s";
    private static final String LONG_KV_TABLE_NAME_LQE_METRICS    = "kv_table_%s_metrics";
    private static final String LONG_KV_TABLE_NAME_LQE_VOCAB      = "kv_table_%s_vocab";
    private static final String LONG_KV_TABLE_NAME_LQE_ERRORS     = "kv_table_%s_errors";
    private static final String LONG_TABLE_NAME_CONFIG_SELECTIONS = "%s_config_selections";
    private static final String LONG_TABLE_NAME_CONFIG_SELECTS    = "%s_config_selects";    
    private static final String LONG_TABLE_NAME_CONFIG_PGS_SELECTIONS = "%s_pgs_selections";
    private static final String LONG_TABLE_NAME_CONFIG_PGS_SELECTS    = "%s_pgs_selects";
    

    private final String kvConfigTable;
	private final String kvMetricTable;
	private final String kvVocabTable;
	private final String kvErrorsTable;
	private final String configSelectionsTable;
	private final String configSelectsTable;
	private final String configPgsSelectionsTable;
    private final String configPgsSelectsTable;

    public TableNames(String contextPath, boolean longTableNames) {
        // Null or empty paths are rejected. A path of just "/" still passes and yields an empty
        // context, giving names such as "kv_".
        if (contextPath == null || contextPath.isEmpty()) {
            throw new IllegalArgumentException("context path can not be null or empty");
        }
        // Only one leading slash is stripped. For example, "/lqe-rs" becomes "lqe-rs" here and
        // "lqe_rs" on the next line, giving "kv_lqe_rs" in short form or "kv_table_lqe_rs" in long
        // form.
        String context = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
        
        // Every hyphen becomes an underscore. Other characters, such as further slashes or dots,
        // pass through unchanged.
        context = context.replaceAll("-", "_");
        
		// The choice is made once per instance, so all eight names share the same style.
		if (longTableNames) {
			this.kvConfigTable        = String.format(LONG_KV_TABLE_NAME_LQE            , context);
			this.kvMetricTable        = String.format(LONG_KV_TABLE_NAME_LQE_METRICS    , context);
			this.kvVocabTable         = String.format(LONG_KV_TABLE_NAME_LQE_VOCAB      , context);
			this.kvErrorsTable        = String.format(LONG_KV_TABLE_NAME_LQE_ERRORS     , context);
			this.configSelectionsTable= String.format(LONG_TABLE_NAME_CONFIG_SELECTIONS , context);
			this.configSelectsTable   = String.format(LONG_TABLE_NAME_CONFIG_SELECTS    , context);
			this.configPgsSelectionsTable = String.format(LONG_TABLE_NAME_CONFIG_PGS_SELECTIONS, context);
			this.configPgsSelectsTable    = String.format(LONG_TABLE_NAME_CONFIG_PGS_SELECTS   , context);
		}
		else {
			this.kvConfigTable        = String.format(KV_TABLE_NAME_LQE            , context);
			this.kvMetricTable        = String.format(KV_TABLE_NAME_LQE_METRICS    , context);
			this.kvVocabTable         = String.format(KV_TABLE_NAME_LQE_VOCAB      , context);
			this.kvErrorsTable        = String.format(KV_TABLE_NAME_LQE_ERRORS     , context);		
			this.configSelectionsTable= String.format(TABLE_NAME_CONFIG_SELECTIONS , context);
			this.configSelectsTable   = String.format(TABLE_NAME_CONFIG_SELECTS    , context);
			this.configPgsSelectionsTable = String.format(TABLE_NAME_CONFIG_PGS_SELECTIONS, context);
			this.configPgsSelectsTable    = String.format(TABLE_NAME_CONFIG_PGS_SELECTS   , context);
		}

    }
    
	/**
	 * @return the kvConfigTable
	 */
	public String getConfigTable() {
		return kvConfigTable;
	}

	/**
	 * @return the kvMetricTable
	 */
	public String getMetricsTable() {
		return kvMetricTable;
	}

	/**
	 * @return the kvVocabTable
	 */
	public String getVocabTable() {
		return kvVocabTable;
	}

	/**
	 * @return the configSelectionsTable
	 */
	public String getConfigSelectionsTable() {
		return configSelectionsTable;
	}
	
	/**
	 * @return the configSelectsTable
	 */
	public String getConfigSelectsTable() {
		return configSelectsTable;
	}

	/**
	 * @return the kvErrorsTable
	 */
	public String getErrorsTable() {
		return kvErrorsTable;
	}

	/**
	 * @return the configPgsSelectionsTable
	 */
	public String getConfigPgsSelectionsTable() {
		return configPgsSelectionsTable;
	}

	/**
	 * @return the configPgsSelectsTable
	 */
	public String getConfigPgsSelectsTable() {
		return configPgsSelectsTable;
	}
	
}
