/*
 * Copies one store's rows from a source table into a key-value store over another table, passing
 * each key and value through a transformer on the way. The constructor rejects missing settings up
 * front. doUpgrade first calls transpose to read and transform every matching row into memory, and
 * only then writes the results, so a read or transform error leaves the target untouched.
 * transpose picks the store by name and filters keys with a LIKE pattern. It reads each value
 * either as a UTF-8 string or as a Blob, depending on the value column's SQL type. On write, a
 * pair whose key already exists in the target is skipped.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.sql.ISqlProvider;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.IKeyValueTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.TransformException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transforms an entry from one store table to another, given a transformer.
 */
public class StoreTableHandler implements IUpgradeHandler
{
    
    private static final Log logger = LogFactory.getLog(StoreTableHandler.class.getName());
    private final String configTableName;
    private final String kvTableName;
    /**
     * Bound as the second parameter of the generated select, after the store name.
     */
    private final String keyLike;
    private final IKeyValueTransformer transformer;
    private final String fromStoreName;
    /**
     * This is a store id object rather than a name string; it picks the target store inside
     * kvTableName.
     */
    private final IKeyValueStoreId toStoreName;
    
    /**
     * Constructor.
     * 
     * @param configTableName name of the original config table
     * @param kvTableName name of the id appropriate kv table
     * @param fromStoreName name of store to copy
     * @param toStoreName id of the store to copy into
     * @param keyLike LIKE pattern selecting the keys to copy
     * @param transformer transforms each key and value read from fromStoreName
     * into the format accepted by the target store
     */
    public StoreTableHandler(String configTableName, String kvTableName, String fromStoreName, IKeyValueStoreId toStoreName, String keyLike, 
            IKeyValueTransformer transformer) {
        if (configTableName == null || configTableName.isEmpty()) {
            throw new IllegalArgumentException("configTableName can not be null or empty");
        }
        this.configTableName = configTableName;
        
        if (kvTableName == null || kvTableName.isEmpty()) {
            throw new IllegalArgumentException("kvTableName can not be null or empty");
        }
        this.kvTableName = kvTableName;
        
        if (fromStoreName == null || fromStoreName.isEmpty()) {
            throw new IllegalArgumentException("fromStoreName can not be null or empty");
        }
        this.fromStoreName = fromStoreName;
        
        // Being an id object rather than a string, only null can be rejected here.
        if (toStoreName == null) {
            throw new IllegalArgumentException("toStoreName can not be null or empty");
        }
        this.toStoreName = toStoreName;
        
        if (keyLike == null || keyLike.isEmpty()) {
            throw new IllegalArgumentException("keyLike must not be null or empty");
        }
        this.keyLike = keyLike;
        
        if(transformer == null ) {
            throw new IllegalArgumentException( "transformer must not be null" );
        }
        this.transformer = transformer;
    }
    
    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

    @Override
    public void doUpgrade( Properties upgradeProps,
            IUpgradeAccessor accessor, IMonitor monitor )
            throws UpgradeException {
        monitor.setTitle(Messages.getServerString("StoreTableHandler.title")); //$NON-NLS-1$
        monitor.setMessage(MessageFormat.format(Messages.getServerString("StoreTableHandler.read"), //$NON-NLS-1$
                configTableName));
        
        DataSource ds = accessor.getJDBCDataSource();
        // The data source is checked before the target store is built, because both the read and
        // the write need it.
        if(ds == null) {
            throw new UpgradeException( Messages.getServerString("StoreTableHandler.error.ds") ); //$NON-NLS-1$
        }
        
        // The target store sits on kvTableName, while rows are read from configTableName; the two
        // may be different tables.
        IKeyValueStore<IKeyValueStoreId> toStore = 
                new KeyValueStore<IKeyValueStoreId>( ds, kvTableName, toStoreName);
        
        List<KeyValuePair> kvps;
        try {
            // The whole source is read and transformed before any write, so a failure here leaves
            // the target table unchanged.
            kvps = transpose( ds, accessor.getNodeId(), configTableName, fromStoreName, keyLike, transformer );
        } catch (IOException e) {
            throw new UpgradeException( MessageFormat.format( Messages.getServerString("StoreTableHandler.error.transpose"), //$NON-NLS-1$
                    configTableName ), e);
        } catch (TransformException e) {
            throw new UpgradeException( MessageFormat.format( Messages.getServerString("StoreTableHandler.error.transpose"), //$NON-NLS-1$
                    configTableName ), e);
        } catch (SQLException e) {
            throw new UpgradeException( MessageFormat.format( Messages.getServerString("StoreTableHandler.error.transpose"), //$NON-NLS-1$
                    configTableName ), e);
        }
        
        monitor.setMessage(MessageFormat.format(Messages.getServerString("StoreTableHandler.write"), //$NON-NLS-1$
                kvTableName));
        // Only key and value are passed to add, so the changetimestamp that transpose put into
        // each pair is not given to the target store.
        for( KeyValuePair kvp : kvps ) {
            try {
                // A KeyValueStoreException stops the loop partway through, and pairs already added
                // stay in the target.
                toStore.add( kvp.key, kvp.value );
            } catch (KeyValueStoreException e) {
                throw new UpgradeException( MessageFormat.format( Messages.getServerString("StoreTableHandler.error.import"), //$NON-NLS-1$
                        kvTableName ), e);
            } catch (KeyAlreadyExistsException e) {
                //continue - forget it and carry on
            }
        }
        
        monitor.worked();
    }

    /**
     * Generates KeyValuePairs for a store that can be added to another store table.
     * 
     * @param dataSource dataSource where the config and new tables are located
     * @param nodeId id of the node passed to the transformer
     * @param tableName table containing the original data
     * @param storeName name of the store to read from the table
     * @param keyLike LIKE pattern selecting the keys to read
     * @param transformer transformer that changes each key and value into the new format
     * @return list of key value pairs in the new format
     */
    static List<KeyValuePair> transpose( DataSource dataSource, String nodeId, String tableName, String storeName, String keyLike, IKeyValueTransformer transformer )
            throws TransformException, KeyValueStoreException, SQLException
    {
        if(dataSource == null) {
            throw new IllegalArgumentException( "dataSource must not be null" );
        }
        if( tableName == null || tableName.isEmpty() ) {
            throw new IllegalArgumentException( "name must not be null or empty" );
        }
        if( storeName == null || storeName.isEmpty() ) {
            throw new IllegalArgumentException( "name must not be null or empty" );
        }
        if( keyLike == null || keyLike.isEmpty() ) {
            throw new IllegalArgumentException( "keyLike must not be null or empty" );
        }
        if(transformer == null ) {
            throw new IllegalArgumentException( "transformer must not be null" );
        }
        
        // The provider is created for the source table. The select it generates takes the store
        // name and then the key pattern, in the order bound below.
        ISqlProvider provider = SqlProviderFactory.createProvider( tableName, dataSource );
        String sql = provider.generateNoVersionSelectAllPairsSql();
        
        // Paired with logEnd in the finally block, which receives the start time taken below.
        JDBCUtilities.logStart( sql, storeName, keyLike );
        
        List<KeyValuePair> list = new ArrayList<KeyValuePair>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        long start = System.currentTimeMillis();
        
        try {
            conn = JDBCUtilities.getConnection( dataSource );
            pstmt = conn.prepareStatement( sql );
            
            // The index advances with each bind, so the two setString calls must stay in the same
            // order as the placeholders in the generated SQL.
            int index = 1;
            pstmt.setString( index++, storeName );
            pstmt.setString( index++, keyLike );

            rs = pstmt.executeQuery();
            
            // Stays null until the first row arrives; an empty result never reads the metadata.
            // After that, the type found on the first row is reused for every row.
            Boolean isString=null;
            
            while(rs.next()) {
                String key = rs.getString("akey"); //$NON-NLS-1$
                ByteArrayInputStream oldValue = null;
                if(isString==null) {
                    ResultSetMetaData md = rs.getMetaData();
                    // The type of column 3 decides how avalue is read: VARCHAR is read as a
                    // string, anything else as a Blob.
                    isString = md.getColumnType( 3 ) == Types.VARCHAR;
                }
                if(isString) {
                    String str = rs.getString("avalue"); //$NON-NLS-1$
                    // The string is turned into UTF-8 bytes so the transformer receives a byte
                    // stream in both cases.
                    oldValue = new ByteArrayInputStream(str.getBytes("UTF-8")); //$NON-NLS-1$
                } else {
                    Blob b = rs.getBlob("avalue"); //$NON-NLS-1$
                    int len = (int)b.length();
                    // Blob positions start at 1, so (1, len) reads the whole value.
                    byte[] blobData = b.getBytes(1, len );
                    oldValue = new ByteArrayInputStream(blobData);
                }
                // The transformer sees the node id, store name and original key for both the key
                // and the value. The version is fixed at 1, and the timestamp comes from the
                // changetimestamp column.
                KeyValuePair row = new KeyValuePair( transformer.transformKey(nodeId, storeName, key), (long)1, transformer.transformValue(nodeId, storeName, key, oldValue), rs.getTimestamp( "changetimestamp" ) );
                list.add(row);
            }
            return list;
        } catch( SQLException e ) {
            // SQL and encoding errors are wrapped as TransformException, so doUpgrade reports them
            // through its TransformException branch.
            throw new TransformException(e);
        } catch (UnsupportedEncodingException e) {
            throw new TransformException(e);
        } finally {
            // Make sure we attempt a commit before closing
            if( conn != null ) {
                try {
                    // A commit is tried even after a failure. Its own error is only logged, so it
                    // neither hides the original exception nor replaces a list that was read
                    // successfully.
                    conn.commit();
                } catch( SQLException e ) {
                    logger.error(e);
                }
            }
            
            JDBCUtilities.logEnd(start);
            
            // Result set, statement and connection are closed in a single call once the read has
            // ended.
            JDBCUtilities.close(conn, Arrays.asList( rs ),
                    Arrays.asList( pstmt ));
        }
    }
}
