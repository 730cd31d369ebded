/*
 * Drops two legacy configuration tables over one JDBC connection taken from the accessor's data
 * source. Each drop is committed on its own, so if the second fails the first stays dropped. An
 * SQLException becomes an UpgradeException, and the connection and statements are closed in the
 * finally block in either case.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Drops the LQE_BLOB_CONFIG and LQE_STRING_CONFIG tables from the database
 */
public class DropLegacyTablesHandler implements IUpgradeHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("AuthConfig2001Handler.title")); //$NON-NLS-1$
        monitor.setMessage(Messages.getServerString("AuthConfig2001Handler.searching")); //$NON-NLS-1$
        DataSource dataSource = provider.getJDBCDataSource();

        Connection conn = null;
        // Each statement is added before it runs, so the finally block can close it even if
        // executeUpdate throws. The result-set list stays empty because DROP returns none.
        List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
        List<ResultSet> resultSets = new ArrayList<ResultSet>();
        try
        {
            conn = JDBCUtilities.getConnection(dataSource);
            PreparedStatement dropBlobStmt = conn.prepareStatement("DROP TABLE LQE_BLOB_CONFIG"); //$NON-NLS-1$
            statements.add(dropBlobStmt);
            dropBlobStmt.executeUpdate();
            // The commit comes before the second drop starts, which makes the first drop permanent
            // on its own.
            conn.commit();
            dropBlobStmt.close();
            PreparedStatement dropStringStmt = conn.prepareStatement("DROP TABLE LQE_STRING_CONFIG"); //$NON-NLS-1$
            statements.add(dropStringStmt);
            dropStringStmt.executeUpdate();
            conn.commit();
            dropStringStmt.close();
        }
        catch (SQLException e)
        {
            throw new UpgradeException(e);
        }
        finally
        {
            // Close connection
            JDBCUtilities.close(conn, resultSets, statements);
        }

        // Reached only when both drops have succeeded.
        monitor.worked();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalWorkUnits()
    {
        // Both drops together count as one unit.
        return 1;
    }

}
