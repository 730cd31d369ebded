package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.LongField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

/*
 * Represents a queued or running operation on this configuration structure.
 */
public class OperationEntity
    extends AbstractEntity
{
    /**
     * Constructs a new {@link OperationEntity} for the specified anchor.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     * @param identifier the identifier node in the graph, cannot be <code>null</code>.
     */
    public OperationEntity( final Resource anchor,
                            final Resource identifier )
    {
        // Wraps an operation already stored under anchor and identifier; this constructor writes
        // no field itself, so every value comes from the existing data.
        super( _type, anchor, identifier );
    }

    /**
     * Constructs a new {@link OperationEntity} for a newly created object.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     * @param opType operation type, cannot be <code>null</code>.
     * @param opStatus operation status, cannot be <code>null</code>.
     * @param opScheduledTime operation scheduled time, cannot be <code>null</code>.
     * @param opTaskInProgress operation in progress, cannot be <code>null</code>.
     */
    public OperationEntity( final Resource anchor,
                            final String opType,
                            final String opStatus,
                            final Long opScheduledTime,
                            final String opTaskInProgress )
    {
        // The instance fields are initialized after this super call returns and before the setters
        // below run, so each setter finds its field ready.
        super( _type, anchor );
        // All four values are written at creation; because the setters are protected, only
        // subclasses and this package can change them afterwards.
        setType( opType );
        setStatus( opStatus );
        setScheduledTime( opScheduledTime );
        setTaskInProgress( opTaskInProgress );
    }

    // Delegates

    static final Resource _type             = OperationEntity;
    /**
     * Each name string is the key for one value under _type; the scheduled time is the only one
     * held as a Long.
     */
    final StringField     _opType           = new StringField( this, _type, "opType" ); //$NON-NLS-1$
    final StringField     _opStatus         = new StringField( this, _type, "opStatus" ); //$NON-NLS-1$
    final LongField       _opScheduledTime  = new LongField( this, _type, "opScheduledTime" ); //$NON-NLS-1$
    final StringField     _opTaskInProgress = new StringField( this, _type, "opTaskInProgress" ); //$NON-NLS-1$

    // Operations and accessors

    /**
     * Returns the type of this operation.
     *
     * @return operation type, may not be <code>null</code>.
     */
    public String getType()
    {
        return _opType.get();
    }

    /**
     * Changes the type for this operation.
     *
     * @param type the type, may not be <code>null</code>.
     */
    protected void setType( final String type )
    {
        _opType.set( type );
    }

    /**
     * Returns this operation's current status.
     *
     * @return the current status, may not be <code>null</code>.
     */
    public String getStatus()
    {
        return _opStatus.get();
    }

    /**
     * Sets this operation's status.
     *
     * @param status the status, may not be <code>null</code>.
     */
    protected void setStatus( final String status )
    {
        _opStatus.set( status );
    }

    /**
     * Gets the time when this operation is scheduled to run.
     *
     * @return the scheduled time.
     */
    public Long getScheduledTime()
    {
        return _opScheduledTime.get();
    }

    /**
     * Changes the time at which this operation is scheduled to run.
     *
     * @param time the scheduled time.
     */
    protected void setScheduledTime( final Long time )
    {
        _opScheduledTime.set( time );
    }

    /**
     * Returns an implementation dependent 'taskInProgress' description.
     *
     * @return task in progress description, may not be <code>null</code>.
     */
    public String getTaskInProgress()
    {
        return _opTaskInProgress.get();
    }

    /**
     * Sets the 'taskInProgress' description for this operation.
     *
     * @param taskInProgress the description, may not be <code>null</code>.
     */
    protected void setTaskInProgress( final String taskInProgress )
    {
        _opTaskInProgress.set( taskInProgress );
    }
}
