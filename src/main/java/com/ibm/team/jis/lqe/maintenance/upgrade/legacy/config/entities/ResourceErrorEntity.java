package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.IntegerField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.LongField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

public class ResourceErrorEntity
    extends AbstractEntity
{
    // Statics
    static final Resource _type        = ResourceErrorEntity;
    /**
     * These public names double as the keys of the fields below, so other code can refer to the
     * same properties by name; renaming one renames the key its field uses.
     */
    public static final String URL              = "url"; //$NON-NLS-1$
    public static final String STATUS_CODE      = "statusCode"; //$NON-NLS-1$
    public static final String DESCRIPTION      = "description"; //$NON-NLS-1$
    public static final String ERROR_ID         = "errorId"; //$NON-NLS-1$
    public static final String AFTER_RETRIES    = "afterRetries"; //$NON-NLS-1$
    public static final String TIMESTAMP        = "timestamp"; //$NON-NLS-1$

    // Fields
    final StringField  _url        = new StringField( this, _type, URL );
    final IntegerField _statusCode = new IntegerField( this, _type, STATUS_CODE );
    final StringField  _description= new StringField( this, _type, DESCRIPTION );
    final IntegerField _errorId    = new IntegerField( this, _type, ERROR_ID );
    final IntegerField _afterRetries = new IntegerField( this, _type, AFTER_RETRIES );
    final LongField    _timestamp = new LongField( this, _type, TIMESTAMP );

    /**
     * Constructs a new {@link ResourceErrorEntity} for its static properties.
     * The other properties can be changed with the setter methods.
     *
     * @param url the URL to be processed, cannot be <code>null</code>.
     * @param statusCode the status code returned for the resource, cannot be <code>null</code>.
     * @param description the error description, cannot be <code>null</code>.
     */
    public ResourceErrorEntity( final String url, final Integer statusCode, final String description )
    {
        // The fields are initialized once super(_type) returns, so the three setters below can
        // already write into them.
        super( _type );
        // Only URL, status code and description are written here; error ID, retry count and
        // timestamp are not set until their own setters are called.
        setUrl( url );
        setStatusCode( statusCode );
        setDescription( description );
    }

    /**
     * Constructs a new {@link ResourceErrorEntity} for the specified anchor.
     *
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     */
    public ResourceErrorEntity( final Model anchor )
    {
        super( _type, anchor );
    }

    /**
     * Constructs a new {@link ResourceErrorEntity} for a newly created object.
     */
    public ResourceErrorEntity()
    {
        super( _type );
    }

    /**
     * Returns the URL of the resource associated with this error entry.
     *
     * @return the URL, may not be <code>null</code>.
     */
    public String getUrl()
    {
        return _url.get();
    }

    /**
     * Protected like the status code and description setters: outside this package and subclasses
     * those three values stay as constructed, while error ID, retries and timestamp have public
     * setters.
     */
    protected void setUrl( final String url )
    {
        _url.set( url );
    }

    /**
     * Returns the HTTP status code of this error entry.
     *
     * @return HTTP status code, may not be <code>null</code>.
     */
    public Integer getStatusCode()
    {
        return _statusCode.get();
    }

    protected void setStatusCode( final Integer code )
    {
        _statusCode.set( code );
    }

    /**
     * Returns the description of this error entry.
     *
     * @return the error description, may not be <code>null</code>.
     */
    public String getDescription()
    {
        return _description.get();
    }

    protected void setDescription( final String description )
    {
        _description.set( description );
    }

    /**
     * Returns the error ID of this error entry.
     *
     * @return error ID of this error entry, may not be <code>null</code>
     */
    public Integer getErrorID()
    {
        return _errorId.get();
    }

    public void setErrorID( final Integer id )
    {
        _errorId.set( id );
    }

    /** 
     * Returns the number of retries already done for this resource  
     * 
     * @return the number of retries, may not be <code>null</code>
     */
    public Integer getAfterRetries()
    {
        return _afterRetries.get();
    }

    public void setAfterRetries( final Integer numberOfRetries )
    {
        _afterRetries.set( numberOfRetries );
    }

    /**
     * Returns the timestamp when this error entry was created
     *
     * @return timestamp when this error entry was created
     */
    public Long getTimestamp()
    {
        return _timestamp.get();
    }

    public void setTimestamp( final Long timestamp )
    {
        _timestamp.set( timestamp );
    }
}
