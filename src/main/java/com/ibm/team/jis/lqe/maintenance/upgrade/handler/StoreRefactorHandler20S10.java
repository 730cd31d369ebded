/*
 * Runs four fixed SQL statements over one connection. Two rename aname values in kv_table_lqe, one
 * renames the vocab store's aname in kv_table_lqe_vocab, and one deletes every vocab row whose key
 * contains "vocabstatus". Each statement is committed on its own, so work that already succeeded
 * stays if a later statement fails. Every statement is tracked so the finally block can close it
 * together with the connection.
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
 * Handler that renames store names in the database and removes stale vocab statuses.
 */
public class StoreRefactorHandler20S10 implements IUpgradeHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider,
            IMonitor m) throws UpgradeException {
        
        m.setTitle(Messages.getServerString("AuthConfig2001Handler.title")); //$NON-NLS-1$
        m.setMessage(Messages.getServerString("AuthConfig2001Handler.searching")); //$NON-NLS-1$
        
        DataSource dataSource = provider.getJDBCDataSource();
        Connection conn = null;
        // Each statement is added to this list before it runs, so JDBCUtilities.close still closes
        // it if executeUpdate throws. resultSets stays empty because only updates are run.
        List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
        List<ResultSet> resultSets = new ArrayList<ResultSet>();
        try {
            conn = JDBCUtilities.getConnection(dataSource);
            // Rename userprefs aname
            PreparedStatement pstmt = conn.prepareStatement("UPDATE kv_table_lqe SET aname='lqe.userprefs' WHERE aname='lqe.config.userprefs'");
            statements.add(pstmt);
            pstmt.executeUpdate();
            // Committing after each statement lets the earlier renames survive if a later
            // statement fails.
            conn.commit();
            pstmt.close();
            
            PreparedStatement pstmt2 = conn.prepareStatement("UPDATE kv_table_lqe SET aname='lqe.metrics' WHERE aname='lqe.config.metrics'");
            statements.add(pstmt2);
            pstmt2.executeUpdate();
            conn.commit();
            pstmt2.close();
            
            // This rename runs the other way from the two above: the vocab table ends up with the
            // "lqe.config." prefixed name.
            PreparedStatement pstmt3 = conn.prepareStatement("UPDATE kv_table_lqe_vocab SET aname='lqe.config.vocab' WHERE aname='lqe.vocab'");
            statements.add(pstmt3);
            pstmt3.executeUpdate();
            conn.commit();
            pstmt3.close();
            
            // delete all existing vocab statuses
            PreparedStatement pstmt4 = conn.prepareStatement("DELETE FROM kv_table_lqe_vocab WHERE akey LIKE '%vocabstatus%'");
            statements.add(pstmt4);
            pstmt4.executeUpdate();
            conn.commit();
            pstmt4.close();
            
        } catch (SQLException e) {
            // The updates committed before the failing statement are not rolled back.
            throw new UpgradeException(e);
        } finally {
            // This runs on success and on failure, closing the connection and every statement
            // collected above.
            JDBCUtilities.close(conn, resultSets, statements);
        }
        m.worked();
    }

    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

}
