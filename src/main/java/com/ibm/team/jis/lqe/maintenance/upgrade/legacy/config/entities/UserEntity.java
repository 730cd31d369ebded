package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringSetField;

import java.util.Set;

/*
 * A Bean providing access to registered users of the application.
 */
public class UserEntity
    extends AbstractEntity
{
    /**
     * Constructs a new {@link UserEntity} for the specified anchor.
     * 
     * @param anchor the anchor in the graph, cannot be <code>null</code>.
     */
    public UserEntity( final Model anchor )
    {
        super( _type, anchor );
    }

    /**
     * Constructs a new {@link UserEntity} for a newly created object.
     */
    public UserEntity()
    {
        super( _type );
    }

    /**
     * Constructs a new {@link UserEntity} for the specified user ID.
     * 
     * @param userId the user ID, cannot be <code>null</code>.
     */
    @Deprecated
    public UserEntity( final String userId )
    {
        // this() runs super(_type) and the field initializers, so _userId exists before setUserId
        // below.
        this();
        setUserId( userId );
    }

    // Delegates
    
    static final Resource    _type          = UserEntity;
    /**
     * userId is a single string and ignoreList a set of strings, each keyed by its name under
     * _type.
     */
    final StringField        _userId        = new StringField( this, _type, "userId" ); //$NON-NLS-1$
    final StringSetField     _ignoreList    = new StringSetField( this, _type, "ignoreList" ); //$NON-NLS-1$
    
    //Operations and accessors
    
    /**
     * Returns the identifier of this user.
     *
     * @return the identifier, may not be <code>null</code>.
     */
    public String getUserId()
    {
        return _userId.get();
    }

    /**
     * Changes the user ID.
     *
     * @param userId the new user ID, may not be <code>null</code>.
     */
    public void setUserId( final String userId )
    {
        _userId.set( userId );
    }

    /**
     * Returns the ignore list of this user.
     * 
     * @return ignore list.
     */
    public Set<String> getIgnoreList()
    {
        return _ignoreList.get();
    }
    
    /**
     * Changes the ignore list of this user.
     *
     * @param ignoreList the new ignore list, may not be <code>null</code>.
     */
    public void setIgnoreList( final Set<String> ignoreList )
    {
        _ignoreList.set( ignoreList );
    }
}
