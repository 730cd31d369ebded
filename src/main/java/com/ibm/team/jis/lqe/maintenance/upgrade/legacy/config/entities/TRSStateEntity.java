package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeKind;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.BooleanField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.LongField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.OperationField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

import java.math.BigInteger;

/*
 * A bean providing access to the state of a TRS feed subscription.
 */
public class TRSStateEntity
    extends AbstractEntity
{
    /**
     * Constructs a new {@link TRSStateEntity} for the specified anchor.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     */
    public TRSStateEntity( final Model anchor )
    {
        super( _type, anchor );
    }

    /**
     * Constructs a new {@link TRSStateEntity} for a newly created object.
     */
    public TRSStateEntity()
    {
        super( _type );
    }

    // Delegates
    static final Resource _type                             = TRSStateEntity;
    final OperationField  _requestedOperation               = new OperationField( this, _type, "requestedOperation" ); //$NON-NLS-1$
    final BooleanField    _isChangeLogProcessingInProgress  = new BooleanField( this, _type, "isChangeLogProcessingInProgress" ); //$NON-NLS-1$
    final BooleanField    _isInitialIndexingRequired        = new BooleanField( this, _type, "isInitialIndexingRequired" ); //$NON-NLS-1$
    final BooleanField    _isPaused                         = new BooleanField( this, _type, "isPaused" ); //$NON-NLS-1$
    final StringField     _lastProcessedKind                = new StringField( this, _type, "lastProcessedKind" ); //$NON-NLS-1$
    final StringField     _lastProcessedResource            = new StringField( this, _type, "lastProcessedResource" ); //$NON-NLS-1$
    final LongField       _lastProcessedOrder               = new LongField( this, _type, "lastProcessedOrder" ); //$NON-NLS-1$
    final StringField     _lastProcessedID                  = new StringField( this, _type, "lastProcessedID" ); //$NON-NLS-1$
    /**
     * Stored under "isRetrySkippedRequested" although the accessors speak of replaying skipped
     * resources; the key string must stay as written for existing values to be read.
     */
    final BooleanField    _isReplaySkippedResources         = new BooleanField( this, _type, "isRetrySkippedRequested" ); //$NON-NLS-1$

    // Operations and accessors
    /**
     * Returns the operation requested for this state.
     * 
     * @return the requested operation, may be <code>null</code>.
     */
    public OperationEntity getRequestedOperation()
    {
        return _requestedOperation.get();
    }
    
    /**
     * Returns whether change log processing is in progress.
     *
     * @return <code>true</code> if change log processing is in progress, <code>false</code> otherwise
     */
    public boolean isChangeLogProcessingInProgress()
    {
        return _isChangeLogProcessingInProgress.get();
    }        

    /**
     * Returns whether initial TRS state indexing has not been taken or has been requested to run again.
     *
     * @return <code>true</code> if initial indexing is required, <code>false</code> otherwise
     */
    public boolean isInitialIndexingRequired()
    {
        return _isInitialIndexingRequired.get();
    }    

    /**
     * Returns the paused state of this description.
     *
     * @return <code>true</code> if paused, <code>false</code> otherwise
     */
    public boolean isPaused()
    {
        return _isPaused.get();
    }
    
    /**
     * Returns replayingSkippedResources state. Helps determine whether a TRS indexing operation is replay of skipped resources.
     *
     * @return replaySkippedResources state.
     */
    public boolean isReplaySkippedRequested()
    {
        return _isReplaySkippedResources.get();
    }

    /**
     * Sets whether change log processing is in progress.
     * 
     * @param isInProgress the processing status.
     */
    public void setChangeLogProcessingInProgress( final boolean isInProgress )
    {
        _isChangeLogProcessingInProgress.set( isInProgress );
    }
    
    /**
     * Sets whether initial TRS state indexing has not been taken or has been requested to run again.
     *
     * @param isRequired the required state.
     */
    public void setInitialIndexingRequired( final boolean isRequired )
    {
        _isInitialIndexingRequired.set( isRequired );
    }
    

    /**
     * Change the paused state of the indexing process.
     * 
     * @param isPaused the pausing state.
     */
    public void setPaused( final boolean isPaused )
    {
        _isPaused.set( isPaused );
    }
    
    /**
     * Sets whether replaying of skipped resources is requested.
     * 
     * @param isRetrySkippedRequested the replay state.
     */
    public void setReplaySkippedResources( final boolean isRetrySkippedRequested )
    {
        _isReplaySkippedResources.set( isRetrySkippedRequested );
    }

    /**
     * Assigns a new operation request for this state.
     * 
     * @param operation the operation, may not be <code>null</code>.
     */
    public void setRequestedOperation( final OperationEntity operation )
    {
        _requestedOperation.set( operation );
    }
    
    /**
     * Returns the last change processed from the TRS feed.
     *
     * @return the change log entry, may be <code>null</code>.
     */
    public ChangeLogEntry getLastProcessed()
    {
        // The ID alone decides whether an entry exists. Kind and order are read only when it is
        // set, and then both must be set as well, since a null kind or order throws below.
        final String id = getLastProcessedID();
        return id == null ? null : ChangeLogEntry.create( getLastProcessedKind(), getLastProcessedResource(), getLastProcessedOrder(), id, null );
    }
    
    /**
     * Sets the last change which has finished processing.
     *
     * Set it to null to mark that no changes has been processed
     */
    public void setLastProcessed( ChangeLogEntry entry )
    {
        // Clearing all four values keeps getLastProcessed returning null and leaves no earlier
        // kind, resource or order behind.
        if ( entry == null)
        {
            setLastProcessedID( null );
            setLastProcessedKind( null );
            setLastProcessedResource( null );
            setLastProcessedOrder( null );
            return;
        }
        setLastProcessedID( entry.getIdentifier() );
        setLastProcessedKind( entry.getKind() );
        setLastProcessedResource( entry.getChangedURI() );
        setLastProcessedOrder( entry.getOrder() );
    }
    
    protected String getLastProcessedID()
    {
        return _lastProcessedID.get();
    }
    
    protected void setLastProcessedID( final String value )
    {
        _lastProcessedID.set( value );
    }
    
    protected ChangeKind getLastProcessedKind()
    {
        // Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException
        // for a name no ChangeKind constant has, so stored names must match the current constant
        // names.
        return ChangeKind.valueOf( _lastProcessedKind.get() );
    }
    
    protected void setLastProcessedKind( final ChangeKind value )
    {
        // The constant's name() is stored and read back by valueOf above; renaming a ChangeKind
        // constant makes values stored earlier unreadable.
        _lastProcessedKind.set(  value == null ? null : value.name());
    }
    
    protected String getLastProcessedResource()
    {
        return _lastProcessedResource.get();
    }
    
    protected void setLastProcessedResource( final String value)
    {
        _lastProcessedResource.set( value );
    }

    @SuppressWarnings( "boxing" )
    protected BigInteger getLastProcessedOrder()
    {
        // The stored Long is unboxed here, so an order that was never set throws
        // NullPointerException.
        return BigInteger.valueOf( _lastProcessedOrder.get() );
    }

    protected void setLastProcessedOrder( final BigInteger value )
    {
        // longValue() keeps only the low 64 bits: an order of 2^63 (9223372036854775808) is stored
        // as -9223372036854775808, and reading it back does not restore the original.
        _lastProcessedOrder.set( value == null ? null : Long.valueOf( value.longValue() ) );
    }
}
