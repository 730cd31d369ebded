package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

public class DataVersionEntity
    extends AbstractEntity
{
    // inherited type resource of this entity
    static final Resource _type = DataVersionEntity;

    /**
     * These initializers run after super(...) returns in either constructor, so every accessor
     * below finds its field ready. Each name string is the key for one value under _type.
     */
    final StringField _release   = new StringField( this, _type, "release" ); //$NON-NLS-1$
    final StringField _milestone = new StringField( this, _type, "milestone" ); //$NON-NLS-1$
    final StringField _build     = new StringField( this, _type, "build" ); //$NON-NLS-1$

    public DataVersionEntity( final Model anchor )
    {
        // Wraps data already held in anchor; the no-argument constructor below is for an entity
        // not stored yet.
        super( _type, anchor );
    }

    public DataVersionEntity()
    {
        super( _type );
    }

    /*
     * release of the LQE data
     */
    public String getRelease()
    {
        return _release.get();
    }

    public void setRelease( String release )
    {
        _release.set( release );
    }

    /*
     * milestone information of the release, if available
     */
    public String getMilestone()
    {
        return _milestone.get();
    }

    public void setMilestone( String milestone )
    {
        _milestone.set( milestone );
    }

    /*
     * identifier of the build of the release
     */
    public String getBuildId()
    {
        return _build.get();
    }

    public void setBuildId( String buildId )
    {
        _build.set( buildId );
    }
}
