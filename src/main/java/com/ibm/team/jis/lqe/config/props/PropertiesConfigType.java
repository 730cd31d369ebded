/*
 * Enumerates seven properties config categories, from APP through PGS.
 */
package com.ibm.team.jis.lqe.config.props;

public enum PropertiesConfigType {

    APP, QUERY, INDEXER, DATASET, AUTH, JDBC, PGS

}
